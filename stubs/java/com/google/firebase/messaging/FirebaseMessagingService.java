// Stand-in for Firebase's FirebaseMessagingService (not served by any registry): a service handed each push
// message through onMessageReceived (a caller playing Firebase calls it).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {}
}
