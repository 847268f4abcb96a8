/*
 * Receives fused location updates requested by GeofenceManager and posts each location to the API
 * on the IntentService worker thread. Before sending, it checks stored state again: a payload with
 * a partner client and a non-empty unique id, offline GPS allowed in the app settings, and the
 * send-location preference on. The request goes through a fresh Volley queue, and the handler
 * blocks on it for up to ten seconds, then stops the queue.
 */
package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.requests.LocationUpdateRequest;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.Preferences;
import com.google.android.gms.location.FusedLocationProviderApi;

import edu.ua.membership.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LocationUpdateHandler extends IntentService {

    public LocationUpdateHandler() {
        // Names the worker thread that runs onHandleIntent.
        super("com.cyretra.essenzaapp.location.LocationUpdateHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Set before any logging or preference read, because this service is started from a
        // pending intent and cannot count on another component having set them.
        DebugLog.setContext(this);
        Preferences.setContext(this);

        Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        // Intents without a location extra are dropped without logging.
        if (location == null) {
            return;
        }

        DebugLog.logDebug("EssenzaLocationProvider:LocationUpdateHandler", "got new location. Lat/Long: " + String.format("%s,%s", location.getLatitude(), location.getLongitude()));

        sendLocationToApi(location);
    }

    private void sendLocationToApi(Location location) {
        MobileAppPayload payload = PayloadRepository.loadPayloadFromPrefs();
        String uniqueId = PayloadRepository.loadUniqueIdFromPrefs();

        // Any missing piece stops the send, so a location is lost rather than queued.
        if (payload == null || payload.getPartnerClient() == null || uniqueId == null || uniqueId.isEmpty()) {
            DebugLog.logError("EssenzaLocationProvider:LocationUpdateHandler", "Payload or euid is null, can't send location to api");
            return;
        }

        if (!payload.getAppSettings().isAllowOfflineGPS()) {
            DebugLog.logError("EssenzaLocationProvider:LocationUpdateHandler", "Payload allowOfflineGPS is false, skipping sending location to api");
            return;
        }

        if (!Preferences.getBoolean(getString(R.string.pref_sendLocationToApi), false)) {
            DebugLog.logDebug("EssenzaLocationProvider:LocationUpdateHandler", "pref_sendLocationToApi is false or not set - skipping sending location to api.");
            return;
        }

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // RequestFuture is the success listener, and the separate listener only logs errors.
        RequestFuture<Void> future = RequestFuture.newFuture();
        requestQueue.add(new LocationUpdateRequest(LocationUpdate.get(uniqueId, location), payload, future, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.logErrorWithThrowable("EssenzaLocationProvider:LocationUpdateHandler", "Error posting location update. Message: " +
                        error.getMessage(), error.getCause());
            }
        }));

        try {
            // Blocking is allowed here because onHandleIntent runs off the main thread.
            // Interruption, failure or a ten-second timeout is only logged, and the finally block
            // stops the queue in every case.
            future.get(10, TimeUnit.SECONDS);
            DebugLog.logDebug("EssenzaLocationProvider:LocationUpdateHandler", "Successfully finished sending location update to api");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            DebugLog.logErrorWithThrowable("EssenzaLocationProvider:LocationUpdateHandler", "Exception thrown while waiting for location update request. Message: " +
                    e.getMessage(), e);
        } finally {
            requestQueue.stop();
        }
    }
}
