/*
 * Sends X_Move360View with a device id and two float offsets, and reports the outcome as an event
 * Bundle that carries only the status. execute calls MediaShareCoreApi.move360View and logs the
 * offsets. It waits for the reply through the inherited responder only when
 * StatusHelper.isSuccessWithCount accepts error and resultCode. A non-null RcsResponse yields
 * SUCCESS and the reply's UDN as device id. A failed or wrong wait yields the monitor's mapped SDK
 * error, and every other case yields FAIL.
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

public class Move360ViewCommand extends ActionResponder implements Operation {
    public static final Logger log = Logger.create2(Move360ViewCommand.class.getSimpleName(), "MEDIASHARE");
    public int resultCode = 0;
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public Move360ViewArgs args;

    public Move360ViewCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {

        // Throws ClassCastException unless the callback is a Move360ViewArgs.
        this.args = (Move360ViewArgs) operationCallback;
        final ActionResponseMonitor responseMonitor = createResponse("X_Move360View");
        try {
            resultCode = MediaShareCoreApi.move360View(this.args.deviceId, this.args.latitudeOffset, this.args.longitudeOffset);
        } catch (ErrorException e) {
            this.error = e.getErrorCode();
        }

        // Logged before the wait, so the entry records the request outcome and the offsets, not
        // the device's reply.
        logResult("requestMove360View", "latitudeOffset[" + this.args.latitudeOffset +
                "] longitudeOffset[" + this.args.longitudeOffset, this.args.deviceId, resultCode, error);

        ERROR moveSuccess = ERROR.FAIL;
        if (StatusHelper.isSuccessWithCount(error, resultCode)) {
            // runAndWait is reached only for an accepted request; a wait that fails, or a reply
            // the monitor flags as wrong, goes to the else branch.
            if (createResponder().runAndWait(resultCode, responseMonitor) && !responseMonitor.hasWrongResponse()) {
                final RcsResponse rcsResponse = (RcsResponse) responseMonitor.getResponse();
                if (rcsResponse != null) {
                    // The caller's args object is changed in place to hold the replying device's
                    // UDN.
                    this.args.deviceId = rcsResponse.getUdn();
                    moveSuccess = ERROR.SUCCESS;
                }
            } else {
                log.warn("requestMove360View", " has wrong response");
                moveSuccess = StatusHelper.toSdkError(responseMonitor.getErrorCode());
            }
        }
        Bundle bundle = service.createEventBundle(this.args.deviceId, moveSuccess);
        resultCallback.deliver(bundle);
    }

    public static class Move360ViewArgs implements Operation.OperationCallback {
        public String deviceId;
        /**
         * Both offsets go to move360View unchanged; no range is checked here.
         */
        public float latitudeOffset;
        public float longitudeOffset;

        public Move360ViewArgs(String deviceId, float latitudeOffset, float longitudeOffset) {
            this.deviceId = deviceId;
            this.latitudeOffset = latitudeOffset;
            this.longitudeOffset = longitudeOffset;
        }
    }
}
