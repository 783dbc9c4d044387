/*
 * Robolectric test that m's method a, given a context, the main looper, an ax, a plain Object and
 * two listeners, returns an abk whose fields hold those same objects. The plain Object is passed
 * but not checked.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ax;
import com.google.android.gms.internal.abk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientBuilderTest {

    @Test
    public void buildsAClientFromItsParts() {
        Context context = RuntimeEnvironment.getApplication();
        ax settings = new ax();
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
        };
        GoogleApiClient.OnConnectionFailedListener failed = new GoogleApiClient.OnConnectionFailedListener() {
        };
        // The result is cast to abk, so any other return type fails the test with
        // ClassCastException.
        abk client = (abk) new m().a(context, Looper.getMainLooper(), settings, new Object(), callbacks, failed);
        // assertSame checks identity, so a copied or wrapped argument would fail.
        assertSame(context, client.context);
        assertSame(Looper.getMainLooper(), client.looper);
        assertSame(settings, client.settings);
        assertSame(callbacks, client.connectionCallbacks);
        assertSame(failed, client.connectionFailedListener);
    }
}
