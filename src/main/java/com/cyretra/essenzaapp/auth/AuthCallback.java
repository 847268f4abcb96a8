/*
 * Receives a login flow's token, its user info on success, or an error message.
 */
package com.cyretra.essenzaapp.auth;

public interface AuthCallback {
    void onTokenReceived(String token);

    void onSuccess(Object userInfo);

    void onError(String error);
}
