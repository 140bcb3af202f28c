/*
 * Sends X_Zoom360View with a device id and a float scale factor through MediaShareCoreApi and
 * delivers the Bundle from the inherited responder's buildResult. An ErrorException is caught into
 * error, which logResult and buildResult receive along with resultCode and the response monitor.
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

public class Zoom360ViewCommand extends ActionResponder implements Operation {
    public int resultCode = 0;
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public Zoom360ViewArgs args;

    public Zoom360ViewCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {
        // The callback must be a Zoom360ViewArgs, or this cast throws ClassCastException.
        this.args = (Zoom360ViewArgs) operationCallback;
        final ActionResponseMonitor responseMonitor = createResponse("X_Zoom360View");
        try {
            resultCode = MediaShareCoreApi.zoom360View(this.args.deviceId, this.args.scaleFactor);
        } catch (ErrorException e) {
            this.error = e.getErrorCode();
        }
        // The scale factor is logged as passed in, whatever the core call returned.
        logResult("requestZoom360View", "scaleFactor[" + this.args.scaleFactor, this.args.deviceId, resultCode, error);
        final Bundle bundle = createResponder().buildResult(this.args.deviceId, resultCode, responseMonitor, error);
        resultCallback.deliver(bundle);
    }

    public static class Zoom360ViewArgs implements Operation.OperationCallback {
        public String deviceId;
        /**
         * Passed to zoom360View as given; no range is checked here.
         */
        public float scaleFactor;


        public Zoom360ViewArgs(String deviceId, float scaleFactor) {
            this.deviceId = deviceId;
            this.scaleFactor = scaleFactor;
        }
    }
}
