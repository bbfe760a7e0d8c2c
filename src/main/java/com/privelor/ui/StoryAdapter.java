/*
 * Binds a story strip in which position 0 is always the user's own slot and every later position
 * maps to stories.get(pos - 1). With mine set, the own slot shows that story's preview: tapping
 * the cell opens it and the badge calls onAdd. Without mine, the whole cell acts as a plus button
 * calling onAdd. Other cells show the author's avatar inside a ring that reflects the seen state.
 * Callers change stories and mine themselves; the adapter never sends change notifications.
 */
package com.privelor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiConfig;
import com.privelor.model.Story;
import com.bumptech.glide.Glide;

import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.VH> {

    /**
     * Either callback may be null; every click checks before calling it.
     */
    public interface OnStoryClickListener { void onStoryClick(Story story); }
    public interface OnAdd               { void onAdd(); }

    private final List<Story> stories;
    private final OnStoryClickListener listener;
    private final OnAdd onAdd;
    private long myId = -1;
    /** Ma story courante (si l'API renvoie mes story) — image réelle affichée à la place du + */
    private Story mine;

    public StoryAdapter(List<Story> stories, OnStoryClickListener li, OnAdd add) {
        this.stories   = stories;
        this.listener  = li;
        this.onAdd     = add;
    }

    public void setMyId(long id) { this.myId = id; }
    public void setMine(Story s) { this.mine = s; }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_story, parent, false));
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        // Holders are recycled, so every branch resets the scale type, background, ring, badge
        // visibility and click listeners; otherwise state from a cell bound earlier would carry
        // over.
        if (pos == 0) {
            // Bouton « + » : remplacé par MA story si elle existe
            h.tvName.setText("Votre story");
            if (mine != null) {
                // ─ Ma story déjà postée : montre son aperçu comme tout le monde ─
                h.ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                h.ivAvatar.setBackground(null);
                if (h.ring != null) h.ring.setBackgroundResource(
                        mine.seen ? R.drawable.bg_story_ring_seen : R.drawable.bg_story_ring);
                // Loads the user's own avatar first, then replaces it with a circle-cropped
                // preview when the story has media; with no media the avatar stays.
                String myUrl = mine.user != null ? mine.user.avatarUrl : null;
                Avatar.load(h.ivAvatar, myUrl, "Vous");
                // Si la story a un média, son aperçu remplace l'avatar
                if (mine.mediaUrl != null && !mine.mediaUrl.isEmpty()) {
                    Glide.with(h.ivAvatar)
                        .load(ApiConfig.rewriteMedia(mine.mediaUrl))
                        .circleCrop().into(h.ivAvatar);
                }
                // Petit badge + pour ajouter une nouvelle story ; click sur l'image = voir
                h.ivAddBadge.setVisibility(View.VISIBLE);
                h.ivAddBadge.setOnClickListener(v -> { if (onAdd != null) onAdd.onAdd(); });
                h.itemView.setOnClickListener(v -> { if (listener != null) listener.onStoryClick(mine); });
            } else {
                // Pas encore de story : bouton « + » classique
                h.ivAvatar.setImageResource(R.drawable.ic_plus);
                h.ivAvatar.setScaleType(ImageView.ScaleType.CENTER);
                h.ivAvatar.setBackgroundColor(0xFF161616);
                if (h.ring != null) h.ring.setBackgroundResource(R.drawable.bg_story_ring_add);
                h.ivAddBadge.setVisibility(View.VISIBLE);
                h.ivAddBadge.setOnClickListener(v -> { if (onAdd != null) onAdd.onAdd(); });
                h.itemView.setOnClickListener(v -> { if (onAdd != null) onAdd.onAdd(); });
            }
        } else {
            // Offset by one for the own slot: position 3 shows stories.get(2).
            Story s = stories.get(pos - 1);
            // Falls back to "user_" plus authorId, for example "user_42", when the user or the
            // username is missing.
            String name = (s.user != null && s.user.username != null)
                    ? s.user.username : "user_" + s.authorId;
            h.tvName.setText(name);
            h.ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            h.ivAvatar.setBackground(null);
            // Couleur du ring selon état vu / non vu (Instagram-like)
            if (h.ring != null) {
                h.ring.setBackgroundResource(s.seen
                        ? R.drawable.bg_story_ring_seen
                        : R.drawable.bg_story_ring);
            }
            h.ivAddBadge.setVisibility(View.GONE);

            // Avatar de l'auteur, fourni avec la story
            String imgUrl = s.user != null ? s.user.avatarUrl : null;
            Avatar.load(h.ivAvatar, imgUrl, name);

            h.itemView.setOnClickListener(v -> { if (listener != null) listener.onStoryClick(s); });
        }
    }

    /**
     * One more than the list size for the own slot, so an empty list still shows the add button.
     */
    @Override public int getItemCount() { return stories.size() + 1; }

    /**
     * Holds the cell's views; ring may be absent from the layout, which the binding code checks.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ImageView ivAvatar, ivAddBadge;
        final TextView  tvName;
        final View      ring;
        VH(View v) {
            super(v);
            ivAvatar   = v.findViewById(R.id.ivStoryAvatar);
            ivAddBadge = v.findViewById(R.id.ivAddBadge);
            tvName     = v.findViewById(R.id.tvStoryUsername);
            ring       = v.findViewById(R.id.storyRing);
        }
    }
}
