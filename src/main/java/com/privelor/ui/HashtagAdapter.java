/*
 * Shows hashtags as rows, each with a "#"-prefixed tag and a post count, and calls back with the
 * hashtag that was tapped. The list is read by reference, so changes to it need a notify call from
 * its owner.
 */
package com.privelor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.model.Responses;

import java.util.List;

public class HashtagAdapter extends RecyclerView.Adapter<HashtagAdapter.VH> {

    public interface OnTag { void onClick(Responses.Hashtag tag); }

    private final List<Responses.Hashtag> tags;
    private final OnTag listener;

    public HashtagAdapter(List<Responses.Hashtag> tags, OnTag listener) {
        this.tags = tags; this.listener = listener;
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tvTag, tvCount;
        VH(View v) {
            super(v);
            tvTag = v.findViewById(R.id.tvTag);
            tvCount = v.findViewById(R.id.tvCount);
        }
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hashtag, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Responses.Hashtag t = tags.get(position);
        h.tvTag.setText("#" + t.tag);
        // A count of zero or less shows a generic label instead of a number. For example, 12 gives
        // "12 publications" and 0 gives "Hashtag".
        h.tvCount.setText(t.count > 0 ? t.count + " publications" : "Hashtag");
        // The lambda captures the item bound at this position, so a tap reports the hashtag that
        // was last bound to this holder.
        h.itemView.setOnClickListener(v -> listener.onClick(t));
    }

    @Override public int getItemCount() { return tags.size(); }
}
