/*
 * Builds and caches the app's Retrofit ApiService and the OkHttp clients for API and media
 * traffic. get() lazily creates one client. Its interceptor attaches the stored bearer token, and
 * when a request to a private host fails with an IOException, it switches ApiConfig to the public
 * server and retries once. Its TokenAuthenticator answers a 401 by calling refreshBlocking() and
 * replaying the request. Both the token and the refresh read Session through the context stored by
 * init(), so before init() no token is sent and refresh gives up. Gson gets lenient adapters for
 * longs and booleans.
 */
package com.privelor.api;

import android.content.Context;

import com.privelor.BuildConfig;
import com.privelor.Session;
import com.privelor.debug.DebugInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// Central Retrofit/OkHttp client: injects JWT, refreshes it on 401, and pins nothing.
public final class ApiClient {

    /**
     * Read on every call, so refreshBlocking sees a base change at once; get() reads it only when
     * building, which is why reset() exists.
     */
    static String BASE() { return ApiConfig.apiBase(); }

    private static ApiService service;
    /**
     * Application context set by init(). While it is null, requests carry no Authorization header
     * and refreshBlocking returns null.
     */
    private static Context appContext;

    // Failover metrics / monitoring
    private static final AtomicInteger totalRequests = new AtomicInteger(0);
    private static final AtomicInteger failoverRetriedRequests = new AtomicInteger(0);
    /**
     * Status text shown for the most recent rescued request. It is volatile so that reads from
     * other threads see the latest write.
     */
    private static volatile String lastFailoverDetail = "Aucun repli nécessaire (toutes requêtes directes)";

    private ApiClient() {}

    public static void init(Context c) {
        appContext = c.getApplicationContext();
    }

    /** Force rebuild of the service on next get() */
    public static void reset() {
        // The next get() rebuilds the client and Retrofit with the current BASE(). References to
        // the old service keep their old base.
        service = null;
    }

    // Failover Metrics Getters
    public static int getTotalRequestsCount() {
        return totalRequests.get();
    }

    public static int getFailoverRetriedCount() {
        return failoverRetriedRequests.get();
    }

    public static String getLastFailoverDetail() {
        return lastFailoverDetail;
    }

    public static ApiService get() {
        if (service == null) {
            OkHttpClient.Builder httpBuilder = applySsl(new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(180, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        totalRequests.incrementAndGet();
                        Request req = chain.request();
                        Request.Builder rb = req.newBuilder();
                        // The token is read for each request, so a refreshed token is used without
                        // rebuilding the client.
                        String tok = appContext != null ? Session.token(appContext) : null;
                        if (tok != null) rb.header("Authorization", "Bearer " + tok);
                        Request builtReq = rb.build();
                        try {
                            return chain.proceed(builtReq);
                        } catch (IOException e) {
                            // A call the app cancelled says nothing about the server.
                            if (chain.call().isCanceled()) throw e;
                            String targetHost = builtReq.url().host();
                            // Only private hosts fall back; failures on other hosts are rethrown
                            // unchanged.
                            if (ApiConfig.isPrivateHost(targetHost)) {
                                ApiConfig.fallbackToPublic();
                                String oldBase = builtReq.url().scheme() + "://" + targetHost + (builtReq.url().port() != -1 ? ":" + builtReq.url().port() : "") + "/api/";
                                String newUrlStr = builtReq.url().toString().replace(oldBase, "https://aura-server.example/aura/api/");
                                HttpUrl fallbackUrl = HttpUrl.parse(newUrlStr);
                                if (fallbackUrl != null) {
                                    Request fallbackReq = builtReq.newBuilder().url(fallbackUrl).build();
                                    Response fallbackResp = chain.proceed(fallbackReq);
                                    // Counted only after the retry returns a response. An
                                    // IOException from the retry propagates out of proceed and is
                                    // not counted.
                                    failoverRetriedRequests.incrementAndGet();
                                    lastFailoverDetail = "Requête sauvée : " + targetHost + " → https://aura-server.example/aura";
                                    return fallbackResp;
                                }
                            }
                            throw e;
                        }
                    })
                    .authenticator(new TokenAuthenticator()));
            // Added after the auth interceptor, so it sees the request with the Authorization
            // header already set.
            if (BuildConfig.DEBUG) {
                httpBuilder.addInterceptor(new DebugInterceptor());
            }
            OkHttpClient client = httpBuilder.build();

            // Adapters are registered for both the primitive and the boxed type, since Gson looks
            // each one up separately.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(boolean.class, new IntBoolAdapter())
                    .registerTypeAdapter(Boolean.class, new IntBoolAdapter())
                    .registerTypeAdapter(long.class, new LongAdapter())
                    .registerTypeAdapter(Long.class, new LongAdapter())
                    .create();

            service = new Retrofit.Builder()
                    .baseUrl(BASE())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }

