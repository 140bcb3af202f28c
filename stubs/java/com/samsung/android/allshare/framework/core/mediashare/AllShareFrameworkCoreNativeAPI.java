/*
 * Stand-in for the native core library (asf_mediashare) that the older version's wrappers
 * (AllShareFrameworkCoreWrapper, DeviceListManagerWrapper, MRCPWrapper, MSCPWrapper,
 * KiesDeviceCPWrapper) reach through JNI; the library is not here. Each call is handed on to the
 * program's own Java stack that does the same job (UPnPManager for the core and the device list,
 * the renderer control point MrcpManager, ControlApi and SubscriptionFacade for the user agent),
 * with the wrappers' data types converted, and the stack's answers come back through the
 * wrappers' upcalls: device added/removed, renderer responses by request ID, LastChange events,
 * device and error notifications. As the native core did, a call returns 0 when it was sent and
 * fills the RequestID its answer will carry; FAILURE is what the wrappers treat as failure.
 * Calls whose device protocol appears nowhere in the program (the slideshow, whole-home-audio
 * party and Kies commands, and play by media-server item) answer FAILURE, a Kies command also
 * with an error response for its request ID; screen sharing answers FAILURE until the
 * screen-sharing control point builds. The media-server (MSCP) calls go to the ContentDirectory
 * client MediaServerControlPoint.
 */
package com.samsung.android.allshare.framework.core.mediashare;

import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.kiessharing.KiesDeviceCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Message;
import com.samsung.android.allshare.framework.core.mediashare.data.common.ProfileID;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AlbumDetails;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.Metadata;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.PlayerState;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.RCSResponse;
import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import allshare.error.ActionError;
import allshare.error.DeviceProperties;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import allshare.error.UpnpDevice.DeviceType;
import app.control.ControlApi;
import app.mediarenderer.AvsResponseListener;
import app.mediarenderer.MrcpManager;
import app.mediarenderer.RcsResponseListener;
import app.model.ItemInfo.ResourceInfo;
import app.support.CpArgument;
import app.upnp2.CpDeviceDescriptionInfo;
import handler.ActionHandler;
import subscription.SubscriptionFacade;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

public final class AllShareFrameworkCoreNativeAPI {
    static final int SUCCESS = 0;
    static final int FAILURE = -1;

    /** The renderer control point: the core that MediaShareCoreApi hands its calls to. */
    static final MrcpManager mrcp = MediaShareCoreApi.mrcpCore;

    static final AtomicInteger kiesRequests = new AtomicInteger();

    /** The Devices reported added, by UDN, so that their removal is reported for the same types. */
    static final Map<String, List<Device>> reported = new ConcurrentHashMap<>();

    static final AvsResponseListener AVS = (requestId, udn, error, avs) -> {
        AVSResponse response = new AVSResponse();
        response.dmrUDN = udn;
        response.position = avs.position;
        response.duration = avs.duration;
        response.state = avs.status == null ? 4 : avs.status.ordinal();
        MRCPWrapper.getInstance().onAVSControlResponse(requestId, avs.action, code(error), response);
    };

    static final RcsResponseListener RCS = (requestId, udn, error, rcs) -> {
        RCSResponse response = new RCSResponse();
        response.dmrUDN = udn;
        response.volume = rcs.volume;
        response.isMute = rcs.mute;
        MRCPWrapper.getInstance().onRCSControlResponse(requestId, rcs.action, code(error), response);
    };

    static final ActionHandler DISCOVERY = AllShareFrameworkCoreNativeAPI::onDeviceChanged;

    static {
        mrcp.addDeviceListListener(AllShareFrameworkCoreNativeAPI::onLastChange);
        mrcp.addDeviceStateListener((error, udn, name) -> MRCPWrapper.getInstance()
                .onDeviceNotify(error == ActionError.DEVICE_ADDED ? 0 : 1, udn, name));
        mrcp.addEventListener((requestId, udn, error, message) -> MRCPWrapper.getInstance()
                .onErrorNotify(requestId, udn, code(error), message));
    }

    private AllShareFrameworkCoreNativeAPI() {
    }

    /** A request to the stack that returns the ID of its answer. */
    interface Request {
        int send() throws ErrorException;
    }

    static int code(ErrorCode error) {
        return error == ErrorCode.AS_SUCCESS ? SUCCESS : error.getCode();
    }

    static int code(boolean sent) {
        return sent ? SUCCESS : FAILURE;
    }

