/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback (not served on Maven Central), only the
 * members the project calls. The stand-in loads nothing and rewards nothing.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
