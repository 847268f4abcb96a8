/*
 * Schedules a local notification. It reads text, a date string and an optional feature alias from
 * the arguments, resolves the alias to a module id, and sets an alarm that broadcasts to
 * ScheduledLocalNotificationReceiver at that time. Each notification takes the next id from a
 * counter stored in preferences. That id is sent back to the caller, and it is the id that
 * CancelScheduledLocalNotificationAction expects as its first argument.
 */
package com.cyretra.essenzaapp.cordova.actions.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.Preferences;
import com.cyretra.essenzaapp.notifications.ScheduledLocalNotificationReceiver;

import org.apache.cordova.CordovaArgs;

public class AddScheduledLocalNotificationAction extends CordovaAction {

    @Override
    protected void runAction() {
        CordovaArgs args = getArgs();
        String text = args.optString(0);
        String dateString = args.optString(1);
        String featureAliasToOpen = args.optString(2);

        DebugLog.logDebug("AddScheduledLocalNotificationAction", String.format("In runAction with params: Text: %s, DateString: %s, FeatureAliasToOpen: %s", text, dateString, featureAliasToOpen));

        // -1 reaches the receiver when no alias was given or when no module matched it.
        int pcmIdToOpen = -1;

        if (featureAliasToOpen != null && !featureAliasToOpen.isEmpty()) {
            PartnerClientModule pcm = PayloadRepository.getPayload().getPartnerClient().getPartnerClientModuleByAlias(featureAliasToOpen);
            if (pcm != null)
                pcmIdToOpen = pcm.getID();
            else
                DebugLog.logError("AddScheduledLocalNotificationAction", "Did not find feature by alias!");
        }

        // Joda's DateTime.parse reads an ISO date-time and throws IllegalArgumentException for
        // text it cannot parse. That exception leaves runAction before scheduleNotification runs,
        // so the counter is not advanced and the callback is not answered.
        org.joda.time.DateTime date = org.joda.time.DateTime.parse(dateString);
        int notificationId = scheduleNotification(text, pcmIdToOpen, date, getEssenzaActivity());

        sendSuccess(String.valueOf(notificationId));
    }

    /**
     * Preferences key under which the last id handed out is stored.
     */
    private static final String NOTIFICATION_ID_PREFS_KEY = "AddScheduledLocalNotificationAction.NOTIFICATION_ID_PREFS_KEY";

    private int scheduleNotification(String text, int pcmIdToOpen, org.joda.time.DateTime date, Context context) {
        // Notification ids come from a counter kept in preferences
        int lastNotificationId = Preferences.getInt(NOTIFICATION_ID_PREFS_KEY, 100);
        // With no stored value the default is 100, so the first notification gets id 101 and the
        // next gets 102. The counter is saved before the alarm is set, so the id is used up even
        // if scheduling fails later.
        int notificationId = lastNotificationId + 1;
        Preferences.putInt(NOTIFICATION_ID_PREFS_KEY, notificationId);

        Intent notificationIntent = new Intent(context, ScheduledLocalNotificationReceiver.class);
        notificationIntent.putExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_ID", notificationId);
        notificationIntent.putExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_TEXT", text);
        notificationIntent.putExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_PCMID_TO_OPEN", pcmIdToOpen);

        // The id doubles as the request code, which keeps a separate PendingIntent for each
        // notification. FLAG_UPDATE_CURRENT replaces the extras when a matching PendingIntent
        // already exists.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long dateInMillis = date.getMillis();

        DebugLog.logVerbose("AddScheduledLocalNotificationAction", String.format("Scheduling notification with id %s and date %s (date in milis %s)", notificationId, date, dateInMillis));

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device. On newer
        // Android versions, set may deliver the alarm somewhat later than requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP, dateInMillis, alarmIntent);

        return notificationId;
    }
}
