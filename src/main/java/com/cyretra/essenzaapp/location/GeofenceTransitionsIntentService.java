/*
 * Handles geofencing intents for the fences GeofenceManager registers. An error event is logged
 * with its readable message and goes no further. An enter or exit transition makes one
 * informRegionEvent call per triggering geofence, carrying that fence's request id. Any other
 * transition value is ignored.
 */
package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;

import com.cyretra.essenzaapp.util.DebugLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Serves as both the worker thread name and the log tag.
     */
    private static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceManager.getErrorMessage(geofencingEvent.getErrorCode());
            DebugLog.logError(TAG, errorMessage);
            return;
        }

        GeofenceManager.GeofenceTransition geofenceTransitionEnum = null;
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            DebugLog.logInfo(TAG, "Entered");
            geofenceTransitionEnum = GeofenceManager.GeofenceTransition.ENTERED;
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            DebugLog.logInfo(TAG, "Exited");
            geofenceTransitionEnum = GeofenceManager.GeofenceTransition.EXITED;
        }

        if (geofenceTransitionEnum != null) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // can handle multiple geofence events if we need later
            for (Geofence geofence : triggeringGeofences) {
                // The request id is the model id string set when the fence was registered, so the
                // API receives the model's id.
                GeofenceManager.informRegionEvent(this, geofence.getRequestId(), geofenceTransitionEnum);
            }
        }
    }

}
