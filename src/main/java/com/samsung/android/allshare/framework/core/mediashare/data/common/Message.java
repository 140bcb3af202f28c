package com.samsung.android.allshare.framework.core.mediashare.data.common;

/**
 * Out-parameter for a text the native core returns (a user agent, a description).
 */
public class Message {
    public String value;
}
