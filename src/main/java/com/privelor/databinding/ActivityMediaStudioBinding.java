/*
 * Binds the views of one screen (crop buttons, drawing tools, adjustment and cover seek bars,
 * tabs, panels and a preview image) to typed fields, so callers can use them without looking each
 * one up. Control always goes through bind. The inflate methods build the view tree, optionally
 * attach it to a parent, and pass its root to bind. bind finds each required child by id, in the
 * same order as the fields, and only then calls the private constructor. A missing child stops the
 * process with an exception that names its id, so every binding that is returned has all fields
 * filled. getRoot exposes the top LinearLayout so the tree can be placed on screen.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.privelor.media.DrawView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityMediaStudioBinding implements ViewBinding {
  /**
   * The root of the inflated tree. It is the same object bind received, cast to LinearLayout, and
   * it is returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is final and set once by the constructor to the view found under the
   * id of the same name. bind builds an instance only after every lookup has returned non-null, so
   * callers can use these fields without null checks.
   */
  @NonNull
  public final MaterialButton btnCam;

  /**
   * The crop buttons are all typed MaterialButton. If a view's class changes in the layout but its
   * field type here does not, bind fails with a ClassCastException when it assigns that view.
   */
  @NonNull
  public final MaterialButton btnCrop16x9;

  @NonNull
  public final MaterialButton btnCrop1x1;

  @NonNull
  public final MaterialButton btnCrop4x5;

  @NonNull
  public final MaterialButton btnCrop9x16;

  @NonNull
  public final MaterialButton btnCropFree;

  @NonNull
  public final MaterialButton btnDrawClear;

  @NonNull
  public final MaterialButton btnDrawEraser;

  @NonNull
  public final MaterialButton btnDrawRedo;

  @NonNull
  public final MaterialButton btnDrawUndo;

  @NonNull
  public final MaterialButton btnGallery;

  @NonNull
  public final MaterialButton btnLaunchCrop;

  @NonNull
  public final MaterialButton btnPublish;

  @NonNull
  public final MaterialButton btnResetAdjust;

  @NonNull
  public final LinearLayout chipRow;

  @NonNull
  public final LinearLayout drawPaletteRow;

  /**
   * Typed as the app's own DrawView, so the layout must inflate that class under this id for the
   * assignment in bind to succeed.
   */
  @NonNull
  public final DrawView drawView;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final LinearLayout panelAdjust;

  @NonNull
  public final LinearLayout panelCover;

  @NonNull
  public final LinearLayout panelCrop;

  @NonNull
  public final LinearLayout panelDraw;

  /**
   * Unlike the other panel fields, which are LinearLayouts, this one is a HorizontalScrollView.
   * Code that treats the panels uniformly can only rely on their common View type.
   */
  @NonNull
  public final HorizontalScrollView panelFilter;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final ProgressBar progressRender;

  @NonNull
  public final SeekBar seekBrightness;

  @NonNull
  public final SeekBar seekContrast;

  @NonNull
  public final SeekBar seekCoverFrame;

  @NonNull
  public final SeekBar seekSaturation;

  @NonNull
  public final SeekBar seekSharpness;

  @NonNull
  public final SeekBar seekWarmth;

  @NonNull
  public final TextView tabAdjust;

  @NonNull
  public final TextView tabCover;

  @NonNull
  public final TextView tabCrop;

  @NonNull
  public final TextView tabDraw;

  @NonNull
  public final TextView tabFilter;

  @NonNull
  public final LinearLayout tabRow;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvBrightness;

  @NonNull
  public final TextView tvContrast;

  @NonNull
  public final TextView tvCoverTime;

  @NonNull
  public final TextView tvSaturation;

  @NonNull
  public final TextView tvSharpness;

  @NonNull
  public final TextView tvWarmth;

  /**
   * Private, so instances come only from bind. It stores each argument without checking it and
   * relies on bind to have rejected nulls already. The parameter order must match the argument
   * order in bind's final call: many neighbouring parameters share a type, so swapping two of them
   * would still compile but would silently wire the wrong view to a field.
   */
  private ActivityMediaStudioBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCam,
      @NonNull MaterialButton btnCrop16x9, @NonNull MaterialButton btnCrop1x1,
      @NonNull MaterialButton btnCrop4x5, @NonNull MaterialButton btnCrop9x16,
      @NonNull MaterialButton btnCropFree, @NonNull MaterialButton btnDrawClear,
      @NonNull MaterialButton btnDrawEraser, @NonNull MaterialButton btnDrawRedo,
      @NonNull MaterialButton btnDrawUndo, @NonNull MaterialButton btnGallery,
      @NonNull MaterialButton btnLaunchCrop, @NonNull MaterialButton btnPublish,
      @NonNull MaterialButton btnResetAdjust, @NonNull LinearLayout chipRow,
      @NonNull LinearLayout drawPaletteRow, @NonNull DrawView drawView,
      @NonNull LinearLayout empty, @NonNull LinearLayout panelAdjust,
      @NonNull LinearLayout panelCover, @NonNull LinearLayout panelCrop,
      @NonNull LinearLayout panelDraw, @NonNull HorizontalScrollView panelFilter,
      @NonNull ImageView preview, @NonNull ProgressBar progressRender,
      @NonNull SeekBar seekBrightness, @NonNull SeekBar seekContrast,
      @NonNull SeekBar seekCoverFrame, @NonNull SeekBar seekSaturation,
      @NonNull SeekBar seekSharpness, @NonNull SeekBar seekWarmth, @NonNull TextView tabAdjust,
      @NonNull TextView tabCover, @NonNull TextView tabCrop, @NonNull TextView tabDraw,
      @NonNull TextView tabFilter, @NonNull LinearLayout tabRow, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvBrightness, @NonNull TextView tvContrast, @NonNull TextView tvCoverTime,
      @NonNull TextView tvSaturation, @NonNull TextView tvSharpness, @NonNull TextView tvWarmth) {
    this.rootView = rootView;
    this.btnCam = btnCam;
    this.btnCrop16x9 = btnCrop16x9;
    this.btnCrop1x1 = btnCrop1x1;
    this.btnCrop4x5 = btnCrop4x5;
    this.btnCrop9x16 = btnCrop9x16;
    this.btnCropFree = btnCropFree;
    this.btnDrawClear = btnDrawClear;
    this.btnDrawEraser = btnDrawEraser;
    this.btnDrawRedo = btnDrawRedo;
    this.btnDrawUndo = btnDrawUndo;
    this.btnGallery = btnGallery;
    this.btnLaunchCrop = btnLaunchCrop;
    this.btnPublish = btnPublish;
    this.btnResetAdjust = btnResetAdjust;
    this.chipRow = chipRow;
    this.drawPaletteRow = drawPaletteRow;
    this.drawView = drawView;
    this.empty = empty;
    this.panelAdjust = panelAdjust;
    this.panelCover = panelCover;
    this.panelCrop = panelCrop;
    this.panelDraw = panelDraw;
    this.panelFilter = panelFilter;
    this.preview = preview;
    this.progressRender = progressRender;
    this.seekBrightness = seekBrightness;
    this.seekContrast = seekContrast;
    this.seekCoverFrame = seekCoverFrame;
    this.seekSaturation = seekSaturation;
    this.seekSharpness = seekSharpness;
    this.seekWarmth = seekWarmth;
    this.tabAdjust = tabAdjust;
    this.tabCover = tabCover;
    this.tabCrop = tabCrop;
    this.tabDraw = tabDraw;
    this.tabFilter = tabFilter;
    this.tabRow = tabRow;
    this.toolbar = toolbar;
    this.tvBrightness = tvBrightness;
    this.tvContrast = tvContrast;
    this.tvCoverTime = tvCoverTime;
    this.tvSaturation = tvSaturation;
    this.tvSharpness = tvSharpness;
    this.tvWarmth = tvWarmth;
  }

  /**
   * Returns the LinearLayout that bind received as rootView, which is the top of the inflated tree
   * and the view to attach to a window or parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. The root's own layout attributes then have no
   * container to resolve against, and the caller must attach getRoot() itself.
   */
  @NonNull
  public static ActivityMediaStudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to LayoutInflater only so the root's layout attributes are resolved against it,
   * and always with attachToRoot false, so inflate returns the root itself rather than the parent.
   * If attachToParent is true, parent must be non-null, because addView is then called on it.
   */
  @NonNull
  public static ActivityMediaStudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_media_studio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind. If an id is missing, the exception is thrown after the root
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Succeeds only if all the required children exist under rootView and the root is a
   * LinearLayout. Otherwise it throws, and no partial binding escapes.
   */
  @NonNull
  public static ActivityMediaStudioBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block acts as a single failure exit. Each lookup stores its id in id before
    // searching, so when a break leaves the block, id still names the view that was not found, and
    // the code after the block reports it. Reaching the return inside the block means every lookup
    // succeeded.
    missingId: {
      id = R.id.btnCam;
      // findChildViewById searches the views inside rootView and returns null when nothing
      // matches. Its result is cast to the declared local type, so a view of another class fails
      // here with a ClassCastException rather than later.
      MaterialButton btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btnCrop16x9;
      MaterialButton btnCrop16x9 = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop16x9 == null) {
        break missingId;
      }

      id = R.id.btnCrop1x1;
      MaterialButton btnCrop1x1 = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop1x1 == null) {
        break missingId;
      }

      id = R.id.btnCrop4x5;
      MaterialButton btnCrop4x5 = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop4x5 == null) {
        break missingId;
      }

      id = R.id.btnCrop9x16;
      MaterialButton btnCrop9x16 = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop9x16 == null) {
        break missingId;
      }

      id = R.id.btnCropFree;
      MaterialButton btnCropFree = ViewBindings.findChildViewById(rootView, id);
      if (btnCropFree == null) {
        break missingId;
      }

      id = R.id.btnDrawClear;
      MaterialButton btnDrawClear = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawClear == null) {
        break missingId;
      }

      id = R.id.btnDrawEraser;
      MaterialButton btnDrawEraser = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawEraser == null) {
        break missingId;
      }

      id = R.id.btnDrawRedo;
      MaterialButton btnDrawRedo = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawRedo == null) {
        break missingId;
      }

      id = R.id.btnDrawUndo;
      MaterialButton btnDrawUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawUndo == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      MaterialButton btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btnLaunchCrop;
      MaterialButton btnLaunchCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnLaunchCrop == null) {
        break missingId;
      }

      id = R.id.btnPublish;
      MaterialButton btnPublish = ViewBindings.findChildViewById(rootView, id);
      if (btnPublish == null) {
        break missingId;
      }

      id = R.id.btnResetAdjust;
      MaterialButton btnResetAdjust = ViewBindings.findChildViewById(rootView, id);
      if (btnResetAdjust == null) {
        break missingId;
      }

      id = R.id.chipRow;
      LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
      if (chipRow == null) {
        break missingId;
      }

      id = R.id.drawPaletteRow;
      LinearLayout drawPaletteRow = ViewBindings.findChildViewById(rootView, id);
      if (drawPaletteRow == null) {
        break missingId;
      }

      id = R.id.drawView;
      // Only the first missing id is ever reported. If both drawView and preview were absent, the
      // block exits here and preview is never looked up, so fixing one missing view can reveal the
      // next on the following run.
      DrawView drawView = ViewBindings.findChildViewById(rootView, id);
      if (drawView == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.panelAdjust;
      LinearLayout panelAdjust = ViewBindings.findChildViewById(rootView, id);
      if (panelAdjust == null) {
        break missingId;
      }

      id = R.id.panelCover;
      LinearLayout panelCover = ViewBindings.findChildViewById(rootView, id);
      if (panelCover == null) {
        break missingId;
      }

      id = R.id.panelCrop;
      LinearLayout panelCrop = ViewBindings.findChildViewById(rootView, id);
      if (panelCrop == null) {
        break missingId;
      }

      id = R.id.panelDraw;
      LinearLayout panelDraw = ViewBindings.findChildViewById(rootView, id);
      if (panelDraw == null) {
        break missingId;
      }

      id = R.id.panelFilter;
      // The lookup type must match the field type. Changing panelFilter in the layout to a
      // LinearLayout would need this local, the field and the constructor parameter to change
      // together.
      HorizontalScrollView panelFilter = ViewBindings.findChildViewById(rootView, id);
      if (panelFilter == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.progressRender;
      ProgressBar progressRender = ViewBindings.findChildViewById(rootView, id);
      if (progressRender == null) {
        break missingId;
      }

      id = R.id.seekBrightness;
      SeekBar seekBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekBrightness == null) {
        break missingId;
      }

      id = R.id.seekContrast;
      SeekBar seekContrast = ViewBindings.findChildViewById(rootView, id);
      if (seekContrast == null) {
        break missingId;
      }

      id = R.id.seekCoverFrame;
      SeekBar seekCoverFrame = ViewBindings.findChildViewById(rootView, id);
      if (seekCoverFrame == null) {
        break missingId;
      }

      id = R.id.seekSaturation;
      SeekBar seekSaturation = ViewBindings.findChildViewById(rootView, id);
      if (seekSaturation == null) {
        break missingId;
      }

      id = R.id.seekSharpness;
      SeekBar seekSharpness = ViewBindings.findChildViewById(rootView, id);
      if (seekSharpness == null) {
        break missingId;
      }

      id = R.id.seekWarmth;
      SeekBar seekWarmth = ViewBindings.findChildViewById(rootView, id);
      if (seekWarmth == null) {
        break missingId;
      }

      id = R.id.tabAdjust;
      TextView tabAdjust = ViewBindings.findChildViewById(rootView, id);
      if (tabAdjust == null) {
        break missingId;
      }

      id = R.id.tabCover;
      TextView tabCover = ViewBindings.findChildViewById(rootView, id);
      if (tabCover == null) {
        break missingId;
      }

      id = R.id.tabCrop;
      TextView tabCrop = ViewBindings.findChildViewById(rootView, id);
      if (tabCrop == null) {
        break missingId;
      }

      id = R.id.tabDraw;
      TextView tabDraw = ViewBindings.findChildViewById(rootView, id);
      if (tabDraw == null) {
        break missingId;
      }

      id = R.id.tabFilter;
      TextView tabFilter = ViewBindings.findChildViewById(rootView, id);
      if (tabFilter == null) {
        break missingId;
      }

      id = R.id.tabRow;
      LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
      if (tabRow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvBrightness;
      TextView tvBrightness = ViewBindings.findChildViewById(rootView, id);
      if (tvBrightness == null) {
        break missingId;
      }

      id = R.id.tvContrast;
      TextView tvContrast = ViewBindings.findChildViewById(rootView, id);
      if (tvContrast == null) {
        break missingId;
      }

      id = R.id.tvCoverTime;
      TextView tvCoverTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCoverTime == null) {
        break missingId;
      }

      id = R.id.tvSaturation;
      TextView tvSaturation = ViewBindings.findChildViewById(rootView, id);
      if (tvSaturation == null) {
        break missingId;
      }

      id = R.id.tvSharpness;
      TextView tvSharpness = ViewBindings.findChildViewById(rootView, id);
      if (tvSharpness == null) {
        break missingId;
      }

      id = R.id.tvWarmth;
      TextView tvWarmth = ViewBindings.findChildViewById(rootView, id);
      if (tvWarmth == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. Any other root type throws a
      // ClassCastException here, even if every child was found. The arguments follow the
      // constructor's parameter order one for one.
      return new ActivityMediaStudioBinding((LinearLayout) rootView, btnCam, btnCrop16x9, btnCrop1x1,
          btnCrop4x5, btnCrop9x16, btnCropFree, btnDrawClear, btnDrawEraser, btnDrawRedo, btnDrawUndo,
          btnGallery, btnLaunchCrop, btnPublish, btnResetAdjust, chipRow, drawPaletteRow, drawView,
          empty, panelAdjust, panelCover, panelCrop, panelDraw, panelFilter, preview, progressRender,
          seekBrightness, seekContrast, seekCoverFrame, seekSaturation, seekSharpness, seekWarmth,
          tabAdjust, tabCover, tabCrop, tabDraw, tabFilter, tabRow, toolbar, tvBrightness, tvContrast,
          tvCoverTime, tvSaturation, tvSharpness, tvWarmth);
    }
    // Reached only through a break, with id holding the lookup that failed. getResourceName turns
    // the integer into a readable name in the package:type/entry form. For example, a missing
    // tvWarmth produces a name ending in id/tvWarmth, which makes the failing view easy to find in
    // the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of leaving a null field behind, keeps the invariant that no binding
    // ever exists with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
