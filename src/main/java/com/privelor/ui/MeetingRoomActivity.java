/*
 * Runs one meeting room screen for three modes chosen by intent extras: a one-to-one session, a
 * group audio or video call, or a live stream with a host and viewers. onCreate sets the layout
 * for the mode, wires the controls, registers socket handlers for signalling, presence, viewer
 * counts, likes and comments, and then starts media once microphone and camera permissions allow.
 * startMedia creates the WebRtcCall and joins the room. After that, offers, answers and ICE
 * candidates move between the socket handlers, handleSignal and emit. peerId, mediaReady and
 * pendingOffer are the shared state that tie the two sides together. onDestroy undoes the
 * registrations, timers, audio mode and call.
 */
package com.privelor.ui;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.api.NetworkMonitor;
import com.privelor.api.SocketManager;
import com.privelor.call.IncomingCallNotifier;
import com.privelor.model.Responses;
import com.privelor.model.User;
import com.privelor.webrtc.WebRtcCall;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingRoomActivity extends AppCompatActivity {
    /**
     * roomId falls back to -1 when the extra is missing. peerId stays 0 until a peer-joined event
     * or the first incoming signal supplies it, and emit drops every outgoing signal while it is
     * not positive.
     */
    private WebRtcCall rtc; private long roomId, peerId, chatId;
    /**
     * mediaReady becomes true only at the end of startMedia; offers that arrive before then are
     * held in pendingOffer. camOn starts true and is passed to rtc.start, so its value at that
     * moment sets whether the camera begins enabled.
     */
    private boolean isLive, isHost; private boolean mediaReady, muted, camOn = true;
    private boolean isPipMaximized = false;
    private TextView tvState, tvName, tvLiveDuration, tvLiveViewers;
    private SurfaceViewRenderer localVideo, remoteVideo;
    private View localCardView, btnSwap, btnPip, btnCardSwap;
    /**
     * On every network change reported by NetworkMonitor, ICE is restarted on the UI thread so the
     * connection can move to the new network. Nothing happens before startMedia has created rtc.
     */
    private final NetworkMonitor.Listener netListener = (w, c, conn) -> { if (rtc != null) runOnUiThread(() -> rtc.restartIce()); };
    private boolean videoCall = true;

    /**
     * Order matters here: the layout and controls are set up first, socket handlers are registered
     * before SocketManager.connect, and media starts last, either directly or after the permission
     * request returns.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Keep the screen on during the call
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_call);
        IncomingCallNotifier.cancel(this);
        // Missing extras fall back to their defaults: room -1, not live, not host, not a group
        // call, video on, chat -1.
        roomId = getIntent().getLongExtra("room_id", -1);
        String name = getIntent().getStringExtra("room_name");
        isLive = getIntent().getBooleanExtra("is_live", false);
        isHost = getIntent().getBooleanExtra("is_host", false);
        this.isGroupCall = getIntent().getBooleanExtra("is_group_call", false);
        videoCall = getIntent().getBooleanExtra("video", true);
        chatId = getIntent().getLongExtra("chat_id", -1);

        tvState = findViewById(R.id.tvCallState);
        tvName = findViewById(R.id.tvCallName);
        tvCallTimer = findViewById(R.id.tvCallTimer);
        localVideo = findViewById(R.id.localVideo);
        remoteVideo = findViewById(R.id.remoteVideo);
        if (name != null) tvName.setText(name);
        else tvName.setText(isGroupCall ? "Appel de groupe" : "Formation");

        // Group calls pick their layout from the video flag: video shows the remote surface and
        // local card, while audio hides both and shows the audioHero panel. A one-to-one, non-live
        // session always shows both videos; live layouts are handled later by setupLiveUI.
        if (isGroupCall) {
            tvState.setText(videoCall ? "Appel vidéo de groupe · en attente" : "Appel audio de groupe · en attente");
            // A group audio call starts with the camera off, because camOn is later handed to
            // rtc.start.
            camOn = videoCall;
            View rv = remoteVideo;
            if (videoCall) {
                if (rv != null) rv.setVisibility(View.VISIBLE);
                findViewById(R.id.localCard).setVisibility(View.VISIBLE);
                findViewById(R.id.audioHero).setVisibility(View.GONE);
            } else {
                if (rv != null) rv.setVisibility(View.GONE);
                findViewById(R.id.localCard).setVisibility(View.GONE);
                findViewById(R.id.audioHero).setVisibility(View.VISIBLE);
            }
        } else if (!isLive) {
            tvState.setText("En salle · en attente");
            if (remoteVideo != null) remoteVideo.setVisibility(View.VISIBLE);
            findViewById(R.id.localCard).setVisibility(View.VISIBLE);
        }

        // The user joins by opening this screen, so accept and reject are hidden and only the end
        // button is offered.
        findViewById(R.id.btnAccept).setVisibility(View.GONE);
        findViewById(R.id.btnReject).setVisibility(View.GONE);
        findViewById(R.id.btnEnd).setVisibility(View.VISIBLE);

        View mute = findViewById(R.id.btnMute), cam = findViewById(R.id.btnCam);
        if (cam != null) cam.setVisibility(View.VISIBLE);
        // The mute state is kept locally even before rtc exists, and the button is dimmed to 40%
        // opacity while muted.
        if (mute != null) mute.setOnClickListener(v -> { muted = !muted; if (rtc != null) rtc.setMuted(muted); mute.setAlpha(muted ? 0.4f : 1f); });
        // Toggling the camera also changes the group layout, so a group call with the camera off
        // falls back to the audioHero panel. One-to-one and live layouts are left unchanged.
        if (cam != null) cam.setOnClickListener(v -> {
            camOn = !camOn; if (rtc != null) rtc.setCamEnabled(camOn);
            cam.setAlpha(camOn ? 1f : 0.4f);
            if (isGroupCall) {
                View rv = remoteVideo;
                if (camOn) {
                    if (rv != null) rv.setVisibility(View.VISIBLE);
                    findViewById(R.id.localCard).setVisibility(View.VISIBLE);
                    findViewById(R.id.audioHero).setVisibility(View.GONE);
                } else {
                    if (rv != null) rv.setVisibility(View.GONE);
                    findViewById(R.id.localCard).setVisibility(View.GONE);
                    findViewById(R.id.audioHero).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnEnd).setOnClickListener(v -> leave());

        View btnSpeaker = findViewById(R.id.btnSpeaker);
        if (btnSpeaker != null) btnSpeaker.setOnClickListener(v -> toggleSpeaker());

        View btnFlip = findViewById(R.id.btnFlip);
        if (btnFlip != null) {
            // Camera flipping is offered for video calls and for live streams.
            btnFlip.setVisibility((videoCall || isLive) ? View.VISIBLE : View.GONE);
            btnFlip.setOnClickListener(v -> { if (rtc != null) rtc.switchCamera(); });
        }

        // Video layout controls
        localCardView = findViewById(R.id.localCard);
        btnSwap = findViewById(R.id.btnSwap);
        btnPip = findViewById(R.id.btnPip);
        btnCardSwap = findViewById(R.id.btnCardSwap);

        if (btnSwap != null) {
            // The swap button is shown only for non-live video calls; the in-card swap button is
            // wired in every mode.
            btnSwap.setVisibility(videoCall && !isLive ? View.VISIBLE : View.GONE);
            btnSwap.setOnClickListener(v -> permuteVideoViews());
        }
        if (btnCardSwap != null) {
            btnCardSwap.setOnClickListener(v -> permuteVideoViews());
        }
        if (btnPip != null) {
            btnPip.setOnClickListener(v -> enterPipMode());
        }
        // In non-live modes the local preview card can be dragged. A single tap swaps which
        // renderer shows which stream, and a double tap toggles the preview size.
        if (localCardView != null && !isLive) {
            localCardView.setOnTouchListener(new DraggableTouchListener(new DraggableTouchListener.OnPipInteractionListener() {
                @Override public void onSingleTap(View v) { permuteVideoViews(); }
                @Override public void onDoubleTap(View v) { togglePipSize(); }
            }));
        }

        NetworkMonitor.get(this).addListener(netListener);

        View btnAddPart = findViewById(R.id.btnAddParticipant);
        if (btnAddPart != null) {
            // Live viewers cannot invite anyone; hosts and every non-live mode can.
            btnAddPart.setVisibility(isLive && !isHost ? View.GONE : View.VISIBLE);
            btnAddPart.setOnClickListener(v -> openAddParticipantDialog());
        }

        View btnMessages = findViewById(R.id.btnMessages);
        View swipeUpHandle = findViewById(R.id.swipeUpHandle);
        TextView tvSwipeUpText = findViewById(R.id.tvSwipeUpText);
        if (tvSwipeUpText != null) {
            tvSwipeUpText.setText(isLive ? "Balayer pour interagir" : "Balayer pour le chat en direct");
        }

        // Both the messages button and the swipe handle open the in-meeting chat, but only outside
        // live mode, where comments use the live overlay instead.
        View.OnClickListener openChatListener = v -> {
            if (!isLive) openInMeetingChatSheet();
        };
        if (btnMessages != null) btnMessages.setOnClickListener(openChatListener);
        if (swipeUpHandle != null) swipeUpHandle.setOnClickListener(openChatListener);

        // Audio routing and swipe gestures
        initAudio();
        setupGestureDetection();

        // setupLiveUI runs after initAudio and the gesture setup, so the live overlay replaces the
        // controls bar those steps leave in place.
        if (isLive) setupLiveUI();

        SocketManager.init(this);
        // SocketManager is used through static calls, so handlers left under these event names by
        // an earlier screen are removed first. Otherwise they would fire alongside the ones
        // registered below.
        SocketManager.off("meeting:signal"); SocketManager.off("meeting:peer-joined");
        SocketManager.off("meeting:peer-left"); SocketManager.off("meeting:viewers");
        SocketManager.off("meeting:comment"); SocketManager.off("meeting:like");

        // Every socket callback is moved to the UI thread because each one touches views or the
        // call state.
        SocketManager.on("meeting:peer-joined", a -> runOnUiThread(() -> onPeer(a, true)));
        SocketManager.on("meeting:peer-left", a -> runOnUiThread(() -> tvState.setText("Participant parti")));
        // All signalling types (offer, answer, ice) arrive on this one event and are sorted out in
        // handleSignal.
        SocketManager.on("meeting:signal", a -> runOnUiThread(() -> handleSignal(a)));

        if (isLive) {
            SocketManager.on("meeting:viewers", a -> runOnUiThread(() -> {
                // The viewer count defaults to 1 when the payload has no count; payloads that are
                // not valid JSON are ignored.
                try { int count = new JSONObject(a[0].toString()).optInt("count", 1); if (tvLiveViewers != null) tvLiveViewers.setText("👀 " + count); } catch (Exception ignored) {}
            }));
            // Each remote like plays one heart animation.
            SocketManager.on("meeting:like", a -> runOnUiThread(this::burstHeart));
        }

        SocketManager.on("meeting:comment", a -> runOnUiThread(() -> {
            try {
                JSONObject o = new JSONObject(a[0].toString());
                String u = o.optString("username", "Participant");
                String t = o.optString("text", "");

                // In live mode every comment, including the user's own, reaches the list only
                // through this handler, because sendCommentAction does not add it locally.
                if (isLive) {
                    addComment(u, t);
                } else {
                    // Outside live mode the user's own messages were already added by doSend, so
                    // an echo with the same username is skipped. The match is by username only.
                    boolean isMe = u.equals(Session.username(this));
                    if (!isMe) {
                        inMeetingMessages.add(new InMeetingMessage(u, t, false));
                        if (inMeetingChatAdapter != null) {
                            inMeetingChatAdapter.notifyItemInserted(inMeetingMessages.size() - 1);
                        }
                        // A toast stands in for the chat sheet when it is closed, so incoming
                        // messages are not missed; the message is stored either way.
                        if (inMeetingChatDialog == null || !inMeetingChatDialog.isShowing()) {
                            Toast.makeText(this, u + " : " + t, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception ignored) {}
        }));

        // connect is called only after all handlers are registered, so no early event is missed.
        SocketManager.connect();

        // The camera is needed for one-to-one and live sessions and for group video; only group
        // audio can run on the microphone alone.
        boolean needsCam = (!isGroupCall || videoCall);
        boolean hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasCam = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        // Media starts immediately only when every permission this mode needs is already granted;
        // otherwise startMedia waits for onRequestPermissionsResult.
        if (hasMic && (!needsCam || hasCam)) {
            startMedia();
        } else {
            if (needsCam) {
                // Request code 8 is the value onRequestPermissionsResult checks before starting
                // media.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 8);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 8);
            }
        }
    }

    private AudioManager audioManager;
    private TextView tvCallTimer;
    private GestureDetector gestureDetector;
    private boolean isGroupCall;
    private boolean isSpeakerOn = false;
    /**
     * Counts seconds since the group call connected; it is advanced only by callDurationRunnable.
     */
    private int callDurationSeconds = 0;
    private final Handler callDurationHandler = new Handler(Looper.getMainLooper());
    /**
     * Ticks once per second on the main looper and formats the count as minutes and seconds, for
     * example 75 gives 01:15. The minute part is not wrapped into hours, so 3725 gives 62:05.
     */
    private final Runnable callDurationRunnable = new Runnable() {
        @Override public void run() {
            // Stops the loop once the activity is going away, so no further tick is posted after
            // finish.
            if (isFinishing() || isDestroyed()) return;
            callDurationSeconds++;
            int min = callDurationSeconds / 60, sec = callDurationSeconds % 60;
            if (tvCallTimer != null) tvCallTimer.setText(String.format(Locale.US, "%02d:%02d", min, sec));
            callDurationHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Puts audio into communication mode, and the speaker default depends on the mode: video calls
     * and live streams start on the loudspeaker, audio calls on the earpiece.
     */
    private void initAudio() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            isSpeakerOn = videoCall || isLive;
            audioManager.setSpeakerphoneOn(isSpeakerOn);
        }
        updateSpeakerUi();
    }

    private void toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn;
        if (audioManager != null) {
            // The communication mode is set again before routing, so the speaker change applies
            // even if the mode has changed since initAudio.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(isSpeakerOn);
        }
        updateSpeakerUi();
        Toast.makeText(this, isSpeakerOn ? "Haut-parleur activé" : "Écouteur activé", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only a MaterialButton is restyled: the icon and background use a highlighted tint while the
     * speaker is on and the plain tint otherwise.
     */
    private void updateSpeakerUi() {
        View view = findViewById(R.id.btnSpeaker);
        if (view instanceof MaterialButton) {
            MaterialButton btn = (MaterialButton) view;
            btn.setIconTint(ColorStateList.valueOf(isSpeakerOn ? 0xFF4CAF50 : 0xFFFFFFFF));
            btn.setBackgroundTintList(ColorStateList.valueOf(isSpeakerOn ? 0x444CAF50 : 0x22FFFFFF));
        }
    }

    /**
     * Detects an upward fling anywhere on screen as a shortcut to the chat sheet.
     */
    private void setupGestureDetection() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_THRESHOLD = 80, SWIPE_VELOCITY_THRESHOLD = 100;
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2 != null) {
                    float diffY = e2.getY() - e1.getY();
                    // The finger must move more than 80 px upward (diffY below -80) and faster
                    // than 100 px/s vertically. For example, a 120 px upward fling at 500 px/s
                    // opens the chat, while a downward or slow one falls through and returns
                    // false.
                    if (diffY < -SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (!isLive) openInMeetingChatSheet();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Every touch is fed to the gesture detector before normal dispatch, and its result is
     * ignored, so child views still receive the same events and the swipe works over any control.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    // Participant invitation sheet with live search
    private void openAddParticipantDialog() {
        // A fresh sheet, adapter and lists are built on each opening, so search state never
        // carries over between openings.
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_add_participant, null);
        dialog.setContentView(sheetView);

        EditText etSearch = sheetView.findViewById(R.id.etSearchParticipant);
        RecyclerView rv = sheetView.findViewById(R.id.rvParticipantsList);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // fullList holds the loaded contacts; displayList is the filtered view that the adapter
        // reads and that the search field rebuilds.
        List<User> fullList = new ArrayList<>();
        List<User> displayList = new ArrayList<>();

        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant_invite, parent, false);
                return new RecyclerView.ViewHolder(v) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                User u = displayList.get(position);
                ImageView ivAvatar = holder.itemView.findViewById(R.id.ivParticipantAvatar);
                TextView tvName = holder.itemView.findViewById(R.id.tvParticipantName);
                TextView tvUser = holder.itemView.findViewById(R.id.tvParticipantUsername);
                View btnInvite = holder.itemView.findViewById(R.id.btnInviteParticipant);

                if (tvName != null) tvName.setText(u.username != null ? u.username : "Utilisateur");
                if (tvUser != null) tvUser.setText(u.email != null ? u.email : "@" + u.username);
                if (ivAvatar != null) Avatar.load(ivAvatar, u.avatarUrl, u.username);
                // Tapping invite closes the sheet before the request is sent.
                if (btnInvite != null) btnInvite.setOnClickListener(v -> {
                    dialog.dismiss();
                    inviteParticipant(u);
                });
            }
            @Override public int getItemCount() { return displayList.size(); }
        };
        rv.setAdapter(adapter);

        // The contacts load asynchronously after the sheet is shown; until the response arrives
        // the list stays empty.
        ApiClient.get().users().enqueue(new Callback<Responses.Users>() {
            @Override public void onResponse(Call<Responses.Users> c, Response<Responses.Users> r) {
                if (r.isSuccessful() && r.body() != null && r.body().users != null) {
                    long myId = Session.userId(MeetingRoomActivity.this);
                    fullList.clear();
                    for (User u : r.body().users) {
                        // The current user and the current peer are left out, since neither can be
                        // invited. When no peer has joined yet, peerId is 0.
                        if (u.id != myId && u.id != peerId) fullList.add(u);
                    }
                    displayList.clear();
                    displayList.addAll(fullList);
                    adapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<Responses.Users> c, Throwable t) {
                Toast.makeText(MeetingRoomActivity.this, "Erreur chargement contacts", Toast.LENGTH_SHORT).show();
            }
        });

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Matching is a case-insensitive substring test on username or email; an empty
                    // or whitespace-only query restores the full list. For example, "ann" matches
                    // the username "Joanne".
                    String query = s.toString().trim().toLowerCase(Locale.ROOT);
                    displayList.clear();
                    if (query.isEmpty()) {
                        displayList.addAll(fullList);
                    } else {
                        for (User u : fullList) {
                            if ((u.username != null && u.username.toLowerCase(Locale.ROOT).contains(query)) ||
                                    (u.email != null && u.email.toLowerCase(Locale.ROOT).contains(query))) {
                                displayList.add(u);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        dialog.show();
    }

    /**
     * The first toast appears before the request is made; the second one appears in onResponse,
     * which Retrofit calls for any HTTP reply, including error statuses.
     */
    private void inviteParticipant(User u) {
        Toast.makeText(this, "Invitation envoyée à " + u.username + "…", Toast.LENGTH_SHORT).show();
        ApiClient.get().inviteToMeeting(roomId, new ApiService.InviteReq(u.id)).enqueue(new Callback<Responses.Ok>() {
            @Override public void onResponse(Call<Responses.Ok> c, Response<Responses.Ok> r) {
                if (!r.isSuccessful()) { Toast.makeText(MeetingRoomActivity.this, "Erreur invitation", Toast.LENGTH_SHORT).show(); return; }
                Toast.makeText(MeetingRoomActivity.this, "Invitation envoyée à " + u.username, Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<Responses.Ok> c, Throwable t) {
                Toast.makeText(MeetingRoomActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // In-meeting chat bottom sheet
    private static class InMeetingMessage {
        final String username, text;
        final boolean isMe;
        InMeetingMessage(String u, String t, boolean me) { this.username = u; this.text = t; this.isMe = me; }
    }
    /**
     * The chat history belongs to the activity, not to the sheet, so messages gathered while the
     * sheet is closed appear the next time it opens.
     */
    private final List<InMeetingMessage> inMeetingMessages = new ArrayList<>();
    private BottomSheetDialog inMeetingChatDialog;
    /**
     * Non-null only while a chat sheet is open; the socket handler uses it to insert rows live.
     */
    private RecyclerView.Adapter<?> inMeetingChatAdapter;

    /**
     * Builds a new sheet each time over the shared inMeetingMessages list and publishes its
     * adapter through inMeetingChatAdapter until the sheet is dismissed.
     */
    private void openInMeetingChatSheet() {
        inMeetingChatDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_in_call_messages, null);
        inMeetingChatDialog.setContentView(sheetView);

        RecyclerView rv = sheetView.findViewById(R.id.rvInCallMessages);
        EditText etMsg = sheetView.findViewById(R.id.etInCallMessage);
        View btnSend = sheetView.findViewById(R.id.btnSendInCallMessage);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom, next to the input field.
        lm.setStackFromEnd(true);
        rv.setLayoutManager(lm);

        inMeetingChatAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_call_message, parent, false);
                return new RecyclerView.ViewHolder(v) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                InMeetingMessage msg = inMeetingMessages.get(position);
                TextView tvSender = holder.itemView.findViewById(R.id.tvMsgSender);
                TextView tvText = holder.itemView.findViewById(R.id.tvMsgText);
                LinearLayout container = holder.itemView.findViewById(R.id.msgContainer);
                // The row root is cast to LinearLayout so that its gravity can align the user's
                // own messages to the end and others to the start.
                LinearLayout root = (LinearLayout) holder.itemView;

                if (tvSender != null) tvSender.setText(msg.isMe ? "Moi" : msg.username);
                if (tvText != null) tvText.setText(msg.text);

                if (root != null) root.setGravity(msg.isMe ? Gravity.END : Gravity.START);
                if (container != null) {
                    container.setBackgroundResource(R.drawable.bg_pill_glass);
                    container.setBackgroundTintList(ColorStateList.valueOf(msg.isMe ? 0xFF1976D2 : 0x22FFFFFF));
                }
            }
            @Override public int getItemCount() { return inMeetingMessages.size(); }
        };
        rv.setAdapter(inMeetingChatAdapter);

        // Jumps to the latest message at once when the sheet opens with existing history.
        if (!inMeetingMessages.isEmpty()) rv.scrollToPosition(inMeetingMessages.size() - 1);

        // Trims the input and ignores empty text. It emits the message to the room and adds it
        // locally at once as the user's own.
        Runnable doSend = () -> {
            if (etMsg == null) return;
            String text = etMsg.getText().toString().trim();
            if (text.isEmpty()) return;
            String myName = Session.username(this);
            try { SocketManager.emit("meeting:comment", new JSONObject().put("roomId", roomId).put("username", myName).put("text", text)); } catch (Exception ignored) {}
            // The local copy is what makes the message appear, because the socket handler skips
            // incoming comments with the user's own username.
            inMeetingMessages.add(new InMeetingMessage(myName, text, true));
            if (inMeetingChatAdapter != null) {
                inMeetingChatAdapter.notifyItemInserted(inMeetingMessages.size() - 1);
                rv.smoothScrollToPosition(inMeetingMessages.size() - 1);
            }
            etMsg.setText("");
        };

        if (btnSend != null) btnSend.setOnClickListener(v -> doSend.run());
        // Any editor action sends the message, and returning true consumes the action.
        if (etMsg != null) etMsg.setOnEditorActionListener((tv, actionId, event) -> { doSend.run(); return true; });

        // Clearing both fields on dismiss makes the comment handler fall back to toasts and stops
        // it from notifying an adapter that is no longer shown.
        inMeetingChatDialog.setOnDismissListener(dialog -> {
            inMeetingChatDialog = null;
            inMeetingChatAdapter = null;
        });

        inMeetingChatDialog.show();
    }

    // Live stream UI: duration timer, comments and full-screen host camera
    private static class LiveComment { final String username, text; LiveComment(String u, String t) { this.username = u; this.text = t; } }
    /**
     * Caches the two text views of a live comment row so that binding does not look them up again.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        final TextView tvUser, tvText;
        CommentViewHolder(View v) { super(v); tvUser = v.findViewById(R.id.tvCommentUser); tvText = v.findViewById(R.id.tvCommentText); }
    }
    /**
     * Holds at most 60 live comments; addComment drops the oldest.
     */
    private final List<LiveComment> commentsList = new ArrayList<>();
    private RecyclerView rvComments; private RecyclerView.Adapter<CommentViewHolder> commentsAdapter;
    private final Handler liveTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when setupLiveUI first runs; the live timer measures elapsed time from this moment on the wall
     * clock.
     */
    private long liveStartTimestamp = 0L;

    /**
     * Derives elapsed time from the wall clock rather than counting ticks. For example, 125000 ms
     * after the start shows 02:05, and a delayed tick still shows the correct time.
     */
    private final Runnable liveTimerRunnable = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            long elapsed = (System.currentTimeMillis() - liveStartTimestamp) / 1000L;
            long min = elapsed / 60L; long sec = elapsed % 60L;
            if (tvLiveDuration != null) tvLiveDuration.setText(String.format(Locale.US, "%02d:%02d", min, sec));
            liveTimerHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Switches the screen to the live overlay: header and social panel on, quality indicator and
     * normal controls off. It also sets up the close and flip buttons, the comment list, the
     * comment and like inputs, and the duration timer.
     */
    private void setupLiveUI() {
        View liveHeader = findViewById(R.id.liveHeader);
        View liveSocialOverlay = findViewById(R.id.liveSocialOverlay);
        View qualityIndicator = findViewById(R.id.qualityIndicator);
        View controlsBar = findViewById(R.id.controlsBar);

        if (liveHeader != null) liveHeader.setVisibility(View.VISIBLE);
        if (liveSocialOverlay != null) liveSocialOverlay.setVisibility(View.VISIBLE);
        if (qualityIndicator != null) qualityIndicator.setVisibility(View.GONE);
        // Live mode hides the normal controls bar, so leaving goes through btnLiveClose and camera
        // flipping through btnLiveFlip.
        if (controlsBar != null) controlsBar.setVisibility(View.GONE);

        tvLiveDuration = findViewById(R.id.tvLiveDuration);
        tvLiveViewers = findViewById(R.id.tvLiveViewers);
        ImageButton btnLiveFlip = findViewById(R.id.btnLiveFlip);
        ImageButton btnLiveClose = findViewById(R.id.btnLiveClose);

        if (btnLiveClose != null) btnLiveClose.setOnClickListener(v -> leave());
        if (btnLiveFlip != null) {
            btnLiveFlip.setVisibility(isHost ? View.VISIBLE : View.GONE);
            btnLiveFlip.setOnClickListener(v -> { if (rtc != null) rtc.switchCamera(); });
        }

        // The host's own camera card is stretched to fill the screen with no margins, corner
        // radius or stroke, so the host sees a full-screen preview.
        if (isHost) {
            findViewById(R.id.audioHero).setVisibility(View.GONE);
            View localCard = findViewById(R.id.localCard);
            if (localCard != null) {
                localCard.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) localCard.getLayoutParams();
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.setMargins(0, 0, 0, 0);
                localCard.setLayoutParams(lp);
                if (localCard instanceof MaterialCardView) {
                    MaterialCardView mcv = (MaterialCardView) localCard;
                    mcv.setRadius(0f);
                    mcv.setStrokeWidth(0);
                }
            }
        } else {
            // Viewers have no local preview; they watch the remote stream only.
            findViewById(R.id.localCard).setVisibility(View.GONE);
        }

        rvComments = findViewById(R.id.rvLiveComments);
        if (rvComments != null) {
            LinearLayoutManager lm = new LinearLayoutManager(this);
            lm.setStackFromEnd(true); rvComments.setLayoutManager(lm);
            commentsAdapter = new RecyclerView.Adapter<CommentViewHolder>() {
                @Override public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_comment, parent, false);
                    return new CommentViewHolder(v);
                }
                @Override public void onBindViewHolder(CommentViewHolder holder, int position) {
                    LiveComment item = commentsList.get(position); holder.tvUser.setText(item.username); holder.tvText.setText(item.text);
                }
                @Override public int getItemCount() { return commentsList.size(); }
            };
            rvComments.setAdapter(commentsAdapter);
        }

        EditText etComment = findViewById(R.id.etLiveComment);
        ImageButton btnSend = findViewById(R.id.btnSendLiveComment);
        ImageButton btnLike = findViewById(R.id.btnLiveLike);
        // Sends the trimmed comment and clears the field only when the emit succeeds. The comment
        // is not added locally; it appears when the server relays it back.
        Runnable sendCommentAction = () -> {
            if (etComment == null) return;
            String text = etComment.getText().toString().trim();
            if (!text.isEmpty()) { try { SocketManager.emit("meeting:comment", new JSONObject().put("roomId", roomId).put("username", Session.username(this)).put("text", text)); etComment.setText(""); } catch (Exception ignored) {} }
        };

        if (btnSend != null) btnSend.setOnClickListener(v -> sendCommentAction.run());
        // Only editor action id 4 sends; any other action returns false so default handling
        // continues.
        if (etComment != null) etComment.setOnEditorActionListener((v, actionId, event) -> { if (actionId == 4) { sendCommentAction.run(); return true; } return false; });
        // A like plays a local heart at once and tells the room, whose other members play theirs
        // through the meeting:like handler.
        if (btnLike != null) btnLike.setOnClickListener(v -> { burstHeart(); try { SocketManager.emit("meeting:like", new JSONObject().put("roomId", roomId)); } catch (Exception ignored) {} });

        // The first tick is posted without delay, so the duration shows 00:00 right away.
        if (liveStartTimestamp == 0L) liveStartTimestamp = System.currentTimeMillis();
        liveTimerHandler.removeCallbacks(liveTimerRunnable);
        liveTimerHandler.post(liveTimerRunnable);
    }

    /**
     * Appends the comment, trims the list back to 60 entries by dropping the oldest, and scrolls
     * to the newest.
     */
    private void addComment(String u, String t) {
        commentsList.add(new LiveComment(u, t));
        if (commentsList.size() > 60) { commentsList.remove(0); if (commentsAdapter != null) commentsAdapter.notifyItemRemoved(0); }
        if (commentsAdapter != null) { commentsAdapter.notifyItemInserted(commentsList.size() - 1); if (rvComments != null) rvComments.scrollToPosition(commentsList.size() - 1); }
    }

    /**
     * Adds a heart view at the bottom centre of heartsContainer, animates it up and out, and
     * removes it when the animation ends. Without a container the method does nothing.
     */
    private void burstHeart() {
        FrameLayout container = findViewById(R.id.heartsContainer);
        if (container == null) return;
        ImageView heart = new ImageView(this);
        heart.setImageResource(R.drawable.ic_heart_filled);
        int[] heartColors = new int[]{0xFFFF4081, 0xFFE91E63, 0xFFFF5252, 0xFFFFD54F, 0xFF00E676};
        // Picks one of five tints with equal odds.
        int selectedTint = heartColors[(int) (Math.random() * heartColors.length)];
        heart.setColorFilter(selectedTint);

        // The heart is 32 dp, so at density 2.0 it is 64 px square.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        container.addView(heart, lp);
        // The start offset is random within 40 dp either side of centre, for example between -80
        // and +80 px at density 2.0.
        float randomXOffset = (float) ((Math.random() - 0.5) * 80 * getResources().getDisplayMetrics().density);
        heart.setTranslationX(randomXOffset); heart.setScaleX(0.2f); heart.setScaleY(0.2f); heart.setAlpha(1f);
        // Before layout the container height is 0, so 400 px is used; the heart then rises 85% of
        // that height, which is 340 px.
        int targetHeight = container.getHeight() > 0 ? container.getHeight() : 400;
        // Over 1.8 s the heart grows from 0.2 to 1.2 scale, drifts up to 30 px sideways and fades
        // out. withEndAction removes the view, so hearts do not pile up in the container.
        heart.animate().scaleX(1.2f).scaleY(1.2f).translationY(-targetHeight * 0.85f).translationX(randomXOffset + (float) ((Math.random() - 0.5) * 60)).alpha(0f).setDuration(1800).withEndAction(() -> container.removeView(heart)).start();
    }

    /**
     * Creates the call with the current camOn state and both renderers. It then marks media as
     * ready, announces the join, and finally applies any offer that arrived before media was
     * ready.
     */
    private void startMedia() {
        rtc = new WebRtcCall(this);
        rtc.start(new WebRtcCall.Listener() {
            // The SDP type's canonical form becomes the signal type the peer's handleSignal
            // checks, and the description travels as sdp.
            @Override public void onLocalSdp(SessionDescription sdp) { emit(sdp.type.canonicalForm(), sdp.description, null); }
            // ICE candidates travel as a nested ice object with sdpMid, sdpMLineIndex and
            // candidate, the same fields handleSignal reads back.
            @Override public void onIce(IceCandidate c) { try { emit("ice", null, new JSONObject().put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp)); } catch (Exception ignored) {} }
            // WebRtcCall may call this from a non-UI thread, so the UI changes are posted. Only
            // group calls start the duration timer here.
            @Override public void onConnected() {
                runOnUiThread(() -> {
                    if (isLive) {
                        tvState.setText("En direct");
                        findViewById(R.id.audioHero).setVisibility(View.GONE);
                    } else {
                        if (isGroupCall) {
                            tvState.setText("En ligne");
                            if (tvCallTimer != null) tvCallTimer.setVisibility(View.VISIBLE);
                            // The group call timer starts at connection, not when the screen
                            // opens; callDurationSeconds is never reset in between.
                            callDurationHandler.post(callDurationRunnable);

                            // When connected, group video restores the video layout only if the
                            // camera is still on.
                            if (videoCall && camOn) {
                                findViewById(R.id.audioHero).setVisibility(View.GONE);
                                View rv = remoteVideo;
                                if (rv != null) rv.setVisibility(View.VISIBLE);
                                findViewById(R.id.localCard).setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvState.setText("En formation");
                            findViewById(R.id.audioHero).setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, camOn, localVideo, remoteVideo);
        mediaReady = true;
        // The join is sent only after rtc exists, so a peer-joined reply that triggers createOffer
        // finds the call ready.
        try { SocketManager.emit("meeting:join", new JSONObject().put("roomId", roomId).put("username", Session.username(this))); } catch (Exception ignored) {}
        // An offer received before media was ready is answered now.
        if (pendingOffer != null) applyOffer(pendingOffer);
        for (IceCandidate ic : pendingIce) rtc.addIce(ic);
        pendingIce.clear();
    }

    /**
     * Holds only the most recent early offer; a later one replaces it before it is applied.
     */
    private JSONObject pendingOffer;
    private final List<IceCandidate> pendingIce = new ArrayList<>();
    /**
     * Records the joining peer and decides who sends the offer. In live mode only the host offers;
     * otherwise the side with the lower user id offers. For example, if user 5 and user 9 meet, 5
     * offers and 9 waits, so both sides never offer at once.
     */
    private void onPeer(Object[] a, boolean jo) {
        // Events for the user's own id or without a positive userId are ignored; the offer is
        // created only when media is ready.
        try { JSONObject o = new JSONObject(a[0].toString()); long id = o.optLong("userId"); if (id <= 0 || id == Session.userId(this)) return; peerId = id; tvState.setText(o.optString("username", "Participant") + " a rejoint"); if (jo && mediaReady) { if (isLive) { if (isHost) rtc.createOffer(); } else { if (Session.userId(this) < id) rtc.createOffer(); } } } catch (Exception ignored) {}
    }
    /**
     * Adopts the sender as peer when none is known yet, then sends each signal type to the
     * matching call step: offers are applied or kept, answers are set as the remote description,
     * and ICE candidates are added.
     */
    private void handleSignal(Object[] a) {
        // An offer that arrives before startMedia is kept in pendingOffer rather than applied to a
        // call that does not exist yet.
        try { JSONObject o = new JSONObject(a[0].toString()); if (peerId <= 0) peerId = o.optLong("from"); String type = o.optString("type"); if ("offer".equals(type)) { if (!mediaReady) pendingOffer = o; else applyOffer(o); } else if ("answer".equals(type) && rtc != null) rtc.setRemote(new SessionDescription(SessionDescription.Type.ANSWER, o.optString("sdp"))); else if ("ice".equals(type)) { JSONObject ice = o.optJSONObject("ice"); if (ice != null) { IceCandidate ic = new IceCandidate(ice.optString("sdpMid"), ice.optInt("sdpMLineIndex"), ice.optString("candidate")); if (rtc == null) pendingIce.add(ic); else rtc.addIce(ic); } } } catch (Exception ignored) {}
    }
    /**
     * Sets the remote offer first and then creates the answer, which comes back through onLocalSdp
     * and emit.
     */
    private void applyOffer(JSONObject o) { rtc.setRemote(new SessionDescription(SessionDescription.Type.OFFER, o.optString("sdp"))); rtc.createAnswer(); }
    /**
     * Every signal is addressed to the current peer and tagged with the room; sdp and ice are
     * included only when present. Nothing is sent while no peer is known.
     */
    private void emit(String t, String s, JSONObject ice) { if (peerId <= 0) return; try { JSONObject p = new JSONObject().put("to", peerId).put("type", t).put("roomId", roomId); if (s != null) p.put("sdp", s); if (ice != null) p.put("ice", ice); SocketManager.emit("meeting:signal", p); } catch (Exception ignored) {} }

    /**
     * The leave request's result is ignored, and the socket leave is sent before finish; all
     * teardown then happens in onDestroy.
     */
    private void leave() {
        ApiClient.get().leaveMeeting(roomId).enqueue(new Callback<Responses.Ok>() { @Override public void onResponse(Call<Responses.Ok> c, Response<Responses.Ok> r) {} @Override public void onFailure(Call<Responses.Ok> c, Throwable t) {} });
        try { SocketManager.emit("meeting:leave", new JSONObject().put("roomId", roomId)); } catch (Exception ignored) {}
        finish();
    }

    /**
     * Media starts whatever the grant result, as long as the request code is 8.
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) { super.onRequestPermissionsResult(c, p, r); if (c == 8) startMedia(); }

    /**
     * Swaps which renderer shows the local and remote streams, and reports the new arrangement in
     * a toast. Before media starts it does nothing.
     */
    private void permuteVideoViews() {
        if (rtc != null) {
            rtc.swapVideoSinks();
            boolean swapped = rtc.isSwapped();
            Toast.makeText(this, swapped ? "Vue inversée (Local plein écran)" : "Vue standard", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the local preview between a compact and an enlarged size; it is not available in
     * live mode.
     */
    private void togglePipSize() {
        if (localCardView == null || isLive) return;
        isPipMaximized = !isPipMaximized;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) localCardView.getLayoutParams();
        // Density is rounded to a whole number before scaling, so at density 2.625 it becomes 3
        // and the enlarged card is 480 by 660 px.
        int density = Math.round(getResources().getDisplayMetrics().density);

        if (isPipMaximized) {
            // Enlarged local preview: 160x220 dp
            lp.width = 160 * density;
            lp.height = 220 * density;
        } else {
            // Default compact preview
            lp.width = 108 * density;
            lp.height = 148 * density;
        }
        localCardView.setLayoutParams(lp);
    }

    /**
     * Enters system picture-in-picture in portrait ratio on devices running Android O or later
     * that report the feature; on other devices the call does nothing.
     */
    private void enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Verify if PiP mode is supported on device
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                    // Portrait aspect ratio
                    Rational ratio = new Rational(9, 16);
                    // A 9:16 ratio gives a tall window that matches a portrait camera feed.
                    builder.setAspectRatio(ratio);
                    enterPictureInPictureMode(builder.build());
                }
            } catch (Exception e) {
                // PiP failures are ignored
            }
        }
    }

    /**
     * Called when the user leaves the app, for example by pressing Home; audio-only calls stay
     * full size and go to the background.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving during a video call or live stream switches to PiP
        if (videoCall || isLive) {
            enterPipMode();
        }
    }

    /**
     * Hides every overlay in the small window and brings the right set back when the window
     * returns to full size.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Hide the interactive overlays while in PiP mode
        View topActions = findViewById(R.id.topActionsBar);
        View quality = findViewById(R.id.qualityIndicator);
        View controls = findViewById(R.id.controlsBar);
        View liveHeader = findViewById(R.id.liveHeader);
        View liveSocial = findViewById(R.id.liveSocialOverlay);
        View audioHero = findViewById(R.id.audioHero);

        if (isInPictureInPictureMode) {
            if (topActions != null) topActions.setVisibility(View.GONE);
            if (quality != null) quality.setVisibility(View.GONE);
            if (controls != null) controls.setVisibility(View.GONE);
            if (liveHeader != null) liveHeader.setVisibility(View.GONE);
            if (liveSocial != null) liveSocial.setVisibility(View.GONE);
            if (audioHero != null) audioHero.setVisibility(View.GONE);

            // Only the host keeps the local video card visible
            if (localCardView != null && !isHost) localCardView.setVisibility(View.GONE);
        } else {
            // Restore the call UI
            if (!isLive) {
                // Non-live calls bring back the top bar, quality indicator and controls, plus the
                // local card for video or the audio panel for audio.
                if (topActions != null) topActions.setVisibility(View.VISIBLE);
                if (quality != null) quality.setVisibility(View.VISIBLE);
                if (controls != null) controls.setVisibility(View.VISIBLE);
                if (videoCall && localCardView != null) localCardView.setVisibility(View.VISIBLE);
                if (!videoCall && audioHero != null) audioHero.setVisibility(View.VISIBLE);
            } else {
                // Live mode rebuilds its overlay by running setupLiveUI again.
                setupLiveUI();
            }
        }
    }

    /**
     * Undoes everything onCreate and startMedia set up: network listener, both timers, socket
     * handlers, the open chat sheet, audio routing and the call.
     */
    @Override protected void onDestroy() {
        NetworkMonitor.get(this).removeListener(netListener);
        liveTimerHandler.removeCallbacks(liveTimerRunnable);
        callDurationHandler.removeCallbacks(callDurationRunnable);
        SocketManager.off("meeting:signal"); SocketManager.off("meeting:peer-joined"); SocketManager.off("meeting:peer-left");
        SocketManager.off("meeting:viewers"); SocketManager.off("meeting:comment"); SocketManager.off("meeting:like");

        if (inMeetingChatDialog != null && inMeetingChatDialog.isShowing()) {
            inMeetingChatDialog.dismiss();
        }

        if (audioManager != null) {
            // Turns the speaker off and returns audio to normal mode so other apps are not left in
            // communication routing.
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // The call is closed last, after the socket handlers are removed, so no signal handler
        // runs against a closed call.
        if (rtc != null) rtc.close();
        super.onDestroy();
    }
}
