/*
 * Handles the reply to a device description fetch. It checks the body, resolves which local
 * network interface the reply arrived on, parses the body into a device record and reconciles that
 * record with the controller's registry. A newly seen device has its whole embedded tree
 * registered, then one service description request for each service whose actions are not yet
 * known. For an already known device, the code only searches for the embedded device named by this
 * request. DEVICE_ADDED is sent at once for a device that needs no service requests; otherwise it
 * is left to ServiceDescriptionRequest. Each return path of handleResponse removes this request
 * from the controller.
 */
package upnp.description;

import app.device.CpDiscoveryManager;
import app.device.DescriptionRequest;
import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;
import app.upnp2.DeviceDescriptionParser;
import app.upnp2.ServiceDescription;
import app.upnp2.ServiceMaps;
import allshare.error.ActionError;
import allshare.error.ErrorCode;
import http.message.HTTPMessage;
import upnp.transport.NetworkInfo2;
import upnp.transport.NetworkLayer;
import upnp.transport.OutgoingTcpSession;
import uri.UriParser;

import com.samsung.android.upnp.common.ErrorException;

import java.util.List;

public class DeviceDescriptionRequest extends DescriptionRequest {

    public final String locationBase;
    /**
     * Recorded on the parsed device as its discovery timestamp before the device reaches the
     * registry.
     */
    public final long utcTime;
    public static final Logger logger = Logger.create2("CpDeviceDescriptionRequest",
            "UPNP");

