package com.privelor.chat;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Steps shared by the chat tests. */
final class ChatSteps {
    private ChatSteps() {}

    /** The one-to-one chat between two users, as the other side opens it. */
    static long directChat(RemoteUser from, RemoteUser to) throws Exception {
        return from.post("chats", "userId", to.id).getJSONObject("chat").getLong("id");
    }

    /** The chat's messages as the server keeps them. */
    static JSONArray messages(RemoteUser u, long chatId) {
        try {
            return u.get("chats/" + chatId + "/messages").getJSONArray("messages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The user's chat list as the server gives it. */
    static JSONObject chat(RemoteUser u, long chatId) {
        try {
            JSONArray chats = u.get("chats").getJSONArray("chats");
            for (int i = 0; i < chats.length(); i++) {
                if (chats.getJSONObject(i).getLong("id") == chatId) return chats.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the laid-out rows of a list, in order; idField names the row's text view. */
    static List<String> texts(RecyclerView rv, int idField) {
        List<String> out = new ArrayList<>();
        if (rv.getAdapter() == null) return out;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = Steps.row(rv, i);
            if (row == null) continue;
            TextView tv = row.findViewById(idField);
            if (tv != null) out.add(tv.getText().toString());
        }
        return out;
    }

    /** Whether the pull-to-refresh around the list still waits for the server. */
    static boolean refreshing(RecyclerView rv) {
        for (android.view.ViewParent p = rv.getParent(); p != null; p = p.getParent()) {
            if (p instanceof SwipeRefreshLayout) return ((SwipeRefreshLayout) p).isRefreshing();
        }
        return false;
    }

    /** Types a message in the chat screen and taps send. */
    static void typeAndSend(Activity chat, String text) {
        ((TextView) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }
}
