// Stand-in for Google Play Billing's Purchase: the billing stand-in answers every purchase unpaid, so no Purchase is
// ever made; the app's purchase handling only needs the type and the members it reads, which answer "not purchased".
package com.android.billingclient.api;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private Purchase() {
    }

    public int getPurchaseState() {
        return 0;
    }

    public String getPurchaseToken() {
        return "";
    }

    public boolean isAcknowledged() {
        return false;
    }
}
