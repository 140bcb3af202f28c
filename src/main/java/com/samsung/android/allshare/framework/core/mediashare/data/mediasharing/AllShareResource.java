/*
 * Plain holder for one resource; its fields are public and unchecked, with size the only numeric
 * field and the rest kept as text.
 */
package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

import java.util.ArrayList;

/**
 * One resource (res element) of a content object.
 */
public class AllShareResource {
    public String URI;
    public String bitrate;
    public String duration;
    public String extension;
    public String mimeType;
    public String protocolInfo;
    public String resolution;
    public long size;
    public String transport;
    public ArrayList<AllShareAttributes> resource_attributes;
}