    /** Sends a request and routes its answer, by its ID, to the AVS or RCS upcall. */
    static int send(RequestID requestID, boolean rcs, Request request) {
        try {
            int id = request.send();
            if (id < 0) {
                return FAILURE;
            }
            if (requestID != null) {
                requestID.requestID = id;
            }
            if (rcs) {
                mrcp.registerEventCallback(id, RCS);
            } else {
                mrcp.registerResponseCallback(id, AVS);
            }
            return SUCCESS;
        } catch (ErrorException e) {
            return FAILURE;
        }
    }

    static app.model.Metadata metadata(Metadata m) {
        return m == null ? new app.model.Metadata()
                : new app.model.Metadata(m.title, m.mimeType, m.subtitlePath, null, null, m.album_art_path);
    }

    static ResourceInfo resource(AlbumDetails a) {
        return a == null ? null : new ResourceInfo(a.artist, a.genre, a.album_title, a.date, a.duration);
    }

    /** The renderer's LastChange: its variables, then the LastChange text they came in. */
    static void onLastChange(String udn, List<CpArgument> variables) {
        ArrayList<DeviceActionArgument> arguments = new ArrayList<>();
        StringBuilder event = new StringBuilder("<Event><InstanceID val=\"0\">");
        for (CpArgument variable : variables) {
            arguments.add(new DeviceActionArgument(variable.getName(), variable.getValue()));
            event.append('<').append(variable.getName()).append(" val=\"")
                    .append(TextUtils.htmlEncode(String.valueOf(variable.getValue()))).append("\"/>");
        }
        arguments.add(new DeviceActionArgument("LastChange", event.append("</InstanceID></Event>").toString()));
        MRCPWrapper.getInstance().onEventNotify(udn, arguments);
    }

    // ---------------------------------------------------------------- core

    public static int initializeAllShareFrameworkCore() {
        ErrorCode status = UPnPManager.initializeUPnP("p2p-wlan0-0", 1, 8187, 3942, 1900, false);
        if (status == ErrorCode.AS_SUCCESS || status == ErrorCode.AS_FC_ALREADY_INITIALIZED) {
            status = UPnPManager.initializeDeviceManager();
        }
        if (status != ErrorCode.AS_SUCCESS && status != ErrorCode.AS_FC_ALREADY_INITIALIZED) {
            return code(status);
        }
        UPnPManager.registerDeviceDiscoveryListener(DISCOVERY);
        return SUCCESS;
    }

    public static int terminateAllShareFrameworkCore() {
        UPnPManager.unregisterDeviceDiscoveryListener(DISCOVERY);
        UPnPManager.terminateUPnP(1);
        reported.clear();
        return SUCCESS;
    }

    public static int setScreenStatus(int onOff) {
        return code(UPnPManager.refreshNetwork(onOff != 0));
    }

    public static int notifyNICAdded(String nic, String ip, String subnetMask) {
        return code(UPnPManager.notifyNicAdded(nic, ip, subnetMask));
    }

    public static int notifyNICRemoved(String nic) {
        return code(UPnPManager.notifyNicRemoved(nic));
    }

    public static void setDefaultUserAgent(String userAgent) {
        try {
            ControlApi.setDefaultUserAgent(userAgent);
            SubscriptionFacade.setDefaultUserAgent(userAgent);
        } catch (ErrorException e) {
            // Before the stack starts there is nothing to set.
        }
    }

    public static String getDefaultUserAgent() {
        return ControlApi.requestor == null ? null : ControlApi.requestor.defaultUserAgent;
    }

    // ---------------------------------------------------------------- device list

    static DeviceType type(int type) {
        return type >= 1 && type <= DeviceType.values().length ? DeviceType.values()[type - 1] : null;
    }

