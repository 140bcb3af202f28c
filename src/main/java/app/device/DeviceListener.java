/*
 * Callback contract that receives one device description per event.
 */
package app.device;

import app.upnp2.CpDeviceDescriptionInfo;

public interface DeviceListener {
   void onDeviceEvent(CpDeviceDescriptionInfo device);
}
