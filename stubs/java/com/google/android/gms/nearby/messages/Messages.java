// Stand-in for Google Play services' Nearby Messages (not served by any registry): background subscriptions
// delivered to a PendingIntent. handleIntent reads the beacons from that intent; whoever plays Play services
// (a test) fills it with the EXTRA_* keys below.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Messages {
    /** String[]: Eddystone UIDs (hex) now in range. */
    String EXTRA_FOUND_EDDYSTONE_UIDS = "com.google.android.gms.nearby.messages.EXTRA_FOUND_EDDYSTONE_UIDS";
    /** String[]: Eddystone UIDs (hex) no longer in range. */
    String EXTRA_LOST_EDDYSTONE_UIDS = "com.google.android.gms.nearby.messages.EXTRA_LOST_EDDYSTONE_UIDS";

    PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options);

    PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent);

    void handleIntent(Intent intent, MessageListener listener);
}
