/*
 * process runs on the caller's thread. It registers a queued operation under this request's ID,
 * then hands the bundle to the handler's executor. run turns the bundle into one request object
 * per operation type and passes it to the operation manager, which interrupts older operations of
 * the same type. Action IDs mapped to Other bypass the queue and go through the control sender as
 * single commands. The static map of prepared items is shared by all requests and lets a later
 * play of the same item go out as Next.
 */
package app.allshare.handler;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.media.ContentInfo;
import com.sec.android.allshare.iface.CVMessage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import actions.ContentsHelper;
import app.ipc.UriUtils;
import app.model.Metadata;
import app.support.Logger;
import avplayer.operation.ControlActionSender;
import avplayer.operation.Operation;
import avplayer.operation.OperationManager;
import avplayer.operation.OperationType;
import renderer.action.PlayLocalContentAction;
import renderer.action.PlayerStateAction;
import renderer.action.RcsControlAction;
import renderer.action.SetNextTransportUriAction;
import renderer.action.TransportControlAction;
import service.action.AsyncActionHandler;

/**
 * One AV player request: reads the request bundle, runs the operation of its action (a newer
 * request of the same type interrupts an older one) or the control command, and replies.
 */
public class AVPlayerActionRequest extends AsyncActionHandler.ActionRequest {
    public static final Logger log = Logger.create2("AVPlayerActionRequest", "MEDIASHARE");
    /**
     * Shared by every request in the process, so IDs increase in creation order; the first request
     * gets 1.
     */
    public static final AtomicLong lastOperationId = new AtomicLong();
    /** Per renderer UDN, the item set with SetNextAVTransportURI; a play of that item is sent as Next. */
    public static final ConcurrentHashMap<String, Bundle> preparedItems = new ConcurrentHashMap<>();

    public final AVPlayerAsyncActionHandler handler;
    public final OperationManager operationManager;
    public final ControlActionSender controlSender;
    /**
     * This ID is registered in process, handed to interruptPrevious so older operations can be
     * found, and used to remove the entry when no operation runs.
     */
    public final long operationId = lastOperationId.incrementAndGet();

    public AVPlayerActionRequest(AVPlayerAsyncActionHandler handler, OperationManager operationManager,
                                 ControlActionSender controlSender) {
        super(handler);
        this.handler = handler;
        this.operationManager = operationManager;
        this.controlSender = controlSender;
    }

    public long getOperationId() {
        return operationId;
    }

    /**
     * The operation manager and the control sender are given this request, and this method lets a
     * reply be sent through it.
     */
    public void deliver(Bundle response) {
        sendResponse(response);
    }

    @Override
    public void process(CVMessage request) {
        // If the message is rejected, nothing is registered and no work is scheduled.
        if (!checkMessage(request)) {
            return;
        }
        Bundle bundle = request.getBundle();
        // Without this class loader the bundle could not unparcel the app's own Parcelables, such
        // as ContentInfo, when they are read later in run.
        bundle.setClassLoader(AVPlayerActionRequest.class.getClassLoader());
        OperationType type = OperationType.fromAction(actionId);
        // Registration happens synchronously and in arrival order. Other actions are never
        // registered, so sendControl has nothing to remove.
        if (type != OperationType.Other) {
            operationManager.addOperation(operationId, type);
        }
        // The lambda captures the already-prepared bundle and type, so process returns without
        // waiting for the renderer.
        handler.executeAsync(() -> run(bundle, type));
    }

    public void run(Bundle bundle, OperationType type) {
        String udn = bundle.getString("BUNDLE_STRING_ID");
        Operation.OperationCallback args = null;
        switch (type) {
            case AvControl:
                args = new TransportControlAction.TransportRequest(udn, actionName(),
                        bundle.getLong("BUNDLE_LONG_POSITION"));
                break;
            case RcsControl:
                args = new RcsControlAction.RcsRequest(udn, actionName(), bundle.getBoolean("BUNDLE_BOOLEAN_MUTE"),
                        bundle.getInt("BUNDLE_INT_VOLUME"));
                break;
            case RequestState:
                args = new PlayerStateAction.StateRequest(udn);
                break;
            case SetNextTransportUri:
                args = new SetNextTransportUriAction.NextUriRequest(udn, bundle.getParcelable("BUNDLE_PARCELABLE_ITEM"));
                break;
            case PlayLocalContent:
                args = playRequest(udn, bundle);
                break;
            default:
                // Other types return here, before the interrupt step, so a control command never
                // cancels a queued operation.
                sendControl(udn, bundle);
                return;
        }
        // A null request means playRequest has already answered with an error or sent the prepared
        // item as Next.
        if (args != null) {
            operationManager.interruptPrevious(operationId, type);
            operationManager.execute(this, type, args);
        } else {
            // answered already (an invalid request, or the prepared item sent as Next)
            operationManager.operations.remove(operationManager.findOperation(operationId));
        }
    }

    /** The SOAP-level name each AvControl and RcsControl action ID stands for. */
    public String actionName() {
        // Everything up to and including the last "ACTION_AV_PLAYER_" is dropped, so an ID ending
        // in "ACTION_AV_PLAYER_REQUEST_SET_VOLUME" yields "REQUEST_SET_VOLUME" and then
        // "SetVolume".
        String name = actionId.substring(actionId.lastIndexOf("ACTION_AV_PLAYER_") + "ACTION_AV_PLAYER_".length());
        switch (name) {
            case "REQUEST_PLAY_POSITION":
                return "GetPlayPosition";
            case "REQUEST_GET_MEDIA_INFO":
                return "GetMediaInfo";
            case "REQUEST_SET_VOLUME":
                return "SetVolume";
            case "REQUEST_GET_VOLUME":
                return "GetVolume";
            case "REQUEST_SET_MUTE":
                return "SetMute";
            case "REQUEST_GET_MUTE":
                return "GetMute";
            // Only the first letter keeps its case, so "PAUSE" gives "P" + "ause" = "Pause".
            default:
                // STOP, SEEK, PAUSE, RESUME
                return name.charAt(0) + name.substring(1).toLowerCase();
        }
    }

