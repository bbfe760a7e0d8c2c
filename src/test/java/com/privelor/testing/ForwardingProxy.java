package com.privelor.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A pass-through HTTP server in front of the backend, for the app to be pointed at with its own
 * server setting. It records "METHOD /path?query" of each request, and can be stopped and started
 * again on the same address, so the app sees its server go away and come back.
 */
public final class ForwardingProxy implements AutoCloseable {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final String backendUrl;
    private final String host;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** "METHOD /path?query" of each request received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private int port;

    /** Starts listening on host:port (port 0: a free one, kept across restarts). */
    public ForwardingProxy(String backendUrl, String host, int port) throws Exception {
        this.backendUrl = backendUrl;
        this.host = host;
        this.port = port;
        start();
    }

    public String url() { return "http://" + host + ":" + port; }

    /** Listens again, on the same address. */
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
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

    /** Stops listening; the app's requests then fail to connect. */
    public void stop() { server.stop(0); }

    @Override public void close() {
        server.stop(0);
        pool.shutdownNow();
    }
}
