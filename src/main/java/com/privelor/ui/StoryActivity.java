/*
 * Full-screen viewer that plays a list of story media URLs one after another, each shown as an
 * image or a video under a segmented progress bar. onCreate reads the URLs, start index, ids and
 * author data from the intent, builds one bar segment per URL, then calls showStory. showStory
 * reports the view, picks image or video, and starts a main-thread tick loop that widens the
 * current segment and calls next once it is full. next and prev cancel the tick, adjust segment
 * widths and call showStory again. Pause and resume share the paused flag and rebuild the start
 * time from the segment's drawn width.
 */
package com.privelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.media.AuraPlayer;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Visionneur de story INSTAGRAM-like avec :
 * - Barre de progression multi-segments en haut
 * - Photo ou vidéo plein écran (ExoPlayer si vidéo)
 * - Tap zone gauche = story précédente, droite = suivante
 * - Appui long = pause
 * - Header auteur + position dans la série
 * - Barre de réponse et réactions rapides en bas
 */
public class StoryActivity extends AppCompatActivity {

    /**
     * Intent keys read in onCreate; a missing or empty URL list falls back to a single "url"
     * extra, and with neither the activity closes at once.
     */
    public static final String EXTRA_URLS     = "urls";
    public static final String EXTRA_INDEX    = "index";
    public static final String EXTRA_IDS      = "ids";
    public static final String EXTRA_NAME     = "name";
    public static final String EXTRA_AVATAR   = "avatar";
    public static final String EXTRA_AUTHOR_ID = "author_id";

    /**
     * Display time for image stories, and the starting duration for videos until the player
     * reports a real one.
     */
    private static final long  STORY_DURATION_MS = 5000;
    /**
     * Interval of the tick loop; 5000 ms at 50 ms gives roughly 100 width updates per image story.
     */
    private static final long  TICK_MS           = 50;  // mise à jour progression fluide

    private ImageView       ivStory;
    private PlayerView      playerView;
    private ExoPlayer       player;

    private LinearLayout    llProgressBars;
    /**
     * One fill view per URL, aligned by index with urls; its width relative to its wrapper is the
     * only record of progress that resumeStory reads back.
     */
    private View[]          segmentFills;  // barre de progression de chaque story

    private ImageView       ivAvatar;
    private TextView        tvAuthorName;
    private TextView        tvTime;

    private TextInputEditText etReply;

    /**
     * Bound to the main looper so tick can change view sizes directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ArrayList<String> urls;
    /**
     * Server ids aligned by position with urls; may be null or shorter than the list, in which
     * case no view is reported for those positions.
     */
    private long[]            ids;
    private int               index;
    private String            name;
    private String            avatar;
    /**
     * -1 means unknown author; opening the profile and sending replies both require a value above
     * 0.
     */
    private long              authorId = -1;

    /**
     * paused is set by a long press, by onPause and by sendReply; running is cleared whenever
     * navigation or destruction must stop the tick loop.
     */
    private boolean   paused  = false;
    private boolean   running = false;

