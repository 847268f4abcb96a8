/*
 * GETs a device's geofences as a JSON list, sending the payload's partner key headers. For
 * example, euid abc with beacons included gives devices/abc/geofences?includeBeacons=true.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GeofencesDataRequest extends GsonRequest<List<GeofenceModel>> {
    public GeofencesDataRequest(boolean includeBeacons, String euid, MobileAppPayload payload, Response.Listener<List<GeofenceModel>> listener, Response.ErrorListener errorListener) {
        // The anonymous TypeToken subclass keeps the List element type, so Gson builds
        // GeofenceModel objects instead of plain maps.
        super(Method.GET, "devices/" + euid + "/geofences?includeBeacons=" + includeBeacons, new TypeToken<List<GeofenceModel>>() {}.getType(),
                null, payload.getPartnerClient(), listener, errorListener);
    }
}
