// Stand-in for Google Play services' GoogleApiClient (not served by any registry): connect() succeeds at
// once, reporting onConnected(null) to the callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ConnectionCallbacks callbacks;
        private final Map<Api<?>, Api.ApiOptions> apis = new HashMap<>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            // Connecting never fails here, so the context and the failure listener are not needed.
            this.callbacks = callbacks;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.put(api, null);
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            // Null options are kept here; Play services rejects them with an exception.
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(this);
        }
    }

    private final ConnectionCallbacks callbacks;
    private final Map<Api<?>, Api.ApiOptions> apis;
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        callbacks = builder.callbacks;
        apis = new HashMap<>(builder.apis);
    }

    /** Becomes connected on the main looper, then calls onConnected(null); does nothing while connecting or connected. */
    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return; // disconnected meanwhile
                connecting = false;
                connected = true;
                if (callbacks != null) callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return connected && apis.containsKey(api);
    }
}
