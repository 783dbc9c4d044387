package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the ad view's delegate in Google Mobile Ads (an ad service that can't be had here):
 * it keeps the listener, the sizes and the ad unit id and loads no ads.
 */
public final class akh {
    private AdListener adListener;
    private AdSize[] adSizes;
    private String adUnitId;

    public final void a(AdListener listener) {
        this.adListener = listener;
    }

    public final AdListener b() {
        return adListener;
    }

    public final void a(AdSize[] sizes) {
        this.adSizes = sizes;
    }

    public final AdSize c() {
        return adSizes == null ? null : adSizes[0];
    }

    public final void a(String unitId) {
        this.adUnitId = unitId;
    }

    public final String e() {
        return adUnitId;
    }
}
