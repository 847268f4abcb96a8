/*
 * POSTs the whole LocationUpdate, serialized by the shared Gson, to the locations path of the
 * device ID it carries. It sends the payload's partner key headers and expects no data back.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;

public class LocationUpdateRequest extends GsonRequest<Void> {
    public LocationUpdateRequest(LocationUpdate update, MobileAppPayload payload, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "devices/" + update.getEssenzaUniqueId() + "/locations", Void.class, GSON.toJson(update),
                payload.getPartnerClient(), listener, errorListener);
    }
}
