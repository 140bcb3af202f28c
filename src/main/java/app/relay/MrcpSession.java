/*
 * The contract a session implements to take an HTTP request and then send its output.
 */
package app.relay;

import allshare.error.ErrorCode;
import http.message.HTTPMessage;

public interface MrcpSession {
    void reset();
    boolean isReady();
    void clearRequest();
    ErrorCode handleRequest(HTTPMessage request);
}
