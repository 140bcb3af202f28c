/*
 * Sends a transport command (resume, stop, seek or pause) or a position or media-info query to a
 * renderer and delivers the outcome as a Bundle. execute subscribes the device, creates a monitor
 * named after the action, makes the core call in dispatchAction, waits up to 30000 ms in
 * awaitResult and delivers the device id with an SDK error name. The response, result and status
 * fields carry data between these steps. The interrupted flag, set by interrupt, lets a
 * stopped-player result go unreported.
 */
package renderer.action;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;

import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerActionRequest;

import app.mediarenderer.AvsResponse;

import app.status.StatusHelper;

import app.support.DurationFormatter;
import app.support.Logger;

import app.upnp2.ServiceMaps;
import app.upnp2.StateVariable;

import allshare.error.ErrorCode;

import upnp.mediashare.MediaShareCoreApi;

import avplayer.operation.ActionHandlerBase;
import avplayer.operation.InterruptibleOperation;
import avplayer.operation.Operation;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransportControlAction extends ActionHandlerBase implements Operation, InterruptibleOperation {

    public static final Logger log = Logger.create2(TransportControlAction.class.getSimpleName(), "MEDIASHARE");

    public TransportRequest request;
    public Bundle response = new Bundle();
    /**
     * Request id from the core call; it stays 0 when the action is not one of those handled or
     * when no seek is sent.
     */
    public int result = 0;
    public ErrorCode status = ErrorCode.AS_SUCCESS;
    public final AtomicBoolean interrupted = new AtomicBoolean(false);

    public TransportControlAction(AVPlayerAsyncActionHandler service) {
        super(service);
    }

    @Override
    public void execute(AVPlayerActionRequest responder, OperationCallback param) {

        request = (TransportRequest) param;
        // ---------------------------------------------------------------
        // Reset the state of the device
        // ---------------------------------------------------------------
        service.getListener().subscribe(request.deviceId);
        // ---------------------------------------------------------------
        // Allocate the response monitor
        // ---------------------------------------------------------------
        final ActionResponseMonitor monitor = createResponse(request.action);

        // ---------------------------------------------------------------
        // Dispatch and log the action
        // ---------------------------------------------------------------
        dispatchAction(monitor);
        // GetPlayPosition calls are not logged; every other action is logged.
        if (!request.action.equals("GetPlayPosition")) {
            logResult("requestAVControl", "action[" + request.action + "] position[" + request.position, request.deviceId, result, status);
        }

        // ---------------------------------------------------------------
        // Wait for the apropriate response
        // ---------------------------------------------------------------
        ErrorCode errorCode = awaitResult(monitor);
        ERROR error = toSdkError(errorCode);

        // ---------------------------------------------------------------
        // If the operation has been interrupted, it means that none will be
        // listening for the response, so we can just stop here.
        // ---------------------------------------------------------------
        if (interrupted.get() && ErrorCode.AS_MRCP_PLAYER_STOPPED.equals(errorCode)) {
            log.warn("perform", "The operation was interrupted, do not notify of response to " + request.action + " [" + request.deviceId + "]");
            return;
        }

        // ---------------------------------------------------------------
        // Prepare and deliver the response
        // ---------------------------------------------------------------
        response.putString("BUNDLE_STRING_ID", request.deviceId);
        response.putString("BUNDLE_ENUM_ERROR", error.name());
        responder.deliver(response);
    }

    @Override
    public void interrupt() {
        log.debug("interrupt", "Set operation to be interrupted: " + request.action + " (" + request.deviceId + ")");
        interrupted.set(true);
    }

    /**
     * Only AS_SUCCESS and AS_PERMISSION_NOT_ALLOWED have their own SDK codes here, and every other
     * code becomes FAIL.
     */
    public ERROR toSdkError(final ErrorCode errorCode) {
        final ERROR error;
        switch (errorCode) {
            case AS_SUCCESS:
                error = ERROR.SUCCESS;
                break;
            case AS_PERMISSION_NOT_ALLOWED:
                error = ERROR.PERMISSION_NOT_ALLOWED;
                break;
            default:
                error = ERROR.FAIL;
        }
        return error;
    }

    public ErrorCode awaitResult(final ActionResponseMonitor monitor) {
        // When StatusHelper.isSuccessWithCount rejects status and result, no wait is made and
        // AS_FAILURE is returned, even if status holds a more specific code from a thrown call.
        ErrorCode returnedErrorCode = ErrorCode.AS_FAILURE;
        if (StatusHelper.isSuccessWithCount(status, result)) {
            boolean receivedInTime = service.sendAndWait(result, monitor, 30000);
            AvsResponse response = (AvsResponse) monitor.getResponse();
            // Response data and the answer's URI are taken only from an answer that is on time and
            // matches; the monitor's error code is returned in every case that reached the wait.
            if (receivedInTime && !monitor.hasWrongResponse()) {
                captureResponseData(response);
                // The device id is replaced with the answer's URI, which execute then sends back
                // as BUNDLE_STRING_ID.
                request.deviceId = response.getUri();
            }

            returnedErrorCode = monitor.getErrorCode();
        }
        return returnedErrorCode;
    }

    /**
     * Picks the first supported mode in the fixed order REL_TIME, ABS_TIME, TRACK_NR, whatever the
     * order of the list. For example, [TRACK_NR, ABS_TIME] gives ABS_TIME, and a list holding none
     * of these modes gives null.
     */
    public String getSeekMode(List<?> allowedList) {
        String selectedValue;
        if (allowedList.contains("REL_TIME")) {
            selectedValue = "REL_TIME";
        } else if (allowedList.contains("ABS_TIME")) {
            selectedValue = "ABS_TIME";
        } else if (allowedList.contains("TRACK_NR")) {
            selectedValue = "TRACK_NR";
        } else {
            selectedValue = null;
        }
        return selectedValue;
    }

    public void sendPlay(ActionResponseMonitor monitor) {
        // The monitor was created with the action Resume, but its action becomes Play before the
        // core resume call is made.
        monitor.setAction("Play");
        try {
            // If this throws, status takes the error code and result keeps its previous value.
            result = MediaShareCoreApi.resume(request.deviceId);
        } catch (ErrorException e) {
            status = e.getErrorCode();
        }
    }

    public void seek() throws ErrorException {
        // The position is divided by 1000 before it is used and before it is echoed in the
        // response, so 65400 becomes 65; zero stays zero.
        request.position = (request.position == 0) ? 0 : request.position / 1000L;
        response.putLong("BUNDLE_LONG_POSITION", request.position);

        // The seek mode comes from the device's AVTransport description. With no description,
        // status becomes AS_FAILURE; with no A_ARG_TYPE_SeekMode variable, nothing is sent and
        // status and result are left unchanged.
        ServiceMaps avTransport = MediaShareCoreApi.getServiceDescription(request.deviceId, "AVTransport");
        String selectedValue;
        if (avTransport == null) {
            status = ErrorCode.AS_FAILURE;
        } else if (avTransport.getStateVariables().containsKey("A_ARG_TYPE_SeekMode")) {
            StateVariable sv = (StateVariable) avTransport.getStateVariables().get("A_ARG_TYPE_SeekMode");
            selectedValue = getSeekMode(sv.allowedValues);
            // A TRACK_NR seek sends position 0; REL_TIME and ABS_TIME send the divided position
            // cast to an int.
            int selectedPosition = "TRACK_NR".equals(selectedValue) ? 0 : (int) request.position;
            // With no supported mode no seek is sent, so result keeps its previous value.
            if (selectedValue != null) {
                result = MediaShareCoreApi.seek(request.deviceId, selectedValue, selectedPosition);
            }
        }
    }

    public void dispatchAction(ActionResponseMonitor monitor) {
        try {
            switch (request.action) {
                case "Resume":
                    sendPlay(monitor);
                    break;
                case "Stop":
                    result = MediaShareCoreApi.stop(request.deviceId);
                    break;
                case "Seek":
                    seek();
                    break;
                case "Pause":
                    result = MediaShareCoreApi.pause(request.deviceId);
                    break;
                case "GetPlayPosition":
                    // GetPlayPosition and GetMediaInfo store -1 first, and captureResponseData
                    // replaces that only when a valid answer arrives in time.
                    response.putLong("BUNDLE_LONG_POSITION", -1);
                    result = MediaShareCoreApi.getPlayPositionInfo(request.deviceId);
                    break;
                case "GetMediaInfo":
                    response.putLong("BUNDLE_LONG_DURATION", -1);
                    result = MediaShareCoreApi.getMediaInfo(request.deviceId);
                    break;
            }
        } catch (ErrorException ex) {
            // Any ErrorException from these calls, including one thrown by seek, is kept in status
            // for awaitResult.
            status = ex.getErrorCode();
        }
    }

    /**
     * For Seek, the already divided request position is written again; for GetMediaInfo, the
     * duration text from the answer is converted by DurationFormatter.toMillis; other actions add
     * nothing.
     */
    public void captureResponseData(AvsResponse avsResponse) {
        if (request == null || request.action == null) {
            return;
        }
        switch (request.action) {
            case "Seek":
                response.putLong("BUNDLE_LONG_POSITION", request.position);
                break;
            case "GetMediaInfo":
                response.putLong("BUNDLE_LONG_DURATION", DurationFormatter.toMillis(avsResponse.getDuration()));
                break;
            case "GetPlayPosition":
                response.putLong("BUNDLE_LONG_POSITION", avsResponse.getPosition());
                break;
        }
    }

    /**
     * position is used only by Seek, and seek rewrites it in place.
     */
    public static class TransportRequest implements OperationCallback {
        public String deviceId;
        public String action;
        public long position;

        public TransportRequest(String deviceId, String action, long position) {
            this.deviceId = deviceId;
            this.action = action;
            this.position = position;
        }
    }
}
