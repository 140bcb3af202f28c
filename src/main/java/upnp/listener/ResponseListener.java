package upnp.listener;

import http.message.HTTPMessage;
import upnp.transport.OutgoingTcpSession;

/**
 * Receives the reply to an outgoing TCP request.
 */
public interface ResponseListener {
    void onResponse(HTTPMessage response, OutgoingTcpSession session);
}
