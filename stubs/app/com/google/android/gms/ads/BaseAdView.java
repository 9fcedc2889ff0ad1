/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.BaseAdView (not served on Maven Central), only the
 * members the project calls. The stand-in loads nothing and rewards nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public abstract class BaseAdView extends ViewGroup {

    private AdSize mAdSize;
    private String mAdUnitId;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** Loads nothing: the view stays empty. */
    public void loadAd(AdRequest adRequest) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
