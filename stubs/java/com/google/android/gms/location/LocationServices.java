// Stand-in for Google Play services' LocationServices (not served by any registry): the location API token
// and in-process FusedLocationApi / GeofencingApi that keep what is registered and answer success. Tests read
// the registrations through the static get* methods and clear them with reset().
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    private static LocationRequest locationRequest;
    private static PendingIntent locationIntent;
    private static final Map<PendingIntent, Map<String, Geofence>> geofences = new LinkedHashMap<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            checkConnected(client);
            synchronized (LocationServices.class) {
                // One PendingIntent receives updates at a time here; a new request replaces the old one.
                locationRequest = request;
                locationIntent = callbackIntent;
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            checkConnected(client);
            synchronized (LocationServices.class) {
                Map<String, Geofence> kept = geofences.get(pendingIntent);
                if (kept == null) geofences.put(pendingIntent, kept = new LinkedHashMap<>());
                // No limit here; Play services fails past 100 geofences per app with
                // GEOFENCE_TOO_MANY_GEOFENCES.
                for (Geofence geofence : request.getGeofences()) {
                    kept.put(geofence.getRequestId(), geofence); // same request id replaces
                }
            }
            // Always success here; Play services can fail, for example with GEOFENCE_NOT_AVAILABLE
            // when location is off.
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            checkConnected(client);
            synchronized (LocationServices.class) {
                geofences.remove(pendingIntent);
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    private LocationServices() {}

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
    }

    /** For tests: the last LocationRequest given to requestLocationUpdates, or null. */
    public static synchronized LocationRequest getLocationRequest() {
        return locationRequest;
    }

    /** For tests: the PendingIntent location updates go to, or null. */
    public static synchronized PendingIntent getLocationPendingIntent() {
        return locationIntent;
    }

    /** For tests: a copy of the geofences registered, per PendingIntent. */
    public static synchronized Map<PendingIntent, List<Geofence>> getRegisteredGeofences() {
        Map<PendingIntent, List<Geofence>> copy = new HashMap<>();
        for (Map.Entry<PendingIntent, Map<String, Geofence>> entry : geofences.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
        }
        return copy;
    }

    /** For tests: forgets every registration. */
    public static synchronized void reset() {
        locationRequest = null;
        locationIntent = null;
        geofences.clear();
    }
}
