/*
 * Plain public-field holder for one party answer; statuses, volume, error code and request ID are
 * ints, and identifiers and names are strings.
 */
package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * The answer to a whole-home-audio party request.
 */
public class WHAResponse {
    public String actionName;
    public String actionStatus;
    public int deviceStatus;
    public String dmrUDN;
    public int errorCode;
    public String friendlyName;
    public String partyID;
    public int partyStatus;
    public int requestID;
    public int volume;
}
