/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener, from the Play Billing
 * Library (billing 3.x API): purchases are made and kept by the Google Play Store app and
 * Google's servers, neither of which any machine here has.
 * Hears the outcome of BillingClient.startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
