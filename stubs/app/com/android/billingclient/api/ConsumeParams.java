/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.ConsumeParams (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

public final class ConsumeParams {

    String purchaseToken;

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            if (mParams.purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            return mParams;
        }
    }
}
