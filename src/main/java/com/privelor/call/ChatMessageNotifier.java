/*
 * Posts heads-up notifications for incoming chat messages that open ChatActivity when tapped. A
 * notification is skipped when the sender is the logged-in user or the chat matches the id stored
 * by setActiveChatId, which clearActiveChatId resets to -1. Each chat maps to one notification
 * slot derived from its id, so a new message replaces the earlier notice, and the screen is
 * briefly woken before posting.
 */
package com.privelor.call;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.ui.ChatActivity;

public final class ChatMessageNotifier {

    public static final String CHANNEL_MESSAGES = "aura_messages_channel";
    private static final int BASE_NOTIF_ID = 5000;
    /**
     * volatile, so a value written on one thread is seen by notifier calls on another; -1 means no
     * chat is active.
     */
    private static volatile long activeChatId = -1L;

    private ChatMessageNotifier() {}

    public static void setActiveChatId(long id) {
        activeChatId = id;
    }

    public static void clearActiveChatId() {
        activeChatId = -1L;
    }

    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_MESSAGES,
                "Messages instantanés",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Notifications des messages reçus en direct et en groupe");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    public static void showMessageNotification(Context ctx, long chatId, long senderId, String senderName, String snippet) {
        // Both checks require positive ids, so an id of 0 or -1 never suppresses a notification.
        if (senderId > 0 && senderId == Session.userId(ctx)) return;
        if (chatId > 0 && chatId == activeChatId) return;

        ensureChannel(ctx);

        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("chat_name", senderName != null ? senderName : "Discussion");
        // NEW_TASK is needed when ctx is not an activity, and CLEAR_TOP removes any activities
        // above an existing ChatActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Example: chat 1234 gives 5000 + 234 = 5234, and so does chat 234; the chat id is used as
        // the notification tag and request code, so those two chats keep separate notices.
        int notifId = BASE_NOTIF_ID + (int) (chatId % 1000);
        PendingIntent pi = PendingIntent.getActivity(ctx, (int) (chatId ^ (chatId >>> 32)), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_dm) // Icône de conversation/DM
                .setContentTitle(senderName != null ? senderName : "Aura")
                .setContentText(snippet != null ? snippet : "Nouveau message chiffré")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi);

        wake(ctx);
        try {
            // A SecurityException from posting is swallowed, so the notice is simply not shown.
            NotificationManagerCompat.from(ctx).notify(String.valueOf(chatId), notifId, builder.build());
        } catch (SecurityException ignored) {}
    }

    private static void wake(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock lock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "aura:new_message");
            // The timed acquire releases itself after 3 seconds, so no release call is needed.
            lock.acquire(3000L);
        } catch (Exception ignored) {}
    }
}
