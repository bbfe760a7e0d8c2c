/*
 * Binds the dialog_create_post layout: a LinearLayout root with two MaterialButtons, an
 * ImageButton, a TextInputEditText caption field, an ImageView and a FrameLayout container.
 * inflate produces the tree and bind resolves all six children by id. bind throws on the first
 * child it cannot find, so every public field is non-null once an instance exists.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogCreatePostBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnPickImage and btnPickVideo must be MaterialButton instances in the layout, not plain
   * Buttons, or the lookups below fail with a cast error.
   */
  @NonNull
  public final MaterialButton btnPickImage;

  @NonNull
  public final MaterialButton btnPickVideo;

  @NonNull
  public final ImageButton btnRemoveMedia;

  @NonNull
  public final TextInputEditText etCaption;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final FrameLayout mediaPreviewContainer;

  private DialogCreatePostBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPickImage, @NonNull MaterialButton btnPickVideo,
      @NonNull ImageButton btnRemoveMedia, @NonNull TextInputEditText etCaption,
      @NonNull ImageView ivPreview, @NonNull FrameLayout mediaPreviewContainer) {
    this.rootView = rootView;
    this.btnPickImage = btnPickImage;
    this.btnPickVideo = btnPickVideo;
    this.btnRemoveMedia = btnRemoveMedia;
    this.etCaption = etCaption;
    this.ivPreview = ivPreview;
    this.mediaPreviewContainer = mediaPreviewContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreatePostBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's XML layout params have no container to resolve
    // against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreatePostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when attaching is requested, so bind always gets the inflated root.
    // addView is then called by hand, which throws if parent is null.
    View root = inflater.inflate(R.layout.dialog_create_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreatePostBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup overwrites id before it runs, so the failure message names exactly the first
    // absent child. For example, if ivPreview is absent, the error is reported for ivPreview even
    // if mediaPreviewContainer is also absent.
    missingId: {
      id = R.id.btnPickImage;
      // findChildViewById is generic, so assigning its result to MaterialButton casts it. A view
      // of another class under this id throws ClassCastException here instead of being reported as
      // absent.
      MaterialButton btnPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPickImage == null) {
        break missingId;
      }

      id = R.id.btnPickVideo;
      MaterialButton btnPickVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPickVideo == null) {
        break missingId;
      }

      id = R.id.btnRemoveMedia;
      ImageButton btnRemoveMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveMedia == null) {
        break missingId;
      }

      id = R.id.etCaption;
      TextInputEditText etCaption = ViewBindings.findChildViewById(rootView, id);
      if (etCaption == null) {
        break missingId;
      }

      id = R.id.ivPreview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.mediaPreviewContainer;
      FrameLayout mediaPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreviewContainer == null) {
        break missingId;
      }

      // The root cast runs last and throws ClassCastException if the root is not a LinearLayout.
      return new DialogCreatePostBinding((LinearLayout) rootView, btnPickImage, btnPickVideo,
          btnRemoveMedia, etCaption, ivPreview, mediaPreviewContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
