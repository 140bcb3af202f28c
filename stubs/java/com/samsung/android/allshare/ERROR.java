/*
 * Stand-in for the client SDK's result enum com.samsung.android.allshare.ERROR, which can't be had
 * here: the values this service sends, by name, under "BUNDLE_ENUM_ERROR".
 */
package com.samsung.android.allshare;

public enum ERROR {
    SUCCESS, FAIL, INVALID_ARGUMENT, ITEM_NOT_EXIST, PERMISSION_NOT_ALLOWED, INVALID_DEVICE,
    BAD_RESPONSE, INVALID_OBJECT, CONTENT_NOT_AVAILABLE, FEATURE_NOT_SUPPORTED,
    NETWORK_NOT_AVAILABLE, NO_RESPONSE, SERVICE_NOT_CONNECTED, TIME_OUT;

    public String enumToString() {
        return name();
    }
}
