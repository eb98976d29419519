/*
 * Stand-in for Google Play services' client (com.google.android.gms.common.api), a sign-in service
 * that cannot be had here. connect() signs in a stand-in player on the main looper and reports
 * onConnected; a test may set nextFailure to make the next connections fail with that result.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers connect() on the main looper in place of Google Play services: while the static
 * nextFailure is null, every connection callback gets onConnected(null); otherwise each failure
 * listener gets that result and the client stays unconnected.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static ConnectionResult nextFailure;

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        Log.i("StandIn", "GoogleApiClient.connect");
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            ConnectionResult failure = nextFailure;
            if (failure != null) {
                Log.i("StandIn", "GoogleApiClient connection failed " + failure);
                for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(failure);
            } else {
                connected = true;
                Log.i("StandIn", "GoogleApiClient connected as stand-in player");
                for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        Log.i("StandIn", "GoogleApiClient.disconnect");
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<String> apis = new ArrayList<>();

        /**
         * The context is ignored here, while the real Builder keeps it to reach Play services.
         */
        public Builder(Context context) {}

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api.toString());
            return this;
        }

        public Builder addScope(Scope scope) {
            apis.add(scope.toString());
            return this;
        }

        public GoogleApiClient build() {
            Log.i("StandIn", "GoogleApiClient.build " + apis);
            return new GoogleApiClient(this);
        }
    }
}
