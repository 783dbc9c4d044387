package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' client settings; nothing reads them here.
 */
public final class ax {
}
