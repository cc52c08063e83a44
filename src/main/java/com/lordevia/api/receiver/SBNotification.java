/*
 * Builds the low-importance notification that the sender service shows while in the foreground,
 * and gives the fixed id it is posted under.
 */
package com.lordevia.api.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The sender service's foreground notification.
 */
public class SBNotification {
    private static final String CHANNEL_SENDER = "sender";

    public static int getNotificationSenderId() {
        return 1;
    }

    public static Notification getNotificationSender(Context context) {
        Notification.Builder builder;
        // Notification channels exist from Android O on; there the channel is created before the
        // builder names it, and creating it again with the same id does not reset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_SENDER, "Sender", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_SENDER);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Sender")
                .setContentText("Ready to send")
                .build();
    }
}
