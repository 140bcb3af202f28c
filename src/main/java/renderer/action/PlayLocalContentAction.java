/*
 * Plays a local file on a renderer device and reports the outcome to the responder as a Bundle.
 * execute casts and checks the request, takes the per-device lock from the service and runs
 * playLocalContent while holding it, so other operations using the same lock wait until the play,
 * any retry and the response are done. playLocalContent stops a playing device, normalizes the
 * MIME type, position and URI, builds the metadata, sends the play call and then hands off to
 * playWithRetry, which waits for the device's answer and may retry once. The play helpers write
 * the shared fields response, status and playingUri, which the later steps read. interrupt can set
 * the interrupted flag to stop the play or to suppress its response.
 */
package renderer.action;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;
import actions.ContentsHelper;

import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerActionRequest;

import app.ipc.UriUtils;

import app.mediashare.BundleCache;
import app.mediashare.DeviceStateHandler;

import app.model.ContentItem;
import app.model.Metadata;

import app.status.MimeTypeHelper;
import app.status.StatusHelper;

import app.support.Logger;
import app.support.PrivacyMasker;

import dalvafen.PlayerState;

import allshare.error.ErrorCode;

import mime.MimeTypes;

import upnp.mediashare.MediaShareCoreApi;

import avplayer.operation.ActionHandlerBase;
import avplayer.operation.InterruptibleOperation;
import avplayer.operation.Operation;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The fields hold the state of a single execute call: the request and responder are stored there,
 * and the play helpers keep overwriting response and status as the call proceeds.
 */
public class PlayLocalContentAction extends ActionHandlerBase implements Operation, InterruptibleOperation {

    public static final Logger log = Logger.create2(PlayLocalContentAction.class.getSimpleName(), "MEDIASHARE");

    public LocalContentRequest request;
    /**
     * Replaced by each play call that succeeds with the Bundle the core API returns; playWithRetry
     * reads the request id and playing URI from it. A play call that throws leaves it unchanged.
     */
    public Bundle response = new Bundle();
    public AVPlayerActionRequest responder;
    /**
     * Starts as AS_SUCCESS and changes only when a play call throws or playWithRetry finds an
     * unusable request id; it is not reset before the retry.
     */
    public ErrorCode status = ErrorCode.AS_SUCCESS;
    /**
     * Server URI of the content being played, read from response after each play and passed to
     * putServerUriList when the response is built.
     */
    public String playingUri;
    /**
     * Set by interrupt and read by playLocalContent before it starts and after the result arrives;
     * atomic so that a set made on another thread is seen by execute.
     */
    public final AtomicBoolean interrupted = new AtomicBoolean(false);

    public PlayLocalContentAction(AVPlayerAsyncActionHandler service) {
        super(service);
    }

    @Override
    public void execute(AVPlayerActionRequest responder, OperationCallback request) {
        // The cast throws ClassCastException if the caller passed any other OperationCallback
        // type.
        this.request = (LocalContentRequest) request;
        this.responder = responder;

        log.debug("perform", "filepath[" + PrivacyMasker.obscureFilePathIfNeeded(this.request.filePath) + "] uri[" + PrivacyMasker.uriToText(this.request.uri) + "]");

        // ---------------------------------------------------------------
        // Validate request
        // ---------------------------------------------------------------
        if (!validateRequest()) return;

        // ---------------------------------------------------------------
        // Acquire the device lock for the operation..
        // ---------------------------------------------------------------
        ReentrantLock actionLock = this.service.getActionLock(this.request.deviceId);
        // With no lock for this device the request ends here after logging, and no response is
        // delivered to the responder.
        if (actionLock == null){
            log.errorAndStore("requestPlayLocalContent", "Critical error, couldn't acquire device lock!");
            return;
        }
        // ---------------------------------------------------------------
        // Block everybody else until we resolve this task..
        // ---------------------------------------------------------------
        actionLock.lock();

        // The lock is released in finally so that an exception from the play steps does not leave
        // the device blocked for later operations.
        try {
            // ---------------------------------------------------------------
            // Do it
            // ---------------------------------------------------------------
            playLocalContent();
        }
        finally {
            // ---------------------------------------------------------------
            // Release lock
            // ---------------------------------------------------------------
            actionLock.unlock();
        }
    }


