/*
 * GETs sandbox/<code>/payload with the installation ID, sending no key headers. Uri.encode escapes
 * the code so it stays one path segment, e.g. "a b/c" becomes a%20b%2Fc.
 */
package com.cyretra.essenzaapp.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Installation;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;

/**
 * Fetches the payload of the partner client a sandbox code names.
 */
public class SandboxLoginRequest extends GsonRequest<MobileAppPayload> {
    public SandboxLoginRequest(String code, Response.Listener<MobileAppPayload> listener, Response.ErrorListener errorListener, Context context) {
        super(Method.GET, "sandbox/" + Uri.encode(code) + "/payload?installationId=" + Installation.id(context), MobileAppPayload.class,
                null, null, listener, errorListener);
    }
}