    /** Fills a device record from the stack's device of the given type. */
    static Device fill(Device device, UpnpDevice d, int type) {
        device.UDN = d.getDeviceId();
        device.deviceID = d.getDeviceId();
        device.ID = d.getDeviceId();
        device.name = d.name;
        device.modelName = d.getModelName();
        device.IPAddr = d.getIpAddress();
        device.portNumber = String.valueOf(d.port);
        device.type = type;
        device.productCap = d.getSecProductCap();
        device.screenSharing = d.screenSharingCap;
        device.boundInterfaceName = d.getBoundInterface();
        device.isLocalDevice = d.getMyDevice();
        DeviceProperties caps = d.getCapabilities();
        if (caps != null) {
            device.isSupportImage = caps.isSupportImage();
            device.isSupportAudio = caps.isSupportAudio();
            device.isSupportVideo = caps.isSupportVideo();
            device.isSeekable = caps.isSeekable();
            device.isSearchable = caps.isSearchable();
            device.isZoomable = caps.isZoomable();
            device.isRotatable = caps.isRotatable();
            device.isNavigateInPause = caps.isNavigateInPause();
            device.isSeekOnPaused = caps.isSeekableOnPause();
            device.isSlideshowSupport = caps.isAutoSlideShow();
            device.isWebURLPlayable = caps.supportsRedirect();
            device.isSPCImageZoomable = caps.supportsImageZoom();
            device.isSPCSlideShowSupport = caps.supportsSlideshow();
            device.isWholeHomeAudio = caps.isWholeHomeAudio();
            device.isSupportImagePlayList = caps.isSupportPlaylistPlayer();
            device.isSupportAudioPlayList = caps.isSupportAudioPlaylistPlayer();
            device.isSupportVideoPlayList = caps.isSupportVideoPlaylistPlayer();
        }
        return device;
    }

    public static int getDeviceList(int type, ArrayList<Device> devices) {
        if (type(type) == null || UPnPManager.cpDiscovery == null) {
            return FAILURE;
        }
        for (Object d : UPnPManager.getDeviceList(type(type))) {
            devices.add(fill(new Device(), (UpnpDevice) d, type));
        }
        return SUCCESS;
    }

    public static int getDevice(int type, String udn, Device device) {
        UpnpDevice d = type(type) == null ? null : UPnPManager.getDevice(type(type), udn);
        if (d == null) {
            return FAILURE;
        }
        fill(device, d, type);
        return SUCCESS;
    }

    public static int rescanDevice() {
        return code(UPnPManager.rescanDevice());
    }

    public static int rescanDeviceByType(int type) {
        return type(type) == null ? FAILURE : code(UPnPManager.rescanDeviceByType(type(type)));
    }

    public static int rescanDeviceByAppID(String appID) {
        return code(UPnPManager.rescanDeviceByAppId(appID));
    }

    public static int registerSearchTarget(String appID, ArrayList<Integer> types) {
        List<DeviceType> targets = new ArrayList<>();
        for (Integer type : types) {
            if (type(type) != null) {
                targets.add(type(type));
            }
        }
        return code(UPnPManager.registerSearchTarget(appID, targets));
    }

    public static int unregisterSearchTarget(String appID, ArrayList<Integer> types) {
        return code(UPnPManager.unregisterSearchTarget(appID));
    }

    /** The device upcall: an added device once for each type the stack lists it under. */
    static void onDeviceChanged(CpDeviceDescriptionInfo info, ActionError event) {
        String udn = info.getUdnWithInterface();
        if (event == ActionError.DEVICE_ADDED) {
            List<Device> devices = new ArrayList<>();
            for (DeviceType type : DeviceType.values()) {
                UpnpDevice d = UPnPManager.getDevice(type, udn);
                if (d != null) {
                    devices.add(fill(new Device(), d, type.ordinal() + 1));
                }
            }
            reported.put(udn, devices);
            for (Device device : devices) {
                DeviceListManagerWrapper.onDeviceChandedEvent(device, DeviceListManagerWrapper.TYPE_DEVICE_ADD);
            }
        } else {
            List<Device> devices = reported.remove(udn);
            for (Device device : devices == null ? new ArrayList<Device>() : devices) {
                DeviceListManagerWrapper.onDeviceChandedEvent(device, DeviceListManagerWrapper.TYPE_DEVICE_REMOVE);
            }
        }
    }

    // ---------------------------------------------------------------- renderer control point

    public static int startMrcp(String macAddress) {
        try {
            return code(mrcp.start(macAddress));
        } catch (ErrorException e) {
            return code(e.getErrorCode());
        }
    }

    public static int stopMrcp() {
        try {
            mrcp.shutdown();
            return SUCCESS;
        } catch (ErrorException e) {
            return code(e.getErrorCode());
        }
    }

    public static int subscribeDMR(String udn) {
        ErrorCode error = mrcp.subscribe(udn);
        return error == ErrorCode.AS_MRCP_SUBSCRIBE_ALREADY_STARTED ? SUCCESS : code(error);
    }

