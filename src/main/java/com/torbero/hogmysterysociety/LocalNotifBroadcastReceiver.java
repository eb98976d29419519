/*
 * Turns each alarm broadcast into a posted notification. The intent's id extra serves as both the
 * tap intent's request code and the notification id, so an alarm that fires again with the same id
 * replaces the earlier notification instead of adding a second one.
 */
package com.torbero.hogmysterysociety;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that refreshLocalNotifs and scheduleSaleReminder set, and posts their
 * notification: the extras alarm_title, alarm_message and id, the app's icon, dismissed when
 * tapped, opening MainActivity.
 */
public class LocalNotifBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra gives 0, so all such alarms share one notification slot.
        int id = intent.getIntExtra("id", 0);
        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP reuses
        // MainActivity when it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each id gets its own PendingIntent because the request code differs.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(intent.getStringExtra("alarm_title"))
                .setContentText(intent.getStringExtra("alarm_message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying again with an id that is already shown replaces that notification.
        manager.notify(id, notification);
    }
}
