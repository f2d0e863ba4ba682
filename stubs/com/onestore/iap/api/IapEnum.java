/*
 * Stand-in for the OneStore IAP SDK's product types.
 */
package com.onestore.iap.api;

public class IapEnum {
    public enum ProductType {
        IN_APP("inapp");

        private final String _type;

        ProductType(String type) {
            _type = type;
        }

        public String getType() {
            return _type;
        }
    }
}
