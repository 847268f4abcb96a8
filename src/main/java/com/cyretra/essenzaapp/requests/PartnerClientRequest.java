/*
 * GETs partnerclients/<id>/payload with the installation ID as a query value. The key headers are
 * taken from PayloadRepository's payload when the request is built, not when it is sent.
 */
package com.cyretra.essenzaapp.requests;

import android.content.Context;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Installation;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.state.PayloadRepository;

/**
 * Fetches the payload of a partner client for this installation, with the current payload's keys.
 */
public class PartnerClientRequest extends GsonRequest<MobileAppPayload> {
    public PartnerClientRequest(int partnerClientId, Response.Listener<MobileAppPayload> listener, Response.ErrorListener errorListener, Context context) {
        super(Method.GET, "partnerclients/" + partnerClientId + "/payload?installationId=" + Installation.id(context), MobileAppPayload.class,
                null, PayloadRepository.getPayload().getPartnerClient(), listener, errorListener);
    }
}
