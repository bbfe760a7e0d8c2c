/*
 * Binds Comment records to item_comment rows with the author name, formatted text, relative time
 * and avatar. Tapping a row opens the author's profile when an author id can be found. The list is
 * held by reference, so its owner mutates it and notifies the adapter.
 */
package com.privelor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.model.Comment;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.VH> {

    private final List<Comment> comments;

    public CommentAdapter(List<Comment> comments) { this.comments = comments; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Comment c = comments.get(pos);
        // A missing author shows a generic label, which is also passed to Avatar.load along with a
        // null URL.
        String name = c.author != null ? c.author.username : "Utilisateur";
        h.tvAuthor.setText(name);
        RichText.apply(h.tvText, c.text != null ? c.text : "");
        h.tvTime.setText(TimeAgo.format(c.createdAt));
        Avatar.load(h.ivAvatar, c.author != null ? c.author.avatarUrl : null, name);
        // Prefers authorId and falls back to the nested author's id. For example, authorId 0 with
        // author.id 42 gives 42, and both missing give 0.
        final long uid = c.authorId > 0 ? c.authorId : (c.author != null ? c.author.id : 0);
        h.itemView.setOnClickListener(v -> {
            // A uid of 0 or less means no author is known, so the tap does nothing.
            if (uid > 0) {
                Intent i = new Intent(v.getContext(), ProfileActivity.class);
                i.putExtra("user_id", uid);
                v.getContext().startActivity(i);
            }
        });
    }

    @Override public int getItemCount() { return comments.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final TextView tvAuthor, tvText, tvTime;
        VH(@NonNull View v) {
            super(v);
            ivAvatar = v.findViewById(R.id.ivAvatar);
            tvAuthor = v.findViewById(R.id.tvAuthor);
            tvText = v.findViewById(R.id.tvText);
            tvTime = v.findViewById(R.id.tvTime);
        }
    }
}
