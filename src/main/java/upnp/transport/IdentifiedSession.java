package upnp.transport;

/**
 * The interface Session.
 */
public interface IdentifiedSession extends Stoppable {
    /**
     * Gets session id.
     *
     * @return the session id
     */
    int getId();
}
