/*
 * Wraps a CpDiscoveryManager and a DeviceListCache into one entry point for UPnP discovery:
 * control points are registered by device type, searches are triggered and device descriptions are
 * looked up by UDN. The cache is created with this object and handed to the manager in initialize,
 * so both work on the same device list. Apart from initialize, which creates manager, only
 * getDeviceDetailInfo, getRegistry, getDevicesByType and addListener avoid manager, so initialize
 * must run before the rest; terminate drops the manager again.
 */
package app.device;

import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;

import com.samsung.android.upnp.common.ErrorException;

import java.util.List;

import handler.ActionHandler;

import upnp.transport.NetworkInterfaceManager;

public class CpDiscovery {
   public static final Logger LOGGER = Logger.forModule("CpDiscovery", "UPNP");
   public CpDiscoveryManager manager;
   public final DeviceListCache registry = new DeviceListCache();

   /**
    * Static, so it changes the user agent for every manager, not just this instance's.
    */
   public static void setUserAgent(String userAgent) {
      CpDiscoveryManager.setUserAgent(userAgent);
   }

   public void setAutoRescan(boolean isEnabled) {
      if (isEnabled) {
         this.manager.enableAutoRescan();
      } else {
         this.manager.disableAutoRescan();
      }

   }

   /**
    * Returns null after logging when udn is empty or the registry has no valid device for it; udn
    * itself must not be null.
    */
   public CpDeviceDescriptionInfo getDeviceDetailInfo(String udn) {
      if (udn.isEmpty()) {
         LOGGER.errorAndStore("getDeviceDetailInfo", "INVALID PARAM!");
         return null;
      } else {
         CpDeviceDescriptionInfo device = this.registry.getValidDevice(udn);
         if (device == null) {
            LOGGER.errorAndStore("getDeviceDetailInfo", "Device not present for given udn.");
            return null;
         } else {
            return device;
         }
      }
   }

   public DeviceInfoCache getRegistry() {
      return this.registry;
   }

   public List getDevicesByType(UpnpDevice.DeviceType type) {
      return this.registry.getDevicesOfType(type);
   }

   public void initialize(NetworkInterfaceManager controller, boolean useAltMulticast) {
      this.manager = new CpDiscoveryManager(this.registry, useAltMulticast);
      this.manager.start(controller);
      LOGGER.info("initialize", "CP Discovery Initialization Successful");
   }

   /**
    * Only marks each registered device type outdated in the registry; unlike refreshDevices it
    * sends no search packets.
    */
   public void rescanAll() {
      this.manager.rescanRegisteredTypes();
   }

   /**
    * An empty type raises ErrorException with AS_FAILURE; otherwise the handle is stored and a
    * search for its type follows about 500 ms later.
    */
   public ControlPointHandle registerControlPoint(String deviceType, String userAgent, ActionHandler listener) throws ErrorException {
      if (deviceType.isEmpty()) {
         throw new ErrorException(ErrorCode.AS_FAILURE, "registerCP", "Device Type Empty");
      } else {
         ControlPointHandle controlPoint = new ControlPointHandle(deviceType, userAgent, listener);
         this.manager.addControlPoint(controlPoint);
         LOGGER.info("registerCP", "Success");
         return controlPoint;
      }
   }

   public void rescan(String deviceType) {
      ErrorCode error = this.manager.rescan(deviceType);
      if (error != ErrorCode.AS_SUCCESS) {
         LOGGER.errorAndStore("rescan", "failed");
      }

   }

   public void refreshDevices() {
      this.manager.rescanAllTypes();
   }

   public void addListener(DeviceListCache.ExcludeProvider provider) {
      this.registry.setExcludeProvider(provider);
   }

   public void terminate() {
      this.manager.terminate();
      this.manager = null;
   }

   public void unregisterControlPoint(ControlPointHandle controlPoint) {
      this.manager.removeControlPoint(controlPoint);
   }
}
