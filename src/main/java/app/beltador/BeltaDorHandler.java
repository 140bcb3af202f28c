/*
 * Bridges a UPnP discovery core to the event- and Bundle-based calls of an action handler.
 * toDeviceType turns incoming device-type names into core device types. These types drive rescans,
 * search-target registration and device lookups through UPnPManager, and BundleCache turns any
 * device found into a Bundle using the shared context. Once register() hands this object to
 * UPnPManager as a discovery listener, onDeviceChanged builds one event bundle per reported device
 * type with buildEventBundle and sends it under the action that toEventAction picks. Core
 * ErrorCode results are reduced to booleans, and only AS_SUCCESS counts as success.
 */
package app.beltador;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.ERROR;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.events.SystemEventMonitor;
import app.mediashare.BundleCache;
import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;
import upnp.mediashare.UPnPManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.handler.BaseActionHandler;
import service.base.ActionContext;
import handler.ActionHandler;

public class BeltaDorHandler extends BaseActionHandler implements ActionHandler{
    public static final Logger LOG = Logger.create2("MediaBeltaDorSyncActionHandler", "MEDIASHARE");

    /**
     * Passed to every BundleCache.cacheBundle call that turns a device into a Bundle.
     */
    public final Context context;
    /**
     * Read only in buildEventBundle, to report whether the device's bound interface has a network.
     */
    public final SystemEventMonitor systemEventMonitor;

    /**
     * Only stores its collaborators; no discovery listener is attached until register() is called.
     */
    public BeltaDorHandler(final Context context, final ActionContext executionContext, final SystemEventMonitor systemEventMonitor) {
        super(executionContext);
        this.context = context;
        this.systemEventMonitor = systemEventMonitor;
    }

    @Override
    public boolean refresh(final String appId) {
        ErrorCode appErrorCode = null;

        // A null application id rescans all devices; otherwise the rescan is limited to that app
        // id. Only AS_SUCCESS counts as success.
        if (appId != null) {
            appErrorCode = UPnPManager.rescanDeviceByAppId(appId);
        } else {
            appErrorCode = UPnPManager.rescanDevice();
        }

        return appErrorCode == ErrorCode.AS_SUCCESS;
    }

    @Override
    public boolean refreshTarget(final String deviceTypeName) {
        // deviceTypeName must be non-null because equals is called on it; a name that is not
        // recognized becomes null and is passed to the rescan as is.
        UpnpDevice.DeviceType deviceType = toDeviceType(deviceTypeName);
        ErrorCode appErrorCode = UPnPManager.rescanDeviceByType(deviceType);

        return appErrorCode == ErrorCode.AS_SUCCESS;
    }

