// Stand-in for Google Play Billing's Purchase (not served here).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
    }

    private final String productId;
    boolean acknowledged;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * The state is always PURCHASED here, while the library can also report a PENDING purchase.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return "token-" + productId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
