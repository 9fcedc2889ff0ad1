/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.AcknowledgePurchaseParams (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    String purchaseToken;

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (mParams.purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            return mParams;
        }
    }
}
