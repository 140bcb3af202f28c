package handler;

import upnp.transport.NicEventType;

/**
 * Told when a network interface is added or removed.
 */
public interface NetworkEventHandler {
    void onNetworkEvent(String interfaceName, NicEventType eventType);
}
