/*
 * Ties application ids to search handles. registerSearchTarget flattens the requested device types
 * into a URN list, gets a handle from GenericCPManager and stores it in CpRegistry;
 * unregisterSearchTarget reverses that. rescanDeviceByAppId chooses between a full rescan and an
 * unsubscribe, depending on whether the id is registered.
 */
package app.upnp.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.support.Logger;

public abstract class DeviceListManager {
    public static final Logger log = Logger.create2("DeviceListManager", "UPNP");

    /**
     * Flattens the URNs of every device type into one list, in input order, keeping any
     * duplicates. Returns null, not an empty list, when pTarget is null or empty.
     */
    public static List collectDevices(List<UpnpDevice.DeviceType> pTarget) {
        List deviceList = new ArrayList();
        if (pTarget == null || pTarget.isEmpty()) {
            deviceList = null;
        } else {
            Iterator iterator = pTarget.iterator();

            while(iterator.hasNext()) {
                UpnpDevice.DeviceType deviceType = (UpnpDevice.DeviceType)iterator.next();
                deviceList.addAll(deviceType.getUrns());
            }
        }

        return deviceList;
    }

    /**
     * Fails when either argument is null or the id already has a handle. An empty pTarget still
     * reaches registerHandle, carrying the null list from collectDevices. An empty apId passes
     * these checks, but register ignores it, so success is returned with nothing stored.
     */
    public static ErrorCode registerSearchTarget(List<UpnpDevice.DeviceType> pTarget, String apId) {
        if (apId == null || pTarget == null) {
            return ErrorCode.AS_FAILURE;
        }

        if (CpRegistry.find(apId) != null) {
            return ErrorCode.AS_FAILURE;
        }

        List deviceList = collectDevices(pTarget);
        GenericCpInfo genericCpInfo = GenericCPManager.getInstance().registerHandle(deviceList, null);
        DeviceListManager.log.debug("registerSearchTarget", "--------> registerSearchTarget: pApplicationId = " + apId);
        DeviceListManager.log.debug("registerSearchTarget", "--------> registerSearchTarget: genericCPInfo = " + genericCpInfo);
        CpRegistry.register(apId, genericCpInfo);
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * For a registered id, the stored handle is passed to unsubscribe; for an unknown id, the
     * whole manager is rescanned instead.
     */
    public static ErrorCode rescanDeviceByAppId(DeviceManager manager, String apId) {
        if (apId != null && !apId.isEmpty()) {
            GenericCpInfo genericCpInfo = CpRegistry.find(apId);
            String desc = genericCpInfo == null ? "genericCPInfo is null" : "pApplicationId = " + apId + ", genericCPInfo = " + genericCpInfo;
            DeviceListManager.log.info("rescanDeviceByAppId", desc);
            return genericCpInfo == null ? manager.rescan() : GenericCPManager.getInstance().unsubscribe(genericCpInfo, null);
        } else {
            return ErrorCode.AS_CPD_INVALID_PARAMETER;
        }
    }

    public static void clearAll() {
        CpRegistry.clearAll();
    }

    /**
     * The registry entry is removed even when unregisterHandle fails, so the id becomes free for a
     * new registration; the code returned is the one from unregisterHandle.
     */
    public static ErrorCode unregisterSearchTarget(String apId) {
        if (apId == null) {
            return ErrorCode.AS_FAILURE;
        }

        GenericCpInfo genericCpInfo = CpRegistry.find(apId);
        if (genericCpInfo == null) {
            return ErrorCode.AS_FAILURE;
        } else {
        DeviceListManager.log.debug("unregisterSearchTarget", "--------> unregisterSearchTarget: applicationId before = " + apId);
        DeviceListManager.log.debug("unregisterSearchTarget", "--------> unregisterSearchTarget: genericCPInfo before = " + genericCpInfo);
        ErrorCode returnValue = GenericCPManager.getInstance().unregisterHandle(genericCpInfo);
        if (returnValue != ErrorCode.AS_SUCCESS) {
            DeviceListManager.log.warn("unregisterSearchTarget", "Call UnRegisterCP failed in unregisterSearchTarget!");
        }

        CpRegistry.unregister(apId);
        // Looked up again only so that the following log shows the registry state after removal.
        genericCpInfo = CpRegistry.find(apId);
            DeviceListManager.log.debug("unregisterSearchTarget", "--------> unregisterSearchTarget: applicationId after = " + apId);
            DeviceListManager.log.debug("unregisterSearchTarget", "--------> unregisterSearchTarget: genericCPInfo after = " + genericCpInfo);
        return returnValue;
        }
    }
}
