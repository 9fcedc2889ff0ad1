/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.QueryPurchasesParams (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    String productType;

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams mParams = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            mParams.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (mParams.productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return mParams;
        }
    }
}
