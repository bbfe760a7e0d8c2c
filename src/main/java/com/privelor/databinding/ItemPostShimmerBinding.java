/*
 * Wraps the item_post_shimmer layout, which binds no child views, so the binding holds only its
 * root: inflate builds the tree, and bind checks the root and casts it to a LinearLayout.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.privelor.R;

public final class ItemPostShimmerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemPostShimmerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostShimmerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostShimmerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_post_shimmer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPostShimmerBinding bind(@NonNull View rootView) {
    // A null root is rejected here despite the @NonNull annotation, giving the message rootView
    // instead of a binding whose getRoot would return null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // With no ID lookups, the cast is the only remaining check, and it throws ClassCastException
    // if the root is not a LinearLayout.
    return new ItemPostShimmerBinding((LinearLayout) rootView);
  }
}