    /**
     * Maps the core error code to the SDK ERROR sent back to the caller. A null code and every
     * code not listed become FAIL; for example, AS_MRCP_PLAYER_NOT_FOUND gives
     * SERVICE_NOT_CONNECTED and AS_FAILURE gives FAIL.
     */
    public ERROR toSdkError(ErrorCode errorCode) {
        ERROR error = ERROR.FAIL;
        if (errorCode == null){
            return error;
        }
        switch (errorCode){
            case AS_SUCCESS:
                error = ERROR.SUCCESS;
                break;

            case AS_PERMISSION_NOT_ALLOWED:
                error = ERROR.PERMISSION_NOT_ALLOWED;
                break;

            case AS_ACTION_TIMEOUT:
                error = ERROR.TIME_OUT;
                break;

            case AS_MRCP_METADATA_CREATION_FAILED:
                error = ERROR.FEATURE_NOT_SUPPORTED;
                break;

            case AS_MRCP_INVALID_PARAM:
                error = ERROR.INVALID_ARGUMENT;
                break;

            case AS_MRCP_PLAYER_NOT_FOUND:
                error = ERROR.SERVICE_NOT_CONNECTED;
                break;

            default:
                error = ERROR.FAIL;
        }

        return error;
    }

    /**
     * Build the item content to provide to the media manager...
     * @param item The item bundle.
     * @param displayName The resolved title to use.
     * @return The metadata to place with the content.
     */
    public Metadata buildItem(Bundle item, String displayName) {
        // ---------------------------------------------------------------
        // Ensure title..
        // Prepare the title
        // ---------------------------------------------------------------
        if (displayName == null) {
            displayName = "local content";
        }

        // ---------------------------------------------------------------
        // Fill into metadata
        // ---------------------------------------------------------------
        final Metadata itemMetadata = new Metadata();
        itemMetadata.setTitle(displayName);
        // ---------------------------------------------------------------
        // Handle the remaining parameters...
        // ---------------------------------------------------------------
        String subtitlePath = UriUtils.resolvePath(service.getContext(), item.getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH"));
        // Empty strings stand in for missing values, so the metadata never holds null for the
        // subtitle path or content attribute; the MIME type and album art are added later by
        // sendPlay or resendPlay.
        itemMetadata.setSubtitlePath((subtitlePath == null) ? "" : subtitlePath);
        itemMetadata.setCaptionList(ContentsHelper.convertCaptions(item.getParcelableArrayList("BUNDLE_PARCELABLE_ITEM_CAPTION_LIST")));
        String contentAttr = item.getString("BUNDLE_STRING_CONTENT_ATTRIBUTE");
        itemMetadata.setContentAttr((contentAttr == null) ? "" : contentAttr);

        return itemMetadata;
    }

    /**
     * Reads the request id from the play call already made by sendPlay, waits up to 60000 ms for
     * the device's answer and, if that answer arrives in time but is not a success, stops the
     * device and plays once more. A first answer that comes too late is not retried, and its
     * monitor code is returned. Example: the first answer arrives in time with
     * AS_MRCP_PLAYER_STOPPED, so the device is stopped, the play is resent and the code from the
     * second wait is returned.
     */
    public ErrorCode playWithRetry(ActionResponseMonitor monitor, String filepath, long startingPosition, ContentItem localItem, Metadata itemMetadata) {
        int result = response.getInt("BUNDLE_INT_REQUEST_ID");
        playingUri = response.getString("BUNDLE_STRING_PLAYING_URI");
        // A call that did not throw but returned a request id of zero or less still counts as a
        // failure, so no wait is started for it.
        if (status == ErrorCode.AS_SUCCESS && result <= 0) {
            status = ErrorCode.AS_FAILURE;
        }
        ErrorCode errorCode;
        if (StatusHelper.isSuccessWithCount(status, result)) {
            boolean receivedInTime = service.sendAndWait(result, monitor, 60000);
            // Polling of the device state starts after the wait whether or not the answer arrived
            // in time.
            DeviceStateHandler.initInstance(service.getEventSender()).startPolling(request.deviceId);
            errorCode = monitor.getErrorCode();
            if (receivedInTime && errorCode != ErrorCode.AS_SUCCESS) {
                log.debug("requestPlayLocalContent", "try again.....");
                // A fresh Play monitor is used for the retry so that the first answer's error code
                // is not read again.
                monitor = createResponse("Play");
                monitor.setObjectId(request.deviceId);

                syncStop(request.deviceId);

                // This reassigns response and may change status. The retry's request id is then
                // checked like the first one, and the wait is 30000 ms.
                response = new Bundle();
                resendPlay(filepath, startingPosition, localItem, itemMetadata);
                int retryId = response.getInt("BUNDLE_INT_REQUEST_ID");
                if (status == ErrorCode.AS_SUCCESS && retryId > 0) {
                    service.sendAndWait(retryId, monitor, 30000);
                    errorCode = monitor.getErrorCode();
                } else {
                    // When the resend threw, its exception code is returned; when it returned no
                    // usable id, AS_FAILURE is returned.
                    errorCode = (status == ErrorCode.AS_SUCCESS) ? ErrorCode.AS_FAILURE : status;
                }
                DeviceStateHandler.initInstance(service.getEventSender()).startPolling(request.deviceId);
                playingUri = response.getString("BUNDLE_STRING_PLAYING_URI");
            }
        } else {
            // The first play failed before any wait, so its exception code, or AS_FAILURE for an
            // unusable id, is returned unchanged.
            errorCode = status;
        }

        return errorCode;
    }

    /**
     * Checks the request before the device lock is taken. Each failing check delivers its own
     * failure response and returns false, so execute only has to return. A null file path is
     * reported with no URI, and a missing storage permission with the request's URI.
     */
    public boolean validateRequest(){
        String filePath = request.filePath;
        Bundle item = request.itemBundle;
        ContentInfo contentInfo = request.contentInfo;
        long startingPosition = request.startingPosition;
        if (filePath == null) {
            sendFailureResponse(ERROR.INVALID_ARGUMENT, item, null, contentInfo, startingPosition);
            return false;
        }
        if (!StatusHelper.hasStoragePermission(service.getContext())) {
            sendFailureResponse(ERROR.PERMISSION_NOT_ALLOWED, item, request.uri, contentInfo, startingPosition);
            return false;
        }

        return true;
    }

    public void playLocalContent(){

        // ---------------------------------------------------------------
        // If the operation has been interrupted, it means that we are no longer
        // required in the operation axis.
        // ---------------------------------------------------------------
        if (interrupted.get()){
            // Returning here makes no play call and delivers no response.
            log.warn("playLocalContent", "Playback interrupted for filepath [" + request.filePath + "] uri [" + request.uri + "]");
            return;
        }

        // ---------------------------------------------------------------
        // Stop it if required. we don't want to get in the way of others...
        // ---------------------------------------------------------------
        if (MediaShareCoreApi.getPlayState(request.deviceId) != PlayerState.STOPPED){
            // syncStop waits for the stop answer, so the new play is sent only after the device
            // has stopped or that wait has ended.
            syncStop(request.deviceId);
        }

        // ---------------------------------------------------------------
        // Prepare the filepath
        // ---------------------------------------------------------------
        String filepath = UriUtils.stripFileScheme(request.filePath);
        String mimeType = request.mimeType;

        // ---------------------------------------------------------------
        // Ensure MimeTypes..
        // ---------------------------------------------------------------
        request.mimeType = MimeTypes.normalizeMime(mimeType);
        // The local mimeType keeps the caller's original value for the response, or becomes null
        // when normalization gives null; request.mimeType holds the normalized value that is used
        // for the playback metadata.
        mimeType = (request.mimeType == null) ? null : mimeType;

        // ---------------------------------------------------------------
        // Determine starting position..
        // ---------------------------------------------------------------
        long startingPosition = request.startingPosition;
        // Negative positions are clamped for the play call, so -500 becomes 0; the response built
        // later still reports request.startingPosition as it was given.
        startingPosition = (startingPosition > 0) ? startingPosition : 0;

        // ---------------------------------------------------------------
        // Resolve the content uri if none was given..
        // ---------------------------------------------------------------
        if (request.uri == null) {
            // The URI found here is stored in the request, so the item lookup, sendPlay, the item
            // bundle and the later log lines all use it.
            request.uri = ContentsHelper.findMediaUri(service.getContext(), request.filePath, request.mimeType);
        }
        // ---------------------------------------------------------------
        // Resolve the item
        // ---------------------------------------------------------------
        ContentItem localItem = ContentsHelper.uriToItemNode(service.getContext(), request.uri);
        // ---------------------------------------------------------------
        // Prepare the item metadata..
        // ---------------------------------------------------------------
        Metadata itemMetadata = buildItem(request.itemBundle, request.displayName);
        // ---------------------------------------------------------------
        // Prepare the response monitor...
        // ---------------------------------------------------------------
        ActionResponseMonitor monitor = createResponse("Play");
        monitor.setObjectId(request.deviceId);

        // sendPlay only issues the call and fills response and status; the waiting is done in
        // playWithRetry.
        sendPlay(filepath, startingPosition, localItem, itemMetadata);
        // ---------------------------------------------------------------
        // Now for the result of the response...
        // ---------------------------------------------------------------
        ErrorCode errorCode = playWithRetry(monitor, filepath, startingPosition, localItem, itemMetadata);

        // A stopped-player result after an interrupt is dropped without a response; an interrupt
        // followed by any other result still has its response delivered.
        if (interrupted.get() && ErrorCode.AS_MRCP_PLAYER_STOPPED.equals(errorCode)){
            log.warn("playLocalContent", "The playback request for filepath [" + request.filePath + "] uri [" + request.uri + "] was interrupted, do not notify of response to it");
            return;
        }

        final ERROR error = toSdkError(errorCode);

        // ---------------------------------------------------------------
        // Build the response.
        // ---------------------------------------------------------------
        Bundle response = buildResponse(request.itemBundle, request.contentInfo, request.startingPosition, mimeType, error, playingUri);
        responder.deliver(response);
        monitor.setCancelled(true);
    }

    /**
     * Issues the first play call. When a content item was resolved, the call carries that item,
     * the normalized MIME type and album art from the item's upnp:albumart entry, and the item URI
     * is stored in the item bundle. Otherwise the title fallback is applied again, the MIME type
     * is guessed from the path when missing, and the file path is stored instead. The item bundle
     * is later returned to the caller by buildResponse.
     */
    public void sendPlay(String filepath, long startingPosition, ContentItem localItem, Metadata itemMetadata) {
        if (localItem != null) {
            itemMetadata.setMimeType(request.mimeType);
            if (localItem.getChildren() != null) {
                itemMetadata.setAlbumArtPath(BundleCache.findEntryValue(localItem.getChildren(), "upnp:albumart"));
            }
            requestPlayWithItem(filepath, itemMetadata, localItem, startingPosition);
            // ---------------------------------------------------------------
            // Keep the item URI in the item bundle
            // ---------------------------------------------------------------
            request.itemBundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", request.uri);
        } else {
            String displayName = this.request.displayName;
            itemMetadata.setTitle((displayName == null) ? "local content" : displayName);
            String mimeType = this.request.mimeType;
            itemMetadata.setMimeType((mimeType == null) ? MimeTypeHelper.guessMimeType(filepath) : mimeType);
            requestPlay(filepath, itemMetadata, startingPosition);
            request.itemBundle.putString("BUNDLE_STRING_FILEPATH", request.filePath);
        }
    }

    /**
     * Builds the response for a completed play. The caller's item bundle is changed in place,
     * gaining the LOCAL_CONTENT constructor key and the MIME type before it is attached. Content
     * info is attached when present; otherwise only the starting position is.
     */
    public Bundle buildResponse(Bundle item, ContentInfo contentInfo, long startingPosition, String mimeType, ERROR error, String playingUri) {
        Bundle response = new Bundle();
        response.putString("BUNDLE_ENUM_ERROR", error.name());
        item.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY", "LOCAL_CONTENT");
        item.putString("BUNDLE_STRING_ITEM_MIMETYPE", mimeType);
        response.putParcelable("BUNDLE_PARCELABLE_ITEM", item);
        service.putServerUriList(response, playingUri);
        if (contentInfo != null) {
            response.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", contentInfo);
        } else {
            response.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startingPosition);
        }

        return response;
    }

