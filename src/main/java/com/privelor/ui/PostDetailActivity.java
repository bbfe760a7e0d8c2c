/*
 * Shows one post fetched by id, loading it from the API and then filling the author header,
 * caption, counters and either a zoomable image or a looping video player. onCreate only wires the
 * views; all content and click handlers are set in bind once the post arrives, so the post field
 * is the shared state that every action reads. Likes change the local post first and are sent to
 * the server afterwards. The player created for videos is paused, resumed and released along with
 * the activity lifecycle.
 */
package com.privelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.media.AuraPlayer;
import com.privelor.model.Post;
import com.privelor.model.Responses;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.appbar.MaterialToolbar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Single-post viewer (image or video). */
public class PostDetailActivity extends AppCompatActivity {

    public static final String EXTRA_POST = "post_json";
    public static final String EXTRA_POST_ID = "post_id";

    /**
     * Read from EXTRA_POST_ID and stays -1 when the extra is absent; any value of zero or below
     * means no request is made and the screen is never filled.
     */
    private long postId;

    private PhotoView ivMedia;
    private PlayerView playerView;
    private View llLike;
    private View llComment;
    private View btnShare;
    private ExoPlayer player;
    private Post post;
    private ImageView ivAvatar;
    private ImageView ivLike;
    private TextView tvAuthor, tvCaption, tvTime, tvLikes, tvComments;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_post_detail);

        postId = getIntent().getLongExtra(EXTRA_POST_ID, -1);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(x -> finish());

        ivMedia = findViewById(R.id.ivMedia);
        playerView = findViewById(R.id.playerView);
        ivAvatar = findViewById(R.id.ivAvatar);
        ivLike = findViewById(R.id.ivLike);
        ivLikeBurst = findViewById(R.id.ivLikeBurst);
        tvAuthor = findViewById(R.id.tvAuthor);
        tvCaption = findViewById(R.id.tvCaption);
        tvTime = findViewById(R.id.tvTime);
        tvLikes = findViewById(R.id.tvLikes);
        tvComments = findViewById(R.id.tvComments);
        llLike = findViewById(R.id.llLike);
        llComment = findViewById(R.id.llComment);
        btnShare = findViewById(R.id.btnShare);

        if (postId > 0) loadPost();
    }

    private void loadPost() {
        ApiClient.get().post(postId).enqueue(new Callback<Responses.PostWrap>() {
            @Override public void onResponse(Call<Responses.PostWrap> c2, Response<Responses.PostWrap> r) {
                // A successful status is not enough: a missing body or a body without a post also
                // counts as failure and closes the screen after the toast.
                if (r.isSuccessful() && r.body() != null && r.body().post != null) {
                    post = r.body().post;
                    bind();
                } else {
                    Toast.makeText(PostDetailActivity.this, "Impossible de charger le post", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override public void onFailure(Call<Responses.PostWrap> c2, Throwable t) {
                Toast.makeText(PostDetailActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Optional overlay that burst checks for null, so binding still works when the layout lacks
     * the view.
     */
    private View ivLikeBurst;

    private void bind() {
        // A post that answers after the screen closed builds no views and no player.
        if (post == null || isDestroyed()) return;
        // Falls back to "user_" plus the author id when the author or its username is missing, so
        // authorId 42 gives "user_42". The same string is passed to Avatar.load.
        String author = post.author != null && post.author.username != null
                ? post.author.username : "user_" + post.authorId;
        tvAuthor.setText(author);
        RichText.apply(tvCaption, post.caption != null ? post.caption : "");
        tvTime.setText(TimeAgo.format(post.createdAt));
        tvLikes.setText(String.valueOf(post.likesCount));
        tvComments.setText(String.valueOf(post.commentsCount));
        Avatar.load(ivAvatar, post.author != null ? post.author.avatarUrl : null, author);
        updateLikeUI();

        // A post counts as video when its type says so or its URL ends in a listed video
        // extension, matched case-insensitively and with an optional query string. So
        // "clip.MP4?t=3" is treated as video while "photo.jpg" is not.
        boolean isVideo = "video".equals(post.mediaType)
                || (post.mediaUrl != null && post.mediaUrl.matches("(?i).*\\.(mp4|webm|mov|mkv)(\\?.*)?$"));

        if (post.mediaUrl != null && !post.mediaUrl.isEmpty()) {
            if (isVideo) {
                ivMedia.setVisibility(View.GONE);
                playerView.setVisibility(View.VISIBLE);
                String url = ApiConfig.rewriteMedia(post.mediaUrl);
                // The player is only created here, so it stays null for image posts and the
                // lifecycle methods skip it.
                player = AuraPlayer.create(this);
                player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                player.prepare();
                player.setPlayWhenReady(true);
                playerView.setPlayer(player);
            } else {
                playerView.setVisibility(View.GONE);
                ivMedia.setVisibility(View.VISIBLE);
                Glide.with(this).load(ApiConfig.rewriteMedia(post.mediaUrl)).into(ivMedia);
            }
        } else {
            // Without a media URL both media views are hidden, leaving only the text content.
            ivMedia.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);
        }

        // Actions
        llLike.setOnClickListener(x -> toggleLike());

        // Double-tap on image to like
        final long[] lastTap = {0};
        // The last tap time is held in a one-element array because the lambda can capture only an
        // effectively final variable, yet it must update that time.
        ivMedia.setOnClickListener(x -> {
            long now = System.currentTimeMillis();
            // Two taps within 280 ms count as a double tap: taps at 1000 and 1200 ms give 200 <
            // 280. The like is only ever added here, never removed, but the burst plays every
            // time. A third tap at 1400 ms also counts, because lastTap has moved to 1200.
            if (now - lastTap[0] < 280) {
                if (!post.isLiked) toggleLike();
                burst();
            }
            lastTap[0] = now;
        });

        llComment.setOnClickListener(x -> {
            Intent i = new Intent(this, CommentsActivity.class);
            i.putExtra("target_type", "post");
            i.putExtra("target_id", post.id);
            startActivity(i);
        });

        btnShare.setOnClickListener(x -> {
            Intent i = new Intent(this, ShareToChatActivity.class);
            i.putExtra("share_kind", "post");
            i.putExtra("share_id", post.id);
            i.putExtra("share_caption", post.caption);
            startActivity(i);
        });

        View.OnClickListener toProfile = x -> {
            Intent i = new Intent(this, ProfileActivity.class);
            i.putExtra("user_id", post.authorId);
            startActivity(i);
        };
        tvAuthor.setOnClickListener(toProfile);
        ivAvatar.setOnClickListener(toProfile);
    }

    /**
     * Optimistic toggle: the flag flips and the count changes before the request, so 10 likes
     * becomes 11. The callbacks are empty, so the local state stays as set whatever the server
     * answers.
     */
    private void toggleLike() {
        if (post == null) return;
        post.isLiked = !post.isLiked;
        post.likesCount += post.isLiked ? 1 : -1;
        tvLikes.setText(String.valueOf(post.likesCount));
        updateLikeUI();
        // The request is chosen from the already flipped flag: a newly liked post sends likePost
        // and an unliked one sends unlikePost.
        Call<Void> call = post.isLiked
                ? ApiClient.get().likePost(post.id)
                : ApiClient.get().unlikePost(post.id);
        call.enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> c, Response<Void> r) { }
            @Override public void onFailure(Call<Void> c, Throwable t) { }
        });
    }

    private void updateLikeUI() {
        if (post == null || ivLike == null) return;
        ivLike.setImageResource(post.isLiked ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        ivLike.setColorFilter(ContextCompat.getColor(this,
                post.isLiked ? R.color.accent : R.color.on_surface));
        // The pop plays only when the post is liked. It starts at 0.7 scale, overshoots toward
        // 1.25 over 120 ms, then settles to 1.0 over 80 ms.
        if (post.isLiked) {
            ivLike.setScaleX(0.7f); ivLike.setScaleY(0.7f);
            ivLike.animate().scaleX(1.25f).scaleY(1.25f).setDuration(120)
                    .setInterpolator(new OvershootInterpolator(2.5f))
                    .withEndAction(() -> ivLike.animate().scaleX(1f).scaleY(1f).setDuration(80).start())
                    .start();
        }
    }

    private void burst() {
        if (ivLikeBurst == null) return;
        try { ivLikeBurst.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK); } catch (Exception ignore) {}
        // Cancelling first makes a rapid repeat restart from transparent instead of stacking on a
        // half-finished fade.
        ivLikeBurst.animate().cancel();
        ivLikeBurst.setAlpha(0f);
        ivLikeBurst.setScaleX(0.4f); ivLikeBurst.setScaleY(0.4f);
        ivLikeBurst.animate().alpha(1f).scaleX(1.1f).scaleY(1.1f).setDuration(160)
                .withEndAction(() -> ivLikeBurst.animate().alpha(0f).scaleX(1f).scaleY(1f).setDuration(180).start())
                .start();
    }

    /**
     * The video is paused while the screen is hidden and resumed when it returns; player is null
     * for image posts.
     */
    @Override protected void onPause() { super.onPause(); if (player != null) player.pause(); }
    @Override protected void onResume() { super.onResume(); if (player != null) player.play(); }
    @Override protected void onDestroy() {
        // Nulling the player after release keeps later lifecycle calls from touching it. Release
        // errors are ignored so super.onDestroy always runs.
        if (player != null) { try { player.release(); } catch (Exception ignore) {} player = null; }
        super.onDestroy();
    }
}
