/*
 * Keeps a persistent socket connection to the server alive from a foreground service that shows a
 * silent, minimum-priority ongoing notification. onCreate posts that notification, sets up
 * ApiClient, ApiConfig and SocketManager, connects, and prepares the call and message channels.
 * Two triggers then reconnect the socket: a default-network callback and a self-rescheduling exact
 * alarm every 15 minutes. onDestroy unregisters both.
 */
package com.privelor.call;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.api.SocketManager;
import com.privelor.ui.MainActivity;

public class AuraConnectionService extends Service {

    private static final String TAG = "AuraConnService";
    private static final String CHANNEL_ID = "aura_connection_channel";
    /**
     * Differs from IncomingCallNotifier.NOTIF_ID (4100), so posting or cancelling call
     * notifications never replaces this ongoing one.
     */
    private static final int NOTIF_ID = 4102;
    private static final String ACTION_HEARTBEAT = "com.privelor.action.HEARTBEAT";
    /**
     * 15 × 60 × 1000 = 900,000 ms between heartbeat alarms, measured on the elapsed-realtime
     * clock.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L;

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Receives the heartbeat alarm broadcast and is kept so onDestroy can unregister it.
     */
    private BroadcastReceiver heartbeatReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O the channel must exist before startForeground posts a notification on it,
        // so this call comes first.
        createNotificationChannel();
        startServiceForeground();

        ApiClient.init(this);
        ApiConfig.restore(this);
        SocketManager.init(this);
        SocketManager.connect();
        IncomingCallNotifier.ensureChannel(this);
        ChatMessageNotifier.ensureChannel(this);

        // The alarm is scheduled once here; after that each heartbeat schedules the next one,
        // forming a chain.
        registerNetworkMonitor();
        registerHeartbeat();
        scheduleNextHeartbeat();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Aura • Connexion locale",
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("Maintient la liaison chiffrée avec le serveur local Aura");
            // IMPORTANCE_MIN with no badge keeps the permanent connection notice unobtrusive;
            // channels are only created on API 26 and later.
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    private void startServiceForeground() {
        Intent openApp = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp, 
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_aura)
                .setContentTitle("Aura")
                .setContentText("Connecté au serveur local (Messages & Appels)")
                .setContentIntent(pi)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 a foreground service must declare its type, and DATA_SYNC is
                // passed here.
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Démarrage foreground sans permission foreground_service", e);
        }
    }

    private void registerNetworkMonitor() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.d(TAG, "Réseau rétabli, reconnexion socket immédiate");
                        SocketManager.connect();
                    }
                };
                cm.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "Impossible d'enregistrer le NetworkCallback", e);
        }
    }

    private void registerHeartbeat() {
        heartbeatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_HEARTBEAT.equals(intent.getAction())) {
                    Log.d(TAG, "Impulsion Doze Heartbeat : vérification socket keep-alive");
                    // A disconnected socket is reconnected, while a connected one gets a
                    // system:ping emit to keep it alive.
                    if (!SocketManager.get().connected()) {
                        SocketManager.connect();
                    } else {
                        SocketManager.emit("system:ping");
                    }
                    // The alarm is one-shot, so without this call the heartbeat chain would stop
                    // after a single tick.
                    scheduleNextHeartbeat();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_HEARTBEAT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(heartbeatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(heartbeatReceiver, filter);
        }
    }

    private void scheduleNextHeartbeat() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Intent intent = new Intent(ACTION_HEARTBEAT);
                // Fixed request code 101 with FLAG_UPDATE_CURRENT yields the same PendingIntent
                // each time, so setting the alarm again replaces the pending one rather than
                // adding a second.
                PendingIntent pi = PendingIntent.getBroadcast(this, 101, intent, 
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Example: at elapsedRealtime 1,000,000 ms, the next heartbeat is due at 1,900,000
                // ms.
                long triggerAt = SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MS;
                // ELAPSED_REALTIME_WAKEUP combined with setExactAndAllowWhileIdle lets the alarm
                // fire and wake the device even while it is idle in Doze.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
            }
        } catch (Exception e) {
            Log.w(TAG, "Échec de programmation de l'alarme Doze Heartbeat", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including a sticky restart where the intent is null, and
        // calls connect even right after onCreate did.
        SocketManager.connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both cleanups swallow exceptions, so a callback or receiver that was never registered
        // cannot make onDestroy throw.
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
        }
        if (heartbeatReceiver != null) {
            try {
                unregisterReceiver(heartbeatReceiver);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void start(Context ctx) {
        // With no session token the service is never started, so it only runs for a logged-in
        // session.
        if (ctx == null || Session.token(ctx) == null) return;
        try {
            Intent intent = new Intent(ctx, AuraConnectionService.class);
            ContextCompat.startForegroundService(ctx.getApplicationContext(), intent);
        } catch (Exception e) {
            // When starting throws, the socket is still set up in-process, but with no service
            // there is no heartbeat or network monitor.
            Log.w(TAG, "Impossible de démarrer en foreground, initialisation socket directe", e);
            SocketManager.init(ctx);
            SocketManager.connect();
        }
    }

    public static void stop(Context ctx) {
        if (ctx == null) return;
        ctx.stopService(new Intent(ctx, AuraConnectionService.class));
    }

    public static void checkAndRequestBatteryOptimization(Activity activity) {
        if (activity == null) return;
        try {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            String pkg = activity.getPackageName();
            // The exemption dialog opens only when the package is not already ignoring battery
            // optimisations, and any failure to open it is silently dropped.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkg));
                activity.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }
}
