package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * One extra property of a content object, by its DIDL-Lite name (e.g. "upnp:album").
 */
public class AllShareAttributes {
    public String name;
    public String value;
}