    // Called by TokenAuthenticator on 401 — returns new access token or null.
    static String refreshBlocking() {
        if (appContext == null) return null;
        String refresh = Session.refreshToken(appContext);
        if (refresh == null || refresh.isEmpty()) return null;
        try {
            // A plain client with no interceptor or authenticator. A 401 from the refresh endpoint
            // therefore cannot re-enter TokenAuthenticator, and no fallback or bearer header
            // applies.
            OkHttpClient raw = applySsl(new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)).build();
            // JSONObject.quote escapes the token into a valid JSON string literal.
            RequestBody body = RequestBody.create(
                    "{\"refreshToken\":" + JSONObject.quote(refresh) + "}",
                    okhttp3.MediaType.parse("application/json; charset=utf-8"));
            Request req = new Request.Builder().url(BASE() + "auth/refresh").post(body).build();
            try (Response res = raw.newCall(req).execute()) {
                if (!res.isSuccessful() || res.body() == null) return null;
                JSONObject o = new JSONObject(res.body().string());
                String access = o.optString("accessToken", null);
                if (access == null || access.isEmpty()) return null;
                // Re-saves the new access token with the current key, user id and profile. The
                // six-argument save passes no refresh token, so the stored one is kept, and the
                // unchanged user id skips the account-switch branch.
                Session.save(appContext, access, Session.privateKey(appContext),
                        Session.userId(appContext), Session.username(appContext),
                        Session.email(appContext));
                // Runs only after the new token has been stored.
                SocketManager.reset();
                return access;
            }
        } catch (Exception e) {
            // Any network, HTTP or JSON error counts as a failed refresh.
            return null;
        }
    }

    private static final class TokenAuthenticator implements Authenticator {
        /**
         * OkHttp calls this on a 401. Returning null hands that 401 back to the caller.
         */
        @Override public Request authenticate(Route route, Response response) {
            // Example: the first 401 has no prior response, so the count is 1, and the request is
            // refreshed and retried. If the retry also gets a 401, the count is 2 and retrying
            // stops.
            if (responseCount(response) >= 2) return null; // stop after 1 retry
            String fresh = refreshBlocking();
            if (fresh == null) return null;
            return response.request().newBuilder()
                    .header("Authorization", "Bearer " + fresh).build();
        }
        private int responseCount(Response r) {
            int n = 1; while ((r = r.priorResponse()) != null) n++; return n;
        }
    }

    private static final class LongAdapter extends com.google.gson.TypeAdapter<Long> {
        @Override public void write(com.google.gson.stream.JsonWriter out, Long v) throws IOException {
            out.value(v); // null: the field is left out
        }

        /**
         * Example reads: null → 0, 42 → 42, "42" → 42, "abc" → 0, and an object or array is
         * skipped → 0.
         */
        @Override public Long read(com.google.gson.stream.JsonReader in) throws IOException {
            com.google.gson.stream.JsonToken t = in.peek();
            if (t == com.google.gson.stream.JsonToken.NULL) {
                in.nextNull();
                return 0L;
            }
            if (t == com.google.gson.stream.JsonToken.NUMBER) return in.nextLong();
            if (t == com.google.gson.stream.JsonToken.STRING) {
                try {
                    return Long.parseLong(in.nextString());
                } catch (NumberFormatException ignored) {
                    return 0L;
                }
            }
            in.skipValue();
            return 0L;
        }
    }

    private static final class IntBoolAdapter extends com.google.gson.TypeAdapter<Boolean> {
        @Override public void write(com.google.gson.stream.JsonWriter out, Boolean v) throws IOException {
            out.value(v); // null: the field is left out
        }

        /**
         * Example reads: null → false, 0 → false, 3 → true, "1" or "TRUE" → true, and "yes" →
         * false.
         */
        @Override public Boolean read(com.google.gson.stream.JsonReader in) throws IOException {
            com.google.gson.stream.JsonToken t = in.peek();
            if (t == com.google.gson.stream.JsonToken.NULL) {
                in.nextNull();
                return false;
            }
            if (t == com.google.gson.stream.JsonToken.BOOLEAN) return in.nextBoolean();
            if (t == com.google.gson.stream.JsonToken.NUMBER) return in.nextInt() != 0;
            if (t == com.google.gson.stream.JsonToken.STRING) {
                String s = in.nextString();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            in.skipValue();
            return false;
        }
    }

    // Reusable raw HTTP client for media downloads (images/videos) — NO auth injection.
    public static OkHttpClient mediaClient(Context c) {
        // The application context is captured in the lambda, so the client never holds an
        // Activity.
        Context ctx = c.getApplicationContext();
        return applySsl(new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request req = chain.request();
                    Request.Builder rb = req.newBuilder();
                    String tok = Session.token(ctx);
                    Request builtReq = rb.build();
                    try {
                        return chain.proceed(builtReq);
                    } catch (IOException e) {
                        // A call the app cancelled says nothing about the server.
                        if (chain.call().isCanceled()) throw e;
                        String targetHost = builtReq.url().host();
                        if (ApiConfig.isPrivateHost(targetHost)) {
                            ApiConfig.fallbackToPublic();
                            // Same fallback as in get(), but the URL is rewritten from the host
                            // root rather than from /api/, and the failover counters are not
                            // updated.
                            String oldBase = builtReq.url().scheme() + "://" + targetHost + (builtReq.url().port() != -1 ? ":" + builtReq.url().port() : "") + "/";
                            String newUrlStr = builtReq.url().toString().replace(oldBase, "https://aura-server.example/aura/");
                            HttpUrl fallbackUrl = HttpUrl.parse(newUrlStr);
                            if (fallbackUrl != null) {
                                Request fallbackReq = builtReq.newBuilder().url(fallbackUrl).build();
                                return chain.proceed(fallbackReq);
                            }
                        }
                        throw e;
                    }
                }))
                .build();
    }

    /**
     * Returns true for a fixed set of local hosts, for any host containing one of two domain
     * fragments (a substring match, so subdomains also match), or for the host of
     * ApiConfig.origin().
     */
    static boolean isAuraHost(HttpUrl url) {
        if (url == null) return false;
        String host = url.host();
        if (host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(java.util.Locale.ROOT);
        if (h.equals("192.168.0.24") || h.equals("192.168.0.44") || h.equals("192.168.0.23")
                || h.equals("10.0.2.2") || h.equals("127.0.0.1") || h.equals("localhost")) {
            return true;
        }
        if (h.contains("aura-server.example") || h.contains("duckdns.org")) {
            return true;
        }
        try {
            // If origin() fails to parse, that counts as no match.
            android.net.Uri o = android.net.Uri.parse(ApiConfig.origin());
            String oh = o.getHost();
            if (oh != null && oh.equalsIgnoreCase(h)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    // Shared media client; TLS settings come from applySsl.
    public static OkHttpClient sharedMediaClient() {
        // Each call builds a new OkHttpClient. After init() it is the fallback-capable
        // mediaClient; otherwise it is a plain client that also sets a write timeout.
        if (appContext != null) return mediaClient(appContext);
        return applySsl(new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)).build();
    }

    /**
     * Sets the platform default trust manager and hostname verifier explicitly. If any step
     * throws, the builder is returned with OkHttp's own defaults.
     */
    public static OkHttpClient.Builder applySsl(OkHttpClient.Builder httpClient) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default CA store.
            tmf.init((KeyStore) null);
            final X509TrustManager platformTm = (X509TrustManager) tmf.getTrustManagers()[0];
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { platformTm }, new SecureRandom());
            httpClient.sslSocketFactory(sslContext.getSocketFactory(), platformTm);
            httpClient.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {}
        return httpClient;
    }
}
