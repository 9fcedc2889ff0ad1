/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClientStateListener (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
