// Stand-in for the Play services class GoogleApiClient (Play services are not served by any registry).
// Here connect() always succeeds: it posts onConnected(null) to each ConnectionCallbacks on the main
// Looper (a real connection is asynchronous). The client keeps the Context given to its Builder, which
// the location stand-in uses to reach Android's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    /** The Context given to the Builder. */
    public abstract Context getContext();

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Accepted but never called: the stand-in connection does not fail. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is ignored; Play services' build() throws unless one was added.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new Client(context, callbacks);
        }
    }

    private static final class Client extends GoogleApiClient {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks;

        Client(Context context, List<ConnectionCallbacks> callbacks) {
            this.context = context;
            this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        }

        @Override
        public void connect() {
            // This stub never calls onConnectionSuspended.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                }
            });
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
