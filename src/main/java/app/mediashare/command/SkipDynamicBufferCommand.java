/*
 * Sends X_SkipDynamicBuffer for one device and reports SUCCESS or FAIL in an event Bundle. It
 * extends ActionHandlerBase and waits through service.sendAndWait with a 30-second timeout, but
 * only when the core call did not throw. Unlike the sibling commands, it never maps the monitor's
 * error into the status.
 */
package app.mediashare.command;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;
import allshare.error.ErrorCode;
import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerActionRequest;
import avplayer.operation.ActionHandlerBase;
import avplayer.operation.Operation;
import upnp.mediashare.MediaShareCoreApi;

public class SkipDynamicBufferCommand extends ActionHandlerBase implements Operation {
    public int resultCode = 0;
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public SkipDynamicBufferArgs args;

    public SkipDynamicBufferCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {
        this.args = (SkipDynamicBufferArgs) operationCallback;

        ActionResponseMonitor responseMonitor = createResponse("X_SkipDynamicBuffer");
        try {
            resultCode = MediaShareCoreApi.skipDynamicBuffer(this.args.deviceId);
        } catch (ErrorException e) {
            this.error = e.getErrorCode();
        }
        ERROR skipSuccess = ERROR.FAIL;
        // Only error is checked here; resultCode is not tested before the wait.
        if (error == ErrorCode.AS_SUCCESS) {
            boolean response = service.sendAndWait(resultCode, responseMonitor, 30 * 1000); // 30 second timeout
            if (response && !responseMonitor.hasWrongResponse()) {
                // Logging happens only on the accepted-reply path, and it records the monitor's
                // error code instead of the error field.
                logResult("requestSkipDynamicBuffering", "", this.args.deviceId, resultCode, responseMonitor.getErrorCode());
                skipSuccess = ERROR.SUCCESS;
            }
        }
        // Every failure, whether the core call threw, the wait returned false or the reply was
        // flagged wrong, reaches the event as plain FAIL.
        final Bundle bundle = service.createEventBundle(this.args.deviceId, skipSuccess);
        resultCallback.deliver(bundle);
    }

    public static class SkipDynamicBufferArgs implements Operation.OperationCallback {
        public String deviceId;

        public SkipDynamicBufferArgs(String deviceId) {
            this.deviceId = deviceId;
        }
    }
}
