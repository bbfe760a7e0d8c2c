/*
 * Gives typed access to the views of the item_reel layout, whose root is a ConstraintLayout
 * holding a media3 PlayerView, action buttons, counters, a product card and progress bars. inflate
 * builds the tree and passes it to bind, which looks up all twenty-six child views by ID in a
 * fixed order. bind stops at the first one missing and reports it by resource name. Only when
 * every lookup succeeds does it call the private constructor, so each field of a returned binding
 * is non-null and stays fixed to that one tree. Callers read the views through the public final
 * fields and reach the whole item through getRoot.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemReelBinding implements ViewBinding {
  /**
   * Private and handed out only through getRoot, which returns it as a ConstraintLayout so callers
   * can use it without a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and, after bind succeeds, non-null; a view that is only hidden in
   * the layout is still bound, but removing it from the XML makes bind throw.
   */
  @NonNull
  public final ProgressBar bottomProgressBar;

  @NonNull
  public final ImageButton btnReelBookmark;

  @NonNull
  public final ImageButton btnReelComment;

  @NonNull
  public final ImageButton btnReelDuet;

  @NonNull
  public final ImageButton btnReelFollow;

  @NonNull
  public final ImageButton btnReelLike;

  @NonNull
  public final ImageButton btnReelMore;

  @NonNull
  public final ImageButton btnReelMute;

  @NonNull
  public final ImageButton btnReelShare;

  @NonNull
  public final MaterialCardView cardProduct;

  @NonNull
  public final FrameLayout heartAnimContainer;

  @NonNull
  public final ShapeableImageView ivAuthorAvatar;

  @NonNull
  public final ImageView ivMusicDisc;

  @NonNull
  public final ImageView ivPauseIndicator;

  /**
   * The layout element with this ID must be a media3 PlayerView or a subclass, because bind casts
   * the found view to this type.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar reelLoadingProgress;

  @NonNull
  public final TextView tvAudioTitle;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvCaption;

  @NonNull
  public final TextView tvDuet;

  @NonNull
  public final TextView tvProductName;

  @NonNull
  public final TextView tvProductPrice;

  @NonNull
  public final TextView tvReelBookmarks;

  @NonNull
  public final TextView tvReelComments;

  @NonNull
  public final TextView tvReelDuetLabel;

  @NonNull
  public final TextView tvReelLikes;

  /**
   * Private so that the only way to get an instance is through bind, after every one of the
   * twenty-six lookups has succeeded.
   */
  private ItemReelBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar bottomProgressBar, @NonNull ImageButton btnReelBookmark,
      @NonNull ImageButton btnReelComment, @NonNull ImageButton btnReelDuet,
      @NonNull ImageButton btnReelFollow, @NonNull ImageButton btnReelLike,
      @NonNull ImageButton btnReelMore, @NonNull ImageButton btnReelMute,
      @NonNull ImageButton btnReelShare, @NonNull MaterialCardView cardProduct,
      @NonNull FrameLayout heartAnimContainer, @NonNull ShapeableImageView ivAuthorAvatar,
      @NonNull ImageView ivMusicDisc, @NonNull ImageView ivPauseIndicator,
      @NonNull PlayerView playerView, @NonNull ProgressBar reelLoadingProgress,
      @NonNull TextView tvAudioTitle, @NonNull TextView tvAuthor, @NonNull TextView tvCaption,
      @NonNull TextView tvDuet, @NonNull TextView tvProductName, @NonNull TextView tvProductPrice,
      @NonNull TextView tvReelBookmarks, @NonNull TextView tvReelComments,
      @NonNull TextView tvReelDuetLabel, @NonNull TextView tvReelLikes) {
    this.rootView = rootView;
    this.bottomProgressBar = bottomProgressBar;
    this.btnReelBookmark = btnReelBookmark;
    this.btnReelComment = btnReelComment;
    this.btnReelDuet = btnReelDuet;
    this.btnReelFollow = btnReelFollow;
    this.btnReelLike = btnReelLike;
    this.btnReelMore = btnReelMore;
    this.btnReelMute = btnReelMute;
    this.btnReelShare = btnReelShare;
    this.cardProduct = cardProduct;
    this.heartAnimContainer = heartAnimContainer;
    this.ivAuthorAvatar = ivAuthorAvatar;
    this.ivMusicDisc = ivMusicDisc;
    this.ivPauseIndicator = ivPauseIndicator;
    this.playerView = playerView;
    this.reelLoadingProgress = reelLoadingProgress;
    this.tvAudioTitle = tvAudioTitle;
    this.tvAuthor = tvAuthor;
    this.tvCaption = tvCaption;
    this.tvDuet = tvDuet;
    this.tvProductName = tvProductName;
    this.tvProductPrice = tvProductPrice;
    this.tvReelBookmarks = tvReelBookmarks;
    this.tvReelComments = tvReelComments;
    this.tvReelDuetLabel = tvReelDuetLabel;
    this.tvReelLikes = tvReelLikes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReelBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not resolved against any container;
    // prefer the three-argument form when a parent exists.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build fitting layout parameters; attachment is left to the next step
    // so that the layout parameters and the attach choice stay separate.
    View root = inflater.inflate(R.layout.item_reel, parent, false);
    // addView is called on parent directly, so parent must be non-null when attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is attached before bind runs, so if a view is missing the exception comes after
    // root has already joined parent.
    return bind(root);
  }

  @NonNull
  public static ItemReelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Example: if btnReelMute is absent, the lookups for bottomProgressBar through btnReelMore
    // succeed, id is then set to R.id.btnReelMute, the null check breaks out, and btnReelShare
    // onward are never searched.
    missingId: {
      id = R.id.bottomProgressBar;
      // findChildViewById searches only the root's descendants, and its generic result is cast to
      // ProgressBar, so a view with this ID but another class throws ClassCastException rather
      // than returning null.
      ProgressBar bottomProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomProgressBar == null) {
        break missingId;
      }

      id = R.id.btnReelBookmark;
      ImageButton btnReelBookmark = ViewBindings.findChildViewById(rootView, id);
      if (btnReelBookmark == null) {
        break missingId;
      }

      id = R.id.btnReelComment;
      ImageButton btnReelComment = ViewBindings.findChildViewById(rootView, id);
      if (btnReelComment == null) {
        break missingId;
      }

      id = R.id.btnReelDuet;
      ImageButton btnReelDuet = ViewBindings.findChildViewById(rootView, id);
      if (btnReelDuet == null) {
        break missingId;
      }

      id = R.id.btnReelFollow;
      ImageButton btnReelFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnReelFollow == null) {
        break missingId;
      }

      id = R.id.btnReelLike;
      ImageButton btnReelLike = ViewBindings.findChildViewById(rootView, id);
      if (btnReelLike == null) {
        break missingId;
      }

      id = R.id.btnReelMore;
      ImageButton btnReelMore = ViewBindings.findChildViewById(rootView, id);
      if (btnReelMore == null) {
        break missingId;
      }

      id = R.id.btnReelMute;
      ImageButton btnReelMute = ViewBindings.findChildViewById(rootView, id);
      if (btnReelMute == null) {
        break missingId;
      }

      id = R.id.btnReelShare;
      ImageButton btnReelShare = ViewBindings.findChildViewById(rootView, id);
      if (btnReelShare == null) {
        break missingId;
      }

      id = R.id.cardProduct;
      // cardProduct must be a MaterialCardView in the layout; a plain card or other view with this
      // ID fails at this assignment.
      MaterialCardView cardProduct = ViewBindings.findChildViewById(rootView, id);
      if (cardProduct == null) {
        break missingId;
      }

      id = R.id.heartAnimContainer;
      // Typed as FrameLayout, so the container with this ID must be a FrameLayout or a subclass.
      FrameLayout heartAnimContainer = ViewBindings.findChildViewById(rootView, id);
      if (heartAnimContainer == null) {
        break missingId;
      }

      id = R.id.ivAuthorAvatar;
      ShapeableImageView ivAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAuthorAvatar == null) {
        break missingId;
      }

      id = R.id.ivMusicDisc;
      ImageView ivMusicDisc = ViewBindings.findChildViewById(rootView, id);
      if (ivMusicDisc == null) {
        break missingId;
      }

      id = R.id.ivPauseIndicator;
      ImageView ivPauseIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivPauseIndicator == null) {
        break missingId;
      }

      id = R.id.playerView;
      // Both the PlayerView and the two ProgressBars further down are required views, so a layout
      // variant that leaves any of them out cannot be bound.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.reelLoadingProgress;
      ProgressBar reelLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (reelLoadingProgress == null) {
        break missingId;
      }

      id = R.id.tvAudioTitle;
      TextView tvAudioTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioTitle == null) {
        break missingId;
      }

      id = R.id.tvAuthor;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tvCaption;
      TextView tvCaption = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption == null) {
        break missingId;
      }

      id = R.id.tvDuet;
      TextView tvDuet = ViewBindings.findChildViewById(rootView, id);
      if (tvDuet == null) {
        break missingId;
      }

      id = R.id.tvProductName;
      TextView tvProductName = ViewBindings.findChildViewById(rootView, id);
      if (tvProductName == null) {
        break missingId;
      }

      id = R.id.tvProductPrice;
      TextView tvProductPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvProductPrice == null) {
        break missingId;
      }

      id = R.id.tvReelBookmarks;
      TextView tvReelBookmarks = ViewBindings.findChildViewById(rootView, id);
      if (tvReelBookmarks == null) {
        break missingId;
      }

      id = R.id.tvReelComments;
      TextView tvReelComments = ViewBindings.findChildViewById(rootView, id);
      if (tvReelComments == null) {
        break missingId;
      }

      id = R.id.tvReelDuetLabel;
      TextView tvReelDuetLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvReelDuetLabel == null) {
        break missingId;
      }

      id = R.id.tvReelLikes;
      // This is the last lookup, so passing its check means all twenty-six views exist and the
      // constructor receives only non-null arguments.
      TextView tvReelLikes = ViewBindings.findChildViewById(rootView, id);
      if (tvReelLikes == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ConstraintLayout; any other root type
      // throws ClassCastException here, after all the lookups.
      return new ItemReelBinding((ConstraintLayout) rootView, bottomProgressBar, btnReelBookmark,
          btnReelComment, btnReelDuet, btnReelFollow, btnReelLike, btnReelMore, btnReelMute,
          btnReelShare, cardProduct, heartAnimContainer, ivAuthorAvatar, ivMusicDisc,
          ivPauseIndicator, playerView, reelLoadingProgress, tvAudioTitle, tvAuthor, tvCaption,
          tvDuet, tvProductName, tvProductPrice, tvReelBookmarks, tvReelComments, tvReelDuetLabel,
          tvReelLikes);
    }
    // getResourceName gives the package:type/entry form, so a missing tvReelLikes is reported with
    // a name ending in id/tvReelLikes.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps the rule that a returned binding has no null
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
