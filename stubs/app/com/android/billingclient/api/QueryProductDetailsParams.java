/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.QueryProductDetailsParams (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {

    List<Product> productList;

    private QueryProductDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        /**
         * The list is copied without checking it, whereas the library's builder rejects a list
         * whose products are not all of one product type.
         */
        public Builder setProductList(List<Product> productList) {
            mParams.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            if (mParams.productList == null || mParams.productList.isEmpty()) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }
            return mParams;
        }
    }

    public static final class Product {
        String productId;
        String productType;

        private Product() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Product mProduct = new Product();

            public Builder setProductId(String productId) {
                mProduct.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProduct.productType = productType;
                return this;
            }

            public Product build() {
                if ("first_party".equals(mProduct.productType)) {
                    throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
                }
                if (mProduct.productId == null) {
                    throw new IllegalArgumentException("Product id must be provided.");
                }
                if (mProduct.productType == null) {
                    throw new IllegalArgumentException("Product type must be provided.");
                }
                return mProduct;
            }
        }
    }
}
