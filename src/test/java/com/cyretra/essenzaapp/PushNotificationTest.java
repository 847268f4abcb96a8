/*
 * Follows a push from the Firebase message to the shown notification and the tapped intent, and
 * also checks the token and crash-report side effects. push builds a RemoteMessage from key/value
 * pairs, hands it to the messaging service the manifest declares, and returns the notifications
 * now posted; tap sends a notification's PendingIntent and returns the MainActivity intent that
 * Android starts. In the data, "o" names the module to open and "i" the notification id reported
 * as opened, and notification preferences decide whether a push shows and whether it vibrates. A
 * refreshed token reaches the server only once a payload exists and only when it differs from what
 * was sent before.
 */
package com.cyretra.essenzaapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.notifications.PushNotificationGcmInstanceIDListenerService;
import com.cyretra.essenzaapp.notifications.PushNotificationGcmListenerService;
import com.cyretra.essenzaapp.util.CrashReporter;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import edu.ua.membership.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(EssenzaTestRunner.class)
public class PushNotificationTest {
    /**
     * The application supplies the package manager, the default preferences and the notification
     * manager for every check.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The backend's record of opens carries over between tests, so this count is the baseline and
     * only later entries are checked.
     */
    private final int opensBefore = AppHarness.backend.getNotificationOpens().size(); // the stand-in outlives a test

    /** Firebase finds its services through the manifest's intent filters. */
    private void assertDeclared(String action, Class<?> service) {
        // The query is limited to this app's package, and the first match must be the expected
        // service class.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0);
        assertEquals(service.getName(), found.get(0).serviceInfo.name);
    }

    /** Firebase hands the message to the manifest's messaging service; the notifications shown. */
    private List<Notification> push(String... data) {
        assertDeclared("com.google.firebase.MESSAGING_EVENT", PushNotificationGcmListenerService.class);
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        // Data comes in key/value pairs, as in ("text", "Hello", "o", "101").
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Robolectric builds and creates the service, and onMessageReceived is called directly, as
        // Firebase would deliver it.
        Robolectric.buildService(PushNotificationGcmListenerService.class).create().get().onMessageReceived(message.build());
        // Every notification posted so far is returned, including those from earlier pushes in the
        // same test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The tap: Android starts the activity the notification's PendingIntent names. */
    private Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent makes Robolectric record the activity start it names.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String euid() {
        return PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString();
    }

    @Test
    public void pushBecomesANotificationWhoseTapOpensTheModuleAndReportsTheOpen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The payload must be ready so that the tapped module can be found.
        AppHarness.waitFor(() -> controller.get().getEssenzaApplication().isPayloadReady());

        // Without "o" and "i" the tap only brings the app to the front.
        controller.newIntent(tap(push("text", "Hello").get(0)));
        assertTrue(FragmentUtility.isHomeFragment());

        // "o" 101 names the module to open, and "i" 42 is the notification id that the open report
        // carries.
        List<Notification> shown = push("text", "Meeting moved to 3pm", "o", "101", "i", "42");
        // After the second push only one notification is posted, and it is the new one.
        assertEquals(1, shown.size());
        assertEquals("Meeting moved to 3pm", text(shown.get(0)));
        controller.newIntent(tap(shown.get(0)));
        // The module fragment is tagged "Module_Fragment" plus the module id.
        assertTrue(FragmentUtility.isCurrentFragment("Module_Fragment101"));
        // The open is reported to the backend asynchronously, after the module opens.
        AppHarness.waitFor(() -> AppHarness.backend.getNotificationOpens().size() > opensBefore);
        List<JsonObject> all = AppHarness.backend.getNotificationOpens();
        List<JsonObject> opens = all.subList(opensBefore, all.size());
        assertEquals(1, opens.size());
        assertEquals(42, opens.get(0).get("NotificationId").getAsInt());
        assertEquals(euid(), opens.get(0).get("EssenzaUniqueId").getAsString());
    }

