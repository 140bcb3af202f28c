/*
 * Creates one ActionRequest per action, sends it, and keeps it in the shared PendingRequests until
 * its response arrives; at that point the request unregisters itself. The MRCP id and default user
 * agent set here are passed to each later request.
 */
package app.control;

import allshare.error.ErrorCode;
import app.support.Logger;
import app.upnp.EventCallback;
import com.samsung.android.upnp.common.ErrorException;
import upnp.transport.OutgoingTcpSession;

/**
 * Sends control action requests and keeps them registered until they complete.
 */
public class ActionSender {    
    public static final Logger log = Logger.create2("ControlRequestor", "UPNP");
    public final PendingRequests pending;
    public String mrcpId = "";
    public String defaultUserAgent;
    
    public ActionSender(PendingRequests requests) {
        this.pending = requests;
    }

    public void unregister(ActionRequest req) {
        pending.remove(req);
    }

    public OutgoingTcpSession sendAction(String headers, String action, String destUri, String body, String userAgent,
            EventCallback callback, Object userData) throws ErrorException {
        // A null callback is rejected before anything is sent.
        if (callback == null) {
            throw new ErrorException(ErrorCode.AS_CPC_INVALID_PARAMETER, "sendAction",
                    "Invalid argument - upperLayerCallback");
        }

        ActionRequest request = new ActionRequest(callback, userData, defaultUserAgent, this);
        OutgoingTcpSession response;
        try {
            log.log("sendAction", action + " : " + body);
            // The request is its own response listener, so the reply reaches its onResponse.
            response = request.sendPacket(headers, action, destUri, body, userAgent, mrcpId, request);
            // A request is added only after a successful send. On failure, sendPacket has already
            // released it, and it is never registered.
            pending.add(request);
        } catch (ErrorException e) {
            // Any send error is rethrown as a packet-sending failure.
            throw new ErrorException(ErrorCode.AS_CPC_PACKET_SENDING_FAILED, "sendAction",
                    "Request registration failed!!!");
        }
        
        return response;
    }

    public void setDefaultUserAgent(String defaultUserAgent) {
        this.defaultUserAgent = defaultUserAgent;
    }

    public void setMrcpId(String mrcpId) {
        this.mrcpId = mrcpId;
    }
}
