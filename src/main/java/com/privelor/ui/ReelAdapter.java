/*
 * Binds a vertical feed of Reel items to RecyclerView rows, giving each bound row its own
 * ExoPlayer from AuraPlayer and wiring like, follow, bookmark, mute, share, comment, duet, report
 * and delete actions. Only the row whose adapter position equals playingPos plays with sound.
 * setPlayingPosition pushes that choice live into the players tracked in byPos, while the attach,
 * detach and recycle callbacks play, pause or release players as rows enter and leave the window.
 * Players stay in the players list and byPos until a row is recycled or releasePlayers runs, so
 * the host calls releasePlayers (and may call pauseAll) when the screen goes away. Server calls
 * are fire-and-forget Retrofit requests sent after the local Reel fields are flipped, so the UI
 * changes at once.
 */
package com.privelor.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.api.ApiService;
import com.privelor.media.AuraPlayer;
import com.privelor.media.GpuFilter;
import com.privelor.model.Reel;
import com.privelor.model.Responses;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter keeps the caller's list by reference, and binding, submitList and deletion all read
 * and mutate that same list.
 */
public class ReelAdapter extends RecyclerView.Adapter<ReelAdapter.VH> {

    /**
     * Set by the host through setOnDuet; while it is null the duet button does nothing.
     */
    public interface OnDuet { void onDuet(Reel r); }

    private final List<Reel> reels;
    /**
     * Every player created in onBindViewHolder and not yet released; pauseAll and releasePlayers
     * iterate over this list.
     */
    private final List<ExoPlayer> players = new ArrayList<>();
    // Holders currently attached to the window, re-synced when the current position changes.
    private final List<VH> attached = new ArrayList<>();
    // Lookup position -> player : permet d'appliquer l'état lecture/mute à la VOLÉE (sans rebind).
    private final android.util.SparseArray<ExoPlayer> byPos = new android.util.SparseArray<>();
    /**
     * Adapter position that should play with sound; it starts at 0 so the first row plays as soon
     * as it binds.
     */
    private int playingPos = 0;
    private OnDuet onDuet;

    public ReelAdapter(List<Reel> reels) { this.reels = reels; }
    public void setOnDuet(OnDuet l) { onDuet = l; }

    /**
     * Holds the row's views plus its playback state: its player, the position it was bound at, a
     * per-row mute flag and the caption expansion flag.
     */
    static class VH extends RecyclerView.ViewHolder {
        final PlayerView playerView;
        final ProgressBar reelLoadingProgress;
        final TextView tvAuthor, tvCaption, tvDuet, tvAudioTitle, tvLikes, tvComments;
        final ImageView ivAvatar;
        final ImageButton btnLike, btnComment, btnShare, btnDuet, btnFollow, btnMore;
        final ImageButton btnBookmark, btnMute;
        final TextView tvBookmarks;
        final ImageView ivPauseIndicator, ivMusicDisc;
        final FrameLayout heartAnimContainer;
        final ProgressBar bottomProgressBar;
        final MaterialCardView cardProduct;
        final TextView tvProductName, tvProductPrice;
        /**
         * Rotation animator for the music disc; it is recreated on every bind and cancelled on
         * recycle.
         */
        ObjectAnimator discAnim;
        /**
         * Holds the current polling task so stopProgressTracking can remove it from the
         * main-thread handler below.
         */
        Runnable progressRunnable;
        final Handler progressHandler = new Handler(Looper.getMainLooper());
        /**
         * boundPos is the key this holder's player was stored under in byPos, so recycling removes
         * that entry even if the adapter position has shifted since; -1 means never bound.
         */
        ExoPlayer player; int boundPos = -1;
        /**
         * Not reset in onBindViewHolder, so a holder keeps its mute choice when it is rebound to
         * another item.
         */
        boolean isMuted = false;
        boolean isCaptionExpanded = false;

