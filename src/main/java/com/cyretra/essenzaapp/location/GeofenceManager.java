/*
 * Sets up background location tracking. start checks that tracking is allowed, fetches geofence
 * models from the API, keeps them in memory and preferences, then connects a Google API client.
 * Once connected, the client requests periodic location updates delivered to
 * LocationUpdateHandler. It replaces the registered circular geofences with the non-beacon models,
 * whose transitions go to GeofenceTransitionsIntentService, and resubscribes to Nearby BLE
 * messages filtered by the beacon models. One lazily built singleton holds the context, models and
 * client, so setContext must come before start. informRegionEvent reports a geofence entry or exit
 * back to the API.
 */
package com.cyretra.essenzaapp.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.requests.GeofencesDataRequest;
import com.cyretra.essenzaapp.requests.InformRegionEventRequest;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import edu.ua.membership.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeofenceManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Volatile so the unlocked null check in getInstance sees an instance fully built under the
     * lock.
     */
    private static volatile GeofenceManager instance;

    private static GeofenceManager getInstance() {
        if (instance == null) {
            synchronized (GeofenceManager.class) {

                if (instance == null) instance = new GeofenceManager();

            }
        }
        return instance;
    }

    /**
     * Set through setContext. canTrack reads a string resource from it, so start before setContext
     * throws on null.
     */
    private Context context;

    /**
     * Rebuilt from geofenceModels on each registerGeofences and holds only the non-beacon circles.
     * buildGeofencingRequest reads it later, inside the removal callback.
     */
    private List<Geofence> geofenceList = new ArrayList<>();
    /**
     * Null until a fetch answers or getGeofences loads the preference cache; a null API response
     * also leaves it null.
     */
    private List<GeofenceModel> geofenceModels = null; // cached geofence models.
    /**
     * Built on the first getGeofencePendingIntent and then reused, so removal and registration use
     * one object.
     */
    private PendingIntent geofenceIntent; // todo: this can probably be a single instance.

    /**
     * Built once in connect with the location and Nearby Messages APIs and kept across
     * disconnects; it is null before the first connect.
     */
    private GoogleApiClient apiClient;

    public static void setContext(Context context) {
        getInstance().context = context;
    }

    // --------------- public static methods ---------------

    public static void start() {
        // Only the fetch starts here. The client connects after the geofence API answers
        // successfully, so a failed fetch connects nothing.
        getInstance().startIfEnabled();
    }

    public static void stop() {
        // The client, models and pending intent are kept, so a later start reuses the same client.
        getInstance().disconnectClient();
    }

    // --------------- methods ---------------

    private void startIfEnabled() {
        if (!canTrack()) {
            return;
        }

        fetchGeofences();
    }

    /**
     * Requires a payload with offline GPS on, the send-location preference set, and
     * fine or coarse location granted.
     */
    private boolean canTrack() {
        // hasPayload is tested first so getPayload is only read when a payload exists.
        if (!PayloadRepository.hasPayload() || !PayloadRepository.getPayload().getAppSettings().isAllowOfflineGPS()) {
            DebugLog.logDebug("EssenzaLocationProvider", "Payload isn't ready, or GPS isn't allowed - not going to set up the location api client.");
            return false;
        }

        if (!Preferences.getBoolean(context.getString(R.string.pref_sendLocationToApi), false)) {
            DebugLog.logDebug("EssenzaLocationProvider", "pref_sendLocationToApi is false or not set - not going to set up the location api client.");
            return false;
        }

        // True only when both fine and coarse location are denied, so either grant is enough to go
        // on.
        if (lacksLocationPermission(context)) {
            DebugLog.logDebug("EssenzaLocationProvider", "API 23 permissions not granted for location - not going to set up the location api client.");
            return false;
        }

        return true;
    }

    private void connect() {
        // make sure we don't try connecting when not needed.
        if (!canTrack()) {
            return;
        }

        // An already connected client gets no new onConnected, so geofences and beacons are
        // refreshed here directly. Location updates are not requested again on this path.
        if (apiClient != null && apiClient.isConnected()) {
            registerGeofences();
            subscribeBeacons();
            return;
        }

        // Built only once; later calls reconnect the same client.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context, this, this)
                    .addApi(LocationServices.API)
                    .addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder()
                            .setPermissions(NearbyPermissions.BLE).build())
                    .build();
        }

        // Asynchronous: onConnected or onConnectionFailed runs later.
        apiClient.connect();
    }

    public static boolean lacksLocationPermission(Context context) {
        // Example: fine denied and coarse granted gives false, so approximate location alone is
        // accepted.
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing until connect has built apiClient.
     */
    private void disconnectClient() {
        if (apiClient != null) apiClient.disconnect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        DebugLog.logDebug("EssenzaLocationProvider", "In onConnected...");
        requestLocationUpdates();
        registerGeofences();
        subscribeBeacons();
    }

    private void subscribeBeacons() {
        DebugLog.logInfo("EssenzaLocationProvider", "Beacons : Subscribing for background updates.");

        final SubscribeOptions subscribeOptions = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(buildBeaconFilter())
                .build();

        // The filter above reflects the models as they are now. The old subscription on the same
        // broadcast intent is removed first, and the new one is made only if that removal
        // succeeds, so a failed removal leaves no fresh subscription.
        Nearby.Messages.unsubscribe(apiClient, getBeaconPendingIntent())
                .setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                DebugLog.logDebug("EssenzaLocationProvider", "Beacons : un-subscribe - " + status.getStatusMessage());

                if (status.isSuccess()) {
                    // re-register after the un-subscribe successfully finished.
                    Nearby.Messages.subscribe(apiClient, getBeaconPendingIntent(), subscribeOptions)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    DebugLog.logDebug("EssenzaLocationProvider", "Beacons : subscribe - " + status.getStatusMessage());
                                }
                            });
                }
            }
        });
    }

    private MessageFilter buildBeaconFilter() {
        // Own message types are always included. Each beacon model with a valid id is added as an
        // Eddystone-UID namespace with a null instance. A builder rejection of one id is caught,
        // so the rest are still added.
        MessageFilter.Builder builder = new MessageFilter.Builder();

        builder.includeAllMyTypes();

        // should we sub with no beaconIdTypes for some reason? for now, just the ones we know about.
        // A null list (fetched or cached as null) holds no beacons.
        if (getGeofences() == null) return builder.build();
        for (GeofenceModel geofence : getGeofences()) {
            if (geofence.isBeacon() && isValidBeaconId(geofence.getEddystoneBeaconID())) {
                try {
                    builder.includeEddystoneUids(geofence.getEddystoneBeaconID(), null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.build();
    }

    private boolean isValidBeaconId(String beaconId) {
        // Null is rejected before matching. Example: "00112233445566778899" passes, while a
        // 19-character id or one with a "0x" prefix fails.
        return beaconId != null && isHexString(beaconId) && beaconId.length() == 20;
    }

    private boolean isHexString(String str) {
        // The + quantifier makes an empty string fail.
        return str.matches("[0-9A-Fa-f]+");
    }

    @NonNull
    private PendingIntent getBeaconPendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same broadcast intent on every call,
        // which lets unsubscribe match the earlier subscription.
        return PendingIntent.getBroadcast(
                context, 0, new Intent(context, BeaconMessageReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void requestLocationUpdates() {
        MobileAppPayload payload = PayloadRepository.getPayload();

        // The defaults of 500 m, 5 and 15 minutes apply unless the settings give a positive value.
        // Example: settings of 0 m, 2 and 30 minutes give 500 m, a fastest interval of 120000 ms
        // and an interval of 1800000 ms.
        int meters = 500;
        int minimumMinutes = 5;
        int maximumMinutes = 15;
        if (payload != null && payload.getAppSettings() != null) {
            if (payload.getAppSettings().getMinimumDeviceLocationMetersToReport() > 0) {
                meters = payload.getAppSettings().getMinimumDeviceLocationMetersToReport();
            }
            if (payload.getAppSettings().getMinimumDeviceLocationMinutesToReport() > 0) {
                minimumMinutes = payload.getAppSettings().getMinimumDeviceLocationMinutesToReport();
            }
            if (payload.getAppSettings().getMaximumDeviceLocationMinutesToReport() > 0) {
                maximumMinutes = payload.getAppSettings().getMaximumDeviceLocationMinutesToReport();
            }
        }

        DebugLog.logDebug("EssenzaLocationProvider", String.format("Connected to google play services api for location " +
                "services, about to call LocationServices.FusedLocationApi.requestLocationUpdates with meters: %d, minimumMinutes: %d, maximumMinutes: %d", meters, minimumMinutes, maximumMinutes));
        LocationRequest locationRequest = LocationRequest
                .create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(maximumMinutes * 60 * 1000)
                .setFastestInterval(minimumMinutes * 60 * 1000)
                .setSmallestDisplacement(meters);

        // A service intent to LocationUpdateHandler. With request code 0 and FLAG_UPDATE_CURRENT,
        // every call yields the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, LocationUpdateHandler.class), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        DebugLog.logError("EssenzaLocationProvider", "Connection suspended to google play services api");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection is only logged. This class tries again only when connect runs after
        // another successful fetch.
        DebugLog.logError("EssenzaLocationProvider", "Error connecting to google play services api");
    }

    private void fetchGeofences() {
        // Payload and unique id are read from preferences, not from the in-memory payload that
        // canTrack checked.
        MobileAppPayload payload = PayloadRepository.loadPayloadFromPrefs();
        String uniqueId = PayloadRepository.loadUniqueIdFromPrefs();

        if (payload == null || payload.getPartnerClient() == null || uniqueId == null || uniqueId.isEmpty()) {
            DebugLog.logError("EssenzaLocationProvider", "Payload or euid is null, cannot make api call - GeofencesDataRequest");
            return;
        }

        // TODO: this should be re-used!
        final RequestQueue queue = Volley.newRequestQueue(context);

        // Each fetch uses its own queue, stopped in both the success and the error listener once
        // the single request ends.
        queue.add(new GeofencesDataRequest(true, uniqueId, payload,
                new Response.Listener<List<GeofenceModel>>() {
            @Override
            public void onResponse(List<GeofenceModel> geofenceResults) {
                DebugLog.logDebug("EssenzaLocationProvider", String.format(
                        Locale.getDefault(), "GeofencesDataRequest onResponse, geofence count: %d",
                        (geofenceResults != null ? geofenceResults.size() : 0)));

                // The response, even a null list, replaces the in-memory models and the preference
                // cache. On error, both keep their previous values.
                geofenceModels = geofenceResults;
                cacheGeofences(geofenceResults);

                queue.stop();

                // register geofences after we get a successful response from api
                connect();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.logErrorWithThrowable("EssenzaLocationProvider", "Error GeofencesDataRequest. Message: " +
                        error.getMessage(), error.getCause());

                queue.stop();
            }
        }));
    }

    private void cacheGeofences(List<GeofenceModel> geofences) {
        // Stored under a fixed key, which loadCachedGeofences reads when memory holds no models.
        Preferences.putString("GEOFENCE_DATA_CACHE_KEY", GeofenceModel.toJsonString(geofences));
    }

    private static List<GeofenceModel> loadCachedGeofences() {
        return GeofenceModel.getFromJsonString(Preferences.getString("GEOFENCE_DATA_CACHE_KEY"));
    }

    private void registerGeofences() {
        // Without models nothing is removed or added, so earlier registrations stay in place.
        if (geofenceModels == null) {
            return;
        }

        geofenceList.clear();

        // Beacons are left to the Nearby subscription. Each circle's request id is the model id as
        // a string, which GeofenceTransitionsIntentService passes back as the region id. Fences
        // never expire and fire on both entry and exit.
        for (GeofenceModel model : geofenceModels) {
            if (model.isBeacon()) {
                continue;
            }

            // creating a single geo fence here, multiple can be added.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(model.getiD()))
                    .setCircularRegion(model.getGeofencesShapeData().getCenter().getLat(), model.getGeofencesShapeData().getCenter().getLng(), model.getGeofencesShapeData().getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();

            geofenceList.add(geofence);
        }

        // Called even when every model is a beacon, so the removal still clears old fences.
        addGeofences();
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geo fencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geo fence is added and if the device
        // is already inside that geo fence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geo fences to be monitored by geo fencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        // TODO: Maybe with a static instance?
        if (geofenceIntent != null) {
            return geofenceIntent;
        }

        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        geofenceIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofenceIntent;
    }

    private void addGeofences() {
        // Every fence registered on this pending intent is removed first. The current list is
        // added in the callback whatever the removal status, and an empty list leaves none
        // registered.
        LocationServices.GeofencingApi.removeGeofences(apiClient, getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (!geofenceList.isEmpty()) {
                    try {
                        LocationServices.GeofencingApi.addGeofences(apiClient, buildGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                DebugLog.logInfo("EssenzaLocationProvider", "onResult: " + status);
                            }
                        });
                    } catch (SecurityException securityException) {
                        // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                        securityException.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The two transitions reported to the API, mapped from the geofencing enter and exit codes in
     * GeofenceTransitionsIntentService.
     */
    public enum GeofenceTransition {
        ENTERED, EXITED
    }

    public static void informRegionEvent(Context context, String regionId, GeofenceTransition transition) {
        // Static and given its own context, so it does not depend on setContext. Payload and
        // unique id come from preferences, and nothing is retried if they are missing or the call
        // fails.
        MobileAppPayload payload = PayloadRepository.loadPayloadFromPrefs();
        String uniqueId = PayloadRepository.loadUniqueIdFromPrefs();

        if (payload == null || payload.getPartnerClient() == null || uniqueId == null || uniqueId.isEmpty()) {
            DebugLog.logError("EssenzaLocationProvider", "Payload or euid is null, cannot make api call - InformRegionEventRequest ");
            return;
        }

        // TODO: this should be re-used!
        final RequestQueue queue = Volley.newRequestQueue(context);

        // The per-call queue is stopped in both listeners, and the outcome is only logged.
        queue.add(new InformRegionEventRequest(transition, regionId, uniqueId, payload,
                new Response.Listener<Void>() {
            @Override
            public void onResponse(Void aVoid) {
                DebugLog.logDebug("EssenzaLocationProvider", "InformRegionEventRequest onResponse");

                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.logErrorWithThrowable("EssenzaLocationProvider", "Error InformRegionEventRequest. Message: " +
                        error.getMessage(), error.getCause());

                queue.stop();
            }
        }));
    }

    /**
     * Gets geofences synchronously from memory, or preferences if need be.
     * @return List of geofence models, could be null
     */
    public static List<GeofenceModel> getGeofences() {
        // When the preference cache also yields null, each later call reads preferences again.
        if (getInstance().geofenceModels == null) {
            getInstance().geofenceModels = loadCachedGeofences();
        }

        return getInstance().geofenceModels;
    }

    public static String getErrorMessage(int errorCode) {
        // Only three status codes have messages; any other code, success included, gives "Unknown
        // error."
        switch (errorCode) {
            case GeofenceStatusCodes
                    .GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

}
