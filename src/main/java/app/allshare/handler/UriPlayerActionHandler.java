/*
 * Plays a web URI on a remote renderer or image viewer for the two AllShare play and show actions.
 * Each incoming message gets a PlayWorker whose process hands it to the shared executor.
 * handlePlayMessage unpacks the client bundle into metadata, resource info, a start offset and a
 * redirect-or-relay choice. playContent then drives the device under a per-device lock: it stops
 * the device, sends play, and stores a monitor under each request id in the shared response map
 * before waiting for replies that arrive through onAvsResponse. Most paths end by sending one
 * result bundle back to the client.
 */
package app.allshare.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.upnp.common.ErrorException;
import com.sec.android.allshare.iface.CVMessage;

import actions.ActionResponseMonitor;
import actions.ConcurrentBlockingHashMap;
import actions.ContentsHelper;
import actions.DeviceSubscribable;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.mediashare.DeviceStateHandler;
import app.mediashare.MediaAsyncActionHandler;
import app.mediarenderer.AvsResponse;
import app.mediarenderer.AvsResponseListener;
import app.model.ItemInfo.ResourceInfo;
import app.model.Metadata;
import app.status.StatusHelper;
import app.support.Logger;
import app.ipc.UriUtils;
import service.action.AsyncActionHandler;
import service.base.ActionContext;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

public class UriPlayerActionHandler extends MediaAsyncActionHandler implements AvsResponseListener {

    /**
     * Used both for the storage-permission check in playContent and for resolving the subtitle
     * path in buildMetadata.
     */
    private final Context context;

    /**
     * playContent subscribes the device id here right after taking that device's lock.
     */
    private final DeviceSubscribable busyRegistry;

    private static final Logger LOG = Logger.create2("URIPlayerAsyncActionHandler", "MEDIASHARE");

    public UriPlayerActionHandler(Context context, ActionContext actionContext,
                                  DeviceSubscribable busyRegistry) {
        super(actionContext);
        this.context = context;
        this.busyRegistry = busyRegistry;
    }

