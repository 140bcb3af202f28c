/*
 * Sends X_Origin360View for one device through MediaShareCoreApi and delivers the Bundle built by
 * the inherited responder's buildResult. A thrown ErrorException is not rethrown. Its code goes
 * into error, which logResult and buildResult receive together with resultCode and the response
 * monitor.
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

public class Origin360ViewCommand extends ActionResponder implements Operation {
    public int resultCode = 0;
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public Origin360ViewArgs args;

    public Origin360ViewCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {

        // The callback must be an Origin360ViewArgs, or this cast throws ClassCastException.
        this.args = (Origin360ViewArgs) operationCallback;
        final ActionResponseMonitor responseMonitor = createResponse("X_Origin360View");
        try {
            // resultCode stays 0 on a new command when this call throws.
            resultCode = MediaShareCoreApi.origin360View(this.args.deviceId);
        } catch (ErrorException e) {
            this.error = e.getErrorCode();
        }

        logResult("requestOrigin360View", "", this.args.deviceId, resultCode, error);
        // Built and delivered on both the success and the exception path.
        final Bundle bundle = createResponder().buildResult(this.args.deviceId, resultCode, responseMonitor, error);
        resultCallback.deliver(bundle);
    }

    public static class Origin360ViewArgs implements Operation.OperationCallback {
        public String deviceId;

        public Origin360ViewArgs(String deviceId) {
            this.deviceId = deviceId;
        }
    }
}
