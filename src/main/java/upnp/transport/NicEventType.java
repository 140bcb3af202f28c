package upnp.transport;

/**
 * The enum Nic event.
 */
public enum NicEventType
{
    /**
     * Nic added nic event type.
     */
    NIC_ADDED,
    /**
     * Nic removed nic event type.
     */
    NIC_REMOVED
}
