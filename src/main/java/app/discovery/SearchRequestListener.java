/*
 * Answers incoming SSDP M-SEARCH requests for a DiscoveryManager. canHandle accepts a request that
 * has a start line and matches any search rule. handleRequest then calls sendMsearchResponse and
 * only logs a failing code. That method skips requests from this host or from loopback, checks ST,
 * address and port, and runs each session device through ResponseSender, turning the shared found
 * flag into the result.
 */
package app.discovery;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.support.Logger;

import response.ResponseCallback;

import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;

import upnp.transport.DeviceFilter;

import handler.SsdpRequestHandler;

import allshare.error.ErrorCode;

public class SearchRequestListener implements SsdpRequestHandler {
    public static final Logger LOG = Logger.create2("DiscoveryRequestListener", "UPNP");
    /**
     * Built by DiscoveryManager; with no rules, canHandle rejects every request.
     */
    public final List searchRules;
    public DiscoveryManager manager;

    public SearchRequestListener(List searchRules, DiscoveryManager manager) {
        this.searchRules = searchRules;
        this.manager = manager;
    }

    public static void sendResponse(SearchRequestListener listener, AtomicBoolean found, String host, String ip, int port, String searchTarget, ResponseCallback responseMessage) {
        listener.doSendResponse(found, host, ip, port, searchTarget, responseMessage);
    }

    private void doSendResponse(AtomicBoolean found, String host, String ip, int port, String searchTarget, ResponseCallback responseMessage) {
        throw null;
    }

    @Override
    public boolean canHandle(HTTPMessage request) {
        if (request == null || request.getStartLine() == null) {
            return false;
        }
        Iterator<DeviceFilter> it = this.searchRules.iterator();
        while (it.hasNext()) {
            if (it.next().matches(request)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleRequest(HTTPMessage request) {
        // The code is only logged, never returned to the caller.
        ErrorCode result = sendMsearchResponse(request);
        if (result != ErrorCode.AS_SUCCESS) {
            LOG.errorAndStore("onUDPRequestReceived", "SendMsearchResponse failed!" + result);
        }
    }

    /**
     * Returns AS_SUCCESS without replying when ip equals the local address or is a loopback
     * address. Returns AS_FAILURE when ST or ip is missing or empty, or the port is not positive.
     * Returns AS_CDD_SEND_PACKET_ERROR when no device set found.
     */
    public ErrorCode sendMsearchResponse(HTTPMessage request) {
        // The sender's address comes from getPath and the local one from getResourcePath;
        // localAddress is compared only when ip is non-null.
        String ip = request.getPath();
        String localAddress = request.getResourcePath();
        // Requests coming from this host or from loopback are not answered
        if (ip != null && (localAddress.equals(ip) || ip.contains("127.0.0.") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1"))) {
            return ErrorCode.AS_SUCCESS;
        }
        int port = request.getPort();
        String searchTarget = request.getKnownHeader(HTTPHeaderKey.ST);
        // The same flag goes to every ResponseSender, so it reflects the whole walk.
        AtomicBoolean found = new AtomicBoolean(false);
        if (searchTarget == null || searchTarget.isEmpty() || ip == null || ip.isEmpty() || port <= 0) {
            LOG.logWithDetail("sendMsearchResponse", String.format("Search Target ST  creation failed, target: %s port: %s", searchTarget, port), String.format(", ip %s", ip));
            return ErrorCode.AS_FAILURE;
        }
        // Walks a copy of the device list and needs a started manager. Example: with no devices
        // the loop never runs, found stays false and the result is AS_CDD_SEND_PACKET_ERROR.
        this.manager.getSearchSession().getDevices().iterator().forEachRemaining(new ResponseSender(this, found, localAddress, ip, port, searchTarget));
        if (!found.get()) {
            return ErrorCode.AS_CDD_SEND_PACKET_ERROR;
        }
        return ErrorCode.AS_SUCCESS;
    }
}
