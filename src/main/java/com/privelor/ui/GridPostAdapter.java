/*
 * Binds a list of posts into grid cells and forwards taps to a caller-supplied callback. Each cell
 * shows a center-cropped thumbnail when the post has media, and its caption text otherwise. The
 * adapter reads the list it was given directly, so whoever owns that list must call the adapter's
 * notify methods after changing it.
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
import com.privelor.model.Post;
import com.bumptech.glide.Glide;

import java.util.List;

/** Vue grille des publications. */
public class GridPostAdapter extends RecyclerView.Adapter<GridPostAdapter.VH> {

    public interface OnPostClick { void onClick(Post p); }

    /**
     * Held by reference and never copied, so getItemCount and binding always see the caller's
     * current contents.
     */
    private final List<Post> posts;
    private final OnPostClick listener;

    public GridPostAdapter(List<Post> posts, OnPostClick listener) {
        this.posts = posts;
        this.listener = listener;
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView ivThumb; final TextView tvCaption;
        VH(View v) {
            super(v);
            ivThumb = v.findViewById(R.id.ivThumb);
            tvCaption = v.findViewById(R.id.tvCaption);
        }
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_post, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Post p = posts.get(position);
        // A null URL and an empty URL both fall to the caption branch. Each branch sets the
        // visibility of both views, because a recycled holder keeps whatever visibility its
        // previous post left behind.
        if (p.mediaUrl != null && !p.mediaUrl.isEmpty()) {
            h.ivThumb.setVisibility(View.VISIBLE);
            h.tvCaption.setVisibility(View.GONE);
            // The URL goes through ApiConfig.rewriteMedia before Glide loads it, so the stored
            // mediaUrl is not used as-is.
            Glide.with(h.itemView.getContext()).load(ApiConfig.rewriteMedia(p.mediaUrl)).centerCrop().into(h.ivThumb);
        } else {
            h.ivThumb.setVisibility(View.GONE);
            h.tvCaption.setVisibility(View.VISIBLE);
            // A null caption becomes empty text, so a recycled cell never keeps showing the
            // previous post's caption.
            h.tvCaption.setText(p.caption != null ? p.caption : "");
        }
        h.itemView.setOnClickListener(v -> listener.onClick(p));
    }

    @Override public int getItemCount() { return posts.size(); }
}