    /*
     * check only directly mode
     */
    public boolean isOnlyDirectlyMode(Uri uri, String deviceId, boolean isHttpsContent) {

        // Only the image-viewer device list is consulted. An unknown id returns false, so the
        // caller keeps whatever mode the client asked for.
        UpnpDevice deviceItem = UPnPManager.getDevice(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER,
                deviceId);
        if (deviceItem == null) {
            LOG.warn("isOnlyDirectlyMode", "deviceItem == null");
            return false;
        }

        // A localhost host returns false before the model check, so such URIs are never forced
        // into redirect mode.
        if (uri != null && uri.getHost() != null) {
            if (uri.getHost().equalsIgnoreCase("localhost")) {
                LOG.info("isOnlyDirectlyMode", "localhost cannot be set to redirect mode");
                return false;
            }
        }

        // Example: a device whose model name contains Windows Media Player, given an http URI,
        // returns true and forces redirect; the same device given an https URI returns false.
        if (deviceItem.getModelName() != null) {
            if (deviceItem.getModelName().contains("Windows Media Player")) {
                if (!isHttpsContent) {
                    LOG.info("isOnlyDirectlyMode", "force Windows Media Player redirect to http");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * playContent and requestSyncStop call this before storing the monitor and waiting, so the
     * listener is in place for the request id being waited on.
     */
    private void registerRequest(int requestId) {
        MediaShareCoreApi.addEventListener(requestId, this);
    }

    @Override
    public void onAvsResponse(int requestID, String deviceID, ErrorCode errCode, AvsResponse response) {
        // Device replies for registered request ids arrive here and go to the inherited
        // deliverResponse.
        deliverResponse(requestID, deviceID, errCode, response);
    }

    @Override
    public void addActions() {
        // Both actions go to the same PlayWorker path. handlePlayMessage uses the action id only
        // in its log line.
        addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_URI");
        addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_URI");
    }

    @Override
    public AsyncActionHandler.ActionRequest createRequest() {
        // A new worker is created for each request.
        return new PlayWorker();
    }

    public class PlayWorker extends AsyncActionHandler.ActionRequest {

        public PlayWorker() {
            super(UriPlayerActionHandler.this);
        }

        public void handlePlayMessage(CVMessage cvMessage) {
            Bundle userBundle = cvMessage.getBundle();

            // A missing bundle or item is logged and dropped, and no response is sent to the
            // client.
            if (userBundle == null || userBundle.getParcelable("BUNDLE_PARCELABLE_ITEM") == null) {
                LOG.errorAndStore("PlayActionWorker", "cvm bundle or itemBundle is null, return");
                return;
            }
            Bundle itemBundle = userBundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
            String deviceId = userBundle.getString("BUNDLE_STRING_ID");

            String webPlayMode = itemBundle.getString("BUNDLE_STRING_WEB_PLAY_MODE");
            // isDirectly true means redirect mode. Only the exact value REDIRECT selects it; null
            // or any other value means relay.
            boolean isDirectly = (webPlayMode != null && webPlayMode.equals("REDIRECT"));
            Uri itemUri = itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
            boolean isHttpsContent = itemUri != null && "https".equalsIgnoreCase(itemUri.getScheme());

            ContentInfo contentInfo = userBundle
                    .getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
            // Bundle.getLong yields 0 when the key is absent, which later becomes a start of 0 s.
            long startingPositionInMs = userBundle.getLong(
                    "BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");

            Metadata meta = buildMetadata(itemBundle);
            ResourceInfo resource = buildResourceInfo(itemBundle);

            // This check can only switch relay to redirect. It never turns a client-requested
            // redirect back into relay.
            if (isOnlyDirectlyMode(itemUri, deviceId, isHttpsContent)) {
                isDirectly = true;
            }
            LOG.debug("PlayActionWorker",
                    cvMessage.getActionID() + " : isRedirect = " + isDirectly + " itemUrl is "
                    + itemUri);
            // Milliseconds become whole seconds by integer division. For example, 1500 gives 1 and
            // 999 gives 0, while 0 or a negative value gives 0.
            long startingPosition = (startingPositionInMs > 0L) ? (startingPositionInMs / 1000)
                    : 0;
            playContent(deviceId, itemBundle, contentInfo, startingPosition, meta, isDirectly,
                    resource);
        }

        public void playContent(String deviceId, Bundle itemBundle, ContentInfo contentInfo,
                                long startingPosition, Metadata meta, boolean isDirectly, ResourceInfo resource) {

            // A missing permission is answered with PERMISSION_NOT_ALLOWED before any lock is
            // taken.
            if (!StatusHelper.hasStoragePermission(context)) {
                sendErrorResponse(itemBundle, contentInfo, startingPosition,
                        ERROR.PERMISSION_NOT_ALLOWED.name());
                return;
            }

            // Serialize requests to the same device
            ReentrantLock deviceLock = getActionLock(deviceId);
            // In this case the method logs and returns without sending a response.
            if (deviceLock == null) {
                LOG.errorAndStore("play", "Critical error, couldn't acquire device lock!");
                return;
            }
            // The lock is held across the stop wait of up to 30 s and one or two play waits of up
            // to 60 s each. A second play to the same device blocks until this one has been
            // answered.
            deviceLock.lock();
            try {
                busyRegistry.subscribe(deviceId);

                String uri = null;
                if (itemBundle != null) {
                    Uri parcelUri = itemBundle
                            .getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                    if (parcelUri != null) {
                        uri = parcelUri.toString();
                    }
                }

                // Only network-style URIs pass. Null, content:, file: and bare paths such as
                // /sdcard/a.mp4 are answered with INVALID_ARGUMENT, and the finally block still
                // unlocks.
                if ((uri == null)
                        || (uri != null && uri.startsWith("content:"))
                        || (uri != null && uri.startsWith("file:"))
                        || (uri != null && uri.startsWith("/"))) {
                    LOG.warn("play", "[ASInstantPlayPlayFile] Contents type is wrong!! ");
                    sendErrorResponse(itemBundle, contentInfo, startingPosition,
                            ERROR.INVALID_ARGUMENT.name());
                    return;
                }

                if ((uri != null && uri.endsWith("&resolution=hd"))) {
                    uri = uri.replace("&resolution=hd", "");
                    LOG.warn("play", "remove '&resolution=hd' tag : " + uri);
                }
                // internal stop
                requestSyncStop(deviceId);

                int requestid = -1;
                ErrorCode requestErrorCode = ErrorCode.AS_SUCCESS;
                String playingUri = uri;
                // Limits the read-only-tag retry to a single extra attempt.
                boolean hasRetried = false;

                ActionResponseMonitor avsHolder;
                do {
                    // Each attempt gets a fresh monitor, so a retry never sees the previous
                    // attempt's reply or error.
                    avsHolder = createResponseHolder();
                    avsHolder.setAction("Play");
                    avsHolder.setObjectId(deviceId);

                    // Reset so that an error from an earlier attempt does not carry into this one.
                    requestErrorCode = ErrorCode.AS_SUCCESS;

                    Bundle retBundle = null;
                    if (isDirectly) {
                        try {
                            requestid = MediaShareCoreApi.playWebContent(deviceId, playingUri, meta,
                                    startingPosition, resource);
                        } catch (ErrorException e) {
                            requestErrorCode = e.getErrorCode();
                        }
                        LOG.debug("play", "Play web content in redirect mode, playing uri: "
                                + playingUri);
                    } else {
                        // In relay mode playRelayContent fills this bundle with the URI the device
                        // is actually given.
                        retBundle = new Bundle();
                        try {
                            requestid = MediaShareCoreApi.playRelayContent(deviceId, playingUri,
                                    meta, startingPosition, retBundle, resource);
                        } catch (ErrorException e) {
                            requestErrorCode = e.getErrorCode();
                        }

                        playingUri = retBundle.getString("BUNDLE_STRING_PLAYING_URI");
                        LOG.debug("play", "Play web content in relay mode, playing uri: "
                                + playingUri);
                    }

                    // A failed send is answered immediately with the mapped SDK error, and no
                    // monitor is registered for it.
                    if (requestErrorCode != ErrorCode.AS_SUCCESS) {
                        LOG.errorAndStore("play", "Play web content in error, uri = " + playingUri);
                        // The client is answered with the error. The finally block still releases
                        // the device lock.
                        sendErrorResponse(itemBundle, contentInfo, startingPosition,
                                StatusHelper.toSdkError(requestErrorCode).name());
                        return;
                    }
                    registerRequest(requestid);
                    getPlayWaiter().put(requestid, avsHolder);
                    // waitResponse returns false if no reply arrives within 60 s.
                    boolean replyResult = avsHolder.waitResponse(60000L);
                    // The entry is removed whether or not a reply came, so the shared map does not
                    // keep stale ids.
                    getPlayReleaser().remove(requestid);
                    // Polling of the device state starts after every attempt that was sent,
                    // including ones that got a bad reply.
                    DeviceStateHandler.initInstance(sender).startPolling(deviceId);

                    LOG.debug("play", "mRequestID :" + requestid + "Play" + " has wrong response: "
                            + (!replyResult || avsHolder.hasWrongResponse()));
                    // Only a read-only tag error is retried, and only once
                    if ((replyResult && !avsHolder.hasWrongResponse())
                            || avsHolder.getErrorCode() != ErrorCode.UPNP_ERR_READ_ONLY_TAG) {
                        // Trace: a good reply breaks here, and so does any error other than
                        // UPNP_ERR_READ_ONLY_TAG. Only a failed or wrong reply carrying that exact
                        // code falls through to the retry checks.
                        break;
                    }
                    // On the second read-only-tag failure the loop ends and the error is reported.
                    if (hasRetried)
                        break;
                    hasRetried = true;
                    // The original client URI is restored, because relay mode overwrote playingUri
                    // with its own URI.
                    playingUri = uri;
                } while (true);

                // The reported result comes from the last attempt's monitor, including after a
                // timeout.
                ERROR errorResponse = StatusHelper.toSdkError(avsHolder.getErrorCode());

                LOG.debug("play", "isDirectly : " + isDirectly
                        + " after response,RequestID :" + requestid + ":Play" + " ErrorCode: "
                        + avsHolder.getErrorCode());

                // play done
                Bundle response = buildResultBundle(itemBundle, contentInfo, startingPosition,
                        errorResponse.name());
                // The response lists the URI actually played, which in relay mode is the relay's
                // URI rather than the client's.
                putServerUriList(response, playingUri);
                sendResponse(response);
                // The monitor is marked cancelled only after the response has been sent.
                avsHolder.setCancelled(true);
            } finally {
                // Every return inside the try, including the error returns, passes through here,
                // so the device lock is always released.
                deviceLock.unlock();
            }
        }

        /**
         * Sends stop and waits up to 30 s for the reply. It returns false if the stop call throws,
         * times out, or replies with any code other than AS_SUCCESS.
         */
        public final boolean requestSyncStop(String deviceId) {
            ActionResponseMonitor avsHolder = createResponseHolder();
            avsHolder.setAction("Stop");
            int stopReqId;
            try {
                stopReqId = MediaShareCoreApi.stop(deviceId);
            } catch (ErrorException e) {
                LOG.errorAndStore("requestSyncStop",
                        "MRCP request to stop DMR[" + deviceId + "] failed!!! Error code: "
                        + e.getErrorCode());
                return false;
            }

            // Runs only when stop() returned a request id.
            registerRequest(stopReqId);
            // Stop and play monitors live in the same map, keyed only by request id.
            getStopWaiter().put(stopReqId, avsHolder);
            boolean replyResult = avsHolder.waitResponse(30000L);
            getStopReleaser().remove(stopReqId);
            return (replyResult && avsHolder.getErrorCode() == ErrorCode.AS_SUCCESS);
        }

        /**
         * Returns null when no MIME type is given. playContent then passes that null metadata on
         * to the play calls.
         */
        public Metadata buildMetadata(Bundle itemBundle) {
            String mime = itemBundle
                    .getString("BUNDLE_STRING_ITEM_MIMETYPE");
            if (mime == null) {
                return null;
            }
            String subtitlePath = UriUtils.resolvePath(context, itemBundle
                    .getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH"));
            String title = itemBundle.getString("BUNDLE_STRING_ITEM_TITLE");
            ArrayList captions = itemBundle
                    .getParcelableArrayList("BUNDLE_PARCELABLE_ITEM_CAPTION_LIST");
            String contentAttribute = itemBundle
                    .getString("BUNDLE_STRING_CONTENT_ATTRIBUTE");

            // The title fallback checks the lowercased MIME type in the order audio, video, image.
            // For example, video/mp4 gives Video and application/x gives Unknown.
            if (title == null) {
                if (mime.toLowerCase().contains("audio")) {
                    title = "Audio";
                } else if (mime.toLowerCase().contains("video")) {
                    title = "Video";
                } else if (mime.toLowerCase().contains("image")) {
                    title = "Image";
                } else {
                    title = "Unknown";
                }
            }
            // Absent subtitle path and content attribute become empty strings. Title and MIME type
            // are never null at this point.
            subtitlePath = (subtitlePath != null) ? subtitlePath : "";
            contentAttribute = (contentAttribute != null) ? contentAttribute : "";

            return new Metadata(title, mime, subtitlePath,
                    ContentsHelper.convertCaptions(captions), contentAttribute, null);
        }

        /**
         * Artist, album and genre pass through as-is, so they may be null.
         */
        public final ResourceInfo buildResourceInfo(Bundle itemBundle) {

            String artist = itemBundle.getString("BUNDLE_STRING_ITEM_ARTIST");
            String album = itemBundle.getString("BUNDLE_STRING_ITEM_ALBUM_TITLE");
            String genre = itemBundle.getString("BUNDLE_STRING_ITEM_GENRE");
            long itemDate = itemBundle.getLong("BUNDLE_DATE_ITEM_DATE");
            long itemDuration = itemBundle.getLong("BUNDLE_LONG_ITEM_DURATION");

            // Zero or a missing value gives an empty string. For example, a duration of 5000 gives
            // "5000", and a positive date in epoch milliseconds is formatted like 2020-01-31.
            String duration = (itemDuration > 0) ? String.valueOf(itemDuration) : "";
            String date = (itemDate > 0) ? (String) DateFormat.format("yyyy-MM-dd", itemDate) : "";

            return new ResourceInfo(artist, genre, album, date, duration);
        }

        public void sendErrorResponse(Bundle itembundle, ContentInfo contentinfo,
                                      long startingPosition, String error) {
            Bundle bundle = buildResultBundle(itembundle, contentinfo, startingPosition, error);
            sendResponse(bundle);
        }

        /**
         * Builds the result bundle sent on every answered path. It echoes the item and carries the
         * error as the enum name.
         */
        public Bundle buildResultBundle(Bundle itembundle, ContentInfo contentinfo,
                                        long startingPosition, String error) {

            Bundle bundle = new Bundle();
            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itembundle);
            bundle.putString("BUNDLE_ENUM_ERROR", error);
            // Only one of the content info or the start position is echoed. The start position is
            // used only when no content info was sent.
            if (contentinfo != null) {
                bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", contentinfo);
            } else {
                bundle.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION",
                        startingPosition);
            }

            return bundle;
        }

        @Override
        public void process(CVMessage message) {
            // Work runs on the shared executor, so the caller of process does not block during the
            // long device waits.
            getExecutor().execute(() -> PlayWorker.this.handlePlayMessage(message));
        }

        public ActionResponseMonitor createResponseHolder() {
            return new ActionResponseMonitor();
        }
    }

    static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * All four map accessors return the same responseQueue, so stop and play requests share one
     * map keyed by request id.
     */
    static ConcurrentBlockingHashMap<Integer, ActionResponseMonitor> getStopWaiter() {
        return responseQueue;
    }

    static ConcurrentBlockingHashMap<Integer, ActionResponseMonitor> getStopReleaser() {
        return responseQueue;
    }

    static ConcurrentBlockingHashMap<Integer, ActionResponseMonitor> getPlayWaiter() {
        return responseQueue;
    }

    static ConcurrentBlockingHashMap<Integer, ActionResponseMonitor> getPlayReleaser() {
        return responseQueue;
    }

    static Logger getLog() {
        return LOG;
    }

    /**
     * These static helpers expose an instance's context, busy registry and listener registration
     * to code holding only the handler.
     */
    static Context getContext(UriPlayerActionHandler h) {
        return h.context;
    }

    static DeviceSubscribable getBusyRegistry(UriPlayerActionHandler h) {
        return h.busyRegistry;
    }

    static void registerRequestById(UriPlayerActionHandler h, int id) {
        h.registerRequest(id);
    }
}
