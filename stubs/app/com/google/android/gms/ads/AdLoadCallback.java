/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdLoadCallback (not served on Maven Central), only the
 * members the project calls. The stand-in loads nothing and rewards nothing.
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
