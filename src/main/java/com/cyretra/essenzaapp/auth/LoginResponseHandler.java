/*
 * Receives a login request's outcome as both Volley listeners and maps it onto a LoginCallback. A
 * successful LoginResult passes its userData to onSuccess, and an unsuccessful one gives onError a
 * fixed not-found message. A request error is logged, reported to crash logging, and its message
 * forwarded to onError.
 */
package com.cyretra.essenzaapp.auth;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.data.models.core.LoginResult;
import com.cyretra.essenzaapp.util.CrashReporter;
import com.cyretra.essenzaapp.util.DebugLog;

public class LoginResponseHandler implements Response.ErrorListener, Response.Listener<LoginResult>{

    LoginCallback callback;

    public LoginResponseHandler(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DebugLog.logErrorWithThrowable("LoginRequestListener", "Error calling device api. Message: " + error.getMessage(), error.getCause());
        CrashReporter.logMessage("Error in LoginRequestListener");
        callback.onError(error.getMessage());
    }

    @Override
    public void onResponse(LoginResult result) {
        if (result.success) {
            callback.onSuccess(result.userData);
        } else {
            callback.onError("Login not found. Please try again.");
        }
    }
}
