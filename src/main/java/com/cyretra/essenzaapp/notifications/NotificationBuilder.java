/*
 * Turns a push message into a system notification whose tap opens MainActivity, optionally
 * carrying a module id and a notification id as intent extras. buildNotification first reads the
 * default shared preferences. The enable switch can cancel the whole notification by returning
 * null, unless the caller forces it. The vibrate switch chooses the defaults. createContentIntent
 * then builds the tap action, where the value -1 for either id means absent and leaves that extra
 * out.
 */
package com.cyretra.essenzaapp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.util.DebugLog;

import edu.ua.membership.R;

public class NotificationBuilder {

    public static Notification buildNotification(String messageText, int pcmidToOpen, int notificationId, Context context, boolean ignoreUserPreferenceAndForceNotification) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (ignoreUserPreferenceAndForceNotification) {
            DebugLog.logDebug("Esseza.EssenzaNotificationBuilder", "ignoreUserPreferenceAndForceNotification is true, ignoring the user preference and building the notification regardless.");
        } else {
            // A preference that was never set counts as enabled.
            boolean enableNotifications = preferences.getBoolean(context.getString(R.string.pref_enableNotifications), true);
            if (!enableNotifications) {
                DebugLog.logDebug("Esseza.EssenzaNotificationBuilder", "Notifications are disabled, exiting buildNotification method returning null.");
                // Callers must handle null, since nothing is built here.
                return null;
            }
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setTicker(messageText)
                        .setAutoCancel(true)
                        .setContentText(messageText);

        boolean vibrateEnabled = preferences.getBoolean(context.getString(R.string.pref_notificationVibrate), true);
        if (vibrateEnabled) {
            // setDefaults replaces the earlier value rather than adding to it, so DEFAULT_LIGHTS
            // is repeated here to keep the lights.
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            // The defaults stay at lights only from the builder chain above, and any vibration
            // pattern is cleared.
            builder.setVibrate(null);
        }

        builder.setContentIntent(createContentIntent(pcmidToOpen, notificationId, context));

        return builder.build();
    }

    public static Notification buildNotificationForText(String messageText, int pcmidToOpen, Context context, boolean ignoreUserPreferenceAndForceNotification) {
        // Passing -1 as notificationId leaves the id extra out of the tap intent.
        return NotificationBuilder.buildNotification(messageText, pcmidToOpen, -1, context, ignoreUserPreferenceAndForceNotification);
    }

    private static PendingIntent createContentIntent(int pcmidToOpen, int notificationId, Context context) {
        Intent openIntent = new Intent(context, MainActivity.class);
        if (pcmidToOpen != -1) {
            openIntent.putExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", pcmidToOpen);
        }
        if (notificationId != -1) {
            openIntent.putExtra("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY", notificationId);
        }

        openIntent.setAction("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY");
        // The data names the module and id, so each notification gets a PendingIntent of its own
        // instead of one shared PendingIntent whose extras the newest call replaces.
        openIntent.setData(Uri.parse("essenza://notification/" + pcmidToOpen + "/" + notificationId));
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // data, such as a second message for module 12 and id 34, rather than keeping the old
        // ones.
        return PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
