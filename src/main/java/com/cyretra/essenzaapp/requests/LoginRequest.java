/*
 * POSTs {"Claims":…,"RequestId":…} to login, with Gson writing the UUID as a string. It sends no
 * key headers and parses a LoginResult.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.LoginResult;

import java.util.UUID;

public class LoginRequest extends GsonRequest<LoginResult> {
    public LoginRequest(String claims, UUID requestId, Response.Listener<LoginResult> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "login", LoginResult.class, json("Claims", claims, "RequestId", requestId), null, listener, errorListener);
    }
}
