/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardItem (not served on Maven Central), only the
 * members the project calls. The stand-in loads nothing and rewards nothing.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
