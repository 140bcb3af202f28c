/*
 * Asks a device for its aspect ratio with X_GetAspectRatio and delivers the answer in an event
 * Bundle. execute sends the request through MediaShareCoreApi. Only when
 * StatusHelper.isSuccessWithCount accepts error and resultCode does it wait for the reply through
 * the inherited responder's runAndWait. An accepted, non-null RcsResponse supplies the device UDN
 * and the ratio. Every other path leaves the ratio empty, with FAIL or the SDK error mapped from
 * the monitor as the status.
 */
package app.mediashare.command;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;
import allshare.error.ErrorCode;
import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerActionRequest;
import app.mediarenderer.RcsResponse;
import app.status.StatusHelper;
import app.support.Logger;
import avplayer.operation.ActionResponder;
import avplayer.operation.Operation;
import upnp.mediashare.MediaShareCoreApi;

public class GetAspectRatioCommand extends ActionResponder implements Operation {
    public static final Logger log = Logger.create2(GetAspectRatioCommand.class.getSimpleName(), "MEDIASHARE");
    public int resultCode = 0;
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public GetAspectRatioArgs args;

    public GetAspectRatioCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {

        // Throws ClassCastException unless the callback is a GetAspectRatioArgs.
        this.args = (GetAspectRatioArgs) operationCallback;
        final ActionResponseMonitor responseMonitor = createResponse("X_GetAspectRatio");
        try {
            resultCode = MediaShareCoreApi.getAspectRatio(this.args.deviceId);
        } catch (ErrorException e) {
            this.error = e.getErrorCode();
        }

        logResult("requestGetAspectRatio", "", this.args.deviceId, resultCode, error);
        // Starts as FAIL so that a rejected request or a null reply still yields a failure event.
        ERROR aspectRatioSuccess = ERROR.FAIL;
        String aspectRatio = "";

        if (StatusHelper.isSuccessWithCount(error, resultCode)) {
            // The reply is read only when the wait reports one and the monitor has not flagged it
            // as wrong.
            if (createResponder().runAndWait(resultCode, responseMonitor) && !responseMonitor.hasWrongResponse()) {
                final RcsResponse rcsResponse = (RcsResponse) responseMonitor.getResponse();
                if (rcsResponse != null) {
                    // Overwrites the device id in the caller's args object with the UDN from the
                    // reply, so the event is keyed by the responding device.
                    this.args.deviceId = rcsResponse.getUdn();
                    // The ratio string is carried in the reply's URI field.
                    aspectRatio = rcsResponse.getUri();
                    aspectRatioSuccess = ERROR.SUCCESS;
                }
            } else {
                log.warn("requestGetAspectRatio", " has wrong response");
                aspectRatioSuccess = StatusHelper.toSdkError(responseMonitor.getErrorCode());
            }
        }
        Bundle bundleEvent = service.createEventBundle(this.args.deviceId, aspectRatioSuccess);
        // Set on every path; it holds an empty string whenever no reply was read.
        bundleEvent.putString("BUNDLE_STRING_ASPECT_RATIO", aspectRatio);
        resultCallback.deliver(bundleEvent);
    }

    public static class GetAspectRatioArgs implements Operation.OperationCallback {
        public String deviceId;

        public GetAspectRatioArgs(String deviceId) {
            this.deviceId = deviceId;
        }
    }
}
