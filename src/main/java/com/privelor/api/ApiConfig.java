/*
 * Keeps the backend address the app talks to and derives from it the REST base, the Socket.IO URL
 * and path, and rewritten media links. The address lives in a volatile static field, while the
 * chosen mode and any custom URL live in SharedPreferences. applyMode turns the stored mode into a
 * host through setHost, which also resets ApiClient and SocketManager. onNetworkChanged and
 * discover probe candidate hosts with GET /api/health, and a generation counter bumped under the
 * class lock lets a newer mode or network decision win over a slower probe. Until restore or
 * applyMode runs, host() reports the public default.
 */
package com.privelor.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Backend selectable au demarrage / reglages (public, local, VM de dev, custom). */
public final class ApiConfig {
    /**
     * Name of the preference file read through prefs(), followed by the keys for the stored mode
     * and the custom URL.
     */
    public static final String PREF = "aura_api";
    public static final String KEY_MODE = "backend_mode";
    public static final String KEY_CUSTOM = "backend_custom_url";
    /**
     * Appended by origin() and discover only to hosts written without an http or https scheme.
     */
    public static final int PORT = 4100;

    public static final String MODE_PUBLIC = "public";
    public static final String MODE_LOCAL = "local";
    public static final String MODE_EMULATOR = "emulator";
    public static final String MODE_VM = "dev2";
    public static final String MODE_REMOTE = "remote";
    public static final String MODE_CUSTOM = "custom";

    public static final String HOST_LOCAL = "192.168.0.44";   // PC de dev
    public static final String HOST_EMU = "10.0.2.2";         // hote de l'emulateur Android
    public static final String HOST_VM = "192.168.0.24";      // VM de dev Freebox
    public static final String HOST_REMOTE = "192.168.0.23";  // PC distant
    public static final String PUBLIC_URL = "https://relay.example/aura";

    // hote gere en memoire
    private static volatile String host;
    // generation des decisions d'hote (reseau / mode), protegee par ApiConfig.class
    private static int netGen;

    /**
     * LABELS[i] is the display text for MODES[i]; both arrays hold six entries in the same order,
     * so one picker index works for either.
     */
    public static final String[] LABELS = {
            "Externe (relay.example)",
            "PC local (192.168.0.44)",
            "\u00c9mulateur (10.0.2.2)",
            "VM Freebox (192.168.0.24)",
            "PC distant (192.168.0.23)",
            "URL personnalis\u00e9e"
    };
    public static final String[] MODES = {MODE_PUBLIC, MODE_LOCAL, MODE_EMULATOR, MODE_VM, MODE_REMOTE, MODE_CUSTOM};

    private ApiConfig() {}

    /** Origine du backend ex: "http://10.0.2.2:4100". */
    public static String origin() {
        String o = host();
        if (!o.startsWith("http://") && !o.startsWith("https://")) return "http://" + o + ":" + PORT;
        return o.endsWith("/") ? o.substring(0, o.length() - 1) : o;
    }

    public static String apiBase() { return origin() + "/api/"; }

    /** Hote Socket.IO : base URL sans path (ex. `http://ip:4100`). */
    public static String socketUrl() {
        String o = origin();
        try {
            Uri u = Uri.parse(o);
            if (u.getScheme() != null && u.getHost() != null) {
                String port = (u.getPort() != -1) ? (":" + u.getPort()) : "";
                return u.getScheme() + "://" + u.getHost() + port;
            }
        } catch (Exception ignored) {}
        return o;
    }

    /** Chemin Socket.IO (path de l'origine suivi de /socket.io/). */
    public static String socketPath() {
        String o = origin();
        try {
            Uri u = Uri.parse(o);
            // "/aura" becomes "/aura/socket.io/", while a missing or bare "/" path falls back to
            // the root "/socket.io/".
            String p = u.getPath();
            if (p != null && p.length() > 1) {
                if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
                return p + "/socket.io/";
            }
        } catch (Exception ignored) {}
        return "/socket.io/";
    }

    /** Hote actif (defaut : passerelle publique). */
    public static String host() {
        // Before any setHost call the default is the same string as PUBLIC_URL.
        return host != null ? host : "https://relay.example/aura";
    }

