// Stand-in for Google Play Billing's SkuDetailsParams: the products to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> skus = new ArrayList<>();
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams p = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            p.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            p.type = type;
            return this;
        }

        /**
         * Unlike Play Billing, build() here never requires a type or SKUs.
         */
        public SkuDetailsParams build() {
            return p;
        }
    }
}
