/*
 * Holds a fixed reference to every view with an id in the activity_media_preview layout, so
 * callers can reach them without repeated lookups. inflate builds the view tree from that layout
 * and passes its root to bind. bind looks up each of the 36 ids below the root and builds an
 * instance only when every one is found. The instance keeps no other state, and getRoot gives back
 * the FrameLayout root that bind received.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Implements the ViewBinding contract, whose only required member is getRoot; every other view is
 * exposed as a public final field.
 */
public final class ActivityMediaPreviewBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. bind casts the view it is given to FrameLayout, so
   * the layout's root must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * These public fields are assigned once in the constructor and never reassigned. Because bind
   * returns an instance only when every lookup succeeds, callers can use each field without a null
   * check.
   */
  @NonNull
  public final ImageButton btnDiscard;

  @NonNull
  public final ImageButton btnPreviewCover;

  @NonNull
  public final ImageButton btnPreviewEdit;

  @NonNull
  public final ImageButton btnPreviewMixer;

  @NonNull
  public final ImageButton btnPreviewSplitMode;

  @NonNull
  public final ImageButton btnPreviewTrim;

  @NonNull
  public final MaterialButton btnPublish;

  @NonNull
  public final MaterialButton btnRetry;

  /**
   * Every duet view, including each one with a 2 suffix, is a required id. The layout must contain
   * all of them even when a screen only shows the single-media views, or bind fails.
   */
  @NonNull
  public final LinearLayout duetContainer;

  @NonNull
  public final View duetGridDividerH;

  @NonNull
  public final FrameLayout duetOriginalFrame;

  @NonNull
  public final FrameLayout duetOriginalFrame2;

  @NonNull
  public final PlayerView duetOriginalPlayer;

  @NonNull
  public final PlayerView duetOriginalPlayer2;

  @NonNull
  public final View duetPreviewDivider;

  @NonNull
  public final View duetPreviewDivider2;

  @NonNull
  public final LinearLayout duetRow1;

  @NonNull
  public final LinearLayout duetRow2;

  @NonNull
  public final FrameLayout duetUserFrame;

  @NonNull
  public final FrameLayout duetUserFrame2;

  @NonNull
  public final PlayerView duetUserPlayer;

  @NonNull
  public final PlayerView duetUserPlayer2;

  @NonNull
  public final EditText etCaption;

  @NonNull
  public final ImageView ivPhotoPreview;

  /**
   * Only the view is held here; nothing in this class attaches a player to it or to any of the
   * duet PlayerViews.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final LinearLayout progressOverlay;

  @NonNull
  public final LinearProgressIndicator publishProgressBar;

  @NonNull
  public final FrameLayout singleMediaContainer;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvAudioInfo;

  @NonNull
  public final TextView tvDuetOriginalBadge;

  @NonNull
  public final TextView tvDuetOriginalBadge2;

  @NonNull
  public final TextView tvDuetUserBadge;

  @NonNull
  public final TextView tvDuetUserBadge2;

  @NonNull
  public final TextView tvPreviewTitle;

  @NonNull
  public final TextView tvProgressMsg;

  /**
   * The constructor is private, so instances come only from bind, directly or through inflate.
   * Arguments are positional and many share a type, such as six ImageButtons and seven TextViews.
   * Swapping two of them at the call in bind would still compile but would wire the wrong view to
   * a field.
   */
  private ActivityMediaPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnDiscard, @NonNull ImageButton btnPreviewCover,
      @NonNull ImageButton btnPreviewEdit, @NonNull ImageButton btnPreviewMixer,
      @NonNull ImageButton btnPreviewSplitMode, @NonNull ImageButton btnPreviewTrim,
      @NonNull MaterialButton btnPublish, @NonNull MaterialButton btnRetry,
      @NonNull LinearLayout duetContainer, @NonNull View duetGridDividerH,
      @NonNull FrameLayout duetOriginalFrame, @NonNull FrameLayout duetOriginalFrame2,
      @NonNull PlayerView duetOriginalPlayer, @NonNull PlayerView duetOriginalPlayer2,
      @NonNull View duetPreviewDivider, @NonNull View duetPreviewDivider2,
      @NonNull LinearLayout duetRow1, @NonNull LinearLayout duetRow2,
      @NonNull FrameLayout duetUserFrame, @NonNull FrameLayout duetUserFrame2,
      @NonNull PlayerView duetUserPlayer, @NonNull PlayerView duetUserPlayer2,
      @NonNull EditText etCaption, @NonNull ImageView ivPhotoPreview, @NonNull PlayerView playerView,
      @NonNull LinearLayout progressOverlay, @NonNull LinearProgressIndicator publishProgressBar,
      @NonNull FrameLayout singleMediaContainer, @NonNull LinearLayout topBar,
      @NonNull TextView tvAudioInfo, @NonNull TextView tvDuetOriginalBadge,
      @NonNull TextView tvDuetOriginalBadge2, @NonNull TextView tvDuetUserBadge,
      @NonNull TextView tvDuetUserBadge2, @NonNull TextView tvPreviewTitle,
      @NonNull TextView tvProgressMsg) {
    this.rootView = rootView;
    this.btnDiscard = btnDiscard;
    this.btnPreviewCover = btnPreviewCover;
    this.btnPreviewEdit = btnPreviewEdit;
    this.btnPreviewMixer = btnPreviewMixer;
    this.btnPreviewSplitMode = btnPreviewSplitMode;
    this.btnPreviewTrim = btnPreviewTrim;
    this.btnPublish = btnPublish;
    this.btnRetry = btnRetry;
    this.duetContainer = duetContainer;
    this.duetGridDividerH = duetGridDividerH;
    this.duetOriginalFrame = duetOriginalFrame;
    this.duetOriginalFrame2 = duetOriginalFrame2;
    this.duetOriginalPlayer = duetOriginalPlayer;
    this.duetOriginalPlayer2 = duetOriginalPlayer2;
    this.duetPreviewDivider = duetPreviewDivider;
    this.duetPreviewDivider2 = duetPreviewDivider2;
    this.duetRow1 = duetRow1;
    this.duetRow2 = duetRow2;
    this.duetUserFrame = duetUserFrame;
    this.duetUserFrame2 = duetUserFrame2;
    this.duetUserPlayer = duetUserPlayer;
    this.duetUserPlayer2 = duetUserPlayer2;
    this.etCaption = etCaption;
    this.ivPhotoPreview = ivPhotoPreview;
    this.playerView = playerView;
    this.progressOverlay = progressOverlay;
    this.publishProgressBar = publishProgressBar;
    this.singleMediaContainer = singleMediaContainer;
    this.topBar = topBar;
    this.tvAudioInfo = tvAudioInfo;
    this.tvDuetOriginalBadge = tvDuetOriginalBadge;
    this.tvDuetOriginalBadge2 = tvDuetOriginalBadge2;
    this.tvDuetUserBadge = tvDuetUserBadge;
    this.tvDuetUserBadge2 = tvDuetUserBadge2;
    this.tvPreviewTitle = tvPreviewTitle;
    this.tvProgressMsg = tvProgressMsg;
  }

  /**
   * Returns the view bind was given, cast to FrameLayout. This is the layout root, never the
   * parent passed to inflate, even when attachToParent is true.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the inflater has no parent type to build layout params from. The root's
   * layout_ attributes are therefore not applied until whoever adds it supplies params.
   */
  @NonNull
  public static ActivityMediaPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is used only to build layout params for the inflated root.
   */
  @NonNull
  public static ActivityMediaPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because LayoutInflater returns the parent itself
    // when it attaches. Passing false here keeps root pointing at the inflated layout root, which
    // bind needs.
    View root = inflater.inflate(R.layout.activity_media_preview, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflating and then binding means any id missing from the inflated layout surfaces here as
    // the exception thrown by bind.
    return bind(root);
  }

  /**
   * Either returns a binding with all 36 views resolved or throws. The partly resolved views are
   * never returned.
   */
  @NonNull
  public static ActivityMediaPreviewBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the exception.
    int id;
    // A labeled block whose only normal exit is the return at the end. Any break skips that return
    // and jumps straight to building the error message, with id still set to the lookup that
    // failed.
    missingId: {
      id = R.id.btnDiscard;
      // findChildViewById searches among rootView's descendants and returns null when nothing
      // matches. The result is cast to the declared type at this assignment, so a view of another
      // class under this id throws ClassCastException instead of breaking out.
      ImageButton btnDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscard == null) {
        break missingId;
      }

      // Lookups run in a fixed order and stop at the first miss, so only one missing id is ever
      // reported. For example, if both btnPublish and tvProgressMsg are absent, id holds
      // R.id.btnPublish when the break happens, and only that name appears in the message.
      id = R.id.btnPreviewCover;
      ImageButton btnPreviewCover = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewCover == null) {
        break missingId;
      }

      id = R.id.btnPreviewEdit;
      ImageButton btnPreviewEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewEdit == null) {
        break missingId;
      }

      id = R.id.btnPreviewMixer;
      ImageButton btnPreviewMixer = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewMixer == null) {
        break missingId;
      }

      id = R.id.btnPreviewSplitMode;
      ImageButton btnPreviewSplitMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewSplitMode == null) {
        break missingId;
      }

      id = R.id.btnPreviewTrim;
      ImageButton btnPreviewTrim = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewTrim == null) {
        break missingId;
      }

      id = R.id.btnPublish;
      MaterialButton btnPublish = ViewBindings.findChildViewById(rootView, id);
      if (btnPublish == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      // From here the duet views are looked up one by one. The 2-suffixed ids are separate
      // entries, so each needs its own view in the layout.
      id = R.id.duetContainer;
      LinearLayout duetContainer = ViewBindings.findChildViewById(rootView, id);
      if (duetContainer == null) {
        break missingId;
      }

      id = R.id.duetGridDividerH;
      View duetGridDividerH = ViewBindings.findChildViewById(rootView, id);
      if (duetGridDividerH == null) {
        break missingId;
      }

      id = R.id.duetOriginalFrame;
      FrameLayout duetOriginalFrame = ViewBindings.findChildViewById(rootView, id);
      if (duetOriginalFrame == null) {
        break missingId;
      }

      id = R.id.duetOriginalFrame2;
      FrameLayout duetOriginalFrame2 = ViewBindings.findChildViewById(rootView, id);
      if (duetOriginalFrame2 == null) {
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

      id = R.id.duetPreviewDivider;
      View duetPreviewDivider = ViewBindings.findChildViewById(rootView, id);
      if (duetPreviewDivider == null) {
        break missingId;
      }

      id = R.id.duetPreviewDivider2;
      View duetPreviewDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (duetPreviewDivider2 == null) {
        break missingId;
      }

      id = R.id.duetRow1;
      LinearLayout duetRow1 = ViewBindings.findChildViewById(rootView, id);
      if (duetRow1 == null) {
        break missingId;
      }

      id = R.id.duetRow2;
      LinearLayout duetRow2 = ViewBindings.findChildViewById(rootView, id);
      if (duetRow2 == null) {
        break missingId;
      }

      id = R.id.duetUserFrame;
      FrameLayout duetUserFrame = ViewBindings.findChildViewById(rootView, id);
      if (duetUserFrame == null) {
        break missingId;
      }

      id = R.id.duetUserFrame2;
      FrameLayout duetUserFrame2 = ViewBindings.findChildViewById(rootView, id);
      if (duetUserFrame2 == null) {
        break missingId;
      }

      id = R.id.duetUserPlayer;
      PlayerView duetUserPlayer = ViewBindings.findChildViewById(rootView, id);
      if (duetUserPlayer == null) {
        break missingId;
      }

      id = R.id.duetUserPlayer2;
      PlayerView duetUserPlayer2 = ViewBindings.findChildViewById(rootView, id);
      if (duetUserPlayer2 == null) {
        break missingId;
      }

      id = R.id.etCaption;
      EditText etCaption = ViewBindings.findChildViewById(rootView, id);
      if (etCaption == null) {
        break missingId;
      }

      id = R.id.ivPhotoPreview;
      ImageView ivPhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoPreview == null) {
        break missingId;
      }

      // The main player view is resolved the same way as the duet players. Having the same
      // PlayerView class does not let one stand in for another, because matching is by id alone.
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressOverlay;
      LinearLayout progressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (progressOverlay == null) {
        break missingId;
      }

      id = R.id.publishProgressBar;
      LinearProgressIndicator publishProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (publishProgressBar == null) {
        break missingId;
      }

      // singleMediaContainer is required alongside duetContainer, so both containers must exist in
      // the same layout for bind to succeed.
      id = R.id.singleMediaContainer;
      FrameLayout singleMediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (singleMediaContainer == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvAudioInfo;
      TextView tvAudioInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioInfo == null) {
        break missingId;
      }

      id = R.id.tvDuetOriginalBadge;
      TextView tvDuetOriginalBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvDuetOriginalBadge == null) {
        break missingId;
      }

      id = R.id.tvDuetOriginalBadge2;
      TextView tvDuetOriginalBadge2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDuetOriginalBadge2 == null) {
        break missingId;
      }

      id = R.id.tvDuetUserBadge;
      TextView tvDuetUserBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvDuetUserBadge == null) {
        break missingId;
      }

      id = R.id.tvDuetUserBadge2;
      TextView tvDuetUserBadge2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDuetUserBadge2 == null) {
        break missingId;
      }

      id = R.id.tvPreviewTitle;
      TextView tvPreviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewTitle == null) {
        break missingId;
      }

      // This is the last lookup. Only when it succeeds does control reach the constructor call
      // below.
      id = R.id.tvProgressMsg;
      TextView tvProgressMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressMsg == null) {
        break missingId;
      }

      // The cast of rootView to FrameLayout happens only after every child lookup has passed. A
      // layout whose root is another ViewGroup therefore fails with ClassCastException here, not
      // with the missing-view exception.
      return new ActivityMediaPreviewBinding((FrameLayout) rootView, btnDiscard, btnPreviewCover,
          btnPreviewEdit, btnPreviewMixer, btnPreviewSplitMode, btnPreviewTrim, btnPublish,
          btnRetry, duetContainer, duetGridDividerH, duetOriginalFrame, duetOriginalFrame2,
          duetOriginalPlayer, duetOriginalPlayer2, duetPreviewDivider, duetPreviewDivider2,
          duetRow1, duetRow2, duetUserFrame, duetUserFrame2, duetUserPlayer, duetUserPlayer2, etCaption,
          ivPhotoPreview, playerView, progressOverlay, publishProgressBar, singleMediaContainer,
          topBar, tvAudioInfo, tvDuetOriginalBadge, tvDuetOriginalBadge2, tvDuetUserBadge,
          tvDuetUserBadge2, tvPreviewTitle, tvProgressMsg);
    }
    // Reached only through a break. getResourceName turns the stored int id into its full
    // package:type/entry name, which makes the message readable. It throws
    // Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so neither bind nor inflate declares it and callers are
    // not forced to catch it. The message names only the first missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
