/*
 * Reads a device's caption state with X_GetCaptionState and delivers the caption list and the
 * enabled captions in one event Bundle. After MediaShareCoreApi sends the request, the reply is
 * awaited only when StatusHelper.isSuccessWithCount accepts error and resultCode. A non-null
 * RcsResponse then sets SUCCESS, replaces the device id with its UDN and supplies both strings.
 * The caption list has " {" sequences removed before it is stored. Both Bundle strings are empty
 * unless a reply was read.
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

public class GetCaptionStateCommand extends ActionResponder implements Operation {
    public static final Logger log = Logger.create2(GetCaptionStateCommand.class.getSimpleName(), "MEDIASHARE");
    /**
     * Starts at -1, not 0 as in the sibling commands, and stays -1 if getCaptionState throws.
     */
    public int resultCode = -1;
    public ErrorCode error = ErrorCode.AS_SUCCESS;
    public GetCaptionStateArgs args;

    public GetCaptionStateCommand(AVPlayerAsyncActionHandler mService) {
        super(mService);
    }

    @Override
    public void execute(AVPlayerActionRequest resultCallback, Operation.OperationCallback operationCallback) {

        // Throws ClassCastException unless the callback is a GetCaptionStateArgs.
        this.args = (GetCaptionStateArgs) operationCallback;
        ActionResponseMonitor responseMonitor = createResponse("X_GetCaptionState");
        try {
            resultCode = MediaShareCoreApi.getCaptionState(this.args.deviceId);
        } catch (ErrorException e) {
            this.error = e.getErrorCode();
        }
        logResult("requestGetCaptionState", "", this.args.deviceId, resultCode, error);
        String captions = "";
        String enabledCaptions = "";
        // FAIL until a readable reply arrives; a failed or wrong wait replaces it with the
        // monitor's mapped SDK error.
        ERROR captionSuccess = ERROR.FAIL;
        if (StatusHelper.isSuccessWithCount(error, resultCode)) {
            if (createResponder().runAndWait(resultCode, responseMonitor) && !responseMonitor.hasWrongResponse()) {
                final RcsResponse rcsResponse = (RcsResponse) responseMonitor.getResponse();
                if (rcsResponse != null) {
                    captionSuccess = ERROR.SUCCESS;
                    this.args.deviceId = rcsResponse.getUdn();
                    // The caption list comes from the reply's metadata field, and the enabled
                    // captions from its transport status field.
                    captions = rcsResponse.getMetaData();
                    enabledCaptions = rcsResponse.getTransportStatus();
                }
            } else {
                captionSuccess = StatusHelper.toSdkError(responseMonitor.getErrorCode());
            }
        }
        // Strip " {" sequences from the reported captions
        if (captions.contains("{")) {
            log.warn("requestGetCaptionState", "fixing captions");
            // Each space followed by "{" is removed, while a "{" without a leading space stays;
            // for example "en {1}" becomes "en1}".
            captions = captions.replaceAll(" \\{", "");
        }
        Bundle bundle = service.createEventBundle(this.args.deviceId, captionSuccess);
        bundle.putString("BUNDLE_STRING_CAPTION_CAPTIONS", captions);
        bundle.putString("BUNDLE_STRING_CAPTION_ENABLEDCAPTIONS", enabledCaptions);
        resultCallback.deliver(bundle);

    }

    public static class GetCaptionStateArgs implements Operation.OperationCallback {
        public String deviceId;

        public GetCaptionStateArgs(String deviceId) {
            this.deviceId = deviceId;
        }
    }
}
