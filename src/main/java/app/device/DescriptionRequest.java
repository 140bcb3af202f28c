/*
 * Fetches a device description over TCP for one discovered UDN, with a single timed retry.
 * sendRequest builds a GET from the stored path, host, port and user agent, opens a session with
 * this object as its listener and arms a 30-second timer. onResponse, or an outside call to
 * cancelTimeout, disarms the timer and stops every pending session. Subclasses supply
 * handleResponse for a reply and onTimeout for final failure, which runs after the request has
 * been removed from the CpDiscoveryManager. timeoutTask and retryCount are shared between the
 * timer thread and callers, and this object's monitor guards them.
 */
package app.device;

import com.samsung.android.upnp.common.ErrorException;

import app.support.Logger;

import http.message.HTTPMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import upnp.listener.ResponseListener;
import upnp.transport.NetworkLayer;
import upnp.transport.OutgoingTcpSession;
import scheduler.TaskScheduler;

public abstract class DescriptionRequest
        implements ResponseListener {
    public static final Logger LOG = Logger.create2("Request", "UPNP");
    public String descriptionUrl;
    public final String requestPath;
    public final String host;
    public final int port;
    public final String userAgent;
    public final String address;
    public final String deviceUdn;
    /**
     * Holds every session opened by the first send and by any resend, so cancelTimeout can stop
     * them all. Iterating it needs a lock on the list itself, because a synchronized list only
     * guards single calls.
     */
    public final List pendingSessions = Collections.synchronizedList(new ArrayList());
    public OutgoingTcpSession session;
    public TimerTask timeoutTask;
    public int retryCount = 0;
    public final CpDiscoveryManager controller;

    public DescriptionRequest(CpDiscoveryManager caller, String udn, String ipaddress, String httpRequestRoot, String httpHost, int httpPort, String defaultUa) {
        this.controller = caller;
        this.deviceUdn = udn;
        this.address = ipaddress;
        this.requestPath = httpRequestRoot;
        this.host = httpHost;
        this.port = httpPort;
        this.userAgent = defaultUa;
    }

    /**
     * Disarms the timer and stops all pending sessions, including the one that delivered this
     * message, before handing the message to handleResponse. A null message is logged, and neither
     * handleResponse nor onTimeout runs.
     */
    @Override
    public void onResponse(HTTPMessage httpMessage, OutgoingTcpSession session) {
        LOG.verbose("onResponseReceived", new StringBuilder().append("[").append(session.getId()).append("]Enter").toString());
        cancelTimeout();
        LOG.debug("onResponseReceived", new StringBuilder().append("[").append(session.getId()).append("]Stopped NowRequesting").toString());

        if (httpMessage == null) {
            LOG.errorAndStore("onResponseReceived", new StringBuilder().append("[").append(session.getId()).append("]httpMessage is null").toString());
            return;
        }

        handleResponse(httpMessage);
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * Produces a complete request head that ends in the blank CRLF line and has no body. For
     * requestPath "/d.xml", host "h" and port 8080 it starts with "GET /d.xml HTTP/1.1", then
     * "HOST: h:8080".
     */
    public final String buildRequest() {
        return new StringBuilder()
                .append("GET ").append(this.requestPath)
                .append(" HTTP/1.1\r\n")
                .append("HOST: ").append(this.host).append(":").append(this.port).append("\r\n")
                .append("ACCEPT-LANGUAGE: en-us\r\n")
                .append("Connection: Keep-Alive\r\n")
                .append("USER-AGENT: ").append(this.userAgent).append("\r\n")
                .append("Content-Length: 0\r\n")
                .append("\r\n")
                .toString();
    }

    public String getDescriptionUrl() {
        return this.descriptionUrl;
    }

    public final String getDeviceUdn() {
        return this.deviceUdn;
    }

    public abstract void handleResponse(HTTPMessage paramHTTPMessage);

    public abstract void onTimeout();

    /**
     * Each call opens a new session and overwrites session and timeoutTask, so a resend replaces
     * the earlier timer. The return value is the new session's id, and errors from the network
     * layer propagate to the caller.
     */
    public int sendRequest()
            throws ErrorException {
        LOG.debug("start", new StringBuilder().append("Trying to send GET message for ").append(this.requestPath).toString());

        this.session = NetworkLayer.sendTcpRequest(buildRequest(), this);
        // Registering the session is what lets cancelTimeout stop it later, whether the request
        // ends by a reply, a timeout or removal by the controller.
        this.pendingSessions.add(this.session);
        NetworkLayer.sendTcpPacket(this.session, this.host, this.port);
        // The first timeout expiry resends the request (retryCount 1). The second, or a failed
        // resend, gives up, unregisters the request from the controller and calls onTimeout.
        this.timeoutTask = TaskScheduler.getInstance().schedule(30000, new TimerTask() {
            @Override
            public void run() {
                // Shares the monitor with cancelTimeout, which nulls timeoutTask. A timer that
                // fires after cancellation sees null and exits, so a request that already got its
                // answer neither resends nor reports a timeout.
                synchronized (DescriptionRequest.this) {
                    if (timeoutTask == null) {
                        return;
                    }
                    retryCount += 1;

                    if (retryCount <= 1) {
                        try {
                            LOG.debug("start", new StringBuilder().append("Request timed out, retry ").append(retryCount).toString());

                            sendRequest();
                            return;
                        } catch (ErrorException localErrorException) {
                            LOG.logWithDetail("start", "Description request resend failed for device OutgoingSessionId = " + session.getId(), ", Udn : " + deviceUdn);
                        }

                    } else {
                        LOG.logWithDetail("start", "Description request failed for device OutgoingSessionId = " + session.getId(), ", Udn : " + deviceUdn);
                    }
                }
                // Outside the lock: removeRequest takes the controller's list lock, under which
                // the controller calls cancelTimeout.
                controller.removeRequest(DescriptionRequest.this);
                onTimeout();
            }
        });
        LOG.logWithDetail("start",
                new StringBuilder()
                        .append("[").append(this.session.getId()).append("]Requesting description of : ")
                        .append(this.port).append(" ").append(this.requestPath).toString(),
                new StringBuilder().append(", ip : ").append(this.host).toString());
        return this.session.getId();
    }

    /**
     * Called from onResponse and by the controller. Once the timer is null and the list is empty,
     * a repeat call does nothing more.
     */
    public synchronized void cancelTimeout() {
        if (this.timeoutTask != null) {
            // Cancelling a TimerTask does not stop a run that is already in progress, so nulling
            // the field is what the timer's own null check relies on.
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }

        synchronized (this.pendingSessions) {
            for (OutgoingTcpSession session : (List<OutgoingTcpSession>) this.pendingSessions) {
                if (session != null) {
                    session.stop();
                }
            }
            this.pendingSessions.clear();
        }
    }
}
