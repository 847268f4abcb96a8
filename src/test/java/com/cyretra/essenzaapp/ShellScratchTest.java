package com.cyretra.essenzaapp;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.views.CordovaModuleFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.util.Arrays;

import edu.ua.membership.R;

import static org.junit.Assert.*;

@RunWith(EssenzaTestRunner.class)
public class ShellScratchTest {
    @Test
    public void flows() throws Exception {
        final MainActivity a = AppHarness.launch();
        assertTrue(FragmentUtility.isHomeFragment());
        final ListView drawer = (ListView) a.findViewById(R.id.navigation_drawer);
        AppHarness.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 1);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item != null) System.out.println("SCRATCH drawer: " + ((NavigationItem) item).getTitle() + " " + ((NavigationItem) item).getItemType());
        }
        System.out.println("SCRATCH checked: " + drawer.getCheckedItemPosition());
        System.out.println("SCRATCH user: " + a.getEssenzaApplication().getCurrentUser().getRolesString() + " auth " + a.getEssenzaApplication().isUserAuthenticated());

        // menu
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        System.out.println("SCRATCH menu: " + (menu == null ? "null" : menu.size() + " history visible " + menu.findItem(R.id.action_notification_history).isVisible()));

        a.onItemTypeSelected(NavigationItemType.SETTINGS);
        assertTrue(FragmentUtility.isSettingsFragment());
        a.onBackPressed();
        assertTrue(FragmentUtility.isHomeFragment());
        AppHarness.waitFor(() -> ((android.widget.GridView) a.findViewById(R.id.home_module_grid)).getAdapter() != null);
        a.onItemTypeSelected(NavigationItemType.DEBUG);
        assertEquals("Debug_Fragment", FragmentUtility.getCurrentFragmentTag());
        a.onItemTypeSelected(NavigationItemType.HOME);
        assertTrue(FragmentUtility.isHomeFragment());
        AppHarness.waitFor(() -> ((android.widget.GridView) a.findViewById(R.id.home_module_grid)).getAdapter() != null);

        a.onModuleSelected(PayloadRepository.getPayload().getPartnerClient().getPartnerClientModuleById(101));
        assertEquals("Module_Fragment101", FragmentUtility.getCurrentFragmentTag());
        System.out.println("SCRATCH checked after module: " + drawer.getCheckedItemPosition());
        AppHarness.waitFor(() -> AppHarness.findCordovaWebView(FragmentUtility.getModuleFragment().getView()) != null);
        a.startCommerceTransaction(new JSONObject("{\"amount\":12.5}"));
        assertTrue(FragmentUtility.isCommerceTransactionFragment());
        final CordovaModuleFragment mf = (CordovaModuleFragment) a.getSupportFragmentManager().findFragmentByTag("Module_Fragment101");
        a.onBackPressed();
        assertFalse(FragmentUtility.isCommerceTransactionFragment());
        assertEquals("Module_Fragment101", FragmentUtility.getCurrentFragmentTag());
        System.out.println("SCRATCH js: " + AppHarness.popMessagesToJs(AppHarness.findCordovaWebView(mf.getView())));
        a.onBackPressed();
        assertTrue(FragmentUtility.isHomeFragment());
        AppHarness.waitFor(() -> ((android.widget.GridView) a.findViewById(R.id.home_module_grid)).getAdapter() != null);

        a.onOptionsItemSelected(menu.findItem(R.id.action_notification_history));
        assertTrue(FragmentUtility.isNotificationHistoryFragment());
        a.exitModule(102, "Bye", "news", false);
        assertEquals("Module_Fragment101", FragmentUtility.getCurrentFragmentTag());
        a.exitModule(101, "", null, false);
        assertTrue(FragmentUtility.isHomeFragment());
        AppHarness.waitFor(() -> ((android.widget.GridView) a.findViewById(R.id.home_module_grid)).getAdapter() != null);

        a.onOptionsItemSelected(menu.findItem(R.id.action_share));
        Intent share = Shadows.shadowOf(a).getNextStartedActivity();
        System.out.println("SCRATCH share: " + share + " " + ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        a.onItemTypeSelected(NavigationItemType.HELP);
        AppHarness.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("Walkthrough_Dialog") != null);

        a.getEssenzaApplication().updateDeviceRoles(Arrays.asList("Member"), null, false, () -> System.out.println("SCRATCH roles callback"));
        AppHarness.waitFor(() -> a.getEssenzaApplication().getCurrentUser().getRolesString().contains("Member"));
        Intent open = new Intent(a, MainActivity.class);
        open.putExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", 103);
        a.onNewIntent(open);
        System.out.println("SCRATCH after intent: " + FragmentUtility.getCurrentFragmentTag());
        a.onItemTypeSelected(NavigationItemType.SANDBOX_LOGIN);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("SCRATCH dialog: " + d);
        PayloadRepository.loginToSandbox("SANDBOX2");
        AppHarness.waitFor(() -> PayloadRepository.hasPayload() && PayloadRepository.getPayload().getPartnerClient().getID() == 2);
        AppHarness.waitFor(() -> FragmentUtility.isHomeFragment() || FragmentUtility.isModuleFragment());
        System.out.println("SCRATCH after sandbox: " + FragmentUtility.getCurrentFragmentTag() + " options " + a.getEssenzaApplication().getNavigationOptions());
    }
}
