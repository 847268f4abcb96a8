/*
 * POSTs to devices/<euid>/regionevents a body such as {"RegionId":"12","Transition":"ENTERED"},
 * built from the transition's enum name. It sends the payload's partner key headers, and an empty
 * answer reaches the listener as null.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.location.GeofenceManager;

/**
 * Tells the server the device entered or left a geofence or beacon region.
 */
public class InformRegionEventRequest extends GsonRequest<Void> {
    public InformRegionEventRequest(GeofenceManager.GeofenceTransition transition, String regionId, String euid, MobileAppPayload payload,
                                    Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "devices/" + euid + "/regionevents", Void.class, json("RegionId", regionId, "Transition", transition.name()),
                payload.getPartnerClient(), listener, errorListener);
    }
}
