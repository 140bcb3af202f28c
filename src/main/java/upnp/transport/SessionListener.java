/*
 * Callback receiving a Stoppable session once an outgoing session has finished.
 */
package upnp.transport;

public interface SessionListener {
    void onSessionFinished(Stoppable session);
}
