/*
 * Binds the fragment_chats layout, whose root is itself a SwipeRefreshLayout containing a toolbar,
 * a chats RecyclerView, an empty-state TextView and two action views. One field, swipeRefresh, is
 * the root rather than a child, so getRoot() and swipeRefresh return the same object. bind
 * resolves the other five views by id and throws on the first one it cannot find.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentChatsBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView btnArchives;

  @NonNull
  public final FloatingActionButton btnNewChat;

  /**
   * llEmpty is a TextView, not a layout. btnArchives is also a plain TextView rather than a button
   * class.
   */
  @NonNull
  public final TextView llEmpty;

  @NonNull
  public final RecyclerView rvChats;

  /**
   * Always the same instance as rootView.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbarChats;

  private FragmentChatsBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView btnArchives,
      @NonNull FloatingActionButton btnNewChat, @NonNull TextView llEmpty,
      @NonNull RecyclerView rvChats, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbarChats) {
    this.rootView = rootView;
    this.btnArchives = btnArchives;
    this.btnNewChat = btnNewChat;
    this.llEmpty = llEmpty;
    this.rvChats = rvChats;
    this.swipeRefresh = swipeRefresh;
    this.toolbarChats = toolbarChats;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind gets the SwipeRefreshLayout root. Manual attaching throws if
    // attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.fragment_chats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only five ids are looked up, in declaration order. swipeRefresh is never searched for, so it
    // can never be the id named in the error.
    missingId: {
      id = R.id.btnArchives;
      TextView btnArchives = ViewBindings.findChildViewById(rootView, id);
      if (btnArchives == null) {
        break missingId;
      }

      id = R.id.btnNewChat;
      FloatingActionButton btnNewChat = ViewBindings.findChildViewById(rootView, id);
      if (btnNewChat == null) {
        break missingId;
      }

      id = R.id.llEmpty;
      TextView llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.rvChats;
      RecyclerView rvChats = ViewBindings.findChildViewById(rootView, id);
      if (rvChats == null) {
        break missingId;
      }

      // swipeRefresh is the root view itself, so it is taken by casting rootView rather than by a
      // child lookup. This cast runs before the toolbarChats lookup, so a root of the wrong type
      // throws ClassCastException even when toolbarChats is also absent.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.toolbarChats;
      MaterialToolbar toolbarChats = ViewBindings.findChildViewById(rootView, id);
      if (toolbarChats == null) {
        break missingId;
      }

      // This second cast of rootView cannot fail once the cast above has passed.
      return new FragmentChatsBinding((SwipeRefreshLayout) rootView, btnArchives, btnNewChat,
          llEmpty, rvChats, swipeRefresh, toolbarChats);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