    public static void setHost(String h) {
        // stripTrailing turns null into PUBLIC_URL; the two resets run only after the new value is
        // stored.
        host = stripTrailing(h);
        ApiClient.reset();
        com.privelor.api.SocketManager.reset();
    }

    public static String mode(Context c) {
        return prefs(c).getString(KEY_MODE, MODE_PUBLIC);
    }

    public static void setMode(Context c, String mode) {
        // apply() writes to disk asynchronously, but SharedPreferences updates its in-memory
        // values at once, so mode(c) inside applyMode already sees the new mode.
        prefs(c).edit().putString(KEY_MODE, mode).apply();
        applyMode(c);
    }

    public static void setCustomUrl(Context c, String url) {
        // Storing the URL and switching to custom in a single edit makes applyMode take its custom
        // branch.
        prefs(c).edit().putString(KEY_CUSTOM, url).putString(KEY_MODE, MODE_CUSTOM).apply();
        applyMode(c);
    }

    /** Applique le mode memorise et assure la presence du moniteur reseau (a appeler au demarrage). */
    public static void restore(Context c) {
        applyMode(c);
        NetworkMonitor.get(c);
    }

    public static boolean isPrivateHost(String urlOrHost) {
        if (urlOrHost == null) return false;
        // Plain substring test on the whole string, so it accepts a bare host or a full URL; null
        // counts as not private.
        return urlOrHost.contains("192.168.") || urlOrHost.contains("10.0.2.2") || urlOrHost.contains("127.0.0.1") || urlOrHost.contains("localhost");
    }

    public static synchronized void fallbackToPublic() {
        // Only the in-memory host changes; the stored mode is untouched, so the next applyMode
        // brings back the mode's own host.
        if (isPrivateHost(host())) {
            setHost(PUBLIC_URL);
            com.privelor.api.SocketManager.reconnect();
        }
    }

    public static String getActiveHostType() {
        String h = host();
        // Checks run in order and the first substring match wins; any other host is echoed back as
        // is.
        if (h.contains("relay.example") || h.contains("duckdns.org")) return "Passerelle Publique (DuckDNS 4G/Ext\u00e9rieur)";
        if (h.contains(HOST_LOCAL)) return "PC Dev Local (" + HOST_LOCAL + ":" + PORT + ")";
        if (h.contains(HOST_EMU)) return "\u00c9mulateur Android (" + HOST_EMU + ":" + PORT + ")";
        if (h.contains(HOST_VM)) return "VM Freebox (" + HOST_VM + ":" + PORT + ")";
        if (h.contains(HOST_REMOTE)) return "PC Distant (" + HOST_REMOTE + ":" + PORT + ")";
        return "H\u00f4te actif : " + h;
    }

    public static void onNetworkChanged(Context c, boolean isWifi, boolean isCellular) {
        if (c == null) return;
        String currentMode = mode(c);
        // A custom URL is never replaced because of a network change.
        if (MODE_CUSTOM.equals(currentMode)) return;
        final int gen;
        // Bumping the generation first means a probe started for an earlier change can no longer
        // apply its result; with neither Wi-Fi nor cellular set, this bump is the only effect.
        synchronized (ApiConfig.class) { gen = ++netGen; }
        if (!isWifi && isCellular) {
            // Cellular without Wi-Fi moves a LAN or loopback host straight to the public URL, with
            // no probing.
            if (isPrivateHost(origin())) {
                setHost(PUBLIC_URL);
                com.privelor.api.SocketManager.reconnect();
            }
        } else if (isWifi) {
            // Probing blocks on HTTP calls, so it runs on a new thread, and reconnect follows once
            // discover returns, whether or not a host answered.
            new Thread(() -> {
                try {
                    discover(c, gen);
                    com.privelor.api.SocketManager.reconnect();
                } catch (Exception ignored) {}
            }).start();
        }
    }

