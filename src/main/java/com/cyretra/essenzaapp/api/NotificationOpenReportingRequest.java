/*
 * Builds a POST to notifications/<id>/opened whose body, made by json, pairs the key
 * EssenzaUniqueId with the given euid; the payload's partner client and both listeners go straight
 * to GsonRequest.
 */
package com.cyretra.essenzaapp.api;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.requests.GsonRequest;

/**
 * Reports that the user opened a push notification.
 */
public class NotificationOpenReportingRequest extends GsonRequest<Void> {
    /**
     * payload must not be null, since getPartnerClient is called on it inside the super call.
     */
    public NotificationOpenReportingRequest(int notificationId, String euid, MobileAppPayload payload, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "notifications/" + notificationId + "/opened", Void.class, json("EssenzaUniqueId", euid),
                payload.getPartnerClient(), listener, errorListener);
    }
}
