/*
 * Stand-in for the OneStore IAP SDK's result of a store call (OneStore's SDK is not served by a
 * registry): a code, 0 for success, and its description.
 */
package com.onestore.iap.api;

public class IapResult {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final int RESULT_SECURITY_ERROR = 9;

    private final int _code;
    private final String _description;

    public IapResult(int code, String description) {
        _code = code;
        _description = description;
    }

    public int getCode() {
        return _code;
    }

    @Override
    public String toString() {
        return "IapResult{" + _code + ", " + _description + "}";
    }
}
