/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.LoadAdError (not served on Maven Central), only the
 * members the project calls. The stand-in loads nothing and rewards nothing.
 */
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int mCode;
    private final String mMessage;

    LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    /** What every load answers here: ERROR_CODE_NO_FILL (3). Not part of the real SDK. */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No ad to show.");
    }
}
