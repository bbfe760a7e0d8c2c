/*
 * Shows a captured photo or video before publishing, lets the user adjust it, then uploads it and
 * creates a reel, story, post or duet on the server. onCreate reads the launch extras into fields,
 * initViews wires the buttons and titles for the mode, and setupPreview builds either the image
 * view or the ExoPlayer instances. The volume, trim, edit and cover dialogs write into shared
 * fields (the two volumes, mediaPath, coverBitmap) that publishing reads later. Publishing runs
 * startPublication, an optional VideoPipeline pass, uploadFile and createMediaEntry, and ends in
 * handlePublishSuccess or handlePublishFailure. All players are paused in onPause and released in
 * onDestroy.
 */
package com.privelor.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.api.ApiService;
import com.privelor.media.AuraPlayer;
import com.privelor.media.VideoPipeline;
import com.privelor.media.VideoTrimUtil;
import com.privelor.model.Responses;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single screen serves every mode; the mode string and isImage decide which views, buttons and
 * server calls are used.
 */
public class MediaPreviewActivity extends AppCompatActivity {

    /**
     * Intent extra keys, read once in onCreate. Volumes are integer percentages that default to
     * 100, speed is a float that defaults to 1, and a missing mode or effect falls back to "reel"
     * or "none".
     */
    public static final String EXTRA_MEDIA_PATH = "media_path";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_IS_IMAGE = "is_image";
    public static final String EXTRA_DUET_OF_ID = "duet_of_id";
    public static final String EXTRA_DUET_VIDEO_URL = "duet_video_url";
    public static final String EXTRA_DUET_AUTHOR = "duet_author";
    public static final String EXTRA_AUDIO_TITLE = "audio_title";
    public static final String EXTRA_AUDIO_URL = "audio_url";
    public static final String EXTRA_ORIGINAL_VOLUME = "original_volume";
    public static final String EXTRA_MUSIC_VOLUME = "music_volume";
    public static final String EXTRA_EFFECT = "effect";
    public static final String EXTRA_SPEED = "speed";
    public static final String EXTRA_TIMER = "timer";
    /**
     * Holds "vertical", "horizontal" or "grid"; a null or empty extra becomes "vertical", and the
     * chosen value is sent with the duet request.
     */
    public static final String EXTRA_DUET_SPLIT_MODE = "duet_split_mode";

    private PlayerView playerView;
    private ImageView ivPhotoPreview;
    private View singleMediaContainer;
    private View duetContainer;
    /**
     * The first pair of duet views is always used in duet mode; the "2" pair only shows in the
     * second grid row.
     */
    private PlayerView duetOriginalPlayer, duetUserPlayer, duetOriginalPlayer2, duetUserPlayer2;
    private ImageButton btnPreviewSplitMode;
    private LinearLayout duetContainerLayout, duetRow1, duetRow2;
    private View duetGridDividerH;
    /**
     * Kept so that ensureGridDuetPlayers can build the muted grid copies from the same sources
     * without rebuilding the items.
     */
    private androidx.media3.common.MediaItem duetOrigItem, duetUserItem;
    private View duetPreviewDivider, duetPreviewDivider2;
    private FrameLayout duetOriginalFrame, duetUserFrame, duetUserFrame2, duetOriginalFrame2;
    private TextView tvDuetOriginalBadge, tvPreviewTitle, tvAudioInfo;
    private EditText etCaption;
    private MaterialButton btnPublish;
    private View progressOverlay;
    private TextView tvProgressMsg;

    /**
     * singlePlayer plays the local video; musicPlayer plays audioUrl on its own loop and is not
     * kept in sync with the video.
     */
    private ExoPlayer singlePlayer;
    private ExoPlayer musicPlayer;
    private ExoPlayer duetOriginalExo, duetUserExo;
    /**
     * Grid-only copies of the two duet players. They are always muted, so the sound comes only
     * from the first pair.
     */
    private ExoPlayer duetOriginalExo2, duetUserExo2;

    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires.
     * Its callback swaps mediaPath for the image edited in the studio.
     */
    private ActivityResultLauncher<Intent> studioLauncher;

