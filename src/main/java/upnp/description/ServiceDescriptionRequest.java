/*
 * Handles the reply to one service description fetch for a registered device. The body is passed
 * to the device's updateServiceAvailability, and the response that makes the device report all
 * services available triggers DEVICE_ADDED. An empty body, an error status or a timeout removes
 * the whole device by UDN, so a single failing service drops the device.
 */
package upnp.description;

import app.device.CpDiscoveryManager;
import app.device.DescriptionRequest;
import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;
import allshare.error.ActionError;
import http.message.HTTPMessage;

public class ServiceDescriptionRequest extends DescriptionRequest {
    public static final Logger logger = Logger.create2("ServiceDescriptionRequest",
            "UPNP");

    public ServiceDescriptionRequest(CpDiscoveryManager discoveryManager, String udnWithAdapterInfo, String iFaceName,
                                     String requestPath, String host, int port, String userAgent, String serviceName) {
        super(discoveryManager, udnWithAdapterInfo, iFaceName, requestPath, host, port, userAgent);
        // The inherited descriptionUrl field holds the service id given as serviceName; it names
        // the service when the body is applied to the device.
        this.descriptionUrl = serviceName;
    }

    @Override
    public void handleResponse(HTTPMessage response) {
        logger.info("handleResponse", "[" + session.getId()
                + "]service description received. Name = " + this.descriptionUrl);
        handleDescriptionResponse(response);
        // Removal happens here after every handled response, whatever its outcome.
        controller.removeRequest(this);
    }

    @Override
    public void onTimeout() {
        controller.getRegistry().removeDeviceByUdn(this.deviceUdn);
    }

    public void handleDescriptionResponse(HTTPMessage response) {
        int requestNum = this.session.getId();
        if (response.isSuccess()) {
            String responseBody = response.getBody();
            if (responseBody.isEmpty()) {
                logMessage("[" + requestNum
                        + "]Unable to fetch service description for device " + this.deviceUdn);
                this.controller.removeRequest(this);
                this.controller.getRegistry().removeDeviceByUdn(this.deviceUdn);
                return;
            }
            CpDeviceDescriptionInfo dev = this.controller.getRegistry()
                    .getDevice(this.deviceUdn);
            // The device is no longer registered, so the body is discarded and only the request is
            // dropped.
            if (dev == null) {
                this.controller.removeRequest(this);
            } else if (dev.isServiceDescriptionAvailable()) {
                logMessage("[" + requestNum
                        + "]Service description already received for device " + this.deviceUdn);
            } else {
                dev.updateServiceAvailability(this.descriptionUrl, responseBody);
                if (dev.isServiceDescriptionAvailable()) {
                    logger.info("serviceDescriptionReceived",
                            "[" + requestNum + "]All services available for device [ADDED] "
                                    + this.deviceUdn + " " + dev.getFriendlyName() + " " + dev
                                    .getDeviceType() + " " + dev.isDeviceValid());
                    this.controller.notifyDeviceEvent(ActionError.DEVICE_ADDED, dev);
                    return;
                }
                // Still incomplete: the device stays registered and waits for its other service
                // responses.
                logger.logWithDetail("serviceDescriptionReceived",
                        "[" + requestNum
                                + "]Not all services available for device Waiting for more.",
                        ",udn : " + this.deviceUdn);
            }
        } else {
            logMessage("[" + requestNum + "]Error code "
                    + response.getStatusCode() + " by device " + this.deviceUdn);
            this.controller.removeRequest(this);
            this.controller.getRegistry().removeDeviceByUdn(this.deviceUdn);
        }
    }

    public final void logMessage(String msg) {
        logger.info("serviceDescriptionReceived", msg);
    }
}
