package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * The thumbnail of a content object.
 */
public class AllShareThumbnailInfo {
    public String uri;
    public String protocolinfo;
    public String resolution;
    public String size;
}
