package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * The answer to an AVTransport request (app.mediarenderer.AvsResponse in the renderer core).
 */
public class AVSResponse {
    public String actionName;
    public String dmrUDN;
    public String duration;
    public int errorCode;
    public String port;
    public int position;
    public int requestID;
    public int state;

    @Override
    public String toString() {
        return "AVSResponse action[" + actionName + "] requestID[" + requestID + "] errorCode[" + errorCode + "]";
    }
}
