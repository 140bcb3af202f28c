/*
 * Caches discovered devices in one map keyed by the UDN joined with the interface name; each entry
 * pairs the device with a ready flag. Every map access synchronizes on the map itself. Discovery
 * adds, revalidates and removes entries, while resetValidity and markOutdated flag devices so that
 * later SSDP traffic or a rescan confirms them. Readiness and capability updates change entries
 * under the lock and then notify the listener outside it. Queries filter on device type,
 * readiness, validity and service-description state, and the exclude provider, when set, keeps
 * listed IPs out of validity resets.
 */
package app.device;

import android.text.TextUtils;

import allshare.error.UpnpDevice;

import app.support.Logger;

import app.upnp2.CpDeviceDescriptionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DeviceListCache implements DeviceInfoCache {
    /**
     * Supplies a list whose entries are compared with each device's getIp() during validity
     * resets. A null provider or a null list excludes nothing.
     */
    public interface ExcludeProvider {
        List getExcludedUdns();
    }

    /**
     * ready is true when an entry is added, set false by markNotReady and set true again by
     * markReady or updateProtocolInfo. getDevicesOfType lists only ready entries.
     */
    public static class DeviceEntry {
        public final CpDeviceDescriptionInfo device;
        public boolean ready;

        public DeviceEntry(CpDeviceDescriptionInfo device, boolean ready) {
            this.device = device;
            this.ready = ready;
        }
    }

    public static final Logger LOG = Logger.create2("DeviceList", "UPNP");

    public DeviceListener listener;
    public ExcludeProvider excludeProvider = null;

    /**
     * Raw map from the UDN-with-interface key to a DeviceEntry. Adding a device under an existing
     * key replaces the old entry.
     */
    public final HashMap devicesByUdn = new HashMap();

    @Override
    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * An empty key is rejected with a warning, and an unknown key is logged as an error with
     * nothing changed. The listener is not notified in any case.
     */
    @Override
    public void markNotReady(String deviceUdnWithInterfaceName) {
        if (TextUtils.isEmpty(deviceUdnWithInterfaceName)) {
            LOG.warn("needDelayNotify", "deviceUdnWithInterfaceName can not be empty");
            return;
        }
        synchronized (devicesByUdn) {
            DeviceEntry entry = (DeviceEntry) devicesByUdn.get(deviceUdnWithInterfaceName);
            if (entry == null) {
                LOG.errorAndStore("needDelayNotify", "Device info is null. This should not happen");
                return;
            }
            entry.ready = false;
        }
    }

    /**
     * A nonempty searchCaps turns search support on, while null or empty leaves the earlier value,
     * so this method never turns support off. The entry becomes ready and the listener hears of
     * it; an unknown key changes nothing and notifies no one.
     */
    @Override
    public void markReady(String deviceUdnWithInterfaceName, String searchCaps) {
        DeviceEntry entry;

        if (TextUtils.isEmpty(deviceUdnWithInterfaceName)) {
            LOG.warn("notifyDeviceSearchCaps", "Error!, In notifyDeviceSearchCaps, deviceUdn is empty!");
            return;
        }

        synchronized (devicesByUdn) {
            entry = (DeviceEntry) devicesByUdn.get(deviceUdnWithInterfaceName);
            if (entry != null) {
                if (searchCaps != null && searchCaps.isEmpty() == false) {
                    entry.device.getStatus().setSearchCapsSupported(true);

                }
                entry.ready = true;
            }
        }

        // Copied to a local so a concurrent setListener cannot swap it between the null check and
        // the call. The call runs after the map lock has been released.
        DeviceListener listener = this.listener;
        if (listener != null && entry != null) {
            listener.onDeviceEvent(entry.device);
        }
    }

    /**
     * Applies the six capability flags and marks the entry ready, then notifies the listener the
     * same way markReady does. An unknown key changes nothing and notifies no one.
     */
    @Override
    public void updateProtocolInfo(String deviceUdnWithInterfaceName, boolean showJpegLargeSource, boolean isDMRDevice,
                                   boolean supportFeatureList, boolean supportGuide, boolean supportBackup, boolean supportPremium) {
        DeviceEntry entry;

        if (TextUtils.isEmpty(deviceUdnWithInterfaceName)) {
            LOG.warn("notifyDMRProtocolInfo", "pDeviceUDNor pDeviceType can not be empty");
            return;
        }

        synchronized (devicesByUdn) {
            entry = (DeviceEntry) devicesByUdn.get(deviceUdnWithInterfaceName);
            if (entry != null) {
                applyProtocolInfo(entry, showJpegLargeSource, isDMRDevice, supportFeatureList, supportGuide, supportBackup, supportPremium);
                entry.ready = true;
            }
        }

        DeviceListener listener = this.listener;
        if (listener != null && entry != null) {
            listener.onDeviceEvent(entry.device);
        }
    }

    /**
     * Returns the stored entry reference, so callers see its ready flag and can change it outside
     * the map lock.
     */
    @Override
    public DeviceEntry getDeviceInfo(String deviceUdnWithInterfaceName) {
        if (deviceUdnWithInterfaceName == null || deviceUdnWithInterfaceName.isEmpty()) {
            LOG.warn("getDeviceInfoFromCache", "deviceUdnWithInterfaceName can not be NULL");
            return null;
        }

        DeviceEntry notifyDevice;
        synchronized (devicesByUdn) {
            notifyDevice = (DeviceEntry) devicesByUdn.get(deviceUdnWithInterfaceName);
        }

        return notifyDevice;
    }

    /**
     * Marks the device valid and stores a new ready entry, replacing any entry under the same key.
     */
    public void addDevice(CpDeviceDescriptionInfo device) {
        LOG.info("add", "[" + device.getFriendlyName() + "][" + device.getDeviceType() + "]");
        device.setDeviceValid(true);
        synchronized (devicesByUdn) {
            devicesByUdn.put(device.getUdnWithInterface(), new DeviceEntry(device, true));
        }
    }

    public void clear() {
        synchronized (devicesByUdn) {
            devicesByUdn.clear();
        }
    }

    public CpDeviceDescriptionInfo getDevice(String deviceUdnWithInterfaceName) {
        DeviceEntry entry;
        synchronized (devicesByUdn) {
            entry = (DeviceEntry) devicesByUdn.get(deviceUdnWithInterfaceName);
        }
        return entry == null ? null : entry.device;
    }

    /**
     * Returns device-info objects converted by toDeviceInfo, not cache entries, for devices whose
     * type list contains deviceType and that are both ready and valid. Every entry is logged,
     * whether it matches or not.
     */
    public List getDevicesOfType(UpnpDevice.DeviceType deviceType) {
        ArrayList devices = new ArrayList();

        LOG.info("getDevicesOfType", "Get devices of type: " + deviceType.name());

        synchronized (this.devicesByUdn) {
            this.devicesByUdn.values().iterator().forEachRemaining((entry) ->
                    addIfOfType(deviceType, devices, (DeviceEntry) entry));
        }

        LOG.info("getDevicesOfType", "Devices matching the type: " + deviceType + " amount: " + devices.size());
        return devices;
    }

    public static void addIfOfType(UpnpDevice.DeviceType deviceType, ArrayList devices, DeviceEntry entry) {
        if (entry.device.getDeviceTypes().contains(deviceType) &&
                entry.ready
                && entry.device.isDeviceValid()) {
            devices.add(entry.device.toDeviceInfo());
        }
        LOG.info("getDevicesOfType", "[" + entry.device.getFriendlyName() + "][" + entry.device.isDeviceValid() + "]" + "[ready: " + entry.ready + "]" + "[" + entry.device.getDeviceType() + "]");
    }

    /**
     * Compares the single getDeviceType value exactly, unlike getDevicesOfType, which checks the
     * device's list of types. DiscoveryListener fetches an outdated device's description again on
     * its next alive message or search response.
     */
    public static void markOutdatedByType(String deviceType, DeviceEntry entry) {
        CpDeviceDescriptionInfo device = entry.device;
        if (device.getDeviceType().equals(deviceType)) {
            device.setOutdated(true);
            LOG.info("markOutdatedByType", "[" + device.getFriendlyName() + "][" + device.getDeviceType() + "] outdated");
        }
    }

    /**
     * "ssdp:all" and "upnp:rootdevice" match every type; any other target must equal the device
     * type exactly. Only devices whose valid flag is false are returned, which is the set
     * RescanTask probes after a validity reset.
     */
    public List getDevicesByTarget(String searchTarget) {
        boolean matchAll = searchTarget.equals("ssdp:all") || searchTarget.equals("upnp:rootdevice");
        List devices = new ArrayList();
        synchronized (devicesByUdn) {
            for (DeviceEntry entry : (Collection<DeviceEntry>) devicesByUdn.values()) {
                if (!matchAll && !entry.device.getDeviceType().equals(searchTarget)) {
                    continue;
                }
                if (entry.device.isDeviceValid()) {
                    continue;
                }
                devices.add(entry.device);
            }
        }
        return devices;
    }

    /**
     * Checks only isServiceDescriptionAvailable, not the valid flag. An unknown key or a null
     * device returns null.
     */
    public CpDeviceDescriptionInfo getValidDevice(String deviceUdnWithInterfaceName) {
        DeviceEntry entry;
        synchronized (devicesByUdn) {
            entry = (DeviceEntry) devicesByUdn.get(deviceUdnWithInterfaceName);
        }
        return entry != null && entry.device != null && entry.device.isServiceDescriptionAvailable() ? entry.device : null;
    }

    public void markOutdated(String deviceType) {
        synchronized (devicesByUdn) {
            devicesByUdn.values().forEach((entry) -> markOutdatedByType(deviceType, (DeviceEntry) entry));
        }
    }

    /**
     * Removes only the entry under this device's own key; embedded devices stay cached, unlike
     * with removeDeviceHierarchy.
     */
    public void removeDevice(CpDeviceDescriptionInfo device) {
        synchronized (devicesByUdn) {
            devicesByUdn.remove(device.getUdnWithInterface());
        }

        LOG.info("remove", "[" + device.getFriendlyName() + "][" + device.isDeviceValid() + "][" + device.getDeviceType() + "]");
    }

    public void removeDeviceByUdn(String udnWithInterfaceName) {
        synchronized (devicesByUdn) {
            devicesByUdn.remove(udnWithInterfaceName);
        }

        LOG.info("removeByUdn", udnWithInterfaceName);
    }

    /**
     * Recurses through embedded devices while holding the map lock, which Java monitors allow a
     * thread to re-enter. A device without embedded devices returns early, so the trailing log
     * line runs only for devices that have them.
     */
    public void removeDeviceHierarchy(CpDeviceDescriptionInfo deviceInfo) {
        synchronized (devicesByUdn) {
            devicesByUdn.remove(deviceInfo.getUdnWithInterface());

            // If has embedded devices, remove them too
            List embeddedDevices = deviceInfo.getEmbeddedDevices();
            if (embeddedDevices == null || embeddedDevices.isEmpty()) {
                LOG.info("removeDeviceHierarchy", "return - [" + deviceInfo.getFriendlyName() + "][" + deviceInfo.isDeviceValid() + "][" + deviceInfo.getDeviceType() + "]");
                return;
            }
            for (CpDeviceDescriptionInfo embeddedDevice : (List<CpDeviceDescriptionInfo>) embeddedDevices) {
                removeDeviceHierarchy(embeddedDevice);
            }
        }
        LOG.info("removeDeviceHierarchy", "[" + deviceInfo.getFriendlyName() + "][" + deviceInfo.isDeviceValid() + "][" + deviceInfo.getDeviceType() + "]");
    }

    /**
     * Collects devices on the given interface, plus any with an empty interface name, and removes
     * each one along with its embedded devices. Collecting first avoids changing the HashMap while
     * iterating its values view, which would throw ConcurrentModificationException. The returned
     * list holds only the collected top-level devices, not the embedded ones removed with them.
     */
    public List removeChildDevices(String parentNetworkInterfaceName) {
        List devices = new ArrayList();
        synchronized (devicesByUdn) {
            for (DeviceEntry entry : (Collection<DeviceEntry>) devicesByUdn.values()) {
                String deviceInterfaceName = entry.device.getInterfaceName();
                if (!deviceInterfaceName.isEmpty() && !parentNetworkInterfaceName.equals(deviceInterfaceName)) {
                    continue;
                }
                devices.add(entry.device);
            }

            for (CpDeviceDescriptionInfo device : (List<CpDeviceDescriptionInfo>) devices) {
                removeDeviceHierarchy(device);
            }
        }
        return devices;
    }

    /**
     * Clears the valid flag on matching devices so they must be confirmed again by a later SSDP
     * message or a rescan. Devices of another type, devices whose IP is in the exclude list and
     * devices without a service description keep their flag. The logged count is the number of
     * flags cleared.
     */
    public void resetValidity(String deviceType) {
        int count;
        synchronized (this.devicesByUdn) {
            List excludedUdns;
            if (this.excludeProvider != null) {
                excludedUdns = this.excludeProvider.getExcludedUdns();
            } else {
                excludedUdns = null;
            }
            boolean matchAll = deviceType.equals("ssdp:all") || deviceType.equals("upnp:rootdevice");
            count = 0;
            for (DeviceEntry entry : (Collection<DeviceEntry>) this.devicesByUdn.values()) {
                if ((!matchAll && !entry.device.getDeviceType().equals(deviceType))
                        || (excludedUdns != null && excludedUdns.contains(entry.device.getIp()))
                        || !entry.device.isServiceDescriptionAvailable()
                )
                    continue;
                entry.device.setDeviceValid(false);
                count++;
            }
        }
        LOG.info("resetDeviceListValidity", "Reset " + count + " devices, Exit");
    }

    /**
     * Works like resetValidity but also requires an exact interface-name match, and it logs no
     * count.
     */
    public void resetValidityForType(String deviceType, String interfaceName) {
        synchronized (this.devicesByUdn) {
            List excludedUdns;

            if (this.excludeProvider != null) {
                excludedUdns = this.excludeProvider.getExcludedUdns();
            } else {
                excludedUdns = null;
            }
            boolean matchAll = deviceType.equals("ssdp:all") || deviceType.equals("upnp:rootdevice");

            for (DeviceEntry entry : (Collection<DeviceEntry>) this.devicesByUdn.values()) {
                if (!entry.device.getInterfaceName().equals(interfaceName)
                        || (!matchAll && !entry.device.getDeviceType().equals(deviceType))
                        || (excludedUdns != null && excludedUdns.contains(entry.device.getIp()))
                        || !entry.device.isServiceDescriptionAvailable())
                    continue;
                entry.device.setDeviceValid(false);
            }
        }
        LOG.info("resetDeviceListValidity", "exit");
    }

    public void setExcludeProvider(ExcludeProvider excludeProvider) {
        this.excludeProvider = excludeProvider;
    }

    /**
     * Writes the six flags to the device status in this order, then ORs bits into the ability
     * mask: 2 when showJpegLargeSource is set, and 4 when isDMRDevice or supportFeatureList is
     * set. Existing bits are kept, so an ability of 1 with all flags true becomes 7. A null entry
     * or device is logged and nothing changes.
     */
    public final void applyProtocolInfo(DeviceEntry deviceEntry, boolean showJpegLargeSource, boolean isDMRDevice,
                                   boolean supportFeatureList, boolean supportGuide, boolean supportBackup, boolean supportPremium) {
        CpDeviceDescriptionInfo cacheDevice = null;
        if (deviceEntry != null) {
            cacheDevice = deviceEntry.device;
        }

        if (deviceEntry == null || cacheDevice == null) {
            LOG.errorAndStore("updateDevice", "Invalid device cache or device info.");
            return;
        }

        cacheDevice.getStatus().setImageSupported(showJpegLargeSource);
        cacheDevice.getStatus().setAudioSupported(isDMRDevice);
        cacheDevice.getStatus().setVideoSupported(supportFeatureList);
        cacheDevice.getStatus().setPlaylistSupported(supportGuide);
        cacheDevice.getStatus().setAudioPlaylistSupported(supportBackup);
        cacheDevice.getStatus().setVideoPlaylistSupported(supportPremium);

        if (showJpegLargeSource)
            cacheDevice.setDeviceAbilityType(cacheDevice.getDeviceAbilityType() | 2);
        if (isDMRDevice || supportFeatureList)
            cacheDevice.setDeviceAbilityType(cacheDevice.getDeviceAbilityType() | 4);
    }

}
