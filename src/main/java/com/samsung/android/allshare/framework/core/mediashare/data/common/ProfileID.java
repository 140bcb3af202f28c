package com.samsung.android.allshare.framework.core.mediashare.data.common;

/**
 * Out-parameter naming a control point profile of the native core.
 */
public class ProfileID {
    public int profileID;
}
