// Stand-in for the Google Play Billing Library (billing service), with only the members this app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
