package upnp.listener;

import http.message.HTTPMessage;
import upnp.transport.IncomingTcpSession;

/**
 * A handler of received TCP requests; the first that can handle a request gets it.
 */
public interface EventRequestListener {
    boolean canHandle(HTTPMessage request);

    void handleRequest(HTTPMessage request, IncomingTcpSession session);
}
