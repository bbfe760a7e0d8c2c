/*
 * Binds a list of Post objects to post-card rows and wires each card's controls to navigation
 * intents and to ApiClient calls for like, follow, bookmark, report and delete. The adapter
 * changes both the list and its Post objects in place. Like and bookmark flip their fields before
 * the request returns, delete removes the row when a response arrives, and submitList replaces the
 * contents after a DiffUtil pass. onBindViewHolder reads the Post fields on every bind, so a
 * handler that changes a Post must call notifyItemChanged or an update*UI helper to repaint.
 * Server calls are asynchronous Retrofit callbacks that capture the holder and Post from the bind.
 */
package com.privelor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.api.ApiService;
import com.privelor.model.Post;
import com.privelor.model.Responses;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

/**
 * RecyclerView adapter rendering post cards; calls the like/unlike endpoints.
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.VH> {

    /**
     * Holds the caller's list by reference. The delete handler's remove and submitList's clear and
     * addAll therefore also change the list the caller passed in.
     */
    private final List<Post> posts;

    public PostAdapter(List<Post> posts) {
        this.posts = posts;
    }

    /**
     * Looks up each child view once per inflated row, so binding does no findViewById work.
     * ivVideoBadge, ivLikeBurst and ivBookmark are null-checked wherever they are used, so the
     * layout may omit them. The other views are used without checks.
     */
    static class VH extends RecyclerView.ViewHolder {
        final android.widget.TextView tvAuthor, btnFollow, tvCaption, tvTime, tvLikes, tvComments;
        final ImageView ivAvatar, ivPostContent, ivVideoBadge, ivLike, ivLikeBurst, ivBookmark;
        final android.widget.ImageButton btnMore, btnShare;
        final View llLike, llComment;
        /**
         * Wall-clock milliseconds of the previous tap on ivPostContent, zero until the first tap.
         * It is stored per holder and compared against the next tap to detect a double tap.
         */
        long lastTap; // double-tap detector
        Runnable pendingTap;

        VH(@NonNull View v) {
            super(v);
            tvAuthor = v.findViewById(R.id.tvAuthor);
            btnFollow = v.findViewById(R.id.btnFollow);
            tvCaption = v.findViewById(R.id.tvCaption);
            tvTime = v.findViewById(R.id.tvTime);
            tvLikes = v.findViewById(R.id.tvLikes);
            tvComments = v.findViewById(R.id.tvComments);
            ivAvatar = v.findViewById(R.id.ivAvatar);
            ivPostContent = v.findViewById(R.id.ivPostContent);
            ivVideoBadge = v.findViewById(R.id.ivVideoBadge);
            ivLike = v.findViewById(R.id.ivLike);
            ivLikeBurst = v.findViewById(R.id.ivLikeBurst);
            ivBookmark = v.findViewById(R.id.ivBookmark);
            btnMore = v.findViewById(R.id.btnMore);
            btnShare = v.findViewById(R.id.btnShare);
            llLike = v.findViewById(R.id.llLike);
            llComment = v.findViewById(R.id.llComment);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets item_post's layout params resolve against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Post p = posts.get(position);
        // Falls back to "user_" plus authorId when author or its username is missing, so authorId
        // 42 shows user_42. The same string is passed to Avatar.load.
        String who = (p.author != null && p.author.username != null)
                ? p.author.username : "user_" + p.authorId;
        h.tvAuthor.setText(who);
        RichText.apply(h.tvCaption, p.caption != null ? p.caption : "");
        h.tvLikes.setText(String.valueOf(p.likesCount));
        h.tvComments.setText(String.valueOf(p.commentsCount));

        boolean isMyPost = p.authorId == com.privelor.Session.userId(h.itemView.getContext());
        // The follow button is hidden for the signed-in user's own posts, for a missing author,
        // and for authors already followed. Otherwise its listener is set again on every bind,
        // because holders are reused across posts.
        if (isMyPost || p.author == null || p.author.isFollowing) {
            h.btnFollow.setVisibility(View.GONE);
        } else {
            h.btnFollow.setVisibility(View.VISIBLE);
            h.btnFollow.setOnClickListener(v -> toggleFollow(h, p));
        }

        // These helpers run on every bind, so the pop animation plays whenever a liked or
        // bookmarked row is bound. That includes the rebind that toggleLike's notifyItemChanged
        // causes.
        updateLikeUI(h, p.isLiked);
        updateBookmarkUI(h, p.isBookmarked);
        if (h.ivBookmark != null) h.ivBookmark.setOnClickListener(v -> toggleBookmark(h, p));

        // Like button: single tap toggles; a double tap on the image likes + "pops" a heart.
        h.llLike.setOnClickListener(v -> toggleLike(h, p));
        h.ivPostContent.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            // Two taps less than 280 ms apart count as a double tap. For taps at 1000 and 1200 the
            // gap is 200, so the post is liked if it is not already and the heart bursts. A double
            // tap never unlikes. A slower tap takes the single-tap branch.
            if (now - h.lastTap < 280) {
                h.ivPostContent.removeCallbacks(h.pendingTap);
                if (!p.isLiked) toggleLike(h, p);
                burst(h);
            } else {
                // Single tap on the media opens it in the Reels tab.
                h.pendingTap = () -> {
                android.content.Context ctx = h.itemView.getContext();
                // Inside MainActivity the Reels tab opens directly. From any other context, a
                // MainActivity intent carries the tab name and post id as extras. CLEAR_TOP with
                // SINGLE_TOP reuses an existing MainActivity on the back stack instead of stacking
                // a new one.
                if (ctx instanceof com.privelor.ui.MainActivity) {
                    ((com.privelor.ui.MainActivity) ctx).openReelsTabWithId(p.id);
                } else {
                    android.content.Intent intent = new android.content.Intent(ctx, com.privelor.ui.MainActivity.class);
                    intent.putExtra("tab", "reels");
                    intent.putExtra("target_reel_id", p.id);
                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(intent);
                }
                };
                h.ivPostContent.postDelayed(h.pendingTap, 280);
            }
            // Recorded after both branches, so the next tap is measured from this one.
            h.lastTap = now;
        });

        h.llComment.setOnClickListener(v -> {
            // CommentsActivity receives its target as a type and id pair, here "post" and the post
            // id.
            android.content.Intent intent = new android.content.Intent(h.itemView.getContext(), com.privelor.ui.CommentsActivity.class);
            intent.putExtra("target_type", "post");
            intent.putExtra("target_id", p.id);
            h.itemView.getContext().startActivity(intent);
        });

        h.btnShare.setOnClickListener(v -> {
            // The in-app share screen gets kind, id and caption. Here the caption may be null,
            // unlike the system share in showMediaMenu, which substitutes "Aura".
            android.content.Intent intent = new android.content.Intent(h.itemView.getContext(), com.privelor.ui.ShareToChatActivity.class);
            intent.putExtra("share_kind", "post");
            intent.putExtra("share_id", p.id);
            intent.putExtra("share_caption", p.caption);
            h.itemView.getContext().startActivity(intent);
        });

        // The overflow button, a long press on the media and a long press anywhere on the card all
        // open the same menu. Returning true consumes the long press, so no click fires after it.
        h.btnMore.setOnClickListener(v -> showMediaMenu(h, p));
        h.ivPostContent.setOnLongClickListener(v -> { showMediaMenu(h, p); return true; });
        h.itemView.setOnLongClickListener(v -> { showMediaMenu(h, p); return true; });

        Avatar.load(h.ivAvatar, p.author != null ? p.author.avatarUrl : null, who);

        // A post counts as video if mediaType says so, or if the URL ends in mp4, webm, mov or mkv
        // in any case, optionally followed by a query string; ".../clip.MP4?t=3" matches. Only the
        // badge depends on this flag.
        boolean isVideo = "video".equals(p.mediaType) || (p.mediaUrl != null && p.mediaUrl.matches("(?i).*\\.(mp4|webm|mov|mkv)(\\?.*)?$"));

        // Media
        if (p.mediaUrl == null || p.mediaUrl.isEmpty()) {
            // With no media URL, the image and badge are hidden. Because rows are recycled, the
            // else branch must set them visible again.
            h.ivPostContent.setVisibility(View.GONE);
            if (h.ivVideoBadge != null) h.ivVideoBadge.setVisibility(View.GONE);
        } else {
            h.ivPostContent.setVisibility(View.VISIBLE);
            // The URL passes through ApiConfig.rewriteMedia before Glide loads it into the image
            // view, for videos as well as images.
            Glide.with(h.itemView.getContext()).load(ApiConfig.rewriteMedia(p.mediaUrl)).into(h.ivPostContent);
            if (h.ivVideoBadge != null) h.ivVideoBadge.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        }
        
        h.tvTime.setText(TimeAgo.format(p.createdAt));

        // Tapping the author name or avatar opens the profile.
        View.OnClickListener profileClick = v -> {
            // The profile opens with authorId even when the author object is null.
            android.content.Intent intent = new android.content.Intent(h.itemView.getContext(), com.privelor.ui.ProfileActivity.class);
            intent.putExtra("user_id", p.authorId);
            h.itemView.getContext().startActivity(intent);
        };
        h.tvAuthor.setOnClickListener(profileClick);
        h.ivAvatar.setOnClickListener(profileClick);
        Avatar.load(h.ivAvatar, p.author != null ? p.author.avatarUrl : null, who);
    }

    /**
     * Builds the menu on each call, so the first label reflects the current bookmark state. The
     * delete entry is added only when the post's authorId equals the session user id.
     */
    private void showMediaMenu(VH h, Post p) {
        String saveLabel = p.isBookmarked ? "Retirer des signets" : "Enregistrer";
        boolean isMine = p.authorId == com.privelor.Session.userId(h.itemView.getContext());
        String[] items = isMine ? new String[]{saveLabel, "Partager", "Signaler", "Supprimer"}
                : new String[]{saveLabel, "Partager", "Signaler"};
        
        new MaterialAlertDialogBuilder(h.itemView.getContext())
            .setItems(items, (dialog, which) -> {
                // Dispatches by index: 0 toggles the bookmark, 1 opens the system share, 2 reports
                // the post, and anything else deletes. Delete can only be reached when the
                // four-item array was built.
                if (which == 0) toggleBookmark(h, p);
                else if (which == 1) {
                    // Plain-text ACTION_SEND through a chooser, carrying the caption, or "Aura"
                    // when the caption is null.
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, p.caption != null ? p.caption : "Aura");
                    h.itemView.getContext().startActivity(android.content.Intent.createChooser(intent, "Partager"));
                }
                else if (which == 2) report(h, "post", p.id);
                else {
                    ApiClient.get().deletePost(p.id).enqueue(new retrofit2.Callback<Void>() {
                        @Override public void onResponse(retrofit2.Call<Void> c, retrofit2.Response<Void> r) {
                            // The position is read again on response because rows may have
                            // shifted, or the holder been recycled, during the request.
                            // NO_POSITION means the row is no longer bound, so nothing is removed.
                            int pos = h.getBindingAdapterPosition();
                            if (r.isSuccessful() && pos != RecyclerView.NO_POSITION) { posts.remove(pos); notifyItemRemoved(pos); }
                        }
                        @Override public void onFailure(retrofit2.Call<Void> c, Throwable t) {}
                    });
                }
            }).show();
    }

    /** Optimistic like toggle: flip UI instantly, then send the change to the server. */
    private void toggleLike(VH h, Post p) {
        // Unbound holders are ignored. Otherwise isLiked flips and likesCount moves by one: an
        // unliked post with 10 likes becomes liked with 11. notifyItemChanged triggers a rebind
        // that repaints the icon and count.
        int pos = h.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;           // holder not bound; ignore
        boolean wasLiked = p.isLiked;
        p.isLiked = !wasLiked;
        p.likesCount += p.isLiked ? 1 : -1;
        notifyItemChanged(pos);

        // The endpoint is chosen from the new state: likePost when the post is now liked,
        // unlikePost otherwise. A network failure restores the previous state; a server response
        // keeps the optimistic value.
        retrofit2.Call<Void> call = p.isLiked
                ? ApiClient.get().likePost(p.id)
                : ApiClient.get().unlikePost(p.id);
        call.enqueue(new retrofit2.Callback<Void>() {
            @Override public void onResponse(retrofit2.Call<Void> c, retrofit2.Response<Void> resp) { /* keep UI as-is */ }
            @Override public void onFailure(retrofit2.Call<Void> c, Throwable t) {
                p.isLiked = wasLiked;
                p.likesCount += wasLiked ? 1 : -1;
                int at = posts.indexOf(p);
                if (at >= 0) notifyItemChanged(at);
                android.widget.Toast.makeText(h.itemView.getContext(), "Erreur réseau", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only ever follows, never unfollows. When the request succeeds, setting isFollowing and
     * rebinding makes onBindViewHolder hide the button. A non-success response or a failure
     * changes nothing.
     */
    private void toggleFollow(VH h, Post p) {
        ApiClient.get().followUser(p.authorId).enqueue(new retrofit2.Callback<Void>() {
            @Override public void onResponse(retrofit2.Call<Void> c, retrofit2.Response<Void> r) {
                if (r.isSuccessful()) {
                    if (p.author != null) p.author.isFollowing = true;
                    notifyItemChanged(h.getBindingAdapterPosition());
                    android.widget.Toast.makeText(h.itemView.getContext(), "Abonné !", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(retrofit2.Call<Void> c, Throwable t) {}
        });
    }

    /**
     * Flips the bookmark at once and repaints only the icon, with no rebind. The server's
     * bookmarked value then overrides the local one. If the local flip gave true and the server
     * replies false, the post ends up false.
     */
    private void toggleBookmark(VH h, Post p) {
        if (h.getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
        p.isBookmarked = !p.isBookmarked;
        updateBookmarkUI(h, p.isBookmarked);
        // The haptic call is wrapped in try, so an exception from it cannot stop the toggle and
        // its request.
        try { h.itemView.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK); } catch (Exception ignored) {}
        ApiClient.get().togglePostBookmark(p.id).enqueue(new retrofit2.Callback<Responses.Bookmarked>() {
            @Override public void onResponse(retrofit2.Call<Responses.Bookmarked> c,
                                             retrofit2.Response<Responses.Bookmarked> r) {
                if (r.isSuccessful() && r.body() != null) {
                    p.isBookmarked = r.body().bookmarked; // reconcile with server state
                    updateBookmarkUI(h, p.isBookmarked);
                    android.widget.Toast.makeText(h.itemView.getContext(),
                            p.isBookmarked ? "Enregistré" : "Retiré des signets",
                            android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    // On a non-success response or a missing body, the optimistic flip is undone.
                    // onFailure does the same and also shows a network-error toast.
                    p.isBookmarked = !p.isBookmarked; // revert
                    updateBookmarkUI(h, p.isBookmarked);
                }
            }
            @Override public void onFailure(retrofit2.Call<Responses.Bookmarked> c, Throwable t) {
                p.isBookmarked = !p.isBookmarked; // revert
                updateBookmarkUI(h, p.isBookmarked);
                android.widget.Toast.makeText(h.itemView.getContext(),
                        "Erreur réseau", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns early when the layout has no bookmark icon. The icon is tinted accent when
     * bookmarked and on_surface otherwise.
     */
    private void updateBookmarkUI(VH h, boolean bookmarked) {
        if (h.ivBookmark == null) return;
        h.ivBookmark.setImageResource(bookmarked ? R.drawable.ic_bookmark_filled
                : R.drawable.ic_bookmark);
        h.ivBookmark.setColorFilter(ContextCompat.getColor(h.itemView.getContext(),
                bookmarked ? R.color.accent : R.color.on_surface));
        if (bookmarked) {
            // gentle "save" pop
            h.ivBookmark.setScaleX(0.7f); h.ivBookmark.setScaleY(0.7f);
            h.ivBookmark.animate().scaleX(1.25f).scaleY(1.25f).setDuration(120)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(2.5f))
                    .withEndAction(() -> h.ivBookmark.animate().scaleX(1f).scaleY(1f).setDuration(80).start())
                    .start();
        }
    }

    /**
     * Sends a report with the given target type and id and a fixed reason. onResponse shows the
     * confirmation toast, or a failure toast for an error status, and onFailure the network-error
     * toast.
     */
    private void report(VH h, String type, long id) {
        ApiService.ReportReq req = new ApiService.ReportReq();
        req.targetType = type;
        req.targetId = id;
        req.reason = "signalement utilisateur";
        ApiClient.get().report(req).enqueue(new retrofit2.Callback<Responses.Ok>() {
            @Override public void onResponse(retrofit2.Call<Responses.Ok> c, retrofit2.Response<Responses.Ok> r) {
                android.widget.Toast.makeText(h.itemView.getContext(), r.isSuccessful() ? "Signalement envoyé" : "Échec du signalement", android.widget.Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(retrofit2.Call<Responses.Ok> c, Throwable t) {
                android.widget.Toast.makeText(h.itemView.getContext(), "Erreur réseau", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Center heart animation for a double tap on the image. */
    private void burst(VH h) {
        if (h.ivLikeBurst == null) return;
        try { h.itemView.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK); } catch (Exception ignored) {}
        // Cancelling any running animation before resetting alpha and scale lets a quick second
        // double tap restart the burst from the beginning.
        h.ivLikeBurst.animate().cancel();
        h.ivLikeBurst.setAlpha(0f);
        h.ivLikeBurst.setScaleX(0.4f);
        h.ivLikeBurst.setScaleY(0.4f);
        // The heart fades in while growing from 0.4 to 1.1 over 160 ms, then fades out to alpha 0
        // while returning to scale 1 over 180 ms, leaving it invisible.
        h.ivLikeBurst.animate()
            .alpha(1f).scaleX(1.1f).scaleY(1.1f)
            .setDuration(160)
            .withEndAction(() -> h.ivLikeBurst.animate()
                    .alpha(0f).scaleX(1f).scaleY(1f)
                    .setDuration(180)
                    .start())
            .start();
    }

    /** Updates the small heart icon + paints it with the accent colour when liked, with a light "pop". */
    private void updateLikeUI(VH h, boolean liked) {
        // Uses the same tint and pop timings as updateBookmarkUI. The small heart is filled and
        // tinted accent when liked, outlined and tinted on_surface otherwise.
        h.ivLike.setImageResource(liked ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        h.ivLike.setColorFilter(ContextCompat.getColor(h.itemView.getContext(),
                liked ? R.color.accent : R.color.on_surface));
        if (liked) {
            h.ivLike.setScaleX(0.7f); h.ivLike.setScaleY(0.7f);
            h.ivLike.animate().scaleX(1.25f).scaleY(1.25f).setDuration(120)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(2.5f))
                    .withEndAction(() -> h.ivLike.animate().scaleX(1f).scaleY(1f).setDuration(80).start())
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        // Always reflects the shared list, so removals and submitList must be paired with the
        // matching notify calls.
        return posts.size();
    }

    /**
     * Swaps in a new list of posts. Uses DiffUtil so unchanged rows are not rebound.
     */
    public void submitList(List<Post> newList) {
        // The diff runs first because the callback reads posts as the old list. The clear and
        // addAll must come before dispatchUpdatesTo so that the rebinds it triggers read the new
        // list. calculateDiff runs synchronously on the calling thread.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return posts.size(); }
            @Override public int getNewListSize() { return newList.size(); }
            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                // Rows are matched by post id.
                return posts.get(oldPos).id == newList.get(newPos).id;
            }
            @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                Post a = posts.get(oldPos), b = newList.get(newPos);
                // Contents compare only likes, comments, liked and bookmarked. A change to the
                // caption, media or author alone does not rebind a matched row.
                return a.likesCount == b.likesCount && a.isLiked == b.isLiked
                        && a.commentsCount == b.commentsCount && a.isBookmarked == b.isBookmarked;
            }
        });
        posts.clear();
        posts.addAll(newList);
        diff.dispatchUpdatesTo(this);
    }
}
