/*
 * POSTs the roles model as JSON from the shared Gson, where DateTime fields are written as ISO
 * strings, to devices/roles. It sends no key headers and parses the returned Device.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.models.core.DeviceAddRemoveRolesModel;

public class DeviceRolesRequest extends GsonRequest<Device> {
    public DeviceRolesRequest(DeviceAddRemoveRolesModel model, Response.Listener<Device> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "devices/roles", Device.class, GSON.toJson(model), null, listener, errorListener);
    }
}
