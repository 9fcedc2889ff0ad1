/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClient (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stand-in client connects at once and knows the app's one-time ("inapp") products as Play's
 * console holds them, from stubs/consoles/google.json (id, title, description, price in won); it
 * finds no purchase, and answers every purchase flow with BILLING_UNAVAILABLE (3), also through
 * the PurchasesUpdatedListener as the real client reports failures; acknowledge and consume answer
 * ITEM_NOT_OWNED (8). As with the real client, listeners are called later, on the main thread.
 */
public abstract class BillingClient {

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;

    /**
     * The context is ignored here, whereas the real library's builder needs it to reach the Play
     * Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, whereas the real builder records that the app supports
         * pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new Unpaid(mListener);
        }
    }

    private static final class Unpaid extends BillingClient {
        private final PurchasesUpdatedListener mListener;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        Unpaid(PurchasesUpdatedListener listener) {
            mListener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(OK)));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            ArrayList<ProductDetails> found = new ArrayList<>();
            try {
                JSONArray console = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/consoles/google.json")), StandardCharsets.UTF_8));
                for (QueryProductDetailsParams.Product product : params.productList) {
                    for (int i = 0; i < console.length(); i++) {
                        // Only "inapp" products can match here, so a subscription query always
                        // gets an empty list, whereas the real client also finds subscriptions.
                        if ("inapp".equals(product.productType) && console.getJSONObject(i).getString("id").equals(product.productId)) {
                            found.add(new ProductDetails(console.getJSONObject(i)));
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                // An unreadable or malformed console file throws on the caller's thread, unlike
                // the real client, which reports query failures through the listener's
                // BillingResult.
                throw new IllegalStateException("Play's console (stubs/consoles/google.json) can't be read", e);
            }
            mHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(OK), found));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            mHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(OK), new ArrayList<Purchase>()));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            BillingResult result = new BillingResult(BILLING_UNAVAILABLE);
            Log.w("BillingClient", "Billing unavailable: " + params.productDetailsParamsList.get(0).productDetails.getProductId() + " not bought");
            mHandler.post(() -> mListener.onPurchasesUpdated(result, null));
            return result;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(ITEM_NOT_OWNED)));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            mHandler.post(() -> listener.onConsumeResponse(new BillingResult(ITEM_NOT_OWNED), params.purchaseToken));
        }
    }
}
