/*
 * Renders a chat thread: each message's stored body is turned by decode into a Bits record (text,
 * image, voice, video, file or shared reel/post), and onBindViewHolder fills one inflated row with
 * that content, a time line with receipt ticks, reactions and left or right alignment. Keys and
 * peer receipt ids live in adapter fields, and each setter rebinds every row so bubbles re-decode
 * or re-tick at once. Voice notes share one MediaPlayer across all rows, keyed by playingUrl and
 * refreshed by the tick handler, while each holder owns its own ExoPlayer for video, which
 * stopVideo frees on rebind and recycle. A long press offers reactions and, for own messages,
 * deletion; deleteAt removes optimistically and reinserts on refusal, and release frees the voice
 * player and pending ticks.
 */
package com.privelor.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.api.ApiService;
import com.privelor.crypto.E2ee;
import com.privelor.media.AuraPlayer;
import com.privelor.model.Message;
import com.bumptech.glide.Glide;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    /**
     * Held by reference, not copied: deleteAt, askDelete and applyReactions change this same list,
     * so the owner sees removals and must notify the adapter of its own changes.
     */
    private final List<Message> messages;
    private String myPrivateKey;
    private String recipientPublicKey;
    /**
     * Tried first by decode; when it is null or fails, the pairwise keys below are used.
     */
    private String groupKey;      // clé symétrique du fil

    /**
     * Compared with senderId (and, in binding, with sender.id) to decide ownership, which drives
     * alignment, ticks and deletion rights.
     */
    private final long myUserId;
    /**
     * Own messages whose id is at or below this value show as read; 0 marks nothing read, and ids
     * of 0 or less never get a tick.
     */
    private long peerLastReadId = 0;
    private long peerLastDeliveredId = 0;

    /**
     * Replaces the reaction map of the first message with this id and redraws only that row; an
     * unknown id changes nothing.
     */
    public void applyReactions(long messageId, java.util.Map<String, Double> reactions) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id == messageId) {
                messages.get(i).reactions = reactions;
                notifyItemChanged(i);
                return;
            }
        }
    }

    // Lecteur vocal (un seul à la fois)
    private MediaPlayer player;
    /**
     * URL of the voice note that owns the shared player, in the rewritten form passed to
     * bindVoice; rows compare it with equals to know whether they are the active one.
     */
    private String playingUrl;
    /**
     * Shared by every voice row; the speed label cycles 1.0, 1.5, 2.0, then back to 1.0.
     */
    private float voiceSpeed = 1.0f;
    /**
     * Main-thread handler that drives the voice progress refresh; pulse and release remove every
     * callback on it.
     */
    private final android.os.Handler tick = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * One static client for all voice downloads, shared by every adapter instance.
     */
    private static final okhttp3.OkHttpClient VOICE_HTTP = new okhttp3.OkHttpClient();

    public MessageAdapter(List<Message> messages, String myPrivateKey, String recipientPublicKey,
                          long myUserId, String groupKey) {
        this.messages = messages;
        this.myPrivateKey = myPrivateKey;
        this.recipientPublicKey = recipientPublicKey;
        this.myUserId = myUserId;
        this.groupKey = groupKey;
    }

    /**
     * Any key may be null; decode skips the missing ones. The full rebind lets bubbles that showed
     * fallback text re-decode with the new keys.
     */
    public void setKeys(String priv, String theirPub, String group) {
        this.myPrivateKey = priv;
        this.recipientPublicKey = theirPub;
        this.groupKey = group;
        notifyDataSetChanged();
    }

    public void setPeerLastRead(long id) { this.peerLastReadId = id; notifyDataSetChanged(); }
    public void setPeerLastDelivered(long id) { this.peerLastDeliveredId = id; notifyDataSetChanged(); }
    /**
     * Sets both ids together so the list is rebound once instead of twice.
     */
    public void setPeerReceipts(long read, long delivered) {
        this.peerLastReadId = read;
        this.peerLastDeliveredId = delivered;
        notifyDataSetChanged();
    }

    // Public method to get decrypted text for a message
    public String resolveText(Message m) {
        // Ownership here comes from senderId alone; it picks which public key decode pairs with
        // the private key.
        if (m == null) return "";
        boolean mine = m.senderId == myUserId;
        Bits b = decode(m.ciphertext, mine, m);
        // Text wins, then the file name; a message holding only an image, voice or video yields
        // "".
        if (b.text != null && !b.text.isEmpty()) return b.text;
        if (b.fileName != null && !b.fileName.isEmpty()) return b.fileName;
        return "";
    }

    public void release() {
        // Pending ticks are removed before the player is freed so a queued refresh cannot query
        // it; nulling player lets startVoiceFile create a new one.
        tick.removeCallbacksAndMessages(null);
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
        playingUrl = null;
    }

    @Override
    public void onViewRecycled(@NonNull VH h) {
        // Frees this holder's ExoPlayer so a scrolled-away row stops playing and releases its
        // decoder.
        stopVideo(h);
        super.onViewRecycled(h);
    }

    /**
     * Decoded content of one message; decode sets at most one media field, and text starts as ""
     * rather than null.
     */
    private static class Bits {
        String text = "";
        String image;
        String voice;
        String video;
        String fileUrl;
        String fileName;
        String fileSize;
        String shareKind;   // "reel" | "post" | null
        long shareId;
    }

    private Bits decode(String body, boolean mine, Message m) {
        Bits b = new Bits();
        if (body == null) return b;

        // Plain prefixes are checked after removing the seed marker, e.g. "SEED_PLAIN:IMAGE:u"
        // gives image "u".
        String raw = body;
        if (raw.startsWith("SEED_PLAIN:")) {
            raw = raw.substring("SEED_PLAIN:".length());
        }
        if (raw.startsWith("VOICE:")) { b.voice = raw.substring(6); return b; }
        if (raw.startsWith("VIDEO:")) { b.video = raw.substring(6); return b; }
        if (raw.startsWith("IMAGE:")) { b.image = raw.substring(6); return b; }
        if (raw.startsWith("FILE:")) { parseFile(b, raw.substring(5)); return b; }
        // Tests the original body, so it only catches seed-marked bodies with no media prefix:
        // "SEED_PLAIN:hello" becomes text "hello".
        if (looksPlain(body)) { b.text = readableFallback(body); return b; }

        String dec = null;
        try {
            // The thread's symmetric key is tried before the pairwise keys.
            if (groupKey != null) {
                dec = E2ee.symDecrypt(groupKey, body);
            }
            // A null result or one starting with the lock marker counts as a failure and triggers
            // the pairwise attempt.
            if ((dec == null || dec.startsWith("🔒")) && myPrivateKey != null) {
                String pub;
                // For my own messages the pair is my private key with the recipient's key; for
                // others the sender's published key is preferred, falling back to
                // recipientPublicKey.
                if (mine) {
                    pub = recipientPublicKey;
                } else if (m.sender != null && m.sender.publicKey != null) {
                    pub = m.sender.publicKey;
                } else {
                    pub = recipientPublicKey;
                }
                dec = E2ee.decrypt(myPrivateKey, pub, body);
            }
        } catch (Exception ignored) {}

        // An exception in either attempt leaves dec null, so undecryptable bodies go through
        // readableFallback.
        if (dec == null || dec.startsWith("🔒")) {
            b.text = readableFallback(body);
            return b;
        }
        // Decrypted text may carry the same prefixes, and only decrypted text is checked for the
        // shared reel and post prefixes, whose length is 10.
        if (dec.startsWith("SEED_PLAIN:")) dec = dec.substring("SEED_PLAIN:".length());
        if (dec.startsWith("VOICE:")) b.voice = dec.substring(6);
        else if (dec.startsWith("VIDEO:")) b.video = dec.substring(6);
        else if (dec.startsWith("IMAGE:")) b.image = dec.substring(6);
        else if (dec.startsWith("FILE:")) parseFile(b, dec.substring(5));
        else if (dec.startsWith("AURA_REEL:")) parseShare(b, "reel", dec.substring(10));
        else if (dec.startsWith("AURA_POST:")) parseShare(b, "post", dec.substring(10));
        else b.text = dec;
        return b;
    }

    /** FILE:<url>|<nom>|<taille> */
    private static void parseFile(Bits b, String rest) {
        if (rest == null) return;
        String[] p = rest.split("\\|", 3);
        b.fileUrl = p[0];
        b.fileName = p.length > 1 ? p[1] : "Document";
        b.fileSize = p.length > 2 ? p[2] : "";
    }

    /** Reel/Post partagé ramené au chat : "<id>\n<légende>". */
    private static void parseShare(Bits b, String kind, String rest) {
        // The kind is set even when no id can be read; bindShare hides the card while shareId is
        // 0.
        b.shareKind = kind;
        if (rest == null) return;
        int nl = rest.indexOf('\n');
        String idStr = (nl >= 0 ? rest.substring(0, nl) : rest).trim();
        // Non-digits are stripped first, so "#42 " gives 42; with no digits left, or too many for
        // a long, parsing throws and shareId stays 0.
        try { b.shareId = Long.parseLong(idStr.replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
        // Everything after the first newline becomes the caption shown on the card.
        if (nl >= 0) b.text = rest.substring(nl + 1).trim();
    }

    /** Lit une vidéo via ExoPlayer sur la carte média. */
    private void playVideo(VH h, String url) {
        // Rows whose layout has no player view cannot play video.
        if (h.playerView == null) return;
        // Releasing any earlier player first keeps at most one ExoPlayer per holder.
        stopVideo(h);
        h.exo = AuraPlayer.create(h.itemView.getContext());
        h.exo.setMediaItem(MediaItem.fromUri(url));
        h.exo.prepare();
        h.exo.setPlayWhenReady(true);
        h.playerView.setPlayer(h.exo);
        // The thumbnail and play icon are hidden so the player view takes their place.
        h.playerView.setVisibility(View.VISIBLE);
        if (h.ivPlay != null) h.ivPlay.setVisibility(View.GONE);
        if (h.ivMedia != null) h.ivMedia.setVisibility(View.GONE);
    }

    private void stopVideo(VH h) {
        // The view is detached before the player is released so it never renders a released
        // player.
        if (h.playerView != null) { h.playerView.setPlayer(null); h.playerView.setVisibility(View.GONE); }
        if (h.exo != null) {
            try { h.exo.stop(); h.exo.release(); } catch (Exception ignored) {}
            h.exo = null;
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        // One layout serves every message; the view type is ignored and alignment is set at each
        // bind.
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Message m = messages.get(pos);
        // A message counts as mine if either the flat sender id or the nested sender object
        // matches.
        boolean mine = m.senderId == myUserId
                || (m.sender != null && m.sender.id == myUserId);
        // A non-empty deletion stamp turns the row into a tombstone.
        boolean tombstone = m.deletedAt != null && !m.deletedAt.isEmpty();

        // Décide d'abord image/vidéo/vocal, PUIS le texte (chaque média s'affiche seul).
        String displayText;
        String imgUrl = null;
        String voiceUrl = null;
        String videoUrl = null;
        Bits decoded = new Bits();

        String raw = m.ciphertext;
        try {
            // A null body becomes "" before decoding.
            String body = unwrap(raw);
            decoded = decode(body, mine, m);
            displayText = decoded.text;
            imgUrl = decoded.image;
            voiceUrl = decoded.voice;
            videoUrl = decoded.video;

            // "VIDEO:" / "IMAGE:" / "VOICE:" qui ont fuité dans le texte -> les convertir.
            if (displayText != null && displayText.startsWith("VIDEO:")) {
                videoUrl = displayText.substring(6);
                displayText = "";
            } else if (displayText != null && displayText.startsWith("IMAGE:")) {
                imgUrl = displayText.substring(6);
                displayText = "";
            } else if (displayText != null && displayText.startsWith("VOICE:")) {
                voiceUrl = displayText.substring(6);
                displayText = "";
            }
        } catch (Exception e) {
            // If decoding throws, the raw body goes through the fallback; a null body shows as "".
            displayText = readableFallback(raw);
        }

        // ── Réinitialisation ───────────────────────────────────────────
        stopVideo(h);

        // The frame is shown only for images and videos; voice notes use their own row.
        View mediaFrame = h.itemView.findViewById(R.id.mediaFrame);
        if (mediaFrame != null) {
            boolean hasMedia = (imgUrl != null && !imgUrl.isEmpty())
                    || (videoUrl != null && !videoUrl.isEmpty());
            mediaFrame.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
        }

        // Reset before the branches because a recycled holder may still show the previous
        // message's player or play icon.
        if (h.playerView != null) h.playerView.setVisibility(View.GONE);
        if (h.ivPlay != null) h.ivPlay.setVisibility(View.GONE);

        // ── 1) IMAGE / VIDEO → ivMedia ─────────────────────────────────
        if (h.ivMedia != null) {
            // Video takes precedence over image; the preview is a flat color with no fetched
            // frame, and a tap on it or on the play icon starts playback in place.
            if (videoUrl != null && !videoUrl.isEmpty()) {
                h.ivMedia.setVisibility(View.VISIBLE);
                h.ivMedia.setImageResource(R.color.elevated);
                if (h.ivPlay != null) h.ivPlay.setVisibility(View.VISIBLE);
                // Rewritten once and captured, so the listener plays the URL from this bind.
                String url = ApiConfig.rewriteMedia(videoUrl);
                View.OnClickListener playCb = x -> playVideo(h, url);
                h.ivMedia.setOnClickListener(playCb);
                if (h.ivPlay != null) h.ivPlay.setOnClickListener(playCb);
            } else if (imgUrl != null && !imgUrl.isEmpty()) {
                h.ivMedia.setVisibility(View.VISIBLE);
                // Clears a play listener left by an earlier video bind of this holder.
                h.ivMedia.setOnClickListener(null);
                Glide.with(h.ivMedia.getContext())
                        .load(ApiConfig.rewriteMedia(imgUrl))
                        .placeholder(R.color.elevated)
                        .error(R.color.elevated)
                        .centerCrop()
                        .into(h.ivMedia);
            } else {
                h.ivMedia.setVisibility(View.GONE);
                // Clearing the drawable keeps a recycled row from showing the previous image.
                h.ivMedia.setImageDrawable(null);
                h.ivMedia.setOnClickListener(null);
            }
        }

        // ── 2) VOCAL → rowVoice ────────────────────────────────────────
        boolean isVoice = voiceUrl != null && !voiceUrl.isEmpty();
        // The voice row is shown only when a voice URL was decoded; bindVoice then restores its
        // play state.
        if (h.rowVoice != null) {
            h.rowVoice.setVisibility(isVoice ? View.VISIBLE : View.GONE);
            if (isVoice) bindVoice(h, ApiConfig.rewriteMedia(voiceUrl));
        }

        // ── 3) DOCUMENT → carte fichier (Télécharger) ──────────────────
        boolean isDoc = decoded.fileUrl != null && !decoded.fileUrl.isEmpty();
        // The file card is hidden unless a non-empty file URL was parsed.
        if (h.rowDocument != null) {
            h.rowDocument.setVisibility(isDoc ? View.VISIBLE : View.GONE);
            if (isDoc) {
                final String fileUrl = decoded.fileUrl;
                if (h.tvDocName != null) h.tvDocName.setText(decoded.fileName != null ? decoded.fileName : "Document");
                if (h.tvDocSize != null) h.tvDocSize.setText(decoded.fileSize != null ? decoded.fileSize : "");
                // Opens the rewritten link with any app that handles a view intent; if parsing
                // fails or no app can handle it, a toast shows the link instead.
                View.OnClickListener dl = v -> {
                    try {
                        String u = ApiConfig.rewriteMedia(fileUrl);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(u));
                        v.getContext().startActivity(i);
                    } catch (Exception ex) {
                        Toast.makeText(v.getContext(), "Lien : " + fileUrl, Toast.LENGTH_SHORT).show();
                    }
                };
                // Both the card and its download button start the same open action.
                h.rowDocument.setOnClickListener(dl);
                if (h.btnDownloadDoc != null) h.btnDownloadDoc.setOnClickListener(dl);
            }
        }

        // ── 4) TEXTE → bulle (jamais en même temps qu'un média) ───────
        h.tvText.setText(tombstone ? "Message supprimé"
                : (displayText != null ? displayText : ""));
        // Text is hidden when empty or when the message is a document, but a tombstone always
        // shows its deletion label.
        boolean hideText = !tombstone
                && (displayText == null
                || displayText.isEmpty()
                || isDoc);            // Document seul : pas de texte
        h.tvText.setVisibility(hideText ? View.GONE : View.VISIBLE);

        // ── Horodatage + statut/réactions ──────────────────────────────
        if (h.tvTime != null) {
            String tm = TimeAgo.format(m.createdAt);
            // The edited marker is not shown on deleted messages.
            if (m.editedAt != null && !m.editedAt.isEmpty() && !tombstone) tm += " · modifié";
            // Ticks only on my live messages, checked in order: pending, read, delivered, sent.
            // With read id 120 and delivered id 130, message 118 shows read, 125 a double tick and
            // 135 a single one.
            if (mine && !tombstone) {
                if (m.pending) {
                    tm += " · 🕒";
                } else if (m.id > 0 && peerLastReadId >= m.id) {
                    tm += " · ✓✓ (lu)";
                } else if (m.id > 0 && peerLastDeliveredId >= m.id) {
                    tm += " · ✓✓";
                } else if (m.id > 0) {
                    tm += " · ✓";
                }
            }
            // Any non-null expiry stamp adds the timer mark.
            if (m.expiresAt != null && !tombstone) tm += " ⏱";
            h.tvTime.setText(tm);
        }

        // Réactions sous la bulle
        bindReactions(h, m);

        // ── 2bis) Reel / Post partagé → aperçu cliquable ───────────────
        bindShare(h, decoded, tombstone);

        // ── Alignement droite (moi) / gauche (autre) ───────────────────
        ConstraintSet cs = new ConstraintSet();
        // Starts from the container's current constraints, pins the card to one side and clears
        // the other so it is not centered between both.
        cs.clone(h.container);
        if (mine) {
            cs.connect(R.id.cardMessage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            cs.clear(R.id.cardMessage, ConstraintSet.START);
            h.cardMessage.setCardBackgroundColor(ContextCompat.getColor(h.itemView.getContext(), R.color.chat_bubble_me));
            h.tvText.setTextColor(ContextCompat.getColor(h.itemView.getContext(), R.color.chat_text_me));
        } else {
            cs.connect(R.id.cardMessage, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            cs.clear(R.id.cardMessage, ConstraintSet.END);
            h.cardMessage.setCardBackgroundColor(ContextCompat.getColor(h.itemView.getContext(), R.color.chat_bubble_other));
            h.tvText.setTextColor(ContextCompat.getColor(h.itemView.getContext(), R.color.chat_text_other));
        }
        cs.applyTo(h.container);

        // ── Appui long : réactions + supprimer ─────────────────────────
        h.itemView.setOnLongClickListener(v -> {
            // The index given to the item listener selects the emoji from this fixed list.
            final String[] EMOJIS = {"❤", "😂", "👍", "😮", "😢", "🔥"};
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(h.itemView.getContext())
                    .setItems(EMOJIS, (d, which) -> {
                        // Messages without a server id (0 or less) cannot be reacted to.
                        if (m.id <= 0) return;
                        ApiService.ReactReq r = new ApiService.ReactReq();
                        r.emoji = EMOJIS[which];
                        // The response is not used here; the row's reactions change only when
                        // applyReactions is called.
                        ApiClient.get().reactMessage(m.id, r).enqueue(new Callback<Void>() {
                            @Override public void onResponse(Call<Void> c, Response<Void> r) {}
                            @Override public void onFailure(Call<Void> c, Throwable t) {}
                        });
                    })
                    .setNegativeButton(mine ? "Supprimer" : "Fermer",
                            (d, w) -> { if (mine) askDelete(h, m); })
                    .show();
            // Returning true consumes the long press so no click follows.
            return true;
        });
    }

    /** Aperçu d'un Reel/Post partagé : charge le média depuis l'API et ouvre
     *  la fiche au clic. */
    private void bindShare(VH h, Bits dec, boolean tombstone) {
        // Rows whose layout has no share card skip this entirely.
        if (h.shareCard == null) return;
        // A recycled holder drops the previous share's tag, click target and thumbnail; a late
        // preview answer applies only while the holder still carries the same share as its tag.
        h.shareCard.setTag(null);
        h.shareCard.setOnClickListener(null);
        if (h.ivShareThumb != null) Glide.with(h.ivShareThumb.getContext()).clear(h.ivShareThumb);
        // Hidden for deleted messages, non-shares, and shares whose id could not be read.
        if (tombstone || dec == null || dec.shareKind == null || dec.shareId <= 0) {
            h.shareCard.setVisibility(View.GONE);
            return;
        }
        h.shareCard.setVisibility(View.VISIBLE);
        // The tag holds this bind's own Bits object; since each bind creates a new one, any
        // rebind, even of the same message, makes older responses stale.
        h.shareCard.setTag(dec);
        boolean isReel = "reel".equals(dec.shareKind);
        if (h.tvShareKind != null) h.tvShareKind.setText(isReel ? "🎬 Reel" : "📝 Post");
        // The caption from the message is shown at once; the fetched caption only fills it when
        // empty.
        if (h.tvShareCaption != null) h.tvShareCaption.setText(dec.text != null ? dec.text : "");
        final long id = dec.shareId;

        if (isReel) {
            ApiClient.get().reel(id).enqueue(new Callback<com.privelor.model.Responses.ReelWrap>() {
                @Override public void onResponse(Call<com.privelor.model.Responses.ReelWrap> c,
                                                 Response<com.privelor.model.Responses.ReelWrap> r) {
                    // Identity comparison with the tag drops responses for a holder that has since
                    // been rebound, and failed or empty answers change nothing.
                    if (h.shareCard.getTag() != dec || !r.isSuccessful() || r.body() == null || r.body().reel == null) return;
                    com.privelor.model.Reel rl = r.body().reel;
                    if (h.tvShareCaption != null && (dec.text == null || dec.text.isEmpty()) && rl.caption != null)
                        h.tvShareCaption.setText(rl.caption);
                    if (h.ivShareThumb != null && rl.videoUrl != null) {
                        Glide.with(h.ivShareThumb.getContext()).load(com.privelor.api.ApiConfig.rewriteMedia(rl.videoUrl))
                                .placeholder(R.color.elevated).centerCrop().into(h.ivShareThumb);
                    }
                    // The card becomes tappable only after a successful fetch, opening the
                    // comments screen for this reel id.
                    h.shareCard.setOnClickListener(v -> {
                        Intent i = new Intent(v.getContext(), com.privelor.ui.CommentsActivity.class);
                        i.putExtra("target_type", "reel"); i.putExtra("target_id", id);
                        v.getContext().startActivity(i);
                    });
                }
                // On failure the card keeps its kind and caption but gets no thumbnail and no
                // click.
                @Override public void onFailure(Call<com.privelor.model.Responses.ReelWrap> c, Throwable t) {}
            });
        } else {
            ApiClient.get().post(id).enqueue(new Callback<com.privelor.model.Responses.PostWrap>() {
                @Override public void onResponse(Call<com.privelor.model.Responses.PostWrap> c,
                                                 Response<com.privelor.model.Responses.PostWrap> r) {
                    // Same staleness and body checks as the reel branch, applied to the post
                    // answer.
                    if (h.shareCard.getTag() != dec || !r.isSuccessful() || r.body() == null || r.body().post == null) return;
                    com.privelor.model.Post p = r.body().post;
                    if (h.tvShareCaption != null && (dec.text == null || dec.text.isEmpty()) && p.caption != null)
                        h.tvShareCaption.setText(p.caption);
                    if (h.ivShareThumb != null && p.mediaUrl != null) {
                        Glide.with(h.ivShareThumb.getContext()).load(com.privelor.api.ApiConfig.rewriteMedia(p.mediaUrl))
                                .placeholder(R.color.elevated).centerCrop().into(h.ivShareThumb);
                    }
                    // Opens the comments screen for this post id.
                    h.shareCard.setOnClickListener(v -> {
                        Intent i = new Intent(v.getContext(), com.privelor.ui.CommentsActivity.class);
                        i.putExtra("target_type", "post"); i.putExtra("target_id", id);
                        v.getContext().startActivity(i);
                    });
                }
                @Override public void onFailure(Call<com.privelor.model.Responses.PostWrap> c, Throwable t) {}
            });
        }
    }

    private void bindReactions(VH h, Message m) {
        if (h.tvReactions == null) return;
        // Missing or empty maps hide the reactions line.
        if (m.reactions != null && !m.reactions.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<String, Double> e : m.reactions.entrySet()) {
                // Counts are truncated to int; null, zero or negative counts are skipped, so {"❤":
                // 2.0, "👍": 0.0} shows "❤ 2".
                int cnt = e.getValue() == null ? 0 : e.getValue().intValue();
                if (cnt > 0) sb.append(e.getKey()).append(" ").append(cnt).append("  ");
            }
            // If every count was skipped, the line is hidden rather than shown empty.
            if (sb.length() == 0) {
                h.tvReactions.setVisibility(View.GONE);
            } else {
                // Trim drops the two trailing spaces after the last entry.
                h.tvReactions.setText(sb.toString().trim());
                h.tvReactions.setVisibility(View.VISIBLE);
            }
        } else {
            h.tvReactions.setVisibility(View.GONE);
        }
    }

    /** Branche le lecteur vocal : play/pause, barre, vitesse, durée. */
    private void bindVoice(VH h, String url) {
        // Only the row whose URL matches playingUrl, with a player currently playing, shows the
        // pause icon.
        boolean playing = url.equals(playingUrl) && player != null && player.isPlaying();
        if (h.btnPlayVoice != null) {
            h.btnPlayVoice.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
            h.btnPlayVoice.setOnClickListener(v -> toggleVoice(h, url));
        }
        if (h.seekVoice != null) {
            h.seekVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                    // The bar runs in thousandths: progress 500 on a 60000 ms note seeks to 30000
                    // ms. Only user drags on the active note move it, and only once the duration
                    // is known.
                    if (user && player != null && url.equals(playingUrl) && player.getDuration() > 0) {
                        player.seekTo((int) ((p / 1000f) * player.getDuration()));
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
        }
        if (h.tvVoiceSpeed != null) {
            h.tvVoiceSpeed.setText(String.format(java.util.Locale.US, "%.1fx", voiceSpeed));
            h.tvVoiceSpeed.setOnClickListener(v -> {
                // Exact float comparison works because voiceSpeed only ever holds these three
                // constants.
                voiceSpeed = (voiceSpeed == 1.0f) ? 1.5f : (voiceSpeed == 1.5f ? 2.0f : 1.0f);
                h.tvVoiceSpeed.setText(String.format(java.util.Locale.US, "%.1fx", voiceSpeed));
                // The new speed applies to the running note immediately, not only to the next one.
                applyVoiceSpeed();
            });
        }
        // Brings icon, progress and remaining time in line with the shared player.
        updateVoiceUi(h, url);
    }

    private void applyVoiceSpeed() {
        if (player != null) {
            try {
                // Any failure while setting the speed is ignored and playback keeps its previous
                // speed.
                android.media.PlaybackParams pp = player.getPlaybackParams();
                pp.setSpeed(voiceSpeed);
                player.setPlaybackParams(pp);
            } catch (Exception ignored) {}
        }
    }

    private void toggleVoice(VH h, String url) {
        try {
            final String playSource = com.privelor.api.ApiConfig.rewriteMedia(url);
            // A tap on the note that owns the player toggles pause and resume; resuming reapplies
            // the speed, and the rebind plus pulse refresh the icon and restart the progress loop.
            if (url.equals(playingUrl) && player != null) {
                if (player.isPlaying()) player.pause(); else { applyVoiceSpeed(); player.start(); }
                bindVoice(h, url); pulse(h, url); return;
            }
            // Stops any other note and its ticks before this URL claims the player.
            release();
            playingUrl = url;
            // Source distante : téléchargement via OkHttp
            // puis lecture depuis un fichier local en cache.
            if (playSource.startsWith("http://") || playSource.startsWith("https://")) {
                new Thread(() -> {
                    try {
                        okhttp3.Request read = new okhttp3.Request.Builder().url(playSource).build();
                        try (okhttp3.Response res = VOICE_HTTP.newCall(read).execute()) {
                            // An unsuccessful response ends the download without starting a
                            // player.
                            if (!res.isSuccessful() || res.body() == null) return;
                            java.io.File cache = new java.io.File(h.itemView.getContext().getCacheDir(),
                                    "voice_" + Integer.toHexString(playSource.hashCode()) + ".m4a");
                            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(cache)) {
                                // The whole body is read into memory and then written to the cache
                                // file.
                                fos.write(res.body().bytes());
                            }
                            // Player creation is posted back to the main thread through the row's
                            // view.
                            h.itemView.post(() -> startVoiceFile(h, url, cache.getAbsolutePath()));
                        }
                    } catch (Exception ignored) {}
                }).start();
                return;
            }
            // Sources that are not http or https are handed to the player as they are.
            startVoiceFile(h, url, playSource);
        } catch (Exception ignored) {}
    }

    private void startVoiceFile(VH h, String url, String path) {
        // A download that ends after release(), after another voice was started, or after a
        // repeated tap's download already made the player, starts no second player.
        if (!url.equals(playingUrl) || player != null) return;
        try {
            // Preparation runs asynchronously; playback starts only in the prepared callback.
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnPreparedListener(mp -> {
                applyVoiceSpeed();
                mp.start();
                // The full duration is shown once known, before the progress loop starts counting
                // down.
                if (h.tvVoiceDur != null) h.tvVoiceDur.setText(fmt(mp.getDuration()));
                pulse(h, url);
            });
            player.setOnCompletionListener(mp -> {
                // Clearing playingUrl makes the next tap go through release and a fresh download
                // rather than resuming.
                playingUrl = null;
                if (h.btnPlayVoice != null) h.btnPlayVoice.setImageResource(R.drawable.ic_play);
                if (h.seekVoice != null) h.seekVoice.setProgress(0);
            });
            player.prepareAsync();
        } catch (Exception ignored) {}
    }

    private void pulse(VH h, String url) {
        // Removing earlier callbacks keeps a single refresh loop running.
        tick.removeCallbacksAndMessages(null);
        tick.post(new Runnable() {
            @Override public void run() {
                updateVoiceUi(h, url);
                // Reschedules itself every 200 ms while the note plays and stops once it is paused
                // or finished.
                if (player != null && player.isPlaying()) tick.postDelayed(this, 200);
            }
        });
    }

    private void updateVoiceUi(VH h, String url) {
        if (h.btnPlayVoice != null) {
            boolean playing = url.equals(playingUrl) && player != null && player.isPlaying();
            h.btnPlayVoice.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        }
        // The duration check avoids dividing by zero before the player knows its length.
        if (player != null && url.equals(playingUrl) && player.getDuration() > 0) {
            int dur = player.getDuration(), pos = player.getCurrentPosition();
            // E.g. position 15000 of 60000 ms sets progress 250, a quarter of the bar.
            if (h.seekVoice != null) h.seekVoice.setProgress((int) (pos * 1000f / dur));
            // The label counts down the time left, not the time played.
            if (h.tvVoiceDur != null) h.tvVoiceDur.setText(fmt(dur - pos));
        }
    }

    private static String fmt(int ms) {
        // 125400 ms becomes 125 s and shows "2:05"; negative inputs clamp to "0:00".
        int s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    private void askDelete(VH h, Message m) {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(h.itemView.getContext())
                .setTitle("Supprimer ce message ?")
                .setPositiveButton("Supprimer", (d, w) ->
                        ApiClient.get().deleteMessage(m.id).enqueue(new Callback<Void>() {
                            @Override public void onResponse(Call<Void> c, Response<Void> r) {
                                // The position is read when the answer arrives because rows may
                                // have moved; if the row is gone the list is left alone.
                                int p = h.getBindingAdapterPosition();
                                // Unlike deleteAt, the row disappears only after the server
                                // accepts the deletion.
                                if (r.isSuccessful() && p != RecyclerView.NO_POSITION) { messages.remove(p); notifyItemRemoved(p); }
                            }
                            @Override public void onFailure(Call<Void> c, Throwable t) {}
                        }))
                .setNegativeButton("Annuler", null)
                .show();
    }

    /** Supprime côté serveur si c'est mon message ; il revient si le serveur refuse. */
    public boolean deleteAt(int pos) {
        // Out-of-range positions are rejected without touching the list.
        if (pos < 0 || pos >= messages.size()) return false;
        Message m = messages.get(pos);
        boolean mine = m.senderId == myUserId || (m.sender != null && m.sender.id == myUserId);
        // Only my own messages that already have a server id can be deleted.
        if (!mine || m.id <= 0) return false;
        // Removed at once, before the server answers.
        messages.remove(pos); notifyItemRemoved(pos);
        // A delete the server refuses or never gets puts the message back where it was.
        ApiClient.get().deleteMessage(m.id).enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> c, Response<Void> r) { if (!r.isSuccessful()) restore(); }
            @Override public void onFailure(Call<Void> c, Throwable t) { restore(); }
            // The position is clamped because the list may have shrunk meanwhile: with pos 5 and 3
            // items left, the message goes back at index 3, the end.
            private void restore() { int at = Math.min(pos, messages.size()); messages.add(at, m); notifyItemInserted(at); }
        });
        return true;
    }

    // ── Helpers ────────────────────────────────────────────────────────

    private String unwrap(String raw) {
        // Maps null to "" so decoding always receives a string.
        return raw == null ? "" : raw;
    }

    private String safeSym(String body) {
        try {
            // Returns readable fallback text when symmetric decryption throws or yields the lock
            // marker.
            String t = E2ee.symDecrypt(groupKey, body);
            if (t != null && t.startsWith("🔒")) return readableFallback(body);
            return t;
        } catch (Exception e) {
            return readableFallback(body);
        }
    }

    /**
     * The file prefix is not listed because decode handles it before this check.
     */
    private static boolean looksPlain(String s) {
        return s.startsWith("SEED_PLAIN:")
                || s.startsWith("IMAGE:")
                || s.startsWith("VOICE:")
                || s.startsWith("VIDEO:");
    }

    private static String readableFallback(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        if (raw.startsWith("SEED_PLAIN:")) return raw.substring("SEED_PLAIN:".length());
        // A bare media prefix shows no text.
        if (raw.startsWith("IMAGE:") || raw.startsWith("VOICE:") || raw.startsWith("VIDEO:")) return "";
        // A run of 40 or more characters without a space is treated as unreadable and hidden, so a
        // 60-character unspaced string shows "", while "see you at 5" is kept.
        if (raw.indexOf(' ') < 0 && raw.length() >= 40) return "";
        return raw;
    }

    @Override
    public int getItemCount() { return messages.size(); }

    /**
     * View lookups return null when the layout lacks an id; binding checks most fields but uses
     * tvText, tvTime's siblings cardMessage and container directly.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView tvText, tvTime;
        final TextView tvVoiceDur, tvVoiceSpeed;
        final TextView tvDocName, tvDocSize;
        final ImageView ivMedia, ivPlay;
        final androidx.media3.ui.PlayerView playerView;
        final android.view.View rowVoice;
        final android.widget.ImageButton btnPlayVoice;
        final android.widget.SeekBar seekVoice;
        final android.view.View rowDocument;
        final android.widget.ImageView btnDownloadDoc;
        final com.google.android.material.card.MaterialCardView cardMessage;
        final androidx.constraintlayout.widget.ConstraintLayout container;
        final TextView tvReactions;
        final android.view.View shareCard;
        final ImageView ivShareThumb;
        final TextView tvShareKind, tvShareCaption;
        /**
         * Mutable and owned by this holder: set by playVideo, released and nulled by stopVideo.
         */
        ExoPlayer exo;

        VH(View v) {
            super(v);
            tvText = v.findViewById(R.id.tvText);
            tvTime = v.findViewById(R.id.tvTime);
            ivMedia = v.findViewById(R.id.ivMedia);
            ivPlay = v.findViewById(R.id.ivPlay);
            playerView = v.findViewById(R.id.playerView);
            rowVoice = v.findViewById(R.id.rowVoice);
            btnPlayVoice = v.findViewById(R.id.btnPlayVoice);
            seekVoice = v.findViewById(R.id.seekVoice);
            tvVoiceDur = v.findViewById(R.id.tvVoiceDur);
            tvVoiceSpeed = v.findViewById(R.id.tvVoiceSpeed);
            rowDocument = v.findViewById(R.id.rowDocument);
            tvDocName = v.findViewById(R.id.tvDocName);
            tvDocSize = v.findViewById(R.id.tvDocSize);
            btnDownloadDoc = v.findViewById(R.id.btnDownloadDoc);
            cardMessage = v.findViewById(R.id.cardMessage);
            // The row's root view must be a ConstraintLayout, or this cast throws when the holder
            // is built.
            container = (ConstraintLayout) v;
            tvReactions = v.findViewById(R.id.tvReactions);
            shareCard = v.findViewById(R.id.shareCard);
            ivShareThumb = v.findViewById(R.id.ivShareThumb);
            tvShareKind = v.findViewById(R.id.tvShareKind);
            tvShareCaption = v.findViewById(R.id.tvShareCaption);
        }
    }
}
