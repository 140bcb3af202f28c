/*
 * Reacts to interface changes for a CpDiscoveryManager: an added interface restarts discovery on
 * it, and a removed one drops the devices and requests tied to it and reports their removal.
 */
package app.device;

import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;

import java.util.List;

import handler.NetworkEventHandler;

import upnp.transport.NicEventType;

public class NetworkStateListener implements NetworkEventHandler {
   public static final Logger LOGGER = Logger.forModule("CPNetworkStateListener", "UPNP");
   public final CpDiscoveryManager controlPointManager;

   public NetworkStateListener(CpDiscoveryManager controlPointManager) {
      this.controlPointManager = controlPointManager;
   }

   @Override
   public void onNetworkEvent(String name, NicEventType type) {
      LOGGER.info("onNetworkChanged", "Received NIC change event [" + type.name() + "] for [" + name + "]");
      switch(type) {
      case NIC_ADDED:
         // Pending search tasks are cancelled first so isRescanAllowed does not refuse the
         // ssdp:all search scheduled for the new interface.
         this.controlPointManager.cancelSearchTasks();
         this.controlPointManager.scheduleScan("ssdp:all", name);
         break;
      case NIC_REMOVED:
         // Registry entries go first; each returned root tree is announced as removed afterwards.
         List rootDevices = this.controlPointManager.getRegistry().removeChildDevices(name);
         this.controlPointManager.cancelRequestsForAddress(name);

         for (CpDeviceDescriptionInfo rootDevice : (List<CpDeviceDescriptionInfo>) rootDevices) {
            this.controlPointManager.removeDeviceTree(rootDevice);
         }

         break;
      default:
         LOGGER.errorAndStore("onNetworkChanged", "Unknown change in network!");
      }

   }
}
