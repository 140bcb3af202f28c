/*
 * Reports an outcome for a session: an error code, a result list and a detail string, all in one
 * call.
 */
package app.upnp.device;

import java.util.List;

import allshare.error.ErrorCode;
import upnp.transport.OutgoingTcpSession;

public interface ResultCallback {
    void onResult(OutgoingTcpSession session, ErrorCode errorCode, List results, String detail);
}
