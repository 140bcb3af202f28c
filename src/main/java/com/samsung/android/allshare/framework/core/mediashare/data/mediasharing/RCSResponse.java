package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * The answer to a RenderingControl request (app.mediarenderer.RcsResponse in the renderer core).
 */
public class RCSResponse {
    public String actionName;
    public String dmrUDN;
    public int errorCode;
    public boolean isMute;
    public int requestID;
    public int volume;
}
