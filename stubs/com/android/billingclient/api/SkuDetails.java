package com.android.billingclient.api;

/** Stand-in for Play Billing item details (billing service, not served here): no price is known. */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
