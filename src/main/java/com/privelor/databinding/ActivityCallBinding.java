/*
 * Wraps the call screen's layout in one object that holds a typed reference to each of its named
 * views. `inflate` builds the view tree from `R.layout.activity_call` and can attach it to a
 * parent, then hands the root to `bind`. `bind` looks up every required child by ID in a fixed
 * order. It returns a binding only when all of them are present; otherwise it throws and names the
 * first ID it could not find. All references are final and set once in the private constructor, so
 * every field of an existing binding points at a real view. `callRoot` and the value of
 * `getRoot()` are the same object.
 */
package com.privelor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privelor.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import org.webrtc.SurfaceViewRenderer;

/**
 * Instances come only from `bind`, directly or through `inflate`, because the constructor is
 * private; callers then read the public fields instead of calling `findViewById` themselves.
 */
public final class ActivityCallBinding implements ViewBinding {
  /**
   * Kept private and exposed through `getRoot()`; `bind` passes the same cast root here and as
   * `callRoot`, so both names refer to one `FrameLayout`.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout audioHero;

  @NonNull
  public final LinearLayout badgeLivePill;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final MaterialButton btnAddParticipant;

  @NonNull
  public final MaterialButton btnCam;

  @NonNull
  public final ImageButton btnCardSwap;

  @NonNull
  public final MaterialButton btnEnd;

  @NonNull
  public final MaterialButton btnFlip;

  @NonNull
  public final ImageButton btnLiveClose;

  @NonNull
  public final ImageButton btnLiveFlip;

  @NonNull
  public final ImageButton btnLiveLike;

  @NonNull
  public final MaterialButton btnMessages;

  @NonNull
  public final MaterialButton btnMute;

  @NonNull
  public final MaterialButton btnPip;

  @NonNull
  public final MaterialButton btnReject;

  @NonNull
  public final ImageButton btnSendLiveComment;

  @NonNull
  public final MaterialButton btnSpeaker;

  @NonNull
  public final MaterialButton btnSwap;

  /**
   * Not found by ID like the other fields: `bind` fills it by casting the root view itself.
   */
  @NonNull
  public final FrameLayout callRoot;

  @NonNull
  public final LinearLayout controlsBar;

  @NonNull
  public final EditText etLiveComment;

  @NonNull
  public final FrameLayout heartsContainer;

  @NonNull
  public final ShapeableImageView ivPeer;

  @NonNull
  public final ImageView ivSwipeUpIcon;

  @NonNull
  public final LinearLayout liveHeader;

  @NonNull
  public final LinearLayout liveInputBar;

  @NonNull
  public final FrameLayout liveSocialOverlay;

  @NonNull
  public final MaterialCardView localCard;

  @NonNull
  public final ImageView localMuteIcon;

  /**
   * Only the reference is held here; nothing in this class calls methods on the renderer, so any
   * setup it needs is done elsewhere.
   */
  @NonNull
  public final SurfaceViewRenderer localVideo;

  @NonNull
  public final MaterialCardView pulseRing;

  @NonNull
  public final MaterialCardView qualityDot;

  @NonNull
  public final LinearLayout qualityIndicator;

  @NonNull
  public final SurfaceViewRenderer remoteVideo;

  @NonNull
  public final RecyclerView rvLiveComments;

  @NonNull
  public final LinearLayout swipeUpHandle;

  @NonNull
  public final LinearLayout topActionsBar;

  @NonNull
  public final TextView tvCallName;

  @NonNull
  public final TextView tvCallState;

  @NonNull
  public final TextView tvCallTimer;

  @NonNull
  public final TextView tvLiveDuration;

  @NonNull
  public final TextView tvLiveViewers;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvSwipeUpText;

  /**
   * Typed as plain `View`, so any widget class carrying this ID satisfies the lookup without a
   * cast failure.
   */
  @NonNull
  public final View vignette;

