/*
 * Serves image-viewer requests for a remote renderer. process passes each CVMessage to the
 * manager's runAsync, which reaches handleAction; handleAction checks storage permission, looks up
 * the target device and switches on the action ID to a show, stop, zoom, state, mobile-to-TV or
 * prefetch handler. Each handler issues a MediaShareCoreApi call that yields a request ID,
 * registers the manager as listener for that ID, blocks in awaitResponseWithTimeout on a monitor
 * kept in the manager's map under that ID, and replies with a Bundle through sendResponse. The
 * three show paths end in playContent, which holds the manager's per-device lock while it stops,
 * re-reads state and plays.
 */
package app.allshare.handler;

import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.upnp.common.ErrorException;
import com.sec.android.allshare.iface.CVMessage;

import actions.ActionResponseMonitor;
import actions.ContentsHelper;
import actions.DeviceSubscribable;

import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;

import dalvafen.PlayerState;

import app.ipc.UriUtils;
import app.mediarenderer.AvsResponse;
import app.mediarenderer.RcsResponse;
import app.model.ContentItem;
import app.model.ItemInfo;
import app.model.Metadata;
import app.status.MimeTypeHelper;
import app.status.StatusHelper;
import app.support.Logger;
import app.support.PrivacyMasker;

import scheduler.TaskScheduler;

import service.action.AsyncActionHandler;

import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each reply goes out through sendResponse, which is not defined here and is reached through
 * ActionRequest, the class this extends; every reply carries a BUNDLE_ENUM_ERROR holding an ERROR
 * constant name.
 */
public class ImageViewerActionWorker extends AsyncActionHandler.ActionRequest {
    public static final Logger log = Logger.create("ImageViewerActionWorker", "MEDIASHARE");
    /**
     * Used for the storage-permission checks and for turning paths and URIs into file paths and
     * media-store entries.
     */
    public final Context context;
    /**
     * subscribe is called on this before stop and play requests, so the device is subscribed
     * before its state is changed.
     */
    public final DeviceSubscribable deviceSession;
    /**
     * Shared with other workers: it holds the response-monitor map, the pending-request map, the
     * per-device locks and the async runner. It also receives the responses.
     */
    public final ImageViewerAsyncActionHandler manager;

