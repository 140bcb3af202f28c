/*
 * Runs image-viewer requests against a remote renderer: showing a media-server item or local
 * content, stopping, zooming, prefetching, querying viewer state and requesting mobile-to-TV
 * sharing. The worker's run method picks a branch by action ID and calls an MRCPWrapper operation.
 * It then registers this handler for the returned request ID, parks an ActionResponseMonitor in
 * actionMonitorMap and blocks until the callback wakes it or a timeout passes.
 * onAVTControlResponse and onRCSControlResponse are the callbacks that find the monitor by request
 * ID and release the waiting thread. Two static maps keyed by renderer UDN hold items queued with
 * SetNextAVTransportURI or prefetched, so a show request for the queued item becomes a Next action
 * instead of a fresh play.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.Metadata;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.PlayerState;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.RCSResponse;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.server.SyncBrowseHandler;
import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;
import com.samsung.android.allshare.service.mediashare.helper.ContentsHelper;
import com.samsung.android.allshare.service.mediashare.helper.DeviceSubscriber;
import com.samsung.android.allshare.service.mediashare.helper.ResourceUriHelper;
import com.samsung.android.allshare.service.mediashare.utility.HttpMimeUtils;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements both the AV transport and the rendering control listener interfaces, so the same
 * object can be registered per request ID for the playback actions and for X_SetZoom.
 */