  /**
   * Takes one argument per field and assigns each unchanged. Many neighbouring parameters share a
   * type (several `TextView`s, `MaterialButton`s and `LinearLayout`s), so a swapped pair in a call
   * would still compile and quietly wire the wrong view; the order in `bind` must match this list
   * exactly.
   */
  private ActivityCallBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout audioHero,
      @NonNull LinearLayout badgeLivePill, @NonNull MaterialButton btnAccept,
      @NonNull MaterialButton btnAddParticipant, @NonNull MaterialButton btnCam,
      @NonNull ImageButton btnCardSwap, @NonNull MaterialButton btnEnd,
      @NonNull MaterialButton btnFlip, @NonNull ImageButton btnLiveClose,
      @NonNull ImageButton btnLiveFlip, @NonNull ImageButton btnLiveLike,
      @NonNull MaterialButton btnMessages, @NonNull MaterialButton btnMute,
      @NonNull MaterialButton btnPip, @NonNull MaterialButton btnReject,
      @NonNull ImageButton btnSendLiveComment, @NonNull MaterialButton btnSpeaker,
      @NonNull MaterialButton btnSwap, @NonNull FrameLayout callRoot,
      @NonNull LinearLayout controlsBar, @NonNull EditText etLiveComment,
      @NonNull FrameLayout heartsContainer, @NonNull ShapeableImageView ivPeer,
      @NonNull ImageView ivSwipeUpIcon, @NonNull LinearLayout liveHeader,
      @NonNull LinearLayout liveInputBar, @NonNull FrameLayout liveSocialOverlay,
      @NonNull MaterialCardView localCard, @NonNull ImageView localMuteIcon,
      @NonNull SurfaceViewRenderer localVideo, @NonNull MaterialCardView pulseRing,
      @NonNull MaterialCardView qualityDot, @NonNull LinearLayout qualityIndicator,
      @NonNull SurfaceViewRenderer remoteVideo, @NonNull RecyclerView rvLiveComments,
      @NonNull LinearLayout swipeUpHandle, @NonNull LinearLayout topActionsBar,
      @NonNull TextView tvCallName, @NonNull TextView tvCallState, @NonNull TextView tvCallTimer,
      @NonNull TextView tvLiveDuration, @NonNull TextView tvLiveViewers, @NonNull TextView tvQuality,
      @NonNull TextView tvSwipeUpText, @NonNull View vignette) {
    this.rootView = rootView;
    this.audioHero = audioHero;
    this.badgeLivePill = badgeLivePill;
    this.btnAccept = btnAccept;
    this.btnAddParticipant = btnAddParticipant;
    this.btnCam = btnCam;
    this.btnCardSwap = btnCardSwap;
    this.btnEnd = btnEnd;
    this.btnFlip = btnFlip;
    this.btnLiveClose = btnLiveClose;
    this.btnLiveFlip = btnLiveFlip;
    this.btnLiveLike = btnLiveLike;
    this.btnMessages = btnMessages;
    this.btnMute = btnMute;
    this.btnPip = btnPip;
    this.btnReject = btnReject;
    this.btnSendLiveComment = btnSendLiveComment;
    this.btnSpeaker = btnSpeaker;
    this.btnSwap = btnSwap;
    this.callRoot = callRoot;
    this.controlsBar = controlsBar;
    this.etLiveComment = etLiveComment;
    this.heartsContainer = heartsContainer;
    this.ivPeer = ivPeer;
    this.ivSwipeUpIcon = ivSwipeUpIcon;
    this.liveHeader = liveHeader;
    this.liveInputBar = liveInputBar;
    this.liveSocialOverlay = liveSocialOverlay;
    this.localCard = localCard;
    this.localMuteIcon = localMuteIcon;
    this.localVideo = localVideo;
    this.pulseRing = pulseRing;
    this.qualityDot = qualityDot;
    this.qualityIndicator = qualityIndicator;
    this.remoteVideo = remoteVideo;
    this.rvLiveComments = rvLiveComments;
    this.swipeUpHandle = swipeUpHandle;
    this.topActionsBar = topActionsBar;
    this.tvCallName = tvCallName;
    this.tvCallState = tvCallState;
    this.tvCallTimer = tvCallTimer;
    this.tvLiveDuration = tvLiveDuration;
    this.tvLiveViewers = tvLiveViewers;
    this.tvQuality = tvQuality;
    this.tvSwipeUpText = tvSwipeUpText;
    this.vignette = vignette;
  }

  /**
   * Narrows the return type of `ViewBinding.getRoot()` from `View` to `FrameLayout`, so callers
   * get the concrete root type without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the returned root is detached and the caller
   * must add it to a window or container.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when `attachToParent` is true, `parent` must be non-null, or `parent.addView`
   * throws a `NullPointerException`. When `parent` is null and `attachToParent` is false, this
   * behaves the same as the one-argument overload.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes `false` to the inflater, even when attaching. With `true`,
    // `LayoutInflater.inflate` returns the parent rather than the layout's own root, and `bind`
    // needs that root. Passing `parent` still lets the inflater build layout params for the root
    // from the parent's type.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      // Attachment happens here, after inflation, so the root is added to `parent` exactly once.
      parent.addView(root);
    }
    // The freshly inflated root goes through the same checks as any view passed to `bind`
    // directly, so a layout missing a required ID fails here as well.
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one made by `inflate`. Two failure modes exist: a missing ID
   * raises `NullPointerException`, and a root that is not a `FrameLayout` raises
   * `ClassCastException` at the `callRoot` cast. That cast runs only after the first seventeen
   * lookups succeed, so a non-`FrameLayout` root that also lacks `audioHero` reports the missing
   * ID instead.
   */
  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // Each step writes the target into `id` before searching, so a `break` leaves `id` holding
    // exactly the ID that failed. Example: if `audioHero` and `badgeLivePill` are found but
    // `btnAccept` is not, `id` equals `R.id.btnAccept` when control reaches the throw below. When
    // several IDs are missing, only the first in this order is reported.
    missingId: {
      id = R.id.audioHero;
      // The lookup result is assigned straight to the declared widget type. If a view with this ID
      // exists but has a different class, the assignment throws `ClassCastException` instead of
      // treating the view as missing.
      LinearLayout audioHero = ViewBindings.findChildViewById(rootView, id);
      if (audioHero == null) {
        break missingId;
      }

      id = R.id.badgeLivePill;
      LinearLayout badgeLivePill = ViewBindings.findChildViewById(rootView, id);
      if (badgeLivePill == null) {
        break missingId;
      }

      id = R.id.btnAccept;
      MaterialButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnAddParticipant;
      MaterialButton btnAddParticipant = ViewBindings.findChildViewById(rootView, id);
      if (btnAddParticipant == null) {
        break missingId;
      }

      id = R.id.btnCam;
      MaterialButton btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btnCardSwap;
      ImageButton btnCardSwap = ViewBindings.findChildViewById(rootView, id);
      if (btnCardSwap == null) {
        break missingId;
      }

      id = R.id.btnEnd;
      MaterialButton btnEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnEnd == null) {
        break missingId;
      }

      id = R.id.btnFlip;
      MaterialButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btnLiveClose;
      ImageButton btnLiveClose = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveClose == null) {
        break missingId;
      }

      id = R.id.btnLiveFlip;
      ImageButton btnLiveFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveFlip == null) {
        break missingId;
      }

      id = R.id.btnLiveLike;
      ImageButton btnLiveLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveLike == null) {
        break missingId;
      }

      id = R.id.btnMessages;
      MaterialButton btnMessages = ViewBindings.findChildViewById(rootView, id);
      if (btnMessages == null) {
        break missingId;
      }

      id = R.id.btnMute;
      MaterialButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnPip;
      MaterialButton btnPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPip == null) {
        break missingId;
      }

      id = R.id.btnReject;
      MaterialButton btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.btnSendLiveComment;
      ImageButton btnSendLiveComment = ViewBindings.findChildViewById(rootView, id);
      if (btnSendLiveComment == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      MaterialButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.btnSwap;
      MaterialButton btnSwap = ViewBindings.findChildViewById(rootView, id);
      if (btnSwap == null) {
        break missingId;
      }

      // No lookup and no null check here: the root is reused as `callRoot`. The cast fails if the
      // layout's outermost element is not a `FrameLayout`.
      FrameLayout callRoot = (FrameLayout) rootView;

      id = R.id.controlsBar;
      LinearLayout controlsBar = ViewBindings.findChildViewById(rootView, id);
      if (controlsBar == null) {
        break missingId;
      }

      id = R.id.etLiveComment;
      // The comment input must be an `EditText` or subclass; a plain `TextView` with this ID fails
      // the implicit cast.
      EditText etLiveComment = ViewBindings.findChildViewById(rootView, id);
      if (etLiveComment == null) {
        break missingId;
      }

      id = R.id.heartsContainer;
      FrameLayout heartsContainer = ViewBindings.findChildViewById(rootView, id);
      if (heartsContainer == null) {
        break missingId;
      }

      id = R.id.ivPeer;
      ShapeableImageView ivPeer = ViewBindings.findChildViewById(rootView, id);
      if (ivPeer == null) {
        break missingId;
      }

      id = R.id.ivSwipeUpIcon;
      ImageView ivSwipeUpIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSwipeUpIcon == null) {
        break missingId;
      }

      id = R.id.liveHeader;
      LinearLayout liveHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveHeader == null) {
        break missingId;
      }

      id = R.id.liveInputBar;
      LinearLayout liveInputBar = ViewBindings.findChildViewById(rootView, id);
      if (liveInputBar == null) {
        break missingId;
      }

      id = R.id.liveSocialOverlay;
      FrameLayout liveSocialOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveSocialOverlay == null) {
        break missingId;
      }

      id = R.id.localCard;
      MaterialCardView localCard = ViewBindings.findChildViewById(rootView, id);
      if (localCard == null) {
        break missingId;
      }

      id = R.id.localMuteIcon;
      ImageView localMuteIcon = ViewBindings.findChildViewById(rootView, id);
      if (localMuteIcon == null) {
        break missingId;
      }

      id = R.id.localVideo;
      // Both video surfaces are required. A layout variant without `localVideo` stops the binding
      // here, even if only remote video were needed.
      SurfaceViewRenderer localVideo = ViewBindings.findChildViewById(rootView, id);
      if (localVideo == null) {
        break missingId;
      }

      id = R.id.pulseRing;
      MaterialCardView pulseRing = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing == null) {
        break missingId;
      }

      id = R.id.qualityDot;
      MaterialCardView qualityDot = ViewBindings.findChildViewById(rootView, id);
      if (qualityDot == null) {
        break missingId;
      }

      id = R.id.qualityIndicator;
      LinearLayout qualityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (qualityIndicator == null) {
        break missingId;
      }

      id = R.id.remoteVideo;
      // Looked up after `qualityIndicator` and before `rvLiveComments`; this position decides
      // which ID is named if several views are absent.
      SurfaceViewRenderer remoteVideo = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideo == null) {
        break missingId;
      }

      id = R.id.rvLiveComments;
      // The list's adapter and layout manager are not set here; the binding hands over the bare
      // `RecyclerView`.
      RecyclerView rvLiveComments = ViewBindings.findChildViewById(rootView, id);
      if (rvLiveComments == null) {
        break missingId;
      }

      id = R.id.swipeUpHandle;
      LinearLayout swipeUpHandle = ViewBindings.findChildViewById(rootView, id);
      if (swipeUpHandle == null) {
        break missingId;
      }

      id = R.id.topActionsBar;
      LinearLayout topActionsBar = ViewBindings.findChildViewById(rootView, id);
      if (topActionsBar == null) {
        break missingId;
      }

      id = R.id.tvCallName;
      TextView tvCallName = ViewBindings.findChildViewById(rootView, id);
      if (tvCallName == null) {
        break missingId;
      }

      id = R.id.tvCallState;
      TextView tvCallState = ViewBindings.findChildViewById(rootView, id);
      if (tvCallState == null) {
        break missingId;
      }

      id = R.id.tvCallTimer;
      TextView tvCallTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTimer == null) {
        break missingId;
      }

      id = R.id.tvLiveDuration;
      TextView tvLiveDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveDuration == null) {
        break missingId;
      }

      id = R.id.tvLiveViewers;
      TextView tvLiveViewers = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveViewers == null) {
        break missingId;
      }

      id = R.id.tvQuality;
      TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvQuality == null) {
        break missingId;
      }

      id = R.id.tvSwipeUpText;
      TextView tvSwipeUpText = ViewBindings.findChildViewById(rootView, id);
      if (tvSwipeUpText == null) {
        break missingId;
      }

      id = R.id.vignette;
      // Last required lookup. Reaching the constructor call below means all forty-five by-ID views
      // were found.
      View vignette = ViewBindings.findChildViewById(rootView, id);
      if (vignette == null) {
        break missingId;
      }

      // `rootView` is cast again for the root argument; it was already cast once into `callRoot`,
      // so that cast has passed and this one cannot fail.
      return new ActivityCallBinding((FrameLayout) rootView, audioHero, badgeLivePill, btnAccept,
          btnAddParticipant, btnCam, btnCardSwap, btnEnd, btnFlip, btnLiveClose, btnLiveFlip,
          btnLiveLike, btnMessages, btnMute, btnPip, btnReject, btnSendLiveComment, btnSpeaker,
          btnSwap, callRoot, controlsBar, etLiveComment, heartsContainer, ivPeer, ivSwipeUpIcon,
          liveHeader, liveInputBar, liveSocialOverlay, localCard, localMuteIcon, localVideo,
          pulseRing, qualityDot, qualityIndicator, remoteVideo, rvLiveComments, swipeUpHandle,
          topActionsBar, tvCallName, tvCallState, tvCallTimer, tvLiveDuration, tvLiveViewers,
          tvQuality, tvSwipeUpText, vignette);
    }
    // `id` is always one of the `R.id` constants assigned above, so `getResourceName` can resolve
    // it. It yields the full `package:type/entry` name, which makes the message point at the exact
    // layout ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller ever holds a binding with some fields unset.
    // `NullPointerException` is used here even though the real cause is a layout lacking an ID,
    // not a null dereference by the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
