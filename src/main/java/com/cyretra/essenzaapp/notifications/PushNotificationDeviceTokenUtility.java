/*
 * Keeps the server's record of this device's push token in step with the latest token from the
 * messaging service. A new token is first stored in preferences. sendTokenIfChanged then compares
 * it with the token in the cached payload, and only if they differ does sendTokenToServer post it
 * with Volley and block for up to ten seconds for the reply. Each SyncEvent runs the same check
 * again, so a token that could not be sent earlier goes out on a later sync. init must run once
 * with a Context before any send, because the request queue is built from it.
 */
package com.cyretra.essenzaapp.notifications;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.events.sync.SyncEvent;
import com.cyretra.essenzaapp.requests.DeviceTokenRequest;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.Preferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import de.greenrobot.event.EventBus;

public class PushNotificationDeviceTokenUtility {

    private static final String LOG_TAG = "PushNotificationDeviceTokenUtility";
    /**
     * The field is volatile so the double-checked lock in getInstance hands a fully built instance
     * to other threads.
     */
    private static volatile PushNotificationDeviceTokenUtility instance;

    /**
     * True for the length of one request and cleared in the finally block of sendTokenToServer.
     */
    private boolean sending;
    private Context context;

    public static PushNotificationDeviceTokenUtility getInstance() {
        if (PushNotificationDeviceTokenUtility.instance == null) {
            synchronized (PushNotificationDeviceTokenUtility.class) {
                if (PushNotificationDeviceTokenUtility.instance == null) {
                    PushNotificationDeviceTokenUtility.instance = new PushNotificationDeviceTokenUtility();
                }
            }
        }
        return PushNotificationDeviceTokenUtility.instance;
    }

    public static void init(Context context){
        // Only the first Context is kept, and later calls return here so the instance is never
        // registered with EventBus twice.
        if (getInstance().context != null) {
            return;
        }

        getInstance().context = context;

        EventBus.getDefault().register(getInstance());
    }

    public static void unregister(){
        EventBus.getDefault().unregister(getInstance());
    }

    /**
     * EventBus calls onEventAsync on a background thread, so the blocking network wait in
     * sendTokenToServer does not run on the main thread.
     */
    public void onEventAsync(SyncEvent event) {
        sendTokenIfChanged();
    }

    public void onDeviceTokenUpdate(String token){
        if (token == null || token.isEmpty()){
            DebugLog.logError(LOG_TAG, "Null or empty token passed to onDeviceTokenUpdate somehow.");
            return;
        }
        // The token is stored before any check, so it survives an early return and is tried again
        // on the next sync.
        saveLatestToken(token);
        sendTokenIfChanged();
    }

    /**
     * Checks run cheapest first. Each early return leaves the stored token in place for a later
     * attempt. One thread at a time, so a sync and a token update never both send.
     */
    private synchronized void sendTokenIfChanged() {
        if (sending) {
            return;
        }
        if (!PayloadRepository.hasPayload()) {
            return;
        }

        String latestToken = getLatestToken();

        if (latestToken == null || latestToken.isEmpty()) {
            return;
        }

        // Logged as sandbox mode. The device record is not updated while PayloadRepository reports
        // the partner client as changed.
        if (PayloadRepository.isPartnerClientChanged()) {
            DebugLog.logVerbose(LOG_TAG, "Skipping setting device token while in sandbox mode.");
            return;
        }

        String currentDeviceToken = PayloadRepository.getPayload().getDevice().getNotificationDeviceToken();
        if (currentDeviceToken != null && currentDeviceToken.equals(latestToken)) {
            // latest token and the token that we already know about are the same
            return;
        }

        sendTokenToServer();
    }

    private void sendTokenToServer(){
        sending = true;
        String euid = PayloadRepository.loadUniqueIdFromPrefs();
        String latestDeviceToken = getLatestToken();

        // A fresh queue is built for each send and stopped in the finally block, so its threads do
        // not outlive the request.
        RequestQueue queue = Volley.newRequestQueue(context);

        DebugLog.logVerbose(LOG_TAG, String.format("About to sendDeviceTokenToServer, latestDeviceToken: %s, euid: %s", latestDeviceToken, euid));

        RequestFuture<Device> future = RequestFuture.newFuture();
        DeviceTokenRequest request = new DeviceTokenRequest(euid, latestDeviceToken, future, future);
        queue.add(request);
        try {
            // Blocks the calling thread for at most 10 seconds. A timeout, an interruption or a
            // failed request all land in the catch below.
            Device response = future.get(10, TimeUnit.SECONDS);

            if (response == null || response.getNotificationDeviceToken() == null || response.getNotificationDeviceToken().isEmpty()) {
                DebugLog.logError(LOG_TAG, "Device returned from api, or the device token in it, is empty.");
                return;
            }

            // The echoed token is compared ignoring case. A mismatch leaves the payload unchanged,
            // so the next check sends the token again.
            if (!response.getNotificationDeviceToken().equalsIgnoreCase(latestDeviceToken)) {
                DebugLog.logError(LOG_TAG, String.format("Device returned from api has a different token than the one we sent! From api: %s, and our latest: %s", response.getNotificationDeviceToken(), latestDeviceToken));
                return;
            }

            DebugLog.logDebug(LOG_TAG, "Successfully finished sending device token to api.");

            // Writing the token into the payload makes later calls to sendTokenIfChanged return
            // early for this token.
            PayloadRepository.updateNotificationToken(latestDeviceToken);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "Exception thrown while waiting for device token request. Message: " + ex.getMessage(), ex);
        } finally {
            sending = false;
            queue.stop();
        }
    }

    private String getLatestToken(){
        // Uses the same key as saveLatestToken: the log tag followed by ".latestDeviceToken".
        return Preferences.getString(LOG_TAG + ".latestDeviceToken");
    }

    private void saveLatestToken(String token){
        Preferences.putString(LOG_TAG + ".latestDeviceToken", token);
    }
}
