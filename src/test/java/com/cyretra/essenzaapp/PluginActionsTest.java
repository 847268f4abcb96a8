/*
 * Runs actions of the "Essenza" Cordova plugin from inside an opened module. open taps a home tile
 * and sends the same prompt a module's cordova.js sends at start, so the native-to-JS bridge is
 * set up; exec runs an action and returns the reply that was queued for JavaScript. The tests
 * cover barcode scans through an installed scanner app, share chooser intents, scheduled local
 * notifications through AlarmManager and ScheduledLocalNotificationReceiver, and user roles and
 * data, which change the current User, the device on the backend and the drawer and home menus.
 * open must run before exec, and it keeps the same activity across calls within a test.
 */
package com.cyretra.essenzaapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.notifications.ScheduledLocalNotificationReceiver;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.ua.membership.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(EssenzaTestRunner.class)
public class PluginActionsTest {
    private MainActivity activity;
    private CordovaWebViewImpl webView;

    /**
     * The grid is filled only after the home screen loads, so callers get it only once it has an
     * adapter.
     */
    private GridView grid() {
        GridView grid = (GridView) activity.findViewById(R.id.home_module_grid);
        AppHarness.waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    /** Taps a home tile and opens the module's bridge as its cordova.js does. */
    private void open(int tile) {
        // The app is launched once per test, so a second open taps another tile in the same
        // activity.
        if (activity == null) activity = AppHarness.launch();
        grid().performItemClick(null, tile, tile);
        webView = AppHarness.findCordovaWebView(activity.getWindow().getDecorView());
        SystemWebView view = (SystemWebView) webView.getView();
        // The prompt result handler ignores its answer, because only the bridge's setup matters
        // here.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, shadowOf(view).getLastLoadedUrl(), "", "gap_init:0", new JsPromptResult(r -> { }));
    }

    /** Runs an action as the bridge does; returns the callback's message ("S01 <callback id> s<text>") or null. */
    private String exec(String action, String args) throws Exception {
        // Replies carry the callback id "Essenza123", which is how the tests' expected strings
        // begin after "S01".
        webView.getPluginManager().exec("Essenza", action, "Essenza123", args);
        return result();
    }

    private String result() throws Exception {
        String message = AppHarness.popMessagesToJs(webView);
        // Everything up to and including the first space is dropped, so "x S01 Essenza123
        // sCODE-42" gives "S01 Essenza123 sCODE-42".
        return message == null ? null : message.substring(message.indexOf(' ') + 1);
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are skipped, so the list holds only NavigationItem titles, in adapter
            // order.
            if (adapter.getItem(i) != null) titles.add(((NavigationItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private List<String> drawer() {
        return titles(((ListView) activity.findViewById(R.id.navigation_drawer_list)).getAdapter());
    }

    private List<String> userRoles() {
        return Arrays.asList(activity.getEssenzaApplication().getCurrentUser().getRolesArray());
    }

    private String serverRoles() {
        // The server keeps the roles as one comma-joined string, such as "Everyone,Member".
        String euid = PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString();
        return AppHarness.backend.getDevice(euid).get("Roles").getAsString();
    }

    /** Starts a scan with a scanner app installed and hands its answer back as Android does. */
    private Intent scan(int resultCode, Intent data) throws Exception {
        // Registering a resolver for the scan intent makes the plugin see a scanner app as
        // installed.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scanIntent, scanner);
        // A scan gives no immediate reply; its answer comes only when the scanner's activity
        // result arrives.
        assertNull(exec("scanBarcode", "[]"));
        exec("partnerModuleName", "[]"); // the module calls the plugin again while the scanner is up
        // The captured scan intent is answered with the given result code and data, as Android
        // would return them.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void scanBarcodeStartsTheScannerAndSendsItsResultToTheModule() throws Exception {
        open(0);
        // The SCAN_RESULT extra "CODE-42" comes back as the callback text, after the "s" marker.
        Intent started = scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-42"));
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
        assertEquals("S01 Essenza123 sCODE-42", result());
    }

    @Test
    public void shareSendsTextOrPhotoToAChooser() throws Exception {
        open(0);
        // Text with a null photo gives a text/plain send inside a chooser.
        exec("share", "[\"hello\", null]");
        Intent text = sharedIntent();
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", text.getType());
        exec("share", "[null, \"content://x/photo.png\"]");
        Intent photo = sharedIntent();
        assertEquals(Uri.parse("content://x/photo.png"), photo.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(photo.hasExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", photo.getType());
    }

    @Test
    public void deviceActionErrorsSendAndStartNothing() throws Exception {
        open(0);
        // With neither text nor photo, no activity is started.
        exec("share", "[null, null]");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A cancelled scan sends no reply to the module.
        scan(Activity.RESULT_CANCELED, null);
        assertNull(result());
    }

    @Test
    public void scheduledNotificationAnswersItsIdShowsAtItsTimeAndIsCancelled() throws Exception {
        open(0);
        DateTime at = DateTime.now().plusDays(1);
        // The action answers with the new notification's id, 101 for the first and 102 for the
        // next.
        assertEquals("S01 Essenza123 s101", exec("addScheduledLocalNotification", "[\"Hi\", \"" + at + "\", \"members\"]"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for the exact requested time in milliseconds.
        assertEquals(at.getMillis(), alarm.getTriggerAtMs());

        assertEquals("S01 Essenza123 s102", exec("addScheduledLocalNotification", "[\"News\", \"" + at.plusHours(1) + "\", \"news\"]"));

        // The alarms fire: their broadcasts reach the receiver.
        for (ShadowAlarmManager.ScheduledAlarm fired : alarms.getScheduledAlarms()) {
            // Each alarm is fired by handing its saved broadcast intent straight to a new
            // receiver.
            new ScheduledLocalNotificationReceiver().onReceive(activity, shadowOf(fired.operation).getSavedIntent());
        }
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification shown = notifications.getNotification(101);
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping each opens its own module: "members" (pcm 103), "news" (pcm 101).
        assertEquals(103, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", -1));
        assertEquals(101, shadowOf(notifications.getNotification(102).contentIntent).getSavedIntent().getIntExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", -1));

        exec("cancelScheduledLocalNotification", "[101]");
        exec("cancelScheduledLocalNotification", "[102]");
        // Cancelling both ids leaves no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void notificationErrorsScheduleWithoutAModuleAndCancelNothing() throws Exception {
        open(0);
        // A module name the payload doesn't know still schedules the notification and returns its
        // id.
        assertEquals("S01 Essenza123 s101", exec("addScheduledLocalNotification", "[\"Hi\", \"" + DateTime.now().plusDays(1) + "\", \"nope\"]"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // The default of 0 tells a missing extra apart from the stored -1, which marks no module
        // to open.
        assertEquals(-1, fired.getIntExtra("ScheduledLocalNotificationReceiver.NOTIFICATION_PCMID_TO_OPEN", 0));
        // A null id cancels nothing, so the one alarm stays.
        exec("cancelScheduledLocalNotification", "[null]");
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void userRolesAndDataChangeTheUserAndTheMenusFollow() throws Exception {
        open(0);
        // A device refresh in flight (from onResume) would drop the update.
        AppHarness.waitFor(() -> !PayloadRepository.isDeviceRefreshing());
        // The new role reaches the server asynchronously, and the drawer rebuilds from the updated
        // device, hence the wait that follows.
        exec("addUserRole", "[\"Member\"]");
        // The device's roles on the server change too, and the drawer follows the updated device.
        AppHarness.waitFor(() -> serverRoles().contains("Member") && drawer().contains("Members"));
        exec("setUserData", "[\"k\", \"v\"]");
        User user = activity.getEssenzaApplication().getCurrentUser();
        // setUserData stores the value under its key on the current User.
        assertEquals("v", user.getData().get("k"));
        activity.onBackPressed();
        // Back on home, the grid also lists the Members module that the new role unlocked.
        assertEquals(List.of("News", "Members"), titles(grid().getAdapter()));

        // Tile 1 is now the Members module, opened in the same activity.
        open(1);
        AppHarness.waitFor(() -> !PayloadRepository.isDeviceRefreshing());
        exec("removeUserRole", "[\"Member\"]");
        // A null value removes the key from the user's data.
        exec("setUserData", "[\"k\", null]");
        assertFalse(userRoles().contains("Member"));
        AppHarness.waitFor(() -> !serverRoles().contains("Member"));
        assertNull(user.getData().get("k"));
        AppHarness.waitFor(() -> !drawer().contains("Members"));
    }

    @Test
    public void addRemoveUserRolesChangesTheDevicesRolesOnTheServerButNeverEveryone() throws Exception {
        open(0);
        // A device refresh in flight (from onResume) would drop the update.
        AppHarness.waitFor(() -> !PayloadRepository.isDeviceRefreshing());
        // The arguments are the roles to add, the roles to remove and a flag; with the flag false
        // the server is updated too.
        exec("addRemoveUserRoles", "[[\"Member\"], [\"Everyone\"], false]");
        String[] answer = new String[1];
        // The reply arrives only after the server round trip, so it is polled, and the array cell
        // lets the lambda hand it out.
        AppHarness.waitFor(() -> (answer[0] = result()) != null);
        assertEquals("S01 Essenza123 sSuccess", answer[0]);
        // "Everyone" was asked to be removed but is still present, on the server and locally.
        assertEquals("Everyone,Member", serverRoles());
        assertTrue(userRoles().containsAll(List.of("Everyone", "Member")));
        AppHarness.waitFor(() -> drawer().contains("Members"));
    }

    @Test
    public void roleActionErrorsChangeNothingAndSkipLeavesTheServerAlone() throws Exception {
        open(0);
        // Null role lists give no reply and change nothing.
        assertNull(exec("addRemoveUserRoles", "[null, null]"));
        exec("addUserRole", "[null]");
        exec("setUserData", "[null, \"v\"]");
        assertEquals(List.of("Everyone"), userRoles());
        // The null role and the null key leave the user with only "Everyone" and no data.
        assertTrue(activity.getEssenzaApplication().getCurrentUser().getData().isEmpty());

        // With the flag true the role changes locally and in the menus, while the server keeps
        // "Everyone".
        assertEquals("S01 Essenza123 sSuccess", exec("addRemoveUserRoles", "[[\"Member\"], null, true]"));
        assertTrue(userRoles().contains("Member"));
        AppHarness.waitFor(() -> drawer().contains("Members"));
        assertEquals("Everyone", serverRoles());
    }
}
