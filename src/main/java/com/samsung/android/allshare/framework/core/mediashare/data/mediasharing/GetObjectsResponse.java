package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

import java.util.ArrayList;

/**
 * The answer to a Browse or Search: the objects returned and the counts the server gave.
 */
public class GetObjectsResponse {
    public ArrayList<AllShareObject> objects;
    public int matchedCount;
    public int returnedCount;
}
