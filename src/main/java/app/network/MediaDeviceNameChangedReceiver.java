package app.network;

import com.samsung.android.upnp.common.ErrorException;

import upnp.mediashare.UPnPManager;

import app.events.DeviceNameReceiver;
import app.support.Logger;

public class MediaDeviceNameChangedReceiver extends DeviceNameReceiver {

    public static final Logger LOG = Logger.create("MediaDeviceNameChangedReceiver", "MEDIASHARE");

    public MediaDeviceNameChangedReceiver() {
        super(true);
    }


    /**
     * Sets uaName as the control point's user agent. An ErrorException is only logged, read here as no
     * default user agent being set.
     */
    @Override
    public void onDeviceNameChanged(String uaName) {
        try {
            UPnPManager.setDefaultUserAgent(uaName);
        }
        catch (ErrorException e) {
            LOG.info("onDeviceNameChanged", "Default user agent is not set");
        }
    }

}
