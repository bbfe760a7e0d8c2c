/*
 * Plays reels full screen, one at a time, with previous/next buttons in place of swiping. With a
 * user id it loads that user's reels and starts at the requested reel id; with only a reel id it
 * loads the general reel list and keeps just the matching reel. playReel is the central step: it
 * rebinds author, caption, counters and like state, replaces the ExoPlayer with a new one for the
 * chosen video, and re-wires the buttons. The activity lifecycle pauses, resumes and finally
 * releases that player.
 */
package com.privelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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
import com.privelor.model.Reel;
import com.privelor.model.Responses;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReelPlayerActivity extends AppCompatActivity {

    /**
     * ProfileFragment sends these same literal keys when it starts this screen.
     */
    public static final String EXTRA_REEL_ID = "reel_id";
    public static final String EXTRA_USER_ID = "user_id";

    private final List<Reel> reels = new ArrayList<>();
    /**
     * Position in reels of the playing item; it stays 0 when the requested reel id is not in the
     * loaded list, so playback then starts at the first reel.
     */
    private int currentIndex = 0;

    private PlayerView playerView;
    private TextView tvCaption, tvAuthor, tvLikes, tvComments;
    private ImageView ivAvatar, ivLike;
    private View llLike, llComment, btnShare;
    /**
     * At most one player exists, because playReel releases the previous one before creating the
     * next.
     */
    private ExoPlayer player;
    private long reelId, userId;

    private Reel currentReel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_reel_player);

        // -1 marks a missing extra; loadReels accepts only ids above zero, so with neither id
        // present no request is sent and the screen stays empty.
        reelId = getIntent().getLongExtra(EXTRA_REEL_ID, -1);
        userId = getIntent().getLongExtra(EXTRA_USER_ID, -1);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        playerView = findViewById(R.id.playerView);
        tvCaption  = findViewById(R.id.tvCaption);
        tvAuthor   = findViewById(R.id.tvAuthor);
        tvLikes    = findViewById(R.id.tvLikes);
        tvComments = findViewById(R.id.tvComments);
        ivAvatar   = findViewById(R.id.ivAvatar);
        ivLike     = findViewById(R.id.ivLike);
        llLike     = findViewById(R.id.llLike);
        llComment  = findViewById(R.id.llComment);
        btnShare   = findViewById(R.id.btnShare);

        loadReels();
    }

    private void loadReels() {
        if (userId > 0) {
            ApiClient.get().userReels(userId).enqueue(new Callback<Responses.Reels>() {
                @Override public void onResponse(Call<Responses.Reels> call, Response<Responses.Reels> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().reels != null) {
                        reels.clear();
                        reels.addAll(response.body().reels);
                        
                        // Trouver l'index du reel cliqué
                        for (int i = 0; i < reels.size(); i++) {
                            // Ids are compared as primitives; the first match wins and the loop
                            // stops.
                            if (reels.get(i).id == reelId) {
                                currentIndex = i;
                                break;
                            }
                        }
                        
                        // An empty but successful list neither plays nor closes the screen.
                        if (!reels.isEmpty()) playReel(currentIndex);
                    } else {
                        Toast.makeText(ReelPlayerActivity.this, "Impossible de charger les reels", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                @Override public void onFailure(Call<Responses.Reels> call, Throwable t) {
                    Toast.makeText(ReelPlayerActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else if (reelId > 0) {
            // Fallback: load all reels if user_id not passed
            ApiClient.get().reels().enqueue(new Callback<Responses.Reels>() {
                // With only a reel id the list ends up holding that single reel, so both
                // navigation buttons become invisible; no match or a bad reply shows a not-found
                // toast and closes.
                @Override public void onResponse(Call<Responses.Reels> call, Response<Responses.Reels> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().reels != null) {
                        for (Reel r : response.body().reels) {
                            if (r.id == reelId) {
                                reels.clear();
                                reels.add(r);
                                playReel(0);
                                return;
                            }
                        }
                    }
                    Toast.makeText(ReelPlayerActivity.this, "Reel introuvable", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // A network failure here closes the screen without a message.
                @Override public void onFailure(Call<Responses.Reels> call, Throwable t) { finish(); }
            });
        }
    }

    private void playReel(int index) {
        // Out-of-range indexes are ignored, which is what stops previous on the first reel and
        // next on the last; a list that answers after the screen closed plays nothing.
        if (isDestroyed() || index < 0 || index >= reels.size()) return;
        currentIndex = index;
        currentReel = reels.get(index);

        // Falls back to "user_" plus the author id, e.g. author id 42 gives user_42; the same name
        // is passed to Avatar.load.
        String author = currentReel.author != null && currentReel.author.username != null ? currentReel.author.username : ("user_" + currentReel.authorId);
        tvAuthor.setText(author);
        tvCaption.setText(currentReel.caption != null ? currentReel.caption : "");
        tvLikes.setText(String.valueOf(currentReel.likesCount));
        tvComments.setText(String.valueOf(currentReel.commentsCount));
        Avatar.load(ivAvatar, currentReel.author != null ? currentReel.author.avatarUrl : null, author);

        updateLikeUI();

        // The old player is released even when the new reel has no video URL, in which case no new
        // player is created.
        releasePlayer();
        if (currentReel.videoUrl != null && !currentReel.videoUrl.isEmpty()) {
            String videoUrl = com.privelor.api.ApiConfig.rewriteMedia(currentReel.videoUrl);
            player = com.privelor.media.AuraPlayer.create(this);
            player.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)));
            // The current reel loops until the user moves to another one.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            player.prepare();
            player.setPlayWhenReady(true);
            playerView.setPlayer(player);
        }

        // Listeners are set again on every call, but they read currentReel when clicked, so they
        // always act on the reel now showing.
        llLike.setOnClickListener(v -> toggleLike());
        llComment.setOnClickListener(v -> {
            Intent i = new Intent(this, CommentsActivity.class);
            i.putExtra("target_type", "reel");
            i.putExtra("target_id", currentReel.id);
            startActivity(i);
        });
        btnShare.setOnClickListener(v -> {
            Intent i = new Intent(this, ShareToChatActivity.class);
            i.putExtra("share_kind", "reel");
            i.putExtra("share_id", currentReel.id);
            i.putExtra("share_caption", currentReel.caption);
            startActivity(i);
        });

        // Navigation entre reels (swipe simulé par boutons)
        View btnPrev = findViewById(R.id.btnPrev);
        View btnNext = findViewById(R.id.btnNext);
        if (btnPrev != null) {
            // INVISIBLE keeps the button's layout space; e.g. with three reels, index 0 hides
            // previous and index 2 hides next.
            btnPrev.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
            btnPrev.setOnClickListener(v -> playReel(currentIndex - 1));
        }
        if (btnNext != null) {
            btnNext.setVisibility(index < reels.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            btnNext.setOnClickListener(v -> playReel(currentIndex + 1));
        }
    }

    /**
     * Updates the flag and counter locally first, then sends like or unlike according to the new
     * state, e.g. unliked with 10 likes becomes liked with 11 and calls likeReel; the server's
     * reply does not change what is shown.
     */
    private void toggleLike() {
        if (currentReel == null) return;
        currentReel.isLiked = !currentReel.isLiked;
        currentReel.likesCount += currentReel.isLiked ? 1 : -1;
        tvLikes.setText(String.valueOf(currentReel.likesCount));
        updateLikeUI();

        Call<Void> call = currentReel.isLiked ? ApiClient.get().likeReel(currentReel.id) : ApiClient.get().unlikeReel(currentReel.id);
        call.enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> c, Response<Void> r) {}
            @Override public void onFailure(Call<Void> c, Throwable t) {}
        });
    }

    /**
     * The icon and its tint both follow isLiked: filled heart in accent, or outline in on_surface.
     */
    private void updateLikeUI() {
        if (ivLike == null || currentReel == null) return;
        ivLike.setImageResource(currentReel.isLiked ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        ivLike.setColorFilter(ContextCompat.getColor(this, currentReel.isLiked ? R.color.accent : R.color.on_surface));
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                // Exceptions from release are swallowed and the field is cleared either way, so
                // later calls never reach a released player.
                player.release();
            } catch (Exception e) {}
            player = null;
        }
    }

    @Override protected void onPause()  { super.onPause();  if (player != null) player.pause(); }
    @Override protected void onResume() { super.onResume(); if (player != null) player.play();  }
    /**
     * The player is released before super.onDestroy so it does not outlive the activity.
     */
    @Override protected void onDestroy(){ releasePlayer(); super.onDestroy(); }
}
