/*
 * Holds the app's current payload in a lazily created singleton. Startup parses a bundled asset
 * into both the payload and a default copy, then a background task swaps in the stored payload,
 * and back on the main thread the result is checked and either announced or refetched from the
 * server. Network replies come back through inner listener classes that update the payload, write
 * it to preferences and post EventBus events. The isLoading and isRefreshingDevice flags keep
 * requests from overlapping. initialize must supply a context before start, because start builds
 * the Volley queue and reads the asset from it.
 */
package com.cyretra.essenzaapp.data.state;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.models.core.DeviceAddRemoveRolesModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.events.device.AppStateChangeEvent;
import com.cyretra.essenzaapp.events.device.DeviceUpdatedEvent;
import com.cyretra.essenzaapp.events.payload.HomeRefreshEvent;
import com.cyretra.essenzaapp.events.payload.LoginSuccessEvent;
import com.cyretra.essenzaapp.events.payload.PayloadErrorEvent;
import com.cyretra.essenzaapp.events.payload.PayloadLoadedEvent;
import com.cyretra.essenzaapp.events.payload.SandboxErrorEvent;
import com.cyretra.essenzaapp.requests.DeviceFetchRequest;
import com.cyretra.essenzaapp.requests.DeviceRefreshRequest;
import com.cyretra.essenzaapp.requests.DeviceRolesRequest;
import com.cyretra.essenzaapp.requests.NotificationCountRequest;
import com.cyretra.essenzaapp.requests.PartnerClientRequest;
import com.cyretra.essenzaapp.requests.SandboxLoginRequest;
import com.cyretra.essenzaapp.util.CrashReporter;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.FilesDownloadUtility;
import com.cyretra.essenzaapp.util.Preferences;
import com.cyretra.essenzaapp.util.SystemAssetFileUtility;

import java.util.List;

import de.greenrobot.event.EventBus;
import org.joda.time.DateTime;

public class PayloadRepository {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PayloadRepository instance = null;

