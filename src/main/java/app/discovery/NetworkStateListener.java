/*
 * Passes network interface events on to a DiscoveryManager. Only NIC_ADDED counts, and only when
 * the network manager can find the named interface; in that case the manager's resetListeners
 * walks its devices. All other event types are ignored.
 */
package app.discovery;

import upnp.transport.NetworkInterfaceManager;
import upnp.transport.NicEventType;

import handler.NetworkEventHandler;

public class NetworkStateListener implements NetworkEventHandler {
    public final DiscoveryManager discoveryManager;
    public final NetworkInterfaceManager networkManager;

    public NetworkStateListener(DiscoveryManager discoveryManager, NetworkInterfaceManager networkManager) {
        this.discoveryManager = discoveryManager;
        this.networkManager = networkManager;
    }

    @Override
    public void onNetworkEvent(String interfaceName, NicEventType eventType) {
        if (eventType == NicEventType.NIC_ADDED) {
            if (this.networkManager.getInterfaceByName(interfaceName) == null) {
                return;
            }
            this.discoveryManager.resetListeners();
        }
    }
}
