/*
 * Tests PayloadRepository, which keeps the app's MobileAppPayload: the bundled default at start,
 * the server's payload cached in Preferences under "Payload_Key", sandbox logins that swap the
 * partner client, device changes sent to the harness backend, and checks on AppSettings. Events
 * records what EventBus posts so that the tests can compare order and counts. restart rewrites the
 * cache and rebuilds the repository's singleton by reflection to act like a cold start. Tests that
 * subscribe leave their Events registered on the default bus.
 */
package com.cyretra.essenzaapp;

import com.cyretra.essenzaapp.data.models.core.AppSettings;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.events.payload.LoginSuccessEvent;
import com.cyretra.essenzaapp.events.payload.PayloadErrorEvent;
import com.cyretra.essenzaapp.events.payload.PayloadLoadedEvent;
import com.cyretra.essenzaapp.events.payload.SandboxErrorEvent;
import com.cyretra.essenzaapp.util.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(EssenzaTestRunner.class)
public class PayloadRepositoryTest {
    /** Records the events the app posts, in order. */
    public static class Events {
        /**
         * Every posted event lands here in post order, because the handler takes Object and so
         * matches each type.
         */
        public final List<Object> got = new ArrayList<>();

        /**
         * EventBus finds this handler by its onEvent name prefix, and the MainThread variant
         * delivers on the main looper, which is why tests wait for counts instead of reading them
         * at once.
         */
        public void onEventMainThread(Object event) { got.add(event); }

        /**
         * Gives the index of the first event of the type, or -1, so the test can show that
         * LoginSuccessEvent came before PayloadLoadedEvent.
         */
        int first(Class<?> type) {
            for (int i = 0; i < got.size(); i++) if (type.isInstance(got.get(i))) return i;
            return -1;
        }

        int count(Class<?> type) {
            int n = 0;
            for (Object e : got) if (type.isInstance(e)) n++;
            return n;
        }
    }

