package com.samsung.android.allshare.framework.core.mediashare.data.common;

/**
 * One evented variable or action argument, by name and value (app.support.CpArgument in the UPnP
 * stack).
 */
public class DeviceActionArgument {
    public String actionName;
    public String actionValue;

    public DeviceActionArgument(String actionName, String actionValue) {
        this.actionName = actionName;
        this.actionValue = actionValue;
    }
}
