/*
 * Holds typed references to every view with an id in the activity_admin layout, so callers reach
 * the toolbar, buttons, switch, user list and text readouts without repeated lookups. Both inflate
 * methods build the view tree and hand its root to bind. bind looks up each required view by id
 * and either builds the instance or throws. bind can also be called directly on a tree already
 * inflated from the same layout. An instance keeps no state beyond these references, and the views
 * remain part of the tree under getRoot.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Every field is assigned once in the private constructor, which only bind calls, so an instance
 * exists only after all twenty-two child views were found.
 */
public final class ActivityAdminBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, after the cast. It is private and reached only
   * through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * These fields point at the views inside the live tree, so setting a listener or text through
   * them changes what is on screen.
   */
  @NonNull
  public final MaterialButton btnAdminDeletePost;

  @NonNull
  public final MaterialButton btnAdminDeleteReel;

  @NonNull
  public final MaterialButton btnAdminEditPost;

  @NonNull
  public final MaterialButton btnForceLocal;

  @NonNull
  public final MaterialButton btnForcePublic;

  @NonNull
  public final MaterialButton btnPingTest;

  @NonNull
  public final MaterialButton btnTestIce;

  @NonNull
  public final RecyclerView rvUsers;

  @NonNull
  public final SwitchMaterial switchDebugOverlay;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvActiveHost;

  @NonNull
  public final TextView tvFailoverStats;

  @NonNull
  public final TextView tvHandoverStats;

  @NonNull
  public final TextView tvMessaging;

  @NonNull
  public final TextView tvNet;

  @NonNull
  public final TextView tvNetBadge;

  @NonNull
  public final TextView tvNetState;

  @NonNull
  public final TextView tvPingResult;

  @NonNull
  public final TextView tvRecentLogs;

  @NonNull
  public final TextView tvSiblings;

  @NonNull
  public final TextView tvStats;

  @NonNull
  public final TextView tvWebRtcConfig;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked every
   * argument against null.
   */
  private ActivityAdminBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnAdminDeletePost, @NonNull MaterialButton btnAdminDeleteReel,
      @NonNull MaterialButton btnAdminEditPost, @NonNull MaterialButton btnForceLocal,
      @NonNull MaterialButton btnForcePublic, @NonNull MaterialButton btnPingTest,
      @NonNull MaterialButton btnTestIce, @NonNull RecyclerView rvUsers,
      @NonNull SwitchMaterial switchDebugOverlay, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvActiveHost, @NonNull TextView tvFailoverStats,
      @NonNull TextView tvHandoverStats, @NonNull TextView tvMessaging, @NonNull TextView tvNet,
      @NonNull TextView tvNetBadge, @NonNull TextView tvNetState, @NonNull TextView tvPingResult,
      @NonNull TextView tvRecentLogs, @NonNull TextView tvSiblings, @NonNull TextView tvStats,
      @NonNull TextView tvWebRtcConfig) {
    this.rootView = rootView;
    this.btnAdminDeletePost = btnAdminDeletePost;
    this.btnAdminDeleteReel = btnAdminDeleteReel;
    this.btnAdminEditPost = btnAdminEditPost;
    this.btnForceLocal = btnForceLocal;
    this.btnForcePublic = btnForcePublic;
    this.btnPingTest = btnPingTest;
    this.btnTestIce = btnTestIce;
    this.rvUsers = rvUsers;
    this.switchDebugOverlay = switchDebugOverlay;
    this.toolbar = toolbar;
    this.tvActiveHost = tvActiveHost;
    this.tvFailoverStats = tvFailoverStats;
    this.tvHandoverStats = tvHandoverStats;
    this.tvMessaging = tvMessaging;
    this.tvNet = tvNet;
    this.tvNetBadge = tvNetBadge;
    this.tvNetState = tvNetState;
    this.tvPingResult = tvPingResult;
    this.tvRecentLogs = tvRecentLogs;
    this.tvSiblings = tvSiblings;
    this.tvStats = tvStats;
    this.tvWebRtcConfig = tvWebRtcConfig;
  }

  /**
   * Declared as CoordinatorLayout rather than View, so callers can use layout-specific methods
   * without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout parameters are not resolved against any container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout root rather than
    // parent. parent is still used to build the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    // When attachToParent is true, parent must not be null, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdminBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // id is set before each lookup so that, when a break happens, it still holds the id of the
      // view that was not found.
      id = R.id.btnAdminDeletePost;
      // findChildViewById returns null when no view with this id is found. A view of another type
      // under this id fails the assignment with a ClassCastException instead of reaching the null
      // check.
      MaterialButton btnAdminDeletePost = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminDeletePost == null) {
        break missingId;
      }

      id = R.id.btnAdminDeleteReel;
      MaterialButton btnAdminDeleteReel = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminDeleteReel == null) {
        break missingId;
      }

      id = R.id.btnAdminEditPost;
      MaterialButton btnAdminEditPost = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminEditPost == null) {
        break missingId;
      }

      id = R.id.btnForceLocal;
      MaterialButton btnForceLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnForceLocal == null) {
        break missingId;
      }

      id = R.id.btnForcePublic;
      MaterialButton btnForcePublic = ViewBindings.findChildViewById(rootView, id);
      if (btnForcePublic == null) {
        break missingId;
      }

      id = R.id.btnPingTest;
      MaterialButton btnPingTest = ViewBindings.findChildViewById(rootView, id);
      if (btnPingTest == null) {
        break missingId;
      }

      id = R.id.btnTestIce;
      MaterialButton btnTestIce = ViewBindings.findChildViewById(rootView, id);
      if (btnTestIce == null) {
        break missingId;
      }

      id = R.id.rvUsers;
      RecyclerView rvUsers = ViewBindings.findChildViewById(rootView, id);
      if (rvUsers == null) {
        break missingId;
      }

      id = R.id.switchDebugOverlay;
      SwitchMaterial switchDebugOverlay = ViewBindings.findChildViewById(rootView, id);
      if (switchDebugOverlay == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvActiveHost;
      TextView tvActiveHost = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveHost == null) {
        break missingId;
      }

      id = R.id.tvFailoverStats;
      TextView tvFailoverStats = ViewBindings.findChildViewById(rootView, id);
      if (tvFailoverStats == null) {
        break missingId;
      }

      id = R.id.tvHandoverStats;
      TextView tvHandoverStats = ViewBindings.findChildViewById(rootView, id);
      if (tvHandoverStats == null) {
        break missingId;
      }

      id = R.id.tvMessaging;
      TextView tvMessaging = ViewBindings.findChildViewById(rootView, id);
      if (tvMessaging == null) {
        break missingId;
      }

      id = R.id.tvNet;
      TextView tvNet = ViewBindings.findChildViewById(rootView, id);
      if (tvNet == null) {
        break missingId;
      }

      id = R.id.tvNetBadge;
      TextView tvNetBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvNetBadge == null) {
        break missingId;
      }

      id = R.id.tvNetState;
      TextView tvNetState = ViewBindings.findChildViewById(rootView, id);
      if (tvNetState == null) {
        break missingId;
      }

      id = R.id.tvPingResult;
      TextView tvPingResult = ViewBindings.findChildViewById(rootView, id);
      if (tvPingResult == null) {
        break missingId;
      }

      id = R.id.tvRecentLogs;
      TextView tvRecentLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentLogs == null) {
        break missingId;
      }

      id = R.id.tvSiblings;
      TextView tvSiblings = ViewBindings.findChildViewById(rootView, id);
      if (tvSiblings == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      id = R.id.tvWebRtcConfig;
      TextView tvWebRtcConfig = ViewBindings.findChildViewById(rootView, id);
      if (tvWebRtcConfig == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeeded. The cast throws ClassCastException if
      // rootView is not a CoordinatorLayout.
      return new ActivityAdminBinding((CoordinatorLayout) rootView, btnAdminDeletePost,
          btnAdminDeleteReel, btnAdminEditPost, btnForceLocal, btnForcePublic, btnPingTest,
          btnTestIce, rvUsers, switchDebugOverlay, toolbar, tvActiveHost, tvFailoverStats,
          tvHandoverStats, tvMessaging, tvNet, tvNetBadge, tvNetState, tvPingResult, tvRecentLogs,
          tvSiblings, tvStats, tvWebRtcConfig);
    }
    // Turns the failing numeric id back into its resource name. For example, if only tvNet is
    // missing, the first fourteen checks pass, id equals R.id.tvNet, and the message ends with
    // tvNet's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null means bind never returns null, in line with its
    // @NonNull annotation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