    /**
     * This is used for the retry. Unlike sendPlay, it sets the MIME type with no fallback
     * and leaves the item bundle untouched.
     */
    public void resendPlay(String filepath, long startingPosition, ContentItem localItem, Metadata metadata) {
        // The MIME type is set on both branches, so the retry carries request.mimeType even when
        // it is null, overwriting any type that sendPlay guessed on this same metadata object.
        metadata.setMimeType(this.request.mimeType);
        if (localItem != null) {
            if (localItem.getChildren() != null) {
                metadata.setAlbumArtPath(BundleCache.findEntryValue(localItem.getChildren(), "upnp:albumart"));
            }
            requestPlayWithItem(filepath, metadata, localItem, startingPosition);
        } else {
            requestPlay(filepath, metadata, startingPosition);
        }
    }

    /**
     * Sends Stop and waits up to 30000 ms on a Stop monitor. Whether the answer came in time is
     * not checked, and a stop call that throws returns at once without waiting.
     */
    public void syncStop(String deviceId) {
        ActionResponseMonitor monitor = createResponse("Stop");
        int result;
        try {
            result = MediaShareCoreApi.stop(deviceId);
        } catch (ErrorException e) {
            // A failed stop call is not waited on.
            return;
        }
        service.sendAndWait(result, monitor, 30000);
        log.debug("requestSyncStop", "Device is stopped!");
    }

