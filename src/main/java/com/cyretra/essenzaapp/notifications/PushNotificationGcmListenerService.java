/*
 * Turns each incoming Firebase data message into a local notification. It reads the text and two
 * optional numeric ids from the payload, builds the notification through NotificationBuilder with
 * the user's preferences respected, and posts it.
 */
package com.cyretra.essenzaapp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyretra.essenzaapp.util.DebugLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushNotificationGcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String messageText = data.get("text");
        String pcmidToOpenString = data.get("o");
        // The keys "o" and "i" carry the module id and the notification id.
        String notificationIdString = data.get("i");

        int pcmidToOpen = parseIntOrDefault(pcmidToOpenString, -1);
        // A missing or non-numeric value becomes -1, which NotificationBuilder treats as absent.
        int notificationId = parseIntOrDefault(notificationIdString, -1);

        DebugLog.logDebug("PushNotificationGcmListenerService", String.format("In onMessageReceived, text: %s, pcmidToOpen: %d, notificationId: %d", messageText, pcmidToOpen, notificationId));

        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification newNotification = NotificationBuilder.buildNotification(messageText, pcmidToOpen, notificationId, this, false);
        if (newNotification == null) {
            // Null means the user has turned notifications off.
            return;
        }

        // The id is fixed at 1, so each new message replaces the one already shown.
        manager.notify(1, newNotification);
    }

    private static int parseIntOrDefault(String value, int defaultInt) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing key lands
            // in the catch. For example, "12" gives 12 and "abc" gives -1.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultInt;
        }

    }
}
