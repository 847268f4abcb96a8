/*
 * GETs devices/<euid> with no body and no key headers, and parses the answer into a Device.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Device;

import java.util.UUID;

public class DeviceFetchRequest extends GsonRequest<Device> {
    public DeviceFetchRequest(Response.Listener<Device> listener, Response.ErrorListener errorListener, UUID euid) {
        super(Method.GET, "devices/" + euid, Device.class, null, null, listener, errorListener);
    }
}
