/*
 * Binds the dialog_add_participant layout to typed references: a LinearLayout root holding a
 * search EditText and a RecyclerView. Both inflate overloads build the view tree and pass it to
 * bind. bind looks up each child by id and throws on the first one it cannot find, so an instance
 * always holds every view.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;

public final class DialogAddParticipantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearchParticipant;

  @NonNull
  public final RecyclerView rvParticipantsList;

  private DialogAddParticipantBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etSearchParticipant, @NonNull RecyclerView rvParticipantsList) {
    this.rootView = rootView;
    this.etSearchParticipant = etSearchParticipant;
    this.rvParticipantsList = rvParticipantsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, so the parent only supplies layout params and bind
    // receives the new root rather than the parent. Attaching is then done by hand, which throws
    // if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.dialog_add_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddParticipantBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it still holds the id of the view that was
    // not found.
    missingId: {
      id = R.id.etSearchParticipant;
      EditText etSearchParticipant = ViewBindings.findChildViewById(rootView, id);
      if (etSearchParticipant == null) {
        break missingId;
      }

      id = R.id.rvParticipantsList;
      RecyclerView rvParticipantsList = ViewBindings.findChildViewById(rootView, id);
      if (rvParticipantsList == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout; this cast runs only
      // after both lookups succeed.
      return new DialogAddParticipantBinding((LinearLayout) rootView, etSearchParticipant,
          rvParticipantsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
