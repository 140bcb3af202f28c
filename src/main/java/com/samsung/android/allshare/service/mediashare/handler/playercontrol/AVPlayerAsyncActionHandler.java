/*
 * Carries out media-renderer control requests. Each incoming CVMessage is run on the shared
 * executor and dispatched by its action ID to a routine. That routine issues a native MRCPWrapper
 * call, registers an ActionResponseMonitor in actionMonitorMap under the returned request ID,
 * blocks until the monitor is notified or times out, and sends a result Bundle through response().
 * The MRCP listener callbacks look up that monitor by request ID and wake the waiting thread. The
 * play routines hold a per-renderer lock, stop playback that is not already stopped, and retry
 * once when the renderer replies with an error. An item accepted by SetNextAVTransportURI is
 * remembered per renderer in mPreparedItemMap, so a later play request for the same item is sent
 * as Next instead; renderer state events are fanned out to subscribers through EventNotifier
 * tasks.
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
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceNotifyStatus;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.Metadata;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.PlayerState;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.RCSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.WHAResponse;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.BundleCreator;
import com.samsung.android.allshare.service.mediashare.handler.DeviceStateHandler;
import com.samsung.android.allshare.service.mediashare.handler.server.SyncBrowseHandler;
import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;
import com.samsung.android.allshare.service.mediashare.helper.ContentsHelper;
import com.samsung.android.allshare.service.mediashare.helper.DeviceSubscriber;
import com.samsung.android.allshare.service.mediashare.helper.ResourceUriHelper;
import com.samsung.android.allshare.service.mediashare.utility.HttpMimeUtils;
import com.samsung.android.allshare.service.mediashare.utility.TimeUtil;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance serves every renderer. The state of each request lives in a monitor keyed by
 * request ID, not in fields of this class, so any number of requests can wait on the executor at
 * the same time.
 */