        /**
         * Looks up all child views once; tvAudioTitle, btnBookmark, btnMute, ivPauseIndicator,
         * ivMusicDisc, heartAnimContainer and bottomProgressBar are null-checked where used, so
         * the layout may leave them out.
         */
        VH(View v) {
            super(v);
            playerView = v.findViewById(R.id.playerView);
            reelLoadingProgress = v.findViewById(R.id.reelLoadingProgress);
            tvAuthor = v.findViewById(R.id.tvAuthor);
            tvCaption = v.findViewById(R.id.tvCaption);
            tvDuet = v.findViewById(R.id.tvDuet);
            tvAudioTitle = v.findViewById(R.id.tvAudioTitle);
            tvLikes = v.findViewById(R.id.tvReelLikes);
            tvComments = v.findViewById(R.id.tvReelComments);
            ivAvatar = v.findViewById(R.id.ivAuthorAvatar);
            btnLike = v.findViewById(R.id.btnReelLike);
            btnComment = v.findViewById(R.id.btnReelComment);
            btnShare = v.findViewById(R.id.btnReelShare);
            btnDuet = v.findViewById(R.id.btnReelDuet);
            btnFollow = v.findViewById(R.id.btnReelFollow);
            btnMore = v.findViewById(R.id.btnReelMore);
            btnBookmark = v.findViewById(R.id.btnReelBookmark);
            btnMute = v.findViewById(R.id.btnReelMute);
            tvBookmarks = v.findViewById(R.id.tvReelBookmarks);
            ivPauseIndicator = v.findViewById(R.id.ivPauseIndicator);
            ivMusicDisc = v.findViewById(R.id.ivMusicDisc);
            heartAnimContainer = v.findViewById(R.id.heartAnimContainer);
            bottomProgressBar = v.findViewById(R.id.bottomProgressBar);
            cardProduct = v.findViewById(R.id.cardProduct);
            tvProductName = v.findViewById(R.id.tvProductName);
            tvProductPrice = v.findViewById(R.id.tvProductPrice);
        }
    }

