/*
 * Robolectric tests of MainActivity's secondary screens: the settings preference list, the Help
 * walkthrough dialog, the share action and the notification history badge in the toolbar. Each
 * test launches a fresh activity through AppHarness. Drawer items are clicked by title. Toolbar
 * actions are driven by calling onOptionsItemSelected and onCreateOptionsMenu directly with the
 * toolbar's own menu. Where the app loads data, as with a sandbox payload or a device refresh, the
 * tests wait on a condition before asserting. Two tests first change backend or preference state
 * to steer what the screen then shows.
 */
package com.cyretra.essenzaapp;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.notifications.NotificationBuilder;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.views.RingtonePreferenceFragment;
import com.cyretra.essenzaapp.views.WalkthroughDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import edu.ua.membership.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(EssenzaTestRunner.class)
public class ScreensTest {
    /**
     * Assigned by each test before any helper runs.
     */
    private MainActivity activity;

    /**
     * Reads the adapter again at each step; a null adapter gives an empty list, and null items
     * stay null so positions line up.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item == null ? null : ((NavigationItem) item).getTitle());
        }
        return titles;
    }

    private void clickDrawer(String title) {
        // The list is found once, so every poll of the wait reads this same ListView instance.
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer_list);
        AppHarness.waitFor(() -> titles(drawer).contains(title));
        int position = titles(drawer).indexOf(title);
        drawer.performItemClick(null, position, position);
        // Runs the work the click posted, such as the fragment change, before the caller checks
        // the current tag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        // The toolbar's menu: MainActivity.onCreateOptionsMenu does not call super, so ShadowActivity never sees it.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private View historyView(int id) {
        // Requires the history item to have an action view; the ids looked up here belong to that
        // view.
        return menu().findItem(R.id.action_notification_history).getActionView().findViewById(id);
    }

    private RingtonePreferenceFragment openSettings() {
        clickDrawer("Settings");
        // The tag is checked before the cast, so a wrong screen fails as an assertion rather than
        // a ClassCastException.
        assertEquals("Settings_Fragment", FragmentUtility.getCurrentFragmentTag());
        return (RingtonePreferenceFragment) FragmentUtility.getCurrentFragment();
    }

    @Test
    public void settingsTurnNotificationsOffShowSilentAndOfferLocationOnlyWhenThePayloadAllowsGps() {
        activity = AppHarness.launch();
        RingtonePreferenceFragment settings = openSettings();
        // Notifications start enabled, so a notification is built.
        assertNotNull(NotificationBuilder.buildNotification("Hi", -1, -1, activity, false));
        settings.getListView().performItemClick(null, 0, 0); // untick "Enable notifications"
        // With the first preference unticked, buildNotification gives null and the ringtone
        // summary reads "Silent".
        assertNull(NotificationBuilder.buildNotification("Hi", -1, -1, activity, false));
        assertEquals("Silent", settings.findPreference(activity.getString(R.string.pref_notificationRingtone)).getSummary());
        String location = activity.getString(R.string.pref_sendLocationToApi);
        // The launch client's payload offers the location preference.
        assertNotNull(settings.findPreference(location));

        // The sandbox partner's payload does not allow offline GPS.
        PayloadRepository.loginToSandbox("SANDBOX2");
        // The wait covers the client id and payload readiness so the settings screen opened next
        // is built from the sandbox payload.
        AppHarness.waitFor(() -> PayloadRepository.hasPayload() && PayloadRepository.getPayload().getPartnerClient().getID() == 2
                && activity.getEssenzaApplication().isPayloadReady());
        // A saved sound that can no longer be resolved shows no name.
        String ringtone = activity.getString(R.string.pref_notificationRingtone);
        // commit() writes synchronously, so the value is stored before the settings screen is
        // reopened and reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(ringtone, "content://media/external/audio/media/424242").commit();
        // Reopened rather than reusing the fragment held above, so the screen reflects the new
        // payload and the stored ringtone.
        settings = openSettings();
        assertNull(settings.findPreference(location));
        assertNull(settings.findPreference(ringtone).getSummary());
    }

    @Test
    public void helpPagesThroughTheTutorialThenExits() {
        activity = AppHarness.launch();
        clickDrawer("Help");
        // The dialog is found by its fragment tag, which the final check expects to be gone.
        WalkthroughDialogFragment help = (WalkthroughDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Dialog");
        ViewPager pager = (ViewPager) help.getView().findViewById(R.id.walkthrough_pager);
        View next = help.getView().findViewById(R.id.walkthrough_next_button);
        // Two pages, so one Next click reaches the last page at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // Next is hidden on the last page.
        assertEquals(View.GONE, next.getVisibility());
        help.getView().findViewById(R.id.walkthrough_exit_button).performClick();
        // Lets the dismissal finish on the main looper before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Dialog"));
    }

    @Test
    public void shareSendsThePayloadsShareText() {
        activity = AppHarness.launch();
        // The item comes from the toolbar menu, and the handler is called directly rather than
        // through a click.
        activity.onOptionsItemSelected(menu().findItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is the share text from the launch payload.
        assertEquals("Have a look at the Essenza Demo app.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationHistoryBadgeShowsTheUnreadCountAndOpeningItMarksItRead() throws Exception {
        activity = AppHarness.launch();
        // EssenzaUniqueId of the device the launch registered with the backend.
        String euid = PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString();
        // Sets the backend's unread count for this device to 3, so the next device refresh brings
        // back that count.
        HttpURLConnection post = (HttpURLConnection) new URL(AppHarness.backend.getApiBaseUrl() + "devices/" + euid + "/unreadcount").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write("{\"UnreadNotificationCount\":3}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());

        // The bar drawn while the device refreshes shows the spinner, then the count once it is back.
        PayloadRepository.refreshDeviceInfo();
        // The menu is emptied first, so onCreateOptionsMenu builds it again while the refresh
        // started above is still pending.
        menu().clear();
        activity.onCreateOptionsMenu(menu());
        // Right after the rebuild the spinner is showing, because the refreshed count has not
        // arrived yet.
        assertEquals(View.VISIBLE, historyView(R.id.actionbar_notification_history_loading).getVisibility());
        // historyView is called on each poll, so the badge is found again every time.
        AppHarness.waitFor(() -> "3".equals(((TextView) historyView(R.id.actionbar_notification_history_badge)).getText().toString()));
        assertEquals(View.VISIBLE, historyView(R.id.actionbar_notification_history_badge_container).getVisibility());

        activity.onOptionsItemSelected(menu().findItem(R.id.action_notification_history));
        assertEquals("Notification_History_Fragment", FragmentUtility.getCurrentFragmentTag());
        // Opening the history is expected to reset the backend's unread count for this device to
        // 0.
        AppHarness.waitFor(() -> AppHarness.backend.getDevice(euid).get("UnreadNotificationCount").getAsInt() == 0);
    }
}
