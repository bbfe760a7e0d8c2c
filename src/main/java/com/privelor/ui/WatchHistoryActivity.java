/*
 * Shows the videos recorded by WatchHistory as a list, each with a thumbnail, a title, an author
 * and a relative time. The toolbar menu clears the whole history after a confirmation, and a long
 * press removes a single entry after a confirmation. After every change, reload reads the store
 * again and switches between the list and the empty message.
 */
package com.privelor.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.WatchHistory;

import java.util.ArrayList;
import java.util.List;

/** Historique des vidéos regardées (stocké en local sur l'appareil). */
public class WatchHistoryActivity extends AppCompatActivity {
    /**
     * A snapshot of the store. reload replaces it completely rather than editing single entries.
     */
    private final List<WatchHistory.Entry> items = new ArrayList<>();
    private Adapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_history);

        com.google.android.material.appbar.MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());
        tb.inflateMenu(R.menu.watch_history);
        // Only the clear action is handled. Returning false lets any other menu item go to its
        // default handling.
        tb.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_clear) {
                // History is cleared only after the user confirms, and the reload afterwards shows
                // the empty state.
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle("Effacer l'historique ?")
                        .setMessage("Les vidéos regardées seront oubliées sur cet appareil.")
                        .setPositiveButton("Effacer", (d, w) -> { WatchHistory.clear(this); reload(); })
                        .setNegativeButton("Annuler", null).show();
                return true;
            }
            return false;
        });

        tvEmpty = findViewById(R.id.tvEmpty);
        RecyclerView rv = findViewById(R.id.rvHistory);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        // Must run after adapter and tvEmpty are assigned, because reload uses both.
        reload();
    }

    private void reload() {
        items.clear();
        items.addAll(WatchHistory.list(this));
        adapter.notifyDataSetChanged();
        // Exactly one of the empty message and the list is visible at a time.
        boolean empty = items.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        findViewById(R.id.rvHistory).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Finds the thumbnail and text views once per inflated row.
     */
    static class VH extends RecyclerView.ViewHolder {
        final android.widget.ImageView ivThumb;
        final TextView tvTitle, tvSub;
        VH(@NonNull View v) {
            super(v);
            ivThumb = v.findViewById(R.id.ivThumb);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvSub = v.findViewById(R.id.tvSub);
        }
    }

    /**
     * An inner class rather than a static one, so it can read items and call reload from the
     * long-press dialog.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new VH(getLayoutInflater().inflate(R.layout.item_watch, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            WatchHistory.Entry e = items.get(pos);
            // A missing or empty caption falls back to "Reel", and a missing or empty author falls
            // back to "Compte".
            String title = (e.caption != null && !e.caption.isEmpty()) ? e.caption : "Reel";
            String who = (e.author != null && !e.author.isEmpty()) ? e.author : "Compte";
            h.tvTitle.setText(title);
            // seenAt is read as epoch milliseconds by Date(long) and written as a
            // yyyy-MM-dd'T'HH:mm:ss'Z' string. That string is then passed to TimeAgo.format.
            java.text.SimpleDateFormat f =
                    new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
            // The pattern writes a literal Z, so the formatter has to use UTC. Otherwise local
            // time would be labelled as UTC and the relative time would be shifted by the device's
            // offset.
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            h.tvSub.setText(who + " · " + TimeAgo.format(f.format(new java.util.Date(e.seenAt))));
            // The thumbnail comes from the rewritten video URL. When there is no URL, the image is
            // cleared so a recycled row does not keep the previous entry's picture.
            if (e.videoUrl != null && !e.videoUrl.isEmpty()) {
                com.bumptech.glide.Glide.with(h.ivThumb)
                        .load(com.privelor.api.ApiConfig.rewriteMedia(e.videoUrl))
                        .centerCrop().into(h.ivThumb);
            } else {
                com.bumptech.glide.Glide.with(h.ivThumb).clear(h.ivThumb);
                h.ivThumb.setImageDrawable(null);
            }
            // The entry is removed by its id after confirmation, and then the whole list and the
            // empty state are rebuilt from the store.
            h.itemView.setOnLongClickListener(v -> {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(WatchHistoryActivity.this)
                        .setTitle("Retirer de l'historique ?")
                        .setPositiveButton("Retirer", (d, w) -> {
                            WatchHistory.remove(WatchHistoryActivity.this, e.id);
                            reload();
                        })
                        .setNegativeButton("Annuler", null).show();
                return true;
            });
        }

        @Override
        public int getItemCount() { return items.size(); }
    }
}
