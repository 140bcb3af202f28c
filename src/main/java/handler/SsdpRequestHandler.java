package handler;

import http.message.HTTPMessage;

/**
 * A handler of received SSDP datagrams; the first that can handle a message gets it.
 */
public interface SsdpRequestHandler {
    boolean canHandle(HTTPMessage message);

    void handleRequest(HTTPMessage message);
}