    public static int playWebContent(String udn, String uri, Metadata metadata, long start, RequestID requestID,
            AlbumDetails album) {
        // Events of the renderer it plays on are reported, as the core did for the renderers it controlled.
        subscribeDMR(udn);
        return send(requestID, false, () -> mrcp.playWebContentEx(udn, uri, metadata(metadata), start, resource(album)));
    }

    public static int playRelayContent(String udn, String uri, Metadata metadata, long start, Bundle sessionInfo,
            AlbumDetails album) {
        subscribeDMR(udn);
        return send(null, false, () -> mrcp.playRelayContentEx(udn, uri, metadata(metadata), start, resource(album),
                sessionInfo));
    }

    public static int playLocalContent(String udn, String path, Metadata metadata, Bundle sessionInfo) {
        subscribeDMR(udn);
        return send(null, false, () -> {
            Bundle result = mrcp.playLocalContent(udn, path, metadata(metadata), 0);
            sessionInfo.putAll(result);
            return result.getInt("BUNDLE_INT_REQUEST_ID", -1);
        });
    }

    public static int setNextLocalTranportUri(String udn, String path, Metadata metadata, String cat,
            String currentUriMetaData, RequestID requestID) {
        return send(requestID, false, () -> mrcp.setNextTransportUri(udn, path, metadata(metadata), new Bundle()));
    }

    public static int mrcpLocalXPrefetchURI(String udn, String path, Metadata metadata, String cat,
            String currentUriMetaData, RequestID requestID) {
        return send(requestID, false, () -> mrcp.prefetchLocalContent(udn, path, metadata(metadata), new Bundle()));
    }

