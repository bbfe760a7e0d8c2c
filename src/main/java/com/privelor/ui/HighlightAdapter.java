/*
 * Shows highlights as grid cells, each with a round cover and the highlight name, and reports
 * taps and long presses to the listener. The cover is the highlight's coverUrl, or the media of
 * its first story when no cover is set. The list is read by reference, so changes to it need a
 * notify call from its owner.
 */
package com.privelor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiConfig;
import com.privelor.model.Highlight;
import com.privelor.model.Story;
import com.bumptech.glide.Glide;

import java.util.List;

public class HighlightAdapter extends RecyclerView.Adapter<HighlightAdapter.VH> {

    public interface Listener {
        void onClick(Highlight h);
        void onLongClick(Highlight h);
    }

    private final List<Highlight> items;
    private final Listener listener;

    public HighlightAdapter(List<Highlight> items, Listener listener) {
        this.items = items; this.listener = listener;
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvName;
        VH(View v) {
            super(v);
            ivCover = v.findViewById(R.id.ivCover);
            tvName = v.findViewById(R.id.tvName);
        }
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_highlight, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Highlight hl = items.get(position);
        h.tvName.setText(hl.name != null ? hl.name : "");
        // Couverture : celle de la à la une, sinon le média de sa première story
        Story first = hl.firstStory();
        String cover = hl.coverUrl != null ? hl.coverUrl : (first != null ? first.mediaUrl : null);
        // Sans couverture, Glide vide l'image (la cellule recyclée ne garde pas l'ancienne)
        Glide.with(h.ivCover).load(ApiConfig.rewriteMedia(cover)).circleCrop().into(h.ivCover);
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onClick(hl); });
        h.itemView.setOnLongClickListener(v -> { if (listener != null) listener.onLongClick(hl); return true; });
    }

    @Override public int getItemCount() { return items.size(); }
}