    /**
     * Local file that will be published. The studio result and the trim dialog both replace it, so
     * every later step reads the latest value.
     */
    private String mediaPath;
    private String mode = "reel";
    private boolean isImage = false;
    /**
     * Zero means this is not a duet. A positive id together with a non-empty duetVideoUrl forces
     * duet mode.
     */
    private long duetOfId = 0;
    private String duetVideoUrl;
    private String duetAuthor;
    private String duetSplitMode = "vertical";
    private String audioTitle;
    private String audioUrl;
    /**
     * Range 0 to 200 once the mixer is used. originalVolume drives the video's own sound (or the
     * original in a duet); musicVolume drives the music track (or the user's recording in a duet).
     */
    private int originalVolume = 100;
    private int musicVolume = 100;
    private String effect = "none";
    private float speed = 1f;
    /** True when the pipeline already baked the chosen effect/speed into the uploaded file. */
    private boolean bakedApplied = false;
    /**
     * Full-resolution frame chosen in the cover picker; null means no cover, and it is uploaded
     * only after a reel is created.
     */
    private android.graphics.Bitmap coverBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);

        studioLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // The new path is used only when the result carries a file that exists;
                    // otherwise the current image is kept.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        String out = result.getData().getStringExtra("result_path");
                        if (out != null && new java.io.File(out).exists()) {
                            mediaPath = out;
                            Glide.with(this).load(new java.io.File(mediaPath)).into(ivPhotoPreview);
                            Toast.makeText(this, "Image modifiée ✏️", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Every extra is read before initViews, because the view setup branches on mode, isImage
        // and the duet fields.
        mediaPath = getIntent().getStringExtra(EXTRA_MEDIA_PATH);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        if (mode == null) mode = "reel";
        isImage = getIntent().getBooleanExtra(EXTRA_IS_IMAGE, false);
        duetOfId = getIntent().getLongExtra(EXTRA_DUET_OF_ID, 0L);
        duetVideoUrl = getIntent().getStringExtra(EXTRA_DUET_VIDEO_URL);
        duetAuthor = getIntent().getStringExtra(EXTRA_DUET_AUTHOR);
        duetSplitMode = getIntent().getStringExtra(EXTRA_DUET_SPLIT_MODE);
        if (duetSplitMode == null || duetSplitMode.isEmpty()) duetSplitMode = "vertical";
        audioTitle = getIntent().getStringExtra(EXTRA_AUDIO_TITLE);
        audioUrl = getIntent().getStringExtra(EXTRA_AUDIO_URL);
        originalVolume = getIntent().getIntExtra(EXTRA_ORIGINAL_VOLUME, 100);
        musicVolume = getIntent().getIntExtra(EXTRA_MUSIC_VOLUME, 100);
        effect = getIntent().getStringExtra(EXTRA_EFFECT);
        if (effect == null) effect = "none";
        speed = getIntent().getFloatExtra(EXTRA_SPEED, 1f);

        // Resolve media type from extension if missing
        if (!isImage && mediaPath != null) {
            // Only turns isImage on, never off. For example "clip.JPEG" lowercases to ".jpeg" and
            // counts as an image, while an ".mp4" path keeps the value from the extra.
            String lower = mediaPath.toLowerCase();
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp")) {
                isImage = true;
            }
        }
 
        // A duet id with a URL overrides any mode passed in, so the duet title, button and request
        // are used.
        if (duetOfId > 0 && duetVideoUrl != null && !duetVideoUrl.isEmpty()) {
            mode = "duet";
        }

        // initViews must run first, because setupPreview writes to the views it looks up.
        initViews();
        setupPreview();
    }

    private void initViews() {
        singleMediaContainer = findViewById(R.id.singleMediaContainer);
        playerView = findViewById(R.id.playerView);
        ivPhotoPreview = findViewById(R.id.ivPhotoPreview);
        duetContainer = findViewById(R.id.duetContainer);
        duetContainerLayout = findViewById(R.id.duetContainer);
        duetRow1 = findViewById(R.id.duetRow1);
        duetRow2 = findViewById(R.id.duetRow2);
        duetGridDividerH = findViewById(R.id.duetGridDividerH);
        duetOriginalFrame = findViewById(R.id.duetOriginalFrame);
        duetUserFrame = findViewById(R.id.duetUserFrame);
        duetUserFrame2 = findViewById(R.id.duetUserFrame2);
        duetOriginalFrame2 = findViewById(R.id.duetOriginalFrame2);
        duetPreviewDivider = findViewById(R.id.duetPreviewDivider);
        duetPreviewDivider2 = findViewById(R.id.duetPreviewDivider2);
        duetOriginalPlayer = findViewById(R.id.duetOriginalPlayer);
        duetUserPlayer = findViewById(R.id.duetUserPlayer);
        duetOriginalPlayer2 = findViewById(R.id.duetOriginalPlayer2);
        duetUserPlayer2 = findViewById(R.id.duetUserPlayer2);
        btnPreviewSplitMode = findViewById(R.id.btnPreviewSplitMode);
        // The split toggle is only offered for duets; every other mode hides it.
        if (btnPreviewSplitMode != null) {
            if ("duet".equals(mode)) {
                btnPreviewSplitMode.setVisibility(View.VISIBLE);
                btnPreviewSplitMode.setOnClickListener(v -> toggleDuetSplitMode());
                updateDuetSplitIcon();
            } else {
                btnPreviewSplitMode.setVisibility(View.GONE);
            }
        }
        // Runs before any player exists. In grid mode ensureGridDuetPlayers finds no media items
        // yet and only clears the second-row views; setupPreview builds the players later.
        applyDuetSplitLayout();
        tvDuetOriginalBadge = findViewById(R.id.tvDuetOriginalBadge);
        tvPreviewTitle = findViewById(R.id.tvPreviewTitle);
        tvAudioInfo = findViewById(R.id.tvAudioInfo);
        etCaption = findViewById(R.id.etCaption);
        progressOverlay = findViewById(R.id.progressOverlay);
        tvProgressMsg = findViewById(R.id.tvProgressMsg);
        btnPublish = findViewById(R.id.btnPublish);

        // Discard and retry both open the same confirmation, so neither leaves the screen without
        // a choice.
        findViewById(R.id.btnDiscard).setOnClickListener(v -> confirmDiscard());
        findViewById(R.id.btnRetry).setOnClickListener(v -> confirmDiscard());
        findViewById(R.id.btnPreviewMixer).setOnClickListener(v -> showAudioMixerDialog());

        // ✂️ Trim + 🖼️ cover: only for non-duet videos.
        ImageButton btnTrim = findViewById(R.id.btnPreviewTrim);
        if (btnTrim != null) {
            // Trim and cover only work on a single local video, so they are hidden for images and
            // duets.
            if (isImage || "duet".equals(mode)) btnTrim.setVisibility(View.GONE);
            else {
                btnTrim.setVisibility(View.VISIBLE);
                btnTrim.setOnClickListener(v -> showTrimDialog());
            }
        }
        ImageButton btnCover = findViewById(R.id.btnPreviewCover);
        if (btnCover != null) {
            if (isImage || "duet".equals(mode)) btnCover.setVisibility(View.GONE);
            else {
                btnCover.setVisibility(View.VISIBLE);
                btnCover.setOnClickListener(v -> showCoverPickerDialog());
            }
        }

        ImageButton btnEdit = findViewById(R.id.btnPreviewEdit);
        if (btnEdit != null) {
            // Only images can be edited. The studio gets the current path and mode, and its result
            // returns through studioLauncher.
            if (isImage) {
                btnEdit.setVisibility(View.VISIBLE);
                btnEdit.setOnClickListener(v -> {
                    Intent i = new Intent(this, MediaStudioActivity.class);
                    i.putExtra("image_path", mediaPath);
                    i.putExtra("mode", mode);
                    studioLauncher.launch(i);
                });
            } else btnEdit.setVisibility(View.GONE);
        }

        btnPublish.setOnClickListener(v -> startPublication());

        // Sets the title, button label and default caption for the mode; any mode that is not
        // duet, story or post is treated as a reel.
        if ("duet".equals(mode)) {
            tvPreviewTitle.setText("✨ Aperçu du Duo");
            btnPublish.setText("🚀 Publier le Duo");
            if (duetAuthor != null && !duetAuthor.isEmpty()) {
                // Prefills the caption; the user can still change it before publishing.
                etCaption.setText("Duo avec @" + duetAuthor + " ✨");
                tvDuetOriginalBadge.setText("✨ @" + duetAuthor);
            } else {
                etCaption.setText("Duo ✨");
            }
        } else if ("story".equals(mode)) {
            tvPreviewTitle.setText("📖 Aperçu de la Story");
            btnPublish.setText("🚀 Publier en Story");
        } else if ("post".equals(mode)) {
            tvPreviewTitle.setText("📸 Aperçu de la Publication");
            btnPublish.setText("🚀 Publier le Post");
        } else {
            tvPreviewTitle.setText("🎬 Aperçu du Reel");
            btnPublish.setText("🚀 Publier le Reel");
        }

        // The audio label is shown only when a track title was passed in.
        if (audioTitle != null && !audioTitle.isEmpty()) {
            tvAudioInfo.setVisibility(View.VISIBLE);
            tvAudioInfo.setText("🎵 " + audioTitle);
        } else {
            tvAudioInfo.setVisibility(View.GONE);
        }
    }

    private void setupPreview() {
        // A missing or deleted file ends the activity at once, so every later method can assume
        // mediaPath points to an existing file.
        if (mediaPath == null || !new java.io.File(mediaPath).exists()) {
            Toast.makeText(this, "Fichier média introuvable", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (isImage) {
            singleMediaContainer.setVisibility(View.VISIBLE);
            duetContainer.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);
            ivPhotoPreview.setVisibility(View.VISIBLE);
            Glide.with(this).load(new java.io.File(mediaPath)).into(ivPhotoPreview);
        } else if ("duet".equals(mode) && duetVideoUrl != null && !duetVideoUrl.isEmpty()) {
            singleMediaContainer.setVisibility(View.GONE);
            duetContainer.setVisibility(View.VISIBLE);

            // Original creator video
            duetOriginalExo = AuraPlayer.create(this);
            String rewrittenOriginalUrl = ApiConfig.rewriteMedia(duetVideoUrl);
            androidx.media3.common.MediaItem.Builder originalItemBuilder = new androidx.media3.common.MediaItem.Builder()
                    .setUri(rewrittenOriginalUrl);
            // Adds an MP4 MIME hint when the URL does not end in a known video extension (an
            // optional query string is allowed). For example ".../clip.MOV?t=1" gets no hint,
            // while ".../media/42" is forced to MP4.
            if (!rewrittenOriginalUrl.matches("(?i).*\\.(mp4|webm|mov|mkv)(\\?.*)?$")) {
                originalItemBuilder.setMimeType(androidx.media3.common.MimeTypes.VIDEO_MP4);
            }
            duetOrigItem = originalItemBuilder.build();
            duetOriginalExo.setMediaItem(duetOrigItem);

            // Both duet players loop on their own, and each uses one of the two mixer volumes as
            // its starting level.
            duetOriginalExo.setRepeatMode(Player.REPEAT_MODE_ONE);
            duetOriginalExo.setVolume(originalVolume / 100f);
            duetOriginalExo.prepare();
            duetOriginalExo.setPlayWhenReady(true);
            duetOriginalPlayer.setPlayer(duetOriginalExo);

            // User local video
            duetUserExo = AuraPlayer.create(this);
            duetUserItem = androidx.media3.common.MediaItem
                    .fromUri(android.net.Uri.fromFile(new java.io.File(mediaPath)));
            duetUserExo.setMediaItem(duetUserItem);
            duetUserExo.setRepeatMode(Player.REPEAT_MODE_ONE);
            // In a duet the second volume applies to the user's recording, matching the second
            // slider's label in the mixer.
            duetUserExo.setVolume(musicVolume / 100f);
            duetUserExo.prepare();
            duetUserExo.setPlayWhenReady(true);
            duetUserPlayer.setPlayer(duetUserExo);

            // The grid copies are built only when the screen opens in grid mode; otherwise they
            // are created when the user first switches to grid.
            if ("grid".equals(duetSplitMode)) ensureGridDuetPlayers();

            // Every player that exists starts from zero, so the original and the recording begin
            // together.
            duetOriginalExo.seekTo(0);
            duetUserExo.seekTo(0);
            if (duetOriginalExo2 != null) { duetOriginalExo2.seekTo(0); duetOriginalExo2.setPlayWhenReady(true); }
            if (duetUserExo2 != null) { duetUserExo2.seekTo(0); duetUserExo2.setPlayWhenReady(true); }
        } else {
            singleMediaContainer.setVisibility(View.VISIBLE);
            duetContainer.setVisibility(View.GONE);
            ivPhotoPreview.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);

            // Single video branch: the local file loops at originalVolume.
            singlePlayer = AuraPlayer.create(this);
            androidx.media3.common.MediaItem item = androidx.media3.common.MediaItem
                    .fromUri(android.net.Uri.fromFile(new java.io.File(mediaPath)));
            singlePlayer.setMediaItem(item);
            singlePlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            singlePlayer.setVolume(originalVolume / 100f);
            singlePlayer.prepare();
            singlePlayer.setPlayWhenReady(true);
            playerView.setPlayer(singlePlayer);

            // An optional music track gets its own looping player at musicVolume; without audioUrl
            // musicPlayer stays null and the mixer's second slider changes nothing audible.
            if (audioUrl != null && !audioUrl.isEmpty()) {
                musicPlayer = AuraPlayer.create(this);
                musicPlayer.setMediaItem(androidx.media3.common.MediaItem.fromUri(audioUrl));
                musicPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                musicPlayer.setVolume(musicVolume / 100f);
                musicPlayer.prepare();
                musicPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Builds the two volume sliders in code. Changes apply live to the players and to the fields,
     * so they stay even if the dialog is dismissed without OK.
     */
    private void showAudioMixerDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        layout.setPadding(pad, pad, pad, pad);

        TextView tvVoice = new TextView(this);
        String s1 = "duet".equals(mode) ? "✨ Vidéo originale" : "🎤 Voix / Audio de la vidéo";
        tvVoice.setText(s1 + " : " + originalVolume + "%");
        tvVoice.setTextSize(14f);
        tvVoice.setTextColor(0xFFFFFFFF);
        tvVoice.setTypeface(null, Typeface.BOLD);
        layout.addView(tvVoice);

        SeekBar sbVoice = new SeekBar(this);
        // The slider runs from 0 to 200, so a player gets a volume between 0.0 and 2.0; for
        // example progress 150 gives 1.5.
        sbVoice.setMax(200);
        sbVoice.setProgress(originalVolume);
        LinearLayout.LayoutParams lpVoice = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpVoice.topMargin = dp(8);
        lpVoice.bottomMargin = dp(16);
        sbVoice.setLayoutParams(lpVoice);
        sbVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The first slider updates whichever of duetOriginalExo or singlePlayer exists;
                // the null checks cover the player that is not in use for this mode.
                originalVolume = progress;
                tvVoice.setText(s1 + " : " + progress + "%");
                float vol = progress / 100f;
                if (duetOriginalExo != null) duetOriginalExo.setVolume(vol);
                if (singlePlayer != null) singlePlayer.setVolume(vol);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        layout.addView(sbVoice);

        TextView tvSec = new TextView(this);
        String s2 = "duet".equals(mode) ? "🎥 Votre enregistrement" : (audioTitle != null ? "🎵 " + audioTitle : "🎵 Musique de fond");
        tvSec.setText(s2 + " : " + musicVolume + "%");
        tvSec.setTextSize(14f);
        tvSec.setTextColor(0xFFFFFFFF);
        tvSec.setTypeface(null, Typeface.BOLD);
        layout.addView(tvSec);

        SeekBar sbSec = new SeekBar(this);
        sbSec.setMax(200);
        sbSec.setProgress(musicVolume);
        LinearLayout.LayoutParams lpSec = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSec.topMargin = dp(8);
        lpSec.bottomMargin = dp(12);
        sbSec.setLayoutParams(lpSec);
        sbSec.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The second slider drives the user's recording in a duet, or the music player
                // otherwise.
                musicVolume = progress;
                tvSec.setText(s2 + " : " + progress + "%");
                float vol = progress / 100f;
                if (duetUserExo != null) duetUserExo.setVolume(vol);
                if (musicPlayer != null) musicPlayer.setVolume(vol);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        layout.addView(sbSec);

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("🎚️ Mixer Audio")
                .setView(layout)
                .setNeutralButton("Réinitialiser (100%)", (dialog, which) -> {
                    // Reset changes the fields and every live player back to 100%, but not the
                    // grid copies, which stay muted.
                    originalVolume = 100;
                    musicVolume = 100;
                    if (duetOriginalExo != null) duetOriginalExo.setVolume(1f);
                    if (duetUserExo != null) duetUserExo.setVolume(1f);
                    if (singlePlayer != null) singlePlayer.setVolume(1f);
                    if (musicPlayer != null) musicPlayer.setVolume(1f);
                    Toast.makeText(this, "Volumes réinitialisés à 100%", Toast.LENGTH_SHORT).show();
                })
                .setPositiveButton("OK", null)
                .show();
    }

    /** Trim the video; the trimmed file becomes the published media. */
    private void showTrimDialog() {
        java.io.File src = new java.io.File(mediaPath);
        // Reads the duration first. Any failure leaves durationMs at 0, which the check below then
        // reports as too short.
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        long durationMs = 0;
        try {
            mmr.setDataSource(src.getAbsolutePath());
            String d = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d != null) durationMs = Long.parseLong(d);
        } catch (Exception ignored) {
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
        // Clips of one second or less are rejected, which also leaves room for the 500 ms minimum
        // gap between start and end.
        if (durationMs <= 1000) {
            Toast.makeText(this, "Vidéo trop courte pour être découpée", Toast.LENGTH_SHORT).show();
            return;
        }

        final long totalMs = durationMs;
        // An array so the listener lambdas can change it. It holds the start and end in
        // milliseconds, starting with the whole clip.
        final int[] bounds = {0, (int) totalMs};

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        layout.setPadding(pad, pad, pad, pad);

        TextView tvStart = new TextView(this);
        tvStart.setTextColor(0xFFFFFFFF);
        tvStart.setTextSize(14f);
        layout.addView(tvStart);

        android.widget.SeekBar sbStart = new android.widget.SeekBar(this);
        sbStart.setMax((int) totalMs);
        sbStart.setProgress(0);
        layout.addView(sbStart);

        TextView tvEnd = new TextView(this);
        tvEnd.setTextColor(0xFFFFFFFF);
        tvEnd.setTextSize(14f);
        layout.addView(tvEnd);

        android.widget.SeekBar sbEnd = new android.widget.SeekBar(this);
        sbEnd.setMax((int) totalMs);
        sbEnd.setProgress((int) totalMs);
        layout.addView(sbEnd);

        Runnable refresh = () -> {
            // Shows one decimal in seconds; for example 12345 ms shows as 12.3. String.format uses
            // the default locale, so the decimal mark may be a comma.
            tvStart.setText("Début : " + String.format("%.1f", bounds[0] / 1000f) + " s");
            tvEnd.setText("Fin : " + String.format("%.1f", bounds[1] / 1000f) + " s / "
                    + String.format("%.1f", totalMs / 1000f) + " s");
        };
        refresh.run();

        sbStart.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar b, int p, boolean u) {
                // Start is capped 500 ms before the end. For example, with end at 6000, dragging
                // start to 5800 stores 5500. Only bounds is clamped; the slider thumb stays where
                // it was dragged.
                bounds[0] = Math.min(p, bounds[1] - 500); refresh.run(); }
            @Override public void onStartTrackingTouch(android.widget.SeekBar b) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar b) {}
        });
        sbEnd.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar b, int p, boolean u) {
                // End is kept at least 500 ms after the start, as the mirror of the start rule.
                bounds[1] = Math.max(p, bounds[0] + 500); refresh.run(); }
            @Override public void onStartTrackingTouch(android.widget.SeekBar b) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar b) {}
        });

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("✂️ Découper la vidéo")
                .setView(layout)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Découper", (dialog, which) -> {
                    // Skips work when the selection covers nearly the whole clip. For example,
                    // with totalMs 10000, start 0 and end 9850 still count as the full clip
                    // because the end is within 200 ms.
                    if (bounds[0] <= 0 && bounds[1] >= totalMs - 200) {
                        Toast.makeText(this, "Aucune découpe nécessaire", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (progressOverlay != null) progressOverlay.setVisibility(View.VISIBLE);
                    if (tvProgressMsg != null) tvProgressMsg.setText("Découpage en cours...");
                    // A new file name in the cache directory, so an earlier trim output is never
                    // overwritten.
                    java.io.File out = new java.io.File(getCacheDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
                    // The trim runs on a new thread, and both callbacks return to the UI thread
                    // before they touch views or fields.
                    new Thread(() -> VideoTrimUtil.trim(src, out, bounds[0], bounds[1],
                            new VideoTrimUtil.Callback() {
                                @Override public void onSuccess(java.io.File trimmedFile) {
                                    runOnUiThread(() -> {
                                        if (progressOverlay != null) progressOverlay.setVisibility(View.GONE);
                                        // The trimmed file becomes the published media; a later
                                        // trim then starts from this already shortened file.
                                        mediaPath = trimmedFile.getAbsolutePath();
                                        reloadSinglePreview();
                                        Toast.makeText(MediaPreviewActivity.this,
                                                "Vidéo découpée ✂️", Toast.LENGTH_SHORT).show();
                                    });
                                }
                                @Override public void onError(String reason) {
                                    runOnUiThread(() -> {
                                        if (progressOverlay != null) progressOverlay.setVisibility(View.GONE);
                                        Toast.makeText(MediaPreviewActivity.this, reason,
                                                Toast.LENGTH_LONG).show();
                                    });
                                }
                            })).start();
                })
                .show();
    }

    /** Pick the reel thumbnail from a row of frames sampled across the video. */
    private void showCoverPickerDialog() {
        java.io.File src = new java.io.File(mediaPath);
        // A read failure or a zero duration stops the picker with a toast before the dialog is
        // built.
        android.media.MediaMetadataRetriever probe = new android.media.MediaMetadataRetriever();
        long durationMs = 0;
        try {
            probe.setDataSource(src.getAbsolutePath());
            String d = probe.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d != null) durationMs = Long.parseLong(d);
        } catch (Exception e) {
            Toast.makeText(this, "Impossible de lire la vidéo", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            try { probe.release(); } catch (Exception ignored) {}
        }
        if (durationMs <= 0) {
            Toast.makeText(this, "Durée vidéo illisible", Toast.LENGTH_SHORT).show();
            return;
        }
        final long totalMs = durationMs;

        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dp(16);
        row.setPadding(pad, pad, pad, pad);
        scroll.addView(row);

        com.google.android.material.dialog.MaterialAlertDialogBuilder dlg = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("🖼️ Choisir la cover")
                .setView(scroll)
                .setNegativeButton("Annuler", null);
        // The dialog opens empty, and the thumbnails are added once the background extraction
        // finishes.
        dlg.show();

        // Frame extraction off the main thread.
        new Thread(() -> {
            // Eight frames spaced evenly from the start to the end. For example, a 7000 ms clip
            // gives 0, 1000, ... 7000 ms, and the call takes microseconds, hence tMs * 1000.
            final int n = 8;
            final android.graphics.Bitmap[] thumbs = new android.graphics.Bitmap[n];
            final android.graphics.Bitmap[] fulls = new android.graphics.Bitmap[n];
            android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
            try {
                mmr.setDataSource(src.getAbsolutePath());
                for (int i = 0; i < n; i++) {
                    long tMs = totalMs * i / (n - 1);
                    android.graphics.Bitmap frame = mmr.getFrameAtTime(
                            tMs * 1000, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) continue;
                    // The full frame is kept so the cover is uploaded at full resolution; only the
                    // thumbnail is scaled down.
                    fulls[i] = frame; // full-res cover taken on pick
                    int w = dp(160);
                    // Width is 160 dp and height keeps the frame's aspect. For example, at density
                    // 2 a 1920x1080 frame becomes 320x180; Math.max stops a height of zero.
                    int h = Math.max(1, Math.round(frame.getHeight() * (float) w / frame.getWidth()));
                    thumbs[i] = android.graphics.Bitmap.createScaledBitmap(frame, w, h, true);
                }
            } catch (Exception ignored) {
            } finally {
                try { mmr.release(); } catch (Exception ignored) {}
            }
            runOnUiThread(() -> {
                // The row is built on the UI thread; null slots (frames that failed) are skipped.
                row.removeAllViews();
                int okCount = 0;
                for (int i = 0; i < n; i++) {
                    if (thumbs[i] == null) continue;
                    okCount++;
                    android.graphics.Bitmap full = fulls[i];
                    ImageView iv = new ImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(160), dp(100));
                    lp.setMargins(dp(4), 0, dp(4), 0);
                    iv.setLayoutParams(lp);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setImageBitmap(thumbs[i]);
                    iv.setOnClickListener(v -> {
                        // A tap only stores the frame and leaves the dialog open; the last frame
                        // tapped is the one used.
                        coverBitmap = full;
                        Toast.makeText(this, "Cover sélectionnée 🖼️", Toast.LENGTH_SHORT).show();
                    });
                    row.addView(iv);
                }
                if (okCount == 0) {
                    Toast.makeText(this, "Aucune frame extraite", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /** Reloads the single-video ExoPlayer after the file path changed (post-trim). */
    private void reloadSinglePreview() {
        if (singlePlayer == null) return;
        singlePlayer.stop();
        singlePlayer.setMediaItem(androidx.media3.common.MediaItem
                .fromUri(android.net.Uri.fromFile(new java.io.File(mediaPath))));
        singlePlayer.prepare();
        singlePlayer.setPlayWhenReady(true);
    }

    /** Confirm discard, or save as a draft before finishing. */
    private void confirmDiscard() {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Abandonner ce média ?")
                .setMessage("Si tu retournes en arrière, ton enregistrement sera supprimé.")
                .setNegativeButton("Continuer l'édition", null)
                .setNeutralButton("Enregistrer en brouillon", (d, w) -> saveDraftThenFinish())
                .setPositiveButton("Abandonner", (d, w) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .show();
    }

    private void saveDraftThenFinish() {
        // Without a path there is nothing to save, so the activity just finishes.
        if (mediaPath == null) { finish(); return; }
        new Thread(() -> {
            try {
                // The database insert runs on a new thread. Only these fields are stored; the
                // volumes, duet data and picked cover are not part of the draft.
                com.privelor.db.Draft draft = new com.privelor.db.Draft();
                draft.mediaPath = mediaPath;
                draft.kind = mode != null ? mode : "reel";
                draft.caption = etCaption != null ? etCaption.getText().toString() : null;
                draft.effect = effect;
                draft.speed = speed;
                draft.audioTitle = audioTitle;
                draft.audioUrl = audioUrl;
                draft.isImage = isImage;
                draft.createdAt = System.currentTimeMillis();
                com.privelor.db.AppDatabase.get(this).draftDao().insert(draft);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Brouillon enregistré", Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                // On failure the activity still finishes, after a toast with the error message.
                runOnUiThread(() -> {
                    Toast.makeText(this, "Brouillon impossible : " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        }).start();
    }

    private void startPublication() {
        // Shows the overlay and disables publish so a second tap cannot start another upload; only
        // handlePublishFailure enables it again.
        if (progressOverlay != null) progressOverlay.setVisibility(View.VISIBLE);
        if (tvProgressMsg != null) tvProgressMsg.setText("Préparation du média...");
        btnPublish.setEnabled(false);

        if (isImage) {
            if (tvProgressMsg != null) tvProgressMsg.setText("Téléversement du média...");
            // Images are uploaded as they are; effect and speed only go through the video
            // pipeline.
            uploadFile(new File(mediaPath));
        } else {
            // Bake the chosen effect / speed into the file before uploading.
            if (tvProgressMsg != null) tvProgressMsg.setText("Application des effets...");
            File srcFile = new File(mediaPath);
            String localAudio = (audioUrl != null && !audioUrl.startsWith("http")) ? audioUrl : null;
            VideoPipeline.prepareForUpload(this, srcFile, effect, speed, localAudio,
                    new VideoPipeline.Listener() {
                        @Override public void onProgress(String stage, int percent) {
                            runOnUiThread(() -> {
                                if (tvProgressMsg != null) {
                                    tvProgressMsg.setText(stage + "… " + percent + "%");
                                }
                            });
                        }

                        @Override public void onReady(File outputFile, boolean baked) {
                            // Records whether effect and speed were already applied to the file,
                            // so the reel request does not ask for them again.
                            bakedApplied = baked;
                            if (tvProgressMsg != null) tvProgressMsg.setText("Téléversement du média...");
                            uploadFile(outputFile);
                        }
                    });
        }
    }

    private void uploadFile(File file) {
        // The MIME type depends only on isImage, and the file goes in the multipart field "file"
        // under its own name.
        String mime = isImage ? "image/jpeg" : "video/mp4";
        RequestBody reqFile = RequestBody.create(file, MediaType.parse(mime));
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqFile);

        ApiClient.get().uploadMedia(body).enqueue(new Callback<Responses.MediaUpload>() {
            @Override
            public void onResponse(Call<Responses.MediaUpload> call, Response<Responses.MediaUpload> response) {
                // Success needs a 2xx response with a body and a non-null url; anything else is
                // reported as a failed upload.
                if (response.isSuccessful() && response.body() != null && response.body().url != null) {
                    String uploadedUrl = response.body().url;
                    // Proceed to create Duet/Reel/Story/Post
                    createMediaEntry(uploadedUrl);
                } else {
                    handlePublishFailure("Échec du téléversement du média");
                }
            }

            @Override
            public void onFailure(Call<Responses.MediaUpload> call, Throwable t) {
                handlePublishFailure("Erreur réseau: " + t.getMessage());
            }
        });
    }

    /**
     * Picks the create request by mode, using the URL the server returned for the uploaded file.
     */
    private void createMediaEntry(String uploadedUrl) {
        if (tvProgressMsg != null) tvProgressMsg.setText("Création de la publication...");
        String caption = etCaption.getText().toString().trim();

        // A duet also needs a positive duetOfId; duet mode with an id of zero falls through to the
        // reel branch.
        if ("duet".equals(mode) && duetOfId > 0) {
            ApiService.DuetReq req = new ApiService.DuetReq();
            req.videoUrl = uploadedUrl;
            // An empty caption becomes "Duo"; the split mode tells the server which layout was
            // chosen in the preview.
            req.caption = caption.isEmpty() ? "Duo" : caption;
            req.split = duetSplitMode;

            ApiClient.get().duet(duetOfId, req).enqueue(new Callback<Responses.ReelWrap>() {
                @Override
                public void onResponse(Call<Responses.ReelWrap> c, Response<Responses.ReelWrap> r) {
                    if (r.isSuccessful()) {
                        handlePublishSuccess("✨ Duo publié avec succès !");
                    } else {
                        handlePublishFailure("Échec création du Duo (Code " + r.code() + ")");
                    }
                }

                @Override
                public void onFailure(Call<Responses.ReelWrap> c, Throwable t) {
                    handlePublishFailure("Erreur réseau Duo: " + t.getMessage());
                }
            });
        } else if ("story".equals(mode)) {
            // A story request sends only the media URL; the caption is not used.
            ApiService.StoryReq req = new ApiService.StoryReq();
            req.mediaUrl = uploadedUrl;

            ApiClient.get().createStory(req).enqueue(new Callback<Responses.StoryWrap>() {
                @Override
                public void onResponse(Call<Responses.StoryWrap> c, Response<Responses.StoryWrap> r) {
                    if (r.isSuccessful()) {
                        handlePublishSuccess("📖 Story publiée avec succès !");
                    } else {
                        handlePublishFailure("Échec création de la Story");
                    }
                }

                @Override
                public void onFailure(Call<Responses.StoryWrap> c, Throwable t) {
                    handlePublishFailure("Erreur réseau: " + t.getMessage());
                }
            });
        } else if ("post".equals(mode)) {
            ApiService.PostReq req = new ApiService.PostReq();
            // A post keeps an empty caption as empty and sends the media type from isImage.
            req.caption = caption;
            req.mediaUrl = uploadedUrl;
            req.mediaType = isImage ? "image" : "video";

            ApiClient.get().createPost(req).enqueue(new Callback<Responses.PostWrap>() {
                @Override
                public void onResponse(Call<Responses.PostWrap> c, Response<Responses.PostWrap> r) {
                    if (r.isSuccessful()) {
                        handlePublishSuccess("📸 Post publié avec succès !");
                    } else {
                        handlePublishFailure("Échec création du Post");
                    }
                }

                @Override
                public void onFailure(Call<Responses.PostWrap> c, Throwable t) {
                    handlePublishFailure("Erreur réseau: " + t.getMessage());
                }
            });
        } else {
            // Reel creation
            ApiService.ReelReq req = new ApiService.ReelReq();
            req.videoUrl = uploadedUrl;
            // An empty caption becomes "Nouveau Reel".
            req.caption = caption.isEmpty() ? "Nouveau Reel" : caption;
            // Send "none"/1.0 when already baked so the backend won't apply twice.
            req.effect = bakedApplied ? "none" : effect;
            req.speed = bakedApplied ? 1f : speed;
            req.audioTitle = audioTitle;
            req.audioUrl = audioUrl;

            ApiClient.get().createReel(req).enqueue(new Callback<Responses.ReelWrap>() {
                @Override
                public void onResponse(Call<Responses.ReelWrap> c, Response<Responses.ReelWrap> r) {
                    if (r.isSuccessful() && r.body() != null && r.body().reel != null) {
                        // The cover upload is queued, and then the activity finishes at once; the
                        // cover calls keep running in the background and report only through
                        // DebugOverlay.
                        long reelId = r.body().reel.id;
                        uploadCoverIfAny(reelId); // best-effort vignette upload
                        handlePublishSuccess("🎬 Reel publié avec succès !");
                    } else {
                        handlePublishFailure("Échec création du Reel");
                    }
                }

                @Override
                public void onFailure(Call<Responses.ReelWrap> c, Throwable t) {
                    handlePublishFailure("Erreur réseau Reel: " + t.getMessage());
                }
            });
        }
    }

    /** If a cover was picked, upload its bitmap then PATCH it as the reel thumbnail. */
    private void uploadCoverIfAny(long reelId) {
        // Nothing to do when no cover was picked or its bitmap was recycled.
        if (coverBitmap == null || coverBitmap.isRecycled()) return;
        try {
            // The frame is written as a quality-90 JPEG in the cache, then uploaded through the
            // same endpoint as the media.
            java.io.File file = new java.io.File(getCacheDir(), "cover_" + System.currentTimeMillis() + ".jpg");
            java.io.FileOutputStream os = new java.io.FileOutputStream(file);
            coverBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
            RequestBody reqFile = RequestBody.create(file, MediaType.parse("image/jpeg"));
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqFile);
            ApiClient.get().uploadMedia(body).enqueue(new Callback<Responses.MediaUpload>() {
                @Override public void onResponse(Call<Responses.MediaUpload> call, Response<Responses.MediaUpload> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().url != null) {
                        attachCoverToReel(reelId, response.body().url);
                    } else {
                        com.privelor.debug.DebugOverlay.warn("Cover", "Upload cover KO (code " + response.code() + ")");
                    }
                    // The temporary file is deleted in both callbacks, whatever the result.
                    file.delete();
                }
                @Override public void onFailure(Call<Responses.MediaUpload> call, Throwable t) {
                    com.privelor.debug.DebugOverlay.warn("Cover", "Upload cover échec : " + t.getMessage());
                    file.delete();
                }
            });
        } catch (Exception e) {
            com.privelor.debug.DebugOverlay.warn("Cover", "Export cover impossible : " + e.getMessage());
        }
    }

    /**
     * Sends a partial update that contains only thumbnailUrl, pointing the reel at the uploaded
     * cover.
     */
    private void attachCoverToReel(long reelId, String url) {
        java.util.Map<String, String> patch = new java.util.HashMap<>();
        patch.put("thumbnailUrl", url);
        ApiClient.get().updateReel(reelId, patch).enqueue(new Callback<Responses.ReelWrap>() {
            @Override public void onResponse(Call<Responses.ReelWrap> c, Response<Responses.ReelWrap> r) {
                if (r.isSuccessful()) {
                    com.privelor.debug.DebugOverlay.ok("Cover", "Vignette enregistrée sur le reel " + reelId);
                } else {
                    com.privelor.debug.DebugOverlay.warn("Cover", "PATCH vignette KO (code " + r.code() + ")");
                }
            }
            @Override public void onFailure(Call<Responses.ReelWrap> c, Throwable t) {
                com.privelor.debug.DebugOverlay.warn("Cover", "PATCH vignette échec : " + t.getMessage());
            }
        });
    }

    /**
     * Returns RESULT_OK with the mode that was published, so the caller can tell what was created,
     * then closes the screen.
     */
    private void handlePublishSuccess(String successMessage) {
        Toast.makeText(this, successMessage, Toast.LENGTH_LONG).show();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("published_mode", mode);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Hides the overlay and enables publish again so the user can retry; the chosen settings and
     * mediaPath stay as they were.
     */
    private void handlePublishFailure(String reason) {
        if (progressOverlay != null) progressOverlay.setVisibility(View.GONE);
        btnPublish.setEnabled(true);
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
    }

    /**
     * Cycles vertical, then horizontal, then grid, then back to vertical; any other value goes to
     * vertical.
     */
    private void toggleDuetSplitMode() {
        if ("vertical".equals(duetSplitMode)) {
            duetSplitMode = "horizontal";
            Toast.makeText(this, "Duo : Haut / Bas (Horizontal)", Toast.LENGTH_SHORT).show();
        } else if ("horizontal".equals(duetSplitMode)) {
            duetSplitMode = "grid";
            Toast.makeText(this, "Duo : Grille 4 cases", Toast.LENGTH_SHORT).show();
        } else {
            duetSplitMode = "vertical";
            Toast.makeText(this, "Duo : Côte à côte (Vertical)", Toast.LENGTH_SHORT).show();
        }
        updateDuetSplitIcon();
        applyDuetSplitLayout();
    }

    /**
     * The icon follows the same three values, and anything else shows the vertical icon.
     */
    private void updateDuetSplitIcon() {
        if (btnPreviewSplitMode != null) {
            if ("grid".equals(duetSplitMode)) btnPreviewSplitMode.setImageResource(R.drawable.ic_split_grid);
            else if ("horizontal".equals(duetSplitMode))
                btnPreviewSplitMode.setImageResource(R.drawable.ic_split_horizontal);
            else btnPreviewSplitMode.setImageResource(R.drawable.ic_split_vertical);
        }
    }

    /**
     * Safe to call more than once: each copy is created only the first time its media item exists.
     * The copies are muted and prepared here, and applyDuetSplitLayout starts them.
     */
    private void ensureGridDuetPlayers() {
        if (duetOriginalExo2 == null && duetOrigItem != null) {
            duetOriginalExo2 = AuraPlayer.create(this);
            duetOriginalExo2.setMediaItem(duetOrigItem);
            duetOriginalExo2.setRepeatMode(Player.REPEAT_MODE_ONE);
            duetOriginalExo2.setVolume(0f);
            duetOriginalExo2.prepare();
        }
        if (duetOriginalPlayer2 != null) duetOriginalPlayer2.setPlayer(duetOriginalExo2);
        if (duetUserExo2 == null && duetUserItem != null) {
            duetUserExo2 = AuraPlayer.create(this);
            duetUserExo2.setMediaItem(duetUserItem);
            duetUserExo2.setRepeatMode(Player.REPEAT_MODE_ONE);
            duetUserExo2.setVolume(0f);
            duetUserExo2.prepare();
        }
        if (duetUserPlayer2 != null) duetUserPlayer2.setPlayer(duetUserExo2);
    }

    private void applyDuetSplitLayout() {
        // Returns early when the row or frame views are missing, which covers layouts without the
        // duet views.
        if (duetRow1 == null || duetOriginalFrame == null || duetUserFrame == null) return;
        // Grid: two rows of equal height, each with two frames of equal width, and a 2 dp divider
        // on the end edge of each row.
        if ("grid".equals(duetSplitMode)) {
            if (duetGridDividerH != null) duetGridDividerH.setVisibility(View.VISIBLE);
            if (duetRow2 != null) duetRow2.setVisibility(View.VISIBLE);

            duetRow1.setOrientation(LinearLayout.HORIZONTAL);
            duetRow1.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            duetOriginalFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            duetUserFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            if (duetPreviewDivider != null) {
                FrameLayout.LayoutParams lpDiv = new FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
                lpDiv.gravity = android.view.Gravity.END;
                duetPreviewDivider.setLayoutParams(lpDiv);
                duetPreviewDivider.setVisibility(View.VISIBLE);
            }

            if (duetRow2 != null) {
                duetRow2.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            if (duetUserFrame2 != null) {
                duetUserFrame2.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            if (duetOriginalFrame2 != null) {
                duetOriginalFrame2.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            if (duetPreviewDivider2 != null) {
                FrameLayout.LayoutParams lpDiv2 = new FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
                lpDiv2.gravity = android.view.Gravity.END;
                duetPreviewDivider2.setLayoutParams(lpDiv2);
                duetPreviewDivider2.setVisibility(View.VISIBLE);
            }
            // The copies are moved to the current position of their main players so that the
            // duplicated tiles play in step.
            ensureGridDuetPlayers();
            if (duetOriginalExo2 != null && duetOriginalExo != null) {
                duetOriginalExo2.seekTo(duetOriginalExo.getCurrentPosition());
                duetOriginalExo2.setPlayWhenReady(true);
            }
            if (duetUserExo2 != null && duetUserExo != null) {
                duetUserExo2.seekTo(duetUserExo.getCurrentPosition());
                duetUserExo2.setPlayWhenReady(true);
            }
        } else {
            if (duetGridDividerH != null) duetGridDividerH.setVisibility(View.GONE);
            if (duetRow2 != null) duetRow2.setVisibility(View.GONE);
            // Outside grid mode the second row is hidden and its players are paused rather than
            // released, so going back to grid reuses them.
            if (duetOriginalExo2 != null) duetOriginalExo2.pause();
            if (duetUserExo2 != null) duetUserExo2.pause();

            duetRow1.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Horizontal stacks the two videos top and bottom with the divider along the bottom
            // edge; otherwise they sit side by side with the divider on the end edge.
            if ("horizontal".equals(duetSplitMode)) {
                duetRow1.setOrientation(LinearLayout.VERTICAL);
                duetOriginalFrame.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                duetUserFrame.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                if (duetPreviewDivider != null) {
                    FrameLayout.LayoutParams lpDiv = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
                    lpDiv.gravity = android.view.Gravity.BOTTOM;
                    duetPreviewDivider.setLayoutParams(lpDiv);
                    duetPreviewDivider.setVisibility(View.VISIBLE);
                }
            } else {
                duetRow1.setOrientation(LinearLayout.HORIZONTAL);
                duetOriginalFrame.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                duetUserFrame.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                if (duetPreviewDivider != null) {
                    FrameLayout.LayoutParams lpDiv = new FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
                    lpDiv.gravity = android.view.Gravity.END;
                    duetPreviewDivider.setLayoutParams(lpDiv);
                    duetPreviewDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Converts dp to pixels using the screen density, rounded. For example, dp(20) at density 2.75
     * gives 55.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every player that exists is paused when the screen leaves the foreground.
        if (singlePlayer != null) singlePlayer.pause();
        if (musicPlayer != null) musicPlayer.pause();
        if (duetOriginalExo != null) duetOriginalExo.pause();
        if (duetUserExo != null) duetUserExo.pause();
        if (duetOriginalExo2 != null) duetOriginalExo2.pause();
        if (duetUserExo2 != null) duetUserExo2.pause();
    }

    @Override
    protected void onDestroy() {
        // Each player is released and set to null; exceptions are ignored so one failed release
        // does not stop the others, and super.onDestroy runs last.
        if (singlePlayer != null) { try { singlePlayer.release(); } catch (Exception ignored) {} singlePlayer = null; }
        if (musicPlayer != null) { try { musicPlayer.release(); } catch (Exception ignored) {} musicPlayer = null; }
        if (duetOriginalExo != null) { try { duetOriginalExo.release(); } catch (Exception ignored) {} duetOriginalExo = null; }
        if (duetUserExo != null) { try { duetUserExo.release(); } catch (Exception ignored) {} duetUserExo = null; }
        if (duetOriginalExo2 != null) { try { duetOriginalExo2.release(); } catch (Exception ignored) {} duetOriginalExo2 = null; }
        if (duetUserExo2 != null) { try { duetUserExo2.release(); } catch (Exception ignored) {} duetUserExo2 = null; }
        super.onDestroy();
    }
}