public class ImageViewerAsyncActionHandler extends AsyncActionHandler implements
MRCPWrapper.IMRCPAVSControlListener, MRCPWrapper.IMRCPRCSControlListener {

    /**
     * Error code that, when it comes back in a Play response, makes playItem and the path-based
     * requestShowLocalContent stop the renderer and send the play request once more.
     */
    private static final int AS_ACTION_ERROR_SETAVT = 705;

    private static DeviceListManagerWrapper deviceListManager = DeviceListManagerWrapper
            .getInstance();
    private static MRCPWrapper mrcpWrapper = MRCPWrapper.getInstance();
    /**
     * Maps a renderer UDN to the item bundle for which SetNextAVTransportURI succeeded. Each
     * renderer holds at most one entry, so a later success replaces it, and the show branches
     * remove it once they have issued Next. The map is static, so all handler instances share it.
     */
    private static HashMap<String, Bundle> mPreparedItemMap = new HashMap<String, Bundle>();
    /**
     * Maps a renderer UDN to a map of file path to item bundle, filled after a successful
     * X_PrefetchURI. For a server item the derived file path is null, so all server items
     * prefetched on one renderer share the null key and each replaces the one before it.
     */
    private static HashMap<String, HashMap<String, Bundle>> mPrefetchedItemMap = new HashMap<String, HashMap<String, Bundle>>();

    public ImageViewerAsyncActionHandler(ServiceManager svc) {
        super(svc);
    }

    /**
     * Registers the action IDs this handler accepts. Each string must match, character for
     * character, a branch in the worker's run method. The prepare action is the only one
     * registered without the package prefix.
     */
    @Override
    protected void defineHandler() {
        this.setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW");
        this.setActionID("ACTION_IMAGE_VIEWER_PREPARE");
        this.setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_STOP");
        this.setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_URI");
        this.setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH");
        this.setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT");
        this.setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_ZOOM");
        this.setActionID("com.sec.android.allshare.action.ACTION_REQUEST_MOBILE_TO_TV");
        this.setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE");
    }

    @Override
    protected void initHandler() {
        // Adds this object as a general AV transport listener for the handler's lifetime;
        // finiHandler removes it. Individual requests are also registered per request ID through
        // requestAddAVSListener.
        mrcpWrapper.addMRCPAVTControlListener(this);
    }

    @Override
    protected void finiHandler() {
        mrcpWrapper.removeMRCPAVTControlListener(this);
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new ImageViewerActionWorker();
    }

    /**
     * Nothing is cancelled, so a request already waiting on a monitor keeps waiting until it gets
     * its response or times out.
     */
    @Override
    protected void cancelRequest(long req_id) {
        DLog.e(mTAG, "cancelRequest", "no operation for req_id[" + req_id + "]");
    }

    /**
     * Called with the response to a request ID. Callers register the listener before they put the
     * monitor into actionMonitorMap, so this lookup can run before the monitor is stored. When it
     * returns null the response is dropped, and the caller's wait ends only by timeout.
     */
    @Override
    public void onAVTControlResponse(int requestID, String actionName,
            int errorCode, AVSResponse response) {
        DLog.i(mTAG, "onAVTControlResponse", response.toString());

        ActionResponseMonitor monitor = actionMonitorMap.get(requestID, 500L);

        if (monitor != null) {

            // The monitor was created for one action name. If a response for a different action
            // arrives under the same ID, the waiter is still woken, but only the unknown-error
            // flag is set and no error code or response is stored.
            if (monitor.validateActionName(actionName)) {
                monitor.setRequestID(requestID);
                monitor.setErrorCode(errorCode);
                monitor.setResponse(response);
                monitor.setUnknowError(false);
                monitor.notifyResponse();
            } else {
                monitor.setUnknowError(true);
                monitor.notifyResponse();
            }
        }

    }

    /**
     * Puts the content item's resource URIs, each combined with the device IP by
     * ResourceUriHelper, under the server-URI-list key. If either argument is null, the call is
     * logged and the bundle is left unchanged.
     */
    private void putResourceUriListToBundle(Bundle bundle, AllShareObject contentItem) {
        if (bundle == null || contentItem == null) {
            DLog.e(mTAG, "putResourceUriListToBundle",
                    "(bundle == null || uri == null)");
            return;
        }

        ArrayList<String> uriList = ResourceUriHelper
                .getResourceUriListWithDeviceIP(contentItem);
        bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST",
                uriList);
    }

    /**
     * Wraps a single playing URI in a one-element list, so the client reads the same key type
     * whether the item came from a server or from local content. A null URI leaves the key absent.
     */
    private void putResourceUriListToBundle(Bundle bundle, String uri) {
        if (bundle == null || uri == null) {
            DLog.e(mTAG, "putResourceUriListToBundle",
                    "(bundle == null || uri == null)");
            return;
        }

        ArrayList<String> uriList = new ArrayList<String>();
        uriList.add(uri);
        bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST",
                uriList);
    }

    /**
     * Returns the title from the media item's object name and the MIME type from its first
     * resource. If the URI is null or does not resolve to an item, a fresh Metadata is returned
     * with its fields at their defaults; callers then put "local content" in place of a null
     * title.
     */
    private Metadata getMetadata(Uri uri) {
        Metadata metadata = new Metadata();
        if (uri == null)
            return metadata;

        AllShareObject itemNode = ContentsHelper.convertUriToItemNode(
                ServiceManager.getContext(), uri);
        if (itemNode != null) {
            metadata.title = itemNode.objectName;

            // only the first resource's mime type is used
            for (AllShareResource res : itemNode.resources) {
                metadata.mimeType = res.mimeType;
                break;
            }
        }
        return metadata;
    }

    /**
     * Shares the path conversion with the AV player handler. requestPrefetchURI and
     * requestsetNextTranportUri fall back to the URI's data column when this returns null.
     */
    private String getAbsFilepath(String uriOrPath) {
        return AVPlayerAsyncActionHandler.getAbsFilepath(uriOrPath);
    }

    /**
     * Returns the "_data" column of the first row of an unprojected query on the URI. Returns
     * null for a null URI, a missing resolver or cursor, an empty result, or no such column.
     */
    public static String getFilePathFromUri(Uri uri) {
        String filePath = null;
        Cursor cursor = null;
        if (uri != null) {
            ContentResolver cr = ServiceManager.getContext()
                    .getContentResolver();
            if (cr != null) {
                cursor = cr.query(uri, null, null, null, null);
                if (cursor != null) {
                    int dataIndex = cursor.getColumnIndex("_data");
                    if (dataIndex >= 0 && cursor.moveToFirst()) {
                        filePath = cursor.getString(dataIndex);
                    }
                    cursor.close();
                }
            }
        }

        return filePath;
    }

    /**
     * Fetches the renderer's AVTransport service description into a scratch bundle and checks it
     * with a plain substring match, so any occurrence of the action name in the text counts. A
     * missing description gives false.
     */
    public static boolean isSupportSetNextAVT(String dmrUdn) {

        Bundle response = new Bundle();

        mrcpWrapper.mrcpGetServiceDescription(dmrUdn,
                "AVTransport", response);

        String serviceDescription = response
                .getString("BUNDLE_STRING_SERVICE_DESCRIPTION");

        return serviceDescription != null
                && serviceDescription.contains("SetNextAVTransportURI");
    }

    /**
     * Same substring check as isSupportSetNextAVT, here for the prefetch action. The description
     * is also logged at error level.
     */
    public static boolean isSupportX_PrefetchURI(String dmrUdn) {

        Bundle response = new Bundle();

        mrcpWrapper.mrcpGetServiceDescription(dmrUdn,
                "AVTransport", response);

        String serviceDescription = response
                .getString("BUNDLE_STRING_SERVICE_DESCRIPTION");

        DLog.e("isSupportX_PrefetchURI", "serviceDescription",
                serviceDescription);

        return serviceDescription != null
                && serviceDescription.contains("X_PrefetchURI");

    }

    /**
     * A call counts as issued only when the native return value is 0 and a positive request ID was
     * assigned. For example, a return of 0 with request ID 0 is rejected.
     */
    private boolean validateReturnValue(int returnValue, int requestId) {

        return ((returnValue == 0) && (requestId > 0));
    }

    /**
     * Rendering control counterpart of onAVTControlResponse; requestSetZoom registers for it
     * through requestAddRCSListener. The lookup and the action-name check follow the same rules.
     */
    @Override
    public void onRCSControlResponse(int requestID, String actionName,
            int errorCode, RCSResponse response) {
        DLog.i(mTAG, "onRCSControlResponse", response.toString());

        ActionResponseMonitor monitor = actionMonitorMap.get(requestID, 500L);
        if (monitor != null) {
            if (monitor.validateActionName(actionName)) {
                monitor.setRequestID(requestID);
                monitor.setErrorCode(errorCode);
                monitor.setResponse(response);
                monitor.setUnknowError(false);
                monitor.notifyResponse();
            } else {
                monitor.setUnknowError(true);
                monitor.notifyResponse();
            }
        }

    }

    /**
     * Turns each incoming message into one job on the executor, so the caller of work returns at
     * once. The job then blocks its executor thread for up to 30 s per remote action, or 60 s per
     * play attempt.
     */
    private class ImageViewerActionWorker extends ActionWorker {
        @Override
        public void work(final CVMessage cvm) {

            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (cvm == null) {
                        DLog.e(mTAG, "ImageViewerActionWorker", "cvm is null");
                        return;
                    }

                    Bundle bundle = cvm.getBundle();
                    String actionID = cvm.getActionID();

                    if (actionID == null || bundle == null) {
                        DLog.e(mTAG, "ImageViewerActionWorker", "bundle/action id is null");
                        return;
                    }

                    // The item bundle, ContentInfo and Uri are nested Parcelables, and they need
                    // the service's class loader to unmarshal from the incoming bundle.
                    bundle.setClassLoader(ServiceManager.class.getClassLoader());

                    String udn = bundle.getString("BUNDLE_STRING_ID");

                    Bundle itemBundle = (Bundle) bundle
                            .getParcelable("BUNDLE_PARCELABLE_ITEM");
                    ContentInfo ci = (ContentInfo) bundle.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");

                    // The starting position comes from ContentInfo when one is present, otherwise
                    // from the long key, which yields 0 when it is missing. The value is only
                    // echoed back in replies.
                    long startingPosition = 0;

                    if ( ci != null ) {
                        startingPosition = ci.getStartingPosition();
                    } else {
                        startingPosition = bundle.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
                    }

                    // The renderer is looked up before dispatch. An unknown UDN therefore fails
                    // every action, including stop and zoom, with an INVALID_DEVICE reply built
                    // like a show failure.
                    Device deviceItem = deviceListManager.getDevice(
                            Device.TYPE_IMAGEVIEWER, udn);

                    if (deviceItem == null || deviceItem.UDN == null) {
                        DLog.w(mTAG, "ImageViewerActionWorker",
                                "deviceItem == null");
                        responseShowFail(itemBundle, ci, startingPosition,
                                ERROR.INVALID_DEVICE.enumToString());
                        return;
                    }

                    DLog.i(mTAG, "ImageViewerActionWorker", "actionID = "
                            + actionID);
                    if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW")) {
                        if (itemBundle == null) {
                            DLog.w(mTAG, "ImageViewerActionWorker",
                                    "itemBundle is null");
                            responseShowFail(itemBundle, ci, startingPosition,
                                    ERROR.ITEM_NOT_EXIST.enumToString());
                            return;
                        } else {
                            String objectID = itemBundle
                                    .getString("BUNDLE_STRING_OBJECT_ID");
                            String serverUDN = itemBundle
                                    .getString("BUNDLE_STRING_ID");

                            Bundle sItemBundle = mPreparedItemMap
                                    .get(deviceItem.UDN);

                            // If the item queued for this renderer has the same object ID, the
                            // renderer is told to advance with Next instead of browsing and
                            // playing again. For example, a queued OBJECT_ID "12" and a show
                            // request for "12" send Next. The entry is then removed, so a repeated
                            // show of "12" plays normally.
                            if (canRequestNextPlay(deviceItem.UDN, sItemBundle, objectID, false)) {
                                requestNextPlay(sItemBundle, deviceItem.UDN);
                                mPreparedItemMap.remove(deviceItem.UDN);
                            } else {

                                // Browses the server for the object's metadata. The browse handler
                                // is discarded right after the single call.
                                SyncBrowseHandler browseHandler = new SyncBrowseHandler();
                                AllShareObject contentItem = browseHandler
                                        .browseMetadata(serverUDN, objectID);
                                browseHandler.discard();

                                if (contentItem == null) {
                                    DLog.w(mTAG,
                                            "ImageViewerActionWorker",
                                            objectID
                                            + "browse fail , contentItem is null");
                                    responseShowFail(itemBundle, ci, startingPosition,
                                            ERROR.ITEM_NOT_EXIST.enumToString());
                                    return;
                                }

                                Device deviceProvider = deviceListManager
                                        .getDevice(Device.TYPE_PROVIDER,
                                                serverUDN);

                                // The provider's name is passed to play. If the provider device is
                                // not known, an empty string is passed instead.
                                String deviceName = "";

                                if (deviceProvider != null) {

                                    deviceName = deviceProvider.name;

                                }

                                AllShareResource resource = null;

                                // Only the first resource is examined. A protocolInfo containing
                                // UNSUPPORTED_PROFILE fails with INVALID_OBJECT, and an item with
                                // no resources fails with ITEM_NOT_EXIST.
                                if ((contentItem.resources != null)
                                        && (contentItem.resources.size() > 0)) {

                                    resource = contentItem.resources.get(0);

                                }

                                if (resource != null) {
                                    if (resource.protocolInfo != null && resource.protocolInfo.contains("UNSUPPORTED_PROFILE")) {
                                        DLog.w(mTAG, "ImageViewerActionWorker", "protocolInfo is contained 'UNSUPPORTED_PROFILE' TAG");
                                        responseShowFail(itemBundle, ci, startingPosition,
                                                ERROR.INVALID_OBJECT.enumToString());
                                        return;
                                    } else {
                                        // resource.URI is passed as the path, which playItem only
                                        // writes to its log; playback itself uses the whole
                                        // content item.
                                        playItem(itemBundle, contentItem,
                                            deviceItem, resource.URI, ci, startingPosition, deviceName);
                                    }
                                } else {
                                    responseShowFail(itemBundle, ci, startingPosition,
                                            ERROR.ITEM_NOT_EXIST.enumToString());
                                    return;
                                }

                            }
                        }
                    } else if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_STOP")) {

                        stopItem(deviceItem);

                    } else if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_URI")) {

                        // The content URI comes from the item bundle and is compared, using
                        // Uri.equals, with the queued item's URI to decide between Next and a new
                        // show.
                        if (itemBundle == null) {
                            DLog.w(mTAG, "ImageViewerActionWorker",
                                    "itemBundle is null");
                            responseShowFail(itemBundle, ci, startingPosition,
                                    ERROR.ITEM_NOT_EXIST.enumToString());
                            return;
                        } else {

                            Uri uri = (Uri) itemBundle
                                    .getParcelable("BUNDLE_PARCELABLE_ITEM_URI");

                            Bundle sItemBundle = mPreparedItemMap
                                    .get(deviceItem.UDN);

                            if (canRequestNextPlay(deviceItem.UDN, sItemBundle,
                                    uri)) {
                                requestNextPlay(sItemBundle, deviceItem.UDN);
                                mPreparedItemMap.remove(deviceItem.UDN);
                            } else {

                                requestShowLocalContent(itemBundle, uri,
                                        deviceItem, ci, startingPosition);
                            }
                        }
                    } else if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH")) {
                        // The file path is read from the outer bundle, not the item bundle, and
                        // compared with the queued item's FILEPATH. When it is shown fresh, title
                        // and MIME come from the media store if it knows the path. A null
                        // itemBundle still reaches requestShowLocalContent, which then replies
                        // ITEM_NOT_EXIST.
                        String filePath = bundle
                                .getString("BUNDLE_STRING_FILEPATH");

                        Bundle sItemBundle = mPreparedItemMap
                                .get(deviceItem.UDN);

                        if (canRequestNextPlay(deviceItem.UDN, sItemBundle,
                                filePath, true)) {
                            requestNextPlay(sItemBundle, deviceItem.UDN);
                            mPreparedItemMap.remove(deviceItem.UDN);
                        } else {

                            Uri uri = ContentsHelper.queryContentUri(
                                    ServiceManager.getContext(), filePath, null);
                            Metadata metadata = getMetadata(uri);

                            requestShowLocalContent(itemBundle, deviceItem,
                                    filePath, metadata.title, metadata.mimeType, ci, startingPosition);
                        }
                    } else if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT")) {
                        String filePath = bundle
                                .getString("BUNDLE_STRING_FILEPATH");

                        String title = bundle
                                .getString("BUNDLE_STRING_TITLE");
                        String mimeType = bundle
                                .getString("BUNDLE_STRING_ITEM_MIMETYPE");

                        String absFilePath = filePath;

                        if (filePath.startsWith("file://")) {
                            absFilePath = filePath.substring(7);
                        }

                        if (mimeType == null) {
                            mimeType = HttpMimeUtils.parseMimeType(absFilePath);
                        }

                        Uri uri = ContentsHelper.queryContentUri(
                                ServiceManager.getContext(), filePath, mimeType);

                        Bundle sItemBundle = null;

                        // When the media store knows the path, the URI route is taken, which reads
                        // the path and metadata back from the store and ignores the bundle's title
                        // and MIME. Otherwise the raw path is shown with the bundle's title and
                        // MIME.
                        if (uri != null) {
                            sItemBundle = mPreparedItemMap
                                    .get(deviceItem.UDN);

                            if (canRequestNextPlay(deviceItem.UDN,
                                    sItemBundle, uri)) {
                                requestNextPlay(sItemBundle, deviceItem.UDN);
                                mPreparedItemMap.remove(deviceItem.UDN);
                            } else {
                                requestShowLocalContent(itemBundle, uri,
                                        deviceItem, ci, startingPosition);
                            }
                        } else {
                            DLog.w(mTAG, "ImageViewerActionWorker",
                                    "uri is null case");
                            sItemBundle = mPreparedItemMap
                                    .get(deviceItem.UDN);

                            if (canRequestNextPlay(deviceItem.UDN,
                                    sItemBundle, filePath, true)) {
                                requestNextPlay(sItemBundle, deviceItem.UDN);
                                mPreparedItemMap.remove(deviceItem.UDN);
                            } else {
                                Metadata metadata = new Metadata();
                                if (title == null) {
                                    title = "local content";
                                }

                                metadata.title = title;
                                metadata.mimeType = mimeType;

                                requestShowLocalContent(itemBundle,
                                        deviceItem, filePath, metadata.title,
                                        metadata.mimeType, ci, startingPosition);
                            }
                        }
                    } else if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE")) {
                        requestPlayerState(deviceItem);
                    } else if (actionID
                            .equals("ACTION_IMAGE_VIEWER_PREPARE")) {

                        // Uses the raw UDN from the request bundle, not deviceItem.UDN. The
                        // boolean result is not used, because requestPrefetchURI sends its own
                        // reply.
                        requestPrefetchURI(udn, itemBundle);

                    } else if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_ZOOM")) {
                        // Missing coordinates or sizes read as 0 and are sent to the renderer as
                        // they are.
                        int x_coordinate = bundle
                                .getInt("BUNDLE_INT_IMAGE_X_COORDINATE");

                        int y_coordinate = bundle
                                .getInt("BUNDLE_INT_IMAGE_Y_COORDINATE");

                        int width = bundle
                                .getInt("BUNDLE_INT_IMAGE_WIDTH");

                        int height = bundle
                                .getInt("BUNDLE_INT_IMAGE_HEIGHT");

                        requestSetZoom(udn, x_coordinate, y_coordinate, width,
                                height);
                    } else if (actionID
                            .equals("com.sec.android.allshare.action.ACTION_REQUEST_MOBILE_TO_TV")) {

                        String screenSahring_IP = bundle
                                .getString("BUNDLE_STRING_SCREENSHARING_IP");

                        // The port is read as an int even though its key is named like a string
                        // key. A missing port reads as 0.
                        int screenSahring_PORT = bundle
                                .getInt("BUNDLE_STRING_SCREENSHARING_PORT");

                        requestSyncRequestMobiletoTV(udn, screenSahring_IP,
                                screenSahring_PORT);

                    } else {
                        DLog.d(mTAG, "run", " invalid action: " + actionID);
                    }
                }
            });
        }

        /**
         * Queries the transport state with GetTransportInfo. A native failure is only logged, and
         * the method still waits the full 30 s. Response states 0, 1 and 2 map to STOPPED,
         * BUFFERING and SHOWING, and any other value maps to UNKNOWN. A non-zero monitor error
         * code yields UNKNOWN with BAD_RESPONSE.
         */
        private void requestPlayerState(Device deviceItem) {

            RequestID requestID = new RequestID();
            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setActionName("GetTransportInfo");

            int result = mrcpWrapper.getTrnasportInfo(deviceItem.UDN, requestID);
            if (result != 0) {
                DLog.e(mTAG, "requestPlayerState", "invoke native function failed!");
            }

            requestAddAVSListener(requestID.requestID);

            final int key = requestID.requestID;
            actionMonitorMap.put(key, monitor);
            // The return value of waitResponse is ignored, so a timeout is judged only through
            // getErrorCode.
            monitor.waitResponse(1000 * 30);
            actionMonitorMap.remove(key);
            AVSResponse response = (AVSResponse) monitor.getResponse();

            Bundle bundle = new Bundle();

            if (monitor.getErrorCode() == 0) {
                ImageViewer.ImageViewerState state = ImageViewer.ImageViewerState.UNKNOWN;
                ImageViewer.ImageViewerState playerState;

                switch (response.state) {
                    case 0:
                        playerState = ImageViewer.ImageViewerState.STOPPED;
                        break;
                    case 1:
                        playerState = ImageViewer.ImageViewerState.BUFFERING;
                        break;
                    case 2:
                        playerState = ImageViewer.ImageViewerState.SHOWING;
                        break;
                    default:
                        playerState = ImageViewer.ImageViewerState.UNKNOWN;
                        break;
                }

                DLog.d(mTAG, "requestPlayerState", "requestPlayerState  : " + playerState.enumToString());
                bundle.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", playerState.enumToString());
                bundle.putString("BUNDLE_ENUM_ERROR",
                        ERROR.SUCCESS.enumToString());
            } else {
                DLog.d(mTAG, "requestPlayerState", "monitor error code  : " + monitor.getErrorCode());
                bundle.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE",
                        ImageViewer.ImageViewerState.UNKNOWN.enumToString());

                bundle.putString("BUNDLE_ENUM_ERROR",
                        ERROR.BAD_RESPONSE.enumToString());
            }

            response(bundle);

        }

        /**
         * Resolves a content URI to a real file path through its data column, then delegates to
         * the path-based overload with the media-store title and MIME. A null URI fails with
         * INVALID_ARGUMENT, a null item bundle with ITEM_NOT_EXIST, and a URI without a data path
         * with INVALID_ARGUMENT.
         */
        private void requestShowLocalContent(Bundle bundleItem, Uri uri,
                Device deviceItem, ContentInfo ci, long startingPosition) {

            if (uri == null || bundleItem == null) {
                String error = (uri == null ? ERROR.INVALID_ARGUMENT
                        .enumToString() : ERROR.ITEM_NOT_EXIST.enumToString());
                responseShowFail(bundleItem, ci, startingPosition, error);
                DLog.w(mTAG, "requestShowLocalContent", " ERROR : " + error);
                return;
            }

            DLog.d(mTAG, "requestShowLocalContent(uri)", uri + " to "
                    + deviceItem);

            String filePath = getFilePathFromUri(uri);
            if (filePath == null) {
                DLog.w(mTAG, "requestShowLocalContent(uri)",
                        "filePath is null");
                responseShowFail(bundleItem, ci, startingPosition,
                        ERROR.INVALID_ARGUMENT.enumToString());
                return;
            }
            Metadata metadata = getMetadata(uri);
            requestShowLocalContent(bundleItem, deviceItem, filePath,
                    metadata.title, metadata.mimeType, ci, startingPosition);
        }

        /**
         * Sends X_RequestMobiletoTV with the screen-sharing address and waits up to 30 s. The
         * outcome is only logged; no reply bundle is passed to response().
         */
        private void requestSyncRequestMobiletoTV(final String udn,
                String screenSharingIP, int screenSharingPort) {

            RequestID requestID = new RequestID();

            ActionResponseMonitor monitor = new ActionResponseMonitor();

            monitor.setActionName("X_RequestMobiletoTV");

            int result_RequestMobiletoTV = mrcpWrapper.mrcpXRequestMobiletoTV(udn, requestID,
                    screenSharingIP, screenSharingPort);

            if (result_RequestMobiletoTV != 0) {
                DLog.e(mTAG, "requestSyncRequestMobiletoTV", "Device can`t stop!");
            }

            requestAddAVSListener(requestID.requestID);

            final int key = requestID.requestID;
            actionMonitorMap.put(key, monitor);
            monitor.waitResponse(1000 * 30);
            actionMonitorMap.remove(key);

            DLog.d(mTAG, "requestSyncRequestMobiletoTV", "Device is stopped!");

        }

        /**
         * Sends X_SetZoom through the rendering control service. If the call returns non-zero or
         * yields no positive request ID, the method replies FAIL at once without waiting.
         * Otherwise it waits up to 30 s on an RCS-registered monitor.
         */
        private void requestSetZoom(String dmrUDN, int x, int y, int w, int h) {

            RequestID requestID = new RequestID();

            Bundle bundle = new Bundle();
            ActionResponseMonitor monitor = new ActionResponseMonitor();

            monitor.setActionName("X_SetZoom");

            int result = mrcpWrapper.mrcpXSetZoom(dmrUDN, x, y, w, h,
                    requestID);

            DLog.d(mTAG, "requestSetZoom", "complete..action["
                    + "X_SetZoom" + "] x[" + x
                    + "] y[" + y + "] width[" + w + "]"
                    + " height[" + h + "] to " + dmrUDN + " then result["
                    + result + "] requestID[" + requestID.requestID + "]");

            if (!validateReturnValue(result, requestID.requestID)) {
                bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        ERROR.FAIL.enumToString());
                response(bundle);
                return;
            }

            final int key = requestID.requestID;

            requestAddRCSListener(key);
            actionMonitorMap.put(key, monitor);

            boolean responsed = monitor.waitResponse(1000 * 30);

            actionMonitorMap.remove(key);

            int errorCode = monitor.getErrorCode();
            RCSResponse rcsresponse = (RCSResponse) monitor.getResponse();
            ERROR error = null;

            // A timeout or a mismatched response is reported through convertErrorCode of whatever
            // error code the monitor holds. A success reply takes the UDN from the renderer's
            // response rather than the request.
            if (!responsed || monitor.hasWrongResponse() == true) {

                DLog.w(mTAG, "requestSetZoom", "mRequestID :" + requestID.requestID
                        + "X_SetZoom" + " has wrong response");

                error = convertErrorCode(errorCode);
                bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        error.enumToString());
            } else {

                bundle.putString("BUNDLE_STRING_ID", rcsresponse.dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        ERROR.SUCCESS.enumToString());

            }

            response(bundle);
        }

        /**
         * Prefetches an item on the renderer. The item counts as local when a file path can be
         * derived, either from its FILEPATH or from its URI's data column; otherwise it is browsed
         * from its server by object ID. Returns false only after an argument or browse failure,
         * and a fail reply has already been sent in those cases.
         */
        private boolean requestPrefetchURI(String dmrUDN, Bundle bundleItem) {

            if (dmrUDN == null || bundleItem == null) {
                String error = (dmrUDN == null ? ERROR.INVALID_ARGUMENT
                        .enumToString() : ERROR.ITEM_NOT_EXIST.enumToString());

                responseShowFail(bundleItem, null, 0, error);
                DLog.w(mTAG, "requestPrefetchURI", " ERROR : " + error);
                return false;
            }

            RequestID requestID = new RequestID();
            ActionResponseMonitor monitor = new ActionResponseMonitor();

            monitor.setActionName("X_PrefetchURI");

            String title = bundleItem.getString("BUNDLE_STRING_TITLE");
            String filePath = bundleItem.getString("BUNDLE_STRING_FILEPATH");
            Uri uri = (Uri)bundleItem.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
            String objectID = bundleItem.getString("BUNDLE_STRING_OBJECT_ID");

            filePath = getAbsFilepath(filePath);
            if (filePath == null && uri != null) {
                filePath = getFilePathFromUri(uri);
            }

            boolean isLocal = (filePath != null) ? true : false;

            DLog.w(mTAG, "requestPrefetchURI", "X_PrefetchURI" + ", isLocal: " + isLocal);

            if (isLocal) {
                String mimeType = bundleItem.getString("BUNDLE_STRING_ITEM_MIMETYPE");
                String subtitlePath = bundleItem.getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH");

                // An absent subtitle path is passed to the native call as an empty string.
                if (subtitlePath == null) {
                    subtitlePath = "";
                }

                String absFilePath = filePath;
                if (filePath.startsWith("file://")) {
                    absFilePath = filePath.substring(7);
                }

                if (mimeType == null) {
                    mimeType = HttpMimeUtils.parseMimeType(absFilePath);
                }

                Metadata metadata = new Metadata();
                // The title comes from the bundle first, then from the media store entry for the
                // path, and finally the default "local content".
                if (title != null) {
                    metadata.title = title;
                } else {
                    uri = ContentsHelper.queryContentUri(ServiceManager.getContext(), filePath, null);

                    if (uri != null) {
                        metadata = getMetadata(uri);
                    }
                    metadata.title = (metadata.title != null) ? metadata.title : "local content";
                }

                DLog.w(mTAG, "requestPrefetchURI", "X_PrefetchURI" + ", metadata title: " + metadata.title);
                metadata.mimeType = mimeType;

                // Exact match only: "image/jpg" is sent as "image/jpeg", while any other string is
                // passed through unchanged.
                if (metadata.mimeType.equals("image/jpg")) {
                    DLog.i(mTAG, "requestPrefetchURI", "fix to image/jpeg");
                    metadata.mimeType = "image/jpeg";
                }

                // The return value of the native prefetch call is not checked; the listener is
                // registered after the call and the wait proceeds either way.
                mrcpWrapper.mrcpLocalXPrefetchURI(dmrUDN, filePath, metadata, subtitlePath,
                        null, requestID);

                requestAddAVSListener(requestID.requestID);

            } else {
                String serverUDN = bundleItem.getString("BUNDLE_STRING_ID");

                SyncBrowseHandler browseHandler = new SyncBrowseHandler();
                AllShareObject contentItem = browseHandler.browseMetadata(serverUDN, objectID);
                browseHandler.discard();

                if (contentItem == null) {
                    responseShowFail(bundleItem, null, 0,
                            ERROR.INVALID_ARGUMENT.enumToString());
                    return false;
                }

                mrcpWrapper.mrcpXPrefetchURI(dmrUDN, contentItem, requestID);

                requestAddAVSListener(requestID.requestID);
            }

            final int key = requestID.requestID;
            actionMonitorMap.put(key, monitor);

            boolean result = monitor.waitResponse(1000 * 30);

            actionMonitorMap.remove(key);

            Bundle bundle = new Bundle();
            int errorCode = monitor.getErrorCode();

            if (!result || (monitor.hasWrongResponse() == true)) {
                DLog.w(mTAG, "requestPrefetchURI", "mRequestID :"
                        + requestID.requestID + "X_PrefetchURI"
                        + " has wrong response");


                ERROR error = convertErrorCode(errorCode);

                bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());

            } else {
                DLog.d(mTAG, "requestPrefetchURI", "after response,RequestID :"
                        + requestID.requestID + ":" + "X_PrefetchURI"
                        + " :ErrorCode: " + errorCode);
                AVSResponse response = (AVSResponse) monitor.getResponse();

                // Records the prefetched bundle under its file path in this renderer's map,
                // creating the map on the renderer's first successful prefetch.
                if (mPrefetchedItemMap.containsKey(dmrUDN)) {
                    mPrefetchedItemMap.get(dmrUDN).put(filePath, bundleItem);
                } else {
                    HashMap<String, Bundle> bundleMap = new HashMap<String, Bundle>();
                    bundleMap.put(filePath, bundleItem);
                    mPrefetchedItemMap.put(dmrUDN, bundleMap);
                }

                bundle.putString("BUNDLE_STRING_ID", response.dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        ERROR.SUCCESS.enumToString());
            }

            response(bundle);
            return true;
        }

        /**
         * True when the map holds an entry whose key equals the URI's string form.
         */
        private boolean canRequestPrefetchPlay(String dmrUdn,
                HashMap<String, Bundle> itemBundleMap, Uri uri) {
            return itemBundleMap != null && uri != null && itemBundleMap != null
                    && itemBundleMap.get(uri.toString()) != null;
        }

        /**
         * The lookup uses itemInfo directly as the key for local and server items alike.
         */
        private boolean canRequestPrefetchPlay(String dmrUdn,
                HashMap<String, Bundle> itemBundleMap, String itemInfo,
                boolean isLocal) {
            return itemBundleMap != null && itemInfo != null && itemBundleMap != null
                    && itemBundleMap.get(itemInfo) != null;
        }

        /**
         * Shows a local file, web URL or other path on the renderer. It holds the renderer's lock,
         * stops any current playback, sends Play with metadata derived here and waits up to 60 s,
         * retrying once after error 705. The item bundle is rewritten to describe the item's kind
         * and MIME and is returned in every reply, so the client sees how the item was classified.
         */
        private void requestShowLocalContent(Bundle bundleItem,
                Device deviceItem,
                String filePath, String title, String mimetype, ContentInfo ci, long startingPosition) {

            if (filePath == null || bundleItem == null) {
                String error = (filePath == null ? ERROR.INVALID_ARGUMENT
                        .enumToString() : ERROR.ITEM_NOT_EXIST.enumToString());
                responseShowFail(bundleItem, ci, startingPosition, error);
                DLog.w(mTAG, "requestShowLocalContent", " ERROR : " + error);
                return;
            }

            // A path that is still a content URI at this point could not be resolved to a file in
            // the media store, so it is rejected with INVALID_OBJECT.
            if (filePath.startsWith("content://")) {
                String error = ERROR.INVALID_OBJECT.enumToString();
                responseShowFail(bundleItem, ci, startingPosition, error);

                DLog.w(mTAG,
                        "requestShowLocalContent",
                        " ERROR : " + error
                        + ". can not find filepath in Media DB - should be updated properly in app-side");

                return;
            }

            DLog.d(mTAG, "requestShowLocalContent", "[" + mimetype + "]"
                    + title + "(" + filePath + ") to " + deviceItem);

            // The per-renderer lock covers the whole stop, play and retry sequence, and the
            // finally block releases it on the early failure return too.
            ReentrantLock deviceLocker = getDeviceLocker(deviceItem.UDN);

            deviceLocker.lock();

            try {
                DeviceSubscriber.getInstance().subscribe(deviceItem.UDN);

                int result;
                int requestID;
                RequestID requestid = new RequestID();

                PlayerState state = new PlayerState();

                // The return value of getPlayState is ignored. Any state value other than 0
                // triggers a synchronous Stop, which can wait up to 30 s, before the new Play is
                // sent.
                mrcpWrapper.getPlayState(deviceItem.UDN, state, requestid);

                if (state.state != 0)
                    requestSyncStop(deviceItem.UDN);

                if (filePath.startsWith("file://"))
                    filePath = filePath.substring(7);

                Bundle bundle = new Bundle();

                Metadata tempMetadata = new Metadata();
                tempMetadata.mimeType = (mimetype == null) ? HttpMimeUtils
                        .parseMimeType(filePath) : mimetype;
                tempMetadata.title = (title == null) ? "local content" : title;
                tempMetadata.subtitlePath = "";

                // Uses contains rather than equals, so any MIME string containing "image/jpg" is
                // replaced by exactly "image/jpeg".
                if (tempMetadata.mimeType.contains("image/jpg")) {
                    tempMetadata.mimeType = "image/jpeg";
                }

                if (null != filePath) {
                    // Classifies the path by prefix. "http" is stored as a URI marked WEB_CONTENT,
                    // "content" as a URI marked LOCAL_CONTENT, and anything else as a FILEPATH
                    // marked LOCAL_CONTENT.
                    if (filePath.startsWith("http")) {
                        bundleItem.putParcelable(
                                "BUNDLE_PARCELABLE_ITEM_URI",
                                Uri.parse(filePath));
                        bundleItem
                        .putString(
                                "BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
                                "WEB_CONTENT");
                    } else if (filePath
                            .startsWith("content")) {
                        bundleItem.putParcelable(
                                "BUNDLE_PARCELABLE_ITEM_URI",
                                Uri.parse(filePath));

                        bundleItem.putString(
                                "BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
                                "LOCAL_CONTENT");

                    } else {
                        bundleItem.putString("BUNDLE_STRING_FILEPATH",
                                filePath);
                        bundleItem.putString(
                                "BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
                                "LOCAL_CONTENT");

                    }

                }
                bundleItem.putString("BUNDLE_STRING_ITEM_MIMETYPE",
                        tempMetadata.mimeType);
                bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", bundleItem);
                if ( ci != null ) {
                    bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
                } else {
                    bundle.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION",
                            startingPosition);
                }

                Bundle result2 = new Bundle();

                ActionResponseMonitor monitor = new ActionResponseMonitor();
                monitor.setActionName("Play");

                // playLocalContent fills result2 with the request ID and the playing URI. On a
                // non-zero return the method replies FAIL with that URI at once, and ContentInfo
                // or the starting position is already in the bundle.
                result = mrcpWrapper.playLocalContent(deviceItem.UDN, filePath, tempMetadata,
                        result2);

                requestID = result2.getInt("BUNDLE_INT_REQUEST_ID");
                String contentUri = result2
                        .getString("BUNDLE_STRING_PLAYING_URI");

                if (result != 0) {
                    bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                    bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", bundleItem);
                    putResourceUriListToBundle(bundle, contentUri);
                    response(bundle);
                    return;
                }

                requestAddAVSListener(requestID);

                actionMonitorMap.put(requestID, monitor);

                boolean received = monitor.waitResponse(1000 * 60);

                actionMonitorMap.remove(requestID);

                ERROR error = ERROR.FAIL;
                int errorCode = monitor.getErrorCode();

                DLog.d(mTAG, "requestShowLocalContent", "[response] mRequestID :" + requestID
                        + ", error code: " + errorCode);

                // the renderer rejected the transport URI: stop it and retry once
                if (received && errorCode == AS_ACTION_ERROR_SETAVT) {
                    DLog.d(mTAG, "requestShowLocalContent", "receive 705, try again.....");
                    actionMonitorMap.remove(requestID);

                    ActionResponseMonitor monitor2 = new ActionResponseMonitor();
                    monitor2.setActionName("Play");

                    // The renderer is stopped and Play is sent again with the same metadata.
                    // result2 is reused, so its request ID and playing URI are overwritten by the
                    // second call, whose return value is not checked.
                    requestSyncStop(deviceItem.UDN);

                    mrcpWrapper.playLocalContent(deviceItem.UDN, filePath, tempMetadata, result2);
                    requestID = result2.getInt("BUNDLE_INT_REQUEST_ID");
                    requestAddAVSListener(requestID);

                    actionMonitorMap.put(requestID, monitor2);
                    monitor2.waitResponse(1000 * 60);
                    actionMonitorMap.remove(requestID);

                    errorCode = monitor2.getErrorCode();
                    DLog.d(mTAG, "requestShowLocalContent", "[retry response] mRequestID :" + requestID
                            + ", error code: " + errorCode);

                    contentUri = result2.getString("BUNDLE_STRING_PLAYING_URI");
                }

                // The reply carries convertErrorCode of the last error code seen: the retry's code
                // after a 705, otherwise the first attempt's, which stays at the monitor's value
                // when no response came.
                bundle.putString("BUNDLE_ENUM_ERROR", convertErrorCode(errorCode)
                        .enumToString());
                bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", bundleItem);
                putResourceUriListToBundle(bundle, contentUri);

                response(bundle);
            } finally {
                deviceLocker.unlock();

            }
        }

        /**
         * Builds a failure reply that echoes the item bundle, which may be null, and either the
         * ContentInfo or the starting position, so the client can match the failure to its
         * request.
         */
        private void responseShowFail(Bundle itemBundle, ContentInfo ci, long startingPosition, String errMsg) {

            DLog.w(mTAG, "responseShowFail", errMsg);
            Bundle b = new Bundle();
            b.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
            if ( ci != null ) {
                b.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
            } else {
                b.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION",
                        startingPosition);
            }
            b.putString("BUNDLE_ENUM_ERROR", errMsg);
            response(b);
        }

        /**
         * Plays a browsed media-server item with the same lock, stop, wait and retry sequence as
         * the path-based show. The renderer always gets offset 0L; ci and startingPosition are
         * only echoed in the success reply.
         */
        private void playItem(Bundle itemBundle, AllShareObject contentItem,
                Device deviceItem, String path, ContentInfo ci, long startingPosition, String deviceName) {
            ReentrantLock deviceLocker = getDeviceLocker(deviceItem.UDN);

            deviceLocker.lock();

            try {
                DeviceSubscriber.getInstance().subscribe(deviceItem.UDN);

                int result;
                int requestID;
                RequestID requestid = new RequestID();

                PlayerState state = new PlayerState();

                mrcpWrapper.getPlayState(deviceItem.UDN, state, requestid);

                if (state.state != 0) { // UNKNOWN included
                    requestSyncStop(deviceItem.UDN);
                }

                Bundle bundle = new Bundle();
                // The same RequestID object is reused for the retry, so its requestID field is
                // overwritten by the second play call.
                RequestID id = new RequestID();
                bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);

                ActionResponseMonitor monitor = new ActionResponseMonitor();

                monitor.setActionName("Play");

                DLog.d(mTAG, "playItem", path + " to " + deviceItem);

                result = mrcpWrapper.play(deviceItem.UDN, contentItem, null, 0L, id, deviceName);

                // The early failure reply carries only the item bundle and FAIL, without
                // ContentInfo, starting position or the URI list.
                if (result != 0) {
                    bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                    bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                    response(bundle);
                    return;
                }

                requestID = id.requestID;

                requestAddAVSListener(requestID);

                actionMonitorMap.put(requestID, monitor);

                boolean received = monitor.waitResponse(1000 * 60);

                actionMonitorMap.remove(requestID);

                ERROR error = ERROR.FAIL;
                int errorCode = monitor.getErrorCode();

                DLog.d(mTAG, "playMediaItem", "[response] mRequestID :" + requestID
                        + ", error code: " + errorCode);

                // the renderer rejected the transport URI: stop it and retry once
                if (received && errorCode == AS_ACTION_ERROR_SETAVT) {
                    DLog.w(mTAG, "playMediaItem", "setAVTUri error 705, try again......");
                    actionMonitorMap.remove(requestID);

                    ActionResponseMonitor monitor2 = new ActionResponseMonitor();
                    monitor2.setActionName("Play");

                    requestSyncStop(deviceItem.UDN);

                    mrcpWrapper.play(deviceItem.UDN, contentItem, null, 0L, id, deviceName);
                    requestID = id.requestID;
                    requestAddAVSListener(requestID);

                    actionMonitorMap.put(requestID, monitor2);

                    monitor2.waitResponse(1000 * 60);
                    actionMonitorMap.remove(requestID);

                    errorCode = monitor2.getErrorCode();
                    DLog.d(mTAG, "playMediaServerItem", "[retry response] mRequestID :"
                            + id + ", error code: " + errorCode);
                }

                ERROR error2 = convertErrorCode(errorCode);
                if ( ci != null ) {
                    bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
                } else {
                    bundle.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION",
                            startingPosition);
                }

                // On success the reply lists every resource URI of the server item, combined with
                // the device IP, rather than a single playing URI.
                putResourceUriListToBundle(bundle, contentItem);
                bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                bundle.putString("BUNDLE_ENUM_ERROR", error2.enumToString());

                response(bundle);
            } finally {
                deviceLocker.unlock();
            }
        }

        /**
         * Subscribes to the renderer and stops it. The reply is SUCCESS only when requestSyncStop
         * sees a response with error code 0 within 30 s.
         */
        private void stopItem(Device deviceItem) {
            DeviceSubscriber.getInstance().subscribe(deviceItem.UDN);

            Bundle bundle = new Bundle();

            if (requestSyncStop(deviceItem.UDN)) {
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            }

            response(bundle);
        }

        /**
         * Used by stopItem and before each play. The return value of mrcpWrapper.stop is ignored,
         * and the listener is registered before the monitor is stored. Returns true only when a
         * response arrives within 30 s with error code 0.
         */
        private boolean requestSyncStop(String udn) {
            int requestID;

            RequestID requestid = new RequestID();
            ActionResponseMonitor monitor = new ActionResponseMonitor();

            monitor.setActionName("Stop");

            mrcpWrapper.stop(udn, requestid);

            requestID = requestid.requestID;

            requestAddAVSListener(requestID);

            final int key = requestID;

            actionMonitorMap.put(key, monitor);

            boolean result2 = monitor.waitResponse(1000 * 30);

            actionMonitorMap.remove(key);


            return (result2 && monitor.getErrorCode() == 0);
        }

        /**
         * Queues the item as the renderer's next transport URI, choosing the local or server path
         * the same way as requestPrefetchURI. On success it records the bundle in
         * mPreparedItemMap, which is what lets a later show of the same item become Next.
         */
        private boolean requestsetNextTranportUri(String dmrUDN,
                Bundle bundleItem) {

            if (dmrUDN == null || bundleItem == null) {
                String error = (dmrUDN == null ? ERROR.INVALID_ARGUMENT
                        .enumToString() : ERROR.ITEM_NOT_EXIST.enumToString());
                responseShowFail(bundleItem, null, 0, error);
                DLog.w(mTAG, "requestsetNextTranportUri", " ERROR : " + error);
                return false;
            }

            // When the renderer's description does not mention the action, the method replies
            // SUCCESS and returns true without queuing anything. A later show of that item then
            // plays normally, because no prepared entry exists.
            if (!isSupportSetNextAVT(dmrUDN)) {
                DLog.w(mTAG, "requestsetNextTranportUri",
                        "Device doesn`t support NextTranport!");
                Bundle b = new Bundle();
                b.putParcelable("BUNDLE_PARCELABLE_ITEM", bundleItem);
                b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                response(b);
                return true;
            }

            RequestID requestID = new RequestID();
            ActionResponseMonitor monitor = new ActionResponseMonitor();

            monitor.setActionName("SetNextAVTransportURI");

            String filePath = bundleItem
                    .getString("BUNDLE_STRING_FILEPATH");

            Uri uri = (Uri) bundleItem
                    .getParcelable("BUNDLE_PARCELABLE_ITEM_URI");

            String objectID = bundleItem
                    .getString("BUNDLE_STRING_OBJECT_ID");

            filePath = getAbsFilepath(filePath);
            if (filePath == null && uri != null) {
                filePath = getFilePathFromUri(uri);
            }

            boolean isLocal = (filePath != null) ? true : false;

            DLog.w(mTAG, "requestsetNextTranportUri", "setNexTransportUri, isLocal: "
                    + isLocal);

            if (isLocal) {
                String title = bundleItem
                        .getString("BUNDLE_STRING_TITLE");

                String mimeType = bundleItem
                        .getString("BUNDLE_STRING_ITEM_MIMETYPE");

                String subtitlePath = bundleItem
                        .getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH");

                if (subtitlePath == null) {
                    subtitlePath = "";
                }

                String absFilePath = filePath;

                if (filePath.startsWith("file://")) {
                    absFilePath = filePath.substring(7);
                }

                if (mimeType == null) {
                    mimeType = HttpMimeUtils.parseMimeType(absFilePath);
                }

                Metadata metadata = new Metadata();
                // Unlike requestPrefetchURI, this does not consult the media store for a title; a
                // missing one becomes "local content" directly.
                metadata.title = (title == null) ? "local content" : title;
                metadata.mimeType = mimeType;

                if (metadata.mimeType.equals("image/jpg")) {
                    DLog.i(mTAG, "requestsetNextTranportUri", "fix to image/jpeg");
                    metadata.mimeType = "image/jpeg";
                }

                mrcpWrapper.setNextLocalTranportUri(dmrUDN, filePath,
                        metadata, subtitlePath, null, requestID);

                requestAddAVSListener(requestID.requestID);

            } else {
                String serverUDN = bundleItem.getString("BUNDLE_STRING_ID");

                SyncBrowseHandler browseHandler = new SyncBrowseHandler();
                AllShareObject contentItem = browseHandler.browseMetadata(serverUDN, objectID);
                browseHandler.discard();

                if (contentItem == null) {
                    responseShowFail(bundleItem, null, 0,
                            ERROR.INVALID_ARGUMENT.enumToString());
                    return false;
                }

                mrcpWrapper.setNextTranportUri(dmrUDN, contentItem, requestID);

                requestAddAVSListener(requestID.requestID);
            }

            final int key = requestID.requestID;
            actionMonitorMap.put(key, monitor);

            boolean result = monitor.waitResponse(1000 * 30);

            actionMonitorMap.remove(key);

            Bundle bundle = new Bundle();
            int errorCode = monitor.getErrorCode();

            if (!result || (monitor.hasWrongResponse() == true)) {
                DLog.w(mTAG, "requestAVControl", "mRequestID :"
                        + requestID.requestID
                        + "SetNextAVTransportURI"
                        + " has wrong response");


                ERROR error = convertErrorCode(errorCode);

                bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        error.enumToString());

            } else {
                DLog.d(mTAG, "requestAVControl", "after response,RequestID :"
                        + requestID.requestID + ":"
                        + "SetNextAVTransportURI"
                        + " :ErrorCode: " + errorCode);
                AVSResponse response = (AVSResponse) monitor.getResponse();

                // Replaces any item queued earlier for this renderer.
                mPreparedItemMap.put(dmrUDN, bundleItem);

                bundle.putString("BUNDLE_STRING_ID", response.dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        ERROR.SUCCESS.enumToString());
            }

            response(bundle);
            return true;
        }

        /**
         * Sends Next so the renderer advances to the queued item, waiting up to 30 s. The reply
         * echoes the queued bundle from mPreparedItemMap rather than the request's own bundle, and
         * it carries no ContentInfo or starting position.
         */
        private void requestNextPlay(Bundle itemBundle, String dmrUDN) {

            int requestID;

            RequestID id = new RequestID();
            ActionResponseMonitor monitor = new ActionResponseMonitor();

            monitor.setActionName("Next");

            DLog.d(mTAG, "requestNextPlay", "Next action");

            mrcpWrapper.nextPlay(dmrUDN, id);
            requestID = id.requestID;

            requestAddAVSListener(requestID);

            actionMonitorMap.put(requestID, monitor);

            boolean result = monitor.waitResponse(1000 * 30);

            actionMonitorMap.remove(requestID);

            Bundle bundle = new Bundle();
            int errorCode = monitor.getErrorCode();

            if (!result || monitor.hasWrongResponse() == true) {

                DLog.w(mTAG, "requestNextPlay", "mRequestID :"
                        + id.requestID
                        + "Next"
                        + " has wrong response");

                ERROR error = convertErrorCode(errorCode);
                bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        error.enumToString());

            } else {
                DLog.d(mTAG, "requestNextPlay", "mRequestID :"
                        + id.requestID
                        + "Next"
                        + "ErrorCode: " + errorCode);
                bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                bundle.putString("BUNDLE_ENUM_ERROR",
                        ERROR.SUCCESS.enumToString());
            }
            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
            response(bundle);
        }

        /**
         * Generic form of the description check for any service and action name. It uses the same
         * substring match and returns false when no description comes back.
         */
        private boolean isSupportProtocol(String dmrUDN, String service,
                String action) {

            Bundle response = new Bundle();

            mrcpWrapper.mrcpGetServiceDescription(dmrUDN, service, response);

            String serviceDescription = response
                    .getString("BUNDLE_STRING_SERVICE_DESCRIPTION");

            if (serviceDescription == null)
                return false;

            return serviceDescription.contains(action);

        }

        /**
         * True when a queued bundle exists and its item URI equals the requested URI by
         * Uri.equals.
         */
        private boolean canRequestNextPlay(String dmrUDN, Bundle itemBundle,
                Uri uri) {
            return itemBundle != null && uri != null && itemBundle != null
                    && uri.equals((Uri) itemBundle
                            .getParcelable("BUNDLE_PARCELABLE_ITEM_URI"));
        }

        private boolean canRequestNextPlay(String dmrUDN, Bundle itemBundle,
                String itemInfo, boolean isLocal) {

            return itemBundle != null && itemInfo != null && itemBundle != null
                    && itemInfo.equals(isLocal ? itemBundle
                            .getString("BUNDLE_STRING_FILEPATH")
                            : itemBundle
                            .getString("BUNDLE_STRING_OBJECT_ID"));
        }

        /**
         * Registers the outer handler object, not the worker, for the AV transport responses of
         * one request ID, so that onAVTControlResponse receives them.
         */
        private void requestAddAVSListener(int requestID) {
            mrcpWrapper.addMRCPAVTControlListener(requestID,
                    ImageViewerAsyncActionHandler.this);
        }

        /**
         * Registers the outer handler for the rendering control responses of one request ID; only
         * requestSetZoom uses this.
         */
        private void requestAddRCSListener(int requestID) {
            mrcpWrapper.addMRCPRCSControlListener(requestID,
                    ImageViewerAsyncActionHandler.this);
        }
    }
}
