package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (an ad service that can't be had here); it has no
 * members, since the code only keeps and hands it back.
 */
public abstract class AdListener {
}
