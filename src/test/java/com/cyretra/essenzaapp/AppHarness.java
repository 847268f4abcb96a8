/*
 * Gives the tests one shared backend server, wipes the app's static state between tests, starts
 * MainActivity through Robolectric and polls the main looper until the app's asynchronous work
 * settles. resetBeforeApplication clears the listed classes and library registries, then points
 * EnvironmentConfig at the backend so the Application built next talks to it. Tests then call
 * launch and waitFor, and findCordovaWebView with popMessagesToJs lets them read what a module
 * screen's web view was sent.
 */
package com.cyretra.essenzaapp;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyretra.essenzaapp.config.EnvironmentConfig;
import com.cyretra.essenzaapp.stub.backend.BackendServer;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: one backend stand-in for the test JVM, the reset of the app's static state before
 * each test, launching MainActivity as Android does, and waiting for the app's background work.
 */
public class AppHarness {
    /**
     * Started on the first reset and kept for the rest of the JVM, so the records it collects pile
     * up across tests; each reset only turns payment approval off.
     */
    public static BackendServer backend;

    /**
     * Classes whose static fields are wiped by reflection before each test; static state in a
     * class not named here survives from one test into the next in the same sandbox.
     */
    private static final String[] STATEFUL_CLASSES = {
            "com.cyretra.essenzaapp.data.state.PayloadRepository",
            "com.cyretra.essenzaapp.data.state.ModuleRepository",
            "com.cyretra.essenzaapp.data.models.core.Installation",
            "com.cyretra.essenzaapp.location.GeofenceManager",
            "com.cyretra.essenzaapp.notifications.PushNotificationDeviceTokenUtility",
            "com.cyretra.essenzaapp.auth.AuthHelper",
            "com.cyretra.essenzaapp.util.AnalyticsTracker",
            "com.cyretra.essenzaapp.util.FragmentUtility",
            "com.cyretra.essenzaapp.util.ActionbarUtility",
            "com.cyretra.essenzaapp.util.Preferences",
            "com.cyretra.essenzaapp.util.DebugLog",
            "com.cyretra.essenzaapp.util.ColorUtility",
            "com.cyretra.essenzaapp.views.WebViewRegistry",
            "com.cyretra.essenzaapp.events.flags.TutorialReadyEvent",
            "com.cyretra.essenzaapp.CordovaDelegate",
            "com.google.firebase.iid.FirebaseInstanceId",
            "io.fabric.sdk.android.Fabric",
    };

    /** Called by EssenzaTestRunner before each test's Application is created. */
    public static void resetBeforeApplication() throws Exception {
        // Class.forName throws ClassNotFoundException for a misspelled entry, which makes every
        // test fail in setup.
        for (String name : STATEFUL_CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                // Final statics cannot be reassigned, so a final Map or Collection is emptied in
                // place; any other final value, such as a constant, is left as it is.
                if (Modifier.isFinal(field.getModifiers())) {
                    if (value instanceof Map) ((Map<?, ?>) value).clear();
                    if (value instanceof Collection) ((Collection<?>) value).clear();
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                }
            }
        }
        // EventBus keeps its default instance in a private static field; nulling it makes the next
        // getDefault build a new bus without earlier tests' subscribers, and clearCaches drops its
        // static caches.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        EventBus.clearCaches();
        // These calls empty the registrations and logs later tests read back, such as the
        // geofences and beacon subscriptions LocationTest checks.
        LocationServices.reset();
        Nearby.reset();
        Crashlytics.reset();
        FirebaseAnalytics.getLoggedEvents().clear();
        // The server is started only once; resetting approvePayments keeps one test's payment
        // setting out of the next, and apiBaseUrl is set here so the Application created next uses
        // this server.
        if (backend == null) {
            backend = BackendServer.start();
        }
        backend.approvePayments(false);
        EnvironmentConfig.apiBaseUrl = backend.getApiBaseUrl();
    }

    /** Runs the main looper until the condition holds (background threads and requests go on meanwhile). */
    public static void waitFor(Callable<Boolean> condition) {
        // Polls for up to 20000 ms: each pass runs every task queued on the main looper, checks
        // the condition, then sleeps 20 ms so background threads can progress; the deadline is
        // checked only after a failed check, so a condition already true never times out.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the app");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the manifest's launcher activity and waits until the payload and every module are ready. */
    public static MainActivity launch() {
        // setup drives create, start, resume and visible in order, as a real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Only the application's payload flag is polled here, so a test that needs the home grid
        // filled must wait again for its adapter.
        waitFor(() -> activity.getEssenzaApplication().isPayloadReady());
        return activity;
    }

    /** The Cordova web view shown inside a view tree (a module screen). */
    public static CordovaWebViewImpl findCordovaWebView(View view) {
        // Depth-first search: a SystemWebView answers with its Cordova wrapper, a ViewGroup's
        // children are searched in order and the first match wins, and any other view gives null.
        if (view instanceof SystemWebView) return (CordovaWebViewImpl) ((SystemWebView) view).getCordovaWebView();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CordovaWebViewImpl found = findCordovaWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What native code has queued for the module's JavaScript (plugin results and statements). */
    public static String popMessagesToJs(CordovaWebViewImpl webView) throws Exception {
        // nativeToJsMessageQueue is private in CordovaWebViewImpl, so it is read by reflection;
        // popAndEncode removes the queued messages and returns them encoded as one string.
        Field queue = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        Object messages = queue.get(webView);
        return (String) messages.getClass().getMethod("popAndEncode", boolean.class).invoke(messages, false);
    }
}
