/*
 * Sends X_SetAspectRatio with a device id and a ratio string through MediaShareCoreApi and
 * delivers the Bundle from the inherited responder's buildResult. Any ErrorException is stored in
 * the error field rather than propagated, so the caller receives a result Bundle on failure too.
 */
package app.mediashare.command;

import android.os.Bundle;

import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;
import allshare.error.ErrorCode;
import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerActionRequest;
import avplayer.operation.ActionResponder;
import avplayer.operation.Operation;
import upnp.mediashare.MediaShareCoreApi;

public class SetAspectRatioCommand extends ActionResponder implements Operation {
    public int resultCode = 0;
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public SetAspectRatioArgs args;

    public SetAspectRatioCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {
        // The callback must be a SetAspectRatioArgs, or this cast throws ClassCastException.
        this.args = (SetAspectRatioArgs) operationCallback;
        final ActionResponseMonitor responseMonitor = createResponse("X_SetAspectRatio");
        try {
            resultCode = MediaShareCoreApi.setAspectRatio(this.args.deviceId, this.args.aspectRatio);
        } catch (ErrorException e) {
            this.error = e.getErrorCode();
        }
        // The log detail is built from the ratio passed in, so the ratio is logged even when the
        // core call threw.
        logResult("requestSetAspectRatio", "aspectRatio[" + this.args.aspectRatio, this.args.deviceId, resultCode, error);
        final Bundle bundle = createResponder().buildResult(this.args.deviceId, resultCode, responseMonitor, error);
        resultCallback.deliver(bundle);
    }

    public static class SetAspectRatioArgs implements Operation.OperationCallback {
        public String deviceId;
        /**
         * Passed to setAspectRatio as given; its format is not checked here.
         */
        public String aspectRatio;


        public SetAspectRatioArgs(String deviceId, String aspectRatio) {
            this.deviceId = deviceId;
            this.aspectRatio = aspectRatio;
        }
    }
}
