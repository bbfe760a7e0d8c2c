/*
 * Binds the dialog_in_call_messages layout: a LinearLayout root with an ImageButton for sending,
 * an EditText for typing and a RecyclerView of messages. inflate builds the views and hands them
 * to bind. bind resolves each one by id and throws a NullPointerException that names the first id
 * it cannot find.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;

public final class DialogInCallMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnSendInCallMessage;

  @NonNull
  public final EditText etInCallMessage;

  @NonNull
  public final RecyclerView rvInCallMessages;

  private DialogInCallMessagesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnSendInCallMessage, @NonNull EditText etInCallMessage,
      @NonNull RecyclerView rvInCallMessages) {
    this.rootView = rootView;
    this.btnSendInCallMessage = btnSendInCallMessage;
    this.etInCallMessage = etInCallMessage;
    this.rvInCallMessages = rvInCallMessages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInCallMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInCallMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached by the inflater itself, so the returned root stays the inflated
    // LinearLayout. Manual attaching throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.dialog_in_call_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInCallMessagesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Children are checked in the order send button, text field, list. For example, a layout
    // lacking both etInCallMessage and rvInCallMessages is reported as lacking etInCallMessage.
    missingId: {
      id = R.id.btnSendInCallMessage;
      ImageButton btnSendInCallMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendInCallMessage == null) {
        break missingId;
      }

      id = R.id.etInCallMessage;
      EditText etInCallMessage = ViewBindings.findChildViewById(rootView, id);
      if (etInCallMessage == null) {
        break missingId;
      }

      id = R.id.rvInCallMessages;
      RecyclerView rvInCallMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvInCallMessages == null) {
        break missingId;
      }

      // Reached only when all three children exist. The cast fails with ClassCastException if the
      // root is not a LinearLayout.
      return new DialogInCallMessagesBinding((LinearLayout) rootView, btnSendInCallMessage,
          etInCallMessage, rvInCallMessages);
    }
    // The error is raised before any binding object exists, so a caller never receives a partly
    // filled instance.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