    @Override
    public boolean registerSearchTarget(final String appId, final ArrayList deviceTypes) {
        if (appId == null) {
            return false;
        }

        if (deviceTypes == null) {
            return false;
        }

        // Each name is converted in order, and a name toDeviceType does not recognize adds a null
        // entry. An element that is not a String fails with ClassCastException at it.next().
        ArrayList<UpnpDevice.DeviceType> convertedArray = new ArrayList<UpnpDevice.DeviceType>();
        Iterator<String> it =  deviceTypes.iterator();

        while (it.hasNext()) {
            String typeName = it.next();
            convertedArray.add(toDeviceType(typeName));
        }
        ErrorCode appErrorCode = UPnPManager.registerSearchTarget(appId, convertedArray);
        if (appErrorCode == ErrorCode.AS_SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean unregisterSearchTarget(final String appId, final ArrayList deviceTypes) {
        if (appId == null) {
            return false;
        }

        if (deviceTypes == null) {
            return false;
        }

        // Unregistration goes by app id alone; deviceTypes is checked for null, but its contents
        // are not passed on.
        ErrorCode appErrorCode = UPnPManager.unregisterSearchTarget(appId);

        if (appErrorCode == ErrorCode.AS_SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the core's list as is, which may be null, so every caller below checks for null.
     */
    public List getDevices(final String deviceType) {
        UpnpDevice.DeviceType type = toDeviceType(deviceType);
        return UPnPManager.getDeviceList(type);
    }

    /**
     * Matches the exact enum constant name, so "DEVICE_AVPLAYER" maps to the core's
     * DEVICE_AVPLAYER. Any other string, lowercase forms included, returns null, and a null
     * argument throws NullPointerException.
     */
    public UpnpDevice.DeviceType toDeviceType(final String deviceType) {
        if (deviceType.equals(Device.DeviceType.DEVICE_PROVIDER.name())) {
            return UpnpDevice.DeviceType.DEVICE_PROVIDER;
        } else if (deviceType.equals(Device.DeviceType.DEVICE_IMAGEVIEWER.name())) {
            return UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER;
        } else if (deviceType.equals(Device.DeviceType.DEVICE_AVPLAYER.name())) {
            return UpnpDevice.DeviceType.DEVICE_AVPLAYER;
        } else if (deviceType.equals(Device.DeviceType.DEVICE_TV_CONTROLLER.name())) {
            return UpnpDevice.DeviceType.DEVICE_TV_CONTROLLER;
        } else if (deviceType.equals(Device.DeviceType.DEVICE_FILERECEIVER.name())) {
            return UpnpDevice.DeviceType.DEVICE_FILERECEIVER;
        } else if (deviceType.equals(Device.DeviceType.DEVICE_SCREENSHARING.name())) {
            return UpnpDevice.DeviceType.DEVICE_SCREENSHARING;
        }
        return null;
    }

    /**
     * Maps each core type to a discovery broadcast action. A null or any other value gives null,
     * which onDeviceChanged treats as nothing to send.
     */
    public String toEventAction(final UpnpDevice.DeviceType deviceType) {
        if (deviceType == UpnpDevice.DeviceType.DEVICE_PROVIDER) {
            return "com.sec.android.allshare.event.EVENT_PROVIDER_DISCOVERY";
        } else if (deviceType == UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER) {
            return "com.sec.android.allshare.event.EVENT_IMAGE_VIEWER_DISCOVERY";
        } else if (deviceType == UpnpDevice.DeviceType.DEVICE_AVPLAYER) {
            return "com.sec.android.allshare.event.EVENT_AV_PLAYER_DISCOVERY";
        } else if (deviceType == UpnpDevice.DeviceType.DEVICE_TV_CONTROLLER) {
            return "com.sec.android.allshare.event.EVENT_SMARTCONTROL_DISCOVERY";
        } else if (deviceType == UpnpDevice.DeviceType.DEVICE_FILERECEIVER) {
            return "com.sec.android.allshare.event.EVENT_FILERECEIVER_DISCOVERY";
        } else if (deviceType == UpnpDevice.DeviceType.DEVICE_SCREENSHARING) {
            return "com.sec.android.allshare.event.EVENT_SCREENSHARING_DISCOVERY";
        }
        return null;
    }

    @Override
    public void onDeviceChanged(final CpDeviceDescriptionInfo desc, final ActionError error) {
        // Both arguments must be non-null, since toString() is called on them before anything
        // else.
        LOG.debug(error.toString(), desc.toString());
        UpnpDevice deviceInfo = desc.toDeviceInfo();
        List<UpnpDevice.DeviceType> deviceTypeList = desc.getDeviceTypes();

        // One event goes out per device type, so a device reporting PROVIDER and AVPLAYER yields
        // two events carrying the same device info. TV controller types are skipped, so their
        // action from toEventAction is never sent from here.
        for (UpnpDevice.DeviceType deviceType : deviceTypeList) {
            if (deviceType != UpnpDevice.DeviceType.DEVICE_TV_CONTROLLER) {
                // Only ActionError.DEVICE_ADDED maps to "ADDED"; every other error value is
                // reported as "REMOVED".
                final Bundle bnd = buildEventBundle(deviceType, deviceInfo, error == ActionError.DEVICE_ADDED ? "ADDED" : "REMOVED");
                final String eventType = toEventAction(deviceType);
                if (eventType != null) {
                    sendEvent(eventType, bnd);
                }
            }
        }
    }

    /**
     * Builds the event bundle.
     *
     * @param deviceType type of the device
     * @param device     the device
     * @param eventType  event type, "ADDED" or "REMOVED"
     *
     * @return the event bundle
     */
    public Bundle buildEventBundle(final UpnpDevice.DeviceType deviceType, final UpnpDevice device, final String eventType) {

        Bundle bnd = new Bundle();
        Bundle deviceBundle = BundleCache.cacheBundle(context, device, deviceType);
        bnd.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.GLOBAL");
        bnd.putString("BUNDLE_STRING_TYPE", eventType);
        bnd.putParcelable("BUNDLE_PARCELABLE_DEVICE", deviceBundle);
        // BUNDLE_ENUM_ERROR reflects whether the device's bound interface has a network at the
        // moment of building, not the outcome of discovery; a REMOVED event on a live interface
        // still carries SUCCESS.
        if (systemEventMonitor.isNetworkAvailable(device.getBoundInterface())) {
            bnd.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
        } else {
            bnd.putString("BUNDLE_ENUM_ERROR", ERROR.NETWORK_NOT_AVAILABLE.name());
        }
        return bnd;
    }

    @Override
    public void register() {
        // Attaches this handler as the core's discovery listener; unregister() detaches the same
        // instance.
        UPnPManager.registerDeviceDiscoveryListener(this);
    }

    @Override
    public void unregister() {
        UPnPManager.unregisterDeviceDiscoveryListener(this);
    }

    @Override
    public Bundle getDeviceById(final String deviceId, final String deviceType) {
        // A null core list and a list with no match both give an empty Bundle, never null.
        List deviceList = getDevices(deviceType);
        if (deviceList == null) {
            return new Bundle();
        }
        Iterator iterator = deviceList.iterator();
        while (iterator.hasNext()) {
            UpnpDevice deviceInfo = (UpnpDevice) iterator.next();
            // This is a substring match, not equality: deviceId "abc" matches a device id
            // "uuid:abc-1", and the first such device in core order wins.
            if (deviceInfo.getDeviceId().contains(deviceId)) {
                return BundleCache.cacheBundle(context, deviceInfo, toDeviceType(deviceType));
            }
        }
        return new Bundle();
    }

    @Override
    public Bundle getDeviceByAddress(final String ipAddress, final String deviceType) {
        List deviceList = getDevices(deviceType);
        if (deviceList == null) {
            return new Bundle();
        }
        Iterator iterator = deviceList.iterator();
        while (iterator.hasNext()) {
            UpnpDevice deviceInfo = (UpnpDevice) iterator.next();
            // Compares ipAddress exactly against the device's IP address; the first match wins.
            if (deviceInfo.getIpAddress().equals(ipAddress)) {
                return BundleCache.cacheBundle(context, deviceInfo, toDeviceType(deviceType));
            }
        }
        return new Bundle();
    }

    @Override
    public ArrayList getDeviceList(final String domain, final String type, final String ifaceAddress) {
        // Unlike the by-id and by-address lookups, a null core list here returns null rather than
        // an empty result.
        final List devices = getDevices(type);
        if (devices == null) {
            LOG.errorAndStore("getDeviceList", "DeviceList returned from core is null");
            return null;
        }
        final ArrayList bundles = new ArrayList();
        // A null or empty ifaceAddress turns off the interface filter; otherwise a device is kept
        // only when its bound interface equals the address exactly.
        final String interfaceAddr = (ifaceAddress == null) ? "" : ifaceAddress;
        Iterator iterator = devices.iterator();
        Bundle bundle;

        // domain must be non-null. MY_DEVICE keeps devices flagged by getMyDevice, LOCAL_NETWORK
        // keeps the rest, and REMOTE_NETWORK matches no device and only logs, so it yields an
        // empty list.
        while (iterator.hasNext()) {
            UpnpDevice upnpCoreDevice = (UpnpDevice) iterator.next();
            // an unknown domain accepts every device
            if (domain.equals(Device.DeviceDomain.MY_DEVICE.name()) && upnpCoreDevice.getMyDevice() ||
                    domain.equals(Device.DeviceDomain.LOCAL_NETWORK.name()) && !upnpCoreDevice.getMyDevice() ||
                    !domain.equals(Device.DeviceDomain.MY_DEVICE.name())
                    && !domain.equals(Device.DeviceDomain.LOCAL_NETWORK.name())
                    && !domain.equals(Device.DeviceDomain.REMOTE_NETWORK.name())) {
                if (interfaceAddr.length() <= 0 || interfaceAddr.equals(upnpCoreDevice.getBoundInterface())) {
                    bundle = BundleCache.cacheBundle(context, upnpCoreDevice, toDeviceType(type));
                    bundles.add(bundle);
                    LOG.info("getDeviceList", "Adding device to the bundle "+upnpCoreDevice);
                }
            } else if (domain.equals(Device.DeviceDomain.REMOTE_NETWORK.name())) {
                LOG.debug("[getDeviceList]: ", "The domain is "+Device.DeviceDomain.REMOTE_NETWORK.name());
            }
        }
        LOG.info("getDeviceList", "Bundled device list size: "+bundles.size());
        return bundles;
    }

}