    /**
     * Called only from validateRequest, before any play call. Unlike buildResponse it leaves the
     * item bundle unchanged and puts the given URI, which may be null, under the item URI key.
     */
    public void sendFailureResponse(ERROR error, Bundle item, Uri containerUri, ContentInfo contentInfo, long startingPosition) {
        log.warn("sendFailureResponse", error.name());
        Bundle response = new Bundle();
        response.putString("BUNDLE_ENUM_ERROR", error.name());
        response.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", containerUri);
        response.putParcelable("BUNDLE_PARCELABLE_ITEM", item);
        if (contentInfo != null) {
            response.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", contentInfo);
        } else {
            response.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startingPosition);
        }
        responder.deliver(response);
    }

    /**
     * Carries the caller's arguments into execute. playLocalContent overwrites mimeType with its
     * normalized form and fills uri when it was null, so these fields change while the request
     * runs.
     */
    public static class LocalContentRequest implements OperationCallback {
        public String deviceId;
        public Bundle itemBundle;
        public String filePath;
        public String displayName;
        public String mimeType;
        public ContentInfo contentInfo;
        public long startingPosition;
        public Uri uri;

        public LocalContentRequest(String deviceId, Bundle itemBundle, String filePath, String displayName, String mimeType, ContentInfo contentInfo, long startingPosition, Uri uri) {
            this.deviceId = deviceId;
            this.itemBundle = itemBundle;
            this.filePath = filePath;
            this.displayName = displayName;
            this.mimeType = mimeType;
            this.contentInfo = contentInfo;
            this.startingPosition = startingPosition;
            this.uri = uri;
        }
    }

    @Override
    public void interrupt() {
        log.debug("interrupt", "play interrupted for filepath [" + request.filePath + "] uri [" + request.uri + "]");
        interrupted.set(true);
    }

    public final void requestPlay(String filepath, Metadata itemMetadata, long startingPosition) {
        try {
            // On success the whole response field is replaced; on ErrorException response keeps
            // its earlier contents and status holds the code, which playWithRetry checks first.
            response = MediaShareCoreApi.playLocalContent(request.deviceId, filepath, itemMetadata, startingPosition);
        } catch (ErrorException ex) {
            status = ex.getErrorCode();
        }
    }

    /**
     * Same as requestPlay, but the resolved content item is also passed to the play call.
     */
    public final void requestPlayWithItem(String filepath, Metadata itemMetadata, ContentItem localItem, long startingPosition) {
        try {
            response = MediaShareCoreApi.playLocalContentEx(request.deviceId, filepath, itemMetadata, localItem, startingPosition);
        } catch (ErrorException ex) {
            status = ex.getErrorCode();
        }
    }
}
