/*
 * Pairs a service type with its ServiceMaps so DeviceDescParser can reuse a looked-up service's
 * action table.
 */
package app.upnp.device;

import app.upnp2.ServiceMaps;

public class ServiceCacheEntry {
   public final String serviceType;
   public final ServiceMaps serviceInfo;

   public ServiceCacheEntry(String serviceType, ServiceMaps serviceInfo) {
      this.serviceType = serviceType;
      this.serviceInfo = serviceInfo;
   }

   public ServiceMaps getServiceInfo() {
      return this.serviceInfo;
   }
}
