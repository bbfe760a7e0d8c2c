package com.privelor.reels;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.TestBackend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Shared set-up of the reels & profile tests: the app's signed-in user and the other users' content. */
final class Fixtures {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Fixtures() {}

    /** Registers a user on the backend and signs the app in as that user, as LoginActivity leaves it. */
    static RemoteUser signIn(TestBackend backend, String username) throws Exception {
        RemoteUser u = backend.register(username, username + "@test.example", "motdepasse123");
        Context c = RuntimeEnvironment.getApplication();
        Session.save(c, u.token, null, u.id, username, u.email);
        ApiClient.init(c);
        return u;
    }

    /** Uploads a video file as the user and publishes it as a reel; returns the reel id. */
    static long postReel(RemoteUser u, String caption) throws Exception {
        RequestBody file = RequestBody.create(new byte[4096], MediaType.get("video/mp4"));
        Request req = new Request.Builder().url(u.base + "/api/upload")
                .header("Authorization", "Bearer " + u.token)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "clip.mp4", file).build())
                .build();
        String url;
        try (Response r = HTTP.newCall(req).execute()) {
            url = new JSONObject(r.body().string()).getString("url");
        }
        return u.post("reels", "videoUrl", url, "caption", caption).getJSONObject("reel").getLong("id");
    }

    static long postText(RemoteUser u, String caption) throws Exception {
        return u.post("posts", "caption", caption, "mediaType", "text").getJSONObject("post").getLong("id");
    }

    /** The laid-out row at an adapter position, or null while it is not there. */
    static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /** Reads a server answer inside a wait condition. */
    static JSONObject get(RemoteUser u, String path) {
        try {
            return u.get(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A pass-through HTTP server in front of the backend that records "METHOD /path?query" of each
     * request the app sends; the app is pointed at it with its own server setting.
     */
    static final class RecordingProxy implements AutoCloseable {
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        RecordingProxy(String backendUrl) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
                }
            });
            server.start();
        }

        String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

        @Override public void close() { server.stop(0); }
    }
}
