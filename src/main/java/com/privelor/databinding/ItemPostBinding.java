/*
 * Gives typed, ready-found access to the views of the item_post layout so callers read fields
 * instead of repeating ID lookups. Either inflate overload builds the view tree and hands it to
 * bind, which finds each of the sixteen child views by ID and passes them with the root to the
 * private constructor. The result is immutable: every field is final and tied to the one tree it
 * was bound from. getRoot returns that tree's top LinearLayout, which the caller adds to a list or
 * container.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemPostBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose LinearLayout return type lets callers use the
   * root without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnFollow;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnShare;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivBookmark;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final ImageView ivLikeBurst;

  @NonNull
  public final ImageView ivPostContent;

  @NonNull
  public final ImageView ivVideoBadge;

  @NonNull
  public final LinearLayout llComment;

  @NonNull
  public final LinearLayout llLike;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvCaption;

  @NonNull
  public final TextView tvComments;

  @NonNull
  public final TextView tvLikes;

  @NonNull
  public final TextView tvTime;

  /**
   * Private so that instances only come from bind, which has already checked that every argument
   * was found and is non-null.
   */
  private ItemPostBinding(@NonNull LinearLayout rootView, @NonNull TextView btnFollow,
      @NonNull ImageButton btnMore, @NonNull ImageButton btnShare,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivBookmark, @NonNull ImageView ivLike,
      @NonNull ImageView ivLikeBurst, @NonNull ImageView ivPostContent,
      @NonNull ImageView ivVideoBadge, @NonNull LinearLayout llComment, @NonNull LinearLayout llLike,
      @NonNull TextView tvAuthor, @NonNull TextView tvCaption, @NonNull TextView tvComments,
      @NonNull TextView tvLikes, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnFollow = btnFollow;
    this.btnMore = btnMore;
    this.btnShare = btnShare;
    this.ivAvatar = ivAvatar;
    this.ivBookmark = ivBookmark;
    this.ivLike = ivLike;
    this.ivLikeBurst = ivLikeBurst;
    this.ivPostContent = ivPostContent;
    this.ivVideoBadge = ivVideoBadge;
    this.llComment = llComment;
    this.llLike = llLike;
    this.tvAuthor = tvAuthor;
    this.tvCaption = tvCaption;
    this.tvComments = tvComments;
    this.tvLikes = tvLikes;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes from the XML are not resolved
    // against any container; use the three-argument form when the parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters that suit parent without
    // attaching, leaving the attach decision to attachToParent.
    View root = inflater.inflate(R.layout.item_post, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a bind failure still leaves root added to parent.
    return bind(root);
  }

  @NonNull
  public static ItemPostBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so breaking out of this labelled block
    // leaves id holding the first ID not found, and the later views are never searched.
    missingId: {
      id = R.id.btnFollow;
      // findChildViewById looks only below the root, and its generic result is cast to the
      // declared type, so a view with this ID but another class throws ClassCastException rather
      // than giving null.
      TextView btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnShare;
      ImageButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivBookmark;
      ImageView ivBookmark = ViewBindings.findChildViewById(rootView, id);
      if (ivBookmark == null) {
        break missingId;
      }

      id = R.id.ivLike;
      ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
        break missingId;
      }

      id = R.id.ivLikeBurst;
      ImageView ivLikeBurst = ViewBindings.findChildViewById(rootView, id);
      if (ivLikeBurst == null) {
        break missingId;
      }

      id = R.id.ivPostContent;
      ImageView ivPostContent = ViewBindings.findChildViewById(rootView, id);
      if (ivPostContent == null) {
        break missingId;
      }

      id = R.id.ivVideoBadge;
      ImageView ivVideoBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoBadge == null) {
        break missingId;
      }

      id = R.id.llComment;
      LinearLayout llComment = ViewBindings.findChildViewById(rootView, id);
      if (llComment == null) {
        break missingId;
      }

      id = R.id.llLike;
      LinearLayout llLike = ViewBindings.findChildViewById(rootView, id);
      if (llLike == null) {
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

      id = R.id.tvComments;
      TextView tvComments = ViewBindings.findChildViewById(rootView, id);
      if (tvComments == null) {
        break missingId;
      }

      id = R.id.tvLikes;
      TextView tvLikes = ViewBindings.findChildViewById(rootView, id);
      if (tvLikes == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; any other root type throws
      // ClassCastException here, after every lookup has succeeded.
      return new ItemPostBinding((LinearLayout) rootView, btnFollow, btnMore, btnShare, ivAvatar,
          ivBookmark, ivLike, ivLikeBurst, ivPostContent, ivVideoBadge, llComment, llLike, tvAuthor,
          tvCaption, tvComments, tvLikes, tvTime);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so a missing tvTime
    // is reported with a name ending in id/tvTime.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a binding that is returned never has a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
