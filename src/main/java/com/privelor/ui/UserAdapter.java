/*
 * Shows a list of users as rows with name, a status line, an online dot, an avatar, an optional
 * call button and a follow toggle. Row taps and call taps are passed to the two callbacks given to
 * the constructor. The follow button works optimistically: it flips the user's flag and the button
 * look at once, sends a follow or unfollow request, and restores the old state if the request does
 * not succeed. The adapter reads the caller's list directly, so the caller changes that list and
 * then calls a notify method.
 */
package com.privelor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.model.User;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.VH> {

    /**
     * Called with the bound user when anywhere on the row is tapped.
     */
    public interface OnUserClick { void onClick(User u); }
    public interface OnCallClick { void onCall(User u); }

    /**
     * Stored by reference, not copied, so changes the owner makes to this list show up after the
     * owner calls notifyDataSetChanged.
     */
    private final List<User> users;
    private final OnUserClick listener;
    /**
     * May be null, in which case the call button is hidden instead of wired.
     */
    private final OnCallClick callListener;

    public UserAdapter(List<User> users, OnUserClick listener, OnCallClick callListener) {
        this.users = users;
        this.listener = listener;
        this.callListener = callListener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        // The status line picks the first case that applies: online, then last-seen time, then
        // email, then the fixed fallback, so a user who is offline and has no lastSeenAt or email
        // shows "Membre Aura".
        User u = users.get(position);
        h.tvName.setText(u.username);
        if (u.online) {
            h.tvStatus.setText("En ligne");
        } else if (u.lastSeenAt != null) {
            h.tvStatus.setText("Vu " + com.privelor.ui.TimeAgo.format(u.lastSeenAt));
        } else {
            h.tvStatus.setText(u.email != null ? u.email : "Membre Aura");
        }
        // Looked up on every bind and null-checked, so a row layout without the dot still binds.
        View dot = h.itemView.findViewById(R.id.onlineDot);
        if (dot != null) dot.setVisibility(u.online ? View.VISIBLE : View.GONE);
        Avatar.load(h.ivAvatar, u.avatarUrl, u.username);

        // The listener is never checked for null here, so the constructor needs a non-null one.
        h.itemView.setOnClickListener(v -> listener.onClick(u));

        if (callListener != null) {
            h.btnCall.setOnClickListener(v -> callListener.onCall(u));
        } else {
            h.btnCall.setVisibility(View.GONE);
        }

        // ── Follow / Unfollow ──
        updateFollowUI(h.btnFollow, u.isFollowing);
        // The endpoint is chosen from the state before the flip, so a user marked as followed
        // shows "Suivre" at once and sends unfollowUser. The User object itself is changed, so the
        // new flag survives rebinding.
        h.btnFollow.setOnClickListener(v -> {
            boolean wasFollowing = u.isFollowing;
            u.isFollowing = !wasFollowing;
            updateFollowUI(h.btnFollow, u.isFollowing);
            retrofit2.Call<Void> call = wasFollowing
                    ? ApiClient.get().unfollowUser(u.id)
                    : ApiClient.get().followUser(u.id);
            // A non-2xx reply restores the previous flag and look and shows a toast. A network
            // failure restores them without a message.
            call.enqueue(new retrofit2.Callback<Void>() {
                @Override public void onResponse(retrofit2.Call<Void> c, retrofit2.Response<Void> r) {
                    if (!r.isSuccessful()) {
                        u.isFollowing = wasFollowing;
                        updateFollowUI(h.btnFollow, wasFollowing);
                        Toast.makeText(h.itemView.getContext(), "Action impossible", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onFailure(retrofit2.Call<Void> c, Throwable t) {
                    u.isFollowing = wasFollowing;
                    updateFollowUI(h.btnFollow, wasFollowing);
                }
            });
        });
    }

    /**
     * Sets the label and the two colours for the followed or not-followed state, so the bind step
     * and both revert paths give the button the same look.
     */
    private void updateFollowUI(com.google.android.material.button.MaterialButton btn, boolean following) {
        if (following) {
            btn.setText("Suivi");
            btn.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(btn.getContext(), R.color.primary_light));
            btn.setTextColor(androidx.core.content.ContextCompat.getColor(btn.getContext(), R.color.on_surface));
        } else {
            btn.setText("Suivre");
            btn.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(btn.getContext(), R.color.secondary));
            btn.setTextColor(androidx.core.content.ContextCompat.getColor(btn.getContext(), R.color.on_secondary));
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Finds each child view once per inflated row, so rebinding does not search the view tree
     * again.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView tvName, tvStatus;
        final ImageView ivAvatar, btnCall;
        final com.google.android.material.button.MaterialButton btnFollow;

        VH(@NonNull View v) {
            super(v);
            tvName = v.findViewById(R.id.tvName);
            tvStatus = v.findViewById(R.id.tvStatus);
            ivAvatar = v.findViewById(R.id.ivAvatar);
            btnCall = v.findViewById(R.id.btnCall);
            btnFollow = v.findViewById(R.id.btnFollow);
        }
    }
}
