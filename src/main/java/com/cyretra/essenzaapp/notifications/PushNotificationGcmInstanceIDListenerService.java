/*
 * Receives token refreshes from Firebase Instance ID and passes each new token to the device-token
 * singleton, which stores it and sends it to the server if it changed.
 */
package com.cyretra.essenzaapp.notifications;

import com.cyretra.essenzaapp.util.DebugLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushNotificationGcmInstanceIDListenerService extends FirebaseInstanceIdService {

    public PushNotificationGcmInstanceIDListenerService(){}

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DebugLog.logDebug("PushNotificationGcmInstanceIDListenerService", "In onTokenRefresh, refreshed token: " + refreshedToken);
        // A null or empty token is rejected there with an error log.
        sendRegistrationToken(refreshedToken);
    }

    private void sendRegistrationToken(String token) {
        PushNotificationDeviceTokenUtility.getInstance().onDeviceTokenUpdate(token);
    }
}
