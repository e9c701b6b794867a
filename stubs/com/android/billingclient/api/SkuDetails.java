// Stand-in for Google Play Billing's SkuDetails: the product asked for.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SkuDetails " + sku + " " + type;
    }
}
