/*
 * Builds and posts the full-screen ringing notification for one-to-one and group calls, plus the
 * intents that open the call screens. show and showGroupCall skip calls from the logged-in user,
 * ensure the ringtone channel, wake the screen for a limited time, and post under the single
 * NOTIF_ID. A newer call therefore replaces an older one, and cancel removes whichever is showing.
 * show also launches CallActivity directly, while the group version offers Rejoindre and Refuser
 * actions, with Refuser handled by CallDismissReceiver.
 */
package com.privelor.call;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.ui.CallActivity;
import com.privelor.ui.MeetingRoomActivity;

/**
 * Notification d'appel entrant façon WhatsApp : sonne, réveille l'écran et
 * ouvre l'interface d'appel en plein écran.
 */
public final class IncomingCallNotifier {

    public static final String CHANNEL = "aura_incoming_calls";
    /**
     * Shared by both kinds of call; cancel and CallDismissReceiver clear the notification by this
     * id.
     */
    public static final int NOTIF_ID = 4100;

    private IncomingCallNotifier() {}

    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Appels entrants", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Sonne et réveille l'écran comme WhatsApp");
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        // The ringtone sound and usage apply from API 26; a channel's sound is fixed once created,
        // so changing it here does not affect an existing channel.
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /** Intent qui ouvre directement CallActivity en mode entrant. */
    public static Intent callIntent(Context ctx, long callId, long peerId, String peerName, boolean video) {
        Intent it = new Intent(ctx, CallActivity.class);
        // SINGLE_TOP with CLEAR_TOP hands a new call to an existing top CallActivity through
        // onNewIntent instead of stacking another one.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        it.putExtra("call_id", callId);
        // outgoing=false marks the call as incoming for CallActivity, and the peer name falls back
        // to a placeholder label when null.
        it.putExtra("outgoing", false);
        it.putExtra("peer_id", peerId);
        it.putExtra("peer_name", peerName != null ? peerName : "Appel entrant");
        it.putExtra("video", video);
        return it;
    }

    /** Affiche la notification d'appel plein-écran (déclenche l'ouverture au premier plan). */
    public static void show(Context ctx, long callId, long peerId, String peerName, boolean video) {
        // The own-user check applies only to positive ids; a peer id of 0 or a negative id always
        // rings.
        if (peerId > 0 && peerId == Session.userId(ctx)) return;
        ensureChannel(ctx);
        wake(ctx);

        Intent full = callIntent(ctx, callId, peerId, peerName, video);
        // The call id, cast to int, is the request code, so each call gets its own PendingIntent
        // while a repeated id updates its extras.
        PendingIntent fullPi = PendingIntent.getActivity(ctx, (int) callId, full,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(video ? "Appel vidéo Aura" : "Appel Aura")
                .setContentText((peerName != null ? peerName : "Contact") + " t'appelle")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullPi, true) // <- ouvre l'interface d'appel au premier plan
                .setContentIntent(fullPi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        // Posting and the direct launch are independent and each swallows its own failure, so the
        // full-screen intent stays available through the notification even if the direct start is
        // refused.
        try { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build()); } catch (SecurityException ignored) {}

        // On tente aussi de lancer l'activité directement.
        try { ctx.startActivity(full); } catch (Exception ignored) {}
    }

    /**
     * Intent qui ouvre MeetingRoomActivity en mode appel de groupe (appel vocal/vidéo).
     */
    public static Intent groupCallIntent(Context ctx, long roomId, long chatId, String chatName, boolean video) {
        Intent it = new Intent(ctx, MeetingRoomActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        it.putExtra("room_id", roomId);
        it.putExtra("room_name", chatName != null ? chatName : "Appel de groupe");
        it.putExtra("chat_id", chatId);
        it.putExtra("is_group_call", true);
        it.putExtra("video", video);
        return it;
    }

    /** Notification plein-écran d'un appel de groupe entrant (bouton Rejoindre). */
    public static void showGroupCall(Context ctx, long roomId, long chatId, String chatName, long callerId, String callerName, boolean video) {
        // This uses the same self-call rule as show, but checks the caller's id rather than the
        // room or chat id.
        if (callerId > 0 && callerId == Session.userId(ctx)) return;
        ensureChannel(ctx);
        wake(ctx);

        Intent full = groupCallIntent(ctx, roomId, chatId, chatName, video);
        // The offsets keep the two PendingIntents apart: room 7 gets request code 50007 for
        // joining and 60007 for rejecting.
        PendingIntent fullPi = PendingIntent.getActivity(ctx, (int) (50_000 + roomId), full,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent = new Intent(ctx, CallDismissReceiver.class);
        // The action and room_id extra are set, but CallDismissReceiver only cancels NOTIF_ID.
        rejectIntent.setAction("REJECT_GROUP_CALL");
        rejectIntent.putExtra("room_id", roomId);
        PendingIntent rejectPi = PendingIntent.getBroadcast(ctx, (int) (60_000 + roomId), rejectIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Unlike show, auto-cancel is on here, so tapping the body dismisses the notice.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(video ? "Appel vidéo de groupe" : "Appel de groupe")
                .setContentText((callerName != null ? callerName : "Un membre")
                        + " vous invite à l'appel : " + (chatName != null ? chatName : "Groupe"))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setFullScreenIntent(fullPi, true)
                .setContentIntent(fullPi)
                .addAction(R.drawable.ic_call, "Rejoindre", fullPi)
                .addAction(R.drawable.ic_call_end, "Refuser", rejectPi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        // Unlike show, no activity is started directly; the group screen opens only through the
        // notification.
        try { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build()); } catch (SecurityException ignored) {}
    }

    public static void cancel(Context ctx) {
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);
    }

    /** Allume l'écran pendant la sonnerie. */
    private static void wake(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock lock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "aura:incoming");
            // Released automatically after 15 seconds, and ON_AFTER_RELEASE keeps the screen on
            // briefly after that.
            lock.acquire(15_000);
        } catch (Exception ignored) {}
    }
}
