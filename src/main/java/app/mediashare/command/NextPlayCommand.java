/*
 * Sends the Next action through MediaShareCoreApi.playNext and delivers an event Bundle holding
 * the status and the caller's item. Unlike the ActionResponder commands, it extends
 * ActionHandlerBase and waits through service.sendAndWait with an explicit timeout. A core failure
 * is tracked in coreError rather than in an ErrorCode field. The final status is SUCCESS, FAIL or
 * the monitor's mapped SDK error.
 */
package app.mediashare.command;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;
import app.allshare.handler.AVPlayerActionRequest;
import app.status.StatusHelper;
import app.support.Logger;
import avplayer.operation.ActionHandlerBase;
import avplayer.operation.Operation;
import app.allshare.handler.AVPlayerAsyncActionHandler;
import upnp.mediashare.MediaShareCoreApi;

public class NextPlayCommand extends ActionHandlerBase implements Operation {
    public static final Logger log = Logger.create2(NextPlayCommand.class.getSimpleName(), "MEDIASHARE");
    /**
     * Returned by playNext, passed to sendAndWait and logged as mRequestID; it stays 0 if the call
     * throws.
     */
    public int resultCode = 0;
    public NextPlayArgs args;

    public NextPlayCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {

        this.args = (NextPlayArgs) operationCallback;
        ActionResponseMonitor responseMonitor = createResponse("Next");

        // Stays null while playNext succeeds; an ErrorException sets it to FAIL, and the
        // exception's own code is not kept.
        ERROR coreError = null;
        try {
            resultCode = MediaShareCoreApi.playNext(this.args.deviceId);
        } catch (ErrorException ex) {
            log.debug("requestNextPlay", "playNext failed: " + ex);
            coreError = ERROR.FAIL;
        }
        // Waits up to 30 * 1000 = 30000 ms, only when the request was sent.
        boolean response = coreError == null && service.sendAndWait(resultCode, responseMonitor, 30 * 1000);

        // Defaults to SUCCESS; a failed request, a failed wait or a wrong response changes it.
        ERROR nextSuccess = ERROR.SUCCESS;
        // A failed send takes priority, since no wait was made.
        if (coreError != null) {
            nextSuccess = coreError;
        } else if (!response || responseMonitor.hasWrongResponse()) {
            nextSuccess = StatusHelper.toSdkError(responseMonitor.getErrorCode());
        }

        log.debug("requestNextPlay", "mRequestID :" + resultCode + " Next error: " + nextSuccess);

        final Bundle bundle = service.createEventBundle(this.args.deviceId, nextSuccess);
        // The caller's item Bundle is put into the event on every path, success or failure.
        bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", this.args.item);
        resultCallback.deliver(bundle);
    }

    public static class NextPlayArgs implements Operation.OperationCallback {
        public String deviceId;
        public Bundle item;

        public NextPlayArgs(String deviceId, Bundle item) {
            this.deviceId = deviceId;
            this.item = item;
        }
    }
}