    // Timer pour la progression de la story courante
    private long progressStart;
    /**
     * Together with progressStart, the wall-clock start of the current segment, this gives the
     * fill fraction for images; for videos the tick reads the player's position and duration,
     * using this value only until the player reports a duration.
     */
    private long currentDurationMs = STORY_DURATION_MS;
    /**
     * Self-reposting loop that computes elapsed time over duration, capped at 1: 2500 ms into a
     * 5000 ms image gives 0.5, so the fill is drawn at half width. At 1 it calls next instead of
     * reposting, and showStory starts a fresh loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Ticks still queued after a pause or a navigation step exit here without
            // rescheduling.
            if (!running || paused) return;
            long elapsed = player != null
                    ? player.getCurrentPosition()
                    : System.currentTimeMillis() - progressStart;
            long dur = player != null && player.getDuration() > 0
                    ? player.getDuration() : currentDurationMs;
            float pct = Math.min(1f, (float) elapsed / dur);
            animateSegment(index, pct);
            if (pct >= 1f) {
                next();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_story);

        urls     = getIntent().getStringArrayListExtra(EXTRA_URLS);
        ids      = getIntent().getLongArrayExtra(EXTRA_IDS);
        // The index is not clamped here; showStory closes the activity if it is out of range.
        index    = getIntent().getIntExtra(EXTRA_INDEX, 0);
        name     = getIntent().getStringExtra(EXTRA_NAME);
        avatar   = getIntent().getStringExtra(EXTRA_AVATAR);
        authorId = getIntent().getLongExtra(EXTRA_AUTHOR_ID, -1);
        // Fallback to a single-URL extra when no list is given; if that is also missing, the
        // activity finishes before touching any view.
        if (urls == null || urls.isEmpty()) {
            String one = getIntent().getStringExtra("url");
            urls = new ArrayList<>();
            if (one != null) urls.add(one);
        }
        if (urls.isEmpty()) { finish(); return; }

        ivStory       = findViewById(R.id.ivStory);
        playerView    = findViewById(R.id.playerView);
        ivAvatar      = findViewById(R.id.ivAuthorAvatar);
        tvAuthorName  = findViewById(R.id.tvAuthorName);
        tvTime        = findViewById(R.id.tvTime);
        llProgressBars= findViewById(R.id.llProgressBars);
        etReply       = findViewById(R.id.etReply);
        // Both fields are declared further down, next to the reaction code, and may be null; the
        // code that uses them checks for that.
        flReactionsAnim = findViewById(R.id.flReactionsAnim);
        btnStoryLike    = findViewById(R.id.btnStoryLike);

        tvAuthorName.setText(name != null ? name : "");
        Avatar.load(ivAvatar, avatar, name);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        // Envoi de réponse : ouvre ChatActivity vers l'auteur
        ImageButton btnSend = findViewById(R.id.btnSendReply);
        btnSend.setOnClickListener(v -> sendReply());
        // The keyboard's Send and Done actions both go to sendReply; returning true consumes the
        // action.
        etReply.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                sendReply(); return true;
            } return false;
        });

        // Emoji rapides — animation flottante style Instagram
        setupQuickReaction(R.id.reactHeart,    "❤️");
        setupQuickReaction(R.id.reactLaugh,    "😂");
        setupQuickReaction(R.id.reactSurprise, "😮");
        setupQuickReaction(R.id.reactSad,      "😢");
        setupQuickReaction(R.id.reactFire,     "🔥");
        setupQuickReaction(R.id.reactClap,     "👏");

        // Like story (icône cœur)
        if (btnStoryLike != null) {
            btnStoryLike.setOnClickListener(v -> toggleStoryLike());
        }

        // Tap zones — gauche = précédent, droite = suivant, long appui = pause
        View zonePrev = findViewById(R.id.zonePrev);
        View zoneNext = findViewById(R.id.zoneNext);
        zonePrev.setOnClickListener(v -> prev());
        zoneNext.setOnClickListener(v -> next());
        // A long press pauses playback; the touch listener resumes on finger up or cancel and
        // returns false, so normal click and long-click detection still run.
        View.OnLongClickListener hold = v -> { pauseStory(); return true; };
        View.OnTouchListener release = (v, ev) -> {
            if (ev.getAction() == android.view.MotionEvent.ACTION_UP
                    || ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                resumeStory();
            }
            return false;
        };
        zonePrev.setOnLongClickListener(hold);
        zoneNext.setOnLongClickListener(hold);
        zonePrev.setOnTouchListener(release);
        zoneNext.setOnTouchListener(release);

        // Tap avatar/nom = ouvrir le profil
        View.OnClickListener openProfile = v -> {
            if (authorId > 0) {
                Intent i = new Intent(this, ProfileActivity.class);
                i.putExtra("user_id", authorId);
                startActivity(i);
            }
        };
        ivAvatar.setOnClickListener(openProfile);
        tvAuthorName.setOnClickListener(openProfile);

        // The bars must exist before showStory so the first tick has a segment to widen.
        buildProgressBars();
        showStory(index);
    }

    /** Crée les barres de progression, une par story. */
    private void buildProgressBars() {
        llProgressBars.removeAllViews();
        int n = urls.size();
        segmentFills = new View[n];
        int gapPx = dpToPx(2);
        for (int i = 0; i < n; i++) {
            LinearLayout wrapper = new LinearLayout(this);
            // Equal weight 1 gives every segment the same share of the row, each 3 dp tall.
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, dpToPx(3), 1f);
            // A 2 dp margin on inner edges only, so neighbouring segments sit 4 dp apart and the
            // row ends flush on both sides.
            wlp.setMargins(i == 0 ? 0 : gapPx, 0, i == n - 1 ? 0 : gapPx, 0);
            wrapper.setLayoutParams(wlp);
            wrapper.setBackgroundColor(BG_ALPHA);

            View fill = new View(this);
            fill.setBackgroundColor(FILL_COLOR);
            // Segments before the start index are created full and the rest empty, so opening at
            // index 2 of 5 shows two filled bars.
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                    i < index ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            fill.setLayoutParams(flp);
            wrapper.addView(fill);
            segmentFills[i] = fill;

            llProgressBars.addView(wrapper);
        }
    }
    /**
     * A translucent white track behind each segment, with an opaque white fill.
     */
    private static final int BG_ALPHA   = 0x55FFFFFF;
    private static final int FILL_COLOR = 0xFFFFFFFF;

    /**
     * An out-of-range index closes the activity. Otherwise it reports the view, releases any
     * previous player, chooses image or video from the URL, resets the duration and restarts the
     * progress loop from zero.
     */
    private void showStory(int idx) {
        if (idx < 0 || idx >= urls.size()) { finish(); return; }
        this.index = idx;

        // Marque vu
        if (ids != null && idx < ids.length && ids[idx] > 0) {
            ApiClient.get().viewStory(ids[idx]).enqueue(new retrofit2.Callback<Void>() {
                @Override public void onResponse(retrofit2.Call<Void> c, retrofit2.Response<Void> r) {}
                @Override public void onFailure(retrofit2.Call<Void> c, Throwable t) {}
            });
        }

        String url = ApiConfig.rewriteMedia(urls.get(idx));
        // Case-insensitive match on mp4, webm or mov at the end, optionally followed by a query
        // string: "a.MP4?t=1" counts as a video, "a.mp4.jpg" does not.
        boolean isVideo = url.matches("(?i).*\\.(mp4|webm|mov)(\\?.*)?$");

        // Libère le player précédent si besoin
        releasePlayer();

        // The previous player was released just above, so at most one ExoPlayer exists at a time;
        // image stories leave player null, which pauseStory and resumeStory check.
        if (isVideo) {
            ivStory.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            player = AuraPlayer.create(this);
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            player.setPlayWhenReady(true);
            player.prepare();
            playerView.setPlayer(player);
            // STATE_ENDED advances at once even if the bar is not yet full; when playback starts,
            // the real duration replaces the default so the bar tracks the video.
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) next();
                }
                @Override public void onIsPlayingChanged(boolean isPlaying) {
                    // Adapte la durée de la progression à la durée du média
                    long dur = player.getDuration();
                    if (dur > 0) currentDurationMs = dur;
                }
            });
            // Reset to the default because no duration is known yet; the listener above overwrites
            // it later.
            currentDurationMs = STORY_DURATION_MS;
        } else {
            playerView.setVisibility(View.GONE);
            ivStory.setVisibility(View.VISIBLE);
            Glide.with(this).load(url).into(ivStory);
            currentDurationMs = STORY_DURATION_MS;
        }

        // Position counter, shown as "3 / 5" for the third of five stories.
        tvTime.setText((idx + 1) + " / " + urls.size());
        startProgress();
    }

    /**
     * Cancels any pending tick, clears the pause, stamps a new start time and posts the first tick
     * immediately, so each story always starts from zero elapsed time.
     */
    private void startProgress() {
        running = false;
        paused  = false;
        handler.removeCallbacks(tick);
        progressStart = System.currentTimeMillis();
        running = true;
        handler.post(tick);
    }

    private void pauseStory() {
        paused = true;
        if (player != null) player.pause();
    }
    /**
     * Does nothing unless paused. Instead of storing elapsed time, it reads the fill's width: 120
     * px of 400 px gives 0.3, and with 5000 ms progressStart moves 1500 ms into the past, so the
     * next tick continues at 30%.
     */
    private void resumeStory() {
        if (!paused) return;
        paused = false;
        // Recalcule progressStart pour reprendre où on en était
        float ratio = getSegmentFillRatio(index);
        progressStart = System.currentTimeMillis() - (long) (ratio * currentDurationMs);
        if (player != null) player.play();
        handler.post(tick);
    }

    /**
     * Uses measured widths, so it reflects the last layout pass; returns 0 for a missing segment
     * or one not yet laid out.
     */
    private float getSegmentFillRatio(int idx) {
        if (segmentFills == null || idx >= segmentFills.length) return 0f;
        View f = segmentFills[idx];
        if (f == null || f.getParent() == null) return 0f;
        View parent = (View) f.getParent();
        int totalW = parent.getWidth();
        if (totalW <= 0) return 0f;
        return (float) f.getWidth() / totalW;
    }

    /**
     * Sets an absolute pixel width from the wrapper's measured width; before the first layout that
     * width is 0, so the segment stays empty until a later tick.
     */
    private void animateSegment(int segIdx, float pct) {
        if (segmentFills == null || segIdx >= segmentFills.length) return;
        View fill = segmentFills[segIdx];
        if (fill == null || fill.getParent() == null) return;
        int totalW = ((View) fill.getParent()).getWidth();
        ViewGroup.LayoutParams lp = fill.getLayoutParams();
        lp.width = (int) (totalW * pct);
        fill.setLayoutParams(lp);
    }

    /**
     * Snaps the fill to MATCH_PARENT so the segment stays full whatever its wrapper's width
     * becomes.
     */
    private void completeSegment(int segIdx) {
        if (segmentFills == null || segIdx >= segmentFills.length) return;
        View fill = segmentFills[segIdx];
        if (fill == null || fill.getParent() == null) return;
        ViewGroup.LayoutParams lp = fill.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        fill.setLayoutParams(lp);
    }

    /**
     * Unlike the other two helpers, it does not require the fill to be attached to a parent.
     */
    private void clearSegment(int segIdx) {
        if (segmentFills == null || segIdx >= segmentFills.length) return;
        View fill = segmentFills[segIdx];
        if (fill == null) return;
        ViewGroup.LayoutParams lp = fill.getLayoutParams();
        lp.width = 0;
        fill.setLayoutParams(lp);
    }

    /**
     * Stops the loop before marking the segment complete, so a late tick cannot shrink it again;
     * after the last story the activity closes.
     */
    private void next() {
        running = false;
        handler.removeCallbacks(tick);
        completeSegment(index);
        if (index + 1 < urls.size()) {
            showStory(index + 1);
        } else {
            finish();
        }
    }

    /**
     * Empties both the current and the previous segment so the previous story replays from zero;
     * on the first story only its own segment is cleared and it restarts.
     */
    private void prev() {
        running = false;
        handler.removeCallbacks(tick);
        clearSegment(index);
        if (index > 0) {
            clearSegment(index - 1);
            showStory(index - 1);
        } else {
            // recommence la première
            showStory(0);
        }
    }

    /**
     * Ignores blank text and unknown authors. It pauses, opens the chat with the text prefixed by
     * "Story : ", clears the field and resumes at once; the onPause that runs when the chat comes
     * to the front pauses again, and onResume continues on return.
     */
    private void sendReply() {
        if (etReply == null) return;
        String text = etReply.getText() != null ? etReply.getText().toString().trim() : "";
        if (text.isEmpty() || authorId <= 0) return;
        // Pause la story, va vers le chat avec ce user
        pauseStory();
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("recipient_id", authorId);
        i.putExtra("chat_name",   name);
        i.putExtra("share_body", "Story : " + text);
        startActivity(i);
        etReply.setText("");
        resumeStory();
    }

    /**
     * Keeps playback and the tick loop in step with visibility; onResume only resumes what was
     * paused.
     */
    @Override protected void onPause()   { super.onPause();  pauseStory(); }
    @Override protected void onResume()  { super.onResume(); if (paused) resumeStory(); }
    /**
     * Stops the loop, drops any queued ticks and frees the player before the views are torn down.
     */
    @Override protected void onDestroy() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Release errors are swallowed; the view is detached from the player in every case, so it
     * never holds a released instance.
     */
    private void releasePlayer() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (playerView != null) playerView.setPlayer(null);
    }

    /**
     * The result is truncated: 3 dp at density 2.625 gives 7.875, stored as 7 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Animation style "réaction flottante" façon Instagram :
     * Un emoji part du bas, monte sur l'écran en dérivant, puis s'efface.
     * On en lance 6 d'un coup pour un effet "explosion d'amour".
     */
    private FrameLayout flReactionsAnim;
    /**
     * flReactionsAnim, declared just above, and btnStoryLike are looked up in onCreate and may be
     * null; isStoryLiked lives only on the client and is sent nowhere.
     */
    private ImageButton btnStoryLike;
    private boolean     isStoryLiked = false;

    /**
     * Missing reaction views are skipped; each click plays the float animation and shows a toast.
     */
    private void setupQuickReaction(int viewId, String emoji) {
        TextView tv = findViewById(viewId);
        if (tv == null) return;
        tv.setOnClickListener(v -> {
            animateFloatingReaction(emoji);
            // Confirme la réaction à l'utilisateur
            sendQuickReactionMessage(emoji);
        });
    }

    /**
     * Spawns six temporary emoji views in the overlay, started 65 ms apart, each removing itself
     * when its fade ends so views do not pile up. Before layout it falls back to a width of 800 px
     * and a start height of 1400 px.
     */
    private void animateFloatingReaction(String emoji) {
        if (flReactionsAnim == null) return;
        try { flReactionsAnim.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); }
        catch (Exception ignored) {}

        // On lance 6 emojis avec légers décalages pour faire "pluie d'amour"
        int W = flReactionsAnim.getWidth();
        if (W <= 0) W = 800;
        for (int i = 0; i < 6; i++) {
            TextView tv = new TextView(this);
            tv.setText(emoji);
            tv.setTextSize(26 + (float) (Math.random() * 10));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            // Position de départ : proche de la zone de réaction
            float startX = (float) (W * 0.2 + Math.random() * (W * 0.6));
            float startY = flReactionsAnim.getHeight() > 0
                    ? flReactionsAnim.getHeight() - dpToPx(130)
                    : 1400;
            tv.setX(startX);
            tv.setY(startY);
            tv.setAlpha(0.95f);
            tv.setScaleX(0.5f);
            tv.setScaleY(0.5f);
            flReactionsAnim.addView(tv);

            long delay = i * 65L;
            // The rise of 320 to 520 is converted from dp and added to the start position to give
            // the target translation; the sideways drift is -80 to 80 px.
            float dy = - (320 + (float) (Math.random() * 200));
            float drift = (float) (Math.random() * 160 - 80);
            tv.animate()
                    .scaleX(1.3f).scaleY(1.3f)
                    .translationY(startY + dpToPx((int) dy))
                    .translationXBy(drift)
                    .alpha(0f)
                    .setStartDelay(delay)
                    .setDuration(900 + (long) (Math.random() * 400))
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> flReactionsAnim.removeView(tv))
                    .start();
        }
    }

    /**
     * Only a local toast; nothing is sent over the network.
     */
    private void sendQuickReactionMessage(String emoji) {
        Toast.makeText(this, "Réaction envoyée : " + emoji, Toast.LENGTH_SHORT).show();
    }

    /**
     * Flips the client state even when the button is missing. A like plays a shrink, overshoot and
     * settle pop plus the heart shower; an unlike only swaps the icon and tint.
     */
    private void toggleStoryLike() {
        isStoryLiked = !isStoryLiked;
        if (btnStoryLike == null) return;
        btnStoryLike.setImageResource(isStoryLiked ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        btnStoryLike.setColorFilter(isStoryLiked ? 0xFFFF2D55 : 0xFFFFFFFF);
        if (isStoryLiked) {
            btnStoryLike.setScaleX(0.7f); btnStoryLike.setScaleY(0.7f);
            btnStoryLike.animate().scaleX(1.35f).scaleY(1.35f).setDuration(150)
                    .setInterpolator(new OvershootInterpolator(2.5f))
                    .withEndAction(() -> btnStoryLike.animate().scaleX(1f).scaleY(1f).setDuration(80).start())
                    .start();
            animateFloatingReaction("❤️");
        }
    }
}
