package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

import java.util.ArrayList;

/**
 * A content object (DIDL-Lite item or container); type 0 image, 1 audio, 2 video.
 */
public class AllShareObject {
    public String objectID;
    public String parentID;
    public String objectName;
    public String upnpClass;
    public int type;
    public String date;
    public AllShareThumbnailInfo thumbnail;
    public ArrayList<AllShareResource> resources;
    public ArrayList<AllShareAttributes> attributes;
}
