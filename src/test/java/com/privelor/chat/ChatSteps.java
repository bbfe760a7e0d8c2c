package com.privelor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Steps shared by the chat tests. */
final class ChatSteps {
    private ChatSteps() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Registers a user with a key pair and signs the app in as that user, as a login leaves it. */
    static RemoteUser signIn(TestBackend backend, String username) throws Exception {
        RemoteUser u = backend.register(username, username + "@test.example", "motdepasse123");
        Session.save(app(), u.token, null, u.privateKey, u.id, username, u.email);
        ApiClient.init(app());
        return u;
    }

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
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h == null) continue;
            TextView tv = h.itemView.findViewById(idField);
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

    static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /** Types a message in the chat screen and taps send. */
    static void typeAndSend(Activity chat, String text) {
        ((TextView) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    static Intent nextScreen(Activity a) {
        Ui.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "a screen started by " + a.getClass().getSimpleName());
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * A pass-through HTTP server in front of the backend that can be stopped and started again on
     * the same address, so the app sees its server go away and come back. It listens on 127.0.0.2,
     * a loopback address the app does not take for a LAN host (it would then fail over to its
     * public relay, which tests cannot reach).
     */
    static final class Relay implements AutoCloseable {
        private static final OkHttpClient HTTP = new OkHttpClient();
        private final String backendUrl;
        private final ExecutorService pool = Executors.newCachedThreadPool();
        final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        private HttpServer server;
        private int port;

        Relay(String backendUrl) throws Exception {
            this.backendUrl = backendUrl;
            start();
        }

        String url() { return "http://127.0.0.2:" + port; }

        void start() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.2", port), 0);
            port = server.getAddress().getPort();
            server.setExecutor(pool);
            server.createContext("/", ex -> {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                byte[] body;
                try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
                Request.Builder b = new Request.Builder().url(backendUrl + ex.getRequestURI());
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null && !auth.isEmpty()) b.header("Authorization", auth);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                boolean hasBody = !ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD");
                b.method(ex.getRequestMethod(), hasBody
                        ? RequestBody.create(body, type == null ? null : MediaType.parse(type)) : null);
                try (Response r = HTTP.newCall(b.build()).execute()) {
                    byte[] out = r.body() == null ? new byte[0] : r.body().bytes();
                    String ct = r.header("Content-Type");
                    if (ct != null) ex.getResponseHeaders().add("Content-Type", ct);
                    ex.sendResponseHeaders(r.code(), out.length == 0 ? -1 : out.length);
                    try (OutputStream os = ex.getResponseBody()) { os.write(out); }
                } catch (Exception e) {
                    ex.sendResponseHeaders(502, -1);
                    ex.close();
                }
            });
            server.start();
        }

        void stop() { server.stop(0); }

        @Override public void close() {
            server.stop(0);
            pool.shutdownNow();
        }
    }
}