    @Test
    public void theNotificationPreferencesDecideWhetherAndHowAPushIsShown() {
        // With notifications disabled, a push shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_enableNotifications), false).commit();
        assertTrue(push("text", "Hidden").isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_enableNotifications), true)
                .putBoolean(app.getString(R.string.pref_notificationVibrate), false).commit();
        Notification quiet = push("text", "Quiet").get(0);
        // With vibration off, the DEFAULT_VIBRATE bit is clear and no vibrate pattern is set.
        assertEquals(0, quiet.defaults & Notification.DEFAULT_VIBRATE);
        assertNull(quiet.vibrate);
    }

    @Test
    public void aTapThatStartsTheAppOpensTheModuleOnceThePayloadIsLoaded() throws Exception {
        // The tap happens before any activity exists, so its intent starts the app cold.
        Intent intent = tap(push("text", "New members list", "o", "101").get(0));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The module opens only after the payload has loaded, so this waits rather than checking
        // at once.
        AppHarness.waitFor(() -> FragmentUtility.isCurrentFragment("Module_Fragment101"));
    }

    private PushNotificationGcmInstanceIDListenerService tokenService() {
        assertDeclared("com.google.firebase.INSTANCE_ID_EVENT", PushNotificationGcmInstanceIDListenerService.class);
        return Robolectric.buildService(PushNotificationGcmInstanceIDListenerService.class).create().get();
    }

    /** Firebase calls onTokenRefresh on a worker thread; the send there waits for the main looper. */
    private void refreshTokenOnWorker() throws Exception {
        // The FutureTask wraps the Runnable, so task.get() rethrows any exception from the worker.
        FutureTask<Void> task = new FutureTask<>(tokenService()::onTokenRefresh, null);
        new Thread(task).start();
        // Polling keeps the test thread free for the main looper, which the worker's send waits
        // on; blocking on get here would never finish.
        AppHarness.waitFor(task::isDone);
        task.get();
    }

    private static String backendToken() {
        JsonObject device = AppHarness.backend.getDevice(euid());
        // A JSON null token is returned as null.
        return device.get("NotificationDeviceToken").isJsonNull() ? null : device.get("NotificationDeviceToken").getAsString();
    }

    @Test
    public void aRefreshedTokenIsSentOnceThereIsAPayloadAndOnlyWhenItChanged() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Before any activity starts there is no payload, so the refresh below cannot send yet.
        assertFalse(PayloadRepository.hasPayload());
        tokenService().onTokenRefresh(); // no payload yet: kept for later
        Robolectric.buildActivity(MainActivity.class).setup();

        // The payload's load sends the kept token, with no return to the front.
        AppHarness.waitFor(() -> token.equals(PayloadRepository.getPayload().getDevice().getNotificationDeviceToken()));
        assertEquals(token, backendToken());

        // The server now holds another token; the same token again is not sent.
        HttpURLConnection post = (HttpURLConnection) new URL(AppHarness.backend.getApiBaseUrl() + "devices/" + euid() + "/token").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"NotificationDeviceToken\":\"other\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        refreshTokenOnWorker();
        // The server still holds "other", so refreshing the same token sent nothing.
        assertEquals("other", backendToken());
    }

    @Test
    public void crashReportsCarryTheUserTheDeviceAndThePartnerClient() {
        AppHarness.waitFor(() -> Crashlytics.getKeys().containsKey("PartnerClientId")); // the app's own report on load
        // Resetting clears the keys from the app's own report, so the next wait sees only what
        // reportUser sets.
        Crashlytics.reset();
        User user = new User();
        user.setId("u-7");
        user.setName("Ann");
        user.setRoles("Everyone,Member");

        CrashReporter.reportUser(user);
        // The keys are set asynchronously, and PartnerClientId comes with the device and partner
        // client details.
        AppHarness.waitFor(() -> Crashlytics.getKeys().containsKey("PartnerClientId"));
        Map<String, Object> keys = Crashlytics.getKeys();
        assertEquals("Ann", keys.get("UserName"));
        assertEquals("u-7", keys.get("UserId"));
        assertEquals(user.getRolesString(), keys.get("UserRoles"));
        assertEquals(euid(), keys.get("EssenzaUniqueDeviceId"));
        // The crash user identifier is the device's EssenzaUniqueId, not the user's id.
        assertEquals(euid(), Crashlytics.getUserIdentifier());
        assertEquals(1, keys.get("PartnerClientId"));
    }
}
