/*
 * Binds the dialog_media_preview layout: a LinearLayout root containing an ImageView, an
 * ImageButton, a Media3 PlayerView, and a nested LinearLayout with a TextView. inflate only builds
 * the tree and delegates to bind. bind requires all five children to be present in the layout and
 * throws on the first one it cannot find.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class DialogMediaPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final ImageButton previewPlay;

  /**
   * PlayerView comes from AndroidX Media3, so this binding needs that UI library at compile time
   * and run time.
   */
  @NonNull
  public final PlayerView previewPlayer;

  /**
   * previewVoice is a nested LinearLayout and is a different view from the root LinearLayout
   * returned by getRoot.
   */
  @NonNull
  public final LinearLayout previewVoice;

  @NonNull
  public final TextView previewVoiceLabel;

  private DialogMediaPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView previewImage, @NonNull ImageButton previewPlay,
      @NonNull PlayerView previewPlayer, @NonNull LinearLayout previewVoice,
      @NonNull TextView previewVoiceLabel) {
    this.rootView = rootView;
    this.previewImage = previewImage;
    this.previewPlay = previewPlay;
    this.previewPlayer = previewPlayer;
    this.previewVoice = previewVoice;
    this.previewVoiceLabel = previewVoiceLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMediaPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMediaPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens through addView afterwards,
    // and throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.dialog_media_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMediaPreviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookup order is previewImage, previewPlay, previewPlayer, previewVoice,
    // previewVoiceLabel. The first null breaks out, with id left on that view for the error
    // message.
    missingId: {
      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.previewPlay;
      ImageButton previewPlay = ViewBindings.findChildViewById(rootView, id);
      if (previewPlay == null) {
        break missingId;
      }

      id = R.id.previewPlayer;
      // The generic result is cast to PlayerView here. A different view class under previewPlayer
      // fails with ClassCastException, not with the absent-view error.
      PlayerView previewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayer == null) {
        break missingId;
      }

      id = R.id.previewVoice;
      LinearLayout previewVoice = ViewBindings.findChildViewById(rootView, id);
      if (previewVoice == null) {
        break missingId;
      }

      id = R.id.previewVoiceLabel;
      TextView previewVoiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (previewVoiceLabel == null) {
        break missingId;
      }

      // Both the root and previewVoice are LinearLayouts; the root is cast here only after every
      // child lookup has passed.
      return new DialogMediaPreviewBinding((LinearLayout) rootView, previewImage, previewPlay,
          previewPlayer, previewVoice, previewVoiceLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
