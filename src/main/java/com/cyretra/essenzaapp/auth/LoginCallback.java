/*
 * Receives either the logged-in user's data or an error message from a login.
 */
package com.cyretra.essenzaapp.auth;

public interface LoginCallback {
    void onSuccess(Object userData);

    void onError(String error);
}
