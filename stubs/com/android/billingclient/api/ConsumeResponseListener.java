package com.android.billingclient.api;

/** Stand-in for the Play Billing consume listener (billing service, not served here). */
public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
