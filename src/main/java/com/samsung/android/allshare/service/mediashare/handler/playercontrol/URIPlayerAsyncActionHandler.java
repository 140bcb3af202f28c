/*
 * Carries out two client requests, playing a remote URI on an AV renderer and showing a remote URI
 * on an image viewer, over the shared MRCP control interface. Each request runs on the executor:
 * PlayActionWorker reads the message bundle, builds metadata and album details, picks redirect or
 * relay mode, and calls play. play holds a per-device lock, stops the renderer, issues the play
 * call and blocks on an ActionResponseMonitor stored in actionMonitorMap under the returned
 * request id. onAVTControlResponse fills and wakes that monitor from the wrapper's callback
 * thread, and play then sends the result bundle back through response.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AlbumDetails;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.Metadata;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.DeviceStateHandler;
import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;
import com.samsung.android.allshare.service.mediashare.helper.ContentsHelper;
import com.samsung.android.allshare.service.mediashare.helper.DeviceSubscriber;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class URIPlayerAsyncActionHandler extends AsyncActionHandler implements
        MRCPWrapper.IMRCPAVSControlListener {
    public final static int AS_URIPLAY_ACTION_TIMEOUT = 801;
    public final static int AS_URIPLAY_PLAYER_NOT_FOUND = 9001;
    /**
     * One wrapper instance is shared by every handler of this class; listener registration on it
     * is paired in initHandler and finiHandler.
     */
    private static MRCPWrapper mrcpWrapper = MRCPWrapper.getInstance();

    public URIPlayerAsyncActionHandler(ServiceManager manager) {
        super(manager);
    }

    /**
     * Registers both action IDs this handler accepts; PlayActionWorker.work later branches on
     * which of the two arrived.
     */
    protected void defineHandler() {
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_URI");
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_URI");
    }

    protected void initHandler() {
        mrcpWrapper.addMRCPAVTControlListener(this);
    }

    protected void finiHandler() {
        mrcpWrapper.removeMRCPAVTControlListener(this);
    }

    @Override
    public void onAVTControlResponse(int requestID, String actionName, int errorCode,
            AVSResponse response) {
        // Runs on the wrapper's callback path, not on the executor thread that is blocked in
        // waitResponse.
        DLog.d(mTAG, "onAVTControlResponse", "requestID: " + requestID + ", actionName: "
                + actionName);
        // No monitor under this id means nobody is waiting (already timed out and removed, or
        // never registered), so the response is dropped.
        ActionResponseMonitor monitor = actionMonitorMap.get(requestID, 500L);
        if (monitor == null) {
            return;
        }

        // A matching action name copies code and payload into the monitor before notifyResponse,
        // so the waiter reads them only after it is woken.
        if (monitor.validateActionName(actionName)) {
            monitor.setRequestID(requestID);
            monitor.setErrorCode(errorCode);
            monitor.setResponse(response);
            monitor.setUnknowError(false);
            monitor.notifyResponse();

        } else {
            /*
             * The response does not belong to the awaited action; wake up the
             * waiter and mark it as an unknown error.
             */
            monitor.setUnknowError(true);
            monitor.notifyResponse();
        }
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new PlayActionWorker();
    }

    @Override
    protected void cancelRequest(long requestID) {

    }

    /**
     * Adds this handler as listener for one request id, on top of the general registration done in
     * initHandler; it is called before each monitor is placed in the map.
     */
    private void requestAddAVSListener(int requestId) {
        mrcpWrapper.addMRCPAVTControlListener(requestId, this);
    }

    /**
     * Returns true only for a UPnP device whose model name contains "Windows Media Player" when
     * the URI is not https; callers then turn on redirect mode. The type argument does not change
     * the lookup, which always uses device type 1.
     */
    private boolean isOnlyDirectlyMode(String udn, int type, boolean https) {
        final int UPNP = 1;
        Device device = DeviceListManagerWrapper.getInstance().getDevice(UPNP, udn);
        boolean forceDirect = false;
        if (device != null && device.modelName != null && device.modelName.contains("Windows Media Player") && !https) {
            forceDirect = true;
            DLog.i(mTAG, "isOnlyDirectlyMode", "force Windows Media Player redirect to http");
        }
        return forceDirect;
    }

    /**
     * Unlike the three-argument form, this looks the device up as an image viewer and ignores the
     * scheme.
     */
    @Deprecated
    private boolean isOnlyDirectlyMode(String udn, int type) {
        boolean forceDirect = false;
        Device device = DeviceListManagerWrapper.getInstance().getDevice(Device.TYPE_IMAGEVIEWER, udn);
        if (device != null && device.modelName != null && device.modelName.contains("Windows Media Player")) {
            forceDirect = true;
        }
        return forceDirect;
    }

    /**
     * Wraps the single playing URI in a one-element list, the shape the reply bundle carries; a
     * null bundle or URI is only logged and nothing is added.
     */
    private void putResourceUriListToBundle(Bundle bundle, String playing_uri) {
        if (bundle == null || playing_uri == null) {
            DLog.e(mTAG, "putResourceUriListToBundle", "(bundle == null || uri == null)");
        } else {
            ArrayList<String> uriList = new ArrayList<String>();
            uriList.add(playing_uri);
            bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST", uriList);
        }
    }

    private String getAbsFilepath(String path) {
        String fullPath = null;

        if (path == null || path.isEmpty()) {
            return fullPath;
        }

        if (path.startsWith("http://") || path.startsWith("/")) {
            return path;
        }

        if (path.startsWith("file://")) {
            int fileSchemeLength = "file://".length();
            fullPath = path.substring(fileSchemeLength);
            return fullPath;
        }

        if (path.startsWith("content://")) {
            Uri contentUri = Uri.parse(path);
            if (contentUri == null) {
                DLog.w(mTAG, "getAbsFilepath", "Parse uri failed: " + path);
                return null;
            }

            HashMap<String, String> contentInfo = ContentsHelper.parseUri(
                    ServiceManager.getContext(), contentUri);
            if (contentInfo == null) {
                return null;
            }

            // May be null when the resolved row has no DATA entry; getMetadata then turns null
            // into an empty subtitle.
            fullPath = contentInfo.get(MediaStore.Audio.Media.DATA);
            return fullPath;
        }

        DLog.w(mTAG, "getAbsFilepath", "Invalid file uri or path: " + path);
        return null;
    }

    private class PlayActionWorker extends ActionWorker {
        public PlayActionWorker() {
        }

        @Override
        public void work(final CVMessage cvm) {
            // Work runs on the executor so the caller's thread returns at once; the reply comes
            // later from play through response.
            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bundle cvm_bundle = cvm.getBundle();
                    // Without a message bundle or item bundle the runnable returns and no reply is
                    // sent for this request.
                    if (cvm_bundle == null) {
                        DLog.e(mTAG, "PlayActionWorker", "cvm bundle is null,return");
                        return;
                    }
                    String dmrUDN = cvm_bundle.getString("BUNDLE_STRING_ID");

                    final Bundle itemBundle = (Bundle) cvm_bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
                    if (itemBundle == null) {
                        DLog.e(mTAG, "PlayActionWorker", "itemBundle is null,return");
                        return;
                    }
                    boolean forceRedirect = false;
                    String webPlayMode = itemBundle.getString("BUNDLE_STRING_WEB_PLAY_MODE");
                    // The caller can ask for redirect mode itself; the device check below can only
                    // add it, never clear it.
                    if (webPlayMode != null && webPlayMode.equals("REDIRECT")) {
                        forceRedirect = true;
                    }

                    Uri itemUrl = (Uri) itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                    DLog.d(mTAG, "PlayActionWorker", "itemUrl is " + itemUrl);

                    boolean https = false;
                    if (itemUrl != null && "https".equals(itemUrl.getScheme())) {
                        https = true;
                    }

                    // The starting position comes either in a ContentInfo or as a plain long.
                    ContentInfo ci = (ContentInfo) cvm_bundle
                            .getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
                    // Start position arrives in milliseconds; Bundle.getLong yields 0 when the key
                    // is missing.
                    long startTime = 0;
                    if (ci != null) {
                        startTime = ci.getStartingPosition();
                    } else {
                        startTime = cvm_bundle.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
                    }

                    Metadata metadata = getMetadata(itemBundle);
                    AlbumDetails albumDetails = getAlbumDetails(itemBundle);
                    long starttime_sec = 0;
                    // Converted to whole seconds for the renderer, e.g. 90500 ms becomes 90; zero
                    // or negative values stay 0.
                    if (startTime > 0) {
                        starttime_sec = startTime / 1000;
                    }
                    // The AV player path passes false for fgetSubtitle and the image viewer path
                    // true; any other action ID plays with redirect off and ignores the device
                    // rule.
                    if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_URI")) {
                        // Check forceDirect
                        boolean forceDirect = false;
                        forceDirect = isOnlyDirectlyMode(dmrUDN, 4, https);

                        if (forceDirect) {
                            forceRedirect = true;
                        }
                        DLog.d(mTAG, "PlayActionWorker",
                                "ACTION_AV_PLAYER_PLAY_URI : isRedirect = " + forceRedirect);
                        play(dmrUDN, itemBundle, ci, starttime_sec, metadata, false, forceRedirect,
                                albumDetails);

                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_URI")) {
                        // Check forceDirect
                        boolean forceDirect = false;
                        forceDirect = isOnlyDirectlyMode(dmrUDN, 1, https);

                        if (forceDirect) {
                            forceRedirect = true;
                        }
                        DLog.d(mTAG, "PlayActionWorker",
                                "ACTION_IMAGE_VIEWER_SHOW_URI : isRedirect = " + forceRedirect);
                        play(dmrUDN, itemBundle, ci, starttime_sec, metadata, true, forceRedirect,
                                albumDetails);
                    } else {
                        play(dmrUDN, itemBundle, ci, starttime_sec, metadata, true, false,
                                albumDetails);
                    }
                }
            });
        }

        /**
         * Sends Stop and waits up to 30 seconds for its answer. It returns false if the stop call
         * itself fails, on timeout, or on a nonzero error code. play calls it before each play
         * attempt and goes on whatever it returns.
         */
        private boolean requestSyncStop(String dUDN) {
            RequestID mRequestID = new RequestID();
            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setActionName("Stop");
            // When the call fails, no request id is registered, so no monitor is left behind in
            // the map.
            if (mrcpWrapper.stop(dUDN, mRequestID) != 0) {
                return false;
            }
            Integer requestId = mRequestID.requestID;
            requestAddAVSListener(requestId);
            actionMonitorMap.put(requestId, monitor);
            boolean bResponse = monitor.waitResponse(30000);
            // The entry is removed even on timeout, so a late response finds no monitor and is
            // dropped in onAVTControlResponse.
            actionMonitorMap.remove(requestId);
            if (bResponse && monitor.getErrorCode() == 0) {
                return true;
            }
            return false;
        }

        /**
         * In general, we need some extra meta data for playing web content
         * for example title, format, subtitle and etc.
         * if those data are not there, we create some default metadata for them.
         */
        private Metadata getMetadata(Bundle itemBundle) {
            // Metadata is built only when a MIME type is present; otherwise null is passed to the
            // wrapper.
            Metadata metadata = null;

            if (itemBundle != null) {
                String mimetype = itemBundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
                if (mimetype != null) {
                    String subtitle = itemBundle.getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH");
                    subtitle = getAbsFilepath(subtitle);
                    String title = itemBundle.getString("BUNDLE_STRING_ITEM_TITLE");
                    if (title == null) {
                        // if there is no title as a extra data, we just name
                        // the title
                        // as base on their mime-type
                        if (mimetype.toLowerCase().contains("audio")) {
                            title = "Audio";
                        } else if (mimetype.toLowerCase().contains("video")) {
                            title = "Video";
                        } else if (mimetype.toLowerCase().contains("image")) {
                            title = "Image";
                        } else {
                            title = "Unknow";
                        }
                    }

                    if (subtitle == null) {
                        subtitle = "";
                    }
                    metadata = new Metadata(title, mimetype, subtitle, null);
                }
            }
            return metadata;
        }

        /**
         * Expects a non-null item bundle, which work has already checked. Missing string keys stay
         * null; missing longs read as 0 and become empty strings.
         */
        private AlbumDetails getAlbumDetails(Bundle itemBundle) {
            String artist = itemBundle.getString("BUNDLE_STRING_ITEM_ARTIST");
            String album = itemBundle.getString("BUNDLE_STRING_ITEM_ALBUM_TITLE");
            String genre = itemBundle.getString("BUNDLE_STRING_ITEM_GENRE");
            long lastModifyDate = itemBundle.getLong("BUNDLE_DATE_ITEM_DATE");
            long duration = itemBundle.getLong("BUNDLE_LONG_ITEM_DURATION");

            String date = "";
            String durationStr = "";

            if (duration > 0) {
                // Duration is passed as the raw number, e.g. 245000 becomes "245000", with no unit
                // conversion.
                durationStr = String.valueOf(duration);
            }

            if (lastModifyDate > 0) {
                // Epoch milliseconds are formatted as a local date such as "2020-01-31" using the
                // device's default time zone.
                date = (String) DateFormat.format("yyyy-MM-dd", lastModifyDate);
            }

            return new AlbumDetails(artist, genre, album, date, durationStr);
        }

        /**
         * Builds the same reply shape as a completed play, minus the URI list, echoing the item
         * and either the ContentInfo or the start value as play received it (seconds when called
         * from work).
         */
        private void responsePlayFail(Bundle itemBundle, ContentInfo ci, long startTime,
                String errorStr) {
            Bundle b = new Bundle();
            b.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
            b.putString("BUNDLE_ENUM_ERROR", errorStr);

            if (ci != null) {
                b.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
            } else {
                b.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startTime);
            }
            response(b);
        }

        /*
         * In DMR mode, we just passing the metadata and uri of media content to
         * our renderer , don't need to convert it as a local file
         * And also, we need to create some extra metadata as supporting the
         * player of renderer. for example, presentaiton title, sub title
         */
        public void play(String dUDN, Bundle itemBundle, ContentInfo ci, long startTime,
                Metadata metadata, boolean fgetSubtitle, boolean isDirectly, AlbumDetails details) {
            String mContentUri = null;
            int mRequestID = 0;
            // The per-device lock serializes every play on one renderer, so a second request waits
            // until the first gets its reply; the finally block releases it on every return path.
            ReentrantLock lock = getDeviceLocker(dUDN);
            lock.lock();
            try {
                DeviceSubscriber subscriber = DeviceSubscriber.getInstance();
                // Subscribes to the renderer's events before any control call.
                subscriber.subscribe(dUDN);

                if (itemBundle != null) {
                    Uri uri = itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                    if (uri != null) {
                        mContentUri = uri.toString();
                    }
                }

                // Only remote URIs go on. A null URI or one starting with "content:", "file:" or
                // "/" is refused with INVALID_ARGUMENT before the renderer is touched.
                if (mContentUri == null
                        || (mContentUri != null && (mContentUri.startsWith("content:")
                                || mContentUri.startsWith("file:") || mContentUri.startsWith("/")))) {
                    DLog.w(mTAG, "play", "[ASInstantPlayPlayFile] Contents type is wrong!! ");
                    responsePlayFail(itemBundle, ci, startTime,
                            ERROR.INVALID_ARGUMENT.enumToString());
                    return;
                }

                // The renderer is stopped first so the new play does not collide with current
                // playback; a failed stop does not block the play.
                requestSyncStop(dUDN);

                ActionResponseMonitor monitor = new ActionResponseMonitor();
                monitor.setActionName("Play");
                monitor.setDeviceUdn(dUDN);
                Bundle bundle = new Bundle();
                RequestID playrequest = new RequestID();

                String uri;
                int local_result = 0;
                // Redirect mode hands the original URI to the renderer and gets the request id
                // through playrequest. Relay mode returns both the request id and the URI the
                // renderer will actually fetch through the bundle, and that URI goes into the
                // reply.
                if (isDirectly) {
                    local_result = mrcpWrapper.playWebContent(dUDN, mContentUri, metadata,
                            startTime, playrequest, details);
                    mRequestID = playrequest.requestID;
                    uri = mContentUri;
                    DLog.d(mTAG, "play", "Play web content in redirect mode, playing uri: " + uri);
                } else {
                    local_result = mrcpWrapper.playRelayContent(dUDN, mContentUri, metadata,
                            startTime, bundle, details);
                    mRequestID = bundle.getInt("BUNDLE_INT_REQUEST_ID");
                    uri = bundle.getString("BUNDLE_STRING_PLAYING_URI");
                    DLog.d(mTAG, "play", "Play web content in relay mode, playing uri: " + uri);
                }

                // A nonzero return means the request never went out, so there is no response to
                // wait for and the failure is reported at once.
                if (local_result != 0) {
                    DLog.e(mTAG, "play", "Play web content in error, uri = " + uri);
                    responsePlayFail(itemBundle, ci, startTime, ERROR.FAIL.enumToString());
                    return;
                }

                // The monitor is registered only after the call returns, because the request id is
                // known only then.
                requestAddAVSListener(mRequestID);
                actionMonitorMap.put(mRequestID, monitor);

                // Waits up to 60 seconds; false means no matching response arrived in time.
                boolean bResponse = monitor.waitResponse(60000); // 1 minute
                                                                 // timeout
                actionMonitorMap.remove(mRequestID);
                // Buffering-state polling starts after the wait whether or not the play succeeded.
                DeviceStateHandler.getInstance(mServiceManager).startBufferingStatePolling(dUDN);

                ERROR result = ERROR.FAIL;
                int PlayErrorCode = monitor.getErrorCode();

                // Either a timeout or a response marked wrong leads here; the error code read
                // above decides if one retry is made.
                if (bResponse == false || monitor.hasWrongResponse()) {
                    DLog.w(mTAG, "play", "mRequestID :" + playrequest + "Play has wrong response");
                    result = ERROR.FAIL;

                    // On error 705 stop the renderer and retry the play once
                    if (PlayErrorCode == 705) {
                        DLog.w(mTAG, "play", "got setavt error: " + PlayErrorCode + " try to stop dmr");

                        ActionResponseMonitor retryMonitor = new ActionResponseMonitor();
                        retryMonitor.setActionName("Play");
                        retryMonitor.setDeviceUdn(dUDN);

                        requestSyncStop(dUDN);

                        if (isDirectly) {
                            mrcpWrapper.playWebContent(dUDN, mContentUri, metadata, startTime,
                                    playrequest, details);
                            mRequestID = playrequest.requestID;
                            uri = mContentUri;
                            DLog.d(mTAG, "play", "Play web content in redirect mode, playing uri: "
                                    + uri);
                        } else {
                            mrcpWrapper.playRelayContent(dUDN, mContentUri, metadata, startTime,
                                    bundle, details);
                            mRequestID = bundle.getInt("BUNDLE_INT_REQUEST_ID");
                            uri = bundle.getString("BUNDLE_STRING_PLAYING_URI");
                            DLog.d(mTAG, "play", "Play web content in relay mode, playing uri: "
                                    + uri);
                        }
                        requestAddAVSListener(mRequestID);
                        actionMonitorMap.put(mRequestID, retryMonitor);

                        retryMonitor.waitResponse(60000);
                        actionMonitorMap.remove(mRequestID);
                        DeviceStateHandler.getInstance(mServiceManager).startBufferingStatePolling(
                                dUDN);

                        PlayErrorCode = retryMonitor.getErrorCode();
                    }
                    // The final code, from the first attempt or from the retry, is mapped to an
                    // ERROR value; a timed-out retry reports whatever code its monitor holds.
                    result = convertErrorCode(PlayErrorCode);
                } else {
                    DLog.d(mTAG, "play", "isdirectly : " + isDirectly + "after response,RequestID :"
                            + playrequest.requestID + ":PlayErrorCode: " + PlayErrorCode);
                    result = ERROR.SUCCESS;
                }

                // The reply echoes the original item, the outcome, the playing URI and either the
                // ContentInfo or the start value, matching responsePlayFail except for the URI
                // list.
                Bundle b = new Bundle();
                b.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                b.putString("BUNDLE_ENUM_ERROR", result.enumToString());
                putResourceUriListToBundle(b, uri);

                if (ci != null) {
                    b.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
                } else {
                    b.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startTime);
                }
                response(b);
                // Marked after the reply is sent, while the device lock is still held.
                monitor.setNotified(true);
            } finally {
                lock.unlock();
            }
        }
    }
}
