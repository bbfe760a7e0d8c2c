/*
 * Binds a list of Chat records to item_chat rows, each showing a title, a last-message preview, an
 * unread badge and the avatar of the first other participant. The adapter keeps the caller's list
 * by reference, so the owner mutates that list and calls the notify methods itself. Previews are
 * decrypted again on every bind through decryptPreview, which tries the group key first and then
 * the session's private key paired with the other participant's public key. Taps go to the
 * required click listener, and long presses go to an optional one set later through
 * setOnLongClick.
 */
package com.privelor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.crypto.E2ee;
import com.privelor.model.Chat;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VH> {

    public interface OnChatClick { void onClick(Chat c); }
    public interface OnChatLongClick { void onLongClick(Chat c); }

    private final List<Chat> chats;
    private final OnChatClick listener;
    /**
     * Optional and settable after construction; while it is null, long presses return false and
     * are not consumed.
     */
    private OnChatLongClick longClick;

    public ChatAdapter(List<Chat> chats, OnChatClick listener) {
        this.chats = chats;
        this.listener = listener;
    }

    public void setOnLongClick(OnChatLongClick l) { this.longClick = l; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Chat c = chats.get(pos);
        // The session's own id is how the "other" participant is found, both for the fallback
        // title and for the avatar.
        long myId = Session.userId(h.itemView.getContext());

        String name = c.displayName;
        // Title fallback chain: a displayName of null, empty or exactly "Chat" falls to c.name,
        // then to the first other participant's username, then to "Chat". For example, displayName
        // "Chat", name null and another member "bob" gives "bob".
        if (name == null || name.isEmpty() || "Chat".equals(name)) name = c.name;
        if (name == null || name.isEmpty()) {
            if (c.participants != null) {
                for (Chat.Participant p : c.participants) {
                    if (p.userId != myId && p.user != null && p.user.username != null) {
                        name = p.user.username; break;
                    }
                }
            }
        }
        if (name == null || name.isEmpty()) name = "Chat";

        boolean isGroup = "group".equals(c.type);
        // Only type "group" gets the group prefix; any other or null type is shown as a direct
        // chat.
        h.tvName.setText((isGroup ? "👥 " : "") + name);

        String prefix = c.isMuted ? "🔇 " : "";
        if (c.lastMessage != null && c.lastMessage.ciphertext != null) {
            String ct = c.lastMessage.ciphertext;
            String preview;
            // Text with this prefix is not decrypted; the remainder is shown as it is, so
            // "SEED_PLAIN:Hi" previews as "Hi".
            if (ct.startsWith("SEED_PLAIN:")) {
                preview = ct.substring("SEED_PLAIN:".length());
            } else {
                preview = decryptPreview(h.itemView.getContext(), c, ct);
                // A failed or empty decryption falls back to a generic label. Decrypted payloads
                // that start with a media or share prefix are replaced by a short label, so
                // "IMAGE:..." shows as "Photo".
                if (preview == null || preview.isEmpty()) preview = "Nouveau message";
                if (preview.startsWith("IMAGE:")) preview = "Photo";
                else if (preview.startsWith("VOICE:")) preview = "Message vocal";
                else if (preview.startsWith("VIDEO:")) preview = "Vidéo";
                else if (preview.startsWith("AURA_REEL:")) preview = "🎬 Reel";
                else if (preview.startsWith("AURA_POST:")) preview = "📝 Post";
            }
            h.tvPreview.setText(prefix + preview);
        } else {
            h.tvPreview.setText(prefix + "Ouvrir pour discuter");
        }

        // Zero or a negative count hides the badge with GONE, so it takes no space in the row.
        if (c.unreadCount > 0) {
            h.tvUnread.setVisibility(View.VISIBLE);
            h.tvUnread.setText(String.valueOf(c.unreadCount));
        } else {
            h.tvUnread.setVisibility(View.GONE);
        }

        String avatar = null;
        if (c.participants != null) {
            for (Chat.Participant p : c.participants) {
                // Picks the first other participant that has a user object, even when its
                // avatarUrl is null; Avatar.load also gets the name.
                if (p.userId != myId && p.user != null) { avatar = p.user.avatarUrl; break; }
            }
        }
        Avatar.load(h.ivAvatar, avatar, name);

        // Listeners are set again on every bind because row views are recycled, and each lambda
        // captures this position's Chat.
        h.itemView.setOnClickListener(v -> listener.onClick(c));
        h.itemView.setOnLongClickListener(v -> {
            if (longClick != null) { longClick.onLongClick(c); return true; }
            return false;
        });
    }

    /**
     * Returns null instead of throwing, whether the private key or the other public key is
     * missing, decryption fails, or any exception is raised. A result that starts with the lock
     * glyph counts as not decrypted. For groups, a failed group-key attempt still falls through to
     * the pairwise attempt.
     */
    private static String decryptPreview(Context ctx, Chat c, String ct) {
        try {
            String myPriv = Session.privateKey(ctx);
            if (myPriv == null) return null;
            if ("group".equals(c.type) && c.groupKey != null) {
                String d = E2ee.symDecrypt(c.groupKey, ct);
                if (d != null && !d.startsWith("🔒")) return d;
            }
            long my = Session.userId(ctx);
            String otherPub = null;
            if (c.participants != null) {
                for (Chat.Participant p : c.participants) {
                    if (p.userId != my && p.user != null) { otherPub = p.user.publicKey; break; }
                }
            }
            // With no other participant that has a user, there is no key to pair with, so no
            // pairwise decryption is attempted.
            if (otherPub == null) return null;
            String d = E2ee.decrypt(myPriv, otherPub, ct);
            if (d != null && !d.startsWith("🔒")) return d;
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    public int getItemCount() { return chats.size(); }

    /**
     * Holds the four row views once, so binding does not repeat findViewById.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView tvName, tvPreview, tvUnread;
        final ImageView ivAvatar;
        VH(@NonNull View v) {
            super(v);
            tvName = v.findViewById(R.id.tvChatName);
            tvPreview = v.findViewById(R.id.tvChatPreview);
            tvUnread = v.findViewById(R.id.tvUnread);
            ivAvatar = v.findViewById(R.id.ivChatAvatar);
        }
    }
}
