/*
 * Reads the notification ID, text and module ID from the alarm's intent extras. It builds the
 * notification through NotificationBuilder and posts it under that ID. A missing ID or module ID
 * falls back to -1.
 */
package com.cyretra.essenzaapp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyretra.essenzaapp.util.DebugLog;

/**
 * Shows a notification scheduled by AddScheduledLocalNotificationAction when its alarm fires.
 */
public class ScheduledLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the extra, every such notification gets ID -1, so each one replaces the last
        // still shown.
        int notificationId = intent.getIntExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_ID", -1);
        String text = intent.getStringExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_TEXT");
        // A missing module ID reaches the builder as -1.
        int pcmIdToOpen = intent.getIntExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_PCMID_TO_OPEN", -1);

        DebugLog.logDebug("ScheduledLocalNotificationReceiver", String.format("Showing notification with id %s, text: %s, pcmId: %s", notificationId, text, pcmIdToOpen));

        // Null when the user turned notifications off
        Notification notification = NotificationBuilder.buildNotificationForText(text, pcmIdToOpen, context, false);
        if (notification == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an ID already on screen updates that notification instead of adding
        // another.
        notificationManager.notify(notificationId, notification);
    }
}
