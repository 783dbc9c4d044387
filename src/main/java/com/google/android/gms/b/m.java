/*
 * Supplies the factory that builds an abk client from the context, looper, settings and the two
 * connection callbacks; the options argument passed to a is not used.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ax;
import com.google.android.gms.internal.abk;

final class m extends Api.b {
    m() {
    }

    @Override
    public final Api.f a(Context context, Looper looper, ax settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        return new abk(context, looper, settings, connectionCallbacks, onConnectionFailedListener);
    }
}