    /**
     * The failure reply echoes the item bundle and then carries either the ContentInfo or, when
     * that is null, the starting position, never both. For example, info null and startingPosition
     * 0 gives a reply with the item, 0L and the error name.
     */
    public void respondFailure(Bundle itemBundle, ContentInfo info, long startingPosition, String errorEnum) {
        log.warn("responseShowFail", errorEnum);
        Bundle response = new Bundle();
        response.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
        if (info != null) {
            response.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", info);
        } else {
            response.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startingPosition);
        }
        response.putString("BUNDLE_ENUM_ERROR", errorEnum);
        sendResponse(response);
    }

    /**
     * A new monitor per wait means each request ID has its own monitor in the manager's map, and
     * one wait's timeout does not touch another's.
     */
    public ActionResponseMonitor newMonitor() {
        return new ActionResponseMonitor();
    }

    /**
     * The default wait is 30000 ms. The play requests in playContent call awaitResponseWithTimeout
     * directly with 60000.
     */
    public Object awaitResponse(String actionName, int requestID) {
        return awaitResponseWithTimeout(actionName, requestID, 30000);
    }

    // Waits for the response of the given request; null when none arrived in time
    public Object awaitResponseWithTimeout(String actionName, int requestID, int timeout) {
        // The monitor is put in the map under the request ID before waiting, so the manager can
        // find it when the response event for that ID arrives. It is removed after the wait
        // whether or not a response came, so no entry for a finished request is left behind. The
        // caller must already have registered the listener for the ID.
        ActionResponseMonitor monitor = newMonitor();
        monitor.setAction(actionName);
        this.manager.getResponseMonitors().put(requestID, monitor);
        monitor.waitResponse(timeout);
        this.manager.getResponseMonitors().remove(requestID);
        // A timed-out monitor gives null, so every caller treats null as no response and maps it
        // to an error code or a failure reply.
        return monitor.isTimedOut() ? null : monitor.getResponse();
    }

    /**
     * Used for AVS requests (transport info, stop, play, prefetch, mobile-to-TV). The manager then
     * receives the response event for this ID.
     */
    public void registerRequest(int requestID) {
        MediaShareCoreApi.addEventListener(requestID, this.manager);
    }

    /**
     * Registers for RCS notifications instead of events. In this class only setZoom uses it, and
     * it casts its reply to RcsResponse.
     */
    public void registerRcsRequest(int requestID) {
        MediaShareCoreApi.addNotificationListener(requestID, this.manager);
    }

    // Lets StateFetchTask query the state through the outer worker
    public static PlayerState fetchState(ImageViewerActionWorker worker, String deviceId) {
        // Delegates to getPlayerState, so the timer thread that runs StateFetchTask can block
        // there for up to the 30000 ms response wait.
        return worker.getPlayerState(deviceId);
    }

    /**
     * Returns null when the transport-info query got no response in time; otherwise the response's
     * status, which callers compare with STOPPED and BUFFERING.
     */
    public final PlayerState getPlayerState(String deviceId) {
        AvsResponse response = (AvsResponse) queryTransportInfo(deviceId);
        if (response == null) {
            log.errorAndStore("requestState", "State info is null");
            return null;
        }
        return response.getStatus();
    }

    /**
     * Replies with an image-viewer state name and an error. A failed call gives UNKNOWN with
     * BAD_RESPONSE at once, while a timeout gives no reply at all.
     */
    public void sendPlayerState(final UpnpDevice device) {
        String deviceId = device.getDeviceId();
        // If getTransportInfo throws, UNKNOWN with BAD_RESPONSE is sent at once and nothing is
        // registered.
        int requestID;
        try {
            requestID = MediaShareCoreApi.getTransportInfo(deviceId);
        } catch (ErrorException e) {
            log.logWithDetail("getTransportInfo", "MRCP get transport info Failed!!!", " DMR : " + deviceId);
            Bundle data = new Bundle();
            data.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", ImageViewer.ImageViewerState.UNKNOWN.name());
            data.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.name());
            sendResponse(data);
            return;
        }
        registerRequest(requestID);
        AvsResponse response = (AvsResponse) awaitResponse("GetTransportInfo", requestID);
        // A timeout ends here without calling sendResponse, unlike the exception branch above,
        // which does reply.
        if (response == null) {
            log.errorAndStore("requestPlayerState", "Response is null!");
            return;
        }
        Bundle data = new Bundle();
        log.debug("requestPlayerState", "response error code  : " + response.getErrorCode() + " viewer state: " + response.getStatus());
        // Only AS_SUCCESS turns the status into its ImageViewerState name. Any other error code
        // becomes UNKNOWN with BAD_RESPONSE.
        if (ErrorCode.AS_SUCCESS == response.getErrorCode()) {
            data.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", response.getStatus().getImageViewerState().name());
            data.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
        } else {
            data.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", ImageViewer.ImageViewerState.UNKNOWN.name());
            data.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.name());
        }
        sendResponse(data);
    }

    /**
     * Asks the renderer to start mobile-to-TV screen sharing towards the given address and port.
     * The client gets the device ID and the converted error code.
     */
    public void requestMobileToTv(String deviceId, String ipAddr, int port) {
        int mRequestID;
        try {
            mRequestID = MediaShareCoreApi.requestMobileToTv(deviceId, ipAddr, port);
        } catch (ErrorException e) {
            // After a failed call the method still registers and waits on request ID 0. The
            // failure therefore usually costs the full 30000 ms wait before the error reply goes
            // out.
            mRequestID = 0;
            log.errorAndStore("requestSyncRequestMobiletoTV", "mrcp X_RequestMobiletoTV from DMR[" + deviceId + "] failed!!!");
        }
        registerRequest(mRequestID);
        // Blocks until the reply arrives or 30 s pass; the client is answered with its error code.
        AvsResponse response = (AvsResponse) awaitResponse("X_RequestMobiletoTV", mRequestID);
        log.debug("requestSyncRequestMobiletoTV", "Device is stopped!");
        Bundle data = new Bundle();
        data.putString("BUNDLE_STRING_ID", deviceId);
        // A missing response becomes AS_INVALID_CODE before StatusHelper.toSdkError converts it,
        // so the client always gets some ERROR name.
        data.putString("BUNDLE_ENUM_ERROR", StatusHelper.toSdkError(response == null ? ErrorCode.AS_INVALID_CODE : response.getErrorCode()).name());
        sendResponse(data);
    }

    /**
     * An inner (non-static) task, so run can reach the enclosing worker. syncState schedules it to
     * read the state a second time off the calling thread and waits on the shared lock for it.
     */
    public class StateFetchTask extends TimerTask {
        public String deviceId;
        /**
         * This is the same object syncState waits on. run notifies it once the state has been
         * stored.
         */
        public final Object lock;
        /**
         * The state starts as null, so a reader that looks before run() has stored a result
         * gets null, which syncState rejects.
         */
        public PlayerState state = null;

        public StateFetchTask(String deviceId, Object lock) {
            this.deviceId = deviceId;
            this.lock = lock;
        }

        /**
         * A static accessor that syncState uses to read the result after its wait.
         */
        public static PlayerState getState(StateFetchTask task) {
            return task.state;
        }

        @Override
        public void run() {
            // The state is assigned before the notify, so a syncState woken by this notify reads
            // the fetched value rather than the initial null.
            this.state = ImageViewerActionWorker.fetchState(ImageViewerActionWorker.this, this.deviceId);
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
    }

    /**
     * A failed getTransportInfo is ignored: requestID stays 0 and is still registered and waited
     * on. The usual result is then null after the 30000 ms timeout.
     */
    public Object queryTransportInfo(String deviceId) {
        int requestID = 0;
        try {
            requestID = MediaShareCoreApi.getTransportInfo(deviceId);
        } catch (ErrorException e) {
        }
        registerRequest(requestID);
        return awaitResponse("GetTransportInfo", requestID);
    }

    /**
     * Gives a state the renderer can take a new play request in, or null. The first read happens
     * inline. A null or BUFFERING result gets one retry through StateFetchTask, and the retry
     * result is accepted only when it is neither.
     */
    public PlayerState syncState(String deviceId) {
        PlayerState state = getPlayerState(deviceId);
        if (state == null || state == PlayerState.BUFFERING) {
            Object lock = new Object();
            // Query the state once more after a short delay and wait for the result
            StateFetchTask task = (StateFetchTask) TaskScheduler.getInstance().schedule(100, new StateFetchTask(deviceId, lock));
            synchronized (lock) {
                try {
                    // Waits at most 5000 ms. If the task has not stored a state by then, getState
                    // still returns the initial null and the method gives up.
                    lock.wait(5000);
                } catch (InterruptedException ex) {
                    log.errorWithThrowable("requestSyncState", "Exception occured on wait", ex);
                }
            }
            state = StateFetchTask.getState(task);
            // A second null or BUFFERING makes the method return null. Worst case: 30000 ms for
            // the first read plus 5000 ms here.
            if (state == null || state == PlayerState.BUFFERING) {
                log.errorAndStore("requestSyncState", "Incorrect TV state " + state);
                return null;
            }
        }
        return state;
    }

    /**
     * True only for a response with AS_SUCCESS. A failed call, a timeout or any other error code
     * gives false.
     */
    public boolean stopPlayback(String deviceId) {
        int requestID;
        try {
            requestID = MediaShareCoreApi.stop(deviceId);
        } catch (ErrorException ex) {
            log.errorAndStore("requestSyncStop", "MRCP request to stop DMR[" + deviceId + "] failed!!! Error code: " + ex.getErrorCode());
            return false;
        }
        registerRequest(requestID);
        AvsResponse response = (AvsResponse) awaitResponse("Stop", requestID);
        if (response != null && response.getErrorCode() == ErrorCode.AS_SUCCESS) {
            return true;
        }
        return false;
    }

    public void sendStopResponse(UpnpDevice device) {
        // The device is subscribed before the stop is sent. The reply then carries only SUCCESS or
        // FAIL from stopPlayback, not the detailed error code.
        this.deviceSession.subscribe(device.getDeviceId());
        Bundle data = new Bundle();
        if (stopPlayback(device.getDeviceId())) {
            data.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
        } else {
            data.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
        }
        sendResponse(data);
    }

    /**
     * Sends a zoom rectangle (origin and scale size) to the renderer through the RCS path, not the
     * AVS path.
     */
    public void setZoom(String deviceId, int coorX, int coorY, int scaleW, int scaleH) {
        int mRequestID;
        Bundle data = new Bundle();
        try {
            mRequestID = MediaShareCoreApi.setZoom(deviceId, coorX, coorY, scaleW, scaleH);
        } catch (ErrorException ex) {
            log.errorAndStore("requestSetZoom", "MRCP request to set Zoom to DMR[" + deviceId + "] failed!!! error: " + ex.getErrorCode());
            data.putString("BUNDLE_STRING_ID", deviceId);
            data.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
            sendResponse(data);
            return;
        }
        log.debug("requestSetZoom", "complete..action[X_SetZoom] x[" + coorX + "] y[" + coorY + "] width[" + scaleW + "] height[" + scaleH + "] to " + deviceId + " requestID[" + mRequestID + "]");
        registerRcsRequest(mRequestID);
        RcsResponse response = (RcsResponse) awaitResponse("X_SetZoom", mRequestID);
        // A missing response counts as AS_INVALID_CODE, so a timeout takes the failure branch.
        ErrorCode errorCode = response == null ? ErrorCode.AS_INVALID_CODE : response.getErrorCode();
        if (errorCode != ErrorCode.AS_SUCCESS) {
            log.warn("requestSetZoom", "mRequestID :" + mRequestID + "X_SetZoom has wrong response");
            ERROR sesError = StatusHelper.toSdkError(errorCode);
            data.putString("BUNDLE_STRING_ID", deviceId);
            data.putString("BUNDLE_ENUM_ERROR", sesError.name());
        } else {
            // On success the ID in the reply is the UDN from the RCS response. On failure it is
            // the deviceId the request carried.
            data.putString("BUNDLE_STRING_ID", response.getUdn());
            data.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
        }
        sendResponse(data);
    }

    public ImageViewerActionWorker(ImageViewerAsyncActionHandler manager, Context context, DeviceSubscribable deviceSession) {
        // The manager is passed to the superclass and also kept in this.manager, which the request
        // handlers here use directly.
        super(manager);
        this.context = context;
        this.manager = manager;
        this.deviceSession = deviceSession;
    }

    @Override
    public void process(final CVMessage in) {
        // The handling, which can block for tens of seconds per response, is given to the
        // manager's runAsync instead of running inside process.
        this.manager.runAsync(new Runnable() {
            public void run() {
                ImageViewerActionWorker.this.dispatchMessage(in);
            }
        });
    }

    public void handleAction(CVMessage in) {
        // A message that fails checkMessage is dropped without any reply.
        if (checkMessage(in)) {
            String actionId = in.getActionID();
            Bundle data = in.getBundle();
            // The class loader must be set before the getParcelable calls below so the parcelables
            // in the bundle can be unmarshalled.
            data.setClassLoader(getClass().getClassLoader());
            String deviceId = data.getString("BUNDLE_STRING_ID");
            Bundle itemBundle = data.getParcelable("BUNDLE_PARCELABLE_ITEM");
            ContentInfo info = data.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
            // getLong returns 0 when the key is absent, so a request without a starting position
            // reads as 0.
            long startingPosition = data.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
            // Permission is checked here for every action before the device lookup. Most handlers
            // check it again themselves.
            if (!StatusHelper.hasStoragePermission(this.context)) {
                respondFailure(itemBundle, info, startingPosition, ERROR.PERMISSION_NOT_ALLOWED.name());
                return;
            }
            UpnpDevice deviceItem = UPnPManager.getDevice(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER, deviceId);
            // The device must be a known image viewer with a non-null ID. Otherwise the client
            // gets INVALID_DEVICE.
            if (deviceItem != null && deviceItem.getDeviceId() != null) {
                log.info("ImageViewerActionWorker", "actionID = " + actionId);
                switch (actionId) {
                    case "com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH":
                        showFilepathContent(data, deviceItem);
                        return;
                    case "com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_STOP":
                        log.info("requestSyncStop", "stop by user");
                        sendStopResponse(deviceItem);
                        return;
                    case "com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_ZOOM":
                        // Zoom uses the deviceId string from the bundle and not the looked-up
                        // device item.
                        setZoom(deviceId, data.getInt("BUNDLE_INT_IMAGE_X_COORDINATE"), data.getInt("BUNDLE_INT_IMAGE_Y_COORDINATE"), data.getInt("BUNDLE_INT_IMAGE_WIDTH"), data.getInt("BUNDLE_INT_IMAGE_HEIGHT"));
                        return;
                    case "com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE":
                        sendPlayerState(deviceItem);
                        return;
                    case "com.sec.android.allshare.action.ACTION_REQUEST_MOBILE_TO_TV":
                        requestMobileToTv(deviceId, data.getString("BUNDLE_STRING_SCREENSHARING_IP"), data.getInt("BUNDLE_STRING_SCREENSHARING_PORT"));
                        return;
                    // This action key is matched as written, without the prefix the other action
                    // keys have.
                    case "ACTION_IMAGE_VIEWER_PREPARE":
                        requestPrefetch(deviceId, itemBundle);
                        return;
                    case "com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_URI":
                        showUriItem(data, deviceItem);
                        return;
                    case "com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT":
                        showLocalContent(data, deviceItem);
                        return;
                    default:
                        // An unknown action is only logged. No reply is sent.
                        log.debug("run", " invalid action: " + actionId);
                        return;
                }
            } else {
                log.warn("ImageViewerActionWorker", "deviceItem == null");
                respondFailure(itemBundle, info, startingPosition, ERROR.INVALID_DEVICE.name());
                return;
            }
        }
    }

    /**
     * Prepares a local image on the renderer ahead of showing it and records the item in the
     * manager's pending-request map. true comes back for any request that reached the renderer,
     * whatever the outcome; false comes back for the early rejections, each of which has already
     * sent its failure reply.
     */
    public boolean requestPrefetch(String deviceId, Bundle itemBundle) {
        int requestID;
        if (deviceId == null || itemBundle == null) {
            // A null deviceId gives INVALID_ARGUMENT even when the item is null too. Only a null
            // item with a present deviceId gives ITEM_NOT_EXIST.
            String errorEnum = deviceId == null ? ERROR.INVALID_ARGUMENT.name() : ERROR.ITEM_NOT_EXIST.name();
            respondFailure(itemBundle, null, 0, errorEnum);
            log.warn("requestPrefetchURI", " ERROR : " + errorEnum);
            return false;
        } else if (!StatusHelper.hasStoragePermission(this.context)) {
            respondFailure(itemBundle, null, 0, ERROR.PERMISSION_NOT_ALLOWED.name());
            return false;
        } else {
            String title = itemBundle.getString("BUNDLE_STRING_TITLE");
            String filepath = itemBundle.getString("BUNDLE_STRING_FILEPATH");
            Uri itemUri = itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
            // The path comes first from the item's filepath and, if that gives nothing, from its
            // URI. Without a local file path the request is refused, because only local content is
            // prefetched.
            String localPath = UriUtils.resolvePath(this.context, filepath);
            if (localPath == null && itemUri != null) {
                localPath = UriUtils.getFilePathFromUri(this.context, itemUri);
            }
            boolean isLocalContent = localPath != null;
            log.warn("requestPrefetchURI", "X_PrefetchURI, isLocal: " + isLocalContent);
            if (!isLocalContent) {
                log.errorAndStore("requestPrefetchURI", "MEDIA SERVER IS NOT SUPPORTED");
                respondFailure(itemBundle, null, 0, ERROR.INVALID_ARGUMENT.name());
                return false;
            }
            String type = itemBundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
            String newPath = UriUtils.stripFileScheme(localPath);
            if (type == null) {
                // Without a MIME type in the item, it is guessed from the path after the file
                // scheme is stripped.
                type = MimeTypeHelper.guessMimeType(newPath);
            }
            Metadata metaData = new Metadata();
            if (title != null) {
                metaData.setTitle(title);
            } else {
                // With no title in the item, the title comes from the media-store entry for the
                // path. If neither the item nor that entry supplies one, "local content" is used.
                Uri uri = ContentsHelper.findMediaUri(this.context, localPath, null);
                if (uri != null) {
                    metaData = createMetadata(uri);
                }
                metaData.setTitle(metaData.getTitle() != null ? metaData.getTitle() : "local content");
            }
            log.warn("requestPrefetchURI", "X_PrefetchURI, metadata title: " + metaData.getTitle());
            metaData.setMimeType(type);
            // The non-standard "image/jpg" is sent as "image/jpeg". Other types pass through as
            // they are.
            if (metaData.getMimeType().equals("image/jpg")) {
                log.info("requestPrefetchURI", "fix to image/jpeg");
                metaData.setMimeType("image/jpeg");
            }
            try {
                requestID = MediaShareCoreApi.prefetchLocalUri(deviceId, localPath, metaData, null);
            } catch (ErrorException ex) {
                // A failed call leaves request ID -1, which is still registered and waited on.
                // After the timeout the client gets the converted AS_INVALID_CODE.
                requestID = -1;
                log.errorAndStore("requestPrefetchURI", "MRCP request to LocalXPrefetchURI DMR[" + deviceId + "] failed!!!");
            }
            registerRequest(requestID);
            AvsResponse response = (AvsResponse) awaitResponse("X_PrefetchURI", requestID);
            ErrorCode errorCode = response == null ? ErrorCode.AS_INVALID_CODE : response.getErrorCode();
            Bundle data = new Bundle();
            if (errorCode == ErrorCode.AS_SUCCESS) {
                log.debug("requestPrefetchURI", "after response,RequestID :" + requestID + ":X_PrefetchURI :ErrorCode: " + errorCode);
                // The map holds one inner map per device, keyed by local path. A second prefetch
                // of another path for the same device adds an entry; the same path again replaces
                // the earlier item bundle.
                HashMap<String, Bundle> requestMap = (HashMap<String, Bundle>) this.manager.getPendingRequestMap().get(deviceId);
                if (requestMap != null) {
                    requestMap.put(localPath, itemBundle);
                } else {
                    HashMap<String, Bundle> newMap = new HashMap<>();
                    newMap.put(localPath, itemBundle);
                    this.manager.getPendingRequestMap().put(deviceId, newMap);
                }
                // On success the ID field carries the URI from the response. On failure it carries
                // the deviceId.
                data.putString("BUNDLE_STRING_ID", response.getUri());
                data.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
                sendResponse(data);
                return true;
            }
            log.warn("requestPrefetchURI", "mRequestID :" + requestID + "X_PrefetchURI has wrong response or no response yet, errcode " + errorCode);
            ERROR sesError = StatusHelper.toSdkError(errorCode);
            data.putString("BUNDLE_STRING_ID", deviceId);
            data.putString("BUNDLE_ENUM_ERROR", sesError.name());
            sendResponse(data);
            // The failure reply has gone out, and true is still returned, as described for this
            // method.
            return true;
        }
    }

    /**
     * Shows an item by the URI stored inside its item bundle. A missing item gives ITEM_NOT_EXIST
     * with a null item in the reply.
     */
    public final void showUriItem(Bundle bundle, UpnpDevice reqViewer) {
        bundle.setClassLoader(getClass().getClassLoader());
        Bundle itemBundle = bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
        ContentInfo contentInfo = bundle.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
        long startingPosition = bundle.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
        if (itemBundle == null) {
            log.warn("ImageViewerActionWorker", "itemBundle is null");
            respondFailure(null, contentInfo, startingPosition, ERROR.ITEM_NOT_EXIST.name());
        } else if (!StatusHelper.hasStoragePermission(this.context)) {
            respondFailure(itemBundle, contentInfo, startingPosition, ERROR.PERMISSION_NOT_ALLOWED.name());
        } else {
            showUriContent(itemBundle, itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI"), reqViewer, contentInfo, startingPosition);
        }
    }

    /**
     * Shows a file by path. If the media store has an entry for the path, the URI route through
     * showUriContent is taken. Otherwise the raw path is played, using the bundle's title or
     * "local content" and the given or guessed MIME type. The item bundle is not checked here;
     * playContent and showUriContent check it.
     */
    public final void showLocalContent(Bundle bundle, UpnpDevice reqViewer) {
        bundle.setClassLoader(getClass().getClassLoader());
        Bundle itemBundle = bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
        ContentInfo contentInfo = bundle.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
        long startingPosition = bundle.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
        String filepath = bundle.getString("BUNDLE_STRING_FILEPATH");
        String title = bundle.getString("BUNDLE_STRING_TITLE");
        String type = bundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
        String newPath = UriUtils.stripFileScheme(filepath);
        String resolvedType = type != null ? type : MimeTypeHelper.guessMimeType(newPath);
        // The MIME type is used here only to find the media-store entry. On the URI route, title
        // and type come from that entry instead.
        Uri uri = ContentsHelper.findMediaUri(this.context, filepath, resolvedType);
        if (uri != null) {
            showUriContent(itemBundle, uri, reqViewer, contentInfo, startingPosition);
            return;
        }
        log.warn("ImageViewerActionWorker", "uri is null case");
        Metadata metaData = new Metadata();
        metaData.setTitle(title == null ? "local content" : title);
        metaData.setMimeType(resolvedType);
        playContent(itemBundle, reqViewer, filepath, metaData.getTitle(), metaData.getMimeType(), contentInfo, startingPosition);
    }

    /**
     * The common end of the three show paths. Inputs are validated, then the device's lock is held
     * while the renderer is stopped if needed, its state is confirmed and the content is played
     * with a 60000 ms wait. One stop-and-resend retry is made on UPNP_ERR_READ_ONLY_TAG.
     */
    public void playContent(Bundle itemBundle, UpnpDevice reqViewer, String filepath, String title, String type, ContentInfo info, long startingPosition) {
        Bundle bundle;
        if (filepath == null || itemBundle == null) {
            // A null filepath gives INVALID_ARGUMENT even when the item is also null.
            String errorEnum = filepath == null ? ERROR.INVALID_ARGUMENT.name() : ERROR.ITEM_NOT_EXIST.name();
            respondFailure(itemBundle, info, startingPosition, errorEnum);
            log.warn("requestShowLocalContent", " ERROR : " + errorEnum);
        } else if (!StatusHelper.hasStoragePermission(this.context)) {
            respondFailure(itemBundle, info, startingPosition, ERROR.PERMISSION_NOT_ALLOWED.name());
        } else {
            // Content-scheme paths are refused with INVALID_OBJECT. They reach this point only
            // when no file path could be found for them.
            if (filepath.startsWith("content://")) {
                String errorEnum = ERROR.INVALID_OBJECT.name();
                respondFailure(itemBundle, info, startingPosition, errorEnum);
                log.warn("requestShowLocalContent", " ERROR : " + errorEnum + ". can not find filepath in Media DB - should be updated properly in app-side");
                return;
            }
            log.debug("requestShowLocalContent", "[" + type + "]" + title + "(" + filepath + ") to " + reqViewer);
            String mDeviceUDN = reqViewer.getDeviceId();
            ReentrantLock lock = this.manager.getActionLock(mDeviceUDN);
            // Without a lock the method returns with no reply to the client.
            if (lock == null) {
                log.errorAndStore("requestShowLocalContent", "Critical error, couldn't acquire the device lock!");
                return;
            }
            lock.lock();
            try {
                this.deviceSession.subscribe(mDeviceUDN);
                // Any state other than STOPPED gets a stop first. The stop's result is ignored,
                // and syncState then decides whether to go on.
                if (MediaShareCoreApi.getPlayState(reqViewer.getDeviceId()) != PlayerState.STOPPED) {
                    stopPlayback(reqViewer.getDeviceId());
                }
                PlayerState state = syncState(mDeviceUDN);
                log.debug("requestShowLocalContent", "Player state is now " + state + " continuing play");
                // A null or BUFFERING state falls through to the failure response below;
                // the finally block still releases the lock.
                if (state != null && state != PlayerState.BUFFERING) {
                    String strippedPath = UriUtils.stripFileScheme(filepath);
                    Bundle data = new Bundle();
                    Metadata metaData = new Metadata();
                    metaData.setMimeType(type != null ? type : MimeTypeHelper.guessMimeType(strippedPath));
                    metaData.setTitle(title != null ? title : "local content");
                    // An empty subtitle path is always set, since an image carries none.
                    metaData.setSubtitlePath("");
                    if (metaData.getMimeType().contains("image/jpg")) {
                        metaData.setMimeType("image/jpeg");
                    }
                    log.debug("requestShowLocalContent", "BundleCreator deviceList Id" + mDeviceUDN + UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER);
                    // The stripped path picks how the item is described: an http prefix makes web
                    // content with a URI; a content prefix makes local content with a URI;
                    // anything else makes local content with a file path. The caller's item bundle
                    // itself is changed.
                    if (strippedPath.startsWith("http")) {
                        bundle = itemBundle;
                        bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse(strippedPath));
                        bundle.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY", "WEB_CONTENT");
                    } else if (strippedPath.startsWith("content")) {
                        bundle = itemBundle;
                        bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse(strippedPath));
                        bundle.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY", "LOCAL_CONTENT");
                    } else {
                        bundle = itemBundle;
                        bundle.putString("BUNDLE_STRING_FILEPATH", strippedPath);
                        bundle.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY", "LOCAL_CONTENT");
                    }
                    bundle.putString("BUNDLE_STRING_ITEM_MIMETYPE", metaData.getMimeType());
                    data.putParcelable("BUNDLE_PARCELABLE_ITEM", bundle);
                    if (info != null) {
                        data.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", info);
                    } else {
                        data.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startingPosition);
                    }
                    // Starting from an empty Bundle means a failed call still gives request ID 0
                    // and a null URI from the reads below, instead of a null bundle.
                    BaseBundle transportInfoResult = new Bundle();
                    ErrorCode errorCode = ErrorCode.AS_SUCCESS;
                    try {
                        transportInfoResult = MediaShareCoreApi.playLocalContent(mDeviceUDN, strippedPath, metaData, 0L);
                    } catch (ErrorException ex) {
                        errorCode = ex.getErrorCode();
                        log.errorAndStore("requestPlayLocalContent", "MRCP request to playLocalContent DMR[" + mDeviceUDN + "] failed!!! Error code = " + errorCode);
                    }
                    int mRequestID = transportInfoResult.getInt("BUNDLE_INT_REQUEST_ID");
                    String uri = transportInfoResult.getString("BUNDLE_STRING_PLAYING_URI");
                    // A failed play call replies FAIL at once, and the URI (possibly null) is
                    // still handed to the manager's putServerUriList.
                    if (errorCode != ErrorCode.AS_SUCCESS) {
                        data.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
                        data.putParcelable("BUNDLE_PARCELABLE_ITEM", bundle);
                        this.manager.putServerUriList(data, uri);
                        sendResponse(data);
                        return;
                    }
                    registerRequest(mRequestID);
                    // Play waits 60000 ms, twice the default, before counting as no response.
                    AvsResponse response = (AvsResponse) awaitResponseWithTimeout("Play", transportInfoResult.getInt("BUNDLE_INT_REQUEST_ID"), 60000);
                    ErrorCode playErrorCode = response == null ? ErrorCode.AS_INVALID_CODE : response.getErrorCode();
                    // The renderer rejected the request: stop it and send the content once more
                    if (playErrorCode == ErrorCode.UPNP_ERR_READ_ONLY_TAG) {
                        log.debug("requestShowLocalContent", " response failed or incorrect retry.....");
                        stopPlayback(mDeviceUDN);
                        try {
                            transportInfoResult = MediaShareCoreApi.playLocalContent(mDeviceUDN, strippedPath, metaData, 0L);
                        } catch (ErrorException ex2) {
                            log.errorAndStore("requestPlayLocalContent", "MRCP request to playLocalContent DMR[" + mDeviceUDN + "] failed!!! Error code = " + ex2.getErrorCode());
                            data.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
                            this.manager.putServerUriList(data, uri);
                            sendResponse(data);
                            return;
                        }
                        // The retry's own request ID is registered and awaited. The log below
                        // prints the first request's ID.
                        registerRequest(transportInfoResult.getInt("BUNDLE_INT_REQUEST_ID"));
                        AvsResponse retryResponse = (AvsResponse) awaitResponseWithTimeout("Play", transportInfoResult.getInt("BUNDLE_INT_REQUEST_ID"), 60000);
                        StringBuilder sb = new StringBuilder();
                        sb.append("[retry response] mRequestID :");
                        sb.append(mRequestID);
                        sb.append(", error code: ");
                        sb.append(retryResponse != null ? (Object) retryResponse.getErrorCode() : "null");
                        log.debug("requestShowLocalContent", sb.toString());
                        // The retry's result replaces the first one, so the client sees only the
                        // outcome of the second attempt.
                        playErrorCode = retryResponse == null ? ErrorCode.AS_INVALID_CODE : retryResponse.getErrorCode();
                        uri = transportInfoResult.getString("BUNDLE_STRING_PLAYING_URI");
                    }
                    log.debug("requestShowLocalContent", "[response] mRequestID :" + mRequestID + ", error code: " + playErrorCode);
                    data.putString("BUNDLE_ENUM_ERROR", StatusHelper.toSdkError(playErrorCode).name());
                    // itemBundle is the same object as bundle, so the reply carries the path, URI
                    // and MIME type fields set above.
                    data.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                    this.manager.putServerUriList(data, uri);
                    sendResponse(data);
                    return;
                }
                // Reached only when syncState gave null or BUFFERING.
                log.errorAndStore("requestShowLocalContent", "State of the TV seems to be incorrect, stopping play");
                respondFailure(itemBundle, info, startingPosition, ERROR.FAIL.name());
            } finally {
                // Runs on every path once the lock is held, including the early returns inside the
                // try.
                lock.unlock();
            }
        }
    }

    /**
     * Shows content by URI. The URI must map to a file path; a null path gives INVALID_ARGUMENT.
     * Title and type are then read from the URI and the file is played through playContent.
     */
    public void showUriContent(Bundle itemBundle, Uri contentUri, UpnpDevice reqViewer, ContentInfo info, long startingPosition) {
        if (contentUri == null || itemBundle == null) {
            String errorEnum = contentUri == null ? ERROR.INVALID_ARGUMENT.name() : ERROR.ITEM_NOT_EXIST.name();
            respondFailure(itemBundle, info, startingPosition, errorEnum);
            log.warn("requestShowLocalContent", " ERROR : " + errorEnum);
        } else if (!StatusHelper.hasStoragePermission(this.context)) {
            respondFailure(itemBundle, info, startingPosition, ERROR.PERMISSION_NOT_ALLOWED.name());
        } else {
            log.debug("requestShowLocalContent(uri)", PrivacyMasker.uriToText(contentUri) + " to " + reqViewer);
            String filepath = UriUtils.getFilePathFromUri(this.context, contentUri);
            if (filepath == null) {
                log.warn("requestShowLocalContent(uri)", "filePath is null");
                respondFailure(itemBundle, info, startingPosition, ERROR.INVALID_ARGUMENT.name());
                return;
            }
            // The metadata is used only for its title and type. Any left null are filled in by
            // playContent with "local content" or a type guessed from the path.
            Metadata metaData = createMetadata(contentUri);
            playContent(itemBundle, reqViewer, filepath, metaData.getTitle(), metaData.getMimeType(), info, startingPosition);
        }
    }

    /**
     * Metadata is read through the item node for the URI. A null URI or a missing item gives a
     * Metadata on which nothing is set.
     */
    public Metadata createMetadata(Uri uri) {
        Metadata metaData = new Metadata();
        if (uri != null) {
            ContentItem item = ContentsHelper.uriToItemNode(this.context, uri);
            if (item == null) {
                return metaData;
            }
            // The title comes from the item's getParentId, and the MIME type from getArtist of its
            // first attribute entry, cast to ItemInfo.ItemDetails. With no attributes the MIME
            // type is left unset.
            metaData.setTitle(item.getParentId());
            if (!item.getAttributes().isEmpty()) {
                metaData.setMimeType(((ItemInfo.ItemDetails) item.getAttributes().get(0)).getArtist());
            }
        }
        return metaData;
    }

    private void dispatchMessage(CVMessage in) {
        // Forwarded from the Runnable in process so the action runs under the manager's runAsync.
        handleAction(in);
    }

    /**
     * Shows a file by path with no title or type from the request. Both come from the media-store
     * entry found for the path, and playContent fills in whatever that leaves null.
     */
    public final void showFilepathContent(Bundle in, UpnpDevice reqViewer) {
        in.setClassLoader(getClass().getClassLoader());
        Bundle itemBundle = in.getParcelable("BUNDLE_PARCELABLE_ITEM");
        ContentInfo info = in.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
        long startingPosition = in.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
        String filepath = in.getString("BUNDLE_STRING_FILEPATH");
        Metadata metaData = createMetadata(ContentsHelper.findMediaUri(this.context, filepath, null));
        playContent(itemBundle, reqViewer, filepath, metaData.getTitle(), metaData.getMimeType(), info, startingPosition);
    }
}
