package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' GoogleApiClient: only its two callback types.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
