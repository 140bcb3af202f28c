/*
 * Tracks one control action sent over an outgoing TCP session and delivers at most one result to
 * its callback. sendPacket parses the control URL, builds an HTTP POST with buildPacket, opens the
 * session, records it with setResponse, arms a timeout task and only then sends. The result comes
 * either from onResponse with the reply's status and body, or from TimeoutTask with a fault body.
 * finish takes the held session under the object lock, so whichever arrives first wins. release
 * stops the session and the timer without calling the callback.
 */
package app.control;

import upnp.listener.ResponseListener;
import app.support.Logger;
import app.upnp.EventCallback;
import scheduler.TaskScheduler;
import uri.UriParser;
import allshare.error.ErrorCode;
import com.samsung.android.upnp.common.ErrorException;
import http.message.HTTPMessage;
import upnp.transport.NetworkLayer;
import upnp.transport.OutgoingTcpSession;

import java.nio.charset.StandardCharsets;
import java.util.TimerTask;

/**
 * Manages a single pending control action request.
 */  
public class ActionRequest implements ResponseListener {
    public static final Logger log = Logger.create2("ControlInfo", "UPNP");
    
    public final ActionSender requestor;
    public final EventCallback callback;
    public final Object userData; 
    public final String defaultUserAgent;   
    /**
     * Stays -1 until setResponse copies the session id; cancelAction in ControlApi finds pending
     * requests by this value.
     */
    public int actionId = -1; 
    /**
     * Held from setResponse until finish or release clears it; while it is null, no result can be
     * delivered.
     */
    public OutgoingTcpSession response;
    public TimerTask timeoutTask;

    public ActionRequest(EventCallback listener, Object userData, String defaultUserAgent, ActionSender requestor) {
        this.callback = listener;
        this.userData = userData;
        this.defaultUserAgent = defaultUserAgent;
        this.requestor = requestor;
    }
    
    /**
     * Callback listener implementation 
     */
    @Override
    public void onResponse(HTTPMessage msg, OutgoingTcpSession resp) {        
        // Removed from the pending list first, so cancelAction can no longer find this request.
        requestor.unregister(this);
        if (msg != null) {
            finish(msg.getStatusCode(), msg.getBody());
        } else {
            // With no message nothing is delivered here, and the timer stays armed, so the timeout
            // later reports the fault.
            log.errorAndStore("onResponseReceived", "message is null");
        }
    }

    public void cancelTimer() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    public int getActionId() {
        return actionId;
    }

    /**
     * The headers and action texts are inserted as they are, each followed by CRLF. CONTENT-LENGTH
     * counts UTF-8 bytes, not chars: a body "<a>é</a>" has 8 chars but 9 bytes.
     */
    public String buildPacket(String headers, String action, String body, String userAgent, String mrcpId,
            UriParser.ParsedUri controlUrl) {
        // Create the message string
        StringBuilder packet = new StringBuilder();

        packet.append("POST ")
            .append(controlUrl.path)
            .append(" HTTP/1.1\r\n")
            .append(headers)
            .append("\r\n")
            .append("Accept: */*\r\n")
            .append("CONTENT-LENGTH: ")
            .append(body.getBytes(StandardCharsets.UTF_8).length)
            .append("\r\n")
            .append("CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n")
            .append("USER-AGENT: ")
            .append(getUserAgent(userAgent))
            .append("\r\n")
            .append("X-MRCP-ID: ")
            .append(mrcpId)
            .append("\r\n")
            .append(action)
            .append("\r\n")
            .append("Connection: close\r\n\r\n")
            .append(body);

        return packet.toString();
    }

    /**
     * A null or empty argument falls back to defaultUserAgent, and if that is also null or empty,
     * to a fixed built-in string; any other argument is returned unchanged.
     */
    public String getUserAgent(String userAgent) {
        if (userAgent == null || userAgent.isEmpty()) {
            if (defaultUserAgent != null && !defaultUserAgent.isEmpty()) {
                userAgent = defaultUserAgent;
            } else {
                userAgent = "DLNADOC/1.50 SEC_HHP_Samsung Mobile/1.0 UPnP/1.0";
            }
        }
        return userAgent;
    }

    /**
     * Cancels the timer first so a late timeout cannot report a second result. The session is taken
     * under the lock, so only the first finish delivers, and a repeated finish or one after release
     * delivers nothing. The callback runs outside the lock.
     */
    public void finish(int code, String body) {
        OutgoingTcpSession session;
        synchronized (this) {
            cancelTimer();
            session = response;
            response = null;
        }
        if (session != null) {
            // The callback receives the session before it is stopped.
            callback.onActionResult(session, code, body, userData);
            session.stop();
        }
    }

    /**
     * Also copies the session id into actionId, which is the key cancelAction later looks up.
     */
    public void setResponse(OutgoingTcpSession response) {
        this.response = response;
        actionId = response.getId();
    }

    public OutgoingTcpSession sendPacket(String headers, String action, String destUri, String body, String userAgent,
            String mrcpId, ResponseListener listener) throws ErrorException {
        UriParser.ParsedUri uri = UriParser.parse(destUri);
        // An invalid control URL fails before any session or timer exists, so there is nothing to
        // release.
        if (!uri.valid) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "sendActionRequestPacket",
                    "Unable to form Absolute URI from Control URI");
        }
        // prepare request packet
        String packet = buildPacket(headers, action, body, userAgent, mrcpId, uri);
        OutgoingTcpSession response;
        try {
            response = NetworkLayer.sendTcpRequest(packet, listener);
            // Session and timer are set before the packet goes out: the response can arrive on
            // another thread before sendTcpPacket returns, and finish delivers it only while a
            // session is held.
            this.setResponse(response);
            // The task fires after the 30000 delay unless finish or release cancels it first.
            timeoutTask = TaskScheduler.getInstance().schedule(30000, new TimeoutTask());
            NetworkLayer.sendTcpPacket(response, uri.host, uri.port);
        } catch (ErrorException e) {
            // release stops whatever session was opened and cancels the timer; the error is then
            // rethrown as a general failure, and the callback is never called.
            release();
            throw new ErrorException(ErrorCode.AS_FAILURE, "sendActionRequestPacket",
                    "Action Request packet sending failed!!!");
        }
        return response;
    }

    /**
     * Stops the session and cancels the timer without delivering a result. Because response
     * becomes null, a later finish from onResponse or from the timeout delivers nothing.
     */
    public synchronized void release() {
        if (response != null) {
            response.stop();
            response = null;
        }
        cancelTimer();
    }    
    
    
    /**
     * Reports an action timeout fault when no response arrived in time.
     */
    public class TimeoutTask extends TimerTask {

        public TimeoutTask() {
        }

        @Override
        public void run() {
            log.info("onTimerCallback", "Action timeout for action id " + actionId);
            // Reports status 500 with a fixed SOAP fault body. If a response was already delivered
            // or the request was released, finish does nothing.
            finish(500,
                    "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>801</errorCode><errorDescription>Action Timeout</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
        }
    } 
}
