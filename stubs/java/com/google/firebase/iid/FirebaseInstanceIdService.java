// Stand-in for Firebase's FirebaseInstanceIdService (not served by any registry): a service told through
// onTokenRefresh() that the push token changed (a caller playing Firebase calls it).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {}
}
