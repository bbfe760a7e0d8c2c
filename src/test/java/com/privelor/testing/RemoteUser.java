/*
 * Represents one account on the backend, created by registering or logging in over HTTP and then
 * used by a test to act as that user. Every call goes through send, which adds the bearer token,
 * supplies an empty JSON body where the method needs one, and either turns the answer into a
 * JSONObject or fails with the status and body. A Socket.IO connection is opened on the first
 * request for it and kept until close.
 */
package com.privelor.testing;

import com.privelor.crypto.E2ee;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Another user of the stand-in backend, driven over plain HTTP and Socket.IO by a test. */
public final class RemoteUser {
    /**
     * One client is shared by every user, with its read timeout raised to 20 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build();
    private static final MediaType JSON = MediaType.get("application/json");

    public final String base;
    public final String token;
    public final long id;
    public final String email;
    /** This user's own key pair, when it registered through this class. */
    public final String publicKey, privateKey;
    private Socket socket;

    /**
     * Takes the auth answer: accessToken and user.id must be present or a JSONException is thrown,
     * while a missing email becomes an empty string.
     */
    private RemoteUser(String base, JSONObject auth, String publicKey, String privateKey) throws Exception {
        this.base = base;
        this.token = auth.getString("accessToken");
        JSONObject u = auth.getJSONObject("user");
        this.id = u.getLong("id");
        this.email = u.optString("email");
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    static RemoteUser register(String base, String username, String email, String password) throws Exception {
        // A fresh key pair is made for each registration; its public half is sent with the account
        // and both halves are kept on this object.
        E2ee.KeyPairResult kp = E2ee.generateKeyPair();
        JSONObject body = TestBackend.json("username", username, "email", email, "password", password, "publicKey", kp.publicKey);
        return new RemoteUser(base, send(base, null, "POST", "auth/register", body), kp.publicKey, kp.privateKey);
    }

    static RemoteUser login(String base, String email, String password) throws Exception {
        // Login sends no key, so publicKey and privateKey stay null for users made this way.
        return new RemoteUser(base, send(base, null, "POST", "auth/login", TestBackend.json("email", email, "password", password)), null, null);
    }

    /** A call to {@code /api/<path>}; the answer as JSON (an array answer comes as {"items": [...]}). */
    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        return send(base, token, method, path, body);
    }

    public JSONObject get(String path) throws Exception { return call("GET", path, null); }

    public JSONObject post(String path, Object... kv) throws Exception { return call("POST", path, TestBackend.json(kv)); }

    private static JSONObject send(String base, String token, String method, String path, JSONObject body) throws Exception {
        Request.Builder b = new Request.Builder().url(base + "/api/" + path);
        if (token != null) b.header("Authorization", "Bearer " + token);
        // Example: a POST with a null body sends "{}", while GET and DELETE with a null body send
        // none, since OkHttp rejects a body on GET.
        RequestBody rb = body == null ? null : RequestBody.create(body.toString(), JSON);
        if (rb == null && !method.equals("GET") && !method.equals("DELETE")) rb = RequestBody.create("{}", JSON);
        b.method(method, rb);
        try (Response r = HTTP.newCall(b.build()).execute()) {
            String text = r.body() == null ? "" : r.body().string();
            // Any non-2xx status raises an IOException carrying the method, path, status code and
            // body text.
            if (!r.isSuccessful()) throw new IOException(method + " " + path + " -> " + r.code() + " " + text);
            if (text.isEmpty()) return new JSONObject();
            // A JSON array answer is wrapped as {"items": [...]}, so every caller gets an object
            // back; an empty body gives an empty object.
            if (text.trim().startsWith("[")) return new JSONObject().put("items", new JSONArray(text));
            return new JSONObject(text);
        }
    }

    /** This user's Socket.IO connection, with its token in auth.token as the app sends it. */
    public synchronized Socket socket() throws Exception {
        // The method is synchronized, so concurrent callers share one connection instead of each
        // opening their own.
        if (socket == null) {
            IO.Options o = IO.Options.builder().setAuth(Collections.singletonMap("token", token))
                    .setTransports(new String[]{"websocket"}).build();
            socket = IO.socket(base, o);
            socket.connect();
            // Polls every 20 ms for up to 10 seconds before giving up with IllegalStateException.
            long end = System.currentTimeMillis() + 10_000;
            while (!socket.connected() && System.currentTimeMillis() < end) Thread.sleep(20);
            if (!socket.connected()) throw new IllegalStateException("socket did not connect");
        }
        return socket;
    }

    public void close() {
        // Closes only a socket opened by socket(); the shared HTTP client stays in use.
        if (socket != null) socket.close();
    }
}