    /**
     * The local content to play, or null when it is the prepared item, which is then sent as Next.
     */
    public PlayLocalContentAction.LocalContentRequest playRequest(String udn, Bundle bundle) {
        Bundle item = bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
        if (item == null) {
            // The error is the reply, and the null return makes run drop the registered operation.
            sendError("INVALID_ARGUMENT");
            return null;
        }
        // Subscribing comes before the prepared-item check, so the Next path subscribes as well.
        handler.getListener().subscribe(udn);
        ContentInfo contentInfo = bundle.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
        // A ContentInfo, when present, wins over the plain long under
        // BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION.
        long startingPosition = (contentInfo != null) ? contentInfo.getStartingPosition()
                : bundle.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
        Uri uri = item.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
        String filePath = item.getString("BUNDLE_STRING_FILEPATH");
        // remove runs whether or not the item matches, so a play of a different item discards the
        // prepared one. Each prepared item can therefore be sent as Next at most once.
        Bundle prepared = preparedItems.remove(udn);
        // Items are compared by URI when the item has one, otherwise by file path. With neither,
        // there is never a match.
        if (prepared != null && (uri != null ? uri.equals(prepared.getParcelable("BUNDLE_PARCELABLE_ITEM_URI"))
                : filePath != null && filePath.equals(prepared.getString("BUNDLE_STRING_FILEPATH")))) {
            controlSender.sendNextPlay(this, prepared, udn);
            return null;
        }
        // For the URI variant, the file path comes from the URI, and the title and MIME type come
        // from ContentsHelper's metadata. The other variant takes the title from the request
        // bundle and the MIME type from the item, and passes no URI.
        if (actionId.endsWith("PLAY_LOCAL_CONTENS_URI")) {
            Metadata metadata = ContentsHelper.getMetadata(handler.getContext(), uri);
            return new PlayLocalContentAction.LocalContentRequest(udn, item,
                    UriUtils.getFilePathFromUri(handler.getContext(), uri), metadata.getTitle(),
                    metadata.getMimeType(), contentInfo, startingPosition, uri);
        }
        return new PlayLocalContentAction.LocalContentRequest(udn, item, filePath,
                bundle.getString("BUNDLE_STRING_TITLE"), item.getString("BUNDLE_STRING_ITEM_MIMETYPE"), contentInfo,
                startingPosition, null);
    }

    /** The actions that go to the renderer as one command each, outside the operation queue. */
    public void sendControl(String udn, Bundle bundle) {
        // Cases compare the whole action ID, so the skip-buffering ID has no prefix while the
        // others carry the full "com.sec.android.allshare.action." form.
        switch (actionId) {
            case "ACTION_AV_PLAYER_SKIP_DYNAMIC_BUFFERING":
                controlSender.sendSkipDynamicBuffering(this, udn);
                break;
            case "com.sec.android.allshare.action.ACTION_AV_PLAYER_SET_ASPECT_RATIO":
                controlSender.sendSetAspectRatio(this, udn, bundle.getString("BUNDLE_STRING_ASPECT_RATIO"));
                break;
            case "com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_ASPECT_RATIO":
                controlSender.sendGetAspectRatio(this, udn);
                break;
            case "com.sec.android.allshare.action.ACTION_AV_PLAYER_MOVE_360_VIEW":
                controlSender.sendMove360View(this, udn, bundle.getFloat("BUNDLE_FLOAT_360VIEW_LATITUDE_OFFSET"),
                        bundle.getFloat("BUNDLE_FLOAT_360VIEW_LONGITUDE_OFFSET"));
                break;
            case "com.sec.android.allshare.action.ACTION_AV_PLAYER_ZOOM_360_VIEW":
                controlSender.sendZoom360View(this, udn, bundle.getFloat("BUNDLE_FLOAT_360VIEW_SCALE_FACTOR_OFFSET"));
                break;
            case "com.sec.android.allshare.action.ACTION_AV_PLAYER_ORIGIN_360_VIEW":
                controlSender.sendOrigin360View(this, udn);
                break;
            case "com.sec.android.allshare.action.ACTION_AV_PLAYER_CONTROL_CAPTION":
                // X_ControlCaption's arguments in order; the caption file is served by the stream server
                controlSender.sendCaptionControl(this, udn, bundle.getString("BUNDLE_STRING_CAPTION_OPERATION"),
                        bundle.getString("BUNDLE_STRING_CAPTION_NAME"), null,
                        bundle.getString("BUNDLE_STRING_CAPTION_FILEPATH"),
                        bundle.getString("BUNDLE_STRING_CAPTION_TYPE"),
                        bundle.getString("BUNDLE_STRING_CAPTION_LANGUAGE"),
                        bundle.getString("BUNDLE_STRING_CAPTION_ENCODING"));
                break;
            case "com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_CAPTION_STATE":
                controlSender.sendGetCaptionState(this, udn);
                break;
            default:
                // Only a warning is logged here; this method sends no reply for an unknown action.
                log.warn("sendControl", "invalid action = " + actionId);
        }
    }
}
