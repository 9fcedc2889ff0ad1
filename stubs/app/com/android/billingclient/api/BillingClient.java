/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClient (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The stand-in client connects at once, knows no product, finds no purchase, and answers every
 * purchase flow with BILLING_UNAVAILABLE (3), also through the PurchasesUpdatedListener as the real
 * client reports failures; acknowledge and consume answer ITEM_NOT_OWNED (8). As with the real
 * client, listeners are called later, on the main thread.
 */
public abstract class BillingClient {

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;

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
            mHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(OK), new ArrayList<ProductDetails>()));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            mHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(OK), new ArrayList<Purchase>()));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            BillingResult result = new BillingResult(BILLING_UNAVAILABLE);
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
