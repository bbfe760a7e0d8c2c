/*
 * Looks up and holds typed references to the child views of the activity_snap_camera layout, so
 * callers reach each one through a field instead of repeated findViewById calls. A caller either
 * inflates the layout through one of the inflate overloads, which hand the new root to bind, or
 * calls bind directly on a root it already has. bind searches for each required id in a fixed
 * order and stops at the first one that is absent, throwing with that id's resource name.
 * Otherwise it passes every found view to the private constructor. The result is an object whose
 * public final fields are set once, never change, and are all non-null once bind returns.
 */
package com.privelor.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.privelor.media.ArFaceOverlayView;
import com.privelor.media.DrawView;
import com.privelor.media.PassThroughImageView;
import com.google.android.material.button.MaterialButton;

/**
 * Implementing ViewBinding makes getRoot the common entry point for code that handles any binding.
 * One instance covers one view tree, but binding the same root twice gives two separate objects
 * whose fields point at the same views, since bind stores found views and creates none.
 */
public final class ActivitySnapCameraBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. bind casts the root to FrameLayout when it builds
   * the instance, so a layout whose root is any other class fails there with ClassCastException
   * instead of at a later access.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is final and assigned only in the constructor. Only bind calls the
   * constructor, after all lookups succeed, so no field is null in an instance that exists.
   */
  @NonNull
  public final ArFaceOverlayView arOverlay;

  @NonNull
  public final LinearLayout bottomEdit;

  @NonNull
  public final LinearLayout bottomLive;

  /**
   * Each field's declared type is the type the matching lookup in bind checks. Widening a field to
   * a superclass is harmless, but narrowing it makes bind throw ClassCastException unless the
   * layout view really is of the narrower class.
   */
  @NonNull
  public final ImageButton btnAudioMixer;

  /**
   * Typed as plain View rather than a button class, so listeners attach directly but any
   * widget-specific call needs a cast. bind accepts whatever view carries this id.
   */
  @NonNull
  public final View btnCapture;

  @NonNull
  public final ImageButton btnClearDraw;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnDeleteSegment;

  @NonNull
  public final ImageButton btnDraw;

  @NonNull
  public final ImageButton btnDuetSplitMode;

  /**
   * btnFeed, btnReel and btnStory are MaterialButton, while most other controls here are
   * ImageButton. Code that handles them all alike has to use View, their common type.
   */
  @NonNull
  public final MaterialButton btnFeed;

  @NonNull
  public final ImageButton btnFlash;

  @NonNull
  public final ImageButton btnFlip;

  @NonNull
  public final ImageButton btnFlipBottom;

  @NonNull
  public final ImageButton btnFx;

  @NonNull
  public final ImageButton btnGallery;

  /**
   * Declared as TextView despite its name. bind only requires the view with this id to be a
   * TextView or a subclass.
   */
  @NonNull
  public final TextView btnLiveStart;

  @NonNull
  public final ImageButton btnMusic;

  @NonNull
  public final MaterialButton btnReel;

  @NonNull
  public final ImageButton btnStickers;

  @NonNull
  public final MaterialButton btnStory;

  @NonNull
  public final ImageButton btnStudio;

  @NonNull
  public final ImageButton btnText;

  @NonNull
  public final ImageButton btnTopMixer;

  @NonNull
  public final Button btnTrim;

  @NonNull
  public final ImageButton btnUndoDraw;

  @NonNull
  public final TextView caption;

  @NonNull
  public final View captureRing;

  @NonNull
  public final ImageView captured;

  @NonNull
  public final DrawView draw;

  @NonNull
  public final View duetDivider;

  @NonNull
  public final View duetDividerH;

  /**
   * The duet frames, dividers, players and badge are all required by bind, so they exist in every
   * bound instance whether or not a duet is in use. Showing or hiding them is left to the caller.
   */
  @NonNull
  public final FrameLayout duetGridBottomLeftFrame;

  @NonNull
  public final FrameLayout duetOriginalContainer;

  @NonNull
  public final FrameLayout duetOriginalContainer2;

  /**
   * The binding holds only the PlayerView widget and never attaches a player to it, so playback
   * setup and release belong to whoever uses these two fields.
   */
  @NonNull
  public final PlayerView duetOriginalPlayer;

  @NonNull
  public final PlayerView duetOriginalPlayer2;

  @NonNull
  public final LinearLayout editTools;

  @NonNull
  public final View filterOverlay;

  @NonNull
  public final View focusRing;

  @NonNull
  public final LinearLayout fxRow;

  @NonNull
  public final HorizontalScrollView fxStrip;

  /**
   * The binding sets no renderer or visibility on this GLSurfaceView or on the CameraX PreviewView
   * in preview. Both are always present, and which one is shown is decided outside this class.
   */
  @NonNull
  public final GLSurfaceView glPreview;

  @NonNull
  public final View maskFilmBottom;

  @NonNull
  public final View maskFilmTop;

  @NonNull
  public final View maskFrame;

  @NonNull
  public final PassThroughImageView maskOverlay;

  @NonNull
  public final TextView modeLive;

  @NonNull
  public final TextView modePost;

  @NonNull
  public final TextView modeReel;

  @NonNull
  public final LinearLayout modeRow;

  @NonNull
  public final TextView modeStory;

  @NonNull
  public final PreviewView preview;

  @NonNull
  public final ProgressBar recordProgress;

  @NonNull
  public final LinearLayout segmentProgressLayout;

  @NonNull
  public final LinearLayout speedBar;

  @NonNull
  public final FrameLayout stickerContainer;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvCountdown;

  @NonNull
  public final TextView tvDuetOriginalBadge;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvSelectedMusic;

  @NonNull
  public final TextView tvTimerCountdown;

  @NonNull
  public final TextView tvZoomIndicator;

  /**
   * Private, so bind is the only way to get an instance. Arguments are positional, so bind's call
   * must list them in exactly this order. Swapping two arguments of the same type, such as
   * modePost and modeReel, would still compile but wire the fields to the wrong views.
   */
  private ActivitySnapCameraBinding(@NonNull FrameLayout rootView,
      @NonNull ArFaceOverlayView arOverlay, @NonNull LinearLayout bottomEdit,
      @NonNull LinearLayout bottomLive, @NonNull ImageButton btnAudioMixer, @NonNull View btnCapture,
      @NonNull ImageButton btnClearDraw, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnDeleteSegment, @NonNull ImageButton btnDraw,
      @NonNull ImageButton btnDuetSplitMode, @NonNull MaterialButton btnFeed,
      @NonNull ImageButton btnFlash, @NonNull ImageButton btnFlip,
      @NonNull ImageButton btnFlipBottom, @NonNull ImageButton btnFx,
      @NonNull ImageButton btnGallery, @NonNull TextView btnLiveStart,
      @NonNull ImageButton btnMusic, @NonNull MaterialButton btnReel,
      @NonNull ImageButton btnStickers, @NonNull MaterialButton btnStory,
      @NonNull ImageButton btnStudio, @NonNull ImageButton btnText,
      @NonNull ImageButton btnTopMixer, @NonNull Button btnTrim, @NonNull ImageButton btnUndoDraw,
      @NonNull TextView caption, @NonNull View captureRing, @NonNull ImageView captured,
      @NonNull DrawView draw, @NonNull View duetDivider, @NonNull View duetDividerH,
      @NonNull FrameLayout duetGridBottomLeftFrame, @NonNull FrameLayout duetOriginalContainer,
      @NonNull FrameLayout duetOriginalContainer2, @NonNull PlayerView duetOriginalPlayer,
      @NonNull PlayerView duetOriginalPlayer2, @NonNull LinearLayout editTools,
      @NonNull View filterOverlay, @NonNull View focusRing, @NonNull LinearLayout fxRow,
      @NonNull HorizontalScrollView fxStrip, @NonNull GLSurfaceView glPreview,
      @NonNull View maskFilmBottom, @NonNull View maskFilmTop, @NonNull View maskFrame,
      @NonNull PassThroughImageView maskOverlay, @NonNull TextView modeLive,
      @NonNull TextView modePost, @NonNull TextView modeReel, @NonNull LinearLayout modeRow,
      @NonNull TextView modeStory, @NonNull PreviewView preview,
      @NonNull ProgressBar recordProgress, @NonNull LinearLayout segmentProgressLayout,
      @NonNull LinearLayout speedBar, @NonNull FrameLayout stickerContainer,
      @NonNull LinearLayout topBar, @NonNull TextView tvCountdown,
      @NonNull TextView tvDuetOriginalBadge, @NonNull TextView tvHint,
      @NonNull TextView tvSelectedMusic, @NonNull TextView tvTimerCountdown,
      @NonNull TextView tvZoomIndicator) {
    // Plain stores of the arguments. No view is changed here, so constructing the binding has no
    // visible effect on the view tree.
    this.rootView = rootView;
    this.arOverlay = arOverlay;
    this.bottomEdit = bottomEdit;
    this.bottomLive = bottomLive;
    this.btnAudioMixer = btnAudioMixer;
    this.btnCapture = btnCapture;
    this.btnClearDraw = btnClearDraw;
    this.btnClose = btnClose;
    this.btnDeleteSegment = btnDeleteSegment;
    this.btnDraw = btnDraw;
    this.btnDuetSplitMode = btnDuetSplitMode;
    this.btnFeed = btnFeed;
    this.btnFlash = btnFlash;
    this.btnFlip = btnFlip;
    this.btnFlipBottom = btnFlipBottom;
    this.btnFx = btnFx;
    this.btnGallery = btnGallery;
    this.btnLiveStart = btnLiveStart;
    this.btnMusic = btnMusic;
    this.btnReel = btnReel;
    this.btnStickers = btnStickers;
    this.btnStory = btnStory;
    this.btnStudio = btnStudio;
    this.btnText = btnText;
    this.btnTopMixer = btnTopMixer;
    this.btnTrim = btnTrim;
    this.btnUndoDraw = btnUndoDraw;
    this.caption = caption;
    this.captureRing = captureRing;
    this.captured = captured;
    this.draw = draw;
    this.duetDivider = duetDivider;
    this.duetDividerH = duetDividerH;
    this.duetGridBottomLeftFrame = duetGridBottomLeftFrame;
    this.duetOriginalContainer = duetOriginalContainer;
    this.duetOriginalContainer2 = duetOriginalContainer2;
    this.duetOriginalPlayer = duetOriginalPlayer;
    this.duetOriginalPlayer2 = duetOriginalPlayer2;
    this.editTools = editTools;
    this.filterOverlay = filterOverlay;
    this.focusRing = focusRing;
    this.fxRow = fxRow;
    this.fxStrip = fxStrip;
    this.glPreview = glPreview;
    this.maskFilmBottom = maskFilmBottom;
    this.maskFilmTop = maskFilmTop;
    this.maskFrame = maskFrame;
    this.maskOverlay = maskOverlay;
    this.modeLive = modeLive;
    this.modePost = modePost;
    this.modeReel = modeReel;
    this.modeRow = modeRow;
    this.modeStory = modeStory;
    this.preview = preview;
    this.recordProgress = recordProgress;
    this.segmentProgressLayout = segmentProgressLayout;
    this.speedBar = speedBar;
    this.stickerContainer = stickerContainer;
    this.topBar = topBar;
    this.tvCountdown = tvCountdown;
    this.tvDuetOriginalBadge = tvDuetOriginalBadge;
    this.tvHint = tvHint;
    this.tvSelectedMusic = tvSelectedMusic;
    this.tvTimerCountdown = tvTimerCountdown;
    this.tvZoomIndicator = tvZoomIndicator;
  }

  /**
   * Returns the same view that was given to bind, typed as FrameLayout rather than ViewBinding's
   * View so callers need no cast. For the inflate paths this is the freshly inflated layout root.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attaching. With a null parent the inflater has no parent type
   * to build LayoutParams from the root's layout_ attributes, so the root is sized by whatever
   * container it is later added to.
   */
  @NonNull
  public static ActivitySnapCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent so the root's layout attributes become LayoutParams of the parent's
   * type. When attachToParent is true, parent is dereferenced to add the view, so callers must
   * pass a non-null parent in that case.
   */
  @NonNull
  public static ActivitySnapCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false regardless of attachToParent keeps root pointing at the inflated layout
    // itself. With true, LayoutInflater returns parent instead, and bind would then search and
    // cast the wrong view.
    View root = inflater.inflate(R.layout.activity_snap_camera, parent, false);
    if (attachToParent) {
      // Added before bind runs, so the views are already in the parent's hierarchy during lookup.
      // If bind then throws, the new view stays attached to parent.
      parent.addView(root);
    }
    // Both inflate overloads and direct callers go through bind, so lookup and the missing-view
    // check live in one place.
    return bind(root);
  }

  /**
   * Accepts any view, and the cast at the end requires rootView itself to be a FrameLayout.
   * Lookups run in constructor-parameter order, so when several ids are missing only the first in
   * that order is reported. For example, if btnFlash and tvHint are both absent, the message names
   * btnFlash, because its check breaks out before tvHint is searched.
   */
  @NonNull
  public static ActivitySnapCameraBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // to the error below with its id.
    int id;
    // The labeled block lets every failed check skip past the constructor call to the shared throw
    // with a single break, without nesting or a flag variable.
    missingId: {
      // id is assigned before each lookup, not after, so at any break it still holds the id whose
      // lookup just returned null.
      id = R.id.arOverlay;
      // findChildViewById is generic in its return type, so a view that has this id but an
      // unrelated class fails with ClassCastException at this assignment, not at the null check.
      ArFaceOverlayView arOverlay = ViewBindings.findChildViewById(rootView, id);
      if (arOverlay == null) {
        break missingId;
      }

      id = R.id.bottomEdit;
      LinearLayout bottomEdit = ViewBindings.findChildViewById(rootView, id);
      if (bottomEdit == null) {
        break missingId;
      }

      id = R.id.bottomLive;
      LinearLayout bottomLive = ViewBindings.findChildViewById(rootView, id);
      if (bottomLive == null) {
        break missingId;
      }

      id = R.id.btnAudioMixer;
      ImageButton btnAudioMixer = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioMixer == null) {
        break missingId;
      }

      id = R.id.btnCapture;
      View btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnClearDraw;
      ImageButton btnClearDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDraw == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDeleteSegment;
      ImageButton btnDeleteSegment = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSegment == null) {
        break missingId;
      }

      id = R.id.btnDraw;
      ImageButton btnDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnDraw == null) {
        break missingId;
      }

      id = R.id.btnDuetSplitMode;
      ImageButton btnDuetSplitMode = ViewBindings.findChildViewById(rootView, id);
      if (btnDuetSplitMode == null) {
        break missingId;
      }

      id = R.id.btnFeed;
      MaterialButton btnFeed = ViewBindings.findChildViewById(rootView, id);
      if (btnFeed == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      ImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnFlip;
      ImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btnFlipBottom;
      ImageButton btnFlipBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnFlipBottom == null) {
        break missingId;
      }

      id = R.id.btnFx;
      ImageButton btnFx = ViewBindings.findChildViewById(rootView, id);
      if (btnFx == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      ImageButton btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btnLiveStart;
      TextView btnLiveStart = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveStart == null) {
        break missingId;
      }

      id = R.id.btnMusic;
      ImageButton btnMusic = ViewBindings.findChildViewById(rootView, id);
      if (btnMusic == null) {
        break missingId;
      }

      id = R.id.btnReel;
      MaterialButton btnReel = ViewBindings.findChildViewById(rootView, id);
      if (btnReel == null) {
        break missingId;
      }

      id = R.id.btnStickers;
      ImageButton btnStickers = ViewBindings.findChildViewById(rootView, id);
      if (btnStickers == null) {
        break missingId;
      }

      id = R.id.btnStory;
      MaterialButton btnStory = ViewBindings.findChildViewById(rootView, id);
      if (btnStory == null) {
        break missingId;
      }

      id = R.id.btnStudio;
      ImageButton btnStudio = ViewBindings.findChildViewById(rootView, id);
      if (btnStudio == null) {
        break missingId;
      }

      id = R.id.btnText;
      ImageButton btnText = ViewBindings.findChildViewById(rootView, id);
      if (btnText == null) {
        break missingId;
      }

      id = R.id.btnTopMixer;
      ImageButton btnTopMixer = ViewBindings.findChildViewById(rootView, id);
      if (btnTopMixer == null) {
        break missingId;
      }

      id = R.id.btnTrim;
      Button btnTrim = ViewBindings.findChildViewById(rootView, id);
      if (btnTrim == null) {
        break missingId;
      }

      id = R.id.btnUndoDraw;
      ImageButton btnUndoDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnUndoDraw == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.captureRing;
      View captureRing = ViewBindings.findChildViewById(rootView, id);
      if (captureRing == null) {
        break missingId;
      }

      id = R.id.captured;
      ImageView captured = ViewBindings.findChildViewById(rootView, id);
      if (captured == null) {
        break missingId;
      }

      // Custom views such as DrawView are checked exactly like platform widgets. Only their class
      // is verified here, never their state.
      id = R.id.draw;
      DrawView draw = ViewBindings.findChildViewById(rootView, id);
      if (draw == null) {
        break missingId;
      }

      id = R.id.duetDivider;
      View duetDivider = ViewBindings.findChildViewById(rootView, id);
      if (duetDivider == null) {
        break missingId;
      }

      id = R.id.duetDividerH;
      View duetDividerH = ViewBindings.findChildViewById(rootView, id);
      if (duetDividerH == null) {
        break missingId;
      }

      id = R.id.duetGridBottomLeftFrame;
      FrameLayout duetGridBottomLeftFrame = ViewBindings.findChildViewById(rootView, id);
      if (duetGridBottomLeftFrame == null) {
        break missingId;
      }

      id = R.id.duetOriginalContainer;
      FrameLayout duetOriginalContainer = ViewBindings.findChildViewById(rootView, id);
      if (duetOriginalContainer == null) {
        break missingId;
      }

      id = R.id.duetOriginalContainer2;
      FrameLayout duetOriginalContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (duetOriginalContainer2 == null) {
        break missingId;
      }

      id = R.id.duetOriginalPlayer;
      PlayerView duetOriginalPlayer = ViewBindings.findChildViewById(rootView, id);
      if (duetOriginalPlayer == null) {
        break missingId;
      }

      id = R.id.duetOriginalPlayer2;
      PlayerView duetOriginalPlayer2 = ViewBindings.findChildViewById(rootView, id);
      if (duetOriginalPlayer2 == null) {
        break missingId;
      }

      id = R.id.editTools;
      LinearLayout editTools = ViewBindings.findChildViewById(rootView, id);
      if (editTools == null) {
        break missingId;
      }

      id = R.id.filterOverlay;
      View filterOverlay = ViewBindings.findChildViewById(rootView, id);
      if (filterOverlay == null) {
        break missingId;
      }

      id = R.id.focusRing;
      View focusRing = ViewBindings.findChildViewById(rootView, id);
      if (focusRing == null) {
        break missingId;
      }

      id = R.id.fxRow;
      LinearLayout fxRow = ViewBindings.findChildViewById(rootView, id);
      if (fxRow == null) {
        break missingId;
      }

      id = R.id.fxStrip;
      HorizontalScrollView fxStrip = ViewBindings.findChildViewById(rootView, id);
      if (fxStrip == null) {
        break missingId;
      }

      id = R.id.glPreview;
      GLSurfaceView glPreview = ViewBindings.findChildViewById(rootView, id);
      if (glPreview == null) {
        break missingId;
      }

      id = R.id.maskFilmBottom;
      View maskFilmBottom = ViewBindings.findChildViewById(rootView, id);
      if (maskFilmBottom == null) {
        break missingId;
      }

      id = R.id.maskFilmTop;
      View maskFilmTop = ViewBindings.findChildViewById(rootView, id);
      if (maskFilmTop == null) {
        break missingId;
      }

      id = R.id.maskFrame;
      View maskFrame = ViewBindings.findChildViewById(rootView, id);
      if (maskFrame == null) {
        break missingId;
      }

      id = R.id.maskOverlay;
      PassThroughImageView maskOverlay = ViewBindings.findChildViewById(rootView, id);
      if (maskOverlay == null) {
        break missingId;
      }

      id = R.id.modeLive;
      TextView modeLive = ViewBindings.findChildViewById(rootView, id);
      if (modeLive == null) {
        break missingId;
      }

      id = R.id.modePost;
      TextView modePost = ViewBindings.findChildViewById(rootView, id);
      if (modePost == null) {
        break missingId;
      }

      id = R.id.modeReel;
      TextView modeReel = ViewBindings.findChildViewById(rootView, id);
      if (modeReel == null) {
        break missingId;
      }

      id = R.id.modeRow;
      LinearLayout modeRow = ViewBindings.findChildViewById(rootView, id);
      if (modeRow == null) {
        break missingId;
      }

      id = R.id.modeStory;
      TextView modeStory = ViewBindings.findChildViewById(rootView, id);
      if (modeStory == null) {
        break missingId;
      }

      // Found by the same search as every other child, so PreviewView and glPreview must both be
      // present in the layout even though each can be hidden.
      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.recordProgress;
      ProgressBar recordProgress = ViewBindings.findChildViewById(rootView, id);
      if (recordProgress == null) {
        break missingId;
      }

      id = R.id.segmentProgressLayout;
      LinearLayout segmentProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (segmentProgressLayout == null) {
        break missingId;
      }

      id = R.id.speedBar;
      LinearLayout speedBar = ViewBindings.findChildViewById(rootView, id);
      if (speedBar == null) {
        break missingId;
      }

      id = R.id.stickerContainer;
      FrameLayout stickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (stickerContainer == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvCountdown;
      TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdown == null) {
        break missingId;
      }

      id = R.id.tvDuetOriginalBadge;
      TextView tvDuetOriginalBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvDuetOriginalBadge == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvSelectedMusic;
      TextView tvSelectedMusic = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedMusic == null) {
        break missingId;
      }

      id = R.id.tvTimerCountdown;
      TextView tvTimerCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerCountdown == null) {
        break missingId;
      }

      // Last required id. Once it is found, every local is non-null, so the constructor below
      // never receives null.
      id = R.id.tvZoomIndicator;
      TextView tvZoomIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvZoomIndicator == null) {
        break missingId;
      }

      // The argument list mirrors the constructor's parameters one for one. The FrameLayout cast
      // is the only check on the root's own type and runs after all children are found, so a wrong
      // root class is reported only when no child is missing.
      return new ActivitySnapCameraBinding((FrameLayout) rootView, arOverlay, bottomEdit,
          bottomLive, btnAudioMixer, btnCapture, btnClearDraw, btnClose, btnDeleteSegment, btnDraw,
          btnDuetSplitMode, btnFeed, btnFlash, btnFlip, btnFlipBottom, btnFx, btnGallery,
          btnLiveStart, btnMusic, btnReel, btnStickers, btnStory, btnStudio, btnText,
          btnTopMixer, btnTrim, btnUndoDraw, caption, captureRing, captured, draw, duetDivider,
          duetDividerH, duetGridBottomLeftFrame, duetOriginalContainer, duetOriginalContainer2,
          duetOriginalPlayer, duetOriginalPlayer2, editTools, filterOverlay, focusRing, fxRow,
          fxStrip, glPreview, maskFilmBottom, maskFilmTop, maskFrame, maskOverlay, modeLive,
          modePost, modeReel, modeRow, modeStory, preview, recordProgress, segmentProgressLayout,
          speedBar, stickerContainer, topBar, tvCountdown, tvDuetOriginalBadge, tvHint,
          tvSelectedMusic, tvTimerCountdown, tvZoomIndicator);
    }
    // Reached only through a break. Converts the numeric id into its full resource name in
    // package:type/entry form, so the message names the exact missing child.
    String missingId = rootView.getResources().getResourceName(id);
    // Surfaces to callers of bind and of both inflate overloads, since nothing here catches it. A
    // layout missing any listed id therefore fails on the first bind, not on a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
