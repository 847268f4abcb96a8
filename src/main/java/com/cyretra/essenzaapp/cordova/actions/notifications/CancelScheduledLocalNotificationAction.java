/*
 * Cancels a scheduled local notification by id. It rebuilds a PendingIntent with the same receiver
 * class and request code used when scheduling, removes the alarm that holds it, and then cancels
 * the PendingIntent itself.
 */
package com.cyretra.essenzaapp.cordova.actions.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.notifications.ScheduledLocalNotificationReceiver;

import org.apache.cordova.CordovaArgs;

public class CancelScheduledLocalNotificationAction extends CordovaAction {

    @Override
    protected void runAction() {
        CordovaArgs args = getArgs();

        int notificationId = -1;
        if (!args.isNull(0)) {
            // optInt returns 0 for a value that is not numeric, so such input passes the -1 check
            // below and is used as id 0.
            notificationId = args.optInt(0);
        }

        if (notificationId == -1) {
            DebugLog.logError("CancelScheduledLocalNotificationAction", String.format("Invalid or missing notificationId: %s", notificationId));
            return;
        }

        cancelNotification(notificationId, getEssenzaActivity());
    }

    private void cancelNotification(int notificationId, Context context) {
        DebugLog.logVerbose("CancelScheduledLocalNotificationAction", String.format("Cancelling notification with id %s", notificationId));

        Intent notificationIntent = new Intent(context, ScheduledLocalNotificationReceiver.class);
        // This extra plays no part in matching, because the PendingIntent lookup compares the
        // intent's component and filter fields plus the request code, not extras.
        notificationIntent.putExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_ID", notificationId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent as well removes it from the system, so a later lookup with
        // this id finds nothing until a new one is created.
        pendingIntent.cancel();
    }
}
