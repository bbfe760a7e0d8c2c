/*
 * Binds the dialog_call_quick_messages layout: a LinearLayout root with four quick-message
 * TextViews, an ImageButton and an EditText for a custom reject message. inflate creates the tree
 * and delegates to bind. bind resolves the six children in a fixed order and either returns an
 * instance with every field set or throws, so callers never see a null field.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;

public final class DialogCallQuickMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four quick-message entries are typed as TextView; only btnSendCustomReject is an
   * ImageButton.
   */
  @NonNull
  public final TextView btnQuickMsg1;

  @NonNull
  public final TextView btnQuickMsg2;

  @NonNull
  public final TextView btnQuickMsg3;

  @NonNull
  public final TextView btnQuickMsg4;

  @NonNull
  public final ImageButton btnSendCustomReject;

  @NonNull
  public final EditText etCustomRejectMessage;

  private DialogCallQuickMessagesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnQuickMsg1, @NonNull TextView btnQuickMsg2,
      @NonNull TextView btnQuickMsg3, @NonNull TextView btnQuickMsg4,
      @NonNull ImageButton btnSendCustomReject, @NonNull EditText etCustomRejectMessage) {
    this.rootView = rootView;
    this.btnQuickMsg1 = btnQuickMsg1;
    this.btnQuickMsg2 = btnQuickMsg2;
    this.btnQuickMsg3 = btnQuickMsg3;
    this.btnQuickMsg4 = btnQuickMsg4;
    this.btnSendCustomReject = btnSendCustomReject;
    this.etCustomRejectMessage = etCustomRejectMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCallQuickMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container layout params are applied to the root and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCallQuickMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. The false flag keeps the returned view as the
    // inflated root, which bind can then cast.
    View root = inflater.inflate(R.layout.dialog_call_quick_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCallQuickMessagesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run from btnQuickMsg1 to etCustomRejectMessage and stop at the first null. For
    // example, if both btnQuickMsg3 and btnSendCustomReject were absent, only btnQuickMsg3 would
    // be reported.
    missingId: {
      id = R.id.btnQuickMsg1;
      TextView btnQuickMsg1 = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickMsg1 == null) {
        break missingId;
      }

      id = R.id.btnQuickMsg2;
      TextView btnQuickMsg2 = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickMsg2 == null) {
        break missingId;
      }

      id = R.id.btnQuickMsg3;
      TextView btnQuickMsg3 = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickMsg3 == null) {
        break missingId;
      }

      id = R.id.btnQuickMsg4;
      TextView btnQuickMsg4 = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickMsg4 == null) {
        break missingId;
      }

      id = R.id.btnSendCustomReject;
      ImageButton btnSendCustomReject = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCustomReject == null) {
        break missingId;
      }

      id = R.id.etCustomRejectMessage;
      EditText etCustomRejectMessage = ViewBindings.findChildViewById(rootView, id);
      if (etCustomRejectMessage == null) {
        break missingId;
      }

      // The LinearLayout cast is reached only after all six lookups succeed. A root of another
      // type yields ClassCastException instead of the absent-view error.
      return new DialogCallQuickMessagesBinding((LinearLayout) rootView, btnQuickMsg1, btnQuickMsg2,
          btnQuickMsg3, btnQuickMsg4, btnSendCustomReject, etCustomRejectMessage);
    }
    // Turns the numeric id into its resource name, so the message names the view rather than
    // showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
