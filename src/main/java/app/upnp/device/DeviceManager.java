package app.upnp.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.device.DeviceListener;
import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;
import com.samsung.android.upnp.common.ErrorException;
import handler.ActionHandler;
import upnp.mediashare.UPnPManager;
import upnp.transport.OutgoingTcpSession;

/**
 * Keeps the device lists of the client side: every found device is read for its abilities, asked
 * for its protocol info (renderers) or search capabilities (servers), and announced to the
 * discovery listeners once it is ready; removals are announced at once.
 */
public class DeviceManager implements DeviceAbility, DeviceListener {
    public static final Logger LOG = Logger.create("DeviceManager", "UPNP");

    public final List<ActionHandler> discoveryListeners = new CopyOnWriteArrayList<>();
    public GenericCpInfo handle;

    public ErrorCode initialize() {
        GenericCPManager cp = GenericCPManager.getInstance();
        ErrorCode err = cp.initialize();
        if (err != ErrorCode.AS_SUCCESS) {
            return err;
        }
        List<String> urns = new ArrayList<>();
        for (UpnpDevice.DeviceType type : UpnpDevice.DeviceType.values()) {
            for (Object urn : type.getUrns()) {
                if (!urns.contains(urn)) {
                    urns.add((String) urn);
                }
            }
        }
        handle = cp.registerHandle(urns, this);
        UPnPManager.getCpStatus().setListener(this);
        return ErrorCode.AS_SUCCESS;
    }

    @Override
    public void onDeviceChanged(CpDeviceDescriptionInfo device, ActionError event) {
        if (event != ActionError.DEVICE_ADDED) {
            notifyListeners(device, event);
            return;
        }
        DeviceDescParser parser = new DeviceDescParser(handle, device.getDeviceTypeFlag(), device);
        parser.parseDeviceInfo(device);
        parser.setDeviceAbilities(device);
        parser.setPlaybackFlags(device);
        int typeFlag = device.getDeviceTypeFlag();
        // A renderer (0x02) or server (0x01) is announced when its protocol info or search
        // capabilities arrive (onDeviceEvent); any other device at once.
        if ((typeFlag & 0x03) != 0) {
            UPnPManager.getCpStatus().markNotReady(device.getUdnWithInterface());
            boolean sent = (typeFlag & 0x02) != 0 ? parser.sendGetProtocolInfo() : parser.sendGetSearchCapabilities();
            if (!sent) {
                UPnPManager.getCpStatus().markReady(device.getUdnWithInterface(), null);
            }
        } else {
            notifyListeners(device, event);
        }
    }

    @Override
    public void onResult(OutgoingTcpSession session, ErrorCode errorCode, List results, String detail) {
        DeviceDescParser.handleActionResponse(session, errorCode, results, detail, UPnPManager.getCpStatus());
    }

    /**
     * From the device list, when a device became ready.
     */
    @Override
    public void onDeviceEvent(CpDeviceDescriptionInfo device) {
        notifyListeners(device, ActionError.DEVICE_ADDED);
    }

    public void notifyListeners(CpDeviceDescriptionInfo device, ActionError event) {
        for (ActionHandler listener : discoveryListeners) {
            listener.onDeviceChanged(device, event);
        }
    }

    public void addDiscoveryListener(ActionHandler listener) {
        if (!discoveryListeners.contains(listener)) {
            discoveryListeners.add(listener);
        }
    }

    public void removeDiscoveryListener(ActionHandler listener) {
        discoveryListeners.remove(listener);
    }

    public UpnpDevice getDevice(UpnpDevice.DeviceType type, String udn) {
        List devices = UPnPManager.getDeviceList(type);
        for (Iterator it = devices.iterator(); it.hasNext(); ) {
            UpnpDevice device = (UpnpDevice) it.next();
            if (udn != null && udn.equals(device.getDeviceId())) {
                return device;
            }
        }
        return null;
    }

    public ErrorCode rescan() {
        UPnPManager.cpDiscovery.rescanAll();
        return ErrorCode.AS_SUCCESS;
    }

    public ErrorCode rescanByType(UpnpDevice.DeviceType type) {
        for (Object urn : type.getUrns()) {
            UPnPManager.rescanSearchTarget((String) urn);
        }
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Destroying the generic control point terminates the control-point profile, which calls
     * this again: the second call finds the handle gone and returns.
     */
    public ErrorCode terminate() {
        if (handle == null) {
            return ErrorCode.AS_SUCCESS;
        }
        handle = null;
        try {
            GenericCPManager.getInstance().destroy();
            return ErrorCode.AS_SUCCESS;
        } catch (ErrorException e) {
            return e.getErrorCode();
        }
    }
}
