package com.cyretra.essenzaapp.auth;

/**
 * Hands a login answer on to the AuthCallback of the redirect that started it.
 */
public class AuthCallbackAdapter implements LoginCallback {

    /**
     * Only onSuccess and onError are forwarded. This adapter never calls onTokenReceived.
     */
    private final AuthCallback callback;

    public AuthCallbackAdapter(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object userData) {
        callback.onSuccess(userData);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
