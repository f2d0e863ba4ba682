/*
 * Parses a product's details JSON once, in the constructor, which throws JSONException on invalid
 * text, and keeps the raw string for toString.
 */
package com.pribevan.mars.GoogleIAB.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {
    private final String _json;
    private final JSONObject _details;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        _json = jsonSkuDetails;
        _details = new JSONObject(jsonSkuDetails);
    }

    /**
     * Missing fields read as empty strings, through optString.
     */
    public String getSku() {
        return _details.optString("productId");
    }

    public String getPrice() {
        return _details.optString("price");
    }

    /**
     * "SkuDetails:" and the JSON.
     */
    @Override
    public String toString() {
        return "SkuDetails:" + _json;
    }
}
