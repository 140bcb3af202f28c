package app.device;

import allshare.error.ActionError;
import app.upnp2.CpDeviceDescriptionInfo;
import handler.ActionHandler;

/**
 * One registered control point: the device type it looks for, the user agent it sends, and the
 * listener told of those devices coming and going.
 */
public class ControlPointHandle {
    public final String deviceType;
    public final String userAgent;
    public final ActionHandler listener;

    public ControlPointHandle(String deviceType, String userAgent, ActionHandler listener) {
        this.deviceType = deviceType;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void onDeviceChanged(ActionError event, CpDeviceDescriptionInfo device) {
        if (listener != null) {
            listener.onDeviceChanged(device, event);
        }
    }
}
