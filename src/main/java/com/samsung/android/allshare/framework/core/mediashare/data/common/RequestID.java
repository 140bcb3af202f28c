package com.samsung.android.allshare.framework.core.mediashare.data.common;

/**
 * Out-parameter of the native core's requests: the core writes the ID its answer will carry.
 */
public class RequestID {
    public int requestID;
}
