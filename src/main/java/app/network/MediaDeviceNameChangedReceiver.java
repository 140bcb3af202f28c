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
     * Shuts down the control point for uaName. An ErrorException is only logged, read here as no
     * default user agent being set.
     */
    @Override
    public void onDeviceNameChanged(String uaName) {
        try {
            UPnPManager.shutdownCp(uaName);
        }
        catch (ErrorException e) {
            LOG.info("onDeviceNameChanged", "Default user agent is not set");
        }
    }

}
