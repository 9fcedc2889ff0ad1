/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.AcknowledgePurchaseResponseListener (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
