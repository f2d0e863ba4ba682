/*
 * Stand-in for the OneStore IAP SDK's purchase: the store's signed JSON and its signature.
 */
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String _purchaseData;
    private final String _signature;
    private final JSONObject _json;

    /**
     * Unlike the SDK's PurchaseData, only orderId, productId and purchaseToken have getters here.
     */
    public PurchaseData(String purchaseData, String signature) throws JSONException {
        _purchaseData = purchaseData;
        _signature = signature;
        _json = new JSONObject(purchaseData);
    }

    public String getOrderId() {
        return _json.optString("orderId");
    }

    public String getProductId() {
        return _json.optString("productId");
    }

    public String getPurchaseToken() {
        return _json.optString("purchaseToken");
    }

    public String getPurchaseData() {
        return _purchaseData;
    }

    public String getSignature() {
        return _signature;
    }
}