    @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_reel, p, false);
        return new VH(v);
    }

    /**
     * Fills the row for reels[pos], replaces any earlier player with a fresh one and rewires every
     * listener so the closures capture this Reel and this holder. The old player is released
     * before the new one is registered in players and byPos.
     */
    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        Reel r = reels.get(pos);
        // Falls back to "user_" plus the author id when the author or its username is missing,
        // e.g. authorId 42 shows @user_42; the same name is passed to Avatar.load at the end.
        String author = (r.author != null && r.author.username != null) ? r.author.username : ("user_" + r.authorId);
        h.tvAuthor.setText("@" + author);
        RichText.apply(h.tvCaption, r.caption != null ? r.caption : "");
        // duetOfId may be null, so both null and non-positive values hide the badge.
        h.tvDuet.setVisibility(r.duetOfId != null && r.duetOfId > 0 ? View.VISIBLE : View.GONE);

        // ---- Titre audio (si présent) ----
        if (h.tvAudioTitle != null) {
            if (r.audioTitle != null && !r.audioTitle.isEmpty()) {
                h.tvAudioTitle.setText("🎵 " + r.audioTitle);
                h.tvAudioTitle.setVisibility(View.VISIBLE);
                h.tvAudioTitle.setSelected(true); // active le marquee
            } else {
                h.tvAudioTitle.setVisibility(View.GONE);
            }
        }

        h.tvLikes.setText(String.valueOf(r.likesCount));
        h.tvComments.setText(String.valueOf(r.commentsCount));

        // ============ PLAYER AURA ============
        if (h.player != null) { h.player.stop(); h.player.release(); players.remove(h.player); if (h.boundPos >= 0 && byPos.get(h.boundPos) == h.player) byPos.remove(h.boundPos); h.player = null; }
        ExoPlayer p = AuraPlayer.create(h.itemView.getContext());
        if (r.videoUrl != null) {
            // rewriteMedia runs before the extension test, so the test sees the final URL.
            String url = ApiConfig.rewriteMedia(r.videoUrl);
            // On précise mp4 si l'URL ne se termine pas par une extension vidéo reconnue.
            androidx.media3.common.MediaItem.Builder mb = new androidx.media3.common.MediaItem.Builder()
                    .setUri(url);
            // Case-insensitive match on the path ending, with an optional query string:
            // "clip.MP4?t=1" matches and keeps the player's own format detection, while
            // "/media/123" does not and is forced to video/mp4.
            if (!url.matches("(?i).*\\.(mp4|webm|mov|mkv)(\\?.*)?$")) mb.setMimeType("video/mp4");
            p.setMediaItem(mb.build());
        }
        // ---- Indicateur chargement : visible par défaut, masqué aux frames décodées ----
        h.reelLoadingProgress.setVisibility(View.VISIBLE);
        // Besides the first frame, the spinner also hides on READY, ENDED and on any error, and
        // BUFFERING shows it again, so it stays in step with stalls during playback.
        p.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
                    h.reelLoadingProgress.setVisibility(View.GONE);
                } else if (state == Player.STATE_BUFFERING) {
                    h.reelLoadingProgress.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onRenderedFirstFrame() {
                h.reelLoadingProgress.setVisibility(View.GONE);
            }
            @Override public void onPlayerError(@NonNull PlaybackException e) {
                h.reelLoadingProgress.setVisibility(View.GONE);
                com.privelor.debug.DebugOverlay.error("Reels", "Erreur: " + e.getMessage());
            }
        });
        // Each reel loops forever, so isPlaying stays true across the loop point and progress
        // polling keeps running.
        p.setRepeatMode(Player.REPEAT_MODE_ONE);
        // ---- Vitesse de lecture ----
        float spd = (r.speed != null && r.speed > 0.1f && r.speed <= 10f) ? r.speed : 1.0f;
        p.setPlaybackSpeed(spd);
        // Applique le filtre GPU du Reel.
        GpuFilter.applyToView(h.playerView, r.effect);
        // Only the current position starts audible and auto-playing; the other rows are prepared
        // silently ahead of time.
        p.setVolume(pos == playingPos ? 1f : 0f);
        p.setPlayWhenReady(pos == playingPos);
        p.prepare();
        h.player = p; h.boundPos = pos;
        h.playerView.setPlayer(p);
        players.add(p);
        // byPos holds one player per position; binding the same position again overwrites the key,
        // so setPlayingPosition reaches the newest player without a rebind.
        byPos.put(pos, p);

        // ==== PRODUIT AFFILIÉ ====
        if (r.productName != null && !r.productName.isEmpty()) {
            h.cardProduct.setVisibility(View.VISIBLE);
            h.tvProductName.setText(r.productName);
            // Price is shown as given, followed by the currency or the euro sign when the currency
            // is null.
            h.tvProductPrice.setText(r.productPrice + " " + (r.productCurrency != null ? r.productCurrency : "€"));
            h.cardProduct.setOnClickListener(v -> {
                // Opens productUrl in whichever app handles ACTION_VIEW for it.
                if (r.productUrl == null) return;
                Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(r.productUrl));
                try { h.itemView.getContext().startActivity(i); } catch (android.content.ActivityNotFoundException ignored) {}
            });
        } else {
            h.cardProduct.setVisibility(View.GONE);
        }

        // Icons take the Reel's stored state; updateLikeUI and updateBookmarkUI also play their
        // pop animation on bind whenever the state is true.
        updateLikeUI(h, r.isLiked);
        updateFollowUI(h.btnFollow, r.author != null && r.author.isFollowing);
        updateBookmarkUI(h, r.isBookmarked);
        updateMuteUI(h);

        h.btnLike.setOnClickListener(v -> toggleLike(h, r));
        h.btnFollow.setOnClickListener(v -> toggleFollow(h, r));
        if (h.btnBookmark != null) h.btnBookmark.setOnClickListener(v -> toggleBookmark(h, r));
        if (h.btnMute != null) h.btnMute.setOnClickListener(v -> toggleMute(h));

        h.btnComment.setOnClickListener(v -> {
            Intent i = new Intent(h.itemView.getContext(), CommentsActivity.class);
            i.putExtra("target_type", "reel"); i.putExtra("target_id", r.id);
            h.itemView.getContext().startActivity(i);
        });
        h.btnDuet.setOnClickListener(v -> { if (onDuet != null) onDuet.onDuet(r); });
        h.btnShare.setOnClickListener(v -> {
            Intent i = new Intent(h.itemView.getContext(), ShareToChatActivity.class);
            i.putExtra("share_kind", "reel");
            i.putExtra("share_id", r.id);
            i.putExtra("share_caption", r.caption);
            h.itemView.getContext().startActivity(i);
        });
        // The username and the avatar share one listener that opens the author's profile by
        // authorId.
        View.OnClickListener openAuthor = v -> {
            Intent i = new Intent(h.itemView.getContext(), ProfileActivity.class);
            i.putExtra("user_id", r.authorId);
            h.itemView.getContext().startActivity(i);
        };
        h.tvAuthor.setOnClickListener(openAuthor);
        h.ivAvatar.setOnClickListener(openAuthor);

        // The caption starts collapsed to two lines on every bind, and a tap toggles between two
        // lines and unlimited.
        h.isCaptionExpanded = false;
        h.tvCaption.setMaxLines(2);
        h.tvCaption.setOnClickListener(v -> {
            h.isCaptionExpanded = !h.isCaptionExpanded;
            h.tvCaption.setMaxLines(h.isCaptionExpanded ? Integer.MAX_VALUE : 2);
        });

        // Disc rotating (Music Disc)
        if (h.discAnim != null) h.discAnim.cancel();
        if (h.ivMusicDisc != null) {
            h.discAnim = ObjectAnimator.ofFloat(h.ivMusicDisc, "rotation", 0, 360);
            // One full turn every 3.5 s at constant speed, repeated forever.
            h.discAnim.setDuration(3500);
            h.discAnim.setRepeatCount(ObjectAnimator.INFINITE);
            h.discAnim.setInterpolator(new LinearInterpolator());
            // At bind, only the current row spins and tracks progress; syncPlay on attach handles
            // rows that become current later.
            if (pos == playingPos) {
                h.discAnim.start();
                startProgressTracking(h);
            }
        }

        // Badge Remixer (Duet Label)
        if (r.duetOfId != null && r.duetOfId > 0) {
            h.tvDuet.setVisibility(View.VISIBLE);
            h.tvDuet.setText("✨ Remixer en Duo");
        } else {
            h.tvDuet.setVisibility(View.GONE);
        }

        // Menu ⋯ : différent selon l'auteur
        h.btnMore.setOnClickListener(v -> {
            // Ownership is checked against the Session user id when the menu opens, not at bind
            // time.
            boolean isMine = r.authorId == Session.userId(h.itemView.getContext());
            String[] items = isMine
                ? new String[]{"Enregistrer", "Signaler", "Supprimer"}
                : new String[]{"Enregistrer", "Signaler"};
            new MaterialAlertDialogBuilder(h.itemView.getContext())
                .setItems(items, (dialog, which) -> {
                    if (which == 0) toggleBookmark(h, r);
                    else if (which == 1) report(h, r);
                    else {
                        ApiClient.get().deleteReel(r.id).enqueue(new Callback<Void>() {
                            @Override public void onResponse(Call<Void> c, Response<Void> res) {
                                // The reel is looked up when the response arrives because the list
                                // may have changed meanwhile; if it is no longer in the list,
                                // nothing is removed.
                                int p = reels.indexOf(r);
                                if (p >= 0) {
                                    reels.remove(p); notifyItemRemoved(p);
                                }
                            }
                            @Override public void onFailure(Call<Void> c, Throwable t) {}
                        });
                    }
                }).show();
        });

        // ---- INTERACTIONS : Double-tap (Like + Cœur), Single-tap (Play/Pause) & Long-press (menu) ----
        setupDoubleTap(h, r);

        Avatar.load(h.ivAvatar, r.author != null ? r.author.avatarUrl : null, author);
    }

    /**
     * Builds a GestureDetector for the player view: single tap toggles play and pause, double tap
     * likes and shows a heart, long press opens the more menu, and a mostly horizontal fling
     * returns home. A new detector and touch listener replace the previous ones on each bind.
     */
    private void setupDoubleTap(VH h, Reel r) {
        android.view.GestureDetector gd = new android.view.GestureDetector(h.itemView.getContext(),
            new android.view.GestureDetector.SimpleOnGestureListener() {
                // Confirmed single taps wait out the double-tap window, so a double tap never also
                // toggles playback.
                @Override public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
                    // Pausing also freezes the disc and stops progress polling; playing resumes
                    // the disc where it stopped or starts it fresh, then restarts polling.
                    if (h.player != null) {
                        if (h.player.isPlaying()) {
                            h.player.pause();
                            showPauseIndicator(h, true);
                            if (h.discAnim != null && h.discAnim.isRunning()) h.discAnim.pause();
                            stopProgressTracking(h);
                        } else {
                            h.player.play();
                            showPauseIndicator(h, false);
                            if (h.discAnim != null) {
                                if (h.discAnim.isPaused()) h.discAnim.resume();
                                else if (!h.discAnim.isRunning()) h.discAnim.start();
                            }
                            startProgressTracking(h);
                        }
                    }
                    return true;
                }
                @Override public boolean onDoubleTap(android.view.MotionEvent e) {
                    // A double tap only ever likes: an already liked reel stays liked but still
                    // shows the heart.
                    if (!r.isLiked) {
                        toggleLike(h, r); // Double-tap déclenche un like si pas encore liké
                    }
                    showHeartAnimation(h, e);
                    return true;
                }
                @Override public void onLongPress(android.view.MotionEvent e) {
                    h.btnMore.performClick(); // Long-press déclenche le menu contextuel de modération/enregistrement
                }
                @Override
                public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
                    // The first event can be null when the gesture did not start through this
                    // detector, and the fling is then ignored.
                    if (e1 == null || e2 == null) return false;
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    // Needs a clear horizontal swipe: |dx| above 1.3 times |dy|, above 100 px and
                    // faster than 180 px/s. Example: dx 150, dy 100, velocityX 400 passes since
                    // 150 > 130; dx 150, dy 120 fails since 150 < 156.
                    if (Math.abs(dx) > Math.abs(dy) * 1.3f && Math.abs(dx) > 100 && Math.abs(velocityX) > 180) {
                        android.content.Context ctx = h.itemView.getContext();
                        // Acts only when the row's context is MainActivity; otherwise false leaves
                        // the fling unhandled.
                        if (ctx instanceof com.privelor.ui.MainActivity) {
                            ((com.privelor.ui.MainActivity) ctx).returnToHome();
                            return true;
                        }
                    }
                    return false;
                }
            });
        h.playerView.setOnTouchListener((v, event) -> {
            gd.onTouchEvent(event);
            return true; // On consomme tout pour gérer les simple taps, double taps, longpress
        });
    }

    /**
     * On pause it pops in from 60% scale with an overshoot; on resume it grows to 140% while
     * fading and is set GONE only after that fade ends.
     */
    private void showPauseIndicator(VH h, boolean show) {
        if (h.ivPauseIndicator == null) return;
        if (show) {
            h.ivPauseIndicator.setVisibility(View.VISIBLE);
            h.ivPauseIndicator.setAlpha(0f);
            h.ivPauseIndicator.setScaleX(0.6f);
            h.ivPauseIndicator.setScaleY(0.6f);
            h.ivPauseIndicator.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180)
                    .setInterpolator(new OvershootInterpolator(1.5f)).start();
        } else {
            h.ivPauseIndicator.animate().alpha(0f).scaleX(1.4f).scaleY(1.4f).setDuration(160)
                    .withEndAction(() -> h.ivPauseIndicator.setVisibility(View.GONE)).start();
        }
    }

    /**
     * Adds a temporary heart view on the tap point for each double tap, animates it in two chained
     * phases, and removes it from its parent at the end.
     */
    private void showHeartAnimation(VH h, android.view.MotionEvent e) {
        // Haptic failures are swallowed so the heart animation still runs.
        try {
            // Haptic feedback
            h.itemView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        } catch (Exception ignored) {}

        // Create a heart icon in parent container
        final android.widget.ImageView heart = new android.widget.ImageView(h.itemView.getContext());
        heart.setImageResource(R.drawable.ic_heart_filled);
        heart.setColorFilter(0xFFFF2D55); // Premium rose-crimson heart
        // 110 dp in pixels: at density 3.0 that is 330 px.
        int size = (int) (110 * h.itemView.getContext().getResources().getDisplayMetrics().density);
        android.widget.FrameLayout.LayoutParams lp =
                new android.widget.FrameLayout.LayoutParams(size, size);
        heart.setLayoutParams(lp);
        
        // Position heart at click point
        heart.setX(e.getX() - size / 2f);
        heart.setY(e.getY() - size / 2f);
        
        // Start animation small & slightly rotated at random
        float randomRot = (float) (Math.random() * 30 - 15);
        heart.setRotation(randomRot);
        heart.setScaleX(0.2f);
        heart.setScaleY(0.2f);
        heart.setAlpha(0.95f);

        // On ajoute le cœur au heartAnimContainer s'il existe, sinon fallback sur l'item.
        final android.view.ViewGroup parent = (h.heartAnimContainer != null)
                ? (android.view.ViewGroup) h.heartAnimContainer
                : (android.view.ViewGroup) h.itemView;
        parent.addView(heart);
        
        // Premium spring pop-up and fade-away
        heart.animate()
                .scaleX(1.25f)
                .scaleY(1.25f)
                .setDuration(220)
                .setInterpolator(new OvershootInterpolator(2.2f))
                .withEndAction(() -> {
                    // The second phase starts only after the pop ends: over 320 ms the heart
                    // shrinks to 90%, rises 80 px and fades out, then it is removed.
                    heart.animate()
                            .scaleX(0.9f)
                            .scaleY(0.9f)
                            .translationYBy(-80f)
                            .alpha(0f)
                            .setDuration(320)
                            .withEndAction(() -> parent.removeView(heart))
                            .start();
                }).start();
    }

    /**
     * Flips the row's mute flag and sets its player's volume at once; syncPlay also honours the
     * flag when the row is attached again.
     */
    private void toggleMute(VH h) {
        h.isMuted = !h.isMuted;
        if (h.player != null) {
            float vol = h.isMuted ? 0f : 1f;
            h.player.setVolume(vol);
        }
        updateMuteUI(h);
    }

    private void updateMuteUI(VH h) {
        if (h.btnMute == null) return;
        h.btnMute.setImageResource(h.isMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
    }

    /**
     * Polls every 100 ms on the main thread and writes progress on a 0 to 1000 scale, e.g. 4500 ms
     * of a 15000 ms clip gives 300. Any earlier poller is cancelled first, so each holder runs one
     * at most.
     */
    private void startProgressTracking(VH h) {
        stopProgressTracking(h);
        h.progressRunnable = new Runnable() {
            @Override public void run() {
                if (h.player != null && h.bottomProgressBar != null) {
                    long duration = h.player.getDuration();
                    long position = h.player.getCurrentPosition();
                    // Duration is unknown until the media is loaded, and progress is left as it
                    // was until then.
                    if (duration > 0) {
                        // The multiplication is done in long before dividing, so large positions
                        // cannot overflow and the result is not truncated to zero.
                        int progress = (int) (1000L * position / duration);
                        h.bottomProgressBar.setProgress(progress);
                    }
                    // Polling reschedules itself only while playing or buffering to play, so a
                    // pause or error ends it and startProgressTracking must be called again.
                    if (h.player.isPlaying() || (h.player.getPlayWhenReady()
                            && h.player.getPlaybackState() == Player.STATE_BUFFERING)) {
                        h.progressHandler.postDelayed(this, 100);
                    }
                }
            }
        };
        h.progressHandler.post(h.progressRunnable);
    }

    /**
     * Does nothing when no poller is stored.
     */
    private void stopProgressTracking(VH h) {
        if (h.progressRunnable != null) {
            h.progressHandler.removeCallbacks(h.progressRunnable);
            h.progressRunnable = null;
        }
    }

    /**
     * Flips isLiked, adjusts the count and repaints before sending like or unlike; both callbacks
     * are empty, so the local values stay whatever the server answers.
     */
    private void toggleLike(VH h, Reel r) {
        r.isLiked = !r.isLiked;
        // Example: 10 likes and not liked becomes liked with 11; a second call goes back to 10.
        r.likesCount += r.isLiked ? 1 : -1;
        h.tvLikes.setText(String.valueOf(r.likesCount));
        updateLikeUI(h, r.isLiked);
        Call<Void> c = r.isLiked
            ? ApiClient.get().likeReel(r.id)
            : ApiClient.get().unlikeReel(r.id);
        c.enqueue(new Callback<Void>(){
            @Override public void onResponse(Call<Void> call, Response<Void> resp) {}
            @Override public void onFailure(Call<Void> call, Throwable t) {}
        });
    }

    /**
     * Returns early without an author because follow state is kept on the author object, while the
     * request itself uses authorId.
     */
    private void toggleFollow(VH h, Reel r) {
        if (r.author == null) return;
        r.author.isFollowing = !r.author.isFollowing;
        updateFollowUI(h.btnFollow, r.author.isFollowing);
        Call<Void> c = r.author.isFollowing
            ? ApiClient.get().followUser(r.authorId)
            : ApiClient.get().unfollowUser(r.authorId);
        c.enqueue(new Callback<Void>(){ @Override public void onResponse(Call<Void> call, Response<Void> resp) {} @Override public void onFailure(Call<Void> call, Throwable t) {} });
    }

    /**
     * Filled and tinted icon with a short overshoot pop when liked; outline with the other tint
     * and no animation otherwise.
     */
    private void updateLikeUI(VH h, boolean liked) {
        h.btnLike.setImageResource(liked ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        h.btnLike.setColorFilter(liked ? 0xFFFF2D55 : 0xFFFFFFFF);
        if (liked) {
            h.btnLike.setScaleX(0.7f);
            h.btnLike.setScaleY(0.7f);
            h.btnLike.animate()
                .scaleX(1.3f).scaleY(1.3f)
                .setDuration(140)
                .setInterpolator(new android.view.animation.OvershootInterpolator(3.0f))
                .withEndAction(() -> h.btnLike.animate().scaleX(1f).scaleY(1f).setDuration(80).start())
                .start();
        }
    }

    /**
     * The button is hidden once following, so from this row it only offers to follow.
     */
    private void updateFollowUI(View btn, boolean following) {
        btn.setVisibility(following ? View.GONE : View.VISIBLE);
    }

    /**
     * Flips locally first, then takes the server's bookmarked flag when the response is successful
     * and has a body; the toast shows whichever value is current, and on failure the local flip
     * stands without a message.
     */
    private void toggleBookmark(VH h, Reel r) {
        r.isBookmarked = !r.isBookmarked;
        updateBookmarkUI(h, r.isBookmarked);
        ApiClient.get().toggleReelBookmark(r.id).enqueue(new Callback<Responses.Bookmarked>() {
            @Override public void onResponse(Call<Responses.Bookmarked> c, Response<Responses.Bookmarked> res) {
                if (res.isSuccessful() && res.body() != null) {
                    r.isBookmarked = res.body().bookmarked;
                    updateBookmarkUI(h, r.isBookmarked);
                }
                android.widget.Toast.makeText(h.itemView.getContext(), r.isBookmarked ? "Enregistré" : "Retiré des favoris", android.widget.Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<Responses.Bookmarked> c, Throwable t) {}
        });
    }

    /**
     * Same pattern as the like icon: filled, tinted and popped when bookmarked, plain otherwise;
     * skipped when the layout has no bookmark button.
     */
    private void updateBookmarkUI(VH h, boolean bookmarked) {
        if (h.btnBookmark == null) return;
        h.btnBookmark.setImageResource(bookmarked ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
        h.btnBookmark.setColorFilter(bookmarked ? 0xFFFFD54F : 0xFFFFFFFF);
        if (bookmarked) {
            h.btnBookmark.setScaleX(0.7f);
            h.btnBookmark.setScaleY(0.7f);
            h.btnBookmark.animate()
                .scaleX(1.25f).scaleY(1.25f)
                .setDuration(120)
                .setInterpolator(new android.view.animation.OvershootInterpolator(2.5f))
                .withEndAction(() -> h.btnBookmark.animate().scaleX(1f).scaleY(1f).setDuration(80).start())
                .start();
        }
    }

    /**
     * Sends a fixed reason for this reel; a 2xx response shows the confirmation toast and an error
     * status a failure toast, while network failures show nothing.
     */
    private void report(VH h, Reel r) {
        ApiService.ReportReq req = new ApiService.ReportReq();
        req.targetType = "reel"; req.targetId = r.id; req.reason = "signalement utilisateur";
        ApiClient.get().report(req).enqueue(new Callback<Responses.Ok>(){
            @Override public void onResponse(Call<Responses.Ok> c, Response<Responses.Ok> res) {
                android.widget.Toast.makeText(h.itemView.getContext(), res.isSuccessful() ? "Signalement envoyé" : "Échec du signalement", android.widget.Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<Responses.Ok> c, Throwable t) {}
        });
    }

    // ============ Cycle de vie → lecture synchronisée à l'attachement ============
    @Override public void onViewAttachedToWindow(@NonNull VH holder) {
        super.onViewAttachedToWindow(holder);
        attached.add(holder);
        // A row entering the window plays or pauses against the current playingPos, which covers
        // rows that were bound before they became current.
        syncPlay(holder);
    }
    @Override public void onViewDetachedFromWindow(@NonNull VH holder) {
        super.onViewDetachedFromWindow(holder);
        attached.remove(holder);
        // Leaving the window pauses and silences the row but keeps its player, so a row scrolled
        // back before recycling resumes through syncPlay with the same player.
        stopProgressTracking(holder);
        if (holder.discAnim != null && holder.discAnim.isRunning()) {
            holder.discAnim.pause();
        }
        if (holder.player != null) {
            holder.player.setPlayWhenReady(false);
            holder.player.setVolume(0f);
            holder.player.pause();
        }
    }

    /**
     * Recycling fully releases the player, drops it from players and from byPos by boundPos,
     * detaches it from the view and clears the GPU effect, so the next bind starts from a bare
     * holder.
     */
    @Override public void onViewRecycled(@NonNull VH holder) {
        // Libéré quand l'item n'est plus affiché.
        super.onViewRecycled(holder);
        stopProgressTracking(holder);
        if (holder.discAnim != null) holder.discAnim.cancel();
        if (holder.player != null) {
            holder.player.setPlayWhenReady(false);
            holder.player.setVolume(0f);
            holder.player.stop();
            holder.player.release();
            players.remove(holder.player);
            if (holder.boundPos >= 0 && byPos.get(holder.boundPos) == holder.player) byPos.remove(holder.boundPos);
            holder.player = null;
        }
        holder.playerView.setPlayer(null);
        com.privelor.media.GpuFilter.applyToView(holder.playerView, null);  // on nettoie l'effet
    }

    /**
     * Records the new current position and pushes volume and play state into every tracked player
     * at once; attached rows are then synced through syncPlay, and other rows with no byPos entry
     * get it on their next bind or attach. Inside the loop the
     * name playingPos means each entry's key, not the field.
     */
    public void setPlayingPosition(int pos) {
        playingPos = pos;
        // Applique en direct à TOUS les players courants
        for (int i = 0; i < byPos.size(); i++) {
            int playingPos = byPos.keyAt(i);
            ExoPlayer pl = byPos.valueAt(i);
            // With keys 3, 4 and 5 and pos 4, only the player at 4 gets volume 1 and plays; 3 and
            // 5 are muted and paused.
            boolean isPlaying = (playingPos == pos);
            pl.setVolume(isPlaying ? 1f : 0f);
            pl.setPlayWhenReady(isPlaying);
            if (!isPlaying) pl.pause();
        }
        for (VH h : attached) syncPlay(h);
    }

    /**
     * Silences and pauses every tracked player without releasing it, so the players stay
     * registered.
     */
    public void pauseAll() {
        for (ExoPlayer p : players) {
            p.setPlayWhenReady(false);
            p.setVolume(0f);
            p.pause();
        }
    }

    // Libère tous les players.
    public void releasePlayers() {
        // Pauses first, then stops and releases each player, swallowing exceptions per player so
        // one failure does not skip the rest, and finally empties both registries.
        pauseAll();
        for (ExoPlayer p : players) { try { p.stop(); p.release(); } catch (Exception ignored) {} }
        players.clear();
        byPos.clear();
    }

    /**
     * Uses the holder's live adapter position rather than boundPos and honours its mute flag:
     * current and unmuted plays at volume 1, current but muted plays silently, and any other row
     * is paused with its disc frozen and polling stopped.
     */
    private void syncPlay(VH holder) {
        if (holder.player == null) return;
        boolean isPlaying = (holder.getBindingAdapterPosition() == playingPos);
        holder.player.setVolume((isPlaying && !holder.isMuted) ? 1f : 0f);
        holder.player.setPlayWhenReady(isPlaying);
        if (isPlaying) {
            if (holder.discAnim != null) {
                if (holder.discAnim.isPaused()) holder.discAnim.resume();
                else if (!holder.discAnim.isRunning()) holder.discAnim.start();
            }
            startProgressTracking(holder);
        } else {
            holder.player.pause();  // Pause explicite
            if (holder.discAnim != null && holder.discAnim.isRunning()) holder.discAnim.pause();
            stopProgressTracking(holder);
        }
    }

    @Override public int getItemCount() { return reels.size(); }

    /**
     * Replaces the list in place using a DiffUtil result; the diff is computed before clear()
     * because its callbacks read the old contents through reels. Rows match by id, and contents
     * count as equal when likes, liked flag and comment count agree, so changes to other fields
     * trigger no rebind.
     */
    public void submitList(List<Reel> newList) {
        androidx.recyclerview.widget.DiffUtil.DiffResult result = androidx.recyclerview.widget.DiffUtil.calculateDiff(new androidx.recyclerview.widget.DiffUtil.Callback() {
            @Override public int getOldListSize() { return reels.size(); }
            @Override public int getNewListSize() { return newList.size(); }
            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                return reels.get(oldPos).id == newList.get(newPos).id;
            }
            @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                Reel a = reels.get(oldPos), b = newList.get(newPos);
                return a.likesCount == b.likesCount && a.isLiked == b.isLiked && a.commentsCount == b.commentsCount;
            }
        });
        reels.clear();
        reels.addAll(newList);
        // Dispatched after the swap, so the rebinds it triggers read the new list.
        result.dispatchUpdatesTo(this);
    }
}
