/*
 * Receives the result of an action sent over an outgoing TCP session.
 */
package app.upnp;

import upnp.transport.OutgoingTcpSession;

public interface EventCallback {
    void onActionResult(OutgoingTcpSession outgoingTcpSession, int i, String str, Object obj);
}
