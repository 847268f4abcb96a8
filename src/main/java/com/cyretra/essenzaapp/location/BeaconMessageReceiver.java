/*
 * Nearby.Messages.handleIntent unpacks the broadcast and calls onFound or onLost, which map to
 * ENTERED or EXITED. informBeaconEvent reads the message as an Eddystone UID and looks it up in
 * GeofenceManager's current geofence list. It then reports each matching beacon geofence by its
 * numeric ID, sent as a string.
 */
package com.cyretra.essenzaapp.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.util.DebugLog;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.EddystoneUid;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

import java.util.List;

/**
 * Receives the beacon messages of GeofenceManager's Nearby subscription and reports each known
 * beacon as a region event.
 */
public class BeaconMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Nearby.Messages.handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                informBeaconEvent(context, message, GeofenceManager.GeofenceTransition.ENTERED);
            }

            @Override
            public void onLost(Message message) {
                informBeaconEvent(context, message, GeofenceManager.GeofenceTransition.EXITED);
            }
        });
    }

    private static void informBeaconEvent(Context context, Message message, GeofenceManager.GeofenceTransition transition) {
        // EddystoneUid.from gives null for a message that is not an Eddystone UID, so other beacon
        // formats end at the check below.
        EddystoneUid uid = EddystoneUid.from(message);
        List<GeofenceModel> geofences = GeofenceManager.getGeofences();
        // If no geofence list has been loaded yet, the event is dropped rather than queued.
        if (uid == null || geofences == null) {
            return;
        }

        DebugLog.logDebug("EssenzaLocationProvider", String.format("Beacons : %s %s", transition, uid.getHex()));

        for (GeofenceModel model : geofences) {
            // Only beacon geofences are compared, by their hex ID and ignoring case, so "ABC1"
            // matches "abc1". Several geofences sharing one beacon ID are each reported.
            if (model.isBeacon() && uid.getHex().equalsIgnoreCase(model.getEddystoneBeaconID())) {
                // The region ID sent on is the geofence's ID as text, e.g. 17 becomes "17".
                GeofenceManager.informRegionEvent(context, String.valueOf(model.getiD()), transition);
            }
        }
    }
}
