package com.android.billingclient.api;

/** Stand-in for the Play Billing setup listener (billing service, not served here). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
