package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Device;

/**
 * Stores the push token on the device; the answer echoes the device with the token.
 */
public class DeviceTokenRequest extends GsonRequest<Device> {
    public DeviceTokenRequest(String euid, String token, Response.Listener<Device> listener, Response.ErrorListener errorListener) {
        // Body is {"NotificationDeviceToken": token}; euid comes in as a string here.
        super(Method.POST, "devices/" + euid + "/token", Device.class, json("NotificationDeviceToken", token), null, listener, errorListener);
    }
}
