/*
 * Keeps the purchase JSON exactly as received, next to its signature, since the signature covers
 * those exact characters. It also parses the JSON once in the constructor, which throws
 * JSONException on invalid text.
 */
package com.pribevan.mars.GoogleIAB.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service signs it: its JSON and the signature of that JSON.
 */
public class Purchase {
    private final String _originalJson;
    private final String _signature;
    private final JSONObject _json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        _originalJson = jsonPurchaseInfo;
        _signature = signature;
        _json = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * This getter and the ones below return an empty string when the field is absent, as optString
     * does.
     */
    public String getOrderId() {
        return _json.optString("orderId");
    }

    public String getSku() {
        return _json.optString("productId");
    }

    public String getDeveloperPayload() {
        return _json.optString("developerPayload");
    }

    public String getToken() {
        return _json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return _signature;
    }
}
