/*
 * Binds the fragment_feed layout: a CoordinatorLayout root holding a toolbar, tabs, a
 * SwipeRefreshLayout, two RecyclerViews, a ShimmerFrameLayout, an empty-state LinearLayout and a
 * create view. Unlike fragment_chats, the SwipeRefreshLayout here is a child found by id, not the
 * root. inflate creates the tree, and bind resolves all eight children in a fixed order, throwing
 * on the first one absent.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

public final class FragmentFeedBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * btnCreate is typed as plain View, so any widget class may carry this id. Callers get only the
   * View API, such as click listeners and visibility.
   */
  @NonNull
  public final View btnCreate;

  @NonNull
  public final TabLayout feedTabs;

  @NonNull
  public final RecyclerView rvPosts;

  @NonNull
  public final RecyclerView rvStories;

  /**
   * ShimmerFrameLayout comes from com.facebook.shimmer. Its lookup casts the result, so a plain
   * FrameLayout under shimmerFeed would throw ClassCastException.
   */
  @NonNull
  public final ShimmerFrameLayout shimmerFeed;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * tvEmpty is a LinearLayout, not a TextView.
   */
  @NonNull
  public final LinearLayout tvEmpty;

  private FragmentFeedBinding(@NonNull CoordinatorLayout rootView, @NonNull View btnCreate,
      @NonNull TabLayout feedTabs, @NonNull RecyclerView rvPosts, @NonNull RecyclerView rvStories,
      @NonNull ShimmerFrameLayout shimmerFeed, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbar, @NonNull LinearLayout tvEmpty) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.feedTabs = feedTabs;
    this.rvPosts = rvPosts;
    this.rvStories = rvStories;
    this.shimmerFeed = shimmerFeed;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root CoordinatorLayout is created without container layout params and is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so bind receives the CoordinatorLayout root. addView then
    // attaches it by hand and throws if parent is null.
    View root = inflater.inflate(R.layout.fragment_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow the field order from btnCreate to tvEmpty. For example, if rvStories and
    // toolbar were both absent, rvStories is reported because it is looked up first.
    missingId: {
      id = R.id.btnCreate;
      // Because the target type is View, this lookup can never fail by cast. It fails only when no
      // view under the root has this id.
      View btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.feedTabs;
      TabLayout feedTabs = ViewBindings.findChildViewById(rootView, id);
      if (feedTabs == null) {
        break missingId;
      }

      id = R.id.rvPosts;
      RecyclerView rvPosts = ViewBindings.findChildViewById(rootView, id);
      if (rvPosts == null) {
        break missingId;
      }

      id = R.id.rvStories;
      RecyclerView rvStories = ViewBindings.findChildViewById(rootView, id);
      if (rvStories == null) {
        break missingId;
      }

      id = R.id.shimmerFeed;
      ShimmerFrameLayout shimmerFeed = ViewBindings.findChildViewById(rootView, id);
      if (shimmerFeed == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      LinearLayout tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The CoordinatorLayout cast happens only after all eight lookups pass. A root of another
      // type throws ClassCastException.
      return new FragmentFeedBinding((CoordinatorLayout) rootView, btnCreate, feedTabs, rvPosts,
          rvStories, shimmerFeed, swipeRefresh, toolbar, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
