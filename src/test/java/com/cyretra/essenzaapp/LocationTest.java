/*
 * Checks the location features from registration to reporting: once fine-location permission is
 * granted and the send-location preference is on, the app registers geofences, a Nearby beacon
 * subscription and periodic location updates, each aimed at the component the manifest declares.
 * The other tests drive GeofenceTransitionsIntentService, BeaconMessageReceiver and
 * LocationUpdateHandler directly and read what reached the backend's region-event and
 * location-update lists. Each test notes those lists' sizes first and looks only at entries added
 * after.
 */
package com.cyretra.essenzaapp;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.preference.PreferenceManager;

import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.location.BeaconMessageReceiver;
import com.cyretra.essenzaapp.location.GeofenceManager;
import com.cyretra.essenzaapp.location.GeofenceTransitionsIntentService;
import com.cyretra.essenzaapp.location.LocationUpdateHandler;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import edu.ua.membership.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(EssenzaTestRunner.class)
public class LocationTest {
    /**
     * The only Eddystone UID the beacon filter is expected to hold; sightings of it are reported
     * as region 2.
     */
    private static final String BEACON = "0123456789abcdef0123";
    /**
     * JUnit builds a new instance for every test method, so the application and the counts below
     * are read anew for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // The backend stand-in lives as long as the JVM: this test's records come after these.
    private final int eventsBefore = AppHarness.backend.getRegionEvents().size();
    private final int updatesBefore = AppHarness.backend.getLocationUpdates().size();

    private void setSendLocation(boolean on) {
        // commit, unlike apply, writes before returning, so a handler run right after sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_sendLocationToApi), on).commit();
    }

    /** Location allowed and the user turns sending it on (the application listens): Play services gets it all. */
    private void startLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHarness.waitFor(PayloadRepository::hasPayload);
        setSendLocation(true);
        // Polled because the registrations can finish after the preference write; startLocation
        // returns only once geofences, a beacon subscription and a location request all exist.
        AppHarness.waitFor(() -> !LocationServices.getRegisteredGeofences().isEmpty()
                && !Nearby.getSubscriptions().isEmpty() && LocationServices.getLocationRequest() != null);
    }

    /** The manifest declares the component the PendingIntent starts. */
    private void assertTarget(PendingIntent pendingIntent, Class<?> type) {
        // The saved intent is resolved through the package manager, so the assertion fails if the
        // manifest does not declare the target: broadcasts are looked up among receivers, others
        // among services, and an empty result throws before the first match's class name is
        // compared.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> found = shadowOf(pendingIntent).isBroadcastIntent()
                ? pm.queryBroadcastReceivers(intent, 0) : pm.queryIntentServices(intent, 0);
        assertEquals(type.getName(), found.get(0).getComponentInfo().name);
    }

    /** As IntentService does: onHandleIntent (protected) on a worker thread. */
    private static void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        // create runs only onCreate and onHandleIntent is protected, so it is invoked by
        // reflection on a new thread, as an IntentService's worker thread would run it.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        FutureTask<Object> task = new FutureTask<>(() -> onHandleIntent.invoke(service, intent));
        new Thread(task).start();
        // The main looper keeps running while the thread works, so anything the handler posts
        // there is processed; task.get then rethrows any failure from onHandleIntent, wrapped.
        AppHarness.waitFor(task::isDone);
        task.get();
    }

    private List<String> regionEvents(int count) {
        // Waits until at least count new events exist after eventsBefore, then returns all of them
        // as "regionId TRANSITION"; any extra event is returned too and makes the equality checks
        // fail.
        AppHarness.waitFor(() -> AppHarness.backend.getRegionEvents().size() >= eventsBefore + count);
        List<JsonObject> all = AppHarness.backend.getRegionEvents();
        List<String> events = new ArrayList<>();
        for (JsonObject e : all.subList(eventsBefore, all.size())) {
            events.add(e.get("RegionId").getAsString() + " " + e.get("Transition").getAsString());
        }
        return events;
    }

    @Test
    public void sendingLocationRegistersTheDevicesFencesBeaconAndLocationUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHarness.launch(); // GeofenceManager.start ran on the payload, before the preference
        GeofenceManager.stop(); // nothing connected yet: nothing to stop
        assertTrue(LocationServices.getRegisteredGeofences().isEmpty());
        assertTrue(Nearby.getSubscriptions().isEmpty());
        assertNull(LocationServices.getLocationRequest());

        startLocation();
        // Only the first registration is read, and its list must hold exactly the one fence.
        Map.Entry<PendingIntent, List<Geofence>> fences = LocationServices.getRegisteredGeofences().entrySet().iterator().next();
        // Region 1 with a 200 m radius, transitions 3 being enter (1) plus exit (2), and expiry -1
        // meaning it never expires.
        assertEquals("[Geofence[1 40.758000, -73.985500 200m transitions:3 expires:-1]]", fences.getValue().toString());
        assertTarget(fences.getKey(), GeofenceTransitionsIntentService.class);

        Map.Entry<PendingIntent, SubscribeOptions> beacons = Nearby.getSubscriptions().entrySet().iterator().next();
        assertEquals(List.of(BEACON), beacons.getValue().getFilter().getEddystoneUids());
        assertTarget(beacons.getKey(), BeaconMessageReceiver.class);

        LocationRequest request = LocationServices.getLocationRequest();
        // LocationRequest counts in milliseconds and metres: 900000 ms is 15 minutes, 300000 ms is
        // 5 minutes, and updates need 100 m of movement.
        assertEquals(15 * 60000L, request.getInterval());
        assertEquals(5 * 60000L, request.getFastestInterval());
        assertEquals(100f, request.getSmallestDisplacement(), 0f);
        assertTarget(LocationServices.getLocationPendingIntent(), LocationUpdateHandler.class);
    }

    @Test
    public void aGeofenceTransitionIsReportedAsARegionEventButAnErrorIsNot() throws Exception {
        AppHarness.waitFor(PayloadRepository::hasPayload);
        Intent entered = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{"1"});
        // The error-coded copy is handled first and must add nothing, so regionEvents(1) returns
        // only the entry from the clean intent.
        handle(GeofenceTransitionsIntentService.class,
                new Intent(entered).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        handle(GeofenceTransitionsIntentService.class, entered);
        assertEquals(List.of("1 ENTERED"), regionEvents(1));

        // new Intent(entered) copies the extras, and putExtra replaces the transition with exit
        // while keeping request ID 1.
        handle(GeofenceTransitionsIntentService.class,
                new Intent(entered).putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals(List.of("1 ENTERED", "1 EXITED"), regionEvents(2));
    }

    @Test
    public void aKnownBeaconFoundOrLostIsReportedAsItsGeofence() {
        startLocation();
        BeaconMessageReceiver receiver = new BeaconMessageReceiver();
        receiver.onReceive(app, new Intent().putExtra(Messages.EXTRA_FOUND_EDDYSTONE_UIDS, new String[]{"ffffffffffffffffffff"}));
        // A UID other than BEACON comes first; the single event that follows shows it was ignored.
        receiver.onReceive(app, new Intent().putExtra(Messages.EXTRA_FOUND_EDDYSTONE_UIDS, new String[]{BEACON}));
        assertEquals(List.of("2 ENTERED"), regionEvents(1));
        receiver.onReceive(app, new Intent().putExtra(Messages.EXTRA_LOST_EDDYSTONE_UIDS, new String[]{BEACON}));
        assertEquals(List.of("2 ENTERED", "2 EXITED"), regionEvents(2));
    }

    @Test
    public void aLocationUpdateIsPostedOnlyWhileTheUserSendsLocation() throws Exception {
        AppHarness.waitFor(PayloadRepository::hasPayload);
        Location location = new Location("fused");
        location.setLatitude(40.7581);
        location.setLongitude(-73.9856);
        location.setAccuracy(12f);
        Intent update = new Intent(app, LocationUpdateHandler.class).putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, location);
        handle(LocationUpdateHandler.class, update);
        // Before the preference is set, the handled update must leave the backend's list at its
        // earlier size.
        assertEquals(updatesBefore, AppHarness.backend.getLocationUpdates().size());

        setSendLocation(true);
        handle(LocationUpdateHandler.class, update);
        List<JsonObject> all = AppHarness.backend.getLocationUpdates();
        List<JsonObject> posted = all.subList(updatesBefore, all.size());
        // Exactly one new update after sending is turned on; latitude, longitude and accuracy must
        // arrive unchanged, compared with zero tolerance.
        assertEquals(1, posted.size());
        assertEquals(40.7581, posted.get(0).get("Latitude").getAsDouble(), 0);
        assertEquals(-73.9856, posted.get(0).get("Longitude").getAsDouble(), 0);
        assertEquals(12.0, posted.get(0).get("Accuracy").getAsDouble(), 0);
    }
}
