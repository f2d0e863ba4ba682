/*
 * Stand-in for the OneStore IAP SDK's product details.
 */
package com.onestore.iap.api;

public class ProductDetail {
    private final String _productId;
    private final String _price;

    public ProductDetail(String productId, String price) {
        _productId = productId;
        _price = price;
    }

    @Override
    public String toString() {
        return _productId + " " + _price;
    }
}
