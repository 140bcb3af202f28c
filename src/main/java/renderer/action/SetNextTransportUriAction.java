/*
 * Handles a next-item request in stages. It checks the arguments, looks up the device's
 * AVTransport description, builds metadata for the item, asks the core to set the next URI, and
 * then waits up to 30 s for the answer to the request ID the core returns. Each path ends in
 * exactly one deliver call carrying an error name, and only a confirmed success records the item
 * in preparedItems under the device ID.
 */
package renderer.action;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;
import actions.ContentsHelper;

import app.allshare.handler.AVPlayerActionRequest;
import app.allshare.handler.AVPlayerAsyncActionHandler;

import app.ipc.UriUtils;
import app.mediarenderer.AvsResponse;
import app.model.Metadata;
import app.status.MimeTypeHelper;
import app.status.StatusHelper;
import app.upnp2.ServiceMaps;

import upnp.mediashare.MediaShareCoreApi;

import avplayer.operation.ActionHandlerBase;
import avplayer.operation.Operation;

/**
 * Prepares the next item of a renderer with SetNextAVTransportURI. A later play of the same item is
 * sent as Next. A renderer without SetNextAVTransportURI gets nothing, and the item is echoed as
 * prepared.
 */
public class SetNextTransportUriAction extends ActionHandlerBase implements Operation {

    public SetNextTransportUriAction(AVPlayerAsyncActionHandler service) {
        super(service);
    }

    @Override
    public void execute(AVPlayerActionRequest responder, OperationCallback param) {
        // The cast assumes the caller passes a NextUriRequest; any other callback type throws
        // ClassCastException.
        NextUriRequest request = (NextUriRequest) param;
        Bundle item = request.item;
        Bundle response = new Bundle();
        // A missing item or device gets INVALID_ARGUMENT with the item echoed, and no core call is
        // made.
        if (item == null || request.deviceId == null) {
            response.putParcelable("BUNDLE_PARCELABLE_ITEM", item);
            response.putString("BUNDLE_ENUM_ERROR", ERROR.INVALID_ARGUMENT.name());
            responder.deliver(response);
            return;
        }
        ServiceMaps avTransport = MediaShareCoreApi.getServiceDescription(request.deviceId, "AVTransport");
        // A device without the action gets SUCCESS and the item back, while preparedItems is left
        // unchanged here.
        if (avTransport == null || !avTransport.getActions().containsKey("SetNextAVTransportURI")) {
            log.warn("requestsetNextTranportUri", "Device doesn`t support NextTranport!");
            response.putParcelable("BUNDLE_PARCELABLE_ITEM", item);
            response.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
            responder.deliver(response);
            return;
        }
        Uri uri = item.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
        // A URI takes precedence; otherwise the stored path string is used with its file scheme
        // stripped.
        String filePath = (uri != null) ? UriUtils.getFilePathFromUri(service.getContext(), uri)
                : UriUtils.stripFileScheme(item.getString("BUNDLE_STRING_FILEPATH"));
        Metadata metadata = ContentsHelper.getMetadata(service.getContext(), uri);
        String subtitle = item.getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH");
        // An absent subtitle is stored as an empty string rather than null.
        metadata.setSubtitlePath((subtitle == null) ? "" : subtitle);
        // The MIME type is taken in this order: the metadata's own, then the item's explicit type,
        // then a guess from the file path.
        if (metadata.getMimeType() == null) {
            String mimeType = item.getString("BUNDLE_STRING_ITEM_MIMETYPE");
            metadata.setMimeType((mimeType == null) ? MimeTypeHelper.guessMimeType(filePath) : mimeType);
        }
        if (metadata.getTitle() == null) {
            metadata.setTitle("local content");
        }

        // The monitor is created before the request is sent and is waited on below with the
        // request ID the core returns.
        ActionResponseMonitor monitor = createResponse("SetNextAVTransportURI");
        int result = 0;
        // The error starts as INVALID_ARGUMENT for a null path and becomes FAIL once the core call
        // returns, so a returned ID of 0 or less ends as FAIL.
        ERROR error = ERROR.INVALID_ARGUMENT;
        try {
            if (filePath != null) {
                result = MediaShareCoreApi.setNextLocalTransportUri(request.deviceId, filePath, metadata, null);
                error = ERROR.FAIL;
            }
        } catch (ErrorException e) {
            // A thrown core error is mapped to an SDK error, and result stays 0, so no wait
            // follows.
            error = StatusHelper.toSdkError(e.getErrorCode());
        }
        // The response ID defaults to the device ID and is replaced by the URI from the renderer's
        // answer only on success.
        String deviceId = request.deviceId;
        if (result > 0) {
            // Success needs both an answer within 30000 ms and no mismatched response; otherwise
            // the monitor's error code is mapped.
            if (service.sendAndWait(result, monitor, 30000) && !monitor.hasWrongResponse()) {
                AVPlayerActionRequest.preparedItems.put(request.deviceId, item);
                deviceId = ((AvsResponse) monitor.getResponse()).getUri();
                error = ERROR.SUCCESS;
            } else {
                error = StatusHelper.toSdkError(monitor.getErrorCode());
            }
        }
        // Unlike the two early returns, this answer carries an ID but does not echo the item.
        response.putString("BUNDLE_STRING_ID", deviceId);
        response.putString("BUNDLE_ENUM_ERROR", error.name());
        responder.deliver(response);
    }

    /**
     * Carries the target device ID and the item Bundle to execute, which checks both for null.
     */
    public static class NextUriRequest implements OperationCallback {
        public String deviceId;
        public Bundle item;

        public NextUriRequest(String deviceId, Bundle item) {
            this.deviceId = deviceId;
            this.item = item;
        }
    }
}
