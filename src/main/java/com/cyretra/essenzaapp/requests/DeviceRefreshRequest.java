package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Device;

import java.util.UUID;

/**
 * Asks the server to refresh the device; the answer carries the new LastRefreshed stamp.
 */
public class DeviceRefreshRequest extends GsonRequest<Device> {
    public DeviceRefreshRequest(UUID euid, Response.Listener<Device> listener, Response.ErrorListener errorListener) {
        // json() with no arguments sends an empty JSON object; no key headers.
        super(Method.POST, "devices/" + euid + "/refresh", Device.class, json(), null, listener, errorListener);
    }
}
