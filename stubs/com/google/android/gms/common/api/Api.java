package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ax;

/**
 * Stand-in for Google Play services' Api: b builds a client (f) for an API.
 */
public final class Api {

    public abstract static class b {
        public b() {
        }

        public abstract f a(Context context, Looper looper, ax settings, Object options,
                            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                            GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener);
    }

    public interface f {
    }
}
