package com.cyretra.essenzaapp.util;

import android.content.Context;

import com.cyretra.essenzaapp.api.NotificationOpenReportingRequest;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.state.PayloadRepository;

/**
 * Utility class for making API call to the backend
 * to report a mobile push notification open event.
 */

public class NotificationOpenReportingUtility {
    /**
     * This method makes an api call to the backend to report the notification open event.
     * The request runs asynchronously; its result is only logged.
     * @param notificationId notification id that is sent with the push notification
     * @param context application context from which this method will be called
     */
    public static void reportNotificationOpen(int notificationId, Context context){

        final String CLASS_DEBUG_TAG = "NotificationOpenReportingUtility";
        // Ids of zero or below are ignored, so only positive ids are reported.
        if (notificationId <= 0){
            return;
        }

        MobileAppPayload savedMobileAppPayloadObject = PayloadRepository.loadPayloadFromPrefs();
        String savedUniqueId = PayloadRepository.loadUniqueIdFromPrefs();
        // The request needs the saved payload, its partner client and a non-empty unique id; if
        // any of these is missing, nothing is sent.
        if (savedMobileAppPayloadObject == null || savedMobileAppPayloadObject.getPartnerClient() == null || savedUniqueId == null || savedUniqueId.isEmpty()){
            DebugLog.logError(CLASS_DEBUG_TAG, "Payload or euid is null, cannot make api call for reporting notification open");
            return;
        }

        // A new queue is made for each report, and both callbacks call queue.stop() once the single
        // request ends, so the queue does not outlive its one request.
        final com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        NotificationOpenReportingRequest notificationOpenReportingAPIRequest = new NotificationOpenReportingRequest(
                notificationId,
                savedUniqueId,
                savedMobileAppPayloadObject,
                new com.android.volley.Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        DebugLog.logDebug(CLASS_DEBUG_TAG, "NotificationOpenReporting onResponse");
                        queue.stop();
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        DebugLog.logErrorWithThrowable(CLASS_DEBUG_TAG, "Error reporting notification open. Message: " + error.getMessage(), error.getCause());
                        queue.stop();
                    }
                });

        queue.add(notificationOpenReportingAPIRequest);
    }
}
