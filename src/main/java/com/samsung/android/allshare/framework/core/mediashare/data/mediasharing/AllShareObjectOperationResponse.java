/*
 * Carries the result of an object operation: an integer object ID and an import URI, both set by
 * the constructor, with toString joining them into one line.
 */
package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * <code>AllShareObjectOperationResponse</code> represents the response
 * information of object operation.
 */
public class AllShareObjectOperationResponse {

    public int objectID;
    public String importUri;

    public AllShareObjectOperationResponse(int objId, String importUri) {
        this.objectID = objId;
        this.importUri = importUri;
    }

    @Override
    public String toString() {
        return " objectID: " + objectID + " importUri: " + importUri;
    }

}
