package com.android.billingclient.api;

/** Stand-in for a Play Billing purchase (billing service, not served here). */
public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
