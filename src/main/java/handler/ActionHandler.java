package handler;

import allshare.error.ActionError;
import app.upnp2.CpDeviceDescriptionInfo;

/**
 * Told when a device is added or removed.
 */
public interface ActionHandler {
    void onDeviceChanged(CpDeviceDescriptionInfo device, ActionError event);
}
