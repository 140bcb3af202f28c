package com.samsung.android.allshare.framework.core.mediashare.data.common;

/**
 * The state a device notification carries (allshare.error.ActionError in the UPnP stack).
 */
public class DeviceNotifyStatus {
    public static final int DEVICE_ADDED = 0;
    public static final int DEVICE_REMOVED = 1;
}
