/*
 * Drives the module screen end to end: openNews launches the app, taps the first home tile and
 * returns the shadow of the Cordova WebView that the module loaded into, and exec calls the
 * "Essenza" plugin through Cordova's plugin manager, as a module's JavaScript would. The tests
 * then check the loaded page, how back steps through the WebView history, the analytics event and
 * the commerce form. pay fills and confirms that form and reads the outcome back as the last URL
 * the WebView loaded. openNews must run before exec or pay, because it sets the shared activity
 * and webView fields they use.
 */
package com.cyretra.essenzaapp;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cyretra.essenzaapp.data.state.ModuleRepository;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.views.CommerceTransactionFragment;
import com.cyretra.essenzaapp.views.CordovaModuleFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import edu.ua.membership.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(EssenzaTestRunner.class)
public class ModuleTest {
    /**
     * Both fields stay null until openNews (or a direct launch) sets them, and exec dereferences
     * webView.
     */
    private MainActivity activity;
    private CordovaWebViewImpl webView;

    /** Launches the app and taps the "News" tile. */
    private ShadowWebView openNews() {
        activity = AppHarness.launch();
        GridView grid = (GridView) activity.findViewById(R.id.home_module_grid);
        // The grid gets its adapter only once the home screen has been filled, so clicking earlier
        // would find no item at position 0.
        AppHarness.waitFor(() -> grid.getAdapter() != null);
        // Position 0 is the tile whose name the analytics test expects to be "News" and whose page
        // is runnable 7.
        grid.performItemClick(null, 0, 0);
        // The module fragment creates the Cordova WebView itself, so it is found by walking the
        // window's view tree rather than by id.
        webView = AppHarness.findCordovaWebView(activity.getWindow().getDecorView());
        return shadowOf((SystemWebView) webView.getView());
    }

    private void exec(String action, String args) {
        // The callback id "Essenza123" is what a module's bridge would pass; these tests never
        // read the callback and check only side effects.
        webView.getPluginManager().exec("Essenza", action, "Essenza123", args);
    }

    /** Fills the card form, confirms and returns the statement the result reached the module with. */
    private String pay(ShadowWebView view, String zip) {
        // An amount of 12.5 is what the form later shows as "$12.50".
        exec("beginCommerceTransaction", "[{\"amount\": 12.5}]");
        View form = FragmentUtility.getCommerceTransactionFragment().getView();
        // Values pair with fields by index; only the zip varies, so "35401" gets the backend's
        // normal answer and "" leaves a card field empty.
        String[] values = {"4111111111111111", "12", "2030", "123", zip};
        int[] fields = {R.id.txtCreditCard, R.id.txtMonth, R.id.txtYear, R.id.txtCvc, R.id.txtZip};
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(values[i]);
        form.findViewById(R.id.confirm_commerce_transaction_button).performClick();
        // The form closes only after the backend has answered, so this wait also covers the
        // network round trip.
        AppHarness.waitFor(() -> FragmentUtility.getCommerceTransactionFragment() == null);
        assertTrue(FragmentUtility.isModuleFragment());
        // The result reaches the module as a javascript: URL loaded into the WebView, so the last
        // loaded URL is the statement itself.
        return view.getLastLoadedUrl();
    }

    @Test
    public void aTileOpensItsModuleAndBackWalksItsHistoryBeforeLeaving() {
        ShadowWebView view = openNews();
        // The tile loads index.html from the runnable folder of module 7 as a file URL.
        assertEquals("file:///" + ModuleRepository.getRunnablePath(7) + "/index.html", view.getLastLoadedUrl());
        View screen = FragmentUtility.getModuleFragment().getView();
        // Once the page is loaded the spinner is hidden and the WebView placeholder is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.module_loading).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.moduleWebViewPlaceholder).getVisibility());

        // The WebView keeps the pages the module went through.
        view.pushEntryToHistory(view.getLastLoadedUrl());
        view.pushEntryToHistory("file:///page2.html");
        // With two history entries the first back goes back inside the WebView, counted once by
        // goBack, and the module stays open.
        activity.onBackPressed();
        assertEquals(1, view.getGoBackInvocations());
        assertTrue(FragmentUtility.isModuleFragment());
        // With no history left to walk, the next back leaves the module for the home screen.
        activity.onBackPressed();
        assertTrue(FragmentUtility.isHomeFragment());
    }

    @Test
    public void aModuleThePayloadLacksKeepsItsSpinnerAndLeavesCleanly() {
        activity = AppHarness.launch();
        // Module id 4242 is not in the payload, so there is nothing to load and the spinner stays
        // up.
        CordovaModuleFragment missing = CordovaModuleFragment.newInstance(4242, false);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, missing).commitNow();
        assertEquals(View.VISIBLE, missing.getView().findViewById(R.id.module_loading).getVisibility());
        // Removing the fragment must tear it down without a load ever having finished, and its
        // view is released.
        activity.getSupportFragmentManager().beginTransaction().remove(missing).commitNow();
        assertNull(missing.getView());
    }

    @Test
    public void partnerModuleNameTracksTheTileName() {
        openNews();
        exec("partnerModuleName", "[]");
        // The tile name is logged as a select_content event; index 0 is the first event logged in
        // this test.
        Pair<String, Bundle> event = FirebaseAnalytics.getLoggedEvents().get(0);
        assertEquals("select_content", event.first);
        assertEquals("News", event.second.getString("item_name"));
    }

    @Test
    public void commerceFormShowsTheAmountAndTheBackendsAnswerReachesTheModule() {
        ShadowWebView view = openNews();
        exec("beginCommerceTransaction", "[{\"amount\": 12.5}]");
        View form = FragmentUtility.getCommerceTransactionFragment().getView();
        assertEquals("$12.50", ((TextView) form.findViewById(R.id.commerce_payment_amount_label)).getText().toString());
        // Back cancels the form and returns to the module.
        activity.onBackPressed();
        assertNull(FragmentUtility.getCommerceTransactionFragment());
        // Cancelling still reports back to the module, with "Cancelled" as the message.
        assertTrue(view.getLastLoadedUrl().contains("\"Message\":\"Cancelled\""));

        // Without approvePayments the backend declines the card, and the result is fired as the
        // essenzaCommerceTransaction document event.
        String declined = pay(view, "35401");
        assertTrue(declined, declined.startsWith("javascript:cordova.fireDocumentEvent('essenzaCommerceTransaction', "));
        assertTrue(declined, declined.contains("{\"Success\":false,\"Message\":\"Declined\"}"));
        // After this the backend approves, and the approved statement also carries a
        // TransactionId.
        AppHarness.backend.approvePayments(true);
        assertTrue(pay(view, "35401").contains("{\"Success\":true,\"Message\":\"Approved\",\"TransactionId\":"));
    }

    @Test
    public void commerceErrorsGiveTheGenericResultOrNoForm() {
        ShadowWebView view = openNews();
        AppHarness.backend.approvePayments(true);
        // The backend refuses a missing card field (400).
        assertTrue(pay(view, "").contains("{\"Success\":false,\"Message\":\"There was an error processing your payment. Please try again.\"}"));
        // A null argument gives no amount, so no form is opened.
        exec("beginCommerceTransaction", "[null]");
        assertNull(FragmentUtility.getCommerceTransactionFragment());
    }
}
