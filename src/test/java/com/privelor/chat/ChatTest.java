/*
 * Exercises chats end to end, with the app signed in as alice while bob, a second backend user,
 * reads and writes through REST. Direct messages are encrypted with the two users' key pairs and
 * group messages with the key the server returns at group creation. Tests decrypt what the server
 * stored to prove the app sent only ciphertext. Other tests cover a refused deletion, an offline
 * send queued in ChatOutbox and sent once, pinning and archiving from the list menu, sharing a
 * post into a chat, opening a chat from the users list, blank messages, and the cached chat list.
 * Screens are built from Intents and awaited with Ui.waitFor, because server answers arrive
 * asynchronously.
 */
package com.privelor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.crypto.E2ee;
import com.privelor.db.ChatOutbox;
import com.privelor.testing.ForwardingProxy;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.ArchivesActivity;
import com.privelor.ui.ChatActivity;
import com.privelor.ui.MainActivity;
import com.privelor.ui.ProfileActivity;
import com.privelor.ui.ShareToChatActivity;
import com.privelor.ui.UsersActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule public final TestBackend backend = new TestBackend();

    /**
     * me is alice, the user the app is signed in as; bob acts only through REST.
     */
    private RemoteUser me, bob;

    /**
     * Alice is signed in first, so every screen the tests build runs as her.
     */
    @Before public void setUp() throws Exception {
        me = Steps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
    }

    /**
     * The controller is returned rather than the activity, so the offline test can pause and
     * resume the screen.
     */
    private static ActivityController<ChatActivity> openChat(long chatId, String name, boolean group) {
        Intent i = new Intent(Steps.app(), ChatActivity.class)
                .putExtra("chat_id", chatId).putExtra("is_group", group).putExtra("chat_name", name);
        return Robolectric.buildActivity(ChatActivity.class, i).setup();
    }

    /**
     * The "tab" extra opens MainActivity on its chats tab; the returned list is how tests reach
     * the screen again.
     */
    private static RecyclerView chatsTab() {
        Intent i = new Intent(Steps.app(), MainActivity.class).putExtra("tab", "chats");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        return a.findViewById(R.id.rvChats);
    }

    /** Long-presses the first chat of the list, once the server's list is in, and picks an entry of its menu. */
    private static void chatMenu(RecyclerView rv, int entry) {
        // Waiting until refreshing stops makes the long-press hit a row from the server's answer,
        // not an earlier row that could still be replaced.
        Ui.waitFor(() -> Steps.row(rv, 0) != null && !ChatSteps.refreshing(rv), "the chat in the list");
        Steps.row(rv, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
    }

    @Test public void twoUsersExchangeAnEncryptedMessage() throws Exception {
        long chatId = ChatSteps.directChat(bob, me);
        // Bob encrypts with his private key and alice's public key, so the screen must decrypt
        // with her private key and his public key.
        bob.post("chats/" + chatId + "/messages", "ciphertext",
                E2ee.encrypt(bob.privateKey, me.publicKey, "Salut Alice"), "type", "text", "clientId", "b-1");

        ChatActivity chat = openChat(chatId, "bob", false).get();
        RecyclerView rv = chat.findViewById(R.id.rvMessages);
        Ui.waitFor(() -> ChatSteps.texts(rv, R.id.tvText).contains("Salut Alice"), "bob's message, decrypted");

        ChatSteps.typeAndSend(chat, "Bonjour Bob");
        Ui.waitFor(() -> ChatSteps.messages(bob, chatId).length() == 2, "alice's message on the server");
        // Index 1 is alice's reply, after bob's message at 0. It must not contain the plain text,
        // and it must decrypt on bob's side with his private key and her public key.
        String stored = ChatSteps.messages(bob, chatId).getJSONObject(1).getString("ciphertext");
        assertFalse(stored.contains("Bonjour"));
        assertEquals("Bonjour Bob", E2ee.decrypt(bob.privateKey, me.publicKey, stored));
    }

    @Test public void aGroupMessageIsReadWithTheGroupKey() throws Exception {
        JSONObject group = bob.post("chats/group", "name", "Équipe", "userIds", new JSONArray().put(me.id))
                .getJSONObject("chat");
        long chatId = group.getLong("id");
        // The group key comes from the creation answer and is used by both sides, for encrypting
        // and decrypting alike.
        String groupKey = group.getString("groupKey");
        bob.post("chats/" + chatId + "/messages", "ciphertext", E2ee.symEncrypt(groupKey, "Bienvenue"),
                "type", "text", "clientId", "b-1");

        ChatActivity chat = openChat(chatId, "Équipe", true).get();
        RecyclerView rv = chat.findViewById(R.id.rvMessages);
        Ui.waitFor(() -> ChatSteps.texts(rv, R.id.tvText).contains("Bienvenue"), "the group message, decrypted");

        ChatSteps.typeAndSend(chat, "Merci");
        Ui.waitFor(() -> ChatSteps.messages(bob, chatId).length() == 2, "the reply on the server");
        assertEquals("Merci", E2ee.symDecrypt(groupKey,
                ChatSteps.messages(bob, chatId).getJSONObject(1).getString("ciphertext")));
    }

    @Test public void aMessageTheServerRefusesToDeleteStaysOnScreen() throws Exception {
        JSONObject group = bob.post("chats/group", "name", "Équipe", "userIds", new JSONArray().put(me.id))
                .getJSONObject("chat");
        long chatId = group.getLong("id");
        me.post("chats/" + chatId + "/messages", "ciphertext", E2ee.symEncrypt(group.getString("groupKey"), "Mon message"),
                "type", "text", "clientId", "a-1");
        ChatActivity chat = openChat(chatId, "Équipe", true).get();
        RecyclerView rv = chat.findViewById(R.id.rvMessages);
        Ui.waitFor(() -> ChatSteps.texts(rv, R.id.tvText).contains("Mon message"), "alice's message");
        // Removed from the group, alice may no longer delete her message there: the server answers 404.
        bob.call("DELETE", "chats/" + chatId + "/members/" + me.id, null);

        // Long-presses the row holding the message; the index of its text in the list is also its
        // row index.
        Steps.row(rv, ChatSteps.texts(rv, R.id.tvText).indexOf("Mon message")).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Supprimer"
        // Idling lets the confirmation dialog appear, so the next line gets it as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // For one second of real time the main looper advances 20 ms at a time. This gives the
        // server's refusal time to arrive and be handled before the row is checked.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        // The message is still shown because the server refused the deletion.
        assertTrue(ChatSteps.texts(rv, R.id.tvText).contains("Mon message"));
    }

    @Test public void aMessageSentWhileTheServerIsDownIsSentOnceWhenItReturns() throws Exception {
        long chatId = ChatSteps.directChat(bob, me);
        // 127.0.0.2: a loopback address the app does not take for a LAN host (it would then fail over
        // to its public relay, which tests cannot reach).
        try (ForwardingProxy relay = new ForwardingProxy(backend.url(), "127.0.0.2", 0)) {
            // Traffic goes through the relay, so stopping it cuts the app off while the backend
            // keeps running.
            TestBackend.pointAppAt(relay.url());
            ActivityController<ChatActivity> screen = openChat(chatId, "bob", false);
            // The first page of messages must pass through the relay before it stops, so the
            // screen has loaded before going offline.
            Ui.waitFor(() -> relay.requests.stream().anyMatch(r -> r.startsWith("GET /api/chats/" + chatId + "/messages")), "the first page");

            relay.stop();
            ChatSteps.typeAndSend(screen.get(), "Hors ligne");
            Ui.waitFor(() -> "Hors-ligne, envoi en file".equals(ShadowToast.getTextOfLatestToast()), "the offline notice");
            // Nothing reached the server while the relay was down.
            assertEquals(0, ChatSteps.messages(bob, chatId).length());

            relay.start();
            // With the relay back, pausing and resuming the screen is what sends the queued
            // message here.
            screen.pause().resume();
            Ui.waitFor(() -> new ChatOutbox(Steps.app()).all().isEmpty(), "the outbox emptied");
            JSONArray stored = ChatSteps.messages(bob, chatId);
            // Exactly one stored message after the outbox empties shows the queued send went out
            // once, not again on retry.
            assertEquals(1, stored.length());
            assertEquals("Hors ligne", E2ee.decrypt(bob.privateKey, me.publicKey, stored.getJSONObject(0).getString("ciphertext")));
        }
    }

    @Test public void pinningLeavesMuteAsItWas() throws Exception {
        long chatId = ChatSteps.directChat(bob, me);
        // The chat is muted first, so the pin request can be checked for leaving that preference
        // alone.
        me.call("PATCH", "chats/" + chatId + "/preferences", new JSONObject().put("isMuted", true));

        chatMenu(chatsTab(), 0); // "Épingler / Désépingler"
        Ui.waitFor(() -> ChatSteps.chat(me, chatId).optBoolean("isPinned"), "the chat pinned on the server");
        // Mute stays on and archive stays off, so the pin changed only isPinned.
        assertTrue(ChatSteps.chat(me, chatId).getBoolean("isMuted"));
        assertFalse(ChatSteps.chat(me, chatId).getBoolean("isArchived"));
    }

    @Test public void archivingMovesTheChatToArchives() throws Exception {
        long chatId = ChatSteps.directChat(bob, me);
        RecyclerView rv = chatsTab();

        // Entry 2 of the long-press menu.
        chatMenu(rv, 2); // "Archiver"
        // Archived chats leave the main list, so the count drops from 1 to 0.
        Ui.waitFor(() -> rv.getAdapter().getItemCount() == 0, "the chat gone from the list");
        assertTrue(ChatSteps.chat(me, chatId).getBoolean("isArchived"));

        rv.getRootView().findViewById(R.id.btnArchives).performClick();
        // The list's context is its MainActivity, which started ArchivesActivity.
        Intent next = Steps.nextScreen((android.app.Activity) rv.getContext());
        assertEquals(ArchivesActivity.class.getName(), next.getComponent().getClassName());
        ArchivesActivity archives = Robolectric.buildActivity(ArchivesActivity.class, next).setup().get();
        RecyclerView archived = archives.findViewById(R.id.rvChats);
        Ui.waitFor(() -> ChatSteps.texts(archived, R.id.tvChatName).contains("bob"), "the chat in Archives");
    }

    @Test public void shareToChatSendsThePostLink() throws Exception {
        long chatId = ChatSteps.directChat(bob, me);
        long postId = Steps.postText(bob, "Mon post");

        Intent share = new Intent(Steps.app(), ShareToChatActivity.class)
                .putExtra("share_kind", "post").putExtra("share_id", postId).putExtra("share_caption", "Mon post");
        ShareToChatActivity picker = Robolectric.buildActivity(ShareToChatActivity.class, share).setup().get();
        assertEquals("Envoyer dans Aura", ((Toolbar) picker.findViewById(R.id.toolbarChats)).getTitle().toString());
        RecyclerView rv = picker.findViewById(R.id.rvChats);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "the chat to share into");
        // Tapping the chat opens ChatActivity with the share extras, and building that screen
        // below sends the post.
        Steps.row(rv, 0).performClick();

        Intent next = Steps.nextScreen(picker);
        Robolectric.buildActivity(ChatActivity.class, next).setup();
        Ui.waitFor(() -> ChatSteps.messages(bob, chatId).length() == 1, "the shared post in the chat");
        // The message is a marker, the post id, a newline and the caption: for post 7,
        // "AURA_POST:7\nMon post".
        assertEquals("AURA_POST:" + postId + "\nMon post", E2ee.decrypt(bob.privateKey, me.publicKey,
                ChatSteps.messages(bob, chatId).getJSONObject(0).getString("ciphertext")));
    }

    @Test public void theUsersListOpensAChat() throws Exception {
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        RecyclerView rv = users.findViewById(R.id.rvUsers);
        Ui.waitFor(() -> ChatSteps.texts(rv, R.id.tvName).contains("bob"), "bob in the users list");
        Steps.row(rv, ChatSteps.texts(rv, R.id.tvName).indexOf("bob")).performClick();

        Intent profileIntent = Steps.nextScreen(users);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        Ui.waitFor(() -> "bob".equals(((TextView) profile.findViewById(R.id.tvUsername)).getText().toString()),
                "bob's profile");
        profile.findViewById(R.id.btnMessage).performClick();

        Intent chatIntent = Steps.nextScreen(profile);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
        // Opening the chat from bob's profile creates it on the server, so bob sees exactly one
        // chat.
        Ui.waitFor(() -> {
            try {
                return bob.get("chats").getJSONArray("chats").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "the chat with bob on the server");
        // The screen holds the chat once the server's answer reached it.
        Ui.waitFor(() -> (long) ReflectionHelpers.getField(chat, "chatId") > 0, "the chat open on screen");
        ChatSteps.typeAndSend(chat, "Coucou");
        // Bob has only this one chat, so entry 0 is it.
        long chatId = bob.get("chats").getJSONArray("chats").getJSONObject(0).getLong("id");
        Ui.waitFor(() -> ChatSteps.messages(bob, chatId).length() == 1, "the first message");
    }

    @Test public void sendingAnEmptyMessageSendsNothing() throws Exception {
        long chatId = ChatSteps.directChat(bob, me);
        ChatActivity chat = openChat(chatId, "bob", false).get();
        // The screen sends nothing until it holds bob's key.
        Ui.waitFor(() -> ReflectionHelpers.getField(chat, "recipientPubKey") != null, "bob's key on screen");

        // A message of spaces only must send nothing; the real message after it gives the test
        // something to wait for.
        ChatSteps.typeAndSend(chat, "   ");
        ChatSteps.typeAndSend(chat, "Vraiment");
        // The wait is for at least one message, so a blank message sent by mistake would also end
        // it, and the count check below would then fail.
        Ui.waitFor(() -> ChatSteps.messages(bob, chatId).length() >= 1, "the real message");
        JSONArray stored = ChatSteps.messages(bob, chatId);
        assertEquals(1, stored.length());
        assertEquals("Vraiment", E2ee.decrypt(bob.privateKey, me.publicKey, stored.getJSONObject(0).getString("ciphertext")));
    }

    @Test public void theChatListShowsCachedChatsWhenTheServerIsUnreachable() throws Exception {
        ChatSteps.directChat(bob, me);
        // The first load reads the chats from the server and should leave them cached.
        RecyclerView first = chatsTab();
        Ui.waitFor(() -> ChatSteps.texts(first, R.id.tvChatName).contains("bob"), "the chat from the server");

        // The app is pointed away from the backend, so the second list can only show cached chats.
        TestBackend.pointAppAt("http://127.0.0.2:9");
        RecyclerView offline = chatsTab();
        Ui.waitFor(() -> ChatSteps.texts(offline, R.id.tvChatName).contains("bob"), "the cached chat");
        assertNotNull(Steps.row(offline, 0));
    }
}