public class AVPlayerAsyncActionHandler extends AsyncActionHandler implements
        MRCPWrapper.IMRCPAVSControlListener, MRCPWrapper.IMRCPRCSControlListener,
        MRCPWrapper.IMRCPEventNotifyListener, MRCPWrapper.IMRCPErrorNotifyListener,
        MRCPWrapper.IMRCPDeviceNotifyListener, MRCPWrapper.IMRCPWHAControlListener {

    /**
     * Shared singleton wrapper. Every native call and every listener registration in this class
     * goes through it.
     */
    private static MRCPWrapper mrcpWrapper = MRCPWrapper.getInstance();
    /**
     * Maps a renderer UDN to the item bundle that a successful SetNextAVTransportURI accepted.
     * Each play action reads and removes the entry for its UDN whether or not it matches the
     * requested item, so a prepared item is consumed at most once. The map is a static,
     * unsynchronized HashMap that is reached from executor threads.
     */
    private static HashMap<String, Bundle> mPreparedItemMap = new HashMap<String, Bundle>();

    /**
     * Title sent to the renderer when the caller and the media store give none.
     */
    private static final String AVPLAYER_STR_LOCALCONTENT = "local content";
    /**
     * Attribute name looked up in an item node's attributes to fill the album-art path passed to
     * the renderer.
     */
    private static final String AVPLAYER_STR_UPNP_ALBUMART = "upnp:albumart";
    /**
     * Numeric transport states found in PlayerState.state and AVSResponse.state.
     * requestPlayerState maps 0 to 3 to AVPlayerState values and anything else to UNKNOWN; the
     * play routines compare against STOPPED (0) to decide whether to stop first.
     */
    private static final int AVPLAYER_STATE_STOPPED = 0;
    private static final int AVPLAYER_STATE_BUFFERING = 1;
    private static final int AVPLAYER_STATE_PLAYING = 2;
    private static final int AVPLAYER_STATE_PAUSED = 3;
    private static final int AVPLAYER_STATE_UNKNOWN = 4;

    /**
     * Result codes from playLocalContent and playLocalContentEx that requestPlayLocalContent turns
     * into distinct errors: 9000 becomes INVALID_ARGUMENT, 9001 becomes SERVICE_NOT_CONNECTED, and
     * 9004 becomes FEATURE_NOT_SUPPORTED.
     */
    public static final int AS_MRCP_INVALID_PARAM = 9000;
    public static final int AS_MRCP_PLAYER_NOT_FOUND = 9001;
    public static final int AS_MRCP_METADATA_CREATION_FAILED = 9004;

    public AVPlayerAsyncActionHandler(ServiceManager manager) {
        super(manager);
    }

    @Override
    protected void defineHandler() {
        // Each string registered here must also match a branch of the worker's dispatch chain
        // exactly, or the message only logs "invalid action". Two IDs (PREPARE and
        // SKIP_DYNAMIC_BUFFERING) have no package prefix and are compared exactly as written.
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_STOP");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_SEEK");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PAUSE");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_RESUME");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_VOLUME");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_MUTE");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_VOLUME");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MUTE");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_PLAY_POSITION");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MEDIA_INFO");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_PLAYER_STATE");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_URI");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH");

        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA");

        setActionID("ACTION_AV_PLAYER_PREPARE");

        setActionID("ACTION_AV_PLAYER_SKIP_DYNAMIC_BUFFERING");

        setActionID("com.sec.android.allshare.action.ACTION_WHA_GET_DEVICE_STATUS_INFO");

        setActionID("com.sec.android.allshare.action.ACTION_WHA_CREATE_PARTY");

        setActionID("com.sec.android.allshare.action.ACTION_WHA_JOIN_PARTY");

        setActionID("com.sec.android.allshare.action.ACTION_WHA_LEAVE_PARTY");

    }

    @Override
    protected void initHandler() {
        // The WHA control listener is not added here. requestAddWhaListener registers it per
        // request ID before each WHA wait.
        mrcpWrapper.addMRCPAVTControlListener(this);
        mrcpWrapper.addMRCPRCSControlListener(this);
        mrcpWrapper.addMRCPEventNotifyListener(this);
        mrcpWrapper.addMRCPDeviceNotifyListener(this);
        mrcpWrapper.addMRCPErrorNotifyListener(this);
    }

    @Override
    protected void finiHandler() {
        // Removes the same five registrations that initHandler made, in the same order.
        mrcpWrapper.removeMRCPAVTControlListener(this);
        mrcpWrapper.removeMRCPRCSControlListener(this);
        mrcpWrapper.removeMRCPEventNotifyListener(this);
        mrcpWrapper.removeMRCPDeviceNotifyListener(this);
        mrcpWrapper.removeMRCPErrorNotifyListener(this);
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new AVPlayerActionWorker();
    }

    @Override
    protected void cancelRequest(long req_id) {
        // Only logs. A request already in flight keeps waiting until its monitor is notified or
        // its timeout passes.
        DLog.e(mTAG, "cancelRequest", "no operation for req_id[" + req_id + "]");
    }

    /**
     * work() hands each message to the executor, so the caller is not blocked by the waits of 30
     * or 60 seconds that every action performs.
     */
    private class AVPlayerActionWorker extends ActionWorker {
        @Override
        public void work(final CVMessage cvm) {

            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A null message, action ID or bundle ends the task with only a log line, and
                    // no response is sent.
                    if (cvm == null) {
                        DLog.e(mTAG, "AVPlayerActionWorker", "cvm is null");
                        return;
                    }

                    Bundle bundle = cvm.getBundle();

                    final String actionID = cvm.getActionID();

                    if (actionID == null || bundle == null) {
                        DLog.e(mTAG, "AVPlayerActionWorker", "bundle/action id is null");
                        return;
                    }

                    // Set before any getParcelable call, so the bundle can unmarshal ContentInfo
                    // and the nested item bundle with the service's class loader.
                    bundle.setClassLoader(ServiceManager.class.getClassLoader());
                    final String udn = bundle.getString("BUNDLE_STRING_ID");
                    final Bundle itemBundle = bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
                    String title = bundle.getString("BUNDLE_STRING_TITLE");
                    ContentInfo ci = bundle.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
                    long startingPosition;

                    // The starting position comes from ContentInfo when one is supplied, otherwise
                    // from the long key. Bundle.getLong returns 0 when the key is absent, so with
                    // neither present playback starts at 0.
                    if (ci != null) {
                        startingPosition = ci.getStartingPosition();
                    } else {
                        startingPosition = bundle.getLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION");
                    }
                    // These fields are read for every action. Absent keys give 0 or false, which
                    // is harmless because only Seek, SetVolume and SetMute use them.
                    long position = bundle.getLong("BUNDLE_LONG_POSITION");
                    int volume = bundle.getInt("BUNDLE_INT_VOLUME");
                    boolean isMute = bundle.getBoolean("BUNDLE_BOOLEAN_MUTE");

                    // GetPlayPosition requests are kept out of the info log. requestAVControl
                    // likewise skips its debug line for them.
                    if (!actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_PLAY_POSITION")) {
                        DLog.i(mTAG, "AVPlayerActionWorker", "actionID = " + actionID);
                    }

                    if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY")) {
                        // With no item bundle the play action does nothing and sends no response.
                        if (itemBundle != null) {
                            DeviceSubscriber.getInstance().subscribe(udn);

                            String objectID = itemBundle.getString("BUNDLE_STRING_OBJECT_ID");
                            String serverUdn = itemBundle.getString("BUNDLE_STRING_ID");

                            // The prepared entry is taken and cleared before the comparison, so a
                            // stale prepared item cannot be matched by a later request.
                            Bundle sItemBundle = mPreparedItemMap.get(udn);
                            mPreparedItemMap.remove(udn);

                            // The object ID is compared with the prepared bundle's object ID. When
                            // they are equal the renderer already holds this item as its next URI,
                            // so only Next is sent and the browse and full play are skipped.
                            if (canRequestNext(udn, sItemBundle, objectID, false)) {
                                requestNextPlay(sItemBundle, udn);
                            } else {
                                // The server device is looked up only for its display name, which
                                // is passed to play. The name stays empty when the server is not
                                // in the device list.
                                Device deviceItem = DeviceListManagerWrapper.getInstance().getDevice(Device.TYPE_PROVIDER, serverUdn);

                                String deviceName = "";
                                if (deviceItem != null) {
                                    deviceName = deviceItem.name;
                                }

                                // A synchronous browse fetches the full metadata for the object.
                                // The handler is discarded right after a single use.
                                SyncBrowseHandler browseHandler = new SyncBrowseHandler();
                                AllShareObject contentItem = browseHandler.browseMetadata(serverUdn, objectID);
                                browseHandler.discard();

                                if (contentItem != null) {

                                    AllShareResource resource = null;
                                    // Picks the first resource whose protocolInfo lacks
                                    // "DLNA.ORG_CI=1", falling back to the first resource when all
                                    // of them carry it. For example, with resources [CI=1, CI=0]
                                    // the second is chosen, and with [CI=1, CI=1] the first is
                                    // chosen.
                                    if (contentItem.resources != null && contentItem.resources.size() > 0) {
                                        // prefer a resource without the DLNA conversion indicator
                                        for (AllShareResource res : contentItem.resources) {
                                            boolean bOptionalCI = res.protocolInfo != null
                                                    && res.protocolInfo.contains("DLNA.ORG_CI=1");
                                            if (!bOptionalCI) {
                                                resource = res;
                                                break;
                                            }
                                        }

                                        if (resource == null) {
                                            resource = contentItem.resources.get(0);
                                        }
                                    }

                                    // An item with a null or empty resource list is reported as
                                    // ITEM_NOT_EXIST with an empty Uri, and the renderer is not
                                    // contacted.
                                    if (resource == null) {
                                        responsePlayFail(itemBundle, Uri.EMPTY, ci, startingPosition,
                                                ERROR.ITEM_NOT_EXIST);
                                    } else {
                                        // A resource marked UNSUPPORTED_PROFILE is refused with
                                        // INVALID_OBJECT before any renderer call.
                                        if (resource.protocolInfo != null
                                                && resource.protocolInfo.contains("UNSUPPORTED_PROFILE")) {
                                            DLog.w(mTAG, "AVPlayerActionWorker",
                                                    "protocolInfo is contained 'UNSUPPORTED_PROFILE' TAG");
                                            responsePlayFail(itemBundle, Uri.EMPTY, ci, startingPosition,
                                                    ERROR.INVALID_OBJECT);
                                        } else {
                                            // The chosen resource URI fills the filepath
                                            // parameter, which playMediaServerItem only logs. The
                                            // renderer is given the whole contentItem.
                                            playMediaServerItem(itemBundle, contentItem, udn, ci, startingPosition,
                                                    resource.URI, deviceName);
                                        }
                                    }
                                } else {
                                    // The browse returned nothing for this server and object ID.
                                    responsePlayFail(itemBundle, Uri.EMPTY, ci, startingPosition, ERROR.ITEM_NOT_EXIST);

                                }

                            }
                        }

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_STOP")) {
                        // All transport actions share requestAVControl. The position argument
                        // matters only for Seek, where it arrives in milliseconds.
                        requestAVControl("Stop", udn, 0);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_SEEK")) {
                        requestAVControl("Seek", udn, position);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_PAUSE")) {
                        requestAVControl("Pause", udn, 0);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_RESUME")) {
                        requestAVControl("Resume", udn, 0);

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_VOLUME")) {
                        // Both the mute flag and the volume are passed for every rendering-control
                        // action. Each action reads only the one it needs.
                        requestRCSControl("SetVolume", udn, isMute, volume);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_MUTE")) {
                        requestRCSControl("SetMute", udn, isMute, volume);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_PLAY_POSITION")) {
                        requestAVControl("GetPlayPosition", udn, 0);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_VOLUME")) {
                        requestRCSControl("GetVolume", udn, isMute, volume);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MUTE")) {
                        requestRCSControl("GetMute", udn, isMute, volume);

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_URI")) {

                        if (itemBundle != null) {
                            // Plays a local item given by a content Uri. Like the media-server
                            // play, it needs the item bundle and otherwise sends no response.
                            DeviceSubscriber.getInstance().subscribe(udn);

                            Uri uri = itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");

                            Bundle sItemBundle = mPreparedItemMap.get(udn);
                            mPreparedItemMap.remove(udn);

                            // The prepared match here is by Uri equality with the prepared
                            // bundle's BUNDLE_PARCELABLE_ITEM_URI.
                            if (canRequestNext(udn, sItemBundle, uri)) {
                                requestNextPlay(sItemBundle, udn);
                            } else {
                                // Title and MIME type come from the content provider and may be
                                // null. parseUriFilePath returns null when the provider has no
                                // _data row, and requestPlayLocalContent then fails with
                                // INVALID_ARGUMENT.
                                Metadata metadata = getMetadata(uri);
                                requestPlayLocalContent(itemBundle, parseUriFilePath(uri), udn, metadata.title,
                                        metadata.mimeType, ci, startingPosition, uri);
                            }
                        }

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH")) {
                        // Plays a local file path. The prepared match compares the path string
                        // with the prepared BUNDLE_STRING_FILEPATH.
                        DeviceSubscriber.getInstance().subscribe(udn);

                        String filePath = itemBundle.getString("BUNDLE_STRING_FILEPATH");

                        Bundle sItemBundle = mPreparedItemMap.get(udn);
                        mPreparedItemMap.remove(udn);

                        if (canRequestNext(udn, sItemBundle, filePath, true)) {
                            requestNextPlay(sItemBundle, udn);
                        } else {
                            // The path is mapped to a media-store Uri only to read its title and
                            // MIME type. When no Uri is found, getMetadata returns a Metadata with
                            // no title or type set.
                            Uri uri = ContentsHelper.queryContentUri(ServiceManager.getContext(), filePath, null);
                            Metadata metadata = getMetadata(uri);

                            requestPlayLocalContent(itemBundle, filePath, udn, metadata.title, metadata.mimeType, ci,
                                    startingPosition, uri);
                        }

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA")) {
                        // Same as the file-path action, but the caller supplies the title and MIME
                        // type. It passes a null Uri, so requestPlayLocalContent looks the Uri up
                        // itself.
                        DeviceSubscriber.getInstance().subscribe(udn);

                        String filePath = itemBundle.getString("BUNDLE_STRING_FILEPATH");

                        Bundle sItemBundle = mPreparedItemMap.get(udn);
                        mPreparedItemMap.remove(udn);

                        if (canRequestNext(udn, sItemBundle, filePath, true)) {
                            requestNextPlay(sItemBundle, udn);
                        } else {
                            String mimeType = itemBundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
                            requestPlayLocalContent(itemBundle, filePath, udn, title, mimeType, ci, startingPosition,
                                    null);
                        }

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MEDIA_INFO")) {
                        requestAVControl("GetMediaInfo", udn, 0);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_PLAYER_STATE")) {
                        // Player state is fetched through GetTransportInfo rather than the shared
                        // transport routine, because it maps a state code instead of filling
                        // position fields.
                        requestPlayerState(udn);

                    } else if (actionID.equals("ACTION_AV_PLAYER_PREPARE")) {

                        // Prepares the next item on the renderer. On success, mPreparedItemMap is
                        // filled for the next play action to consume.
                        requestsetNextTranportUri(udn, itemBundle);

                    } else if (actionID.equals("ACTION_AV_PLAYER_SKIP_DYNAMIC_BUFFERING")) {

                        requestSkipDynamicBuffering(udn);

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_WHA_GET_DEVICE_STATUS_INFO")) {
                        // WHA actions share requestWhaControl. Only JoinParty carries a party ID,
                        // which is read from its own bundle key.
                        requestWhaControl("GetDeviceStatusInfo", udn, null);

                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_WHA_CREATE_PARTY")) {
                        requestWhaControl("CreateParty", udn, null);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_WHA_JOIN_PARTY")) {
                        String partyID = bundle.getString("BUNDLE_STRING_WHA_REQUEST_PARTY_ID");
                        requestWhaControl("JoinParty", udn, partyID);
                    } else if (actionID.equals("com.sec.android.allshare.action.ACTION_WHA_LEAVE_PARTY")) {
                        requestWhaControl("LeaveParty", udn, null);

                    } else {
                        // An unrecognized action is only logged, and no response is sent.
                        DLog.w(mTAG, "AVPlayerActionWorker", " invalid action = " + actionID);
                    }

                }

                // Sends GetTransportInfo and waits up to 30 seconds. A nonzero native result is
                // only logged; the monitor is still registered and waited on, and the outcome
                // rests on the monitor's error code alone.
                private void requestPlayerState(String udn) {

                    RequestID requestID = new RequestID();
                    ActionResponseMonitor monitor = new ActionResponseMonitor();
                    monitor.setActionName("GetTransportInfo");

                    int result;
                    result = mrcpWrapper.getTrnasportInfo(udn, requestID);

                    if (result != 0) {
                        DLog.e(mTAG, "requestPlayerState", "invoke native function failed!");
                    }

                    // The per-request listener is added before the monitor is put in the map. A
                    // reply that arrives after the wait finds no monitor in the map and is dropped
                    // by the callbacks' null check.
                    requestAddAVSListener(requestID.requestID);

                    int key = requestID.requestID;

                    actionMonitorMap.put(key, monitor);

                    // 30 * 1000 gives a 30000 ms limit on the wait.
                    monitor.waitResponse((long) 30 * 1000);

                    // Removed after the wait, whatever its outcome, so a late reply cannot update
                    // a monitor nobody reads.
                    actionMonitorMap.remove(key);

                    AVSResponse response = (AVSResponse) monitor.getResponse();

                    Bundle bundle = new Bundle();

                    // On error code 0 the numeric state from the reply is mapped. For example,
                    // state 3 gives PAUSED, and 7 falls to the default and gives UNKNOWN.
                    if (monitor.getErrorCode() == 0) {

                        AVPlayer.AVPlayerState playerState = AVPlayer.AVPlayerState.UNKNOWN;

                        switch (response.state) {
                        case AVPLAYER_STATE_STOPPED:
                            playerState = AVPlayer.AVPlayerState.STOPPED;
                            break;
                        case AVPLAYER_STATE_BUFFERING:
                            playerState = AVPlayer.AVPlayerState.BUFFERING;
                            break;
                        case AVPLAYER_STATE_PLAYING:
                            playerState = AVPlayer.AVPlayerState.PLAYING;
                            break;
                        case AVPLAYER_STATE_PAUSED:
                            playerState = AVPlayer.AVPlayerState.PAUSED;
                            break;
                        default:
                            playerState = AVPlayer.AVPlayerState.UNKNOWN;
                            break;
                        }

                        DLog.d(mTAG, "requestPlayerState", "requestPlayerState  : " + playerState.enumToString());

                        // Receivers read the state under this exact key as the enum's string form.
                        bundle.putString("BUNDLE_STRING_AV_PLAER_STATE", playerState.enumToString());
                        bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                    } else {

                        DLog.d(mTAG, "requestPlayerState",
                                "monitor error code  : " + monitor.getErrorCode());

                        // Any nonzero monitor error code yields UNKNOWN together with
                        // BAD_RESPONSE.
                        bundle.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.UNKNOWN.enumToString());
                        bundle.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.enumToString());

                    }

                    response(bundle);

                }

                // Queries the content provider and returns the _data column of the first row. It
                // returns null for a null Uri, a missing resolver, a null cursor, a missing column
                // or an empty result, and the cursor is closed in finally in every case.
                private String parseUriFilePath(Uri uri) {
                    String filepath = null;
                    if (uri != null) {
                        ContentResolver cr = ServiceManager.getContext().getContentResolver();
                        if (cr != null) {
                            Cursor cursor = cr.query(uri, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    int dataIndex = cursor.getColumnIndex("_data");
                                    if (dataIndex >= 0 && cursor.moveToFirst()) {
                                        filepath = cursor.getString(dataIndex);
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                    }
                    return filepath;
                }

                // Plays a local file on the renderer. A null path fails at once with
                // INVALID_ARGUMENT. Otherwise, under the device lock, it stops any current
                // playback, normalizes the MIME type, resolves a Uri and an item node, and plays
                // through playLocalContentEx when an item node exists or through playLocalContent
                // otherwise. It then waits, retries once after an error reply, and responds with
                // the item bundle, the error and the playing URI.
                private void requestPlayLocalContent(Bundle itemBundle, String filepath, String dmrUDN, String title,
                                                     String mimeType, ContentInfo ci, long startingPosition, Uri uri) {
                    DLog.d(mTAG, "requestPlayLocalContent", ("filepath[" + filepath + "] uri[" + uri + "]"));
                    if (filepath == null) {
                        responsePlayFail(itemBundle, Uri.EMPTY, ci, startingPosition, ERROR.INVALID_ARGUMENT);
                    } else {
                        Bundle bundle = new Bundle();
                        // The per-renderer lock covers the whole stop, play, wait and retry
                        // sequence, so two plays to one renderer cannot interleave. It is released
                        // in finally.
                        ReentrantLock deviceLocker = getDeviceLocker(dmrUDN);
                        deviceLocker.lock();
                        try {
                            RequestID requestid = new RequestID();
                            PlayerState state = new PlayerState();
                            // Reads the current state. Any value other than STOPPED (0) triggers a
                            // blocking Stop before the new content is sent.
                            mrcpWrapper.getPlayState(dmrUDN, state, requestid);

                            if (state.state != AVPLAYER_STATE_STOPPED) {
                                requestSyncStop(dmrUDN);
                            }

                            int result_local;
                            String absFilePath = filepath;
                            if (filepath.startsWith("file://")) {
                                absFilePath = filepath.substring("file://".length());
                            }

                            // Keeps the caller's MIME type from before normalization; it is
                            // returned in the item bundle. It stays null when the type is null or
                            // not audio, image or video.
                            String originMimeType = null;

                            // Types are sorted with contains, checked in the order audio, image,
                            // video, and only a few aliases are rewritten. For example,
                            // "video/x-matroska" is sent as "video/x-mkv" while originMimeType
                            // keeps "video/x-matroska", and "image/jpg" is sent as "image/jpeg".
                            if (mimeType == null) {
                                // nothing to normalize
                            } else if (mimeType.contains("audio")) {
                                originMimeType = mimeType;
                                if (mimeType.equals("audio/x-wav"))
                                    mimeType = "audio/wav";
                            } else if (mimeType.contains("image")) {
                                originMimeType = mimeType;
                                if (mimeType.equals("image/x-ms-bmp")) {
                                    mimeType = "image/bmp";
                                } else if (mimeType.equals("image/jpg")) {
                                    mimeType = "image/jpeg";
                                }
                            } else if (mimeType.contains("video")) {
                                originMimeType = mimeType;
                                if (mimeType.equals("video/mkv")
                                        || mimeType.equals("video/x-matroska")) {
                                    mimeType = "video/x-mkv";
                                } else if (mimeType.equals("video/flv")) {
                                    mimeType = "video/x-flv";
                                }
                            } else {
                                // An unrecognized type is sent unchanged but is not echoed back as
                                // originMimeType.
                                DLog.w(mTAG, "requestPlayLocalContent", "unknown mimeType = " + mimeType);
                            }

                            // Negative starting positions are clamped to 0. For example, -500
                            // gives 0 and 15000 stays 15000.
                            long position = 0;
                            if (startingPosition > 0) {
                                position = startingPosition;
                            }

                            // Only the path-based actions arrive with a null Uri. Here the lookup
                            // uses the already-normalized MIME type.
                            if (uri == null) {
                                uri = ContentsHelper.queryContentUri(ServiceManager.getContext(), filepath,
                                        mimeType);
                            }

                            ERROR error = ERROR.FAIL;

                            // A null item node, from a null or unresolvable Uri, selects the
                            // path-only play call below.
                            AllShareObject itemNode = ContentsHelper
                                    .convertUriToItemNode(ServiceManager.getContext(), uri);

                            Metadata metadata = new Metadata();
                            metadata.title = (title != null) ? title : AVPLAYER_STR_LOCALCONTENT;

                            String subtitle = getAbsFilepath(itemBundle
                                    .getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH"));

                            if (subtitle == null) {
                                subtitle = "";
                            }
                            metadata.subtitlePath = subtitle;
                            int requestID;
                            String contentUri;

                            // The monitor carries the action name "Play" and the renderer UDN. The
                            // callbacks check the name, and EventNotifier finds monitors by UDN.
                            ActionResponseMonitor actionMonitor = new ActionResponseMonitor();
                            actionMonitor.setActionName("Play");
                            actionMonitor.setDeviceUdn(dmrUDN);
                            // The native call fills this bundle with the request ID and the
                            // playing URI.
                            Bundle result = new Bundle();
                            if (itemNode != null) {
                                DLog.d(mTAG, "requestPlayLocalContent",
                                        ("play local content with itemnode"));
                                metadata.mimeType = mimeType;

                                if (itemNode.attributes != null) {
                                    metadata.album_art_path = BundleCreator.getAttributeByName(itemNode.attributes,
                                            AVPLAYER_STR_UPNP_ALBUMART);
                                }
                                result_local = mrcpWrapper.playLocalContentEx(dmrUDN, absFilePath, metadata,
                                        itemNode, position, result);

                                // The resolved Uri is written back so the receiver learns which
                                // content Uri was played.
                                itemBundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", uri);
                            } else {
                                DLog.d(mTAG, "requestPlayLocalContent",
                                        ("play local content with filepath"));
                                // Without an item node, a missing MIME type is derived from the
                                // path by HttpMimeUtils.
                                metadata.title = (title == null) ? AVPLAYER_STR_LOCALCONTENT : title;
                                metadata.mimeType = (mimeType != null) ? mimeType : HttpMimeUtils
                                        .parseMimeType(absFilePath);
                                result_local = mrcpWrapper.playLocalContent(dmrUDN, absFilePath, metadata, result);

                                itemBundle.putString("BUNDLE_STRING_FILEPATH", filepath);
                            }

                            // getInt returns 0 when the native call did not set a request ID, and
                            // validateReturnValue rejects 0.
                            requestID = result.getInt("BUNDLE_INT_REQUEST_ID");
                            contentUri = result.getString("BUNDLE_STRING_PLAYING_URI");

                            // The specific codes are checked before the generic validation, so
                            // each maps to its own error instead of a plain FAIL.
                            if (result_local == AS_MRCP_METADATA_CREATION_FAILED) {
                                error = ERROR.FEATURE_NOT_SUPPORTED;
                            } else if (result_local == AS_MRCP_INVALID_PARAM) {
                                error = ERROR.INVALID_ARGUMENT;
                            } else if (result_local == AS_MRCP_PLAYER_NOT_FOUND) {
                                error = ERROR.SERVICE_NOT_CONNECTED;
                            } else if (!validateReturnValue(result_local, requestID)) {
                                error = ERROR.FAIL;
                            } else {
                                requestAddAVSListener(requestID);

                                actionMonitorMap.put(requestID, actionMonitor);
                                // Play waits up to 60 seconds. A retry happens only when the wait
                                // returned true and the error code is nonzero; any other outcome
                                // goes straight to convertErrorCode.
                                boolean res = actionMonitor.waitResponse((long) 60 * 1000);
                                actionMonitorMap.remove(requestID);

                                // Buffering-state polling starts after each play attempt, whatever
                                // its outcome.
                                DeviceStateHandler.getInstance(mServiceManager).startBufferingStatePolling(dmrUDN);

                                int ec = actionMonitor.getErrorCode();
                                if (res && ec != 0) {
                                    DLog.d(mTAG, "requestPlayLocalContent", "try again.....");

                                    // The retry uses a fresh monitor, so the first attempt's error
                                    // code and response cannot carry over.
                                    actionMonitor = new ActionResponseMonitor();
                                    actionMonitor.setActionName("Play");
                                    actionMonitor.setDeviceUdn(dmrUDN);

                                    // The renderer is stopped before the retry, inside the same
                                    // lock.
                                    requestSyncStop(dmrUDN);

                                    metadata.mimeType = mimeType;
                                    if (itemNode != null) {
                                        if (itemNode.attributes != null) {
                                            metadata.album_art_path = BundleCreator.getAttributeByName(
                                                    itemNode.attributes, AVPLAYER_STR_UPNP_ALBUMART);
                                        }
                                        result_local = mrcpWrapper.playLocalContentEx(dmrUDN,
                                                absFilePath, metadata, itemNode, position, result);
                                    } else {
                                        result_local = mrcpWrapper.playLocalContent(dmrUDN, absFilePath, metadata, result);
                                    }
                                    // If the retry call fails validation, ec keeps the first
                                    // attempt's error code, and that code decides the response.
                                    int key = result.getInt("BUNDLE_INT_REQUEST_ID");

                                    if (validateReturnValue(result_local, key)) {
                                        requestAddAVSListener(key);
                                        actionMonitorMap.put(key, actionMonitor);
                                        actionMonitor.waitResponse((long) 60 * 1000);
                                        ec = actionMonitor.getErrorCode();
                                        actionMonitorMap.remove(key);
                                    }

                                    DeviceStateHandler.getInstance(mServiceManager).startBufferingStatePolling(
                                            dmrUDN);

                                    // The playing URI is refreshed from the retry's result bundle.
                                    contentUri = result.getString("BUNDLE_STRING_PLAYING_URI");
                                }

                                // convertErrorCode turns the last monitor error code into the
                                // ERROR sent to the caller.
                                error = convertErrorCode(ec);
                            }
                            bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
                            // The item bundle is tagged as local content and carries the MIME type
                            // from before normalization.
                            itemBundle.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY", "LOCAL_CONTENT");
                            itemBundle.putString("BUNDLE_STRING_ITEM_MIMETYPE", originMimeType);
                            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                            // The single playing URI is sent as a one-element server URI list.
                            // When it is null the list is left out and an error is logged.
                            putResourceUriListToBundle(bundle, contentUri);

                            // Whichever form of the starting position came in is echoed back in
                            // the same form.
                            if (ci != null) {
                                bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
                            } else {
                                bundle.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startingPosition);
                            }
                            response(bundle);
                            actionMonitor.setNotified(true);
                        } finally {
                            deviceLocker.unlock();
                        }
                    }
                }

                // Builds a failure response that echoes the item, a Uri, and the starting position
                // or ContentInfo. The play paths use it for failures found before any renderer
                // call.
                private void responsePlayFail(Bundle itemBundle, Uri uri, ContentInfo ci, long startingPosition,
                        ERROR error) {
                    DLog.w(mTAG, "responsePlayFail", error.enumToString());
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
                    bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", uri);
                    bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                    if (ci != null) {
                        bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
                    } else {
                        bundle.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startingPosition);
                    }
                    response(bundle);
                }

                // Preloads each Get action's bundle with a default (mute false, volume 0) and each
                // Set action's bundle with the requested value. The bundle then carries a value
                // even on failure, and successful Get replies overwrite it with the renderer's
                // value.
                private void requestRCSControl(String action, String dmrUDN, boolean isMute, int volume) {

                    RequestID requestID = new RequestID();
                    Bundle bundle = new Bundle();
                    int result = 0;
                    ActionResponseMonitor monitor = new ActionResponseMonitor();

                    if (action.equals("GetMute")) {

                        bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", false);
                        monitor.setActionName("GetMute");
                        result = mrcpWrapper.getMute(dmrUDN, requestID);

                    } else if (action.equals("SetMute")) {

                        bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", isMute);
                        monitor.setActionName("SetMute");
                        result = mrcpWrapper.setMute(dmrUDN, isMute, requestID);

                    } else if (action.equals("GetVolume")) {
                        bundle.putInt("BUNDLE_INT_VOLUME", 0);
                        monitor.setActionName("GetVolume");
                        result = mrcpWrapper.getVolume(dmrUDN, requestID);

                    } else if (action.equals("SetVolume")) {
                        bundle.putInt("BUNDLE_INT_VOLUME", volume);
                        monitor.setActionName("SetVolume");
                        result = mrcpWrapper.setVolume(dmrUDN, volume, requestID);
                    }

                    DLog.d(mTAG, "requestRCSControl", ("complete..action[" + action + "] volume[" + volume
                            + "] isMute[" + isMute + "] to " + dmrUDN + " then result[" + result + "] requestID["
                            + requestID.requestID + "]"));

                    // A nonzero native result or a request ID not above 0 fails at once with FAIL
                    // and no wait.
                    if (!validateReturnValue(result, requestID.requestID)) {

                        bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                        bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                        response(bundle);

                    } else {
                        int key = requestID.requestID;
                        // A per-request listener is registered before the monitor goes into the
                        // map.
                        requestAddRCSListener(key);

                        actionMonitorMap.put(key, monitor);
                        boolean responsed = monitor.waitResponse((long) 30 * 1000);
                        actionMonitorMap.remove(key);

                        int errorCode = monitor.getErrorCode();
                        RCSResponse rcsresponse = (RCSResponse) monitor.getResponse();

                        // On a timeout or a reply for another action name, the error is derived
                        // from the monitor's code through convertErrorCode, and the requested UDN
                        // is echoed.
                        if (!responsed || monitor.hasWrongResponse()) {

                            DLog.w(mTAG, "requestRCSControl", ("mRequestID :" + requestID.requestID + action
                                    + " has wrong response"));

                            ERROR error = convertErrorCode(errorCode);
                            bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                            bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());

                        } else {

                            // On success the UDN is taken from the reply rather than the request,
                            // and only the Get actions copy a value back.
                            if (action.equals("GetMute")) {
                                bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", rcsresponse.isMute);
                            } else if (action.equals("GetVolume")) {
                                bundle.putInt("BUNDLE_INT_VOLUME", rcsresponse.volume);
                            }

                            bundle.putString("BUNDLE_STRING_ID", rcsresponse.dmrUDN);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                        }
                        response(bundle);
                    }
                }

                // Follows the same request, wait and respond pattern as requestRCSControl for the
                // WHA actions. Any failure after the wait is reported as a plain FAIL rather than
                // a converted code. The action is matched against the WHA_* constants, which equal
                // the literals the worker passes.
                private void requestWhaControl(String action, String dmrUDN, String partyID) {

                    RequestID requestID = new RequestID();
                    Bundle bundle = new Bundle();
                    int result = 0;
                    ActionResponseMonitor monitor = new ActionResponseMonitor();

                    if (action.equals(WHA_GET_DEVICE_STATUS_INFO)) {
                        monitor.setActionName("GetDeviceStatusInfo");
                        result = mrcpWrapper.getDeviceStatusInfo(dmrUDN, requestID);

                    } else if (action.equals(WHA_CREATE_PARTY)) {
                        monitor.setActionName("CreateParty");
                        result = mrcpWrapper.createParty(dmrUDN, requestID);
                    } else if (action.equals(WHA_JOIN_PARTY)) {
                        monitor.setActionName("JoinParty");
                        result = mrcpWrapper.joinParty(dmrUDN, partyID, requestID);
                    } else if (action.equals(WHA_LEAVE_PARTY)) {
                        monitor.setActionName("LeaveParty");
                        result = mrcpWrapper.leaveParty(dmrUDN, requestID);
                    }

                    DLog.d(mTAG, "requestWhaControl", ("complete..action[" + action + "] partyID[" + partyID
                            + "] to " + dmrUDN + " then result[" + result + "] requestID[" + requestID.requestID
                            + "]"));

                    if (!validateReturnValue(result, requestID.requestID)) {

                        bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                        bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                        response(bundle);

                    } else {
                        int key = requestID.requestID;
                        // The WHA listener is registered only per request ID here, never in
                        // initHandler.
                        requestAddWhaListener(key);

                        actionMonitorMap.put(key, monitor);
                        boolean responsed = monitor.waitResponse((long) 30 * 1000);
                        actionMonitorMap.remove(key);

                        int errorCode = monitor.getErrorCode();
                        WHAResponse whaResponse = (WHAResponse) monitor.getResponse();

                        if (!responsed || monitor.hasWrongResponse()) {

                            DLog.w(mTAG, "requestWhaControl", "FAIL : " + whaResponse + ", caused by responsed="
                                    + responsed + " || hasWrongResponse=" + monitor.hasWrongResponse());

                            bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());

                        } else {

                            // GetDeviceStatusInfo copies five status fields, and CreateParty
                            // returns the new party ID. JoinParty and LeaveParty report only
                            // success and the UDN.
                            if (action.equals(WHA_GET_DEVICE_STATUS_INFO)) {

                                bundle.putString("BUNDLE_STRING_WHA_FRIENDLY_NAME", whaResponse.friendlyName);
                                bundle.putInt("BUNDLE_STRING_WHA_DEVICE_STATUS", whaResponse.deviceStatus);
                                bundle.putString("BUNDLE_STRING_WHA_PARTY_ID", whaResponse.partyID);
                                bundle.putInt("BUNDLE_STRING_WHA_PLAY_STATE", whaResponse.partyStatus);
                                bundle.putInt("BUNDLE_STRING_WHA_VOLUME", whaResponse.volume);

                            } else if (action.equals(WHA_CREATE_PARTY)) {

                                DLog.w(mTAG, "requestWhaControl", "WHA_PARTY_ID = " + whaResponse.partyID);

                                bundle.putString("BUNDLE_STRING_WHA_PARTY_ID", whaResponse.partyID);
                            }

                            bundle.putString("BUNDLE_STRING_ID", whaResponse.dmrUDN);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                        }
                        response(bundle);
                    }
                }

                // Subscribes to the renderer, issues one transport action, and waits up to 30
                // seconds. Duration and position are preset to -1, so a failed GetMediaInfo or
                // GetPlayPosition still carries -1.
                private void requestAVControl(String action, String dmrUDN, long position) {

                    DeviceSubscriber.getInstance().subscribe(dmrUDN);

                    RequestID requestID = new RequestID();
                    Bundle bundle = new Bundle();
                    int result = 0;
                    ActionResponseMonitor monitor = new ActionResponseMonitor();

                    if (action.equals("GetMediaInfo")) {

                        bundle.putLong("BUNDLE_LONG_DURATION", -1);
                        monitor.setActionName("GetMediaInfo");
                        result = mrcpWrapper.getMediaInfo(dmrUDN, requestID);

                    } else if (action.equals("GetPlayPosition")) {

                        bundle.putLong("BUNDLE_LONG_POSITION", -1);
                        monitor.setActionName("GetPlayPosition");

                        result = mrcpWrapper.getPlayPositionInfo(dmrUDN, requestID);

                    } else if (action.equals("Stop")) {

                        monitor.setActionName("Stop");
                        result = mrcpWrapper.stop(dmrUDN, requestID);

                    } else if (action.equals("Pause")) {
                        monitor.setActionName("Pause");
                        result = mrcpWrapper.pause(dmrUDN, requestID);

                    } else if (action.equals("Resume")) {
                        // Resume is tracked under the action name Play, so its reply is validated
                        // against that name.
                        monitor.setActionName("Play");
                        result = mrcpWrapper.resume(dmrUDN, requestID);

                    } else if (action.equals("Seek")) {

                        monitor.setActionName("Seek");

                        // Seek positions arrive in milliseconds and are sent in whole seconds. For
                        // example, 90500 becomes 90 through integer division.
                        if (0 != position) {
                            position = position / 1000;
                        }
                        bundle.putLong("BUNDLE_LONG_POSITION", position);
                        // The AVTransport service description is read into the same bundle, and
                        // the seek mode is chosen by which string it contains: REL_TIME first,
                        // then ABS_TIME, then TRACK_NR with target 0. If none matches, no seek is
                        // sent and result keeps the description call's return value.
                        result = mrcpWrapper.mrcpGetServiceDescription(dmrUDN, "AVTransport", bundle);
                        String serviceDescription = bundle.getString("BUNDLE_STRING_SERVICE_DESCRIPTION");
                        if (serviceDescription != null && serviceDescription.contains("A_ARG_TYPE_SeekMode")) {
                            if (serviceDescription.contains("REL_TIME")) {
                                result = mrcpWrapper.seek(dmrUDN, "REL_TIME", (int) position, requestID);
                            } else if (serviceDescription.contains("ABS_TIME")) {
                                result = mrcpWrapper.seek(dmrUDN, "ABS_TIME", (int) position, requestID);
                            } else if (serviceDescription.contains("TRACK_NR")) {
                                result = mrcpWrapper.seek(dmrUDN, "TRACK_NR", 0, requestID);
                            }
                        }
                    }

                    // The debug line is skipped for GetPlayPosition, as the info log is in the
                    // worker.
                    if (!action.equals("GetPlayPosition")) {
                        DLog.d(mTAG, "requestAVControl", ("complete..action[" + action + "] position[" + position
                                + "] to " + dmrUDN + " then result[" + result + "] requestID["
                                + requestID.requestID + "]"));
                    }

                    if (!validateReturnValue(result, requestID.requestID)) {

                        bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                        bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                        response(bundle);
                    } else {
                        int key = requestID.requestID;
                        requestAddAVSListener(key);

                        actionMonitorMap.put(key, monitor);
                        boolean responsed = monitor.waitResponse((long) 30 * 1000);
                        actionMonitorMap.remove(key);

                        int errorCode = monitor.getErrorCode();
                        AVSResponse avsresponse = (AVSResponse) monitor.getResponse();

                        // Code 606 is checked before the timeout check and becomes
                        // PERMISSION_NOT_ALLOWED even if the wait reported failure.
                        if (monitor.getErrorCode() == 606) {

                            DLog.w(mTAG, "requestAVControl", "mRequestID :" + requestID.requestID + action
                                    + " return value: 606 (Permission not allowed)");

                            bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.PERMISSION_NOT_ALLOWED.enumToString());

                        } else if(!responsed || monitor.hasWrongResponse()) {

                            DLog.w(mTAG, "requestAVControl",
                                    "mRequestID :" + requestID.requestID + action + " fail");

                            bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());

                        } else {
                            if (action.equals("GetMediaInfo")) {
                                // The renderer's duration string is converted to a long by
                                // TimeUtil.getTimeLong.
                                long duration = TimeUtil.getTimeLong(avsresponse.duration);
                                bundle.putLong("BUNDLE_LONG_DURATION", duration);

                            } else if (action.equals("GetPlayPosition")) {
                                bundle.putLong("BUNDLE_LONG_POSITION", avsresponse.position);

                            } else if (action.equals("Seek")) {
                                // Seek returns the converted position in seconds, not the caller's
                                // milliseconds. For example, a request for 90500 reports 90.
                                bundle.putLong("BUNDLE_LONG_POSITION", position);
                            }

                            bundle.putString("BUNDLE_STRING_ID", avsresponse.dmrUDN);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                        }
                        response(bundle);
                    }
                }

                // Plays a media-server item. Under the device lock it stops current playback,
                // sends play with REL_TIME and the clamped start position, waits up to 60 seconds,
                // and retries once after an error reply. It responds with the item, the error and
                // the content item's server URI list; the filepath parameter is used only in the
                // log.
                private void playMediaServerItem(Bundle itemBundle, AllShareObject contentItem, String dmrUDN,
                                                 ContentInfo ci, long startingPosition, String filepath, String deviceName) {

                    DLog.d(mTAG, "playMediaServerItem", "" + " filepath : " + filepath + " deviceName : "
                            + deviceName);

                    ReentrantLock deviceLocker = getDeviceLocker(dmrUDN);
                    deviceLocker.lock();

                    try {
                        RequestID requestid = new RequestID();
                        PlayerState state = new PlayerState();
                        mrcpWrapper.getPlayState(dmrUDN, state, requestid);

                        if (state.state != AVPLAYER_STATE_STOPPED) {
                            requestSyncStop(dmrUDN);
                        }

                        ERROR error = ERROR.FAIL;

                        long position = 0;
                        if (startingPosition > 0) {
                            position = startingPosition;
                        }

                        ActionResponseMonitor actionResponseMonitor = new ActionResponseMonitor();
                        actionResponseMonitor.setActionName("Play");
                        actionResponseMonitor.setDeviceUdn(dmrUDN);

                        RequestID requestID = new RequestID();

                        int retValue = mrcpWrapper.play(dmrUDN, contentItem, "REL_TIME",
                                position, requestID, deviceName);

                        // A nonzero native result responds with FAIL and returns without waiting.
                        // The finally block still releases the lock.
                        if (retValue != 0) {
                            DLog.d(mTAG, "playMediaServerItem", "play to dmr failed, result = "
                                    + retValue);

                            Bundle bundle = new Bundle();
                            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                            response(bundle);

                            return;
                        }

                        requestAddAVSListener(requestID.requestID);
                        actionMonitorMap.put(requestID.requestID, actionResponseMonitor);
                        boolean res = actionResponseMonitor.waitResponse((long) 60 * 1000);
                        actionMonitorMap.remove(requestID.requestID);

                        DeviceStateHandler.getInstance(mServiceManager).startBufferingStatePolling(dmrUDN);

                        int ec = actionResponseMonitor.getErrorCode();

                        // As in the local path, only a reply that arrived and carries a nonzero
                        // code triggers the single retry.
                        if (res && ec != 0) {
                            DLog.d(mTAG, "playMediaServerItem", "try again.....");

                            actionResponseMonitor = new ActionResponseMonitor();
                            actionResponseMonitor.setActionName("Play");
                            actionResponseMonitor.setDeviceUdn(dmrUDN);

                            // The retry gets its own request ID, so a late reply to the first
                            // attempt cannot reach the new monitor.
                            RequestID retryRequestID = new RequestID();

                            requestSyncStop(dmrUDN);

                            retValue = mrcpWrapper.play(dmrUDN, contentItem, "REL_TIME",
                                    position, retryRequestID, deviceName);

                            if (retValue != 0) {
                                DLog.d(mTAG, "playMediaServerItem", "play to dmr failed, result = "
                                        + retValue);

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                                response(bundle);

                                return;
                            }

                            requestAddAVSListener(retryRequestID.requestID);
                            actionMonitorMap.put(retryRequestID.requestID, actionResponseMonitor);
                            actionResponseMonitor.waitResponse((long) 60 * 1000);
                            actionMonitorMap.remove(retryRequestID.requestID);

                            DeviceStateHandler.getInstance(mServiceManager).startBufferingStatePolling(dmrUDN);

                            ec = actionResponseMonitor.getErrorCode();
                        }

                        // The error code of the last attempt decides the reported error.
                        error = convertErrorCode(ec);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                        bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());

                        if (ci != null) {
                            bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
                        } else {
                            bundle.putLong("BUNDLE_LONG_CONTENT_INFO_STARTINGPOSITION", startingPosition);
                        }
                        // The URI list is built from the content item's resources by
                        // ResourceUriHelper, with the device IP applied.
                        putResourceUriListToBundle(bundle, contentItem);

                        response(bundle);
                        actionResponseMonitor.setNotified(true);
                    } finally {
                        deviceLocker.unlock();
                    }
                }

                // A blocking Stop used by the play routines while they hold the device lock. It
                // waits up to 30 seconds, and its outcome is neither returned nor reported; a
                // nonzero native result is only logged before the wait.
                private void requestSyncStop(String udn) {
                    RequestID requestID = new RequestID();
                    ActionResponseMonitor monitor = new ActionResponseMonitor();

                    monitor.setActionName("Stop");

                    int result_stop;
                    result_stop = mrcpWrapper.stop(udn, requestID);

                    if (result_stop != 0) {
                        DLog.e(mTAG, "requestSyncStop", "Device can`t stop!");
                    }

                    requestAddAVSListener(requestID.requestID);

                    int key = requestID.requestID;

                    actionMonitorMap.put(key, monitor);
                    monitor.waitResponse((long) 30 * 1000);
                    actionMonitorMap.remove(key);
                    DLog.d(mTAG, "requestSyncStop", "Device is stopped!");
                }

                // Queues the next item on the renderer. A renderer without SetNextAVTransportURI
                // support gets a SUCCESS response and nothing is stored, so the next play goes the
                // normal way. It returns false only for missing arguments or a failed browse; both
                // of those send an INVALID_ARGUMENT failure.
                private boolean requestsetNextTranportUri(String dmrUdn, Bundle bundleItem) {

                    boolean isSupport;

                    if (bundleItem != null && dmrUdn != null) {
                        if (isSupportSetNextAVT(dmrUdn) == false) {
                            DLog.w(mTAG, "requestsetNextTranportUri", "Device doesn`t support NextTranport!");

                            Bundle b = new Bundle();
                            b.putParcelable("BUNDLE_PARCELABLE_ITEM", bundleItem);
                            b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                            response(b);

                            isSupport = true;
                        } else {
                            RequestID requestID = new RequestID();

                            ActionResponseMonitor monitor = new ActionResponseMonitor();
                            monitor.setActionName("SetNextAVTransportURI");

                            // The item can be named by a local path, a content Uri or a server
                            // object ID. A Uri takes precedence over the path.
                            String filePath = bundleItem.getString("BUNDLE_STRING_FILEPATH");
                            Uri uri = bundleItem.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                            String objectID = bundleItem.getString("BUNDLE_STRING_OBJECT_ID");

                            Metadata metadata = new Metadata();

                            // With a Uri, both the path and the metadata come from it. Otherwise
                            // the path is mapped to a media-store Uri only to read metadata.
                            if (uri != null) {
                                filePath = getFilePathFromUri(uri);
                                metadata = getMetadata(uri);
                            } else {
                                Uri fileuri = ContentsHelper.queryContentUri(ServiceManager.getContext(), filePath,
                                        null);
                                metadata = getMetadata(fileuri);
                            }
                            // The path is normalized to a plain file path. A null result, for a
                            // server item or an unresolvable Uri, falls to the media-server
                            // branch.
                            filePath = getAbsFilepath(filePath);

                            DLog.d(mTAG, "requestsetNextTranportUri", "setNexTransportUri, (filePath!=null) is "
                                    + (filePath != null));

                            // The local branch uses the subtitle string as given, not normalized,
                            // and fills a missing MIME type from the path and a missing title with
                            // the default.
                            if (filePath != null) {
                                String subtitle = bundleItem.getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH");
                                if (subtitle == null)
                                    subtitle = "";

                                String absFilePath = filePath;
                                if (filePath.startsWith("file://")) {
                                    absFilePath = filePath.substring("file://".length());
                                }

                                if (metadata.mimeType == null) {
                                    String mimeType = HttpMimeUtils.parseMimeType(absFilePath);
                                    metadata.mimeType = mimeType;
                                }

                                metadata.title = (metadata.title != null) ? metadata.title : AVPLAYER_STR_LOCALCONTENT;
                                metadata.subtitlePath = subtitle;

                                // The native result of the set-next calls is not checked. The
                                // outcome comes from the monitor after the wait.
                                mrcpWrapper.setNextLocalTranportUri(dmrUdn, filePath, metadata, subtitle, null,
                                        requestID);
                            } else {
                                String serverUdn = bundleItem.getString("BUNDLE_STRING_ID");
                                SyncBrowseHandler browseHandler = new SyncBrowseHandler();

                                // A server item needs both the server UDN and the object ID.
                                if (serverUdn == null || objectID == null) {
                                    DLog.e(mTAG, "requestsetNextTranportUri",
                                            "setNexTransportUri, serverUdn or objectID is null ");
                                    responsePlayFail(bundleItem, null, null, 0, ERROR.INVALID_ARGUMENT);
                                    return false;
                                }
                                AllShareObject contentItem = browseHandler.browseMetadata(serverUdn, objectID);
                                browseHandler.discard();
                                if (contentItem != null) {
                                    mrcpWrapper.setNextTranportUri(dmrUdn, contentItem, requestID);
                                } else {
                                    responsePlayFail(bundleItem, null, null, 0, ERROR.INVALID_ARGUMENT);
                                    return false;
                                }
                            }

                            int key = requestID.requestID;
                            requestAddAVSListener(key);

                            actionMonitorMap.put(key, monitor);
                            boolean result = monitor.waitResponse((long) 30 * 1000);
                            actionMonitorMap.remove(key);

                            Bundle retBundle = new Bundle();
                            AVSResponse response = (AVSResponse) monitor.getResponse();
                            // On a timeout or a mismatched reply, the error comes from
                            // convertErrorCode, and nothing is stored in mPreparedItemMap.
                            if (result == false || monitor.hasWrongResponse()) {

                                DLog.w(mTAG, "requestsetNextTranportUri", ("mRequestID :" + requestID.requestID
                                        + "SetNextAVTransportURI has wrong response"));

                                ERROR error = convertErrorCode(monitor.getErrorCode());
                                retBundle.putString("BUNDLE_STRING_ID", dmrUdn);
                                retBundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
                            } else {

                                DLog.d(mTAG, "requestsetNextTranportUri", ("after response,RequestID :"
                                        + requestID.requestID + ":SetNextAVTransportURI :ErrorCode: " + monitor
                                        .getErrorCode()));

                                // The bundle is stored only after a successful reply. A later play
                                // action whose path, Uri or object ID matches it turns into Next.
                                mPreparedItemMap.put(dmrUdn, bundleItem);

                                retBundle.putString("BUNDLE_STRING_ID", response.dmrUDN);
                                retBundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                            }
                            response(retBundle);

                            isSupport = true;
                        }
                    } else {
                        // A null renderer UDN or item bundle fails with INVALID_ARGUMENT.
                        responsePlayFail(bundleItem, null, null, 0, ERROR.INVALID_ARGUMENT);
                        isSupport = false;
                    }

                    return isSupport;
                }

                // Sends Next for a renderer that already holds the prepared item, waits up to 30
                // seconds, and responds with the prepared item bundle rather than the one in the
                // play request.
                private void requestNextPlay(Bundle itemBundle, String dmrUdn) {
                    RequestID id = new RequestID();
                    ActionResponseMonitor monitor = new ActionResponseMonitor();
                    monitor.setActionName("Next");

                    mrcpWrapper.nextPlay(dmrUdn, id);

                    DLog.d(mTAG, "requestNextPlay", "Next action");

                    requestAddAVSListener(id.requestID);

                    actionMonitorMap.put(id.requestID, monitor);
                    boolean result = monitor.waitResponse((long) 30 * 1000);
                    actionMonitorMap.remove(id.requestID);

                    Bundle bundle = new Bundle();

                    // On a timeout or a mismatched reply, the error is converted from the
                    // monitor's code; otherwise SUCCESS is sent with the requested UDN.
                    if (result == false || monitor.hasWrongResponse()) {

                        DLog.w(mTAG, "requestNextPlay", ("mRequestID :" + id.requestID
                                + "Next has wrong response"));

                        ERROR error = convertErrorCode(monitor.getErrorCode());
                        bundle.putString("BUNDLE_STRING_ID", dmrUdn);
                        bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
                    } else {

                        DLog.d(mTAG, "requestNextPlay", "mRequestID :" + id.requestID + "Nexterror: "
                                + monitor.getErrorCode());

                        bundle.putString("BUNDLE_STRING_ID", dmrUdn);
                        bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                    }
                    bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                    response(bundle);
                }

                // Sends X_SkipDynamicBuffer. A nonzero native result fails at once. Otherwise it
                // waits up to 30 seconds, and any timeout or mismatched reply is reported as FAIL.
                private void requestSkipDynamicBuffering(String dmrUdn) {
                    RequestID id = new RequestID();
                    Bundle bundle = new Bundle();
                    ActionResponseMonitor monitor = new ActionResponseMonitor();
                    monitor.setActionName("X_SkipDynamicBuffer");

                    int ret = mrcpWrapper.skipDynamicBuffer(dmrUdn, id);

                    if (ret != 0) {
                        bundle.putString("BUNDLE_STRING_ID", dmrUdn);
                        bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                        response(bundle);
                    } else {
                        requestAddAVSListener(id.requestID);
                        actionMonitorMap.put(id.requestID, monitor);
                        boolean result = monitor.waitResponse((long) 30 * 1000);
                        actionMonitorMap.remove(id.requestID);

                        if (result == false || monitor.hasWrongResponse()) {
                            DLog.w(mTAG, "requestSkipDynamicBuffering", ("mRequestID :" + id.requestID
                                    + "skip has wrong response"));

                            bundle.putString("BUNDLE_STRING_ID", dmrUdn);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());

                        } else {
                            DLog.d(mTAG, "requestSkipDynamicBuffering",
                                    ("mRequestID :" + id.requestID + "skiperror: " + monitor
                                            .getErrorCode()));

                            bundle.putString("BUNDLE_STRING_ID", dmrUdn);
                            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                        }
                        response(bundle);
                    }
                }

                // Returns true only when a prepared bundle exists, the requested Uri is non-null,
                // and it equals the prepared BUNDLE_PARCELABLE_ITEM_URI.
                private boolean canRequestNext(String dmrUdn, Bundle itemBundle, Uri uri) {

                    boolean canRequest = false;
                    if (itemBundle != null) {
                        if (uri != null && itemBundle != null) {
                            Uri prepareUri = itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                            if (uri.equals(prepareUri)) {
                                canRequest = true;
                            }
                        }
                    }

                    return canRequest;
                }

                private boolean canRequestNext(String dmrUdn, Bundle itemBundle, String itemInfo, boolean isLocal) {

                    boolean canRequest = false;
                    if (itemBundle != null) {
                        if (itemInfo != null) {
                            String prepareInfo;
                            if (isLocal) {
                                prepareInfo = itemBundle.getString("BUNDLE_STRING_FILEPATH");
                            } else {
                                prepareInfo = itemBundle.getString("BUNDLE_STRING_OBJECT_ID");
                            }
                            if (itemInfo.equals(prepareInfo)) {
                                canRequest = true;
                            }
                        }
                    }

                    return canRequest;
                }

            });
        }
    }

    /**
     * Wakes the thread waiting on this request ID. A matching action name copies the request ID,
     * error code and reply and clears the unknown-error flag; a different name sets the flag,
     * which the waiting code reads through hasWrongResponse. When no monitor is found, because the
     * wait has already ended, the reply is dropped.
     */
    @Override
    public void onAVTControlResponse(int requestID, String actionName, int errorCode, AVSResponse response) {

        DLog.i(mTAG, "onAVTControlResponse", response.toString());
        ActionResponseMonitor monitor;

        monitor = actionMonitorMap.get(requestID, 500L);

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
     * Same handling as the AV transport callback, for rendering-control replies.
     */
    @Override
    public void onRCSControlResponse(int requestID, String actionName, int errorCode, RCSResponse response) {

        DLog.i(mTAG, "onRCSControlResponse", response.toString());
        ActionResponseMonitor monitor;

        monitor = actionMonitorMap.get(requestID, 500L);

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
     * A removed renderer has its device lock dropped. Every other state is only logged.
     */
    @Override
    public void onDeviceNotify(int state, String deviceUDN, String deviceName) {

        if (DeviceNotifyStatus.DEVICE_REMOVED == state) {
            DLog.d(mTAG, "onDeviceNotify", ("DEVICE_REMOVED: device name" + deviceName + ", udn: "
                    + deviceUDN));

            removeDeviceLocker(deviceUDN);
        } else {
            DLog.w(mTAG, "onDeviceNotify", ("UNKNOW state: " + state + ", device name" + deviceName + ", udn: "
                    + deviceUDN));
        }
    }

    /**
     * Error notifications wake the waiter like a reply but set no response object, so the waiter
     * sees only the error code.
     */
    @Override
    public void onErrorNotify(int requestID, String actionName, int errorCode, String errorDescription) {
        ActionResponseMonitor monitor;

        DLog.w(mTAG, "onErrorNotify", "action[" + actionName + "] requestID[" + requestID + "] errorCode[" + errorCode
                + "] errorDescription[" + errorDescription + "]");

        monitor = actionMonitorMap.get(requestID, 500L);

        if (monitor != null) {
            if (monitor.validateActionName(actionName)) {
                monitor.setRequestID(requestID);
                monitor.setErrorCode(errorCode);
                monitor.setUnknowError(false);
                monitor.notifyResponse();
            } else {

                monitor.setUnknowError(true);
                monitor.notifyResponse();
            }
        }
    }

    /**
     * Each changed state variable becomes its own EventNotifier task on the executor. A null UDN
     * or argument list is ignored.
     */
    @Override
    public void onMRCPEventNotify(String deviceUDN, ArrayList<DeviceActionArgument> arguments) {
        if (deviceUDN != null && arguments != null) {
            for (DeviceActionArgument arg : arguments) {
                excutor.execute(new EventNotifier(mServiceManager, deviceUDN, arg.actionName, arg.actionValue));
            }
        }
    }

    /**
     * Handles one renderer state variable change on an executor thread. Only TransportState,
     * TransportStatus and CurrentTrackURI produce an event.
     */
    private class EventNotifier implements Runnable {
        private String deviceUdn = null;
        private String eventName = null;
        private String eventValue = null;
        private ServiceManager manager = null;

        public EventNotifier(ServiceManager sm, String udn, String eventName, String eventValue) {
            this.deviceUdn = udn;
            this.eventName = eventName;
            this.eventValue = eventValue;
            this.manager = sm;
        }

        @Override
        public void run() {

            // An event missing its UDN, name or value is ignored.
            if (deviceUdn == null || eventName == null || eventValue == null) {
                return;
            }

            if ("TransportState".equals(eventName)) {
                notifyTransportState();
            } else if ("TransportStatus".equals(eventName)) {
                notifyTransportStatus();
            } else if ("CurrentTrackURI".equals(eventName)) {
                notifyCurrentTrackURI();
            }
        }

        private void notifyCurrentTrackURI() {
            Bundle b = new Bundle();
            // The escaped track URI from the event is unescaped and sent as the playing item ID in
            // a content-changed event.
            String playingUri = ResourceUriHelper.unEscapeUri(eventValue);

            b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");

            b.putString("BUNDLE_STRING_ID", deviceUdn);
            b.putString("BUNDLE_STRING_APP_ITEM_ID", playingUri);
            b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());

            DLog.d(mTAG, "notifyCurrentTrackURI", "--------> Notify change ~~~~, state = content change");
            DLog.d(mTAG, "notifyCurrentTrackURI", "playingUri = " + playingUri);

            notifyPlayerStatus(deviceUdn, "com.sec.android.allshare.event.EVENT_RENDERER_STATE_CONTENT_CHANGED", b);
        }

        private void notifyTransportStatus() {

            DLog.d(mTAG, "notifyTransportStatus", eventName + " = " + eventValue);

            // Only ERROR_OCCURRED has an effect. Every monitor registered for this renderer is
            // removed from the map, and a STOPPED event is sent with CONTENT_NOT_AVAILABLE.
            if (eventValue.equals("ERROR_OCCURRED")) {

                ActionResponseMonitor monitor1 = queryPlayActionMonitor(deviceUdn);

                ArrayList<ActionResponseMonitor> monitors = new ArrayList<ActionResponseMonitor>();
                int index = 0;
                // Monitors are collected first and removed afterwards. Each queryActionMonitor
                // call rescans the map by position, so the indices stay meaningful only while the
                // map is unchanged.
                do {
                    monitor1 = queryActionMonitor(deviceUdn, index++);

                    if (monitor1 != null) {
                        monitors.add(monitor1);
                    } else {
                        break;
                    }
                } while (true);

                // The monitors are removed but not notified. Replies for these requests then find
                // nothing, and the waiting threads end at their own timeouts.
                for (ActionResponseMonitor m : monitors) {
                    actionMonitorMap.remove(m.getRequestID());
                    DLog.d(mTAG, "notifyTransportStatus", "stop GetTransportInfoThread ");
                }

                Bundle b = new Bundle();
                b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");

                b.putString("BUNDLE_STRING_ID", deviceUdn);
                b.putString("BUNDLE_ENUM_ERROR", ERROR.CONTENT_NOT_AVAILABLE.enumToString());

                notifyPlayerStatus(deviceUdn, "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED", b);
            }
        }

        private void notifyTransportState() {

            // TRANSITIONING starts buffering-state polling, and any other value stops it. The
            // value is then mapped to an event name and sent.
            if (eventValue.equals("TRANSITIONING")) {
                DLog.d(mTAG, "notifyTransportState", "receive TRANSITIONING, start polling task");
                DeviceStateHandler.getInstance(manager).startBufferingStatePolling(deviceUdn);
            } else {
                DLog.d(mTAG, "notifyTransportState", "receive " + eventValue + ", stop polling task");
                DeviceStateHandler.getInstance(manager);
                DeviceStateHandler.stopBufferingStatePolling(deviceUdn);
            }

            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            bundle.putString("BUNDLE_STRING_ID", deviceUdn);
            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());

            // Values without a mapping, such as NOTHING, produce an empty event name.
            String playState = convertToAllShareEventString(eventValue);
            notifyPlayerStatus(deviceUdn, playState, bundle);

        }

        /**
         * Returns the index-th monitor (0-based, in the map's iteration order) whose device
         * matches the UDN, or null when there are fewer. For example, with three monitors for UDN
         * A and one for B, indices 0 to 2 give A's monitors and index 3 gives null.
         */
        private ActionResponseMonitor queryActionMonitor(String udn, int index) {
            ActionResponseMonitor monitor = null;
            int curIndex = 0;
            Set<Map.Entry<Integer, ActionResponseMonitor>> set = actionMonitorMap.entrySet();
            Iterator<Map.Entry<Integer, ActionResponseMonitor>> enties = set.iterator();
            while (enties.hasNext()) {
                Map.Entry<Integer, ActionResponseMonitor> entry = enties.next();
                if (entry == null) {
                    continue;
                }

                ActionResponseMonitor m = entry.getValue();
                if (m.validateDevice(udn)) {
                    if (curIndex == index) {
                        monitor = m;
                        break;
                    }
                    curIndex++;
                }
            }

            return monitor;
        }

        /**
         * Returns the first monitor in iteration order that is named Play and belongs to the UDN,
         * or null.
         */
        private ActionResponseMonitor queryPlayActionMonitor(String udn) {
            ActionResponseMonitor monitor = null;
            Set<Map.Entry<Integer, ActionResponseMonitor>> set = actionMonitorMap.entrySet();
            Iterator<Map.Entry<Integer, ActionResponseMonitor>> enties = set.iterator();
            while (enties.hasNext()) {
                Map.Entry<Integer, ActionResponseMonitor> entry = enties.next();
                if (entry == null) {
                    continue;
                }

                ActionResponseMonitor m = entry.getValue();
                if (m.getActionName().equals("Play") && m.validateDevice(udn)) {
                    monitor = m;
                    break;
                }
            }

            return monitor;
        }
    }

    /**
     * Maps a UPnP transport state to an event name. STOPPED and NO_MEDIA_PRESENT both map to the
     * stopped event, TRANSITIONING maps to buffering, and NOTHING or any unknown or null value
     * maps to an empty string.
     */
    public static String convertToAllShareEventString(String upnpPlayerState) {
        if ("STOPPED".equals(upnpPlayerState)) {
            return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";

        } else if ("TRANSITIONING".equals(upnpPlayerState)) {
            return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING";

        } else if ("PLAYING".equals(upnpPlayerState)) {
            return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING";
        } else if ("PAUSED_PLAYBACK".equals(upnpPlayerState)) {
            return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED";
        } else if ("NO_MEDIA_PRESENT".equals(upnpPlayerState)) {
            return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";
        } else if ("NOTHING".equals(upnpPlayerState)) {
            return "";
        }

        return "";
    }

    private void notifyPlayerStatus(String deviceUDN, String notifyState, Bundle notifyBundle) {

        boolean bNeedNotify = true;

        if (bNeedNotify) {
            // Passes the event name and bundle to the service manager for delivery to subscribers.
            mServiceManager.notifyEvent2Subscriber(notifyState, notifyBundle);
        }

    }

    /**
     * Builds the server URI list from the content item's resources, with the device IP applied. A
     * null bundle or item only logs an error.
     */
    private void putResourceUriListToBundle(Bundle bundle, AllShareObject contentItem) {
        if ((bundle != null) && (contentItem != null)) {
            ArrayList<String> uriList = ResourceUriHelper.getResourceUriListWithDeviceIP(contentItem);
            bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST", uriList);
        } else {
            DLog.e(mTAG, "putResourceUriListToBundle", "(bundle == null || uri == null)");
        }
    }

    /**
     * Wraps one playing URI as a single-element server URI list. A null bundle or URI only logs an
     * error.
     */
    private void putResourceUriListToBundle(Bundle bundle, String uri) {
        if ((bundle != null) && (uri != null)) {
            ArrayList<String> uriList = new ArrayList<String>();
            uriList.add(uri);
            bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST", uriList);
        } else {
            DLog.e(mTAG, "putResourceUriListToBundle", "(bundle == null || uri == null)");
        }
    }

    public static String getAbsFilepath(String uriOrPath) {
        String absFilePath = null;

        if (uriOrPath == null || uriOrPath.isEmpty()) {
            absFilePath = null;
        } else if (uriOrPath.startsWith("/")) {
            absFilePath = uriOrPath;
        } else if (uriOrPath.startsWith("file://")) {
            absFilePath = uriOrPath.substring("file://".length());
        } else if (uriOrPath.startsWith("content://")) {
            Uri uri = Uri.parse(uriOrPath);

            if (uri == null) {
                return null;
            }

            // ContentsHelper.parseUri returns the provider row as a column-to-value map, and a
            // null map gives a null path.
            HashMap<String, String> contentInfo = ContentsHelper.parseUri(ServiceManager.getContext(), uri);
            if (contentInfo == null) {
                absFilePath = null;
            } else {
                absFilePath = contentInfo.get("_data");
            }
        }

        return absFilePath;
    }

    /**
     * Title comes from the item node's object name and MIME type from its first resource. With a
     * null Uri or an unconvertible one, both stay unset in the returned Metadata.
     */
    private Metadata getMetadata(Uri uri) {
        Metadata metadata = new Metadata();
        if (uri != null) {
            AllShareObject itemNode = ContentsHelper.convertUriToItemNode(ServiceManager.getContext(), uri);

            if (itemNode == null) {
                DLog.w(mTAG, "getMetadata", "Cannot convert uri to ItemNode for " + uri);
            } else {
                metadata.title = itemNode.objectName;
                Iterator<AllShareResource> resourceIterator = itemNode.resources.iterator();
                if (resourceIterator.hasNext()) {
                    AllShareResource res = resourceIterator.next();
                    metadata.mimeType = res.mimeType;
                }
            }
        }
        return metadata;
    }

    private void requestAddAVSListener(int key) {
        // Registers this handler for the AV transport reply carrying this request ID. It must run
        // before the wait, or that reply cannot reach the monitor.
        mrcpWrapper.addMRCPAVTControlListener(key, this);
    }

    private void requestAddRCSListener(int key) {
        // Registers this handler for the rendering-control reply carrying this request ID.
        mrcpWrapper.addMRCPRCSControlListener(key, this);
    }

    private String getFilePathFromUri(Uri uri) {
        // Path resolution is delegated to ImageViewerAsyncActionHandler's static helper.
        return ImageViewerAsyncActionHandler.getFilePathFromUri(uri);
    }

    private boolean isSupportSetNextAVT(String dmrUDN) {
        // Support for SetNextAVTransportURI is decided by ImageViewerAsyncActionHandler's static
        // check.
        return ImageViewerAsyncActionHandler.isSupportSetNextAVT(dmrUDN);
    }

    // Check MRCPWrapper response parameter validation.
    // if return must 0 and requestID must be greater then 0
    private boolean validateReturnValue(int returnValue, int requestId) {

        // For example, (0, 12) is valid, while (0, 0) and (9000, 12) are both rejected.
        if (returnValue == 0 && requestId > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These values equal the literals the worker passes to requestWhaControl, which compares the
     * action against them.
     */
    public static final String WHA_GET_DEVICE_STATUS_INFO = "GetDeviceStatusInfo";
    public static final String WHA_CREATE_PARTY = "CreateParty";
    public static final String WHA_JOIN_PARTY = "JoinParty";
    public static final String WHA_LEAVE_PARTY = "LeaveParty";

    private void requestAddWhaListener(int key) {
        // Registers for the WHA reply carrying this request ID, the only place the WHA listener is
        // added.
        mrcpWrapper.addMRCPWHAControlListener(key, AVPlayerAsyncActionHandler.this);
    }

    /**
     * Same monitor handling as the other control callbacks, for WHA replies. The log line reads
     * every field of the reply before the monitor is looked up.
     */
    @Override
    public void onWHAControlResponse(int requestID, String actionName, int errorCode, WHAResponse response) {

        DLog.i(mTAG, "onWHAControlResponse", (response.actionName + ", " + response.actionStatus + ", " +
                response.deviceStatus
                + ", " + response.dmrUDN + ", " + response.errorCode + ", " + response.friendlyName + ", " + response.partyID +
                ", " + response.partyStatus + ", " + response.requestID + ", " + response.volume));

        ActionResponseMonitor monitor;

        monitor = actionMonitorMap.get(requestID, 500L);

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

}
