/*
 * Common stop contract TcpServer uses to close its tracked sessions.
 */
package upnp.transport;

public interface Stoppable {
    void stop();
}
