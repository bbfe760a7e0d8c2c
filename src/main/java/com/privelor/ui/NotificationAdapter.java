/*
 * Renders notification records as list rows, deriving a French label, a category name, a
 * one-letter badge and a relative time from each record's type string and JSON payload. The list
 * is held by reference, so the owner rebuilds it and signals changes, while the adapter itself
 * removes a row, from it and from the owner's unfiltered list, after a confirmed long-press delete
 * succeeds on the server. A tap reads ids from the payload to choose which detail screen to start.
 */
package com.privelor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.model.Notification;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.VH> {
    /**
     * Shared with the owner, not copied, so a row index here always refers to whatever the owner
     * last put in this list.
     */
    private final List<Notification> notifications;
    /** The owner's unfiltered list, from which a deleted notification is removed as well. */
    private final List<Notification> all;

    public NotificationAdapter(List<Notification> notifications, List<Notification> all) {
        this.notifications = notifications;
        this.all = all;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Notification n = notifications.get(position);
        // Matching is by substring on the uppercased type, so "POST_LIKE" counts as a like; LIKE
        // is tested first, so a type containing both LIKE and COMMENT is treated as a like, and a
        // null type becomes "INFO", which falls to the generic branch.
        String type = n.type != null ? n.type.toUpperCase() : "INFO";
        // parse always returns an object, so the optString and optLong reads below need no null
        // checks.
        JSONObject payload = parse(n.payload);
        String from = payload.optString("fromUsername", "");

        String label;
        if (type.contains("LIKE")) {
            label = from.isEmpty() ? "Quelqu'un a aimé votre publication" : from + " a aimé votre publication";
        } else if (type.contains("COMMENT")) {
            label = from.isEmpty() ? "Nouveau commentaire" : from + " a commenté";
        } else if (type.contains("FOLLOW")) {
            label = from.isEmpty() ? "Nouvel abonné" : from + " vous suit";
        } else {
            // Types outside the three categories show the raw payload text as-is, or a generic
            // label when there is none.
            label = n.payload != null ? n.payload : "Nouvelle interaction";
        }

        h.tvType.setText(type.contains("LIKE") ? "J'aime" : type.contains("COMMENT") ? "Commentaire" : type.contains("FOLLOW") ? "Abonné" : "Alerte");
        h.tvPayload.setText(label);
        // The badge is the sender's first letter uppercased, e.g. "marie" gives "M"; without a
        // sender it is a category letter or a bullet.
        h.tvNotifIcon.setText(from.isEmpty() ? (type.contains("LIKE") ? "J" : type.contains("COMMENT") ? "C" : type.contains("FOLLOW") ? "A" : "•") : from.substring(0, 1).toUpperCase());
        h.tvTime.setText(TimeAgo.format(n.createdAt));

        // type and payload are captured at bind time, so a recycled holder gets the click
        // behaviour of its new item.
        h.itemView.setOnClickListener(v -> open(v, type, payload));

        h.itemView.setOnLongClickListener(v -> {
            new MaterialAlertDialogBuilder(v.getContext())
                    .setTitle("Supprimer cette alerte ?")
                    .setPositiveButton("Supprimer", (d, w) -> ApiClient.get().deleteNotification(n.id).enqueue(new Callback<Void>() {
                        public void onResponse(Call<Void> c, Response<Void> r) {
                            // The position is read when the response arrives, not taken from the
                            // bound position, because earlier removals may have shifted the row or
                            // it may no longer be bound.
                            int pos = h.getBindingAdapterPosition();
                            if (r.isSuccessful() && pos != RecyclerView.NO_POSITION) {
                                all.remove(notifications.remove(pos));
                                notifyItemRemoved(pos);
                            }
                        }

                        public void onFailure(Call<Void> c, Throwable t) {
                            Toast.makeText(h.itemView.getContext(), "Échec de la suppression", Toast.LENGTH_SHORT).show();
                        }
                    }))
                    .setNegativeButton("Annuler", null)
                    .show();
            // Returning true consumes the long press so the tap listener does not also fire.
            return true;
        });
    }

    /**
     * A follow with a sender id opens the profile; otherwise a post id wins over a reel id, and
     * since optLong returns 0 for absent keys, a payload with none of these opens nothing.
     */
    private void open(View v, String type, JSONObject payload) {
        if (type.contains("FOLLOW") && payload.optLong("fromUserId") > 0) {
            Intent i = new Intent(v.getContext(), ProfileActivity.class);
            i.putExtra("user_id", payload.optLong("fromUserId"));
            v.getContext().startActivity(i);
        } else if (payload.optLong("postId") > 0) {
            Intent i = new Intent(v.getContext(), PostDetailActivity.class);
            i.putExtra("post_id", payload.optLong("postId"));
            v.getContext().startActivity(i);
        } else if (payload.optLong("reelId") > 0) {
            Intent i = new Intent(v.getContext(), ReelPlayerActivity.class);
            i.putExtra("reel_id", payload.optLong("reelId"));
            v.getContext().startActivity(i);
        }
    }

    /**
     * Null or malformed text yields an empty object instead of throwing, so a bad payload only
     * falls back to the sender-less labels.
     */
    private JSONObject parse(String raw) {
        try {
            return raw == null ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Looks up the four text views once per inflated row so binding does no view searches.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView tvType;
        final TextView tvPayload;
        final TextView tvTime;
        final TextView tvNotifIcon;

        VH(@NonNull View v) {
            super(v);
            tvType = v.findViewById(R.id.tvType);
            tvPayload = v.findViewById(R.id.tvPayload);
            tvTime = v.findViewById(R.id.tvTime);
            tvNotifIcon = v.findViewById(R.id.tvNotifIcon);
        }
    }
}
