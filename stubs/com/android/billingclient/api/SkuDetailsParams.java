/*
 * Stand-in for com.android.billingclient.api.SkuDetailsParams, from the Play Billing
 * Library (billing 3.x API): purchases are made and kept by the Google Play Store app and
 * Google's servers, neither of which any machine here has.
 * Which products BillingClient.querySkuDetailsAsync asks about.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();
        private String type;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** BillingClient.SkuType.INAPP or SUBS. */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