    static Events subscribe() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        return events;
    }

    /** Stores the cached payload and starts PayloadRepository again, as the app's next start does. */
    static void restart(MobileAppPayload cached) throws Exception {
        // The payload is written where loadPayloadFromPrefs reads it, so the new instance starts
        // from this cache.
        Preferences.putString("Payload_Key", cached.toJsonString());
        // Cancelling first stops an answer meant for the old instance from landing after the
        // reset.
        PayloadRepository.cancelPendingRequests();
        // Clearing the private static "instance" makes initialize build a new repository instead
        // of keeping the current one.
        Field instance = PayloadRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PayloadRepository.initialize(RuntimeEnvironment.getApplication());
        PayloadRepository.start();
        // Either outcome ends the wait: a wrong API key ends in a payload error, so waiting only
        // for hasPayload would never end.
        AppHarness.waitFor(() -> PayloadRepository.hasPayload() || PayloadRepository.hasPayloadError());
    }

    private static String partnerName() {
        return PayloadRepository.getPayload().getPartnerClient().getName();
    }

    private static JsonObject serverDevice() {
        // The backend stores devices by their EssenzaUniqueId, so the current payload's id finds
        // this device's record.
        return AppHarness.backend.getDevice(PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString());
    }

    /** Changes the current payload's AppSettings (names and values). */
    private static void settings(String... namesAndValues) {
        // Going through Gson's JsonObject sets any setting by its serialized name without setters;
        // for example ("A", "1", "B", "2") sets A to "1" and B to "2", so names and values must
        // come in pairs.
        JsonObject s = new Gson().toJsonTree(PayloadRepository.getPayload().getAppSettings()).getAsJsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) s.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        // The new settings replace those on the live payload, so the next refreshPayloadIfStale
        // checks them.
        PayloadRepository.getPayload().setAppSettings(new Gson().fromJson(s, AppSettings.class));
    }

    @Test
    public void bundledPayloadAtOnceThenTheServersOneCached() {
        // The application has started and the server has not answered yet.
        assertEquals(PayloadRepository.getDefaultPayload().toJsonString(), PayloadRepository.getPayload().toJsonString());

        AppHarness.launch();
        MobileAppPayload payload = PayloadRepository.getPayload();
        // After launch the server's payload is in place, which shows in its file server URL, and
        // the server knows the device.
        assertEquals(AppHarness.backend.getFileServerUrl(), payload.getFileServerUrl());
        assertNotNull(serverDevice());
        // The server's payload has also been cached, with the same device id and file server URL.
        MobileAppPayload cached = PayloadRepository.loadPayloadFromPrefs();
        assertEquals(payload.getDevice().getEssenzaUniqueId(), cached.getDevice().getEssenzaUniqueId());
        assertEquals(payload.getFileServerUrl(), cached.getFileServerUrl());
    }

    @Test
    public void sandboxCodeSwapsThePartnerClientAndReloadGoesBack() {
        EssenzaApplication app = AppHarness.launch().getEssenzaApplication();
        Events events = subscribe();

        PayloadRepository.loginToSandbox("SANDBOX2");
        AppHarness.waitFor(PayloadRepository::hasPayload);
        int login = events.first(LoginSuccessEvent.class);
        // The login event must be posted, and must come before the payload-loaded event.
        assertTrue(login >= 0 && login < events.first(PayloadLoadedEvent.class));
        // The sandbox code loads partner client 2 instead of the app's own client 1.
        assertEquals(2, PayloadRepository.getPayload().getPartnerClient().getID());
        assertTrue(PayloadRepository.isPartnerClientChanged());
        // Waiting for the application to be ready keeps the reload from overlapping the sandbox
        // load.
        AppHarness.waitFor(app::isPayloadReady);

        PayloadRepository.reloadPayload();
        // Reloading returns to partner client 1 and clears the changed flag.
        AppHarness.waitFor(() -> PayloadRepository.hasPayload() && PayloadRepository.getPayload().getPartnerClient().getID() == 1);
        assertFalse(PayloadRepository.isPartnerClientChanged());
        AppHarness.waitFor(app::isPayloadReady);
    }

    @Test
    public void emptyAndUnknownSandboxCodesEndInSandboxErrors() {
        AppHarness.launch();
        Events events = subscribe();

        PayloadRepository.loginToSandbox("");
        // An empty code fails at once, so the count is 1 without waiting; an unknown code needs
        // the server's answer, hence the wait for 2.
        assertEquals(1, events.count(SandboxErrorEvent.class));
        PayloadRepository.loginToSandbox("NOSUCHCODE");
        AppHarness.waitFor(() -> events.count(SandboxErrorEvent.class) == 2);
        // The partner client's payload stays ready.
        assertTrue(PayloadRepository.hasPayload());
        assertEquals(1, PayloadRepository.getPayload().getPartnerClient().getID());
    }

    @Test
    public void deviceRolesRefreshAndUnreadCountGoToTheServer() {
        AppHarness.launch();
        AtomicInteger callbacks = new AtomicInteger();

        // Each finished call increments the counter, so the count shows which of the calls has
        // completed.
        PayloadRepository.updateDeviceRoles(List.of("Tester"), List.of("Everyone"), callbacks::incrementAndGet);
        AppHarness.waitFor(() -> callbacks.get() == 1);
        // Both the server and the local device end with "Tester" as their whole roles string.
        assertEquals("Tester", serverDevice().get("Roles").getAsString());
        assertEquals("Tester", PayloadRepository.getPayload().getDevice().getRoles());

        // The timestamp is read before the refresh so that a changed value proves the refresh
        // reached the server.
        String refreshed = serverDevice().get("LastRefreshed").getAsString();
        PayloadRepository.refreshDevice(callbacks::incrementAndGet);
        AppHarness.waitFor(() -> callbacks.get() == 2);
        assertFalse(refreshed.equals(serverDevice().get("LastRefreshed").getAsString()));

        // This call takes no callback, so the test polls the server until the count is 4.
        PayloadRepository.updateUnreadCount(4);
        AppHarness.waitFor(() -> serverDevice().get("UnreadNotificationCount").getAsInt() == 4);
    }

    @Test
    public void cachedPayloadIsKeptWhileFreshAndComplete() throws Exception {
        AppHarness.launch();
        MobileAppPayload cached = PayloadRepository.loadPayloadFromPrefs();
        // The name "Cached" tells a kept cache apart from the server's "Essenza Demo" payload.
        cached.getPartnerClient().setName("Cached");

        // A fresh and complete cache is used as it is.
        restart(cached);
        assertEquals("Cached", partnerName());

        // Over a day old: the server's payload replaces it.
        cached.setDateRefreshed(DateTime.now().minusDays(2));
        restart(cached);
        assertEquals("Essenza Demo", partnerName());

        // Fresh but without APIKey (back-compat): discarded, the server's comes.
        cached.setDateRefreshed(DateTime.now());
        cached.getPartnerClient().setAPIKey(null);
        restart(cached);
        assertEquals("Essenza Demo", partnerName());
    }

    @Test
    public void badPayloadSettingsThrowAndAWrongApiKeyIsAPayloadError() throws Exception {
        AppHarness.launch();
        Events events = subscribe();

        // Each settings change is followed by a refresh that must throw RuntimeException, until
        // the set is valid again.
        settings("BraintreeMerchantId", "merchant", "BraintreeClientSideEncryptionKey", "");
        assertThrows(RuntimeException.class, PayloadRepository::refreshPayloadIfStale);
        settings("BraintreeClientSideEncryptionKey", "cse-key", "DefaultCommerceButtonText", "");
        assertThrows(RuntimeException.class, PayloadRepository::refreshPayloadIfStale);
        settings("DefaultCommerceButtonText", "Pay");
        // With all three settings filled in, the refresh passes without throwing.
        PayloadRepository.refreshPayloadIfStale();
        settings("DefaultShareText", "");
        assertThrows(RuntimeException.class, PayloadRepository::refreshPayloadIfStale);

        MobileAppPayload cached = PayloadRepository.loadPayloadFromPrefs();
        // A wrong key on a stale cache forces a server request that fails.
        cached.getPartnerClient().setAPIKey("wrong-key");
        cached.setDateRefreshed(DateTime.now().minusDays(2));
        restart(cached);
        assertTrue(PayloadRepository.hasPayloadError());
        assertFalse(PayloadRepository.hasPayload());
        // The failure gives exactly one PayloadErrorEvent and no payload.
        assertEquals(1, events.count(PayloadErrorEvent.class));
    }
}
