/*
 * Runs a full-screen capture screen and hands the caller a media file path, a kind and any audio
 * or duet extras through setResult. It binds CameraX to a GL renderer's surface once that renderer
 * reports ready, and to a PreviewView otherwise. A tap takes a photo and a long press records
 * video. Photos, whether shot, picked or returned by the studio, become the original bitmap, which
 * is re-rendered with the chosen morph, wow or AR mask and exported off the main thread. In reel
 * mode without a duet, each recording becomes a segment; segments are later joined and may be
 * baked with the AR mask before finishing. The fields mode, mask, morph, wow, lens, segments and
 * recording are read by almost every path, so a change to one path must keep the others'
 * assumptions intact.
 */
package com.privelor.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.privelor.R;
import com.privelor.api.ApiConfig;
import com.privelor.gl.AuraGLRenderer;
import com.privelor.media.ArFaceOverlayView;
import com.privelor.media.AuraFx;
import com.privelor.media.AuraPlayer;
import com.privelor.media.DrawView;
import com.privelor.media.PassThroughImageView;
import com.privelor.media.VideoTrimUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Caméra personnalisée.
 * Live : masques, vitesse, minuteur, flash, changement de caméra,
 * bouton capture (photo/vidéo). Édition : effets, ajout texte, dessin.
 */
public class SnapCameraActivity extends AppCompatActivity {
  /**
   * Intent extra keys. EXTRA_RESULT always carries an absolute file path, and EXTRA_KIND carries
   * one of "post", "story" or "reel".
   */
  public static final String EXTRA_MODE = "mode";
  public static final String EXTRA_RESULT = "result_path";
  public static final String EXTRA_KIND = "kind";
  
  private static final long LONG_PRESS_MS = 400;

  /**
   * Compared against "post", "story", "reel" and "duet". onCreate replaces it with the intent
   * extra and then defaults it to "story", so a null value never reaches the rest of the class.
   */
  private String mode = "";
  /**
   * Effect state uses "none" as its empty value. A thumb click sets one of mask, morph or wow and
   * resets the others, so at most one of them is active. Every assignment shown sets filter to
   * "none".
   */
  private String mask = "none";
  private int lens = CameraSelector.LENS_FACING_FRONT;
  private String filter = "none";
  private String morph = "none";
  private String wow = "none";

  /**
   * Smoothed average of sampled luma bytes (0–255), or -1 before the first sample.
   * currentLightingState is -1 at first, then 0 for normal, 1 for dark and 2 for bright light.
   * suggestedFilters keeps the last tag set so the effect strip is rebuilt only when that set
   * changes.
   */
  private float sceneLuma = -1f;
  private final java.util.Set<String> suggestedFilters = new java.util.LinkedHashSet<>();
  private int currentLightingState = -1;

  private PreviewView preview;
  private GLSurfaceView glPreview;
  private AuraGLRenderer glRenderer;
  /**
   * Counts deferred bindCamera retries while the GL renderer is not ready. It is capped at 30
   * retries 120 ms apart, roughly 3.6 s, before falling back to PreviewView.
   */
  private int glInitAttempts = 0;

  private ImageView captured;
  private PassThroughImageView maskOverlay;
  private DrawView draw;
  private View filterOverlay, bottomLive, bottomEdit, editTools, fxStrip, btnUndoDraw, btnClearDraw, focusRingView;
  private View captureRingView, btnLiveStartView;
  private TextView caption, countdownView, modeLiveView, zoomIndicatorView;
  private ProgressBar recordProgress;
  private ImageButton btnDuetSplitMode;
  private android.os.Vibrator vibrator;

  /**
   * editing is true between enterEdit and resetLive; the analyzer and onResume read it to leave
   * the camera and overlay alone. torch mirrors the torch state sent to the camera.
   */
  private boolean editing = false, torch = false;
  /**
   * speed is stored with each segment when its recording finalizes. A timerMs of 0 means no time
   * limit: the record timer then uses a 60 s progress span and the segment bar uses a 15 s scale.
   */
  private float speed = 1f;
  private long timerMs = 0;
  /**
   * Multiplied by each pinch factor and reset to 1 on every bind, because a freshly bound camera
   * starts unzoomed.
   */
  private float currentZoomRatio = 1f;

  private long captureDownAt = 0;
  /**
   * Full-resolution source for edit and export. render draws a downscaled copy, while
   * exportOnBackground always uses this full bitmap.
   */
  private Bitmap original;
  /**
   * Both are set together from a catalog track or cleared together. The audio extras are added to
   * results only when the title is non-null.
   */
  private String selectedAudioTitle;
  private String selectedAudioUrl;

  private Camera camera;
  private ProcessCameraProvider provider;
  private ImageCapture imageCapture;
  private androidx.camera.video.VideoCapture<androidx.camera.video.Recorder> videoCapture;
  /**
   * Non-null exactly while a recording is running; the Finalize event clears it. The capture
   * button handlers use it as their "is recording" test.
   */
  private androidx.camera.video.Recording recording;

  private androidx.camera.core.ImageAnalysis imageAnalysis;
  private ExoPlayer duetExoPlayer;
  private ExoPlayer duetExoPlayer2;

  /**
   * main runs camera callbacks on the UI thread. analysisExecutor is one thread shared by frame
   * analysis and photo export, so those two never run at the same time.
   */
  private Executor main, analysisExecutor;
  private Runnable recordTicker;
  private Runnable startCountdownTask;
  private long recordStartAt;
  /**
   * Main-looper handler shared by the start countdown and the record ticker. Each is cancelled by
   * removing its own runnable.
   */
  private final Handler recordTimerHandler = new Handler(Looper.getMainLooper());
  private boolean finishingSession = false;
  /**
   * Most recent recording file. A successful trim replaces it with the trimmed copy.
   */
  private File lastVideo;

  /**
   * Parallel lists: index i holds a segment file and the speed that was current when that segment
   * finalized. finishingAll is set once the user ends the whole session, so a still-running
   * segment's Finalize continues into finalizeAndFinish.
   */
  private final java.util.List<File> segments = new java.util.ArrayList<>();
  private final java.util.List<Float> segmentSpeeds = new java.util.ArrayList<>();
  private LinearLayout segmentProgressLayout;
  private View btnDeleteSegment;
  private boolean finishingAll = false;

  public static final String EXTRA_DUET_OF_ID = "duet_of_id";
  public static final String EXTRA_DUET_VIDEO_URL = "duet_video_url";
  public static final String EXTRA_DUET_AUTHOR = "duet_author";
  public static final String EXTRA_DUET_SPLIT_MODE = "duet_split_mode";

  /**
   * A positive duetOfId marks a duet. It turns off multi-clip recording and adds the duet extras
   * to every result. duetSplitMode cycles vertical → horizontal → grid.
   */
  private long duetOfId = 0;
  private String duetVideoUrl;
  private String duetAuthor;
  private String duetSplitMode = "vertical";
  private View duetOriginalContainer;
  private PlayerView duetOriginalPlayer;
  private View duetDivider;

  private View duetOriginalContainer2, duetGridBottomLeftFrame, duetDividerH;
  private PlayerView duetOriginalPlayer2;
  private TextView tvDuetOriginalBadge;

  private ScaleGestureDetector scaleGestureDetector;
  private GestureDetector tapFocusDetector;

  /**
   * Keys match mask names from AuraFx. buildFx falls back to a default icon and to prettyName for
   * any key missing here.
   */
  private static final Map<String, String> MASK_ICONS = new HashMap<>();
  private static final Map<String, String> MASK_LABELS = new HashMap<>();
  static {
      MASK_ICONS.put("cat", "🐱"); MASK_LABELS.put("cat", "Chat");
      MASK_ICONS.put("sunglasses", "🕶️"); MASK_LABELS.put("sunglasses", "Lunettes");
      MASK_ICONS.put("crown", "👑"); MASK_LABELS.put("crown", "Couronne");
      MASK_ICONS.put("hero", "🦸"); MASK_LABELS.put("hero", "Héros");
      MASK_ICONS.put("party", "🥳"); MASK_LABELS.put("party", "Fête");
      MASK_ICONS.put("halo", "👼"); MASK_LABELS.put("halo", "Halo");
      MASK_ICONS.put("blush", "🌸"); MASK_LABELS.put("blush", "Blush");
      MASK_ICONS.put("heart_eyes", "😍"); MASK_LABELS.put("heart_eyes", "Cœurs");
      MASK_ICONS.put("lashes", "👁️"); MASK_LABELS.put("lashes", "Cils");
      MASK_ICONS.put("lipstick", "💄"); MASK_LABELS.put("lipstick", "Rouge");
      MASK_ICONS.put("clown_nose", "🤡"); MASK_LABELS.put("clown_nose", "Clown");
      MASK_ICONS.put("mustache", "🥸"); MASK_LABELS.put("mustache", "Moustache");
      MASK_ICONS.put("tears", "💧"); MASK_LABELS.put("tears", "Larmes");
      MASK_ICONS.put("glow", "✨"); MASK_LABELS.put("glow", "Éclat");
      MASK_ICONS.put("neon", "⚡"); MASK_LABELS.put("neon", "Néon");
      MASK_ICONS.put("pixel", "🔳"); MASK_LABELS.put("pixel", "Pixel");
  }

  /**
   * Morph icons and labels, looked up the same way as masks. A morph missing here gets the default
   * swirl icon and a prettyName label.
   */
  private static final Map<String, String> MORPH_ICONS = new HashMap<>();
  private static final Map<String, String> MORPH_LABELS = new HashMap<>();
  static {
      MORPH_ICONS.put("bulge", "🔍"); MORPH_LABELS.put("bulge", "Bulge");
      MORPH_ICONS.put("squeeze", "🤏"); MORPH_LABELS.put("squeeze", "Squeeze");
      MORPH_ICONS.put("swirl", "🌀"); MORPH_LABELS.put("swirl", "Swirl");
      MORPH_ICONS.put("stretch", "↔️"); MORPH_LABELS.put("stretch", "Stretch");
      MORPH_ICONS.put("fisheye", "🐟"); MORPH_LABELS.put("fisheye", "Fisheye");
      MORPH_ICONS.put("ripple", "🌊"); MORPH_LABELS.put("ripple", "Vagues");
      MORPH_ICONS.put("twist", "🌪️"); MORPH_LABELS.put("twist", "Twist");
      MORPH_ICONS.put("wave", "〰️"); MORPH_LABELS.put("wave", "Ondulation");
      MORPH_ICONS.put("melt", "🫠"); MORPH_LABELS.put("melt", "Fusion");
      MORPH_ICONS.put("zoom", "🔎"); MORPH_LABELS.put("zoom", "Zoom");
      MORPH_ICONS.put("mirror", "🪞"); MORPH_LABELS.put("mirror", "Miroir");
      MORPH_ICONS.put("mirror4", "🪞"); MORPH_LABELS.put("mirror4", "Miroir 4");
      MORPH_ICONS.put("kaleido", "💠"); MORPH_LABELS.put("kaleido", "Kaléido");
  }

