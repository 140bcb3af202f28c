/*
 * Gets or sets mute and volume on a renderer and reports the result as a Bundle. execute stores
 * the request, creates a monitor named after the action, makes the matching core call through
 * dispatchVolumeAction, logs it, waits in awaitVolumeResult and delivers a bundle with the device
 * id and an SDK error name. The response, result and status fields carry data from the dispatch
 * step to the wait step. Dispatch writes default or echoed values into response, and the wait step
 * overwrites them only when a valid answer arrives.
 */
package renderer.action;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;

import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerActionRequest;

import app.mediarenderer.RcsResponse;

import app.status.StatusHelper;

import allshare.error.ErrorCode;

import upnp.mediashare.MediaShareCoreApi;

import avplayer.operation.ActionResponder;
import avplayer.operation.Operation;

public class RcsControlAction extends ActionResponder implements Operation {

    public RcsRequest request;
    /**
     * Filled first by dispatchVolumeAction with placeholder or echoed values, then with the values
     * read from the answer by awaitVolumeResult.
     */
    public Bundle response = new Bundle();
    public int result = 0;
    /**
     * Changes only when the core call throws; together with result it decides whether
     * awaitVolumeResult waits at all.
     */
    public ErrorCode status = ErrorCode.AS_SUCCESS;

    public RcsControlAction(AVPlayerAsyncActionHandler service) {
        super(service);
    }

    @Override
    public void execute(AVPlayerActionRequest responder, OperationCallback param) {
        request = (RcsRequest) param;

        // ---------------------------------------------------------------
        // create a response monitor
        // ---------------------------------------------------------------
        final ActionResponseMonitor monitor = createResponse(request.action);
        // ---------------------------------------------------------------
        // Dispatch our action
        // ---------------------------------------------------------------
        dispatchVolumeAction();
        logResult("requestRCSControl",
                "action[" + request.action + "] volume[" + request.volume + "] isMute[" + request.mute,
                request.deviceId, result, status);
        // ---------------------------------------------------------------
        // Await the response
        // ---------------------------------------------------------------
        ERROR error = awaitVolumeResult(monitor);
        // ---------------------------------------------------------------
        // Dispatch the response
        // ---------------------------------------------------------------
        response.putString("BUNDLE_STRING_ID", request.deviceId);
        response.putString("BUNDLE_ENUM_ERROR", error.name());
        responder.deliver(response);
    }

    /**
     * Returns FAIL without waiting when the dispatch step failed. Otherwise a missing, late or
     * wrong answer is mapped from the monitor's error code by StatusHelper.toSdkError, and only an
     * answer that is on time and correct gives SUCCESS.
     */
    public ERROR awaitVolumeResult(final ActionResponseMonitor monitor) {
        ERROR error = ERROR.FAIL;
        if (StatusHelper.isSuccessWithCount(status, result)) {
            // The wait limit is set inside runAndWait.
            boolean wasReceivedOnTime = createResponder().runAndWait(result, monitor);
            ErrorCode errorCode = monitor.getErrorCode();
            Object objectResponse = monitor.getResponse();
            if (objectResponse == null) {
                error = StatusHelper.toSdkError(errorCode);
            } else {
                RcsResponse rcsResponse = (RcsResponse) objectResponse;
                if (!wasReceivedOnTime || monitor.hasWrongResponse()) {
                    error = StatusHelper.toSdkError(errorCode);
                } else {
                    error = ERROR.SUCCESS;
                    // Only the Get actions copy values out of the answer; for the Set actions the
                    // values echoed at dispatch stay in place.
                    if (request.action.equals("GetMute")) {
                        response.putBoolean("BUNDLE_BOOLEAN_MUTE", rcsResponse.isMute());
                    } else if (request.action.equals("GetVolume")) {
                        response.putInt("BUNDLE_INT_VOLUME", rcsResponse.getVolume());
                    }
                    // The device id is replaced by the UDN from the answer, and execute sends that
                    // value back as BUNDLE_STRING_ID.
                    request.deviceId = rcsResponse.getUdn();
                }
            }
        }
        return error;
    }

    public void dispatchVolumeAction() {
        try {
            // An action other than these four makes no call, which leaves result at 0 and puts no
            // mute or volume value in the response.
            switch (request.action) {
                case "GetMute":
                    // GetMute and GetVolume first store false and 0, so the response holds a value
                    // even when no valid answer arrives.
                    response.putBoolean("BUNDLE_BOOLEAN_MUTE", false);
                    result = MediaShareCoreApi.getMute(request.deviceId);
                    break;
                case "SetMute":
                    response.putBoolean("BUNDLE_BOOLEAN_MUTE", request.mute);
                    result = MediaShareCoreApi.setMute(request.deviceId, request.mute);
                    break;
                case "GetVolume":
                    response.putInt("BUNDLE_INT_VOLUME", 0);
                    result = MediaShareCoreApi.getVolume(request.deviceId);
                    break;
                case "SetVolume":
                    response.putInt("BUNDLE_INT_VOLUME", request.volume);
                    result = MediaShareCoreApi.setVolume(request.deviceId, request.volume);
                    break;
            }
        } catch (ErrorException ex) {
            status = ex.getErrorCode();
        }
    }

    /**
     * action is expected to be GetMute, SetMute, GetVolume or SetVolume; mute is used only by
     * SetMute and volume only by SetVolume.
     */
    public static class RcsRequest implements OperationCallback {

        public String deviceId;
        public String action;
        public boolean mute;
        public int volume;

        public RcsRequest(String deviceId, String action, boolean mute, int volume) {

            this.deviceId = deviceId;
            this.action = action;
            this.mute = mute;
            this.volume = volume;
        }
    }
}