    public static synchronized void applyMode(Context c) {
        // Advancing the generation stops a probe that is still running from overwriting the host
        // chosen here.
        netGen++;
        String mode = mode(c);
        switch (mode) {
            case MODE_LOCAL:
                setHost(HOST_LOCAL);
                break;
            case MODE_VM:
                setHost(HOST_VM);
                break;
            case MODE_REMOTE:
                setHost(HOST_REMOTE);
                break;
            case MODE_CUSTOM:
                // If no custom URL was ever stored, the public URL is used.
                String u = prefs(c).getString(KEY_CUSTOM, PUBLIC_URL);
                setHost(u);
                break;
            case MODE_EMULATOR:
                setHost(HOST_EMU);
                break;
            // Covers MODE_PUBLIC and any unknown stored string.
            default:
                setHost(PUBLIC_URL);
                break;
        }
    }

    /** Teste les hotes candidats du mode choisi et retient le premier joignable. */
    public static String discover(Context c) {
        int gen;
        // Uses the current generation, so only a later change cancels this probe; it blocks on
        // network calls and belongs off the main thread.
        synchronized (ApiConfig.class) { gen = netGen; }
        return discover(c, gen);
    }

    private static String discover(Context c, int gen) {
        synchronized (ApiConfig.class) {
            // A newer decision has already happened, so the host now set is returned without
            // probing.
            if (gen != netGen) return host();
            // Resets the host to the mode's own host, then records the generation that applyMode
            // just created for the later checks.
            applyMode(c);
            gen = netGen;
        }
        String mode = mode(c);
        LinkedHashSet<String> uniq = new LinkedHashSet<>();
        // Insertion order is kept and duplicates dropped: in local mode the first candidate is
        // already the local host, so five distinct hosts are probed, and in public mode only one
        // is.
        uniq.add(host());
        
        if (MODE_PUBLIC.equals(mode) || MODE_CUSTOM.equals(mode)) {
            uniq.add(PUBLIC_URL);
        } else {
            uniq.add(HOST_LOCAL);
            uniq.add(HOST_EMU);
            uniq.add(HOST_VM);
            uniq.add(HOST_REMOTE);
            uniq.add(PUBLIC_URL);
        }

        // The 8 s connect and read timeouts bound each attempt, though a miss on all five
        // candidates can still take on the order of a minute.
        OkHttpClient client = ApiClient.applySsl(new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)).build();
        for (String h : uniq) {
            // Bare hosts are built as in origin(); URLs go through stripTrailing, so a trailing
            // /api is dropped before /api/health is appended.
            String origin = h.startsWith("http") ? stripTrailing(h) : "http://" + h + ":" + PORT;
            Request req = new Request.Builder().url(origin + "/api/health").get().build();
            try (Response res = client.newCall(req).execute()) {
                if (res.isSuccessful()) {
                    // The first healthy candidate is kept only if no newer decision arrived;
                    // otherwise host() returns the other decision's host.
                    synchronized (ApiConfig.class) { if (gen == netGen) setHost(origin); }
                    return host();
                }
            } catch (Exception ignored) {
            }
        }
        // Nothing answered, so the mode's own host is restored, again only for the current
        // generation.
        synchronized (ApiConfig.class) { if (gen == netGen) applyMode(c); }
        return host();
    }

    /** Re-ecrit une URL media absolue du serveur (anciens liens en localhost) pour l'hote actuel. */
    public static String rewriteMedia(String url) {
        if (url == null || url.isEmpty()) return url;
        String base = origin();
        // uploads/* : forcer l'hote actuel
        int up = url.indexOf("/uploads/");
        if (up >= 0) return base + url.substring(up);
        if (url.startsWith("/")) return base + url; // chemin relatif -> backend
        // sinon : remplace les hotes de dev codes en dur (localhost, 127.0.0.1, 10.0.2.2)
        String current = base;
        if (current.startsWith("http")) {
            // Only the host name is swapped into the URL, so its own scheme and port stay; if no
            // host can be parsed, the URL is returned untouched.
            try { current = Uri.parse(current).getHost(); } catch (Exception ignored) {}
        }
        if (current == null) return url;
        return url.replace("10.0.2.2", current).replace("127.0.0.1", current).replace("localhost", current);
    }

    private static String stripTrailing(String h) {
        if (h == null) return PUBLIC_URL;
        String s = h.trim();
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.endsWith("/api")) s = s.substring(0, s.length() - 4);
        return s;
    }

    private static SharedPreferences prefs(Context c) {
        // Reads through the application context, so the preferences are the same whichever
        // component passes c.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
