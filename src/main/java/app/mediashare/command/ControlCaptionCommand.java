/*
 * Sends an X_ControlCaption request for one device through MediaShareCoreApi and hands the caller
 * a result Bundle. execute reads its eight inputs from the ControlCaptionArgs passed in as the
 * operation callback and records any ErrorException's code in error. It then logs the outcome and
 * passes the device id, resultCode, response monitor and error to the inherited responder's
 * buildResult, whose Bundle goes to resultCallback. resultCode and error stay readable as public
 * fields after the call.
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

public class ControlCaptionCommand extends ActionResponder implements Operation {
    /**
     * Stays AS_SUCCESS unless controlCaption throws; then it holds that exception's error code.
     */
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public ControlCaptionArgs args;
    /**
     * Value returned by controlCaption; left at 0 on a new command when the call throws.
     */
    public int resultCode = 0;

    public ControlCaptionCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {
        // The caller must pass a ControlCaptionArgs here; any other OperationCallback type makes
        // this cast throw ClassCastException.
        this.args = (ControlCaptionArgs) operationCallback;
        // The monitor is created before the request is sent and is later handed to buildResult.
        ActionResponseMonitor responseMonitor = createResponse("X_ControlCaption");
        try {
            resultCode = MediaShareCoreApi.controlCaption(this.args.deviceId, this.args.operation,
                    this.args.name, this.args.resourceUri, this.args.captionPath, this.args.captionType, this.args.language, this.args.encoding);
        } catch (ErrorException e) {
            // The exception is not rethrown: the failure reaches logResult and buildResult only
            // through error.
            this.error = e.getErrorCode();
        }
        logResult("requestControlCaption", "", this.args.deviceId, resultCode, error);
        // Reached on both the success and the exception path, so a Bundle is delivered in either
        // case.
        final Bundle result = createResponder().buildResult(this.args.deviceId, resultCode, responseMonitor, error);
        resultCallback.deliver(result);
    }

    /**
     * Plain holder for the eight strings passed unchanged to controlCaption: the device id and
     * X_ControlCaption's arguments in order.
     */
    public static class ControlCaptionArgs implements Operation.OperationCallback {
        public String deviceId;
        public String operation;
        public String name;
        public String resourceUri;
        public String captionPath;
        public String captionType;
        public String language;
        public String encoding;


        public ControlCaptionArgs(String deviceId, String operation, String name, String resourceUri, String captionPath, String captionType, String language, String encoding) {
            this.deviceId = deviceId;
            this.operation = operation;
            this.name = name;
            this.resourceUri = resourceUri;
            this.captionPath = captionPath;
            this.captionType = captionType;
            this.language = language;
            this.encoding = encoding;
        }
    }
}
