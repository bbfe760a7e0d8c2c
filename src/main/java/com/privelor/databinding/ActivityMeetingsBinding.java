/*
 * Gives typed access to the three required views of the meetings layout: a create button, a list
 * and a toolbar. inflate builds the tree, optionally attaches it, and passes its root to bind.
 * bind checks btnCreate, list and toolbar in that order and builds the binding only when all three
 * exist; otherwise it throws, naming the first missing id.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityMeetingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final ListView list;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityMeetingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCreate,
      @NonNull ListView list, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.list = list;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeetingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeetingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to resolve layout attributes. Attaching is done by addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_meetings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeetingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup records its id first, so a break leaves id set to the missing view. For example,
    // with no list view the message names id/list, and toolbar is never checked.
    missingId: {
      id = R.id.btnCreate;
      MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws a ClassCastException if the layout root is not a LinearLayout, even when all three
      // children were found.
      return new ActivityMeetingsBinding((LinearLayout) rootView, btnCreate, list, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
