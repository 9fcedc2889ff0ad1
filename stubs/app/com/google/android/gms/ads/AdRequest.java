/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest (not served on Maven Central), only the
 * members the project calls. The stand-in loads nothing and rewards nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