  /**
   * Wow effects shown in the strip, in this order. Unlike masks and morphs, this list is fixed
   * here rather than read from AuraFx.
   */
  private static final String[] REAL_VFX = { "glitch", "vhs", "scanlines", "chroma", "crystal", "ghost", "kaleido" };
  private static final Map<String, String> VFX_ICONS = new HashMap<>();
  private static final Map<String, String> VFX_LABELS = new HashMap<>();
  static {
      VFX_ICONS.put("glitch", "⚡"); VFX_LABELS.put("glitch", "Glitch");
      VFX_ICONS.put("vhs", "📼"); VFX_LABELS.put("vhs", "VHS");
      VFX_ICONS.put("scanlines", "📺"); VFX_LABELS.put("scanlines", "CRT TV");
      VFX_ICONS.put("chroma", "🌈"); VFX_LABELS.put("chroma", "Chroma");
      VFX_ICONS.put("crystal", "💎"); VFX_LABELS.put("crystal", "Crystal");
      VFX_ICONS.put("ghost", "👻"); VFX_LABELS.put("ghost", "Ghost");
      VFX_ICONS.put("kaleido", "💠"); VFX_LABELS.put("kaleido", "Kaléido");
  }

  /**
   * Handles a gallery pick. A video skips editing and finishes at once with a cached copy. An
   * image is decoded into original and opens the edit state.
   */
  private final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), r -> {
        if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
        Uri uri = r.getData().getData(); if (uri == null) return;
        String mime = getContentResolver().getType(uri);
        // A null MIME type falls through to the image branch, where a failed decode just leaves
        // the live camera running.
        if (mime != null && mime.startsWith("video")) {
          File f = copyGallery(uri, ".mp4"); if (f == null) return;
          // reel → "reel", story → "story", and every other mode, including "duet", → "post". This
          // differs from buildResultAndFinish, which maps unknown modes to "reel".
          String k = "reel".equals(mode) ? "reel" : "story".equals(mode) ? "story" : "post";
          Intent o = new Intent(); o.putExtra(EXTRA_RESULT, f.getAbsolutePath()); o.putExtra(EXTRA_KIND, k);
          o.putExtra("effect", "none"); o.putExtra("speed", 1f);
          if (duetOfId > 0) {
            o.putExtra(EXTRA_DUET_OF_ID, duetOfId);
            o.putExtra(EXTRA_DUET_VIDEO_URL, duetVideoUrl);
            o.putExtra(EXTRA_DUET_AUTHOR, duetAuthor);
            o.putExtra(EXTRA_DUET_SPLIT_MODE, duetSplitMode);
          }
          setResult(RESULT_OK, o); finish();
        } else {
          // Any read or decode error is swallowed. enterEdit runs only when a bitmap came back.
          try { InputStream is = getContentResolver().openInputStream(uri); original = BitmapFactory.decodeStream(is);
            if (is != null) is.close(); if (original != null) enterEdit(); } catch (Exception ignored) {}
        }
      });

  /**
   * Decodes the file path returned by MediaStudioActivity into original, so studio output goes
   * through the same edit and export path as a captured photo.
   */
  private final ActivityResultLauncher<Intent> studioLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      r -> {
        if (r.getResultCode() == RESULT_OK && r.getData() != null) {
          String p = r.getData().getStringExtra(EXTRA_RESULT);
          if (p != null && !p.isEmpty()) {
            original = BitmapFactory.decodeFile(p);
            if (original != null) enterEdit();
          }
        }
      });

  /**
   * Order matters here. The renderer's ready listener posts bindCamera to the UI thread, and
   * bindCamera returns early while provider is null, so whichever comes last, renderer readiness
   * or the provider future, does the real binding.
   */
  @Override protected void onCreate(Bundle s) {
    super.onCreate(s); setContentView(R.layout.activity_snap_camera);
    main = ContextCompat.getMainExecutor(this); analysisExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    preview = findViewById(R.id.preview); preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    
    glPreview = findViewById(R.id.glPreview);
    if (glPreview != null) {
        // The renderer is built for a GLES 3 context and draws only when asked, not continuously.
        glPreview.setEGLContextClientVersion(3);
        glRenderer = new AuraGLRenderer(glPreview);
        glRenderer.setOnReadyListener(() -> runOnUiThread(this::bindCamera));
        glPreview.setRenderer(glRenderer);
        glPreview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    
    captured = findViewById(R.id.captured); 
    filterOverlay = findViewById(R.id.filterOverlay);
    maskOverlay = findViewById(R.id.maskOverlay);
    
    // On empêche totalement tous les composants de masques statiques d'intercepter ou de bloquer les DEUX doigts
    if (maskOverlay != null) {
        maskOverlay.setClickable(false);
        maskOverlay.setFocusable(false);
        maskOverlay.setOnTouchListener((v, e) -> false);
    }
    filterOverlay.setOnTouchListener((v, e) -> false);

    // Each pinch event multiplies the ratio and clamps it to the camera's range. For example, 2.0
    // × 1.1 gives 2.2; with a minimum of 1.0, pinching in from 1.0 stays at 1.0. The zoom state is
    // null until the camera is open, so the gesture is ignored then.
    scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (camera == null) return false;
            if (camera.getCameraInfo().getZoomState().getValue() == null) return false;
            float minZoom = camera.getCameraInfo().getZoomState().getValue().getMinZoomRatio();
            float maxZoom = camera.getCameraInfo().getZoomState().getValue().getMaxZoomRatio();
            currentZoomRatio = Math.max(minZoom, Math.min(maxZoom, currentZoomRatio * detector.getScaleFactor()));
            camera.getCameraControl().setZoomRatio(currentZoomRatio);
            showZoomIndicator(currentZoomRatio);
            return true;
        }
    });

    // A single tap focuses and meters at the touch point. A double tap resets zoom to 1x with a
    // haptic tick.
    tapFocusDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            focusAt(e.getX(), e.getY());
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (camera != null) {
                currentZoomRatio = 1.0f;
                camera.getCameraControl().setZoomRatio(currentZoomRatio);
                showZoomIndicator(currentZoomRatio);
                vibrateShort();
            }
            return true;
        }
    });

    // Always returns true so the preview receives the full touch sequence. Both detectors need
    // ACTION_DOWN through ACTION_UP to recognise a pinch or a tap.
    View.OnTouchListener previewTouch = (v, e) -> {
        scaleGestureDetector.onTouchEvent(e);
        tapFocusDetector.onTouchEvent(e);
        return true;
    };
    preview.setOnTouchListener(previewTouch);
    if (glPreview != null) glPreview.setOnTouchListener(previewTouch);

    modeLiveView = findViewById(R.id.modeLive);
    btnLiveStartView = findViewById(R.id.btnLiveStart);
    if (btnLiveStartView != null) {
        btnLiveStartView.setOnClickListener(v -> Toast.makeText(this, "Le live n'est pas encore disponible sur Aura", Toast.LENGTH_SHORT).show());
    }
    if (modeLiveView != null) {
        modeLiveView.setOnClickListener(v -> Toast.makeText(this, "Le live n'est pas encore disponible sur Aura", Toast.LENGTH_SHORT).show());
    }
    
    // The duet check below reads this raw value. The "story" default is applied only later, after
    // the listeners are set.
    mode = getIntent().getStringExtra(EXTRA_MODE); if (mode == null) mode = "";
    
    duetOfId = getIntent().getLongExtra(EXTRA_DUET_OF_ID, 0);
    duetVideoUrl = getIntent().getStringExtra(EXTRA_DUET_VIDEO_URL);
    duetAuthor = getIntent().getStringExtra(EXTRA_DUET_AUTHOR);
    duetOriginalContainer = findViewById(R.id.duetOriginalContainer);
    duetOriginalPlayer = findViewById(R.id.duetOriginalPlayer);
    
    duetOriginalContainer2 = findViewById(R.id.duetOriginalContainer2);
    duetOriginalPlayer2 = findViewById(R.id.duetOriginalPlayer2);
    duetGridBottomLeftFrame = findViewById(R.id.duetGridBottomLeftFrame);
    tvDuetOriginalBadge = findViewById(R.id.tvDuetOriginalBadge);
    duetDivider = findViewById(R.id.duetDivider);
    duetDividerH = findViewById(R.id.duetDividerH);
    btnDuetSplitMode = findViewById(R.id.btnDuetSplitMode);

    // The duet UI appears only when mode is exactly "duet" and a non-empty URL was passed.
    if ("duet".equals(mode) && duetVideoUrl != null && !duetVideoUrl.isEmpty()) {
        setupDuetCameraUi();
    }

    arOverlay = findViewById(R.id.arOverlay);
    bottomLive = findViewById(R.id.bottomLive); bottomEdit = findViewById(R.id.bottomEdit);
    editTools = findViewById(R.id.editTools); fxStrip = findViewById(R.id.fxStrip);
    draw = findViewById(R.id.draw); btnUndoDraw = findViewById(R.id.btnUndoDraw);
    btnClearDraw = findViewById(R.id.btnClearDraw); caption = findViewById(R.id.caption);
    focusRingView = findViewById(R.id.focusRing);
    zoomIndicatorView = findViewById(R.id.tvZoomIndicator);
    countdownView = findViewById(R.id.tvCountdown);
    recordProgress = findViewById(R.id.recordProgress);
    captureRingView = findViewById(R.id.captureRing);
    modeLiveView = findViewById(R.id.modeLive);
    btnLiveStartView = findViewById(R.id.btnLiveStart);
    vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);

    btnDeleteSegment = findViewById(R.id.btnDeleteSegment);
    if (btnDeleteSegment != null) {
        btnDeleteSegment.setOnClickListener(v -> deleteLastSegment());
    }
    segmentProgressLayout = findViewById(R.id.segmentProgressLayout);

    // In the edit state, close returns to the live camera; otherwise it finishes without setting a
    // result.
    findViewById(R.id.btnClose).setOnClickListener(v -> { if (editing) resetLive(); else finish(); });
    // Switching lens clears the torch flag, because the newly bound camera starts with its torch
    // off. Rebinding also updates the GL mirroring for the new lens.
    View.OnClickListener camSwitch = v -> { lens = lens == CameraSelector.LENS_FACING_FRONT ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT; torch = false; bindCamera(); };
    findViewById(R.id.btnFlip).setOnClickListener(camSwitch);
    View flipBottom = findViewById(R.id.btnFlipBottom);
    if (flipBottom != null) flipBottom.setOnClickListener(camSwitch);

    findViewById(R.id.btnFlash).setOnClickListener(v -> toggleFlash());
    View btnGallery = findViewById(R.id.btnGallery);
    if (btnGallery != null) {
        // Reel mode accepts only videos. Other modes accept images or videos through
        // EXTRA_MIME_TYPES on top of the broad type.
        btnGallery.setOnClickListener(v -> {
          Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE);
          i.setType("reel".equals(mode) ? "video/*" : "*/*");
          if (!"reel".equals(mode)) i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
          galleryLauncher.launch(Intent.createChooser(i, "Média"));
        });
    }

    View tabPost = findViewById(R.id.modePost);
    View tabStory = findViewById(R.id.modeStory);
    View tabReel = findViewById(R.id.modeReel);
    if (tabPost != null) tabPost.setOnClickListener(v -> setShootMode("post"));
    if (tabStory != null) tabStory.setOnClickListener(v -> setShootMode("story"));
    if (tabReel != null) tabReel.setOnClickListener(v -> setShootMode("reel"));
    if (mode == null || mode.isEmpty()) mode = "story";

    findViewById(R.id.btnText).setOnClickListener(v -> askText());
    // Toggles the drawing layer and its undo and clear buttons together. The colour is reset to
    // white each time the toggle runs.
    findViewById(R.id.btnDraw).setOnClickListener(v -> { boolean on = draw.getVisibility() != View.VISIBLE; draw.setVisibility(on ? View.VISIBLE : View.GONE); draw.setColor(0xFFFFFFFF);
        if (btnUndoDraw != null) btnUndoDraw.setVisibility(on ? View.VISIBLE : View.GONE);
        if (btnClearDraw != null) btnClearDraw.setVisibility(on ? View.VISIBLE : View.GONE); });
    if (btnUndoDraw != null) btnUndoDraw.setOnClickListener(v -> draw.undo());
    if (btnClearDraw != null) btnClearDraw.setOnClickListener(v -> draw.clear());

    View btnStickers = findViewById(R.id.btnStickers);
    if (btnStickers != null) btnStickers.setOnClickListener(v -> showStickerPicker());

    View.OnClickListener musicClickListener = v -> showMusicCatalogPicker();
    View btnMusic = findViewById(R.id.btnMusic);
    if (btnMusic != null) btnMusic.setOnClickListener(musicClickListener);
    View btnTopMixer = findViewById(R.id.btnTopMixer);
    if (btnTopMixer != null) btnTopMixer.setOnClickListener(musicClickListener);
    View btnAudioMixer = findViewById(R.id.btnAudioMixer);
    if (btnAudioMixer != null) btnAudioMixer.setOnClickListener(musicClickListener);

    View btnTrim = findViewById(R.id.btnTrim);
    if (btnTrim != null) btnTrim.setOnClickListener(v -> showTrimDialog());

    findViewById(R.id.btnFx).setOnClickListener(v -> applyLook());
    View btnStudio = findViewById(R.id.btnStudio);
    if (btnStudio != null) btnStudio.setOnClickListener(v -> openStudio());
    findViewById(R.id.btnStory).setOnClickListener(v -> export("story"));
    findViewById(R.id.btnFeed).setOnClickListener(v -> export("post"));
    View btnReel = findViewById(R.id.btnReel);
    if (btnReel != null) btnReel.setOnClickListener(v -> export("reel"));

    applyModeUi();

    // Tap, long press and raw touch share the capture button. The touch listener returns false
    // while idle so click and long click still fire. Once recording, a release ends the segment or
    // the recording and returns true, which consumes the ACTION_UP so it is not also delivered as
    // a tap to onCaptureTap.
    View cap = findViewById(R.id.btnCapture);
    cap.setOnClickListener(v -> onCaptureTap());
    cap.setOnLongClickListener(v -> { startRec(); return true; });
    cap.setOnTouchListener((v, e) -> {
      if (recording == null) return false;
      if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
          if (isMultiClipEnabled()) {
              endCurrentSegment();
          } else {
              stopRec();
          }
          return true;
      }
      return false;
    });

    // Camera and microphone are requested together, but hasPerms checks only the camera. Recording
    // without the audio permission still works, just without sound.
    buildFx(); if (hasPerms()) startCamera(); else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 9);
  }

  /**
   * Stops any running recording so its Finalize event fires, then unbinds every use case. In
   * multi-clip mode stopRec routes to finishAllSegments, so pausing during a reel segment ends the
   * whole session once that segment finalizes.
   */
  @Override protected void onPause() { 
    super.onPause(); 
    if (glPreview != null) glPreview.onPause(); 
    cancelStartCountdown(); 
    if (recording != null) stopRec(); 
    disarmRecordTimer(); 
    if (provider != null) provider.unbindAll(); 
  }

  /**
   * Rebinds only in the live state and only after startCamera has obtained the provider; the first
   * bind comes from startCamera itself.
   */
  @Override protected void onResume() { 
    super.onResume(); 
    if (glPreview != null) glPreview.onResume(); 
    if (!editing && hasPerms() && provider != null) bindCamera(); 
  }
  private boolean hasPerms() { return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED; }

  /**
   * The provider future's listener runs on the main executor. A failure is swallowed and leaves
   * provider null, so every later bindCamera call returns immediately.
   */
  private void startCamera() { ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this); f.addListener(() -> { try { provider = f.get(); bindCamera(); } catch (Exception ignored) {} }, main); }

  /**
   * Builds fresh Preview, ImageCapture, VideoCapture and ImageAnalysis use cases on every call and
   * unbinds everything before binding. The lens, the mirroring and the analyzer's frontFacing flag
   * therefore always match the current lens field.
   */
  private void bindCamera() {
    if (provider == null) return;
    Preview p = new Preview.Builder().build();

    // GL path: the frames are mirrored for the front lens, the current filter and wow preset are
    // applied, and the renderer's surface provider receives them.
    if (glRenderer != null && glRenderer.isReady()) {
        glInitAttempts = 0;
        if (glPreview != null && glPreview.getVisibility() != View.VISIBLE) {
            glPreview.setVisibility(View.VISIBLE);
        }
        preview.setVisibility(View.INVISIBLE);

        glRenderer.setMirrorX(lens == CameraSelector.LENS_FACING_FRONT);
        glRenderer.setEffectPreset(filter, wow);
        p.setSurfaceProvider(glRenderer.getSurfaceProvider());
    } else {
        // While a renderer exists but is not ready, the bind is retried later instead of falling
        // back. The counter is reset only after a successful GL bind, so once 30 retries are used,
        // later binds go straight to PreviewView until the renderer is ready.
        if (glRenderer != null && glInitAttempts < 30) {
            glInitAttempts++;
            new Handler(Looper.getMainLooper()).postDelayed(this::bindCamera, 120);
            return;
        }
        if (glPreview != null) {
            glPreview.setVisibility(View.GONE);
        }
        if (glPreview != null) {
            glPreview.setVisibility(View.INVISIBLE);
        }
        preview.setVisibility(View.VISIBLE);
        p.setSurfaceProvider(preview.getSurfaceProvider());
    }

    // Photos favour speed over quality, and video is recorded at SD quality.
    imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
    Recorder rec = new Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.SD)).build();
    videoCapture = androidx.camera.video.VideoCapture.withOutput(rec);
    // Captured as a final so each binding's analyzer mirrors face positions for the lens it was
    // built with.
    final boolean frontFacing = lens == CameraSelector.LENS_FACING_FRONT;
    
    // With KEEP_ONLY_LATEST, frames that arrive while the previous one is still open are dropped
    // rather than queued.
    imageAnalysis = new androidx.camera.core.ImageAnalysis.Builder().setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
    // Every frame is first passed to luma sampling. Each ImageProxy must be closed exactly once on
    // every branch, or CameraX stops delivering frames. Without a face mask, or while editing, the
    // overlay is cleared and the frame closed at once.
    imageAnalysis.setAnalyzer(analysisExecutor, imageProxy -> {
        sampleSceneLuma(imageProxy);
        if ("none".equals(mask) || editing) {
            runOnUiThread(() -> {
                if (arOverlay != null) { arOverlay.setMask("none"); arOverlay.updateFaces(java.util.Collections.emptyList(), 1, 1, frontFacing); }
            });
            imageProxy.close();
            return;
        }
        android.media.Image image = imageProxy.getImage();
        if (image != null) {
            int rotation = imageProxy.getImageInfo().getRotationDegrees();
            com.google.mlkit.vision.common.InputImage inputImage = com.google.mlkit.vision.common.InputImage.fromMediaImage(image, rotation);
            int faceImageWidth = image.getWidth();
            int faceImageHeight = image.getHeight();
            // Face coordinates are reported in the upright image, so width and height are swapped
            // for 90° and 270°. For example, a 640×480 buffer at 90° maps to 480×640.
            if (rotation == 90 || rotation == 270) {
                int temp = faceImageWidth; 
                faceImageWidth = faceImageHeight; 
                faceImageHeight = temp;
            }
            final int finalWidth = faceImageWidth;
            final int finalHeight = faceImageHeight;
            // The frame is closed only in the detection callback, because the InputImage wraps the
            // frame's media image. This also means no new frame arrives until detection finishes.
            final androidx.camera.core.ImageProxy proxyToClose = imageProxy;
            AuraFx.detectFacesAsync(inputImage, faces -> {
                runOnUiThread(() -> {
                    if (arOverlay != null) {
                        arOverlay.setMask(mask);
                        arOverlay.updateFaces(faces, finalWidth, finalHeight, frontFacing);
                    }
                });
                proxyToClose.close();
            });
        } else {
            imageProxy.close();
        }
    });

    // If the full set of use cases cannot be bound, video is dropped first and then analysis. A
    // final failure is swallowed.
    CameraSelector sel = new CameraSelector.Builder().requireLensFacing(lens).build();
    provider.unbindAll();
    try { 
        camera = provider.bindToLifecycle(this, sel, p, imageCapture, imageAnalysis, videoCapture); 
    } catch (Exception e) { 
        try { 
            camera = provider.bindToLifecycle(this, sel, p, imageCapture, imageAnalysis); 
        } catch (Exception ex) { 
            try { 
                camera = provider.bindToLifecycle(this, sel, p, imageCapture); 
            } catch (Exception ignored) {} 
        } 
    }
    currentZoomRatio = 1.0f;
  }

  /**
   * Converts view coordinates through the visible preview's metering point factory and runs autofocus plus
   * auto-exposure. The action cancels itself after 3 s. The ring is centred on the touch, stays
   * for 600 ms, fades over 300 ms and is then hidden.
   */
  private void focusAt(float x, float y) {
      if (camera == null) return;
      MeteringPointFactory factory = preview.getVisibility() != View.VISIBLE && glPreview != null && glPreview.getDisplay() != null
          ? new androidx.camera.core.DisplayOrientedMeteringPointFactory(glPreview.getDisplay(), camera.getCameraInfo(), glPreview.getWidth(), glPreview.getHeight())
          : preview.getMeteringPointFactory();
      MeteringPoint point = factory.createPoint(x, y);
      FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
          .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
      try { camera.getCameraControl().startFocusAndMetering(action); } catch (Exception ignored) {}
      
      if (focusRingView != null) {
          focusRingView.setX(x - focusRingView.getWidth() / 2f);
          focusRingView.setY(y - focusRingView.getHeight() / 2f);
          focusRingView.setAlpha(1f);
          focusRingView.setVisibility(View.VISIBLE);
          focusRingView.animate().alpha(0f).setStartDelay(600).setDuration(300).withEndAction(() -> focusRingView.setVisibility(View.GONE)).start();
      }
  }

  /**
   * Shows one decimal, so 2.345 appears as "2.3x". The running fade is cancelled first, so
   * continuous pinching keeps the label visible instead of letting an older fade hide it.
   */
  private void showZoomIndicator(float ratio) {
      if (zoomIndicatorView == null) return;
      zoomIndicatorView.setText(String.format(Locale.getDefault(), "%.1fx", ratio));
      zoomIndicatorView.setVisibility(View.VISIBLE);
      zoomIndicatorView.animate().cancel();
      zoomIndicatorView.setAlpha(1f);
      zoomIndicatorView.animate().alpha(0f).setStartDelay(800).setDuration(300).withEndAction(() -> zoomIndicatorView.setVisibility(View.GONE)).start();
  }

  /**
   * A 20 ms pulse, using VibrationEffect from API 26 and the legacy call on older versions.
   * Devices without a vibrator are skipped.
   */
  private void vibrateShort() {
      if (vibrator == null || !vibrator.hasVibrator()) return;
      try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              vibrator.vibrate(android.os.VibrationEffect.createOneShot(20, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
          } else {
              vibrator.vibrate(20);
          }
      } catch (Exception ignored) {}
  }

  /**
   * Alpha pulse of 1 → 0.4 → 1 every 900 ms that repeats until stopCaptureRingPulse cancels it and
   * restores full alpha.
   */
  private android.animation.ObjectAnimator captureRingAnimator;

  private void startCaptureRingPulse() {
      if (captureRingView == null) return;
      captureRingAnimator = android.animation.ObjectAnimator.ofFloat(captureRingView, "alpha", 1f, 0.4f, 1f);
      captureRingAnimator.setDuration(900);
      captureRingAnimator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
      captureRingAnimator.start();
  }

  private void stopCaptureRingPulse() {
      if (captureRingAnimator != null) {
          captureRingAnimator.cancel();
          captureRingAnimator = null;
      }
      if (captureRingView != null) {
          captureRingView.setAlpha(1f);
      }
  }

  private void takePhoto() {
    takePhotoImmediate();
  }

  /**
   * Writes a timestamped JPEG to the cache dir, with its callback on the main executor. On success
   * the file is decoded with its EXIF rotation applied before entering the edit state.
   */
  private void takePhotoImmediate() {
    if (imageCapture == null) return;
    vibrateShort();
    final File f = new File(getCacheDir(), "snap_" + System.currentTimeMillis() + ".jpg");
    ImageCapture.OutputFileOptions opt = new ImageCapture.OutputFileOptions.Builder(f).build();
    imageCapture.takePicture(opt, main, new ImageCapture.OnImageSavedCallback() {
      @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults r) { 
          original = loadBitmapWithExifRotation(f.getAbsolutePath()); 
          enterEdit(); 
      }
      @Override public void onError(@NonNull ImageCaptureException e) { Toast.makeText(SnapCameraActivity.this, "Capture impossible", Toast.LENGTH_SHORT).show(); }
    });
  }

  /**
   * BitmapFactory ignores the EXIF orientation tag, so the rotation it names is applied here. For
   * example, ROTATE_90 turns a 4000×3000 decode into 3000×4000, and the unrotated bitmap is
   * recycled. Mirrored orientations are not handled and keep an angle of 0. Any EXIF error falls
   * back to a plain decode.
   */
  private Bitmap loadBitmapWithExifRotation(String path) {
      try {
          Bitmap bitmap = BitmapFactory.decodeFile(path);
          if (bitmap == null) return null;
          
          androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
          int orientation = exif.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);
          
          int rotationAngle = 0;
          if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
          else if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
          else if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

          if (rotationAngle != 0) {
              Matrix matrix = new Matrix();
              matrix.postRotate(rotationAngle);
              Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
              bitmap.recycle();
              return rotated;
          }
          return bitmap;
      } catch (Exception e) {
          return BitmapFactory.decodeFile(path);
      }
  }

  /**
   * Segmented recording is on only for reel mode outside a duet. Duets and other modes record one
   * clip and finish at once.
   */
  private boolean isMultiClipEnabled() {
      return "reel".equals(mode) && duetOfId <= 0;
  }

  /**
   * In multi-clip mode a tap ends a running segment, finishes when segments exist, or starts the
   * first one. Otherwise a tap stops a running recording or takes a photo.
   */
  private void onCaptureTap() { 
      boolean multiClipMode = isMultiClipEnabled();
      if (multiClipMode) {
          if (recording != null) {
              endCurrentSegment();
          } else if (!segments.isEmpty()) {
              finalizeAndFinish();
          } else {
              startRec(); 
          }
          return; 
      }
      if (recording != null) stopRec(); 
      else takePhoto(); 
  }
  /**
   * Ignored while recording or when no video use case exists. Only the first segment gets the
   * 3-2-1 countdown; later segments start immediately so clips join without a pause.
   */
  private void startRec() { if (recording != null || videoCapture == null) return; if (!segments.isEmpty()) { startRecImmediate(); } else { startCountdownThenRecord(); } }

  /**
   * Without a countdown view, recording starts directly. Otherwise each tick is 700 ms apart: "3"
   * appears at 0.7 s, "2" at 1.4 s, "1" at 2.1 s, and recording starts at 2.8 s.
   */
  private void startCountdownThenRecord() {
    if (countdownView == null) {
        startRecImmediate();
        return;
    }
    cancelStartCountdown();
    countdownView.setVisibility(View.VISIBLE);
    startCountdownTask = new Runnable() {
        // The counter lives in each new Runnable, so a cancelled and restarted countdown begins
        // again at 3.
        private int n = 3;
        @Override
        public void run() {
            if (n <= 0) {
                countdownView.setVisibility(View.GONE);
                startCountdownTask = null;
                startRecImmediate();
            } else {
                countdownView.setText(String.valueOf(n));
                vibrateShort();
                n--;
                recordTimerHandler.postDelayed(this, 700);
            }
        }
    };
    recordTimerHandler.postDelayed(startCountdownTask, 700);
  }

  private void cancelStartCountdown() {
    if (startCountdownTask != null) {
        recordTimerHandler.removeCallbacks(startCountdownTask);
        startCountdownTask = null;
    }
    if (countdownView != null) countdownView.setVisibility(View.GONE);
  }

  /**
   * The progress bar spans timerMs, or 60 s when no limit is set, and the ticker updates it every
   * 100 ms. Only a set timer stops recording automatically; without one the bar simply fills.
   */
  private void armRecordTimer() {
    disarmRecordTimer();
    final long totalMs = timerMs > 0 ? timerMs : 60_000;
    if (recordProgress != null) { 
      recordProgress.setMax((int) totalMs);
      recordProgress.setProgress(0); 
      recordProgress.setVisibility(View.VISIBLE); 
    }
    final long startAt = System.currentTimeMillis();
    final long endAt = startAt + (timerMs > 0 ? timerMs : 60_000);
    recordTicker = new Runnable() { @Override public void run() {
      long now = System.currentTimeMillis();
      long remaining = endAt - now;
      
      if (timerMs > 0 && remaining <= 0) {
        if (countdownView != null) countdownView.setVisibility(View.GONE);
        stopRec(); 
        return;
      }
      
      if (recordProgress != null) recordProgress.setProgress((int) (now - startAt));
      
      if (countdownView != null && timerMs > 0) {
        countdownView.setVisibility(View.VISIBLE);
        // Rounds up so the last second reads 1, never 0. For example, 2350 ms left shows "3" and
        // 999 ms shows "1".
        long sec = (remaining / 1000) + 1;
        countdownView.setText(String.valueOf(sec));
      }
      
      recordTimerHandler.postDelayed(this, 100);
    } };
    recordTimerHandler.post(recordTicker);
  }

  private void disarmRecordTimer() {
    if (recordTicker != null) { recordTimerHandler.removeCallbacks(recordTicker); recordTicker = null; }
    if (countdownView != null) countdownView.setVisibility(View.GONE);
    if (recordProgress != null) recordProgress.setVisibility(View.GONE);
  }

  /**
   * Records to the app's external Movies dir, or to the cache dir when that is unavailable. Audio
   * is enabled only when the microphone permission is granted.
   */
  private void startRecImmediate() {
    if (videoCapture == null || recording != null) return;
    File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES); if (dir == null) dir = getCacheDir();
    lastVideo = new File(dir, "snap_" + System.currentTimeMillis() + ".mp4");
    PendingRecording pr = videoCapture.getOutput().prepareRecording(this, new FileOutputOptions.Builder(lastVideo).build());
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) pr = pr.withAudioEnabled();
    
    // Only Finalize is handled, on the main executor. recording is cleared first so the handlers
    // that follow see the recorder as idle, and the duet players pause alongside it.
    recording = pr.start(main, event -> {
        if (!(event instanceof VideoRecordEvent.Finalize)) return;
        recording = null;
        if (duetExoPlayer != null) duetExoPlayer.pause();
        if (duetExoPlayer2 != null) duetExoPlayer2.pause();
        
        // Only a non-empty file counts. In multi-clip mode the file and the current speed are
        // appended, so a speed change during a segment applies to that segment.
        if (lastVideo != null && lastVideo.exists() && lastVideo.length() > 0) {
            if (isMultiClipEnabled()) {
                segments.add(lastVideo);
                segmentSpeeds.add(speed);
                runOnUiThread(this::updateSegmentProgressUi);
                
                if (finishingAll) {
                    vibrateShort();
                    finalizeAndFinish();
                } else {
                    findViewById(R.id.btnCapture).setBackgroundResource(R.drawable.bg_capture_dot);
                    stopCaptureRingPulse();
                    disarmRecordTimer();
                    int sz = segments.size();
                    Toast.makeText(this, "Segment " + sz + " enregistré — maintiens pour le suivant, tap pour terminer", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Single-clip modes finish right away with the recorded file.
                buildResultAndFinish(lastVideo.getAbsolutePath());
            }
        } else {
            Toast.makeText(this, "Vidéo vide", Toast.LENGTH_SHORT).show();
            // An empty last clip after the user ended the session still finishes with the earlier
            // segments.
            if (isMultiClipEnabled() && finishingAll && !segments.isEmpty()) {
                finalizeAndFinish();
            }
        }
    });

    // The duet originals restart from 0 so they line up with the start of the recording.
    if (duetExoPlayer != null) { duetExoPlayer.seekTo(0); duetExoPlayer.play(); }
    if (duetExoPlayer2 != null) { duetExoPlayer2.seekTo(0); duetExoPlayer2.play(); }
    findViewById(R.id.btnCapture).setBackgroundResource(R.drawable.bg_capture_rec);
    vibrateShort();
    startCaptureRingPulse();
    armRecordTimer();
  }

  /**
   * Only asks the recorder to stop; the segment is stored when the Finalize event arrives.
   */
  private void endCurrentSegment() {
      vibrateShort();
      if (recording != null) {
          recording.stop();
      }
  }

  /**
   * Drops the newest segment from both lists and deletes its file. The length check keeps the
   * speed list from going out of range if it ever holds fewer entries.
   */
  private void deleteLastSegment() {
      if (segments.isEmpty()) return;
      
      int lastIdx = segments.size() - 1;
      File fileToDelete = segments.remove(lastIdx);
      if (lastIdx < segmentSpeeds.size()) {
          segmentSpeeds.remove(lastIdx);
      }
      
      if (fileToDelete != null && fileToDelete.exists()) {
          try { fileToDelete.delete(); } catch (Exception ignored) {}
      }
      
      updateSegmentProgressUi();
      vibrateShort();
      Toast.makeText(this, "Dernier extrait supprimé (⌫)", Toast.LENGTH_SHORT).show();
  }

  /**
   * Rebuilds one bar per segment. Each bar's weight is its duration over timerMs, or 15 s without
   * a limit, with a floor of 0.01; a 4500 ms clip without a limit gets 0.3.
   */
  private void updateSegmentProgressUi() {
      if (segmentProgressLayout == null) return;
      segmentProgressLayout.removeAllViews();
      
      if (segments.isEmpty()) {
          if (btnDeleteSegment != null) btnDeleteSegment.setVisibility(View.GONE);
          return;
      }
      
      if (btnDeleteSegment != null) btnDeleteSegment.setVisibility(View.VISIBLE);
      
      long maxTotalMs = timerMs > 0 ? timerMs : 15000;
      
      for (int i = 0; i < segments.size(); i++) {
          File seg = segments.get(i);
          long dur = getMediaDurationMs(seg);
          float weight = Math.max(0.01f, (float) dur / maxTotalMs);
          
          View segmentView = new View(this);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
          lp.rightMargin = dp(2);
          segmentView.setLayoutParams(lp);
          segmentView.setBackgroundColor(0xFF00E5FF);
          segmentProgressLayout.addView(segmentView);
      }
  }

  /**
   * Reads the container's duration and returns 1000 ms when the file is missing, the key is absent
   * or reading fails.
   */
  private long getMediaDurationMs(File file) {
      if (file == null || !file.exists()) return 1000;
      try {
          android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
          mmr.setDataSource(file.getAbsolutePath());
          String duration = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
          mmr.release();
          return duration != null ? Long.parseLong(duration) : 1000;
      } catch (Exception e) {
          return 1000;
      }
  }

  /**
   * Marks the session as ending. A running segment is stopped and its Finalize event continues
   * into finalizeAndFinish; otherwise stored segments are finalized now.
   */
  private void finishAllSegments() {
      finishingAll = true;
      if (recording != null) {
          recording.stop();
      } else if (!segments.isEmpty()) {
          finalizeAndFinish();
      } else {
          Toast.makeText(this, "Aucun segment enregistré", Toast.LENGTH_SHORT).show();
      }
  }

  /**
   * A single segment at normal speed goes straight to the mask step. Several segments, or one at
   * another speed such as 2x, are first joined through VideoBaker with their speeds. A "none" mask
   * then finishes with the file as it is.
   */
  private void finalizeAndFinish() {
      if (segments.isEmpty()) {
          Toast.makeText(this, "Aucun segment enregistré", Toast.LENGTH_SHORT).show();
          return;
      }
      
      if (finishingSession) return;
      finishingSession = true;
      boolean needsConcat = segments.size() > 1 || anySegmentSped();
      if (!needsConcat) {
          File single = segments.get(0);
          maybeBakeArMaskAndFinish(single);
          return;
      }

      if (countdownView != null) {
          countdownView.setVisibility(View.VISIBLE);
          countdownView.setText("Assemblage…");
      }
      
      // Progress updates are posted to the UI thread, while onReady updates the views and
      // continues to the mask step directly.
      com.privelor.media.VideoBaker.concat(this, segments, segmentSpeeds, new com.privelor.media.VideoBaker.Callback() {
          @Override
          public void onReady(File output) {
              if (countdownView != null) countdownView.setVisibility(View.GONE);
              maybeBakeArMaskAndFinish(output);
          }

          @Override
          public void onProgress(int percent) {
              runOnUiThread(() -> {
                  if (countdownView != null) {
                      countdownView.setText("Assemblage… " + percent + "%");
                  }
              });
          }
      });
  }

  /**
   * Uses a 0.01 tolerance, so 1.005 counts as normal speed while 0.5 or 2 do not.
   */
  private boolean anySegmentSped() {
      for (Float s : segmentSpeeds) {
          if (s != null && Math.abs(s - 1f) > 0.01f) return true;
      }
      return false;
  }

  /**
   * Frame masks and "none" finish with the file unchanged. A face mask is baked into the video
   * through ArMaskBaker, with the current lens passed along, before finishing.
   */
  private void maybeBakeArMaskAndFinish(File video) {
      final String arMask = arMaskValue();
      if ("none".equals(arMask)) {
          buildResultAndFinish(video.getAbsolutePath());
          return;
      }
      if (countdownView != null) {
          countdownView.setVisibility(View.VISIBLE);
          countdownView.setText("🎭 Masque AR…");
      }
      boolean frontFacing = lens == CameraSelector.LENS_FACING_FRONT;
      com.privelor.media.ArMaskBaker.bake(this, video, arMask, frontFacing, new com.privelor.media.ArMaskBaker.Callback() {
          @Override public void onProgress(int percent) {
              runOnUiThread(() -> {
                  if (countdownView != null) countdownView.setText("🎭 Masque AR… " + percent + "%");
              });
          }
          @Override public void onReady(File output) {
              if (countdownView != null) countdownView.setVisibility(View.GONE);
              buildResultAndFinish(output.getAbsolutePath());
          }
      });
  }

  /**
   * post → "post", story → "story", and any other mode, including "duet", → "reel". The effect and
   * speed extras are always "none" and 1 here.
   */
  private void buildResultAndFinish(String mediaPath) {
      String k = "post".equals(mode) ? "post" : "story".equals(mode) ? "story" : "reel";
      Intent o = new Intent(); 
      o.putExtra(EXTRA_RESULT, mediaPath); 
      o.putExtra(EXTRA_KIND, k); 
      o.putExtra("effect", "none"); 
      o.putExtra("speed", 1f);
      if (selectedAudioTitle != null) {
          o.putExtra("audio_title", selectedAudioTitle);
          o.putExtra("audio_url", selectedAudioUrl);
      }
      if (duetOfId > 0) {
        o.putExtra(EXTRA_DUET_OF_ID, duetOfId);
        o.putExtra(EXTRA_DUET_VIDEO_URL, duetVideoUrl);
        o.putExtra(EXTRA_DUET_AUTHOR, duetAuthor);
        o.putExtra(EXTRA_DUET_SPLIT_MODE, duetSplitMode);
      }
      setResult(RESULT_OK, o);
      finish();
  }

  /**
   * In multi-clip mode this ends the whole session, so a timer expiring during a reel segment
   * finishes the reel. Otherwise it pauses the duet players, stops the ticker and recording, and
   * restores the capture button.
   */
  private void stopRec() {
    if (isMultiClipEnabled()) {
        finishAllSegments();
        return;
    }
    if (duetExoPlayer != null) duetExoPlayer.pause();
    if (duetExoPlayer2 != null) duetExoPlayer2.pause();
    disarmRecordTimer();
    if (recording != null) recording.stop();
    findViewById(R.id.btnCapture).setBackgroundResource(R.drawable.bg_capture_dot);
    stopCaptureRingPulse();
  }

  /**
   * Unbinding the camera stops the analyzer and recorder while editing. The captured view and edit
   * controls replace the live ones before the first render.
   */
  private void enterEdit() {
    editing = true; 
    if (provider != null) provider.unbindAll();
    preview.setVisibility(View.GONE); 
    if (glPreview != null) glPreview.setVisibility(View.GONE);
    captured.setVisibility(View.VISIBLE); 
    bottomLive.setVisibility(View.GONE); 
    bottomEdit.setVisibility(View.VISIBLE); 
    editTools.setVisibility(View.VISIBLE); 
    fxStrip.setVisibility(View.VISIBLE);
    render();
  }

  /**
   * Discards the edit bitmap and segment bookkeeping, restores whichever preview surface is usable
   * and rebinds the camera. Segment files are left on disk.
   */
  private void resetLive() { 
    editing = false; 
    original = null; 
    segments.clear();
    segmentSpeeds.clear();
    finishingAll = false;
    captured.setVisibility(View.GONE); 
    preview.setVisibility(View.VISIBLE); 
    if (glRenderer != null && glRenderer.isReady() && glPreview != null) {
        glPreview.setVisibility(View.VISIBLE); 
        preview.setVisibility(View.INVISIBLE); 
    }
    bindCamera(); 
    bottomLive.setVisibility(View.VISIBLE); 
    bottomEdit.setVisibility(View.GONE); 
    editTools.setVisibility(View.GONE); 
    fxStrip.setVisibility(View.VISIBLE); 
    draw.setVisibility(View.GONE); 
    if (btnUndoDraw != null) btnUndoDraw.setVisibility(View.GONE); 
    if (btnClearDraw != null) btnClearDraw.setVisibility(View.GONE); 
    caption.setVisibility(View.GONE); caption.setText(""); 
  }

  /**
   * These four masks are full-frame drawables (see maskRes) rather than face-tracked masks.
   */
  private boolean isFrameOverlay(String m) {
    return "film".equals(m) || "neon".equals(m) || "heart".equals(m) || "vignette".equals(m);
  }

  // Masques visage rendus en vue live par le calque ML Kit (AR)
  private String arMaskValue() {
    // Maps frame masks to "none" so face-based paths (rendering, baking, the AR badge) skip them.
    return isFrameOverlay(mask) ? "none" : mask;
  }

  // Capture statique (original) : applique un prévisionnel visuel du masque AR
  private void render() {
    // Downscales the longest side to 720 for display only. For example, 4000×3000 gives k = 0.18
    // and a 720×540 preview, while smaller images are used as they are. The effect is rendered
    // again on every call.
    if (original == null) return;
    int w = original.getWidth(), h = original.getHeight();
    float k = 720f / Math.max(w, h);
    Bitmap src = k < 1 ? Bitmap.createScaledBitmap(original, Math.round(w * k), Math.round(h * k), true) : original;
    captured.setImageBitmap(AuraFx.apply(src, "none", morph, wow, arMaskValue(), "none"));
    applyLook();
  }

  private void setShootMode(String m) {
    mode = m;
    applyModeUi();
  }

  /**
   * The active tab is drawn in full white and the others in a dimmer white. Only the export button
   * that matches the mode is shown; the visibility step is skipped when the story or feed button
   * is missing from the layout.
   */
  private void applyModeUi() {
    int on = 0xFFFFFFFF, off = 0x88FFFFFF;
    TextView tabPost = findViewById(R.id.modePost);
    TextView tabStory = findViewById(R.id.modeStory);
    TextView tabReel = findViewById(R.id.modeReel);
    if (tabPost != null) tabPost.setTextColor("post".equals(mode) ? on : off);
    if (tabStory != null) tabStory.setTextColor("story".equals(mode) ? on : off);
    if (tabReel != null) tabReel.setTextColor("reel".equals(mode) ? on : off);

    View btnStory = findViewById(R.id.btnStory);
    View btnFeed = findViewById(R.id.btnFeed);
    View btnReel = findViewById(R.id.btnReel);
    if (btnStory == null || btnFeed == null) return;
    if ("reel".equals(mode)) {
      btnStory.setVisibility(View.GONE);
      btnFeed.setVisibility(View.GONE);
      if (btnReel != null) btnReel.setVisibility(View.VISIBLE);
    } else if ("story".equals(mode)) {
      btnStory.setVisibility(View.VISIBLE);
      btnFeed.setVisibility(View.GONE);
      if (btnReel != null) btnReel.setVisibility(View.GONE);
    } else {
      btnStory.setVisibility(View.GONE);
      btnFeed.setVisibility(View.VISIBLE);
      if (btnReel != null) btnReel.setVisibility(View.GONE);
    }
  }

  /**
   * Controls the continuous torch, not the photo flash mode. Cameras without a flash unit get a
   * toast instead.
   */
  private void toggleFlash() { if (camera != null && camera.getCameraInfo().hasFlashUnit()) { torch = !torch; camera.getCameraControl().enableTorch(torch); } else Toast.makeText(this, "Flash non disponible", Toast.LENGTH_SHORT).show(); }
  
  /**
   * Reel mode opens the studio as "post". Other modes pass through unchanged.
   */
  private void openStudio() {
      String studioMode = "reel".equals(mode) ? "post" : "story".equals(mode) ? "story" : mode;
      Intent i = new Intent(this, MediaStudioActivity.class);
      i.putExtra("mode", studioMode);
      studioLauncher.launch(i);
  }

  /**
   * Resets the static look on every call: no tint, no mask image, and the film bars and frame
   * hidden.
   */
  private void applyLook() {
      if (filterOverlay != null) filterOverlay.setBackgroundColor(Color.TRANSPARENT);
      if (maskOverlay != null) maskOverlay.setImageDrawable(null);

      View maskFilmTop = findViewById(R.id.maskFilmTop);
      View maskFilmBottom = findViewById(R.id.maskFilmBottom);
      View maskFrame = findViewById(R.id.maskFrame);
      if (maskFilmTop != null) maskFilmTop.setVisibility(View.GONE);
      if (maskFilmBottom != null) maskFilmBottom.setVisibility(View.GONE);
      if (maskFrame != null) maskFrame.setVisibility(View.GONE);
  }

  /**
   * Returns the drawable for a frame mask, or 0 for any other mask. Export uses it to stretch the
   * frame over the whole picture.
   */
  private int maskRes() { switch (mask) { case "film": return R.drawable.mask_film; case "neon": return R.drawable.mask_neon; case "heart": return R.drawable.mask_heart; case "vignette": return R.drawable.mask_vignette; default: return 0; } }

  /**
   * Reels can only be filmed, not exported from a photo. Without a bitmap this does nothing, and
   * the work runs on the analysis thread.
   */
  private void export(String k) {
    if ("reel".equals(k)) { Toast.makeText(this, "Maintiens le bouton pour filmer un Reel", Toast.LENGTH_SHORT).show(); return; }
    if (original == null) return;
    Toast.makeText(this, "Export en cours…", Toast.LENGTH_SHORT).show();
    analysisExecutor.execute(() -> exportOnBackground(k));
  }

  /**
   * Composes the picture at full resolution in layers. First comes the AuraFx result, then the
   * frame mask stretched to the bitmap, then the drawing scaled from view size to bitmap size,
   * then the caption centred with text size width/12 (90 px at 1080 px wide). The JPEG at quality
   * 90 goes to the cache dir, and the result is set on the UI thread.
   */
  private void exportOnBackground(final String k) {
    try {
      Bitmap fx = AuraFx.apply(original, "none", "none".equals(morph) ? "none" : morph, "none".equals(wow) ? "none" : wow, arMaskValue(), "none");
      Bitmap out = Bitmap.createBitmap(fx.getWidth(), fx.getHeight(), Bitmap.Config.ARGB_8888); Canvas c = new Canvas(out);
      c.drawBitmap(fx, 0, 0, null);
      int mr = maskRes();
      if (mr != 0) { Drawable md = ContextCompat.getDrawable(this, mr); if (md != null) { md = md.mutate(); md.setBounds(0, 0, out.getWidth(), out.getHeight()); md.draw(c); } }
      if (draw.getVisibility() == View.VISIBLE) { Bitmap ov = Bitmap.createBitmap(draw.getWidth(), draw.getHeight(), Bitmap.Config.ARGB_8888); draw.draw(new Canvas(ov)); c.drawBitmap(Bitmap.createScaledBitmap(ov, out.getWidth(), out.getHeight(), true), 0, 0, null); }
      if (caption.getVisibility() == View.VISIBLE && caption.getText().length() > 0) { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFFFFFFFF); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(out.getWidth() / 12f); p.setShadowLayer(8, 0, 2, 0x80000000); c.drawText(caption.getText().toString(), out.getWidth() / 2f, out.getHeight() / 2f, p); }
      File f = new File(getCacheDir(), "aura_snap_" + System.currentTimeMillis() + ".jpg");
      FileOutputStream os = new FileOutputStream(f); out.compress(Bitmap.CompressFormat.JPEG, 90, os); os.close();
      final Intent o = new Intent(); o.putExtra(EXTRA_RESULT, f.getAbsolutePath()); o.putExtra(EXTRA_KIND, k); o.putExtra("effect", filter != null ? filter : "none");
      if (selectedAudioTitle != null) { o.putExtra("audio_title", selectedAudioTitle); o.putExtra("audio_url", selectedAudioUrl); }
      if (duetOfId > 0) { o.putExtra(EXTRA_DUET_OF_ID, duetOfId); o.putExtra(EXTRA_DUET_VIDEO_URL, duetVideoUrl); o.putExtra(EXTRA_DUET_AUTHOR, duetAuthor); o.putExtra(EXTRA_DUET_SPLIT_MODE, duetSplitMode); }
      runOnUiThread(() -> { setResult(RESULT_OK, o); finish(); });
    } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Export impossible", Toast.LENGTH_SHORT).show()); }
  }

  /**
   * Replaces the caption, including any stickers added before it.
   */
  private void askText() { EditText et = DialogInputs.field(this, "Texte"); new MaterialAlertDialogBuilder(this).setTitle("Ajouter du texte").setView(DialogInputs.wrap(this, et)).setPositiveButton("OK", (d, w) -> { caption.setText(et.getText().toString()); caption.setVisibility(View.VISIBLE); }).setNegativeButton("Annuler", null).show(); }

  /**
   * Entry 0 clears the selection. Entry i maps to track i-1, so the titles stay aligned with the
   * track list.
   */
  private void showMusicCatalogPicker() {
      java.util.List<com.privelor.media.MusicCatalog.Track> tracks = com.privelor.media.MusicCatalog.getTracks();
      String[] titleOptions = new String[tracks.size() + 1];
      titleOptions[0] = "🚫 Pas de musique";
      for (int i = 0; i < tracks.size(); i++) {
          com.privelor.media.MusicCatalog.Track t = tracks.get(i);
          titleOptions[i + 1] = "🎵 " + t.title + " - " + t.artist + " (" + t.genre + ")";
      }
      new MaterialAlertDialogBuilder(this)
          .setTitle("Sélectionner une musique")
          .setItems(titleOptions, (dialog, which) -> {
              if (which == 0) {
                  selectedAudioTitle = null;
                  selectedAudioUrl = null;
                  Toast.makeText(this, "Musique supprimée", Toast.LENGTH_SHORT).show();
              } else {
                  com.privelor.media.MusicCatalog.Track track = tracks.get(which - 1);
                  selectedAudioTitle = track.title;
                  selectedAudioUrl = track.url;
                  Toast.makeText(this, "Musique : " + track.title, Toast.LENGTH_SHORT).show();
              }
          })
          .setNegativeButton("Fermer", null)
          .show();
  }

  /**
   * Appends the sticker to the caption after a space and trims it, so text and stickers export as
   * one centred line.
   */
  private void showStickerPicker() {
      String[] stickers = {"🔥", "✨", "❤️", "😎", "👑", "💯", "🎉", "🎵", "🌟", "🚀", "💬", "🏆"};
      new MaterialAlertDialogBuilder(this)
          .setTitle("Ajouter un Sticker")
          .setItems(stickers, (dialog, which) -> {
              String selected = stickers[which];
              String cur = caption.getText().toString();
              caption.setText((cur + " " + selected).trim());
              caption.setVisibility(View.VISIBLE);
          })
          .setNegativeButton("Annuler", null)
          .show();
  }

  /**
   * Always keeps the first 3 seconds (0–3000 ms) of the last recording. On success the trimmed
   * file becomes lastVideo and replaces the recording in segments.
   */
  private void showTrimDialog() {
      if (lastVideo == null || !lastVideo.exists()) {
          Toast.makeText(this, "Aucune vidéo à découper", Toast.LENGTH_SHORT).show();
          return;
      }
      File outTrim = new File(getCacheDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
      Toast.makeText(this, "Découpe en cours...", Toast.LENGTH_SHORT).show();
      VideoTrimUtil.trim(lastVideo, outTrim, 0, 3000, new VideoTrimUtil.Callback() {
          @Override
          public void onSuccess(File trimmedFile) {
              // The trimmed file takes the recording's place among the segments that are joined.
              int i = segments.indexOf(lastVideo);
              if (i >= 0) segments.set(i, trimmedFile);
              lastVideo = trimmedFile;
              Toast.makeText(SnapCameraActivity.this, "Vidéo découpée avec succès !", Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onError(String reason) {
              Toast.makeText(SnapCameraActivity.this, "Erreur découpe : " + reason, Toast.LENGTH_SHORT).show();
          }
      });
  }

  /**
   * Rebuilds the strip in a fixed order: reset, masks, morphs, then wow effects, skipping "none".
   * It then restores the highlight for the current state. It runs at creation and whenever
   * lighting suggestions change.
   */
  private void buildFx() {
    LinearLayout row = findViewById(R.id.fxRow); if (row == null) return; row.removeAllViews();
    addFxThumb(row, "reset", "📷", "Normal", true);
    for (String m : AuraFx.MASKS) if (!"none".equals(m)) addFxThumb(row, "mask:" + m, MASK_ICONS.getOrDefault(m, "🎭"), MASK_LABELS.getOrDefault(m, prettyName(m)), false);
    for (String m : AuraFx.MORPHS) if (!"none".equals(m)) addFxThumb(row, "morph:" + m, MORPH_ICONS.getOrDefault(m, "🌀"), MORPH_LABELS.getOrDefault(m, prettyName(m)), false);
    for (String v : REAL_VFX) addFxThumb(row, "wow:" + v, VFX_ICONS.getOrDefault(v, "✨"), VFX_LABELS.getOrDefault(v, prettyName(v)), false);
    restoreThumbSelection();
    applyLook();
  }

  /**
   * Splits on underscores and capitalises each part, so "heart_eyes" becomes "Heart Eyes". Empty
   * parts are skipped, and a key with no parts is returned as it is.
   */
  private static String prettyName(String key) {
    StringBuilder sb = new StringBuilder(); for (String p : key.split("_")) { if (p.isEmpty()) continue; if (sb.length() > 0) sb.append(' '); sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)); }
    return sb.length() == 0 ? key : sb.toString();
  }

  /**
   * Highlights in priority order mask, then morph, then wow, falling back to the reset thumb.
   */
  private void restoreThumbSelection() {
    LinearLayout row = findViewById(R.id.fxRow); if (row == null) return;
    selectedMaskThumb = null; String wanted = "reset";
    if (!"none".equals(mask)) wanted = "mask:" + mask; else if (!"none".equals(morph)) wanted = "morph:" + morph; else if (!"none".equals(wow)) wanted = "wow:" + wow;
    findAndHighlightThumb(row, wanted);
  }

  /**
   * Recurses because the tagged FrameLayout cards sit inside per-item LinearLayouts rather than
   * directly in the row.
   */
  private void findAndHighlightThumb(ViewGroup parent, String wantedTag) {
    for (int i = 0; i < parent.getChildCount(); i++) { View c = parent.getChildAt(i); if (c instanceof FrameLayout && c.getTag() != null) { String t = (String) c.getTag(); boolean sel = t.equals(wantedTag); paintGlassThumb(c, sel); if (sel) selectedMaskThumb = c; } else if (c instanceof ViewGroup) findAndHighlightThumb((ViewGroup) c, wantedTag); }
  }

  /**
   * Samples only every 15th frame, from plane 0, the luma plane of YUV_420_888 frames. The grid
   * step is max(8, size/24): 640×480 gives steps of 26 and 20, so 25 × 24 = 600 samples. The
   * average is blended 80/20 into the running value, so 100 followed by 150 gives 110.
   */
  private void sampleSceneLuma(androidx.camera.core.ImageProxy image) {
    lumaFrameCount++; if ((lumaFrameCount % 15) != 0) return; android.media.Image img = image.getImage(); if (img == null) return;
    try { android.media.Image.Plane plane = img.getPlanes()[0]; java.nio.ByteBuffer buf = plane.getBuffer(); int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride(); int w = img.getWidth(), h = img.getHeight(); int stepY = Math.max(8, h / 24), stepX = Math.max(8, w / 24); long sum = 0; int n = 0; for (int y = 0; y < h; y += stepY) { int rowBase = y * rowStride; for (int x = 0; x < w; x += stepX) { sum += buf.get(rowBase + x * pixelStride) & 0xFF; n++; } }
      if (n > 0) { float avg = sum / (float) n; sceneLuma = sceneLuma < 0f ? avg : (sceneLuma * 0.8f + avg * 0.2f); updateSuggestions(); } } catch (Exception ignored) {}
  }

  private void updateSuggestions() {
    // Uses hysteresis. Dark is left only above 95 and bright only below 145, while the first and
    // normal thresholds are 80 and 155. A luma of 90 therefore stays dark after a dark reading but
    // is normal otherwise.
    if (sceneLuma < 0) return; int state; if (currentLightingState == 1) state = sceneLuma > 95f ? (sceneLuma > 155f ? 2 : 0) : 1; else if (currentLightingState == 2) state = sceneLuma < 145f ? (sceneLuma < 80f ? 1 : 0) : 2; else { if (sceneLuma < 80f) state = 1; else if (sceneLuma > 155f) state = 2; else state = 0; }
    // Skips work when the state is unchanged and suggestions already exist; otherwise it records
    // the new state.
    if (state == currentLightingState && !suggestedFilters.isEmpty()) return; currentLightingState = state;
    java.util.Set<String> next = new java.util.LinkedHashSet<>(); if (state == 1) { next.add("wow:scanlines"); next.add("wow:glitch"); next.add("mask:neon"); next.add("wow:vhs"); } else if (state == 2) { next.add("wow:crystal"); next.add("wow:chroma"); next.add("mask:sunglasses"); next.add("morph:bulge"); } else { next.add("wow:ghost"); next.add("wow:kaleido"); next.add("mask:cat"); next.add("morph:swirl"); }
    // The strip is rebuilt on the UI thread only when the suggested set actually differs.
    if (!next.equals(suggestedFilters)) { suggestedFilters.clear(); suggestedFilters.addAll(next); runOnUiThread(this::buildFx); }
  }

  private View selectedMaskThumb;
  private int lumaFrameCount = 0;
  /**
   * Builds a column with a 46 dp round card holding the emoji, plus a label. The tag sits on the
   * card so restoreThumbSelection can find it. A click sets one category and clears the rest,
   * pushes the choice to the overlay and the GL preset, moves the highlight, and re-renders when
   * editing.
   */
  private void addFxThumb(LinearLayout row, final String tag, String icon, String label, boolean initialSel) {
    LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); int xp = dp(6); item.setPadding(xp, 0, xp, 0);
    FrameLayout card = new FrameLayout(this); int sz = dp(46); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(sz, sz); card.setLayoutParams(cp); paintGlassThumb(card, initialSel);
    TextView emoji = new TextView(this); emoji.setText(icon); emoji.setTextSize(20); emoji.setGravity(Gravity.CENTER); FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-1, -1); emoji.setLayoutParams(ep); card.addView(emoji); card.setTag(tag);
    TextView nameLabel = new TextView(this); nameLabel.setText(label); nameLabel.setTextColor(0xFFFFFFFF); nameLabel.setTextSize(10); nameLabel.setShadowLayer(6, 0, 2, 0xAA000000); nameLabel.setPadding(0, dp(4), 0, 0);
    item.addView(card); item.addView(nameLabel); if (initialSel) selectedMaskThumb = card;
    item.setOnClickListener(v -> {
        if (tag.startsWith("mask:")) {
            mask = tag.substring(5);
            filter = "none"; morph = "none"; wow = "none";
            if (arOverlay != null) arOverlay.setMask(mask); // update live calque immediately
            // Mask and morph choices clear the GL preset. Only a wow choice is passed to the GL
            // renderer.
            if (glRenderer != null && glRenderer.isReady()) glRenderer.setEffectPreset("none", "none");
        } else if (tag.startsWith("morph:")) {
            morph = tag.substring(6);
            mask = "none"; filter = "none"; wow = "none";
            if (arOverlay != null) arOverlay.setMask("none");
            if (glRenderer != null && glRenderer.isReady()) glRenderer.setEffectPreset("none", "none");
        } else if (tag.startsWith("wow:")) {
            wow = tag.substring(4);
            mask = "none"; filter = "none"; morph = "none";
            if (arOverlay != null) arOverlay.setMask("none");
            if (glRenderer != null && glRenderer.isReady()) glRenderer.setEffectPreset("none", wow);
        } else {
            mask = "none"; filter = "none"; morph = "none"; wow = "none";
            if (arOverlay != null) arOverlay.setMask("none");
            if (glRenderer != null && glRenderer.isReady()) glRenderer.setEffectPreset("none", "none");
        }
        updateArBadge();
        if (selectedMaskThumb != null) paintGlassThumb(selectedMaskThumb, false);
        paintGlassThumb(card, true); selectedMaskThumb = card;
        applyLook();
        if (editing) render();
    });
    row.addView(item);
  }

  /**
   * Reuses the countdown view as a small badge for face masks in live reel mode. The large style
   * is restored only when no record ticker is running, so the timer's countdown is not hidden.
   */
  private void updateArBadge() {
    if (countdownView == null) return;
    boolean isAr = !"none".equals(mask) && !isFrameOverlay(mask);
    if (isAr && "reel".equals(mode) && !editing) {
        countdownView.setVisibility(View.VISIBLE);
        countdownView.setTextSize(11);
        countdownView.setText("🎭 Masque : aperçu uniquement");
        countdownView.setAlpha(0.85f);
    } else {
        if (recordTicker == null) {
            countdownView.setVisibility(View.GONE);
            countdownView.setTextSize(96);
            countdownView.setAlpha(1.0f);
        }
    }
  }

  /**
   * Oval background. The selected state uses a 3 dp opaque stroke and a different fill; the
   * unselected state uses a 1 dp stroke.
   */
  private void paintGlassThumb(View v, boolean selected) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(selected ? 0x66E040FB : 0x33000000); d.setStroke(dp(selected ? 3 : 1), selected ? 0xFFFFFFFF : 0x44FFFFFF); v.setBackground(d); }

  /**
   * Rounds dp × density; 46 dp at a density of 2.75 gives 126.5, which rounds to 127 px.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Copies the stream in 8 KB chunks into a timestamped cache file. It returns null when the
   * stream cannot be opened, and shows a toast and returns null on a read error.
   */
  private File copyGallery(Uri u, String ext) { try { File f = new File(getCacheDir(), "gal_" + System.currentTimeMillis() + ext); try (InputStream is = getContentResolver().openInputStream(u)) { if (is == null) return null; try (FileOutputStream os = new FileOutputStream(f)) { byte[] buf = new byte[8192]; int n; while ((n = is.read(buf)) != -1) os.write(buf, 0, n); } } return f; } catch (Exception e) { Toast.makeText(this, "Média illisible", Toast.LENGTH_SHORT).show(); return null; } }
  
  /**
   * Assigned in onCreate and updated from analyzer results through runOnUiThread.
   */
  private ArFaceOverlayView arOverlay;

   
  /**
   * Shows the original video for a duet. The first player plays with sound, and the second, used
   * by the grid layout, is muted. Player errors are logged, and the camera keeps working.
   */
  private void setupDuetCameraUi() {
    if (duetOriginalContainer == null || duetOriginalPlayer == null) return;
    duetOriginalContainer.setVisibility(View.VISIBLE);
    
    if (btnDuetSplitMode != null) {
        btnDuetSplitMode.setVisibility(View.VISIBLE);
        btnDuetSplitMode.setOnClickListener(v -> toggleDuetSplitMode());
        updateDuetSplitIcon();
    }
    
    applyDuetSplitLayout();

    if (duetAuthor != null && !duetAuthor.isEmpty() && tvDuetOriginalBadge != null) {
        tvDuetOriginalBadge.setText("✨ @" + duetAuthor);
    }

    try {
      duetExoPlayer = AuraPlayer.create(this);
      String url = ApiConfig.rewriteMedia(duetVideoUrl);
      MediaItem.Builder b = new MediaItem.Builder().setUri(url);
      // Adds an MP4 MIME hint only when the URL lacks a known video extension, optionally followed
      // by a query. For example, "…/v/123" gets the hint while "…/a.mov?x=1" does not.
      if (!url.matches("(?i).*\\.(mp4|webm|mov|mkv)(\\?.*)?$")) b.setMimeType(MimeTypes.VIDEO_MP4);
      duetExoPlayer.setMediaItem(b.build());
      duetExoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
      duetExoPlayer.setVolume(1.0f);
      duetExoPlayer.prepare();
      duetExoPlayer.setPlayWhenReady(true);
      duetOriginalPlayer.setPlayer(duetExoPlayer);
      
      if (duetOriginalPlayer2 != null) {
          duetExoPlayer2 = AuraPlayer.create(this);
          duetExoPlayer2.setMediaItem(b.build());
          duetExoPlayer2.setRepeatMode(Player.REPEAT_MODE_ONE);
          duetExoPlayer2.setVolume(0.0f);
          duetExoPlayer2.prepare();
          duetExoPlayer2.setPlayWhenReady(true);
          duetOriginalPlayer2.setPlayer(duetExoPlayer2);
      }
    } catch (Exception e) {
      Log.e("SnapCamera", "Erreur lecture duo original", e);
    }
  }

  /**
   * Cycles vertical → horizontal → grid → vertical. Any other value goes back to vertical.
   */
  private void toggleDuetSplitMode() {
      if ("vertical".equals(duetSplitMode)) {
          duetSplitMode = "horizontal";
          Toast.makeText(this, "Duo : Haut / Bas (Horizontal)", Toast.LENGTH_SHORT).show();
      } else if ("horizontal".equals(duetSplitMode)) {
          duetSplitMode = "grid";
          Toast.makeText(this, "Duo : Grille 4 cases (Écran divisé en 4)", Toast.LENGTH_SHORT).show();
      } else {
          duetSplitMode = "vertical";
          Toast.makeText(this, "Duo : Côte à côte (Vertical)", Toast.LENGTH_SHORT).show();
      }
      updateDuetSplitIcon();
      applyDuetSplitLayout();
  }

  private void updateDuetSplitIcon() {
      if (btnDuetSplitMode != null) {
          int resId = R.drawable.ic_split_vertical;
          if ("horizontal".equals(duetSplitMode)) resId = R.drawable.ic_split_horizontal;
          else if ("grid".equals(duetSplitMode)) resId = R.drawable.ic_split_grid;
          
          btnDuetSplitMode.setImageResource(resId);
      }
  }

  /**
   * Lays out the views in raw screen pixels. Horizontal puts the original in the top half and the
   * camera in the bottom half. Grid uses quadrants: original top-left, camera top-right, filler
   * bottom-left and a second original bottom-right. Vertical uses left and right halves, 540 px
   * each on a 1080 px screen. The GL surface gets a copy of the camera params so both preview
   * surfaces cover the same area.
   */
  private void applyDuetSplitLayout() {
      if (duetOriginalContainer == null || preview == null) return;
      
      int screenWidth = getResources().getDisplayMetrics().widthPixels;
      int screenHeight = getResources().getDisplayMetrics().heightPixels;
      
      if ("horizontal".equals(duetSplitMode)) {
          if (duetOriginalContainer2 != null) duetOriginalContainer2.setVisibility(View.GONE);
          if (duetGridBottomLeftFrame != null) duetGridBottomLeftFrame.setVisibility(View.GONE);
          if (duetDividerH != null) duetDividerH.setVisibility(View.GONE);
          
          int halfHeight = screenHeight / 2;
          
          FrameLayout.LayoutParams lpDuet = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfHeight);
          lpDuet.gravity = Gravity.TOP;
          duetOriginalContainer.setLayoutParams(lpDuet);
          
          FrameLayout.LayoutParams lpCamera = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfHeight);
          lpCamera.gravity = Gravity.BOTTOM;
          preview.setLayoutParams(lpCamera);
          if (glPreview != null) {
              glPreview.setLayoutParams(new FrameLayout.LayoutParams(lpCamera));
          }

          if (duetDivider != null) {
              FrameLayout.LayoutParams lpDiv = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
              lpDiv.gravity = Gravity.BOTTOM;
              duetDivider.setLayoutParams(lpDiv);
              duetDivider.setVisibility(View.VISIBLE);
          }
      } else if ("grid".equals(duetSplitMode)) {
          int halfWidth = screenWidth / 2;
          int halfHeight = screenHeight / 2;
          
          FrameLayout.LayoutParams lpDuet = new FrameLayout.LayoutParams(halfWidth, halfHeight);
          lpDuet.gravity = Gravity.TOP | Gravity.START;
          duetOriginalContainer.setLayoutParams(lpDuet);
          
          FrameLayout.LayoutParams lpCamera = new FrameLayout.LayoutParams(halfWidth, halfHeight);
          lpCamera.gravity = Gravity.TOP | Gravity.END;
          preview.setLayoutParams(lpCamera);
          if (glPreview != null) {
              glPreview.setLayoutParams(new FrameLayout.LayoutParams(lpCamera));
          }

          if (duetGridBottomLeftFrame != null) {
              duetGridBottomLeftFrame.setVisibility(View.VISIBLE);
              FrameLayout.LayoutParams lpGrid3 = new FrameLayout.LayoutParams(halfWidth, halfHeight);
              lpGrid3.gravity = Gravity.BOTTOM | Gravity.START;
              duetGridBottomLeftFrame.setLayoutParams(lpGrid3);
          }

          if (duetOriginalContainer2 != null) {
              duetOriginalContainer2.setVisibility(View.VISIBLE);
              FrameLayout.LayoutParams lpDuet2 = new FrameLayout.LayoutParams(halfWidth, halfHeight);
              lpDuet2.gravity = Gravity.BOTTOM | Gravity.END;
              duetOriginalContainer2.setLayoutParams(lpDuet2);
          }

          if (duetDivider != null) {
              FrameLayout.LayoutParams lpDiv = new FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
              lpDiv.gravity = Gravity.CENTER_HORIZONTAL;
              duetDivider.setLayoutParams(lpDiv);
              duetDivider.setVisibility(View.VISIBLE);
          }
          if (duetDividerH != null) {
              FrameLayout.LayoutParams lpDivH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
              lpDivH.gravity = Gravity.CENTER_VERTICAL;
              duetDividerH.setLayoutParams(lpDivH);
              duetDividerH.setVisibility(View.VISIBLE);
          }
      } else {
          if (duetOriginalContainer2 != null) duetOriginalContainer2.setVisibility(View.GONE);
          if (duetGridBottomLeftFrame != null) duetGridBottomLeftFrame.setVisibility(View.GONE);
          if (duetDividerH != null) duetDividerH.setVisibility(View.GONE);
          
          int halfWidth = screenWidth / 2;
          
          FrameLayout.LayoutParams lpDuet = new FrameLayout.LayoutParams(halfWidth, ViewGroup.LayoutParams.MATCH_PARENT);
          lpDuet.gravity = Gravity.START;
          duetOriginalContainer.setLayoutParams(lpDuet);
          
          FrameLayout.LayoutParams lpCamera = new FrameLayout.LayoutParams(halfWidth, ViewGroup.LayoutParams.MATCH_PARENT);
          lpCamera.gravity = Gravity.END;
          preview.setLayoutParams(lpCamera);
          if (glPreview != null) {
              glPreview.setLayoutParams(new FrameLayout.LayoutParams(lpCamera));
          }

          if (duetDivider != null) {
              FrameLayout.LayoutParams lpDiv = new FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
              lpDiv.gravity = Gravity.END;
              duetDivider.setLayoutParams(lpDiv);
              duetDivider.setVisibility(View.VISIBLE);
          }
      }
      
      preview.requestLayout();
      if (glPreview != null) glPreview.requestLayout();
      duetOriginalContainer.requestLayout();
  }

  /**
   * Stops the timers, releases the players, recording and camera, and shuts down the analysis
   * thread. The renderer is released on the GL thread through queueEvent, and the field is cleared
   * first so no later call reaches a released renderer.
   */
  @Override protected void onDestroy() { 
      disarmRecordTimer(); 
      cancelStartCountdown(); 
      AuraFx.release(); 
      if (analysisExecutor instanceof java.util.concurrent.ExecutorService) {
        ((java.util.concurrent.ExecutorService) analysisExecutor).shutdown();
      }
      final AuraGLRenderer renderer = glRenderer;
      glRenderer = null;
      if (renderer != null) {
          if (glPreview != null) {
              glPreview.queueEvent(() -> {
                  try {
                      renderer.release();
                  } catch (Exception ignored) {}
              });
          } else {
              try {
                  renderer.release();
              } catch (Exception ignored) {}
          }
      }
      if (captureRingAnimator != null) captureRingAnimator.cancel();
      if (duetExoPlayer != null) { 
          try { duetExoPlayer.release(); } catch (Exception ignored) {} 
          duetExoPlayer = null; 
      } 
      if (duetExoPlayer2 != null) {
          try { duetExoPlayer2.release(); } catch (Exception ignored) {}
          duetExoPlayer2 = null;
      }
      if (recording != null) { 
          try { recording.stop(); } catch (Exception ignored) {} 
          recording = null; 
      } 
      if (provider != null) {
          provider.unbindAll();
      }
      super.onDestroy(); 
  }

  /**
   * Called from layout clicks and reads the speed from the view tag, such as "0.5". A tag that
   * cannot be parsed is ignored. The value is stored with a segment only when that segment
   * finalizes.
   */
  public void setSpeed(View v) { if (v != null && v.getTag() != null) { try { speed = Float.parseFloat(v.getTag().toString()); if (isMultiClipEnabled() && recording != null) { Toast.makeText(this, "Vitesse " + speed + "x appliquée au segment en cours", Toast.LENGTH_SHORT).show(); } else { Toast.makeText(this, "Vitesse : " + speed + "x", Toast.LENGTH_SHORT).show(); } } catch (Exception ignored) {} } }
  /**
   * The tag holds milliseconds; "15000" sets a 15 s limit, and 0 means no limit.
   */
  public void setTimer(View v) { if (v != null && v.getTag() != null) { try { timerMs = Long.parseLong(v.getTag().toString()); Toast.makeText(this, "Durée max : " + (timerMs / 1000) + "s", Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {} } }

  /**
   * Any permission result starts the camera when the camera permission is granted and finishes the
   * screen otherwise; a denied microphone alone does not close it.
   */
  @Override public void onRequestPermissionsResult(int rc, @NonNull String[] p, @NonNull int[] g) { super.onRequestPermissionsResult(rc, p, g); if (hasPerms()) startCamera(); else finish(); }
}
