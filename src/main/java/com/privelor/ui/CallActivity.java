/*
 * Runs the screen for a one-to-one voice or video call, for both the caller and the callee, from
 * ringing through connection to hang-up. onCreate reads the call extras, shows either
 * Accept/Reject or End, and starts a ringtone or ringback. It then registers socket handlers for
 * the call events and connects. The WebRtcCall is built lazily by ensureMedia, and only once
 * microphone (and camera) permission is granted. An offer or ICE candidates that arrive earlier
 * are buffered and replayed. The caller creates the offer when "call:accepted" arrives, while the
 * callee answers whichever offer comes through "call:signal". Local SDP and ICE go back out
 * through emitSignal. Side features include quick reject messages, an in-call chat sheet, inviting
 * a third user (which moves both sides to MeetingRoomActivity) and picture-in-picture. onDestroy
 * undoes every registration and audio setting.
 */
package com.privelor.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.api.NetworkMonitor;
import com.privelor.api.SocketManager;
import com.privelor.call.IncomingCallNotifier;
import com.privelor.webrtc.WebRtcCall;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallActivity extends AppCompatActivity {
    /**
     * Null until ensureMedia succeeds, which needs permissions, so every control and signal path
     * checks it before use.
     */
    private WebRtcCall rtc;
    /**
     * Both come from the extras and default to -1. peerId may be filled in later from the first
     * signal's "from" field, and emitSignal sends nothing while it is not positive.
     */
    private long callId, peerId; private boolean outgoing, video;
    private TextView tvState, tvName;
    private View audioHero;
    private View localCard;
    private MaterialButton btnAccept, btnReject, btnEnd;
    private MaterialButton btnMute, btnCam, btnSpeaker, btnFlip;
    private MaterialButton btnSwap, btnPip;
    private View btnCardSwap;
    /**
     * Offer received before mediaReady, kept so ensureMedia can apply it once the WebRtcCall
     * exists.
     */
    private JSONObject pendingOffer;
    /**
     * Set right after rtc.start; handleSignal buffers offers and ICE until it is true.
     */
    private boolean mediaReady;
    /**
     * The incoming ringtone and the outgoing ringback never play together, because each start
     * method calls stopRingtone first, which releases both.
     */
    private android.media.MediaPlayer ringtone;
    private android.media.ToneGenerator ringback;
    /**
     * Elapsed connected seconds, increased only by the clock tick and never reset, so a second
     * startClock keeps counting from the current value.
     */
    private int seconds;

    /**
     * ICE candidates that arrived before media was ready, kept in arrival order and flushed after
     * any pending offer.
     */
    private final java.util.List<org.json.JSONObject> pendingIce = new java.util.ArrayList<>();
    /**
     * Local toggle states; the camera starts enabled and the microphone unmuted.
     */
    private boolean muted, camOn = true;
    
    // In-call chat and multi-participant UI bindings
    private MaterialButton btnAddParticipant;
    private MaterialButton btnMessages;
    private AudioManager audioManager;
    /**
     * Mirrors the last speakerphone setting sent to AudioManager. initAudio seeds it from the call
     * type, and updateSpeakerUi reads it.
     */
    private boolean isSpeakerOn = false;
    
    // Quick Messages / Swipe Fling detector
    private GestureDetector gestureDetector;
    private View swipeUpHandle;
    private TextView tvSwipeUpText;

    /**
     * Main-looper handler so the once-a-second tick can write to views directly.
     */
    private final android.os.Handler clock = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Separate from clock because stopRingtone clears every callback on this handler, which must
     * not cancel the call timer.
     */
    private final android.os.Handler ringbackLoop =
            new android.os.Handler(android.os.Looper.getMainLooper());

    private SurfaceViewRenderer remoteVideo, localVideo;
    private boolean isPipMaximized = false;
    /**
     * Runs on every NetworkMonitor callback while a call object exists. It shows which network is
     * now active, chosen only by the wifi flag, and restarts ICE on the UI thread so the peer
     * connection gathers candidates for the new route.
     */
    private final NetworkMonitor.Listener netListener = (wifi, cell, connected) -> {
        if (rtc != null) {
            runOnUiThread(() -> {
                android.widget.Toast.makeText(this,
                        "Bascule réseau : " + (wifi ? "WiFi" : "4G/Données mobiles"),
                        android.widget.Toast.LENGTH_SHORT).show();
                rtc.restartIce();
            });
        }
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Lets the call screen appear over the lock screen, wake the display and stay on. API 27
        // and above also get the method-based equivalents.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (android.os.Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        setContentView(R.layout.activity_call);
        // The screen is now visible, so any pending incoming-call notification is removed.
        IncomingCallNotifier.cancel(this);

        // -1 marks a missing extra. emitSignal and handleSignal both treat non-positive ids
        // specially.
        callId = getIntent().getLongExtra("call_id", -1);
        peerId = getIntent().getLongExtra("peer_id", -1);
        outgoing = getIntent().getBooleanExtra("outgoing", false);
        video = getIntent().getBooleanExtra("video", false);
        String name = getIntent().getStringExtra("peer_name");

        tvState = findViewById(R.id.tvCallState);
        tvName = findViewById(R.id.tvCallName);
        audioHero = findViewById(R.id.audioHero);
        localCard = findViewById(R.id.localCard);
        btnAccept = findViewById(R.id.btnAccept); btnReject = findViewById(R.id.btnReject);
        btnEnd = findViewById(R.id.btnEnd);
        btnMute = findViewById(R.id.btnMute); btnCam = findViewById(R.id.btnCam);
        btnSpeaker = findViewById(R.id.btnSpeaker);
        btnFlip = findViewById(R.id.btnFlip);
        btnSwap = findViewById(R.id.btnSwap); btnPip = findViewById(R.id.btnPip);
        btnCardSwap = findViewById(R.id.btnCardSwap);
        btnAddParticipant = findViewById(R.id.btnAddParticipant);
        btnMessages = findViewById(R.id.btnMessages);
        swipeUpHandle = findViewById(R.id.swipeUpHandle);
        tvSwipeUpText = findViewById(R.id.tvSwipeUpText);
        remoteVideo = findViewById(R.id.remoteVideo); localVideo = findViewById(R.id.localVideo);
        android.widget.ImageView ivPeer = findViewById(R.id.ivPeer);

        // Falls back to a generic label when the launcher gave no peer name; the avatar is loaded
        // with no URL, from the name alone.
        if (tvName != null) tvName.setText(name != null ? name : "Appel");
        if (ivPeer != null) com.privelor.ui.Avatar.load(ivPeer, null, name);

        // Initialiser audio
        initAudio();

        // Setup Swipe Fling Gesture
        setupGestureDetection();

        // ringing or connected drives which buttons are shown
        incomingUi(!outgoing);   // incoming: show Accept/Reject; outgoing: Cancel
        // The pulse animation runs whatever the direction and keeps looping until the activity
        // finishes.
        startPulseRing();

        if (tvState != null) {
            tvState.setText(outgoing ? (video ? "Appel vidéo…" : "Appel audio…")
                                     : (video ? "Vidéo entrante" : "Appel entrant"));
        }

        // Video calls reveal the remote surface and the local preview card. Audio calls leave them
        // as the layout defines and hide the camera-related buttons.
        if (video) {
            if (remoteVideo != null) remoteVideo.setVisibility(View.VISIBLE);
            if (localCard != null) localCard.setVisibility(View.VISIBLE);
            if (btnFlip != null) btnFlip.setVisibility(View.VISIBLE);
            if (btnSwap != null) btnSwap.setVisibility(View.VISIBLE);
        } else {
            if (btnFlip != null) btnFlip.setVisibility(View.GONE);
            if (btnSwap != null) btnSwap.setVisibility(View.GONE);
        }

        // Callee path: stop the ring, tell the server, switch to the in-call buttons and build
        // media. The offer then arrives through "call:signal" and applyOffer answers it, so the
        // runnable has nothing to do.
        btnAccept.setOnClickListener(v -> { stopRingtone();
            ApiClient.get().answerCall(callId).enqueue(ok());
            incomingUi(false); ensureMedia(() -> { /* wait for offer → auto-answer */ }); });
        // Reject and End both notify the server and finish at once without waiting for the reply;
        // onDestroy then performs the cleanup.
        btnReject.setOnClickListener(v -> { ApiClient.get().rejectCall(callId).enqueue(ok()); finish(); });
        btnEnd.setOnClickListener(v -> { ApiClient.get().endCall(callId).enqueue(ok()); finish(); });
        // Flips the flag and dims the button to 40% opacity when muted. If rtc is still null, only
        // the flag and the opacity change.
        btnMute.setOnClickListener(v -> { muted = !muted; if (rtc != null) rtc.setMuted(muted); btnMute.setAlpha(muted ? .4f : 1f); });

        // Same pattern for the camera: the button is dimmed while the camera is off, and it is
        // only shown on video calls.
        btnCam.setOnClickListener(v -> { camOn = !camOn; if (rtc != null) rtc.setCamEnabled(camOn); btnCam.setAlpha(camOn ? 1f : .4f); });
        btnCam.setVisibility(video ? View.VISIBLE : View.GONE);

        if (btnSpeaker != null) {
            btnSpeaker.setOnClickListener(v -> toggleSpeaker());
        }

        if (btnFlip != null) {
            btnFlip.setOnClickListener(v -> {
                if (rtc != null) rtc.switchCamera();
            });
        }

        // Both swap controls and a single tap on the preview card route to permuteVideoViews, so
        // all of them share one swap state held by rtc.
        if (btnSwap != null) btnSwap.setOnClickListener(v -> permuteVideoViews());
        if (btnCardSwap != null) btnCardSwap.setOnClickListener(v -> permuteVideoViews());
        if (btnPip != null) btnPip.setOnClickListener(v -> enterPipMode());

        if (localCard != null) {
            // The draggable listener on the preview card maps a single tap to swapping the views
            // and a double tap to toggling the card size.
            localCard.setOnTouchListener(new com.privelor.ui.DraggableTouchListener(new com.privelor.ui.DraggableTouchListener.OnPipInteractionListener() {
                @Override
                public void onSingleTap(View v) {
                    permuteVideoViews();
                }

                @Override
                public void onDoubleTap(View v) {
                    togglePipSize();
                }
            }));
        }

        // Registered here and removed in onDestroy so the monitor does not keep calling into a
        // dead activity.
        com.privelor.api.NetworkMonitor.get(this).addListener(netListener);

        if (btnAddParticipant != null) {
            btnAddParticipant.setOnClickListener(v -> openAddParticipantSheet());
        }

        // One listener for both the button and the swipe handle; onSwipeUpTriggered chooses
        // between quick reject messages and chat based on the ringing state.
        View.OnClickListener openQuickMsgsOrChat = v -> onSwipeUpTriggered();
        if (btnMessages != null) btnMessages.setOnClickListener(openQuickMsgsOrChat);
        if (swipeUpHandle != null) swipeUpHandle.setOnClickListener(openQuickMsgsOrChat);

        SocketManager.init(this);
        // remove stale handlers from any prior call in this singleton Socket, so old
        // callbacks (which reference a finished activity) can never fire
        SocketManager.off("call:accepted"); SocketManager.off("call:ended");
        SocketManager.off("call:rejected"); SocketManager.off("call:signal");
        SocketManager.off("call:upgrade-to-group");
        SocketManager.off("call:chat-message");

        // Only the caller creates the offer, and only after the callee accepts. If permissions are
        // still missing, ensureMedia requests them and returns without running the runnable, so no
        // offer is created from this event.
        SocketManager.on("call:accepted", a -> runOnUiThread(() -> {
            stopRingtone();
            tvState.setText("Connexion…"); incomingUi(false);
            if (outgoing) ensureMedia(() -> rtc.createOffer());
        }));
        // Ended and rejected simply finish the screen; all teardown happens in onDestroy.
        SocketManager.on("call:ended", a -> runOnUiThread(this::finish));
        SocketManager.on("call:rejected", a -> runOnUiThread(this::finish));
        SocketManager.on("call:signal", a -> runOnUiThread(() -> handleSignal(a)));

        // The server moved this call into a group room. The room id and name are read, the video
        // flag falls back to this call's type, MeetingRoomActivity is opened and this screen is
        // closed. Malformed payloads are silently ignored.
        SocketManager.on("call:upgrade-to-group", a -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(a[0].toString());
                long rId = o.optLong("roomId");
                String rName = o.optString("roomName", "Appel de groupe");
                boolean v = o.optBoolean("video", video);
                android.widget.Toast.makeText(this, "Passage en appel de groupe…", android.widget.Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, MeetingRoomActivity.class);
                intent.putExtra("room_id", rId);
                intent.putExtra("room_name", rName);
                intent.putExtra("is_group_call", true);
                intent.putExtra("video", v);
                startActivity(intent);
                finish();
            } catch (Exception e) {}
        }));

        // Drops messages tagged with a different non-zero callId and echoes of this user's own
        // messages, which doSend already added locally. A payload with callId 0 or without one is
        // accepted. When the chat sheet is not showing, a toast stands in for it.
        SocketManager.on("call:chat-message", a -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(a[0].toString());
                if (o.optLong("callId") != 0 && o.optLong("callId") != callId) return;
                long senderId = o.optLong("senderId");
                if (senderId == Session.userId(this)) return;
                String senderName = o.optString("senderName", "Participant");
                String text = o.optString("text", "");
                inCallMessages.add(new InCallMessage(senderId, senderName, text, false));
                if (inCallChatAdapter != null) {
                    inCallChatAdapter.notifyItemInserted(inCallMessages.size() - 1);
                }
                if (inCallChatDialog == null || !inCallChatDialog.isShowing()) {
                    android.widget.Toast.makeText(this, senderName + " : " + text, android.widget.Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {}
        }));

        // Connects only after every handler above is registered.
        SocketManager.connect();
        requestPerms();
        // The caller builds media right away so local capture is running before the callee
        // accepts; the offer itself waits for "call:accepted".
        if (outgoing) ensureMedia(() -> { /* wait for accept → offer */ });

        // Caller hears the ringback; callee hears the system ringtone.
        if (outgoing) startRingback(); else startRingtone();
    }

    /**
     * Puts audio in communication mode. Video calls default to the loudspeaker and voice calls to
     * the earpiece, and the button tint is synced to match.
     */
    private void initAudio() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (video) {
                isSpeakerOn = true;
                audioManager.setSpeakerphoneOn(true);
            } else {
                isSpeakerOn = false;
                audioManager.setSpeakerphoneOn(false);
            }
        }
        updateSpeakerUi();
    }

    /**
     * Reasserts communication mode before switching the route, then updates the tint and reports
     * the new output in a toast.
     */
    private void toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn;
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(isSpeakerOn);
        }
        updateSpeakerUi();
        android.widget.Toast.makeText(this, isSpeakerOn ? "Haut-parleur activé" : "Écouteur activé", android.widget.Toast.LENGTH_SHORT).show();
    }

    private void updateSpeakerUi() {
        if (btnSpeaker != null) {
            // Both tints are ARGB literals chosen by isSpeakerOn; the background ones carry a low
            // alpha byte, so they are translucent.
            btnSpeaker.setIconTint(android.content.res.ColorStateList.valueOf(isSpeakerOn ? 0xFF4CAF50 : 0xFFFFFFFF));
            btnSpeaker.setBackgroundTintList(android.content.res.ColorStateList.valueOf(isSpeakerOn ? 0x444CAF50 : 0x22FFFFFF));
        }
    }

    /**
     * Recognises an upward fling: the finger must travel more than 80 px up and the vertical speed
     * must exceed 100 px/s in either sign. For example, going from y=600 to y=480 gives deltaY
     * -120, and with velocityY -900 the absolute speed is 900, so the sheet opens.
     */
    private void setupGestureDetection() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_THRESHOLD = 80;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The framework can pass a null start event when the down event was not seen, so
                // such flings are rejected.
                if (e1 == null || e2 == null) return false;
                float deltaY = e2.getY() - e1.getY();
                float velocity = Math.abs(velocityY);
                if (deltaY < -SWIPE_THRESHOLD && velocity > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeUpTriggered();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Every touch is fed to the detector before normal dispatch, so a fling anywhere on screen
        // is caught even over child views. The super result is still returned, so buttons keep
        // working.
        if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private boolean isRingingState() {
        // Ringing means an incoming call whose Accept button is still visible. incomingUi(false)
        // hides it on accept or on receiving an offer, which ends this state.
        return !outgoing && btnAccept != null && btnAccept.getVisibility() == View.VISIBLE;
    }

    private void onSwipeUpTriggered() {
        if (isRingingState()) {
            openQuickMessagesSheet();
        } else {
            openInCallChatSheet();
        }
    }

    /**
     * Lets a ringing callee decline with text, either one of four preset replies or a typed one.
     * Every path ends in sendRejectWithMessage.
     */
    private void openQuickMessagesSheet() {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = 
                new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_call_quick_messages, null);
        dialog.setContentView(v);

        TextView q1 = v.findViewById(R.id.btnQuickMsg1);
        TextView q2 = v.findViewById(R.id.btnQuickMsg2);
        TextView q3 = v.findViewById(R.id.btnQuickMsg3);
        TextView q4 = v.findViewById(R.id.btnQuickMsg4);
        android.widget.EditText etCustom = v.findViewById(R.id.etCustomRejectMessage);
        View btnSend = v.findViewById(R.id.btnSendCustomReject);

        View.OnClickListener clickMsg = view -> {
            if (view instanceof TextView) {
                // A preset reply sends whatever text its own view displays, so changing the layout
                // text changes the message.
                String msg = ((TextView) view).getText().toString();
                sendRejectWithMessage(dialog, msg);
            }
        };

        if (q1 != null) q1.setOnClickListener(clickMsg);
        if (q2 != null) q2.setOnClickListener(clickMsg);
        if (q3 != null) q3.setOnClickListener(clickMsg);
        if (q4 != null) q4.setOnClickListener(clickMsg);

        Runnable sendCustom = () -> {
            if (etCustom == null) return;
            // Typed text is trimmed, and whitespace-only input is ignored, leaving the sheet open.
            String text = etCustom.getText().toString().trim();
            if (!text.isEmpty()) {
                sendRejectWithMessage(dialog, text);
            }
        };

        if (btnSend != null) btnSend.setOnClickListener(v2 -> sendCustom.run());
        if (etCustom != null) {
            // Any editor action, not only Send, submits; returning true consumes it.
            etCustom.setOnEditorActionListener((tv, actionId, event) -> {
                sendCustom.run();
                return true;
            });
        }

        dialog.show();
    }

    /**
     * Dismisses the sheet and silences the ring before the request. The screen finishes on every
     * outcome; only a 2xx response shows "Message envoyé".
     */
    private void sendRejectWithMessage(com.google.android.material.bottomsheet.BottomSheetDialog dialog, String message) {
        if (dialog != null) dialog.dismiss();
        stopRingtone();
        ApiClient.get().rejectCallWithMessage(callId, new ApiService.RejectMsgReq(message))
                .enqueue(new retrofit2.Callback<com.privelor.model.Responses.Ok>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.privelor.model.Responses.Ok> call,
                                           retrofit2.Response<com.privelor.model.Responses.Ok> response) {
                        android.widget.Toast.makeText(CallActivity.this, response.isSuccessful() ? "Message envoyé" : "Appel refusé", android.widget.Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.privelor.model.Responses.Ok> call, Throwable t) {
                        android.widget.Toast.makeText(CallActivity.this, "Appel refusé", android.widget.Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * One chat line. isMe picks the "Moi" label, right alignment and the bubble tint when bound.
     */
    private static class InCallMessage {
        final long senderId;
        final String senderName;
        final String text;
        final boolean isMe;

        InCallMessage(long senderId, String senderName, String text, boolean isMe) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.text = text;
            this.isMe = isMe;
        }
    }

    /**
     * The message history lives for the whole activity, so reopening the chat sheet shows earlier
     * lines. The adapter and dialog references are non-null only while a sheet is open.
     */
    private final java.util.List<InCallMessage> inCallMessages = new java.util.ArrayList<>();
    private RecyclerView.Adapter<?> inCallChatAdapter;
    private com.google.android.material.bottomsheet.BottomSheetDialog inCallChatDialog;

    /**
     * A fresh sheet and adapter are built on each open, both reading the shared inCallMessages
     * list.
     */
    private void openInCallChatSheet() {
        inCallChatDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_in_call_messages, null);
        inCallChatDialog.setContentView(sheetView);

        RecyclerView rv = sheetView.findViewById(R.id.rvInCallMessages);
        android.widget.EditText etMsg = sheetView.findViewById(R.id.etInCallMessage);
        View btnSend = sheetView.findViewById(R.id.btnSendInCallMessage);

        androidx.recyclerview.widget.LinearLayoutManager lm = new androidx.recyclerview.widget.LinearLayoutManager(this);
        // Stacking from the end keeps the newest lines at the bottom, next to the input field.
        lm.setStackFromEnd(true);
        rv.setLayoutManager(lm);

        inCallChatAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
                View v = android.view.LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_in_call_message, parent, false);
                // A bare anonymous holder; the child views are looked up on every bind instead of
                // being cached.
                return new RecyclerView.ViewHolder(v) {};
            }

            @Override
            public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, int position) {
                InCallMessage msg = inCallMessages.get(position);
                TextView tvSender = holder.itemView.findViewById(R.id.tvMsgSender);
                TextView tvText = holder.itemView.findViewById(R.id.tvMsgText);
                LinearLayout container = holder.itemView.findViewById(R.id.msgContainer);
                // Relies on the item layout's root being a LinearLayout, whose gravity aligns the
                // bubble left or right.
                LinearLayout root = (LinearLayout) holder.itemView;

                if (tvSender != null) {
                    tvSender.setText(msg.isMe ? "Moi" : msg.senderName);
                }
                if (tvText != null) {
                    tvText.setText(msg.text);
                }
                if (root != null) {
                    root.setGravity(msg.isMe ? Gravity.END : Gravity.START);
                }
                if (container != null) {
                    container.setBackgroundResource(R.drawable.bg_pill_glass);
                    // Own messages get an opaque tint and others a translucent one, both as ARGB
                    // literals over the same glass background.
                    int colorId = msg.isMe ? 0xFF1976D2 : 0x22FFFFFF;
                    container.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorId));
                }
            }

            @Override
            public int getItemCount() {
                return inCallMessages.size();
            }
        };
        rv.setAdapter(inCallChatAdapter);

        // Opens scrolled to the latest message when history exists; an empty list needs no scroll.
        if (!inCallMessages.isEmpty()) {
            rv.scrollToPosition(inCallMessages.size() - 1);
        }

        // Sends the trimmed text tagged with this callId and user, then appends it locally as
        // isMe. The receive handler discards this user's own echoes, so this append is the only
        // place it appears. A failed emit is swallowed and the line is still shown.
        Runnable doSend = () -> {
            if (etMsg == null) return;
            String text = etMsg.getText().toString().trim();
            if (text.isEmpty()) return;

            long myId = Session.userId(this);
            String myName = Session.username(this);

            try {
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("callId", callId);
                obj.put("senderId", myId);
                obj.put("senderName", myName);
                obj.put("text", text);
                SocketManager.emit("call:chat-message", obj);
            } catch (Exception e) {}

            inCallMessages.add(new InCallMessage(myId, myName, text, true));
            if (inCallChatAdapter != null) {
                inCallChatAdapter.notifyItemInserted(inCallMessages.size() - 1);
                rv.smoothScrollToPosition(inCallMessages.size() - 1);
            }
            etMsg.setText("");
        };

        if (btnSend != null) {
            btnSend.setOnClickListener(v -> doSend.run());
        }
        if (etMsg != null) {
            etMsg.setOnEditorActionListener((tv, actionId, event) -> {
                doSend.run();
                return true;
            });
        }

        // Clearing both references on dismiss makes the receive handler stop notifying a detached
        // adapter and fall back to toasts.
        inCallChatDialog.setOnDismissListener(d -> {
            inCallChatDialog = null;
            inCallChatAdapter = null;
        });

        inCallChatDialog.show();
    }

    /**
     * Lists users who can be invited. The fetched list excludes this user and the current peer,
     * and the search box filters a separate display list over it.
     */
    private void openAddParticipantSheet() {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = 
                new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_add_participant, null);
        dialog.setContentView(sheetView);

        android.widget.EditText etSearch = sheetView.findViewById(R.id.etSearchParticipant);
        RecyclerView rv = sheetView.findViewById(R.id.rvParticipantsList);
        rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));

        // fullList holds the fetched users and is never changed by search; displayList is what the
        // adapter shows.
        java.util.List<com.privelor.model.User> fullList = new java.util.ArrayList<>();
        java.util.List<com.privelor.model.User> displayList = new java.util.ArrayList<>();

        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
                View v = android.view.LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_participant_invite, parent, false);
                return new RecyclerView.ViewHolder(v) {};
            }

            @Override
            public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, int position) {
                com.privelor.model.User u = displayList.get(position);
                android.widget.ImageView ivAvatar = holder.itemView.findViewById(R.id.ivParticipantAvatar);
                TextView tvName = holder.itemView.findViewById(R.id.tvParticipantName);
                TextView tvUser = holder.itemView.findViewById(R.id.tvParticipantUsername);
                View btnInvite = holder.itemView.findViewById(R.id.btnInviteParticipant);

                if (tvName != null) tvName.setText(u.username != null ? u.username : "Utilisateur");
                if (tvUser != null) tvUser.setText(u.email != null ? u.email : "@" + u.username);
                if (ivAvatar != null) com.privelor.ui.Avatar.load(ivAvatar, u.avatarUrl, u.username);

                if (btnInvite != null) {
                    btnInvite.setOnClickListener(v -> {
                        // The sheet closes before the invite request so a second tap cannot invite
                        // twice from the same sheet.
                        dialog.dismiss();
                        inviteParticipant(u);
                    });
                }
            }

            @Override
            public int getItemCount() {
                return displayList.size();
            }
        };
        rv.setAdapter(adapter);

        // Fetch users
        ApiClient.get().users().enqueue(new retrofit2.Callback<com.privelor.model.Responses.Users>() {
            @Override
            public void onResponse(retrofit2.Call<com.privelor.model.Responses.Users> call,
                                   retrofit2.Response<com.privelor.model.Responses.Users> response) {
                // The list is only replaced on a successful, non-empty body; otherwise it stays
                // empty with no message.
                if (response.isSuccessful() && response.body() != null && response.body().users != null) {
                    long myId = Session.userId(CallActivity.this);
                    fullList.clear();
                    for (com.privelor.model.User u : response.body().users) {
                        if (u.id != myId && u.id != peerId) {
                            fullList.add(u);
                        }
                    }
                    displayList.clear();
                    displayList.addAll(fullList);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<com.privelor.model.Responses.Users> call, Throwable t) {
                android.widget.Toast.makeText(CallActivity.this, "Erreur chargement contacts", android.widget.Toast.LENGTH_SHORT).show();
            }
        });

        if (etSearch != null) {
            etSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String query = s.toString().trim().toLowerCase(java.util.Locale.ROOT);
                    displayList.clear();
                    if (query.isEmpty()) {
                        displayList.addAll(fullList);
                    } else {
                        for (com.privelor.model.User u : fullList) {
                            if ((u.username != null && u.username.toLowerCase(java.util.Locale.ROOT).contains(query)) ||
                                (u.email != null && u.email.toLowerCase(java.util.Locale.ROOT).contains(query))) {
                                displayList.add(u);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                @Override public void afterTextChanged(android.text.Editable s) {}
            });
        }

        dialog.show();
    }

    /**
     * On success the server returns a group room, and this user opens it as host with the current
     * video setting before closing the call screen. The other side moves through
     * "call:upgrade-to-group".
     */
    private void inviteParticipant(com.privelor.model.User u) {
        android.widget.Toast.makeText(this, "Invitation envoyée à " + u.username + "…", android.widget.Toast.LENGTH_SHORT).show();
        ApiClient.get().inviteToCall(callId, new ApiService.InviteReq(u.id))
                .enqueue(new retrofit2.Callback<com.privelor.model.Responses.UpgradeMeeting>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.privelor.model.Responses.UpgradeMeeting> call,
                                          retrofit2.Response<com.privelor.model.Responses.UpgradeMeeting> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            com.privelor.model.Responses.UpgradeMeeting upgrade = response.body();
                            android.widget.Toast.makeText(CallActivity.this, "Passage en appel de groupe", android.widget.Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(CallActivity.this, MeetingRoomActivity.class);
                            intent.putExtra("room_id", upgrade.roomId);
                            intent.putExtra("room_name", upgrade.roomName);
                            intent.putExtra("is_group_call", true);
                            intent.putExtra("is_host", true);
                            intent.putExtra("video", video);
                            startActivity(intent);
                            finish();
                        } else {
                            android.widget.Toast.makeText(CallActivity.this, "Impossible d'inviter le participant", 
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.privelor.model.Responses.UpgradeMeeting> call, Throwable t) {
                        android.widget.Toast.makeText(CallActivity.this, "Erreur réseau", android.widget.Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // a different call came in while here — the one on screen is rejected or ended on the
        // server, as back would, and the screen restarts cleanly
        setIntent(intent);
        long newId = intent.getLongExtra("call_id", -1);
        if (newId > 0 && newId != callId) {
            (isRingingState() ? ApiClient.get().rejectCall(callId) : ApiClient.get().endCall(callId)).enqueue(ok());
            recreate();
        }
    }

    /** Back leaves the call through its button: a ringing call is rejected, any other ended. */
    @Override public void onBackPressed() { (isRingingState() ? btnReject : btnEnd).performClick(); }

    // Outgoing "ringback": single tone that pulses Calling…Calling… (3 s loop)
    private void startRingback() {
        stopRingtone();
        try {
            setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL);
            // Volume 80 on the voice-call stream, so the hardware volume keys adjust the same
            // stream while it plays.
            android.media.ToneGenerator tg = new android.media.ToneGenerator(
                    android.media.AudioManager.STREAM_VOICE_CALL, 80);
            this.ringback = tg;
            Runnable pulse = new Runnable() {
                @Override public void run() {
                    // Once stopRingtone clears ringback, a pulse already queued exits here instead
                    // of touching a released generator.
                    if (ringback == null) return;
                    // 1800 ms of tone every 3000 ms leaves 1200 ms of silence per cycle.
                    ringback.startTone(android.media.ToneGenerator.TONE_SUP_RINGTONE, 1800);
                    ringbackLoop.postDelayed(this, 3000);
                }
            };
            ringbackLoop.post(pulse);
        } catch (Exception ignored) { /* best-effort */ }
    }

    // Incoming ringtone — system default ringtone, looping
    private void startRingtone() {
        stopRingtone();
        try {
            android.net.Uri uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
            // Devices with no default ringtone fall back to the notification sound.
            if (uri == null) uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            setVolumeControlStream(android.media.AudioManager.STREAM_RING);
            android.media.MediaPlayer mp = new android.media.MediaPlayer();
            this.ringtone = mp;
            mp.setDataSource(this, uri);
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mp.setLooping(true);
            mp.setAudioStreamType(android.media.AudioManager.STREAM_RING);
            // Synchronous prepare, acceptable for a local ringtone URI; any failure is swallowed
            // and the call proceeds silently.
            mp.prepare(); mp.start();
        } catch (Exception ignored) { /* best-effort — alert is optional */ }
    }

    // Stop every ringtone played by this screen and dismiss the incoming-call alert.
    private void stopRingtone() {
        // Queued pulses are removed before the generator is released so none can fire afterwards.
        ringbackLoop.removeCallbacksAndMessages(null);
        try { if (ringback != null) { ringback.stopTone(); ringback.release(); } } catch (Exception ignored) {}
        ringback = null;
        // Each player is stopped and released, then nulled, so calling this again, as accept,
        // connect and onDestroy all do, is harmless.
        try { if (ringtone != null) { if (ringtone.isPlaying()) ringtone.stop(); ringtone.release(); } } catch (Exception ignored) {}
        ringtone = null;
        IncomingCallNotifier.cancel(this);
    }

    /**
     * ringing=true shows Accept/Reject and hides End, and false does the reverse. The swipe hint
     * text switches between decline-with-message and live chat to match onSwipeUpTriggered.
     */
    private void incomingUi(boolean ringing) {
        btnAccept.setVisibility(ringing ? View.VISIBLE : View.GONE);
        btnReject.setVisibility(ringing ? View.VISIBLE : View.GONE);
        btnEnd.setVisibility(ringing ? View.GONE : View.VISIBLE);
        if (tvSwipeUpText != null) {
            tvSwipeUpText.setText(ringing ? "Balayer pour refuser avec message" : "Balayer pour le chat en direct");
        }
    }

    /**
     * Video needs both microphone and camera; voice needs only the microphone.
     */
    private String[] neededPerms() { return video ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                                                   : new String[]{Manifest.permission.RECORD_AUDIO}; }
    /**
     * True only when every needed permission is granted.
     */
    private boolean hasPerms() { for (String p : neededPerms()) if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false; return true; }
    /**
     * Request code 42 is the one onRequestPermissionsResult checks.
     */
    private void requestPerms() { if (!hasPerms()) ActivityCompat.requestPermissions(this, neededPerms(), 42); }

    /**
     * Without permissions this only requests them and drops the runnable. Otherwise it creates and
     * starts the WebRtcCall once; later calls just run the runnable. The listener sends local SDP
     * and ICE to the peer, and on connection it stops the ring and starts the timer.
     */
    private void ensureMedia(Runnable then) {
        if (!hasPerms()) { requestPerms(); return; }
        if (rtc == null) {
            rtc = new WebRtcCall(this);
            rtc.start(new WebRtcCall.Listener() {
                @Override public void onLocalSdp(SessionDescription sdp) {
                    // The description type's canonical form ("offer" or "answer") doubles as the
                    // signal type that handleSignal dispatches on at the other end.
                    emitSignal(sdp.type.canonicalForm(), sdp.description, null);
                }
                @Override public void onIce(IceCandidate c) {
                    try { org.json.JSONObject ice = new org.json.JSONObject(); ice.put("sdpMid", c.sdpMid);
                        ice.put("sdpMLineIndex", c.sdpMLineIndex); ice.put("candidate", c.sdp); emitSignal("ice", null, ice); } catch (Exception ignored) {}
                }
                @Override public void onConnected() { runOnUiThread(() -> {
                    stopRingtone(); tvState.setText("00:00"); startClock();
                    // On video calls the avatar area is hidden once connected so the remote video
                    // is visible.
                    if (video) audioHero.setVisibility(View.GONE);
                }); }
            }, video, localVideo, remoteVideo);
            mediaReady = true;
            // flush the offer and ICE candidates that arrived before media was ready
            if (pendingOffer != null) { applyOffer(pendingOffer); }
            for (org.json.JSONObject ic : pendingIce) applyIce(ic);
            pendingIce.clear();
        }
        if (then != null) then.run();
    }

    // radar pulse: a fading ring keeps growing/fading to suggest ringing
    private void startPulseRing() {
        View ring = findViewById(R.id.pulseRing);
        if (ring == null) return;
        ring.setAlpha(0.6f); ring.setScaleX(1f); ring.setScaleY(1f);
        ring.animate().scaleX(1.25f).scaleY(1.25f).alpha(0f).setDuration(1200)
            .withEndAction(() -> { if (!isFinishing() && ring.getAlpha() >= 0f) startPulseRing(); }).start();
    }

    private void startClock() {
        // Pending ticks are cleared first so a second onConnected cannot run two timers.
        clock.removeCallbacksAndMessages(null);
        Runnable tick = new Runnable() { @Override public void run() {
            // Formats minutes and seconds, for example 75 gives "01:15". Past 99 minutes the
            // minute field simply grows wider.
            seconds++; String s = String.format("%02d:%02d", seconds / 60, seconds % 60); tvState.setText(s);
            TextView ttv = findViewById(R.id.tvCallTimer); if (ttv != null) { ttv.setText(s); ttv.setVisibility(View.VISIBLE); }
            clock.postDelayed(this, 1000);
        } };
        clock.postDelayed(tick, 1000);
    }

    /**
     * Ignores signals for another non-zero callId and learns peerId from "from" if it was unknown.
     * Offers and ICE are buffered until media is ready; an answer is dropped when rtc is null.
     * Parse errors are swallowed.
     */
    private void handleSignal(Object[] args) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
            if (o.optLong("callId") != 0 && o.optLong("callId") != callId) return;
            if (peerId <= 0) peerId = o.optLong("from");
            String type = o.optString("type");
            if ("offer".equals(type)) { if (!mediaReady) pendingOffer = o; else applyOffer(o); }
            else if ("answer".equals(type) && rtc != null) rtc.setRemote(new SessionDescription(SessionDescription.Type.ANSWER, o.optString("sdp")));
            else if ("ice".equals(type)) { org.json.JSONObject ic = o.optJSONObject("ice"); if (ic == null) return;
                if (!mediaReady) pendingIce.add(ic); else applyIce(ic); }
        } catch (Exception e) {}
    }

    /**
     * Silences the ring, installs the remote offer and creates the answer, which leaves through
     * onLocalSdp. It also moves the UI to the connecting state, which matters for a callee whose
     * offer arrives from the buffer.
     */
    private void applyOffer(org.json.JSONObject o) { stopRingtone();
        rtc.setRemote(new SessionDescription(SessionDescription.Type.OFFER, o.optString("sdp")));
        rtc.createAnswer(); incomingUi(false); tvState.setText("Connexion…"); }
    /**
     * A missing sdpMLineIndex reads as 0 and missing strings as empty, through the opt getters.
     */
    private void applyIce(org.json.JSONObject ic) { rtc.addIce(new IceCandidate(ic.optString("sdpMid"), ic.optInt("sdpMLineIndex"), ic.optString("candidate"))); }

    /**
     * Payload holds target, type and callId, plus "sdp" or "ice" when supplied. Nothing is sent
     * until peerId is positive.
     */
    private void emitSignal(String type, String sdp, org.json.JSONObject ice) {
        if (peerId <= 0) return;
        try { org.json.JSONObject p = new org.json.JSONObject().put("to", peerId).put("type", type).put("callId", callId);
            if (sdp != null) p.put("sdp", sdp); if (ice != null) p.put("ice", ice); SocketManager.emit("call:signal", p);
        } catch (Exception e) {}
    }
    /**
     * Fire-and-forget callback: success is ignored and only a transport failure shows the error in
     * the state label.
     */
    private Callback<Void> ok() { return new Callback<Void>() { public void onResponse(Call<Void> c, Response<Void> r) {}
        public void onFailure(Call<Void> c, Throwable t) { tvState.setText("Erreur réseau"); } }; }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // The caller, or a callee who has already accepted, prepares media right after a grant; a
        // callee still ringing prepares it on Accept.
        if (code == 42 && hasPerms() && (outgoing || !isRingingState())) ensureMedia(() -> { /* wait for accept or offer */ });
    }

    private void permuteVideoViews() {
        // rtc owns the swap state; this only reports which view is now full screen, and does
        // nothing before media exists.
        if (rtc != null) {
            rtc.swapVideoSinks();
            android.widget.Toast.makeText(this,
                    rtc.isSwapped() ? "Vue inversée (Local plein écran)" : "Vue standard",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void togglePipSize() {
        if (localCard == null) return;
        isPipMaximized = !isPipMaximized;
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) localCard.getLayoutParams();
        // Sizes are in dp and converted with the density rounded to an integer. At density 2.75
        // (rounded to 3) the enlarged card is 160*3 = 480 by 660 px.
        int w = isPipMaximized ? 160 : 108;
        int h = isPipMaximized ? 220 : 148;
        int density = Math.round(getResources().getDisplayMetrics().density);
        lp.width = w * density;
        lp.height = h * density;
        localCard.setLayoutParams(lp);
    }

    private void enterPipMode() {
        // Picture-in-picture requires API 26 and the device feature. It uses a 9:16 portrait
        // ratio, and any failure leaves the screen as it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                if (getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    android.app.PictureInPictureParams.Builder b = new android.app.PictureInPictureParams.Builder();
                    android.util.Rational ratio = new android.util.Rational(9, 16);
                    b.setAspectRatio(ratio);
                    enterPictureInPictureMode(b.build());
                }
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Video calls shrink to picture-in-picture when the user leaves the app; voice calls do
        // not.
        if (video) enterPipMode();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        View topActions = findViewById(R.id.topActionsBar);
        View quality = findViewById(R.id.qualityIndicator);
        View controls = findViewById(R.id.controlsBar);
        View swipeUp = findViewById(R.id.swipeUpHandle);
        View audioHeroView = findViewById(R.id.audioHero);
        
        // In picture-in-picture only the remote video stays. On return, controls come back, and
        // then either the preview card or the audio hero depending on the call type.
        if (isInPictureInPictureMode) {
            if (topActions != null) topActions.setVisibility(View.GONE);
            if (quality != null) quality.setVisibility(View.GONE);
            if (controls != null) controls.setVisibility(View.GONE);
            if (swipeUp != null) swipeUp.setVisibility(View.GONE);
            if (audioHeroView != null) audioHeroView.setVisibility(View.GONE);
            if (localCard != null) localCard.setVisibility(View.GONE);
            if (remoteVideo != null) remoteVideo.setVisibility(View.VISIBLE);
        } else {
            if (topActions != null) topActions.setVisibility(View.VISIBLE);
            if (quality != null) quality.setVisibility(View.VISIBLE);
            if (controls != null) controls.setVisibility(View.VISIBLE);
            if (swipeUp != null) swipeUp.setVisibility(View.VISIBLE);
            if (video && localCard != null) localCard.setVisibility(View.VISIBLE);
            if (!video && audioHeroView != null) audioHeroView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onDestroy() {
        // Teardown in order: network listener, timers and ring, socket handlers so stale callbacks
        // cannot reach this instance, the chat sheet, audio routing back to normal mode, and
        // finally the WebRTC session.
        super.onDestroy();
        com.privelor.api.NetworkMonitor.get(this).removeListener(netListener);
        clock.removeCallbacksAndMessages(null); stopRingtone();
        SocketManager.off("call:accepted"); SocketManager.off("call:ended");
        SocketManager.off("call:rejected"); SocketManager.off("call:signal");
        SocketManager.off("call:upgrade-to-group"); SocketManager.off("call:chat-message");
        if (inCallChatDialog != null && inCallChatDialog.isShowing()) {
            inCallChatDialog.dismiss();
        }
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (rtc != null) rtc.close();
    }
}