    private static PayloadRepository getInstance() {
        if (instance == null) {
            synchronized (PayloadRepository.class) {
                if (instance == null) {
                    instance = new PayloadRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The first context wins; later calls are ignored.
     */
    public static void initialize(Context c) {
        if (getInstance().context != null) {
            return;
        }
        getInstance().context = c;
    }

    public static void start() {
        getInstance().initializeOnce();
    }

    private boolean initialized;

    /**
     * The flag is set before any work, so repeated start calls do nothing; isLoading is set so
     * fetches and sandbox logins skip until the cache check finishes.
     */
    private void initializeOnce() {
        if (initialized)
            return;

        initialized = true;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        isLoading = true;
        loadPayloads();
    }

    private MobileAppPayload defaultPayload;
    private MobileAppPayload payload;
    private boolean isRefreshingDevice;
    private boolean hasError;
    private Context context;
    private RequestQueue requestQueue;
    private boolean isLoading;

    public static void cancelPendingRequests() { getInstance().requestQueue.stop(); }
    /**
     * False while a load is in flight or after a failed load, even when a payload object is
     * present.
     */
    public static boolean hasPayload() { return getInstance().payload != null && !getInstance().isLoading && !getInstance().hasError; }
    public static boolean hasPayloadError() { return getInstance().hasError; }
    public static boolean isDeviceRefreshing() { return getInstance().isRefreshingDevice; }

    public static boolean isPartnerClientChanged() {
        // True only when a usable payload's partner client id differs from the one in the bundled
        // asset.
        return hasPayload() && getDefaultPayload() != null && getDefaultPayload().getPartnerClient().getID() !=
                getPayload().getPartnerClient().getID();
    }

    public static MobileAppPayload getPayload() { return getInstance().payload; }
    /**
     * Lazily reparses the asset; loadInitialPayload also overwrites payload, so this call replaces
     * the current payload with the bundled one whenever defaultPayload is null.
     */
    public static MobileAppPayload getDefaultPayload() { if (getInstance().defaultPayload == null) getInstance().loadInitialPayload(); return getInstance().defaultPayload; }
    public static MobileAppPayload loadPayloadFromPrefs() {
        return MobileAppPayload.GetFromJsonString(Preferences.getString("Payload_Key"));
    }
    public static String loadUniqueIdFromPrefs() {
        return Preferences.getString("EssenzaUniqueId_Key");
    }


    public static void fetchPayloadIfIdle() {
        PayloadRepository instance = getInstance();
        // Skips while any load or sandbox login is running; otherwise it requests by the current
        // partner client id.
        if (instance.isLoading) return;
        instance.requestPayloadFromServer();
    }

    /**
     * refreshes payload if it is stale and ready
     */
    public static void refreshPayloadIfStale() {
        PayloadRepository instance = getInstance();
        // Does nothing until a payload is loaded without error.
        if (!hasPayload()) {
            return;
        }
        if (instance.payload.isStale()) {
            DebugLog.logDebug("PayloadRespository", "In refreshPayloadIfStale - payload is stale! Refreshing now...");
            fetchPayloadIfIdle();
        } else {
            // A fresh payload skips the network: settings are revalidated and a HomeRefreshEvent
            // is posted.
            instance.postPayloadRefreshedEvent();
        }
    }

    public static void loginToSandbox(String sandboxCode) {
        PayloadRepository instance = getInstance();
        if (instance.isLoading) return;
        instance.isLoading = true;
        // LoginSuccessEvent is posted before the code is checked, so an empty code produces it and
        // then a SandboxErrorEvent.
        instance.postSandboxStartedEvent();
        if (sandboxCode == null || sandboxCode.isEmpty()) {
            // Loading is cleared before the error is posted so a retry is not blocked.
            instance.isLoading = false;
            instance.postPayloadErrorEvent(new SandboxErrorEvent("Sandbox code empty", null));
            return;
        }
        instance.requestPayloadWithCode(sandboxCode);
    }

    public static void reloadPayload() {
        getInstance().reloadPayloadAfterClear();
    }

    public static void refreshDeviceInfo() {
        PayloadRepository instance = getInstance();
        // Device calls need a usable payload for its device id and allow only one device request
        // at a time.
        if (!hasPayload() || instance.isRefreshingDevice) return;
        instance.requestDeviceRefresh();
    }

    public static void updateDeviceRoles(List<String> add, List<String> remove, Runnable callback) {
        PayloadRepository instance = getInstance();
        if (!hasPayload() || instance.isRefreshingDevice) return;
        instance.requestDeviceRoleUpdate(add, remove, callback);
    }

    public static void refreshDevice(Runnable callback) {
        PayloadRepository instance = getInstance();
        if (!hasPayload() || instance.isRefreshingDevice) return;
        instance.requestDeviceRefreshThen(callback);
    }

    public static void updateUnreadCount(int unreadCount) {
        PayloadRepository instance = getInstance();
        if (!hasPayload() || instance.isRefreshingDevice) return;
        // The local count is saved before the server call, and the request has no listener, so a
        // failed request leaves the local value as is.
        instance.payload.getDevice().setUnreadNotificationCount(unreadCount);
        instance.savePayload();
        instance.requestUnreadCountUpdate(unreadCount);
    }

    public static void updateNotificationToken(String newToken) {
        PayloadRepository instance = getInstance();
        if (!hasPayload() || instance.isRefreshingDevice) return;
        // The token is only stored locally; no request is sent.
        instance.payload.getDevice().setNotificationDeviceToken(newToken);
        instance.savePayload();
    }

    private class PayloadRequestListener implements Response.ErrorListener, Response.Listener<MobileAppPayload> {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            DebugLog.logErrorWithThrowable("PayloadRequestListener", "Error getting payload. Message: " + volleyError.getMessage(), volleyError.getCause());
            CrashReporter.logMessage("Error getting payload.");

            // Setting hasError makes hasPayload false until a later successful load clears it.
            hasError = true;
            isLoading = false;
            postPayloadErrorEvent(new PayloadErrorEvent(volleyError.getMessage(), volleyError.getCause()));
        }

        @Override
        public void onResponse(MobileAppPayload response) {
            // Stamps the refresh time before saving, so the stored copy carries when it was
            // fetched.
            response.setDateRefreshed(new DateTime());
            payload = response;
            savePayload();
            saveUniqueId();
            // postPayloadLoadedEvent is what clears isLoading and hasError on success.
            postPayloadLoadedEvent();
        }
    }

    /**
     * Inherits the success path; its error path leaves hasError unset, so a failed sandbox login
     * keeps the previous payload usable.
     */
    private class SandboxPayloadListener extends PayloadRequestListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            DebugLog.logErrorWithThrowable("SandboxAppLoginPayloadRequestListener", "Error getting sandbox login payload. Message: " + volleyError.getMessage(), volleyError.getCause());
            CrashReporter.logMessage("Error getting sandbox login payload.");

            isLoading = false;
            postPayloadErrorEvent(new SandboxErrorEvent(volleyError.getMessage(), volleyError.getCause()));
        }
    }

    /**
     * Shared by device fetch, role update and refresh requests; the callback, when given, runs
     * only after a successful update.
     */
    private class DeviceRefreshListener implements Response.ErrorListener, Response.Listener<Device> {

        Runnable callback;

        private DeviceRefreshListener(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Clears the flag first so the next device request is allowed even after a failure.
            isRefreshingDevice = false;
            postDeviceErrorEvent();

            DebugLog.logErrorWithThrowable("DeviceRefreshRequestListener", "Error calling device api. Message: " + volleyError.getMessage(), volleyError.getCause());
            CrashReporter.logMessage("Error in DeviceRefreshRequestListener");
        }

        @Override
        public void onResponse(Device response) {
            isRefreshingDevice = false;

            // Drops the device if a payload load started meanwhile, because that load would
            // replace the payload anyway.
            if (isLoading || payload == null) {
                postDeviceErrorEvent();
                DebugLog.logError("DeviceRefreshRequestListener", "Error after successful device refresh: payload is not ready! Might be refreshing payload currently?");
                return;
            }

            payload.setDevice(response);
            savePayload();
            saveUniqueId();
            postDeviceUpdatedEvent();

            if (callback != null) {
                callback.run();
            }
        }
    }

    private void loadPayloads() {
        // Parsing the asset first sets payload and defaultPayload before the background read can
        // replace or clear payload.
        loadInitialPayload();
        verifyCacheAsync();
    }

    private void verifyCacheAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Replaces payload with the stored one off the main thread; with nothing stored the
                // bundled one stays.
                loadPayloadFromStorage();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the background read, so events are posted from
                // there.
                verifyCachedPayload();
            }
        }.execute();
    }

    private void loadInitialPayload() {
        String initialPayloadJson = SystemAssetFileUtility.readAssetAsString(context,"initialPayload.json");
        // Parsed twice so payload and defaultPayload are separate objects and changes such as
        // setDevice leave the default untouched.
        payload = MobileAppPayload.GetFromJsonString(initialPayloadJson);
        defaultPayload = MobileAppPayload.GetFromJsonString(initialPayloadJson);
    }
    private void loadPayloadFromStorage() {
        MobileAppPayload stored = MobileAppPayload.GetFromJsonString(Preferences.getString("Payload_Key"));
        // With nothing stored, the bundled payload stays in place.
        if (stored != null) payload = stored;
        // A payload whose first module lacks a package name is discarded; the null payload then
        // fails validation and forces a server fetch, and this applies to the bundled payload too.
        if (payload != null && payload.getPartnerClient() != null && payload.getPartnerClient().getModules() != null && payload.getPartnerClient().getModules().size() > 0) {
            PartnerClientModule m = payload.getPartnerClient().getModules().get(0);
            if (m == null || m.getPackageName() == null || m.getPackageName().isEmpty()) {
                payload = null;
            }
        }
    }

    private void requestPayloadFromServer() {
        requestPayloadWithCode(null);
    }

    private void requestPayloadWithCode(String sandboxCode) {
        isLoading = true;

        if (payload == null) {
            // Falls back to the default so a partner client id is available for the request.
            payload = defaultPayload;
        }

        if (sandboxCode == null || sandboxCode.isEmpty()) {
            PayloadRequestListener listener = new PayloadRequestListener();
            requestQueue.add(new PartnerClientRequest(payload.getPartnerClient().getID(), listener, listener, context));
        }
        else {
            SandboxPayloadListener listener = new SandboxPayloadListener();
            requestQueue.add(new SandboxLoginRequest(sandboxCode, listener, listener, context));
        }

    }

    private void requestDeviceRefresh() {
        isRefreshingDevice = true;
        DeviceRefreshListener listener = new DeviceRefreshListener(null);
        requestQueue.add(new DeviceFetchRequest(listener, listener, payload.getDevice().getEssenzaUniqueId()));
    }

    private void requestDeviceRoleUpdate(List<String> add, List<String> remove, Runnable callback) {
        isRefreshingDevice = true;
        DeviceAddRemoveRolesModel model = new DeviceAddRemoveRolesModel();
        model.setAddRoles(add);
        model.setRemoveRoles(remove);
        model.setEssenzaUniqueId(payload.getDevice().getEssenzaUniqueId());
        model.setUpdateNotificationChannels(true);
        DeviceRefreshListener listener = new DeviceRefreshListener(callback);
        requestQueue.add(new DeviceRolesRequest(model, listener, listener));
    }

    private void requestDeviceRefreshThen(Runnable callback) {
        isRefreshingDevice = true;
        DeviceRefreshListener listener = new DeviceRefreshListener(callback);
        requestQueue.add(new DeviceRefreshRequest(payload.getDevice().getEssenzaUniqueId(), listener, listener));
    }

    private void requestUnreadCountUpdate(int unreadCount) {
        requestQueue.add(new NotificationCountRequest(payload.getDevice().getEssenzaUniqueId(), unreadCount));
    }

    private void verifyCachedPayload() {
        // The back-compat check may null the payload, which then fails validation and sends the
        // flow to the server.
        verifyPayloadLoadedFromCacheBackCompat();
        if (isCachedPayloadValid()) {
            DebugLog.logVerbose("PayloadRespository", "In verifyPayloadLoadedFromCache, cache was valid! Calling postPayloadLoadedEvent.");
            postPayloadLoadedEvent();

        } else {
            DebugLog.logVerbose("PayloadRespository", "In verifyPayloadLoadedFromCache, cache was not valid or was stale, loading data from disk, then api.");
            requestPayloadFromServer();
        }
    }

    private void verifyPayloadLoadedFromCacheBackCompat() {
        if (payload == null) {
            return;
        }
        // A stored payload missing app settings, the API key or the phone secret is treated as
        // unusable.
        if (payload.getAppSettings() == null ||
                payload.getPartnerClient().getAPIKey() == null ||
                payload.getPartnerClient().getAPIKey().isEmpty() ||
                payload.getPartnerClient().getAPIPhoneSecret() == null ||
                payload.getPartnerClient().getAPIPhoneSecret().isEmpty()) {
            DebugLog.logDebug("PayloadRespository", "verifyPayloadLoadedFromCacheBackCompat found an issue with the payload for back compat reasons, nulling the payload!");
            payload = null;
        }
    }

    private void reloadPayloadAfterClear() {
        // Skips while loading; otherwise loading is marked at once, so a second call skips too,
        // and client files are deleted before the payload is cleared and refetched.
        if (isLoading) {
            return;
        }
        isLoading = true;
        FilesDownloadUtility.deleteClientFilesInBackground(context, new Runnable() {
            @Override
            public void run() {
                // Clearing the payload makes requestPayloadWithCode fall back to the default
                // partner client id.
                payload = null;
                requestPayloadFromServer();
            }
        });
    }

    private boolean isCachedPayloadValid() {
        // Valid only when present, not stale by its own check, and carrying both a partner client
        // and a device.
        return payload != null && !payload.isStale() && payload.getPartnerClient() != null && payload.getDevice() != null;
    }

    private void postPayloadLoadedEvent() {
        // Flags are cleared before posting, so subscribers already see hasPayload as true.
        isLoading = false;
        hasError = false;
        EventBus.getDefault().post(new PayloadLoadedEvent());
        // If validation throws, the HomeRefreshEvent is not posted, though PayloadLoadedEvent
        // already was.
        postPayloadRefreshedEvent();
    }

    private void postPayloadRefreshedEvent() {
        validatePayloadSettings();
        EventBus.getDefault().post(new HomeRefreshEvent());
    }

    private void postSandboxStartedEvent() {
        EventBus.getDefault().post(new LoginSuccessEvent());
    }
    private void postDeviceUpdatedEvent() {
        EventBus.getDefault().post(new DeviceUpdatedEvent());
    }

    private void postDeviceErrorEvent() {
        EventBus.getDefault().post(new AppStateChangeEvent());
    }

    private void postPayloadErrorEvent(PayloadErrorEvent error) {
        EventBus.getDefault().post(error);
    }

    private void savePayload() {
        // Assumes payload is non-null; every caller either guards with hasPayload or has just set
        // it.
        Preferences.putString("Payload_Key", payload.toJsonString());
    }

    private void saveUniqueId() {
        if (payload != null && payload.getDevice() != null)
        // setting device id after fetch
            Preferences.putString("EssenzaUniqueId_Key", payload.getDevice().getEssenzaUniqueId().toString());
    }

    /**
     * The share text is always required, and a merchant id requires the encryption key and button
     * text; a merchant id with an empty button text, for example, throws RuntimeException.
     */
    private void validatePayloadSettings() {
        String braintreeMerchantId = payload.getAppSettings().getBraintreeMerchantId();
        if (braintreeMerchantId != null && !braintreeMerchantId.isEmpty()) {
            String braintreeClientSideEncryptionKey = payload.getAppSettings().getBraintreeClientSideEncryptionKey();
            String defaultCommerceButtonText = payload.getAppSettings().getDefaultCommerceButtonText();
            if (braintreeClientSideEncryptionKey == null || braintreeClientSideEncryptionKey.isEmpty() || defaultCommerceButtonText == null || defaultCommerceButtonText.isEmpty()) {
                throw new RuntimeException(String.format("Braintree merchant id is populated but missing other braintree keys: csEncKey: %s, buttonText: %s", braintreeClientSideEncryptionKey, defaultCommerceButtonText));
            }
        }
        String defaultShareText = payload.getAppSettings().getDefaultShareText();
        if (defaultShareText == null || defaultShareText.isEmpty()) {
            throw new RuntimeException("Payload DefaultShareText is null or empty.");
        }

    }
}
