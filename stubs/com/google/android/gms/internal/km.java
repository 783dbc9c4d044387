package com.google.android.gms.internal;

import android.util.Log;

/**
 * Stand-in for Google Play services' internal logger: writes the message and error to the log.
 */
public final class km {
    public static void b(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
