/*
 * Runs the screen for one conversation, either one-to-one or group. It works out the chat id and
 * the keys over the API, shows cached messages, then loads pages of 50 from the server and keeps
 * them up to date through socket events. Every outgoing text, and every media link produced by an
 * upload, is encrypted first: with the group key in groups, otherwise with the peer's public key.
 * When a key is missing, nothing is sent. The shared messages list is the only store behind
 * MessageAdapter, and the code changes it and the views from Retrofit callbacks and runOnUiThread
 * blocks, so it relies on both running on the main thread. The chat id must be known before
 * joining the socket room, paging, sending or uploading, so media chosen earlier is parked and
 * sent once the id arrives, while rejected or unsent messages stay in ChatOutbox for a later
 * resend.
 */
package com.privelor.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.api.SocketManager;
import com.privelor.crypto.E2ee;
import com.privelor.db.ChatOutbox;
import com.privelor.model.Chat;
import com.privelor.model.Message;
import com.privelor.model.Responses;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {

    private MessageAdapter adapter;
    /**
     * The same list instance is handed to MessageAdapter, so every change here must be followed by
     * the matching notify call on the same indices. It is ordered oldest first: index 0 is the
     * cursor for loading older pages, and new, sent and socket messages are appended at the end.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * The peer's public key for one-to-one encryption. It can come from the intent, from the
     * chat's participants or from the user lookup, and it stays null in groups unless the intent
     * supplies one.
     */
    private String recipientPubKey;
    /**
     * Both ids are -1 until resolved. Most paths test chatId > 0 before using it, while sendPlain
     * and uploadChatFile only refuse a negative id.
     */
    private long recipientId = -1;
    private long chatId = -1;
    private boolean isGroup = false;
    private RecyclerView rv;
    private EditText etInput;
    /**
     * Symmetric key returned with the chat details. When it is set in a group, sendPlain encrypts
     * with it instead of any public key.
     */
    private String groupKey;
    private View bannerGroupCall;
    /**
     * Holds -1 while no group call is announced. The join button does nothing unless this id is
     * positive.
     */
    private long activeGroupCallRoomId = -1;
    private boolean activeGroupCallIsVideo = false;
    /**
     * Highest message ids the peer has read and has received. Socket events only ever raise them,
     * while API responses overwrite them with any positive value. They are pushed into the adapter
     * whenever they change.
     */
    private long peerLastReadId = 0L;
    private long peerLastDeliveredId = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Created before any request is queued, because sendPlain and flushOutbox both read outbox
        // from their callbacks.
        outbox = new ChatOutbox(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        // These extras choose the startup path at the end of this method: a chat id, a public key
        // or only a user id.
        recipientId = getIntent().getLongExtra("recipient_id", -1);
        recipientPubKey = getIntent().getStringExtra("recipient_pubkey");
        chatId = getIntent().getLongExtra("chat_id", -1);
        isGroup = getIntent().getBooleanExtra("is_group", false);
        String chatName = getIntent().getStringExtra("chat_name");
        if (chatName != null) setTitle(chatName);

        // A long press on the toolbar in a group offers to leave. The screen closes on any HTTP
        // response, including an error status, and stays open when the request fails to reach the
        // server.
        if (isGroup) {
            toolbar.setOnLongClickListener(v -> {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Quitter le groupe ?")
                        .setPositiveButton("Quitter", (d, w) -> {
                            ApiClient.get().leaveChat(chatId)
                                    .enqueue(new Callback<Void>() {
                                        @Override
                                        public void onResponse(Call<Void> c, Response<Void> r) {
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(Call<Void> c, Throwable t) {
                                        }
                                    });
                        })
                        .setNegativeButton("Annuler", null)
                        .show();
                return true;
            });
        }

        rv = findViewById(R.id.rvMessages);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Runs on every scroll step. When row 0 or 1 is visible it asks for the previous page, and
        // loadOlder and loadPage make repeated calls harmless while a page is loading or none
        // remain.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) r.getLayoutManager();
                if (lm != null && lm.findFirstVisibleItemPosition() <= 1) loadOlder();
            }
        });
        etInput = findViewById(R.id.etMessage);
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
        // The send button starts hidden. The text watcher below swaps it with the mic button once
        // the trimmed input is not empty.
        View sendButton = findViewById(R.id.btnSend);
        if (sendButton != null) sendButton.setVisibility(View.GONE);
        recordBar = findViewById(R.id.recordBar);
        tvRecordTime = findViewById(R.id.tvRecordTime);
        tvRecordHint = findViewById(R.id.tvRecordHint);
        View btnSendVoice = findViewById(R.id.btnSendVoice);
        // Sends the current recording from the record bar, using the same path as lifting the
        // finger.
        if (btnSendVoice != null) btnSendVoice.setOnClickListener(v -> finishVoice(true));
        View btnVoice = findViewById(R.id.btnVoice);
        // Hold to record; slide left to cancel
        if (btnVoice != null) btnVoice.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    voiceDownX = e.getRawX();
                    voiceCancel = false;
                    startVoice();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The cancel state is set once the finger is more than 120 pixels left of
                    // where it went down. For example, down at x=500 and now at 370 is 130 > 120.
                    // Moving back to the right does not clear the flag; only the next ACTION_DOWN
                    // does.
                    if (voiceDownX - e.getRawX() > 120f) {
                        voiceCancel = true;
                        if (tvRecordHint != null) tvRecordHint.setText("Relâche pour annuler");
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a normal lift without the cancel flag sends. An ACTION_CANCEL from the
                    // system always discards the recording.
                    finishVoice(!voiceCancel && e.getAction() == MotionEvent.ACTION_UP);
                    return true;
            }
            return false;
        });
        // Swipe right to reply, swipe left to delete
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView r, @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int dir) {
                // The binding position is -1 while the row is being removed or rebound, and the
                // swipe is ignored then.
                int pos = vh.getBindingAdapterPosition();
                if (adapter == null || pos < 0) return;
                if (dir == ItemTouchHelper.RIGHT) {
                    // A right swipe stores this message's id as the reply target for the next
                    // sendPlain, which clears it. Redrawing the row brings it back instead of
                    // leaving it swiped away.
                    Message m = messages.get(pos);
                    replyToId = m.id;
                    if (etInput != null) etInput.setHint("Réponse…");
                    adapter.notifyItemChanged(pos);
                } else if (!adapter.deleteAt(pos)) adapter.notifyItemChanged(pos);
            }
        }).attachToRecyclerView(rv);
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A typing event is emitted on every edit. emitTyping then moves the stop event to
                // 2 seconds after the latest keystroke.
                emitTyping(true);
                View send = findViewById(R.id.btnSend);
                View mic = findViewById(R.id.btnVoice);
                boolean has = s != null && s.toString().trim().length() > 0;
                if (send != null) send.setVisibility(has ? View.VISIBLE : View.GONE);
                if (mic != null) mic.setVisibility(has ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View btnCall = findViewById(R.id.btnCall);
        if (btnCall != null) btnCall.setOnClickListener(v -> startCall(false));
        View btnVideo = findViewById(R.id.btnVideo);
        if (btnVideo != null) btnVideo.setOnClickListener(v -> startCall(true));
        View btnCam = findViewById(R.id.btnCam);
        if (btnCam != null) btnCam.setOnClickListener(v -> {
            Intent cam = new Intent(this, SnapCameraActivity.class);
            cam.putExtra("mode", "post");
            // The camera returns a file path, which snapLauncher sends through the preview dialog
            // before any upload.
            snapLauncher.launch(cam);
        });
        View btnGallery = findViewById(R.id.btnGallery);
        // Any content type can be picked. copyThenPreview copies it into the cache before the
        // preview is shown.
        if (btnGallery != null) btnGallery.setOnClickListener(v -> pickImage.launch("*/*"));

        View btnAttachDoc = findViewById(R.id.btnAttachDoc);
        if (btnAttachDoc != null) {
            // Documents skip the preview and are uploaded directly by copyDocumentThenSend.
            btnAttachDoc.setOnClickListener(v -> pickDocLauncher.launch(new String[]{"*/*"}));
        }

        View btnEphemeral = findViewById(R.id.btnEphemeral);
        if (btnEphemeral != null) {
            btnEphemeral.setOnClickListener(v -> showEphemeralDialog());
        }

        View btnSearch = findViewById(R.id.btnSearch);
        if (btnSearch != null) {
            btnSearch.setOnClickListener(v -> showSearchDialog());
        }

        bannerGroupCall = findViewById(R.id.bannerGroupCall);
        View btnJoinGroupCall = findViewById(R.id.btnJoinGroupCall);
        if (btnJoinGroupCall != null) {
            btnJoinGroupCall.setOnClickListener(v -> {
                // Joins the room last announced by the socket or by checkActiveGroupCall. The
                // video flag keeps the value from the last socket event, since the API check does
                // not set it.
                if (activeGroupCallRoomId > 0) {
                    Intent intent = new Intent(this, MeetingRoomActivity.class);
                    intent.putExtra("room_id", activeGroupCallRoomId);
                    intent.putExtra("room_name", getTitle() != null ? getTitle().toString() : "Appel de groupe");
                    intent.putExtra("is_group_call", true);
                    intent.putExtra("chat_id", chatId);
                    intent.putExtra("video", activeGroupCallIsVideo);
                    startActivity(intent);
                }
            });
        }

        // Socket handlers are registered before any chat is resolved. Each one compares the
        // event's chatId with the current one, so events arriving before the id is known are
        // dropped.
        SocketManager.init(this);
        setupSocket();
        // Three startup paths. A known chat id loads the chat details. A known public key builds
        // the adapter at once and creates or fetches the one-to-one chat. A user id alone first
        // fetches that user's key. With none of these the list stays empty.
        if (chatId > 0) loadChatDetails();
        else if (recipientPubKey != null) {
            initAdapter();
            createOrLoadChat();
        } else if (recipientId > 0) loadRecipient();
    }

    /**
     * Builds MessageAdapter once, with the current keys and receipts. Later calls only push the
     * keys and receipts, which may have arrived since. Every path calls it before notifying,
     * because adapter is null until the first call.
     */
    private void initAdapter() {
        if (adapter == null) {
            // The private key and user id are read from Session on each call, so a key pair
            // created in sendPlain reaches the adapter the next time this runs.
            adapter = new MessageAdapter(messages, Session.privateKey(this), recipientPubKey, Session.userId(this), groupKey);
            adapter.setPeerLastRead(peerLastReadId);
            adapter.setPeerReceipts(peerLastReadId, peerLastDeliveredId);
            rv.setAdapter(adapter);
        } else {
            adapter.setKeys(Session.privateKey(this), recipientPubKey, groupKey);
            adapter.setPeerReceipts(peerLastReadId, peerLastDeliveredId);
        }
    }

    private void loadChatDetails() {
        // On success this finishes setup: it joins the socket room, loads messages and sends
        // parked media. On any failure it only builds the adapter, so the screen is usable but no
        // messages are loaded.
        ApiClient.get().chatDetail(chatId).enqueue(new Callback<Responses.ChatDetail>() {
            public void onResponse(Call<Responses.ChatDetail> c, Response<Responses.ChatDetail> r) {
                if (r.isSuccessful() && r.body() != null) {
                    Chat chat = r.body().chat;
                    groupKey = r.body().groupKey;
                    // The server's chat type replaces the is_group extra.
                    isGroup = "group".equals(chat.type);
                    if (chat.name != null) setTitle(chat.name);
                    if (r.body().peerLastReadId > 0) peerLastReadId = r.body().peerLastReadId;
                    if (r.body().peerLastDeliveredId > 0) peerLastDeliveredId = r.body().peerLastDeliveredId;
                    if (adapter != null) adapter.setPeerReceipts(peerLastReadId, peerLastDeliveredId);
                    // For one-to-one chats the first participant who is not the current user
                    // becomes the peer. Their username is used as the title only when the intent
                    // gave no chat_name.
                    if (!isGroup && chat.participants != null) {
                        long myId = Session.userId(ChatActivity.this);
                        for (Chat.Participant p : chat.participants) {
                            if (p.userId != myId && p.user != null) {
                                recipientPubKey = p.user.publicKey;
                                recipientId = p.userId;
                                if (getIntent().getStringExtra("chat_name") == null && p.user.username != null) setTitle(p.user.username);
                                break;
                            }
                        }
                    }
                    // Without a usable peer key, loadRecipient fetches it, builds the adapter and
                    // then runs createOrLoadChat, which repeats the join, the message load and the
                    // media flush done just below.
                    if (!isGroup && (recipientPubKey == null || recipientPubKey.isEmpty()) && recipientId > 0)
                        loadRecipient();
                    else initAdapter();
                    SocketManager.emit("chat:join", chatId);
                    loadMessages();
                    flushPendingMedia();
                } else {
                    initAdapter();
                }
            }

            public void onFailure(Call<Responses.ChatDetail> c, Throwable t) {
                initAdapter();
            }
        });
    }

    private void loadRecipient() {
        // Fetches the peer's public key, then builds or refreshes the adapter and resolves the
        // chat. An unsuccessful or failed lookup changes nothing, so chatId stays unresolved.
        ApiClient.get().user(recipientId).enqueue(new Callback<Responses.UserWrap>() {
            public void onResponse(Call<Responses.UserWrap> c, Response<Responses.UserWrap> r) {
                if (r.isSuccessful() && r.body() != null) {
                    recipientPubKey = r.body().user.publicKey;
                    initAdapter();
                    createOrLoadChat();
                }
            }

            public void onFailure(Call<Responses.UserWrap> c, Throwable t) {
            }
        });
    }

    private void createOrLoadChat() {
        // Only recipientId goes in the request. The returned chat's id becomes chatId, and then
        // the room is joined, the first page loaded and any parked media uploaded.
        ApiService.ChatReq req = new ApiService.ChatReq();
        req.userId = recipientId;
        ApiClient.get().createChat(req).enqueue(new Callback<Responses.ChatWrap>() {
            public void onResponse(Call<Responses.ChatWrap> c, Response<Responses.ChatWrap> r) {
                if (r.isSuccessful() && r.body() != null && r.body().chat != null) {
                    chatId = r.body().chat.id;
                    if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
                        com.privelor.call.ChatMessageNotifier.setActiveChatId(chatId);
                    SocketManager.emit("chat:join", chatId);
                    loadMessages();
                    flushPendingMedia();
                }
            }

            public void onFailure(Call<Responses.ChatWrap> c, Throwable t) {
            }
        });
    }
    /**
     * hasMoreMessages mirrors the server's hasMore flag. loadingPage allows only one page request
     * at a time: it is set before the call and cleared in both callbacks.
     */
    private boolean hasMoreMessages = true;
    private boolean loadingPage = false;

    private void loadMessages() {
        if (chatId > 0) {
            // Expired cache entries are purged first, so the preview below never shows them. Up to
            // 50 cached messages appear at once and the view jumps to the newest.
            com.privelor.db.ChatMessageCache.get(this).purgeExpired();
            List<Message> cached = com.privelor.db.ChatMessageCache.get(this).getMessages(chatId, 50, null);
            if (!cached.isEmpty()) {
                messages.clear();
                messages.addAll(cached);
                initAdapter();
                adapter.notifyDataSetChanged();
                if (!messages.isEmpty()) rv.scrollToPosition(messages.size() - 1);
            }
        }
        // Paging is re-enabled here, and the newest server page always replaces the cached preview
        // when it arrives.
        hasMoreMessages = true;
        loadPage(null, true);
    }

    private void loadOlder() {
        // The oldest loaded message's id is the cursor. With an empty list there is no cursor, so
        // nothing is requested.
        if (!hasMoreMessages || messages.isEmpty() || loadingPage || messages.isEmpty()) return;
        loadPage(messages.get(0).id, false);
    }

    /**
     * A null beforeId asks for the newest 50. reset replaces the whole list; otherwise the page is
     * put above the current rows. Pages are treated as oldest first, because the last element is
     * taken as the highest id.
     */
    private void loadPage(Long beforeId, boolean reset) {
        if (chatId <= 0 || loadingPage) return;
        loadingPage = true;
        ApiClient.get().messages(chatId, beforeId, 50).enqueue(new Callback<Responses.Messages>() {
            public void onResponse(Call<Responses.Messages> c, Response<Responses.Messages> r) {
                loadingPage = false;
                // An unsuccessful response leaves the list and hasMoreMessages as they were. Only
                // loadingPage is cleared, so a later scroll can try again.
                if (!r.isSuccessful() || r.body() == null || r.body().messages == null) return;
                hasMoreMessages = r.body().hasMore;
                if (r.body().peerLastReadId > 0) peerLastReadId = r.body().peerLastReadId;
                if (r.body().peerLastDeliveredId > 0) peerLastDeliveredId = r.body().peerLastDeliveredId;
                if (adapter != null) adapter.setPeerReceipts(peerLastReadId, peerLastDeliveredId);
                List<Message> page = r.body().messages;
                if (reset) {
                    // A reset page replaces the cached preview, is saved to the cache and scrolled
                    // to the bottom. Queued outbox messages and any shared content are sent only
                    // after that, once the chat id and its messages are in place.
                    messages.clear();
                    messages.addAll(page);
                    com.privelor.db.ChatMessageCache.get(ChatActivity.this).saveMessages(page);
                    initAdapter();
                    adapter.notifyDataSetChanged();
                    if (!messages.isEmpty()) rv.scrollToPosition(messages.size() - 1);
                    flushOutbox();
                    maybeShare();
                } else if (!page.isEmpty()) {
                    // Older rows go above the existing ones, and the range insert keeps the
                    // current rows' views. For example, 50 new rows move the item at index 3 to
                    // index 53.
                    messages.addAll(0, page);
                    com.privelor.db.ChatMessageCache.get(ChatActivity.this).saveMessages(page);
                    initAdapter();
                    adapter.notifyItemRangeInserted(0, page.size());
                }
                if (!page.isEmpty()) {
                    // Delivery is reported up to the last id of this page, even for an older page.
                    // Then the whole chat is marked read after every successful page, and both
                    // results are ignored.
                    long maxId = page.get(page.size() - 1).id;
                    ApiService.DeliveredReq dreq = new ApiService.DeliveredReq();
                    dreq.lastMessageId = maxId;
                    ApiClient.get().markChatDelivered(chatId, dreq).enqueue(new Callback<Void>() {
                        public void onResponse(Call<Void> c2, Response<Void> r2) {
                        }

                        public void onFailure(Call<Void> c2, Throwable t2) {
                        }
                    });
                }
                ApiClient.get().markChatRead(chatId).enqueue(new Callback<Void>() {
                    public void onResponse(Call<Void> c2, Response<Void> r2) {
                    }

                    public void onFailure(Call<Void> c2, Throwable t2) {
                    }
                });
            }

            public void onFailure(Call<Responses.Messages> c, Throwable t) {
                loadingPage = false;
                // Offline: fall back to older messages from the local cache
                if (!reset && beforeId != null) {
                    // Uses the same cursor and limit of 50 as the server request and prepends the
                    // rows the same way. A failed reset load keeps the cached preview from
                    // loadMessages.
                    List<Message> cachedOlder = com.privelor.db.ChatMessageCache.get(ChatActivity.this).getMessages(chatId, 50, beforeId);
                    if (!cachedOlder.isEmpty()) {
                        messages.addAll(0, cachedOlder);
                        initAdapter();
                        adapter.notifyItemRangeInserted(0, cachedOlder.size());
                    }
                }
            }
        });
    }

    /**
     * Each handler is removed before it is added, so repeated calls never stack listeners on the
     * shared SocketManager. Every handler hops to the UI thread because it touches messages or
     * views. Payloads are parsed as JSON, and any malformed event is silently dropped by its catch
     * block.
     */
    private void setupSocket() {
        SocketManager.off("chat:group-call-status");
        SocketManager.on("chat:group-call-status", args -> runOnUiThread(() -> {
            if (args == null || args.length == 0 || args[0] == null) return;
            try {
                org.json.JSONObject o = args[0] instanceof org.json.JSONObject
                        ? (org.json.JSONObject) args[0]
                        : new org.json.JSONObject(args[0].toString());
                // Events for other chats are ignored. A missing chatId reads as 0, which never
                // matches a resolved id.
                if (o.optLong("chatId") != chatId) return;
                boolean active = o.optBoolean("active", false);
                if (active) {
                    // An active call shows the banner and stores the room id and video flag that
                    // the join button uses. An inactive status hides the banner and resets the
                    // room id to -1.
                    long roomId = o.optLong("roomId");
                    String caller = o.optString("callerName", "Un membre");
                    activeGroupCallIsVideo = o.optBoolean("video", false);
                    showGroupCallBanner(roomId, caller + " a démarré l'appel");
                } else {
                    hideGroupCallBanner();
                }
            } catch (Exception ignored) {}
        }));
        SocketManager.off("chat:typing");
        SocketManager.on("chat:typing", args -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
                // Only typing=true is shown. No stop event is needed because tvStateClear removes
                // the subtitle 1.8 seconds later.
                if (o.optLong("chatId") != chatId || !o.optBoolean("typing")) return;
                if (getSupportActionBar() != null) getSupportActionBar().setSubtitle("écrit…");
                // The clear is posted on the shared typeClear handler, so a later emitTyping or
                // startVoice that empties that handler also drops it.
                tvStateClear();
            } catch (Exception e) {
            }
        }));
        SocketManager.off("chat:message");
        SocketManager.on("chat:message", args -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
                if (o.optLong("chatId") != chatId) return;
                long id = o.optLong("id");
                String cid = o.optString("clientId", "");
                // Skip messages already shown, by server id or client id
                if (id > 0)
                    for (Message existing : messages) if (existing.id == id) return;
                if (cid != null && !cid.isEmpty())
                    for (int i = 0; i < messages.size(); i++) {
                        Message existing = messages.get(i);
                        if (!cid.equals(existing.clientId)) continue;
                        // A pending local copy takes the server id from its echo.
                        if (existing.pending && id > 0) {
                            existing.id = id;
                            existing.chatId = chatId;
                            existing.pending = false;
                            existing.createdAt = o.optString("createdAt", existing.createdAt);
                            com.privelor.db.ChatMessageCache.get(this).saveMessage(existing);
                            if (adapter != null) adapter.notifyItemChanged(i);
                        }
                        return;
                    }
                // A message is built only from the socket fields read here. The type defaults to
                // "text", and deletedAt is set only when the field is present and not null.
                Message m = new Message();
                m.id = id;
                m.chatId = chatId;
                m.clientId = cid;
                m.senderId = o.optLong("senderId");
                m.ciphertext = o.optString("ciphertext");
                m.type = o.optString("type", "text");
                m.createdAt = o.optString("createdAt", null);
                if (!o.isNull("deletedAt")) m.deletedAt = o.optString("deletedAt", null);
                // Only messages with a server id are cached. One with id 0 is shown but never
                // saved.
                if (id > 0) com.privelor.db.ChatMessageCache.get(this).saveMessage(m);
                // New messages always go to the end, and the list smooth-scrolls there even if the
                // user is reading older history.
                messages.add(m);
                if (adapter != null) adapter.notifyItemInserted(messages.size() - 1);
                rv.smoothScrollToPosition(messages.size() - 1);
            } catch (Exception e) {
            }
        }));
        SocketManager.off("chat:edit");
        // Edits and deletes share methods that find the loaded row by server id.
        SocketManager.on("chat:edit", args -> runOnUiThread(() -> applyEdit(args)));
        SocketManager.off("chat:delete");
        SocketManager.on("chat:delete", args -> runOnUiThread(() -> applyDelete(args)));
        SocketManager.off("chat:delivered");
        SocketManager.on("chat:delivered", args -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
                if (o.optLong("chatId") != chatId) return;
                // The current user's own receipts are ignored; only other users' progress changes
                // the receipt state.
                if (o.optLong("userId") == Session.userId(this)) return;
                long lastDel = o.optLong("lastDeliveredMessageId");
                // Only moves forward, so a late or repeated event with a lower id cannot undo a
                // newer receipt.
                if (lastDel > peerLastDeliveredId) {
                    peerLastDeliveredId = lastDel;
                    if (adapter != null) adapter.setPeerReceipts(peerLastReadId, peerLastDeliveredId);
                }
            } catch (Exception ignored) {
            }
        }));
        SocketManager.off("chat:read");
        SocketManager.on("chat:read", args -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
                if (o.optLong("chatId") != chatId) return;
                if (o.optLong("userId") == Session.userId(this)) return;
                // Math.max keeps the read id from going backwards. The whole list is redrawn
                // because any number of earlier rows may change state.
                peerLastReadId = Math.max(peerLastReadId, o.optLong("lastMessageId"));
                if (adapter != null) {
                    adapter.setPeerLastRead(peerLastReadId);
                    adapter.notifyDataSetChanged();
                }
                if (adapter != null) adapter.setPeerReceipts(peerLastReadId, peerLastDeliveredId);
            } catch (Exception ignored) {
            }
        }));
        SocketManager.off("chat:reaction");
        SocketManager.on("chat:reaction", args -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
                long mid = o.optLong("messageId");
                org.json.JSONObject rec = o.optJSONObject("reactions");
                // Every key of the reactions object is copied with its numeric value. A missing
                // object gives an empty map, which the adapter receives for that message id.
                java.util.Map<String, Double> map = new java.util.HashMap<>();
                if (rec != null) {
                    java.util.Iterator<String> it = rec.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        map.put(k, rec.optDouble(k));
                    }
                }
                if (adapter != null) adapter.applyReactions(mid, map);
            } catch (Exception ignored) {
            }
        }));
        // Connects only after every handler above is registered, so they are in place when events
        // start arriving.
        SocketManager.connect();
    }

    /**
     * Updates the first loaded row whose id matches: it replaces the ciphertext, keeps the old
     * editedAt when the event has none, saves the row to the cache and redraws it. Ids that are
     * not loaded are ignored.
     */
    private void applyEdit(Object[] args) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
            long id = o.optLong("id");
            for (int i = 0; i < messages.size(); i++) if (messages.get(i).id == id) {
                messages.get(i).ciphertext = o.optString("ciphertext");
                messages.get(i).editedAt = o.optString("editedAt", messages.get(i).editedAt);
                com.privelor.db.ChatMessageCache.get(this).saveMessage(messages.get(i));
                if (adapter != null) adapter.notifyItemChanged(i);
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The message leaves the cache even when it is not loaded. A loaded row stays in place:
     * deletedAt is set, to "1" when the event has none, and the ciphertext is emptied, so only
     * that row's content changes.
     */
    private void applyDelete(Object[] args) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(args[0].toString());
            long id = o.optLong("id");
            com.privelor.db.ChatMessageCache.get(this).deleteMessage(id);
            for (int i = 0; i < messages.size(); i++) if (messages.get(i).id == id) {
                messages.get(i).deletedAt = o.optString("deletedAt", "1");
                messages.get(i).ciphertext = "";
                if (adapter != null) adapter.notifyItemChanged(i);
                return;
            }
        } catch (Exception ignored) {
        }
    }

    private void send() {
        // The field is cleared right after the text is handed to sendPlain, even when sendPlain
        // refuses because the chat or the keys are missing.
        String text = etInput.getText().toString().trim();
        if (text.isEmpty()) return;
        sendPlain(text);
        etInput.setText("");
    }

    /**
     * Media chosen before chatId is known. Only one slot exists, so a second pick before the chat
     * is ready replaces the first.
     */
    private java.io.File pendingFile;
    private String pendingMime;

    private void flushPendingMedia() {
        if (pendingFile != null) {
            java.io.File f = pendingFile;
            String m = pendingMime;
            // The slot is emptied before uploading, so if chatId is still negative uploadChatFile
            // parks the file again instead of looping.
            pendingFile = null;
            pendingMime = null;
            uploadChatFile(f, m);
        }
    }

    /**
     * Text and media links all go through here. It makes sure a local key pair exists, encrypts,
     * sets the type from the plaintext prefix, stores the message in the outbox and posts it. The
     * fresh UUID clientId removes the outbox row on success and lets the socket handler skip this
     * message's echo.
     */
    private void sendPlain(String plaintext) {
        if (plaintext == null || plaintext.isEmpty()) return;
        if (chatId < 0) {
            Toast.makeText(this, "Chat pas prêt", Toast.LENGTH_SHORT).show();
            return;
        }

        // Generate and publish a key pair if this device has none yet
        String myPriv = Session.privateKey(this);
        if (myPriv == null || myPriv.isEmpty()) {
            try {
                E2ee.KeyPairResult keys = E2ee.generateKeyPair();
                myPriv = keys.privateKey;
                // Only the private key is new; the other session values are saved again as read.
                // The public key upload runs in the background and its result is ignored.
                Session.save(this, Session.token(this), Session.refreshToken(this), myPriv, Session.userId(this), Session.username(this), Session.email(this));
                ApiService.ProfileReq req = new ApiService.ProfileReq();
                req.publicKey = keys.publicKey;
                ApiClient.get().updateMe(req).enqueue(new Callback<Responses.UserWrap>() {
                    @Override
                    public void onResponse(Call<Responses.UserWrap> c, Response<Responses.UserWrap> r) {
                    }

                    @Override
                    public void onFailure(Call<Responses.UserWrap> c, Throwable t) {
                    }
                });
            } catch (Exception ignored) {}
        }

        // One-to-one encryption needs our private key and the peer's public key. A group without a
        // groupKey falls through to this branch too, and it then needs recipientPubKey.
        boolean canE2ee = myPriv != null && recipientPubKey != null && !recipientPubKey.isEmpty();

        String ciphertext = null;
        try {
            if (isGroup && groupKey != null) ciphertext = E2ee.symEncrypt(groupKey, plaintext);
            else if (canE2ee) ciphertext = E2ee.encrypt(myPriv, recipientPubKey, plaintext);
        } catch (Exception ignored) {}
        // Plaintext is never sent: a missing key or any encryption error stops here with a
        // message.
        if (ciphertext == null) {
            Toast.makeText(this, "Impossible d'envoyer : chiffrement de bout en bout requis (clés absentes)", Toast.LENGTH_LONG).show();
            return;
        }

        String cipher = ciphertext;
        ApiService.MessageReq req = new ApiService.MessageReq();
        req.ciphertext = ciphertext;
        req.clientId = java.util.UUID.randomUUID().toString();
        // The type comes from the prefix added by uploadChatFile. For example, "IMAGE:<url>" is
        // sent as "image". Everything else, including shared post and reel links, is "text".
        req.type = plaintext.startsWith("VOICE:") ? "voice"
                : plaintext.startsWith("VIDEO:") ? "video" : plaintext.startsWith("IMAGE:") ? "image" : plaintext.startsWith("FILE:") ? "file" : (plaintext.startsWith("AURA_REEL:") || plaintext.startsWith("AURA_POST:")) ? "text" : "text";
        req.replyToId = replyToId;
        // The TTL is set only while ephemeral mode is on; 0 leaves the field unset.
        if (currentTtlSeconds > 0) {
            req.ttlSeconds = currentTtlSeconds;
        }
        // The reply target is used up by this message whether or not it gets through, and the hint
        // returns to normal.
        replyToId = null;
        if (etInput != null) etInput.setHint("Message");
        // Queue locally so the message can be resent if the request fails
        if (outbox != null) outbox.put(chatId, req.clientId, req.ciphertext, req.type, req.replyToId);
        final String cid = req.clientId;
        ApiClient.get().sendMessage(chatId, req).enqueue(new Callback<Responses.MessageWrap>() {
            public void onResponse(Call<Responses.MessageWrap> c, Response<Responses.MessageWrap> r) {
                // The outbox row is removed only on success. After a network failure the row stays
                // for flushOutbox, but the message is not added to the list.
                if (r.isSuccessful() && outbox != null) outbox.remove(cid);
                Message m = r.body() != null ? r.body().message : null;
                // When the server rejects the message or returns no body, a local copy marked
                // pending, with no server id, is shown so the user still sees it.
                if (!r.isSuccessful() || m == null) {
                    m = new Message();
                    m.senderId = Session.userId(ChatActivity.this);
                    m.ciphertext = cipher;
                    m.clientId = cid;
                    m.pending = true;
                    if (!r.isSuccessful())
                        Toast.makeText(ChatActivity.this, "Envoi en attente", Toast.LENGTH_SHORT).show();
                }
                appendMessage(m);
            }

            public void onFailure(Call<Responses.MessageWrap> c, Throwable t) {
                Toast.makeText(ChatActivity.this, "Hors-ligne, envoi en file", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Skips a message whose server id is already listed, for example when its socket copy arrived
     * first. Only messages with a server id are cached, so pending copies with id 0 are always
     * appended.
     */
    private void appendMessage(Message m) {
        if (m != null && m.id > 0) {
            for (Message existing : messages) {
                if (existing.id == m.id) return;
            }
            com.privelor.db.ChatMessageCache.get(this).saveMessage(m);
        }
        messages.add(m);
        initAdapter();
        adapter.notifyItemInserted(messages.size() - 1);
        if (!messages.isEmpty())
            rv.scrollToPosition(messages.size() - 1);
    }

    /**
     * Emits the typing state for this chat, then clears every callback on typeClear. While typing,
     * it schedules a false event 2 seconds later, so each keystroke pushes the stop back. The
     * clear also drops the recording ticker and the subtitle clear, which share this handler.
     */
    private void emitTyping(boolean on) {
        if (chatId <= 0) return;
        try {
            SocketManager.emit("chat:typing", new org.json.JSONObject().put("chatId", chatId).put("typing", on));
        } catch (Exception ignored) {
        }
        typeClear.removeCallbacksAndMessages(null);
        if (on) typeClear.postDelayed(() -> emitTyping(false), 2000);
    }

    /**
     * Main-thread handler shared by the typing stop timer, the subtitle clear and the recording
     * ticker.
     */
    private final Handler typeClear = new Handler(Looper.getMainLooper());

    /**
     * Removes the typing subtitle 1.8 seconds after a typing event. Each event adds another
     * delayed clear instead of replacing the earlier one.
     */
    private void tvStateClear() {
        typeClear.postDelayed(() -> {
            if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(null);
        }, 1800);
    }

    /**
     * recorder is non-null only while recording. voiceFile holds the output until it is sent or
     * deleted, and voiceStarted is the start time in milliseconds.
     */
    private android.media.MediaRecorder recorder;
    private java.io.File voiceFile;
    private long voiceStarted;

    private void startVoice() {
        // Without microphone permission this only requests it, and the lift finds no recorder, so
        // nothing is recorded until the user holds again after granting.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 88);
            return;
        }
        try {
            // Each recording gets its own cache file named after the current time.
            voiceFile = new java.io.File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new android.media.MediaRecorder();
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            voiceStarted = System.currentTimeMillis();
            if (recordBar != null) recordBar.setVisibility(View.VISIBLE);
            if (tvRecordHint != null) tvRecordHint.setText("Glisse pour annuler");
            // Typing timers are cleared before the recording ticker starts on the same handler.
            typeClear.removeCallbacksAndMessages(null);
            // Periodic update of the elapsed time and level meter while recording
            typeClear.post(new Runnable() {
                public void run() {
                    if (recorder == null) return;
                    // Repeats every 120 ms until recorder is null. The time reads m:ss, for
                    // example 75 s gives 1:15. The meter draws one bar per 3500 units of peak
                    // amplitude, capped at 6, so a peak of 12000 gives 3 bars.
                    int s = (int) ((System.currentTimeMillis() - voiceStarted) / 1000);
                    int amp = 0;
                    try {
                        amp = recorder.getMaxAmplitude();
                    } catch (Exception ignored) {
                    }
                    int bars = Math.min(6, amp / 3500);
                    StringBuilder meter = new StringBuilder();
                    for (int i = 0; i < bars; i++) meter.append("▮");
                    if (tvRecordTime != null)
                        tvRecordTime.setText(s / 60 + ":" + String.format("%02d", s % 60));
                    // Once cancel has triggered, the hint keeps the cancel text instead of the
                    // meter.
                    if (tvRecordHint != null && !voiceCancel) {
                        tvRecordHint.setText(meter.length() > 0 ? "Direct " + meter.toString() : "Glisse pour annuler");
                    }
                    typeClear.postDelayed(this, 120);
                }
            });
        } catch (Exception e) {
            // If setup or start throws, the recorder is released and left null, so the lift
            // treats the gesture as having recorded nothing.
            if (recorder != null) {
                try {
                    recorder.release();
                } catch (Exception ignored) {
                }
            }
            recorder = null;
        }
    }

    /**
     * Touch state for hold-to-record: voiceDownX is the raw x where the finger went down, and
     * voiceCancel is set by the slide.
     */
    private float voiceDownX;
    private boolean voiceCancel;
    private View recordBar;
    private TextView tvRecordTime;
    private TextView tvRecordHint;

    private void finishVoice(boolean send) {
        // The ticker is stopped and the bar hidden before the recorder check, so this also cleans
        // up the screen when nothing is recording, as from onDestroy.
        typeClear.removeCallbacksAndMessages(null);
        if (recordBar != null) recordBar.setVisibility(View.GONE);
        if (recorder == null || voiceFile == null) return;
        try {
            // Failures from stop and release are swallowed, and recorder is always nulled, so the
            // next hold starts fresh.
            recorder.stop();
        } catch (Exception ignored) {
        }
        try {
            recorder.release();
        } catch (Exception ignored) {
        }
        recorder = null;
        long dur = System.currentTimeMillis() - voiceStarted;
        // Discard cancelled or too-short recordings
        if (!send || dur < 400) {
            if (voiceFile != null) voiceFile.delete();
            voiceFile = null;
            return;
        }
        java.io.File f = voiceFile;
        voiceFile = null;
        // Voice notes also pass through the preview dialog, where they can be played back before
        // upload.
        previewThenSend(f, "audio/mp4");
    }

    /**
     * Registered as field initialisers because result launchers must be registered before the
     * activity starts.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) copyThenPreview(uri);
            });

    private final ActivityResultLauncher<String[]> pickDocLauncher =
        registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
        if (uri != null) copyDocumentThenSend(uri);
        });

    /**
     * Copies the picked content into a timestamped cache file in 8 KB chunks, so it can be
     * previewed and uploaded as a File. The MIME type comes from the resolver, else from the last
     * path segment, and is then passed with the file to sniffMime to settle it.
     */
    private void copyThenPreview(Uri uri) {
        try {
            String mime = getContentResolver().getType(uri);
            if (mime == null) mime = com.privelor.media.MediaPublisher.guessMime(uri.getLastPathSegment(), null);
            java.io.File file = new java.io.File(getCacheDir(),
                    "chat_" + System.currentTimeMillis() + com.privelor.media.MediaPublisher.ext(mime));
            try (java.io.InputStream is = getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream os = new java.io.FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while (is != null && (n = is.read(buf)) != -1) os.write(buf, 0, n);
            }
            previewThenSend(file, com.privelor.media.MediaPublisher.sniffMime(file, mime));
        } catch (Exception e) {
            Toast.makeText(this, "Média illisible", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays video with ExoPlayer, gives audio a play/pause button, and shows anything else as an
     * image. Send uploads the file with the resolved MIME type. Players made here are released on
     * dismiss, whichever button closed the dialog.
     */
    private void previewThenSend(java.io.File file, String mime) {
        if (file == null || !file.exists()) {
            Toast.makeText(this, "Fichier vide", Toast.LENGTH_SHORT).show();
            return;
        }
        final String resolved = mime != null ? mime : com.privelor.media.MediaPublisher.sniffMime(file, null);
        View body = getLayoutInflater().inflate(R.layout.dialog_media_preview, null);
        ImageView img = body.findViewById(R.id.previewImage);
        androidx.media3.ui.PlayerView pv = body.findViewById(R.id.previewPlayer);
        View voiceRow = body.findViewById(R.id.previewVoice);
        android.widget.ImageButton playBtn = body.findViewById(R.id.previewPlay);
        // One-element arrays let the lambdas create and read the players, since captured locals
        // must be effectively final.
        final ExoPlayer[] exo = {null};
        final MediaPlayer[] mp = {null};
        if (resolved.startsWith("video")) {
            pv.setVisibility(View.VISIBLE);
            exo[0] = com.privelor.media.AuraPlayer.create(this);
            exo[0].setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
            exo[0].prepare();
            exo[0].setPlayWhenReady(true);
            pv.setPlayer(exo[0]);
        } else if (resolved.startsWith("audio")) {
            voiceRow.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(v -> {
                try {
                    if (mp[0] != null && mp[0].isPlaying()) {
                        mp[0].pause();
                        playBtn.setImageResource(R.drawable.ic_play);
                    } else {
                        // The audio player is created on the first tap and reused for pause and
                        // resume. Completion only resets the icon.
                        if (mp[0] == null) {
                            mp[0] = new MediaPlayer();
                            mp[0].setDataSource(file.getAbsolutePath());
                            mp[0].setOnCompletionListener(p -> playBtn.setImageResource(R.drawable.ic_play));
                            mp[0].prepare();
                        }
                        mp[0].start();
                        playBtn.setImageResource(R.drawable.ic_pause);
                    }
                } catch (Exception ignored) {
                }
            });
        } else {
            img.setVisibility(View.VISIBLE);
            Glide.with(this).load(file).centerCrop().into(img);
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Envoyer ce média ?")
                .setView(body)
                .setPositiveButton("Envoyer", (d, w) -> uploadChatFile(file, resolved))
                .setNegativeButton("Annuler", null)
                .setOnDismissListener(d -> {
                    if (exo[0] != null) {
                        try {
                            exo[0].release();
                        } catch (Exception ignored) {
                        }
                    }
                    if (mp[0] != null) {
                        try {
                            mp[0].release();
                        } catch (Exception ignored) {
                        }
                    }
                })
                .show();
    }

    /**
     * Same route as a gallery pick: copy, preview, then upload.
     */
    private void uploadChatUri(Uri uri) {
        copyThenPreview(uri);
    }

    /**
     * Posts the file's bytes as multipart field "file" with purpose "chat", then sends the
     * returned URL through sendPlain with a type prefix, so only the message carrying the link is
     * encrypted. An empty or missing file stops here.
     */
    private void uploadChatFile(java.io.File file, String mime) {
        if (file == null || !file.exists() || file.length() == 0) {
            Toast.makeText(this, "Fichier vide", Toast.LENGTH_SHORT).show();
            return;
        }
        // Chat not created yet: keep the file until it is
        if (chatId < 0) {
            pendingFile = file;
            pendingMime = mime;
            Toast.makeText(this, "Envoi dès que le chat est prêt…", Toast.LENGTH_SHORT).show();
            return;
        }
        final String resolvedMime = (mime == null || mime.isEmpty())
                ? com.privelor.media.MediaPublisher.sniffMime(file, null)
                : mime;
        // An unparseable MIME type falls back to application/octet-stream, so the part always has
        // a content type.
        okhttp3.MediaType mt = okhttp3.MediaType.parse(resolvedMime);
        if (mt == null) {
            mt = okhttp3.MediaType.parse("application/octet-stream");
        }
        okhttp3.RequestBody body = okhttp3.RequestBody.create(file, mt);
        okhttp3.MultipartBody.Part part =
                okhttp3.MultipartBody.Part.createFormData("file", file.getName(), body);
        ApiClient.get().uploadChatMedia(part, "chat").enqueue(new Callback<Responses.MediaUpload>() {
            public void onResponse(Call<Responses.MediaUpload> c, Response<Responses.MediaUpload> r) {
                if (r.isSuccessful() && r.body() != null && r.body().url != null) {
                    // The prefix follows the MIME family: video gives VIDEO:, audio gives VOICE:,
                    // image gives IMAGE:, and anything else gives FILE:. sendPlain then turns the
                    // prefix into the message type.
                    String prefix = resolvedMime.startsWith("video") ? "VIDEO:"
                            : resolvedMime.startsWith("audio") ? "VOICE:"
                            : resolvedMime.startsWith("image") ? "IMAGE:" : "FILE:";
                    // File messages also carry the name and a readable size, separated by |. Above
                    // 1 MiB it is MB with one decimal, so 2,621,440 bytes gives "2.5 MB".
                    // Otherwise it is whole KB with a floor of 1, so 500 bytes gives "1 KB" and
                    // exactly 1,048,576 bytes gives "1024 KB".
                    if ("FILE:".equals(prefix)) {
                        String sizeStr;
                        if (file.length() > 1024 * 1024) {
                            sizeStr = String.format(java.util.Locale.US, "%.1f MB", (double)file.length() / (1024 * 1024));
                        } else {
                            sizeStr = String.format(java.util.Locale.US, "%d KB", Math.max(1L, file.length() / 1024L));
                        }
                        sendPlain("FILE:" + r.body().url + "|" + file.getName() + "|" + sizeStr);
                    } else {
                        sendPlain(prefix + r.body().url);
                    }
                } else {
                    // When the error body can be read, it is shown as is instead of the default
                    // text.
                    String err = "Upload refusé";
                    try {
                        if (r.errorBody() != null) {
                            err = r.errorBody().string();
                        }
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(ChatActivity.this, err, Toast.LENGTH_SHORT).show();
                }
            }

            public void onFailure(Call<Responses.MediaUpload> c, Throwable t) {
                Toast.makeText(ChatActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Cancelled captures and results without result_path are ignored. The MIME type is guessed
     * from the path, confirmed by sniffMime, and the file then goes to the preview.
     */
    private final androidx.activity.result.ActivityResultLauncher<android.content.Intent> snapLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
                if (res.getResultCode() != RESULT_OK || res.getData() == null) return;
                String path = res.getData().getStringExtra("result_path");
                if (path == null) return;
                java.io.File f = new java.io.File(path);
                String mime = com.privelor.media.MediaPublisher.sniffMime(f, com.privelor.media.MediaPublisher.guessMime(path, null));
                previewThenSend(f, mime);
            });

    /**
     * Only forwards to sendPlain, where encryption happens.
     */
    private void sendCipher(String plaintext) {
        sendPlain(plaintext);
    }

    /**
     * In groups this asks the server for a meeting and opens the meeting room with the chat id. In
     * one-to-one chats it calls recipientId and opens CallActivity as the outgoing side. Either
     * screen opens only after the server returns the meeting or the call.
     */
    private void startCall(boolean video) {
        if (isGroup) {
            if (chatId <= 0) {
                Toast.makeText(this, "Discussion non prête", Toast.LENGTH_SHORT).show();
                return;
            }
            com.privelor.api.ApiService.GroupCallReq req = new com.privelor.api.ApiService.GroupCallReq();
            req.chatId = chatId;
            req.video = video;
            Toast.makeText(this, video ? "Démarrage de l'appel vidéo de groupe…" : "Démarrage de l'appel de groupe…", Toast.LENGTH_SHORT).show();
            ApiClient.get().initiateGroupCall(req).enqueue(new Callback<Responses.MeetingWrap>() {
                @Override
                public void onResponse(Call<Responses.MeetingWrap> c, Response<Responses.MeetingWrap> r) {
                    if (r.isSuccessful() && r.body() != null && r.body().meeting != null) {
                        Intent intent = new Intent(ChatActivity.this, MeetingRoomActivity.class);
                        intent.putExtra("room_id", r.body().meeting.id);
                        intent.putExtra("room_name", r.body().meeting.name);
                        intent.putExtra("is_group_call", true);
                        intent.putExtra("chat_id", chatId);
                        intent.putExtra("video", video);
                        startActivity(intent);
                    } else {
                        Toast.makeText(ChatActivity.this, "Impossible d'initier l'appel de groupe", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Responses.MeetingWrap> c, Throwable t) {
                    Toast.makeText(ChatActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // One-to-one calls need a resolved peer id, which comes from the intent or from
        // loadChatDetails.
        if (recipientId <= 0) {
            Toast.makeText(this, "Destinataire invalide", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiService.CallReq req = new ApiService.CallReq();
        req.calleeId = recipientId;
        req.video = video;

        Toast.makeText(this, video ? "Appel vidéo en cours…" : "Appel en cours…", Toast.LENGTH_SHORT).show();

        ApiClient.get().initiateCall(req).enqueue(new Callback<Responses.CallWrap>() {
            @Override
            public void onResponse(Call<Responses.CallWrap> c, Response<Responses.CallWrap> r) {
                if (r.isSuccessful() && r.body() != null && r.body().call != null) {
                    Intent i = new Intent(ChatActivity.this, CallActivity.class);
                    i.putExtra("call_id", r.body().call.id);
                    i.putExtra("outgoing", true);
                    i.putExtra("video", video);
                    i.putExtra("peer_id", recipientId);
                    i.putExtra("peer_name", getTitle() != null ? getTitle().toString() : "Contact");
                    startActivity(i);
                } else {
                    Toast.makeText(ChatActivity.this, "Impossible d'initier l'appel", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Responses.CallWrap> c, Throwable t) {
                Toast.makeText(ChatActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on every resume to catch group calls started while the screen was paused. It shows or
     * hides the banner but leaves the video flag as the last socket event set it, and a failed
     * request leaves the banner unchanged.
     */
    private void checkActiveGroupCall() {
        if (!isGroup || chatId <= 0) return;
        ApiClient.get().activeGroupCall(chatId).enqueue(new Callback<Responses.GroupCallStatus>() {
            @Override
            public void onResponse(Call<Responses.GroupCallStatus> c, Response<Responses.GroupCallStatus> r) {
                if (r.isSuccessful() && r.body() != null && r.body().active && r.body().meeting != null) {
                    showGroupCallBanner(r.body().meeting.id, "Session en direct");
                } else {
                    hideGroupCallBanner();
                }
            }
            @Override
            public void onFailure(Call<Responses.GroupCallStatus> c, Throwable t) {}
        });
    }

    private void showGroupCallBanner(long roomId, String subtitle) {
        // The room id is stored even if the banner view is absent, so the join target always
        // follows the latest call.
        this.activeGroupCallRoomId = roomId;
        if (bannerGroupCall != null) {
            bannerGroupCall.setVisibility(View.VISIBLE);
            android.widget.TextView tvSub = findViewById(R.id.tvGroupCallSubtitle);
            if (tvSub != null && subtitle != null) tvSub.setText(subtitle);
        }
    }

    private void hideGroupCallBanner() {
        this.activeGroupCallRoomId = -1;
        if (bannerGroupCall != null) bannerGroupCall.setVisibility(View.GONE);
    }

    private com.privelor.db.ChatOutbox outbox;
    /**
     * Null when not replying. A right swipe sets it and the next sendPlain uses it up.
     */
    private Long replyToId;

    @Override
    protected void onResume() {
        super.onResume();
        if (chatId > 0) {
            // Tells the notifier which chat is on screen, paired with clearActiveChatId in
            // onPause. Before chatId is known nothing is set.
            com.privelor.call.ChatMessageNotifier.setActiveChatId(chatId);
        }
        checkActiveGroupCall();
        // Queued messages are resent every time the screen returns; flushOutbox returns at once
        // until the chat id is known.
        flushOutbox();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.privelor.call.ChatMessageNotifier.clearActiveChatId();
    }

    /**
     * Sends the share_body extra once. The extra is removed before sending, so later page reloads,
     * which call this again, find nothing.
     */
    private void maybeShare() {
        String body = getIntent().getStringExtra("share_body");
        if (body == null || body.isEmpty()) return;
        getIntent().removeExtra("share_body");
        sendPlain(body);
    }

    // Resends the queued messages of this chat; each is dropped from the outbox once accepted
    private void flushOutbox() {
        if (outbox == null || chatId <= 0) return;
        // All outbox rows are read and filtered by chat. Each resend reuses its clientId, so the
        // socket handler's clientId check can match it. A failed resend keeps its row for the next
        // flush.
        for (com.privelor.db.ChatOutbox.Row r : outbox.all()) {
            if (r.chatId != chatId) continue;
            ApiService.MessageReq req = new ApiService.MessageReq();
            req.ciphertext = r.ciphertext;
            req.clientId = r.clientId;
            req.type = r.type;
            req.replyToId = r.replyToId;
            final String cid = r.clientId;
            ApiClient.get().sendMessage(chatId, req).enqueue(new Callback<Responses.MessageWrap>() {
                public void onResponse(Call<Responses.MessageWrap> c, Response<Responses.MessageWrap> res) {
                    if (res.isSuccessful() && outbox != null) outbox.remove(cid);
                }

                public void onFailure(Call<Responses.MessageWrap> c, Throwable t) {
                }
            });
        }
    }

    /**
     * Reads the display name from the provider, defaulting to "document". It then copies the
     * content into the cache under that name and uploads it without a preview, as
     * application/octet-stream when the provider gives no type.
     */
    private void copyDocumentThenSend(Uri uri) {
        String displayName = "document";
        try {
            android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            String name = cursor.getString(nameIndex);
                            if (name != null && !name.isEmpty()) {
                                displayName = name;
                            }
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        } catch (Exception ignored) {}

        try {
            String mime = getContentResolver().getType(uri);
            if (mime == null) mime = "application/octet-stream";
            // getName keeps only the last path segment, so "a/b.pdf" is written as "b.pdf"
            // directly in the cache directory. A later document with the same name overwrites the
            // earlier copy.
            java.io.File file = new java.io.File(getCacheDir(), new java.io.File(displayName).getName());
            try (java.io.InputStream is = getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream os = new java.io.FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while (is != null && (n = is.read(buf)) != -1) os.write(buf, 0, n);
            }
            uploadChatFile(file, mime);
        } catch (Exception e) {
            Toast.makeText(this, "Impossible d'ouvrir le document", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Seconds before new messages expire, where 0 means off. The value applies to every later send
     * until it is changed.
     */
    private int currentTtlSeconds = 0;

    private void showEphemeralDialog() {
        // options and ttlValues are parallel arrays, so index i labels ttlValues[i]; for example
        // "5 minutes" is 300. The current value preselects its row, and the first row is used when
        // no value matches.
        String[] options = {"Désactivé", "30 secondes", "5 minutes", "1 heure", "24 heures"};
        int[] ttlValues = {0, 30, 300, 3600, 86400};

        int selectedIndex = 0;
        for (int i = 0; i < ttlValues.length; i++) {
            if (ttlValues[i] == currentTtlSeconds) {
                selectedIndex = i;
                break;
            }
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Messages éphémères (TTL)")
                .setSingleChoiceItems(options, selectedIndex, (dialog, which) -> {
                    currentTtlSeconds = ttlValues[which];
                    String label = options[which];
                    Toast.makeText(this, "Messages éphémères : " + label, Toast.LENGTH_SHORT).show();
                    View btn = findViewById(R.id.btnEphemeral);
                    // The icon takes one tint while a TTL is set and another when it is off.
                    if (btn instanceof android.widget.ImageView) {
                        ((android.widget.ImageView) btn).setColorFilter(currentTtlSeconds > 0 ? 0xFF00E5FF : 0xFFFFFFFF);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("Fermer", null)
                .show();
    }

    /**
     * Case-insensitive substring search over the loaded messages from newest to oldest, scrolling
     * to the most recent match. The text comes from the adapter's resolveText, or raw ciphertext
     * without an adapter. When nothing loaded matches, the local cache is searched and only its
     * hit count is shown.
     */
    private void showSearchDialog() {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("Mot-clé à rechercher…");
        input.setSingleLine(true);
        FrameLayout container = new FrameLayout(this);
        // 16 dp converted to pixels. For example, a density of 2.75 gives 44 px of side padding
        // and 22 px at the top and bottom.
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        container.setPadding(pad, pad / 2, pad, pad / 2);
        container.addView(input);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Rechercher dans la discussion")
                .setView(container)
                .setPositiveButton("Rechercher", (dialog, which) -> {
                    String q = input.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
                    if (q.isEmpty()) return;
                    // Search loaded messages from newest to oldest
                    int targetPos = -1;
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        Message m = messages.get(i);
                        String text = (adapter != null) ? adapter.resolveText(m) : m.ciphertext;
                        if (text != null && text.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                            targetPos = i;
                            break;
                        }
                    }

                    if (targetPos >= 0) {
                        final int pos = targetPos;
                        rv.post(() -> {
                            rv.smoothScrollToPosition(pos);
                            // The position shown to the user counts from 1.
                            Toast.makeText(this, "Message trouvé à la position " + (pos + 1), Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        List<Message> cachedMatches = com.privelor.db.ChatMessageCache.get(this).searchMessages(chatId, q);
                        if (!cachedMatches.isEmpty()) {
                            Toast.makeText(this, cachedMatches.size() + " message(s) trouvé(s) dans le cache local", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Aucun message trouvé pour : " + q, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Removes every socket handler added in setupSocket and releases the adapter. A recording
        // still in progress is stopped without sending, and its file is deleted.
        super.onDestroy();
        SocketManager.off("chat:message");
        SocketManager.off("chat:typing");
        SocketManager.off("chat:edit");
        SocketManager.off("chat:delete");
        SocketManager.off("chat:delivered");
        SocketManager.off("chat:read");
        SocketManager.off("chat:reaction");
        SocketManager.off("chat:group-call-status");
        if (adapter != null) adapter.release();
        finishVoice(false);
    }
}
