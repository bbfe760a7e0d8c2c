/*
 * Gives typed access to the four child views of the item_story layout under its LinearLayout root.
 * inflate builds the tree and passes it to bind, which finds each child by ID and fails with the
 * first missing one. A returned binding holds final, non-null references fixed to that tree.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemStoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAddBadge;

  @NonNull
  public final ShapeableImageView ivStoryAvatar;

  /**
   * Declared as plain View, so any view class with this ID passes bind without a
   * ClassCastException.
   */
  @NonNull
  public final View storyRing;

  @NonNull
  public final TextView tvStoryUsername;

  /**
   * Private so that instances only come from bind, after all four lookups have succeeded.
   */
  private ItemStoryBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAddBadge,
      @NonNull ShapeableImageView ivStoryAvatar, @NonNull View storyRing,
      @NonNull TextView tvStoryUsername) {
    this.rootView = rootView;
    this.ivAddBadge = ivAddBadge;
    this.ivStoryAvatar = ivStoryAvatar;
    this.storyRing = storyRing;
    this.tvStoryUsername = tvStoryUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching separately keeps parent's layout parameters on root while
    // letting attachToParent decide; parent must then be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.item_story, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so a break leaves it naming the first missing view; if
    // ivStoryAvatar is absent, storyRing and tvStoryUsername are not searched.
    missingId: {
      id = R.id.ivAddBadge;
      ImageView ivAddBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivAddBadge == null) {
        break missingId;
      }

      id = R.id.ivStoryAvatar;
      ShapeableImageView ivStoryAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivStoryAvatar == null) {
        break missingId;
      }

      id = R.id.storyRing;
      View storyRing = ViewBindings.findChildViewById(rootView, id);
      if (storyRing == null) {
        break missingId;
      }

      id = R.id.tvStoryUsername;
      TextView tvStoryUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvStoryUsername == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout and otherwise throws
      // ClassCastException.
      return new ItemStoryBinding((LinearLayout) rootView, ivAddBadge, ivStoryAvatar, storyRing,
          tvStoryUsername);
    }
    // The resource name ends in id/ followed by the missing entry, for example id/storyRing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
