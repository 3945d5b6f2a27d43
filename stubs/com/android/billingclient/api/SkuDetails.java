/*
 * Stand-in for com.android.billingclient.api.SkuDetails, from the Play Billing
 * Library (billing 3.x API): purchases are made and kept by the Google Play Store app and
 * Google's servers, neither of which any machine here has.
 * A product as the Play Store describes it, read from its JSON (productId, type). The stand-in
 * BillingClient has no product catalogue, so its SkuDetails carry no price or title.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
