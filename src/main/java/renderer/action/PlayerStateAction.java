/*
 * Asks a renderer for its transport state and returns it as an AVPlayer state name in a Bundle.
 * execute sends GetTransportInfo, waits up to 30000 ms on the monitor, maps the answer to a state
 * (or to UNKNOWN with BAD_RESPONSE) and delivers the bundle. When the delivered state is STOPPED,
 * checkStopReason then asks the device why it stopped and, for a finished stream, publishes a
 * finished event through the service's event sender.
 */
package renderer.action;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;

import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerActionRequest;

import app.mediarenderer.AvsResponse;

import app.support.Logger;

import allshare.error.ErrorCode;

import upnp.mediashare.MediaShareCoreApi;

import avplayer.operation.ActionHandlerBase;
import avplayer.operation.Operation;

public class PlayerStateAction extends ActionHandlerBase implements Operation {
    public static final Logger log = Logger.create2(PlayerStateAction.class.getSimpleName(), "MEDIASHARE");

    public StateRequest request;
    public Bundle response = new Bundle();
    public int result = 0;
    /**
     * Stays SUCCESS unless the call throws or the monitor reports an error code.
     */
    public ERROR error = ERROR.SUCCESS;

    public PlayerStateAction(AVPlayerAsyncActionHandler service) {
        super(service);
    }

    @Override
    public void execute(AVPlayerActionRequest responder, OperationCallback param) {

        request = (StateRequest) param;

        final ActionResponseMonitor responseMonitor = createResponse("GetTransportInfo");
        try {
            // If this throws, UNKNOWN with BAD_RESPONSE is delivered and nothing is sent.
            result = MediaShareCoreApi.getTransportInfo(request.deviceId);
        } catch (ErrorException e) {
            log.warn("requestPlayerState", "Could not get transport info [code: " + e.getErrorCode() + "] for device [" + request.deviceId + "]");
            error = ERROR.BAD_RESPONSE;
            response.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.UNKNOWN.name());
            response.putString("BUNDLE_ENUM_ERROR", error.name());
            responder.deliver(response);
            return;
        }
        service.sendAndWait(result, responseMonitor, 30000);
        // The monitor holds the parsed answer. If it is null, the call ends after logging and
        // nothing is delivered to the responder.
        final AvsResponse avsResponse = (AvsResponse) responseMonitor.getResponse();
        if (avsResponse == null) {
            log.errorAndStore("requestPlayerState", "response is null!");
            return;
        }
        final AVPlayer.AVPlayerState status;
        // Only the monitor's error code decides success; the state then comes from the answer's
        // status.
        if (ErrorCode.AS_SUCCESS == responseMonitor.getErrorCode()) {
            // ---------------------------------------------------------------
            // receive the response
            // ---------------------------------------------------------------
            status = avsResponse.getStatus().getAvPlayerState();
            log.debug("requestPlayerState", status.name());
        } else {
            log.debug("requestPlayerState", "monitor error code  : " + responseMonitor.getErrorCode());
            status = AVPlayer.AVPlayerState.UNKNOWN;
            response.putString("BUNDLE_STRING_AV_PLAER_STATE", status.name());
            error = ERROR.BAD_RESPONSE;
        }
        response.putString("BUNDLE_STRING_AV_PLAER_STATE", status.name());
        response.putString("BUNDLE_ENUM_ERROR", error.name());
        responder.deliver(response);

        // The stop reason is asked for only after the state has been delivered, so the caller does
        // not wait for the extra request of up to 2500 ms.
        if (AVPlayer.AVPlayerState.STOPPED.equals(status)) {
            checkStopReason();
        }

    }

    /**
     * Uses its own monitor for X_GetStoppedReason with a 2500 ms wait, and a thrown call or a
     * missing answer only leads to logging. Only the transport status STOPPED_FINISHED produces
     * EVENT_RENDERER_STATE_FINISHED, sent with a SUCCESS event bundle whose category is set to the
     * device category.
     */
    public final void checkStopReason() {
        AvsResponse deviceStopResponse = null;
        ActionResponseMonitor deviceStopMonitor = new ActionResponseMonitor();
        deviceStopMonitor.setAction("X_GetStoppedReason");
        deviceStopMonitor.setObjectId(request.deviceId);
        try {
            int result = MediaShareCoreApi.getStoppedReason(request.deviceId);
            this.service.sendAndWait(result, deviceStopMonitor, 2500);
            deviceStopResponse = (AvsResponse) deviceStopMonitor.getResponse();
        } catch (ErrorException e) {
            log.warn("checkStopReason", "Could not get stop reason [code: " + e.getErrorCode() + "] for device [" + request.deviceId + "]");
        }
        if (deviceStopResponse != null) {
            log.info("checkStopReason", "Device [" + request.deviceId + "] stop reason: " + deviceStopResponse.getTransportStatus());
            if ("STOPPED_FINISHED".equals(deviceStopResponse.getTransportStatus())) {
                Bundle eventBundle = this.service.createEventBundle(request.deviceId, ERROR.SUCCESS);
                eventBundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
                log.info("checkStopReason", "Notify of the finish based on stop reason");
                notifyEvent("com.sec.android.allshare.event.EVENT_RENDERER_STATE_FINISHED", eventBundle);
            }
        }
    }

    public final void notifyEvent(String toEmit, Bundle bundle) {
        service.getEventSender().publishEvent(toEmit, bundle);
    }

    public static class StateRequest implements OperationCallback {

        public String deviceId;

        public StateRequest(String deviceId) {

            this.deviceId = deviceId;
        }

    }
}