    public static int pause(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.pause(udn));
    }

    public static int resume(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.resume(udn));
    }

    public static int stop(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.stopPlayback(udn));
    }

    public static int seek(String udn, String seekMode, int position, RequestID requestID) {
        return send(requestID, false, () -> mrcp.seek(udn, seekMode, position));
    }

    public static int nextPlay(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.next(udn));
    }

    public static int getPlayPositionInfo(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.getPlayPosition(udn));
    }

    public static int getMediaInfo(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.getMediaInfo(udn));
    }

    public static int getTransportInfo(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.getTransportInfo(udn));
    }

    public static int getZoomPort(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.getZoomPort(udn));
    }

    public static int mrcpSkipDynamicBuffer(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.skipDynamicBuffer(udn));
    }

    public static int mrcpGetStoppedReason(String udn, RequestID requestID) {
        return send(requestID, false, () -> mrcp.getStoppedReason(udn));
    }

    public static int mrcpXSetZoom(String udn, int x, int y, int ratio, int duration, RequestID requestID) {
        return send(requestID, false, () -> mrcp.setZoom(udn, x, y, ratio, duration));
    }

    public static int mrcpXRequestMobiletoTV(String udn, RequestID requestID, String name, int port) {
        return send(requestID, false, () -> mrcp.requestMobileToTv(udn, name, port));
    }

    public static int getVolume(String udn, RequestID requestID) {
        return send(requestID, true, () -> mrcp.getVolume(udn));
    }

    public static int setVolume(String udn, int volume, RequestID requestID) {
        return send(requestID, true, () -> mrcp.setVolume(udn, volume));
    }

    public static int getMute(String udn, RequestID requestID) {
        return send(requestID, true, () -> mrcp.getMute(udn));
    }

    public static int setMute(String udn, boolean mute, RequestID requestID) {
        return send(requestID, true, () -> mrcp.setMute(udn, mute));
    }

    /** The state the control point last saw, at once: 0 stopped, 1 buffering, 2 playing, 3 paused. */
    public static int getPlayState(String udn, PlayerState state, RequestID requestID) {
        dalvafen.PlayerState current = mrcp.getPlayerState(udn);
        if (current == null) {
            return FAILURE;
        }
        state.state = current.ordinal();
        return SUCCESS;
    }

    public static void mrcpSetUserAgent(String userAgent) {
        setDefaultUserAgent(userAgent);
    }

    public static String mrcpGetUserAgent() {
        return getDefaultUserAgent();
    }

    // The renderer calls below have no counterpart in the program's stack.

    public static int mrcpGetServiceDescription(String udn, String serviceType, Bundle bundle) {
        return FAILURE;
    }

    public static int unSubscribeDMR(String udn) {
        return FAILURE;
    }

    public static int play(String udn, AllShareObject item, String albumTitle, long start, RequestID requestID,
            String fileName) {
        return FAILURE;
    }

    public static int playLocalContentEx(String udn, String path, Metadata metadata, AllShareObject item,
            long start, Bundle sessionInfo) {
        return FAILURE;
    }

    public static int setNextTranportUri(String udn, AllShareObject item, RequestID requestID) {
        return FAILURE;
    }

    public static int mrcpXPrefetchURI(String udn, AllShareObject item, RequestID requestID) {
        return FAILURE;
    }

    public static int startSlideshow(String udn, int delay, RequestID requestID) {
        return FAILURE;
    }

    public static int stopSlideshow(String udn, RequestID requestID) {
        return FAILURE;
    }

    public static int setListSlideshow(String udn, String name, ArrayList<AllShareObject> contents,
            String albumIndex, String totalAlbum, boolean local, RequestID requestID) {
        return FAILURE;
    }

    public static int setBGMListSlideshow(String udn, ArrayList<AllShareObject> contents, RequestID requestID) {
        return FAILURE;
    }

    public static int setBGMVolumeSlideshow(String udn, int volume, RequestID requestID) {
        return FAILURE;
    }

    public static int getDeviceStatusInfo(String udn, RequestID requestID) {
        return FAILURE;
    }

    public static int createParty(String udn, RequestID requestID) {
        return FAILURE;
    }

    public static int joinParty(String udn, String partyID, RequestID requestID) {
        return FAILURE;
    }

    public static int leaveParty(String udn, RequestID requestID) {
        return FAILURE;
    }

    // ---------------------------------------------------------------- Kies control point

    public static int startKiesCP(ProfileID profileID) {
        return SUCCESS;
    }

    public static int stopKiesCP(ProfileID profileID) {
        return SUCCESS;
    }

    public static int setKiesUserAgent(String userAgent) {
        setDefaultUserAgent(userAgent);
        return SUCCESS;
    }

    public static int getKiesUserAgent(Message userAgent) {
        userAgent.value = getDefaultUserAgent();
        return code(userAgent.value != null);
    }

    public static int getKiesDeviceDescription(String udn, Message description) {
        return FAILURE;
    }

    public static int getKiesServiceDescription(String udn, String service, Message description) {
        return FAILURE;
    }

    public static int subscribeKiesDevice(String udn) {
        return FAILURE;
    }

    public static int unsubscribeKiesDevice(String udn) {
        return FAILURE;
    }

    /** A Kies command the core can't send: FAILURE, and an error response for its request ID. */
    static int kiesFailure(RequestID requestID) {
        int id = kiesRequests.incrementAndGet();
        requestID.requestID = id;
        Thread answer = new Thread(() -> KiesDeviceCPWrapper.getInstance()
                .onErrorResponse(id, FAILURE, "Kies commands are not available"), "kies-error");
        answer.start();
        return FAILURE;
    }

    public static int kiesOptionalCommand(String udn, String method, String url, String headerKey,
            String headerValue, RequestID requestID) {
        return kiesFailure(requestID);
    }

    public static int setKiesSyncConnectionInfo(String udn, String ip, String port, String model,
            String connectionType, RequestID requestID) {
        return kiesFailure(requestID);
    }

    public static int setKiesAutoSyncConnectionInfo(String udn, String uniqueId, String ip, String port,
            String model, String connectionType, RequestID requestID) {
        return kiesFailure(requestID);
    }

    public static int sscpXConnectScreenSharingM2TV(String udn, RequestID requestID, String wlanMac,
            String p2pAddress, String bluetoothMac, int wfdSourcePort) {
        return FAILURE;
    }

    public static int sscpXConnectScreenSharingTV2M(String udn, RequestID requestID, String wlanMac,
            String p2pAddress, String bluetoothMac) {
        return FAILURE;
    }

    // ---------------------------------------------------------------- media server control point
    // ContentDirectory and ConnectionManager actions, events and uploads: MediaServerControlPoint.

    static final MediaServerControlPoint mscp = new MediaServerControlPoint();

    public static int startMSCP(ProfileID profileID) {
        return mscp.start();
    }

    public static int stopMSCP(ProfileID profileID) {
        return mscp.stop();
    }

    public static int getSearchCapabilities(String udn, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "GetSearchCapabilities", requestID,
                MediaServerControlPoint.info("GetSearchCapabilities", "SearchCaps"));
    }

    public static int getSortCapabilities(String udn, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "GetSortCapabilities", requestID,
                MediaServerControlPoint.info("GetSortCapabilities", "SortCaps"));
    }

    public static int getSystemUpdateID(String udn, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "GetSystemUpdateID", requestID,
                MediaServerControlPoint.info("GetSystemUpdateID", "Id"));
    }

    /** browseFlag 0: the object's own metadata, otherwise its children. */
    public static int browse(String udn, String objectID, int startIndex, int requestCount, int browseFlag,
            RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "Browse", requestID, MediaServerControlPoint.objects("Browse"),
                "ObjectID", TextUtils.htmlEncode(String.valueOf(objectID)),
                "BrowseFlag", browseFlag == 0 ? "BrowseMetadata" : "BrowseDirectChildren", "Filter", "*",
                "StartingIndex", String.valueOf(startIndex), "RequestedCount", String.valueOf(requestCount),
                "SortCriteria", "");
    }

    /** The criteria come written as XML text (quotes as &quot;), as they go in the request. */
    public static int search(String udn, String containerID, String searchCriteria, int startIndex,
            int requestedCount, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "Search", requestID, MediaServerControlPoint.objects("Search"),
                "ContainerID", TextUtils.htmlEncode(String.valueOf(containerID)), "SearchCriteria", searchCriteria,
                "Filter", "*", "StartingIndex", String.valueOf(startIndex),
                "RequestedCount", String.valueOf(requestedCount), "SortCriteria", "");
    }

    public static int creatObject(String udn, String containerID, AllShareObject object, RequestID requestID) {
        return object == null ? FAILURE : mscp.send(udn, MediaServerControlPoint.CDS, "CreateObject", requestID,
                MediaServerControlPoint.operation("CreateObject"),
                "ContainerID", TextUtils.htmlEncode(String.valueOf(containerID)),
                "Elements", TextUtils.htmlEncode(MediaServerControlPoint.elements(containerID, object)));
    }

    public static int destroyObject(String udn, String objectID, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "DestroyObject", requestID, MediaServerControlPoint.COMMON,
                "ObjectID", TextUtils.htmlEncode(String.valueOf(objectID)));
    }

    /** As MSCPWrapper passes them: the importUri the resource goes to, then the URI it comes from. */
    public static int importResource(String udn, String importURI, String sourceURI, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "ImportResource", requestID,
                MediaServerControlPoint.operation("ImportResource"),
                "SourceURI", TextUtils.htmlEncode(String.valueOf(sourceURI)),
                "DestinationURI", TextUtils.htmlEncode(String.valueOf(importURI)));
    }

    public static int exportResource(String udn, String destURI, String sourceURI, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "ExportResource", requestID,
                MediaServerControlPoint.operation("ExportResource"),
                "SourceURI", TextUtils.htmlEncode(String.valueOf(sourceURI)),
                "DestinationURI", TextUtils.htmlEncode(String.valueOf(destURI)));
    }

    public static int deleteResource(String udn, String resourceURI, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "DeleteResource", requestID, MediaServerControlPoint.COMMON,
                "ResourceURI", TextUtils.htmlEncode(String.valueOf(resourceURI)));
    }

    public static int stopTransResource(String udn, String transferID, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "StopTransferResource", requestID,
                MediaServerControlPoint.COMMON, "TransferID", TextUtils.htmlEncode(String.valueOf(transferID)));
    }

    public static int getTransferProgress(String udn, String transferID, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CDS, "GetTransferProgress", requestID,
                MediaServerControlPoint.PROGRESS, "TransferID", TextUtils.htmlEncode(String.valueOf(transferID)));
    }

    public static int getProtocolInfo(String udn, RequestID requestID) {
        return mscp.send(udn, MediaServerControlPoint.CM, "GetProtocolInfo", requestID,
                MediaServerControlPoint.PROTOCOL_INFO);
    }

    /** An HTTP POST of a local file or an http URI's body; its progress comes by the request ID. */
    public static int postObject(String destUri, String srcUri, String contentType, RequestID requestID) {
        return srcUri == null ? FAILURE : mscp.post(destUri, srcUri, contentType, requestID);
    }

    public static int postObjectStopTransfer(int transferID) {
        return mscp.stopPost(transferID);
    }

    public static int subscribeDMS(String udn) {
        return mscp.subscribe(udn);
    }

    public static int unSubscribeDMS(String udn) {
        return mscp.unsubscribe(udn);
    }

    public static void mscpSetUserAgent(String userAgent) {
        setDefaultUserAgent(userAgent);
    }

    public static String mscpGetUserAgent() {
        return getDefaultUserAgent();
    }
}
