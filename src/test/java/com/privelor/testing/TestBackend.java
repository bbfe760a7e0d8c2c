package com.privelor.testing;

import android.content.Context;

import com.privelor.api.ApiConfig;
import com.privelor.hoststub.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * JUnit rule: starts the stand-in backend (stubs/backend, Node) on a free 127.0.0.1 port with a
 * fresh data dir for each test, and points the app at it through its own setting (ApiConfig custom
 * mode), as a user would in the login screen's server choice. The host's Android keystore is the
 * stand-in provider of stubs/host.
 */
public class TestBackend extends ExternalResource {
    private Process process;
    private File dataDir;
    private int port;
    /** Every line the server printed (e.g. password reset codes). */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public String url() { return "http://127.0.0.1:" + port; }

    @Override protected void before() throws Throwable {
        AndroidKeyStoreProvider.install();
        retrofitOnMainLooper();
        port = freePort();
        dataDir = Files.createTempDirectory("aura-backend").toFile();
        ProcessBuilder pb = new ProcessBuilder("node", "server.js")
                .directory(new File(System.getProperty("user.dir"), "stubs/backend"))
                .redirectErrorStream(true);
        pb.environment().put("PORT", String.valueOf(port));
        pb.environment().put("DATA_DIR", dataDir.getAbsolutePath());
        process = pb.start();
        CountDownLatch up = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    log.add(line);
                    if (line.startsWith("listening")) up.countDown();
                }
            } catch (IOException ignored) {}
        }, "backend-log");
        reader.setDaemon(true);
        reader.start();
        if (!up.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("backend did not start: " + log);
        pointAppAt(url());
    }

    @Override protected void after() {
        if (process != null) process.destroy();
        try { if (process != null) process.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        deleteTree(dataDir);
    }

    /**
     * Retrofit hands its callbacks to the main looper only on Android, which it recognises by the
     * VM name "Dalvik": its platform is chosen once, so let it see that name while it chooses (OkHttp's
     * own platform is chosen before, on the JVM's name).
     */
    private static synchronized void retrofitOnMainLooper() throws ClassNotFoundException {
        ClassLoader loader = TestBackend.class.getClassLoader();
        Class.forName("okhttp3.internal.platform.Platform", true, loader);
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, loader);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** The app's own server choice: custom mode with this URL. */
    public static void pointAppAt(String url) {
        Context c = RuntimeEnvironment.getApplication();
        ApiConfig.setCustomUrl(c, url);
    }

    /** A second user, registered over plain HTTP. */
    public RemoteUser register(String username, String email, String password) throws Exception {
        return RemoteUser.register(url(), username, email, password);
    }

    public RemoteUser login(String email, String password) throws Exception {
        return RemoteUser.login(url(), email, password);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private static void deleteTree(File f) {
        if (f == null) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
