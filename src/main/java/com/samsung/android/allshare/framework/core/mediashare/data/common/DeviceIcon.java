package com.samsung.android.allshare.framework.core.mediashare.data.common;

/**
 * One icon of a device description (app.icon.IconInfo in the UPnP stack).
 */
public class DeviceIcon {
    public String URL;
    public String mimeType;
    public int depth;
    public int width;
    public int height;
}