    public DeviceDescriptionRequest(CpDiscoveryManager discoveryManager, String udnWithAdapterInfo, String interfaceName, String requestPath,
                                    String host, int port, String userAgent, String locationBase, long utcTime) {
        super(discoveryManager, udnWithAdapterInfo, interfaceName, requestPath, host, port, userAgent);
        this.locationBase = locationBase;
        this.utcTime = utcTime;
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void handleResponse(HTTPMessage response) {
        // A non-success status only logs the code and falls through to removing the request; the
        // registry is left as it was.
        if (response.isSuccess()) {
            String description = response.getBody();
            if (description == null || description.isEmpty()) {
                logError("[" + session.getId() + "]Unable to fetch device description for device "
                        + deviceUdn + ". Reason => '" + response.getStartLine() + "'");
                controller.removeRequest(this);
                return;
            }
            description = description.trim();
            // A body that starts with an HTML tag, in any letter case, is treated as an error page
            // rather than a description and is logged in full.
            if (description.regionMatches(true, 0, "<html>", 0, 6)) {
                logError("[" + session.getId() + "]Reason for description failure: " + description);
                controller.removeRequest(this);
                return;
            }
            // The response's resource path is used as the local IP address for finding the
            // interface. Loopback forms map to the name localhost without a lookup, and an address
            // with no known interface ends the request.
            String ipAddr = response.getResourcePath();
            String ifaceName;
            if ("127.0.0.1".equals(ipAddr) || ipAddr.startsWith("::1")
                    || ipAddr.startsWith("0:0:0:0:0:0:0:1")) {
                ifaceName = "localhost";
            } else {
                NetworkInfo2 netInfo = NetworkLayer.getNetworkInterfaceByIp(ipAddr);
                if (netInfo == null) {
                    logError("Net info for given ip doesn't exist!");
                    controller.removeRequest(this);
                    return;
                }
                ifaceName = netInfo.getInterfaceName();
            }
            // A non-positive port from construction is replaced by the response's port, so port 0
            // with a response port of 8080 gives 8080.
            int p = port;
            if (p <= 0) {
                p = response.getPort();
            }
            CpDeviceDescriptionInfo dev = DeviceDescriptionParser.parseDeviceDescription(
                    description, host, p, ipAddr, ifaceName,
                    locationBase, requestPath, description);
            // A null from the parser means the body did not yield a device, so nothing is
            // registered.
            if (dev == null) {
                logError("[" + session.getId() + "]MakeDeviceInfo failed");
                controller.removeRequest(this);
                return;
            }
            dev.setDiscoveryTimestamp(utcTime);
            CpDeviceDescriptionInfo tmpDeviceInfo = controller.getRegistry()
                    .getDevice(dev.getUdnWithInterface());
            // A stale entry, or one now reachable at another address, is replaced by the new description
            if (tmpDeviceInfo != null && (tmpDeviceInfo.isOutdated()
                    || !tmpDeviceInfo.getIp().equalsIgnoreCase(host))) {
                controller.getRegistry().removeDevice(tmpDeviceInfo);
            }
            // Looked up again because the step above may have removed the entry, so a replaced
            // device is handled as a new one.
            tmpDeviceInfo = controller.getRegistry()
                    .getDevice(dev.getUdnWithInterface());
            // New device: register it and all its embedded devices first, then request service
            // descriptions for the same tree.
            if (tmpDeviceInfo == null) {
                logEvent("[" + session.getId() + "]Adding device to the list");
                addDeviceTree(dev);
                populateServiceDescriptions(session, dev);
            } else {
                logEvent("[" + session.getId() + "]Temporary device is not null. mEmbeddedDeviceList = "
                        + tmpDeviceInfo.getEmbeddedDevices());
                // Known device: search its embedded devices for this request's UDN and register
                // that one if it is missing, stopping at the first subtree that contains it.
                if (tmpDeviceInfo.getEmbeddedDevices() != null) {
                    for (CpDeviceDescriptionInfo embedded
                            : (List<CpDeviceDescriptionInfo>) tmpDeviceInfo.getEmbeddedDevices()) {
                        if (ensureEmbeddedDevice(session, deviceUdn, embedded)) {
                            break;
                        }
                    }
                }
            }
        } else {
            logEvent("[" + session.getId() + "]Description response status is " + response
                    .getStatusCode());
        }
        controller.removeRequest(this);
        logEvent("[" + session.getId() + "]Exit");
    }

    /**
     * Registers the device before its embedded devices, depth first, so a parent is always in the
     * registry by the time its children are added.
     */
    public final void addDeviceTree(CpDeviceDescriptionInfo dev) {
        controller.getRegistry().addDevice(dev);
        List<CpDeviceDescriptionInfo> embList = dev.getEmbeddedDevices();
        if (embList != null && !embList.isEmpty()) {
            for (CpDeviceDescriptionInfo embDev : embList) {
                addDeviceTree(embDev);
            }
        }
    }

    /**
     * Searches embeddedDevice and its descendants depth first for the given UDN, returning true
     * once found, whether or not it had to be added. A found device missing from the registry is
     * added and has its service descriptions requested; if none need fetching, DEVICE_ADDED is
     * sent at once. A failed request removes the device again, except for AS_CPD_REQUEST_EXISTS,
     * which shows a request for it is already pending.
     */
    public boolean ensureEmbeddedDevice(OutgoingTcpSession session, String udn,
                                        CpDeviceDescriptionInfo embeddedDevice) {
        logger.info("checkEmbeddedDeviceExistence", "[" + session.getId() + "] "
                + udn + " ? " + embeddedDevice.getUdnWithInterface());
        if (embeddedDevice.getUdnWithInterface().equals(udn)) {
            if (controller.getRegistry().getDevice(embeddedDevice.getUdnWithInterface()) == null) {
                controller.getRegistry().addDevice(embeddedDevice);
                try {
                    int numOfReq = requestServiceDescriptions(session, embeddedDevice);
                    if (numOfReq == 0) {
                        logger.info("checkEmbeddedDeviceExistence", "[" + session.getId()
                                + "]Services already available for device. Notifying ");
                        controller.notifyDeviceEvent(ActionError.DEVICE_ADDED, embeddedDevice);
                    }
                } catch (ErrorException e) {
                    logger.errorAndStore("checkEmbeddedDeviceExistence",
                            "[" + session.getId()
                                    + "]Fetching service description ended with code: "
                                    + e.getErrorCode().name() + " for device "
                                    + embeddedDevice.getUdnWithInterface());
                    if (e.getErrorCode() != ErrorCode.AS_CPD_REQUEST_EXISTS) {
                        controller.getRegistry().removeDevice(embeddedDevice);
                    }
                }
            }
            return true;
        } else if (embeddedDevice.getEmbeddedDevices() == null) {
            return false;
        } else {
            for (CpDeviceDescriptionInfo nextChild
                    : (List<CpDeviceDescriptionInfo>) embeddedDevice.getEmbeddedDevices()) {
                if (ensureEmbeddedDevice(session, udn, nextChild)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns how many service description requests were sent for this device alone, not for its
     * embedded devices. With no services, or only a FileTransport service, the device is marked
     * complete and 0 is returned. A pending request for the same UDN and service id aborts with
     * AS_CPD_REQUEST_EXISTS, leaving requests already sent in place. An unusable service URL stops
     * the loop and returns the count so far, for example 2 if the third service fails.
     */
    public int requestServiceDescriptions(OutgoingTcpSession session, CpDeviceDescriptionInfo deviceInfo)
            throws ErrorException {
        List<ServiceDescription> serviceList = deviceInfo.getServiceList();
        int requestCount = 0;
        if (serviceList.isEmpty()) {
            logRequest("[" + session.getId() + "] Service List of Device Empty");
            deviceInfo.setServiceDescriptionAvailable(true);
            return 0;
        }
        if (serviceList.size() == 1
                && serviceList.get(0).getServiceType().startsWith("urn:samsung.com:service:FileTransport")) {
            logRequest("[" + session.getId() + "] ignore service description for FileShare");
            deviceInfo.setServiceDescriptionAvailable(true);
            return 0;
        }
        logRequest("[" + session.getId() + "] getServiceDescription for device "
                + deviceInfo.getUdnWithInterface());
        String userAgent = CpDiscoveryManager.getUserAgent();
        for (ServiceDescription service : serviceList) {
            if (service == null) {
                continue;
            }
            if (controller.hasUdnAndTypeRequest(deviceInfo.getUdnWithInterface(), service.getServiceId())) {
                throw new ErrorException(ErrorCode.AS_CPD_REQUEST_EXISTS, "getServiceDescription",
                        "Skipping addition of new request, as it already exists.");
            }
            // Services whose actions are already known need no new description request
            ServiceMaps serviceTables = service.getServiceTables();
            if (serviceTables != null && serviceTables.getActions() != null
                    && !serviceTables.getActions().isEmpty()) {
                continue;
            }
            UriParser.ParsedUri serviceUri = UriParser.parse(UriParser.toAbsoluteUrl(service.getScpdUrl(),
                    deviceInfo.getUrlBase(), deviceInfo.getIp(), deviceInfo.getPort(), deviceInfo.getLocationUrl()));
            if (!serviceUri.valid) {
                logger.errorAndStore("getServiceDescription",
                        "[" + session.getId() + "]Unable to form service URI from absUri ");
                return requestCount;
            }
            logger.debug("getServiceDescription", "requesting description of " + serviceUri.host + ":"
                    + serviceUri.port + serviceUri.path);
            ServiceDescriptionRequest request = new ServiceDescriptionRequest(controller,
                    deviceInfo.getUdnWithInterface(), deviceInfo.getInterfaceName(), serviceUri.path,
                    serviceUri.host, serviceUri.port, userAgent, service.getServiceId());
            // The request is registered with the controller before it is sent; a refusal aborts
            // the whole method with AS_FAILURE.
            if (controller.addUdnRequest(request) != ErrorCode.AS_SUCCESS) {
                throw new ErrorException(ErrorCode.AS_FAILURE);
            }
            try {
                int requestNumber = request.sendRequest();
                logRequest("[" + session.getId() + "][" + requestNumber + "] is a request for "
                        + deviceInfo.getUdnWithInterface() + ". With endpoint = '" + serviceUri.path + "'");
                requestCount++;
            } catch (ErrorException e) {
                logger.errorAndStore("getServiceDescription", "[" + session.getId() + "]SendTCPPacket failed !!!");
                throw e;
            }
        }
        return requestCount;
    }

    public final void logRequest(String msg) {
        logger.info("getServiceDescription", msg);
    }

    public final void logError(String msg) {
        logger.errorAndStore("onResponseReceived", msg);
    }

    public final void logEvent(String msg) {
        logger.info("onResponseReceived", msg);
    }

    /**
     * Requests service descriptions for deviceInfo and then, recursively, for each embedded
     * device. Errors are caught per device, so one device's failure and its removal from the
     * registry do not stop its embedded devices from being processed. AS_CPD_REQUEST_EXISTS keeps
     * the device registered because a request for it is already pending.
     */
    public final void populateServiceDescriptions(OutgoingTcpSession session,
                                                  CpDeviceDescriptionInfo deviceInfo) {
        int noOfReq = 0;
        try {
            noOfReq = requestServiceDescriptions(session, deviceInfo);
            // A count of 0 means nothing is outstanding for this device, so it is announced now
            // instead of by a ServiceDescriptionRequest.
            if (noOfReq == 0) {
                controller.notifyDeviceEvent(ActionError.DEVICE_ADDED, deviceInfo);
            }
            logger.info("populateServiceDescription", "[" + session.getId()
                    + "]Sent request for " + noOfReq + " services");
        } catch (ErrorException e) {
            logger.errorAndStore("populateServiceDescription",
                    "[" + session.getId() + "]Fetching service description ended with code: "
                            + e.getErrorCode().name() + " for device "
                            + deviceInfo.getUdnWithInterface());
            if (e.getErrorCode() != ErrorCode.AS_CPD_REQUEST_EXISTS) {
                controller.getRegistry().removeDevice(deviceInfo);
            }
        }
        List<CpDeviceDescriptionInfo> embList = deviceInfo.getEmbeddedDevices();
        if (embList == null || embList.isEmpty()) {
            return;
        }
        for (CpDeviceDescriptionInfo embeddedDev : embList) {
            populateServiceDescriptions(session, embeddedDev);
        }
    }
}
