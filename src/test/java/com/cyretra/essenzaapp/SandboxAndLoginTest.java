/*
 * Robolectric tests that use the navigation drawer to move MainActivity from the launch partner
 * client to sandbox client 2 and back, and that get past that client's login gate. Helpers read
 * drawer titles from the list adapter, click an item by title once it appears, and fill in and
 * confirm the sandbox code dialog. Each test launches a fresh activity through AppHarness. Each
 * action is followed by a wait on the payload's partner client, the drawer contents or the current
 * fragment tag before anything is asserted. The second test also posts a login straight to the
 * backend API and then reads the Debug screen's log output.
 */
package com.cyretra.essenzaapp;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.FragmentUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import edu.ua.membership.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(EssenzaTestRunner.class)
public class SandboxAndLoginTest {
    /**
     * Set at the start of each test; drawer() and clickDrawer read it, so they can only be called
     * after AppHarness.launch().
     */
    private MainActivity activity;

    /**
     * Titles in adapter order; a null adapter gives an empty list.
     */
    private static List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A null item is kept as null so each index still matches its adapter position; any
            // other item must be a NavigationItem or the cast throws.
            titles.add(item == null ? null : ((NavigationItem) item).getTitle());
        }
        return titles;
    }

    /**
     * Looked up again on every call rather than cached, so each poll reads whichever list the
     * activity holds at that moment.
     */
    private ListView drawer() {
        return (ListView) activity.findViewById(R.id.navigation_drawer_list);
    }

    private void clickDrawer(String title) {
        // The condition calls drawer() each time it is checked, so it sees items added after the
        // call began.
        AppHarness.waitFor(() -> titles(drawer()).contains(title));
        // indexOf gives the first item with that title.
        int position = titles(drawer()).indexOf(title);
        // No row view is passed, and the position doubles as the item id.
        drawer().performItemClick(null, position, position);
        // Runs the work the click posted to the main looper, so the screen or dialog it opens
        // exists when the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sandboxLogin(String code) {
        clickDrawer("Sandbox Login");
        // Relies on the click having opened an AlertDialog whose custom view has an EditText as
        // its first child; any other layout fails with a ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(code);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Gives 0 while no payload is loaded, so waits that compare against 1 or 2 can be polled
     * before the first payload arrives.
     */
    private static int partnerClientId() {
        return PayloadRepository.hasPayload() ? PayloadRepository.getPayload().getPartnerClient().getID() : 0;
    }

    @Test
    public void sandboxLoginLoadsTheCodesPartnerClientAndLogoutReturnsWhileAnUnknownCodeShowsAnError() {
        activity = AppHarness.launch();
        // An unknown code must leave the current client in place and report the failure only as a
        // toast.
        sandboxLogin("NOSUCHCODE");
        AppHarness.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not load the app's data.", ShadowToast.getTextOfLatestToast());
        // 1 is the client the app launched with.
        assertEquals(1, partnerClientId());

        sandboxLogin("SANDBOX2");
        // Waiting on the client id alone could read the drawer before its new items are in, so
        // "Events" is awaited too. The subList(1, 7) below checks positions 1 to 6 and leaves
        // position 0 out.
        AppHarness.waitFor(() -> partnerClientId() == 2 && titles(drawer()).contains("Events"));
        // "Staff Directory" needs Staff (or Member to view); the login module is no drawer item.
        assertEquals(List.of("Home", "Events", "Settings", "Help", "Debug", "Sandbox Logout"), titles(drawer()).subList(1, 7));
        // The logout is clicked only after the application reports the payload ready.
        AppHarness.waitFor(() -> activity.getEssenzaApplication().isPayloadReady());

        clickDrawer("Sandbox Logout");
        // Logout is expected to restore client 1, which brings back the "Sandbox Login" item.
        AppHarness.waitFor(() -> partnerClientId() == 1 && titles(drawer()).contains("Sandbox Login"));
        // Client 1's drawer has "News" at position 2, unlike the sandbox client's.
        assertEquals("News", titles(drawer()).get(2));
        assertEquals("Home_Fragment", FragmentUtility.getCurrentFragmentTag());
    }

    @Test
    public void loginGateShowsTheLoginModuleUntilTheDeviceLogsInAndDebugShowsItsLogAndClearUserAuthPutsItBack() throws Exception {
        activity = AppHarness.launch();
        // Switches client directly, without going through the dialog that sandboxLogin uses.
        PayloadRepository.loginToSandbox("SANDBOX2");
        AppHarness.waitFor(() -> partnerClientId() == 2 && activity.getEssenzaApplication().isPayloadReady());
        // With no user logged in, the gate opens the module registered as 201, the same id later
        // passed to exitModule.
        assertEquals("Module_Fragment201", FragmentUtility.getCurrentFragmentTag());

        // alice logs in at the backend for this device; the login module then exits with a reload.
        String euid = PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString();
        // The endpoint path is added to the API base URL, which ends in "/".
        HttpURLConnection login = (HttpURLConnection) new URL(AppHarness.backend.getApiBaseUrl() + "login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        // RequestId carries this device's EssenzaUniqueId, which ties the login to this device and
        // no other.
        login.getOutputStream().write(("{\"Claims\":\"alice@example.com\",\"RequestId\":\"" + euid + "\"}").getBytes(StandardCharsets.UTF_8));
        // Asserting 200 here makes a rejected login fail at this point instead of as a later wait
        // on the home grid.
        assertEquals(200, login.getResponseCode());
        activity.exitModule(201, null, null, true);
        // Her Member role may view "Staff Directory".
        AppHarness.waitFor(() -> "Home_Fragment".equals(FragmentUtility.getCurrentFragmentTag())
                && titles((AbsListView) activity.findViewById(R.id.home_module_grid)).equals(List.of("Events", "Staff Directory")));

        // The remaining steps run on the Debug screen's views, taken from the current fragment
        // after the click.
        clickDrawer("Debug");
        assertEquals("Debug_Fragment", FragmentUtility.getCurrentFragmentTag());
        View debug = FragmentUtility.getCurrentFragment().getView();
        // Saving logs on, then a second entry: the log view shows one entry a line.
        debug.findViewById(R.id.toggle_save_logs_button).performClick();
        debug.findViewById(R.id.toggle_console_logs_button).performClick();
        debug.findViewById(R.id.refresh_debug_log_button).performClick();
        String log = ((TextView) debug.findViewById(R.id.debug_output)).getText().toString();
        // (?m) lets ^ and $ match at each line break, so each entry must fill a whole line after a
        // single leading token without spaces. The full log is the failure message.
        assertTrue(log, Pattern.compile("(?m)^\\S+ - DebugFragment: toggling save logs for debug enabled: true$").matcher(log).find());
        assertTrue(log, Pattern.compile("(?m)^\\S+ - DebugFragment: toggling console logging enabled: true$").matcher(log).find());
        debug.findViewById(R.id.clear_user_auth_button).performClick();
        // Clearing the user auth leaves the current user with no id.
        assertNull(activity.getEssenzaApplication().getCurrentUser().getId());
        clickDrawer("Home");
        // Without an authenticated user, choosing Home lands on login module 201 again instead of
        // the home screen.
        assertEquals("Module_Fragment201", FragmentUtility.getCurrentFragmentTag());
    }
}
