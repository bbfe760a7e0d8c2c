/*
 * Tracks whether the device's active network is WiFi, cellular and Internet-capable, keeping three
 * flags in sync through a ConnectivityManager callback registered once when the singleton is
 * built. Each callback only posts to the main looper. There handleNetworkChange re-reads the
 * active network, and only when a flag differs does it count a handover, write a timestamped
 * description and log line, tell ApiConfig, then every listener. Getters expose the latest flags,
 * counter, description and a bounded history.
 */
package com.privelor.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Suivi de la bascule WiFi <-> 4G/5G/Mobile.
 * Suit l'interface active, détecte les changements d'interface (handovers),
 * informe ApiConfig et notifie les écouteurs enregistrés.
 */
public final class NetworkMonitor {

    /**
     * Receives the three flags after each detected change, and once immediately when registered.
     */
    public interface Listener {
        void onNetworkChanged(boolean isWifi, boolean isCellular, boolean isConnected);
    }

    /**
     * Built lazily by get() from the application context, so it is not tied to any activity.
     */
    private static NetworkMonitor instance;
    private final Context context;
    private final ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback networkCallback;

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All flags start false and stay false when no ConnectivityManager is available, because init
     * then returns before reading any state.
     */
    private boolean isWifi = false;
    private boolean isCellular = false;
    private boolean isConnected = false;
    /**
     * Counts every detected flag change, including loss and regain of connectivity, not only
     * WiFi/cellular swaps.
     */
    private int handoverCount = 0;
    private String lastHandoverDetail = "Initialisation réseau";
    /**
     * Newest-first history, locked on itself both by the writer and by the copy made in
     * getRecentEventLogs.
     */
    private final LinkedList<String> eventLogs = new LinkedList<>();
    /**
     * With a cap of 10, the eleventh entry pushes out the oldest one.
     */
    private static final int MAX_LOGS = 10;

    private NetworkMonitor(Context ctx) {
        this.context = ctx;
        this.cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        init();
    }

    /**
     * Synchronized so two first callers cannot build two monitors and register two callbacks;
     * later contexts are ignored once the instance exists.
     */
    public static synchronized NetworkMonitor get(Context ctx) {
        if (instance == null) {
            instance = new NetworkMonitor(ctx.getApplicationContext());
        }
        return instance;
    }

    private void init() {
        if (cm == null) return;

        // Reads the state first, so the getters and the first addListener call report real values
        // before any callback arrives.
        updateCurrentState();

        // Only networks advertising Internet capability trigger the callback.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // Callbacks arrive on a ConnectivityManager thread. Each one only posts to the main
        // handler, so state changes and listener calls happen on the main thread in arrival order.
        // The Network argument is ignored and the active network is queried again instead.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> handleNetworkChange("onAvailable"));
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> handleNetworkChange("onLost"));
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                mainHandler.post(() -> handleNetworkChange("onCapabilitiesChanged"));
            }
        };

        // If registration throws, the monitor keeps the initial snapshot and never updates
        // afterwards.
        try {
            cm.registerNetworkCallback(request, networkCallback);
        } catch (Exception ignored) {
        }
    }

    /**
     * Derives all flags from the system's active network, not from the network named in a
     * callback. A failure, no active network or no capabilities resets every flag to false, which
     * reads as offline.
     */
    private void updateCurrentState() {
        if (cm == null) return;
        try {
            Network active = cm.getActiveNetwork();
            if (active != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                if (caps != null) {
                    isConnected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    isCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    // Returning here keeps the reset below for the failure paths only.
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        isConnected = false;
        isWifi = false;
        isCellular = false;
    }

    /**
     * Compares the flags before and after a fresh read, so callbacks that leave them unchanged,
     * such as repeated capability updates, produce no count, log or notification.
     */
    private void handleNetworkChange(String reason) {
        boolean oldWifi = isWifi;
        boolean oldCellular = isCellular;
        boolean oldConnected = isConnected;

        updateCurrentState();

        if (oldWifi != isWifi || oldCellular != isCellular || oldConnected != isConnected) {
            handoverCount++;
            String timeStr = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            
            // Formulation de la description du basculement d'interface
            if (oldWifi && !isWifi && isCellular) {
                // Branches are tried in order. For example, going from WiFi to nothing gives
                // oldWifi true, isWifi false and isCellular false, which skips the first two
                // branches and lands on total loss.
                lastHandoverDetail = "Bascule WiFi → 4G / Cellulaire (" + timeStr + ")";
            } else if (!oldWifi && isWifi) {
                lastHandoverDetail = "Bascule Cellulaire → WiFi (" + timeStr + ")";
            } else if (!isConnected) {
                lastHandoverDetail = "Perte totale de connectivité (" + timeStr + ")";
            } else {
                lastHandoverDetail = "Changement interface réseau (" + timeStr + ")";
            }

            // Adds at the head and trims from the tail, so the list never holds more than MAX_LOGS
            // entries.
            synchronized (eventLogs) {
                eventLogs.addFirst("[" + timeStr + "] " + lastHandoverDetail + " [Raison: " + reason + "]");
                while (eventLogs.size() > MAX_LOGS) eventLogs.removeLast();
            }

            // 1. Informer ApiConfig du nouvel état réseau
            ApiConfig.onNetworkChanged(context, isWifi, isCellular);

            // 2. Notifier tous les écouteurs enregistrés
            for (Listener l : listeners) {
                try {
                    // An exception from one listener is swallowed so the others are still
                    // notified; the copy-on-write list lets a listener remove itself during the
                    // loop.
                    l.onNetworkChanged(isWifi, isCellular, isConnected);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Null and duplicate listeners are ignored. A new listener is called at once, on the caller's
     * thread, with the current flags, so it needs no separate first query.
     */
    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
            l.onNetworkChanged(isWifi, isCellular, isConnected);
        }
    }

    public void removeListener(Listener l) {
        if (l != null) listeners.remove(l);
    }

    public boolean isWifi() { return isWifi; }
    public boolean isCellular() { return isCellular; }
    public boolean isConnected() { return isConnected; }
    public int getHandoverCount() { return handoverCount; }
    public String getLastHandoverDetail() { return lastHandoverDetail; }

    /**
     * Returns a copy taken under the lock, newest first, so callers can iterate it freely.
     */
    public List<String> getRecentEventLogs() {
        synchronized (eventLogs) {
            return new ArrayList<>(eventLogs);
        }
    }

    /**
     * Connectivity is checked before transport, so a WiFi network without Internet capability
     * reports offline, and a connected network with neither transport falls through to the last
     * label.
     */
    public String getNetworkTypeSummary() {
        if (!isConnected) return "🔴 Hors-ligne (Aucun Internet)";
        if (isWifi) return "🟢 WiFi Actif";
        if (isCellular) return "📶 Données Mobiles (4G/5G)";
        return "🌐 Connecté (Autre)";
    }
}
