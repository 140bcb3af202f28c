package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * The answer to a screen-sharing connect request: the TV's BSSID, frequencies and WFD port.
 */
public class ScreenSharingResponse {
    public String actionName;
    public int errorCode;
    public int requestID;
    public String tBSSID;
    public String tListenFreq;
    public String tWlanFreq;
    public String tWFDSourcePort;

    @Override
    public String toString() {
        return "ScreenSharingResponse action[" + actionName + "] requestID[" + requestID + "] errorCode[" + errorCode + "]";
    }
}
