/*
 * Acts as a UPnP control point for media renderer devices: it registers a control point, keeps one
 * MediaRendererImpl per discovered device, routes each SOAP action response or error to a playback
 * or a screen callback, and runs one MrcpStreamServer per renderer IP address to produce content
 * and caption URIs. Discovery events arrive through onDeviceChanged, which adds or removes
 * renderers, while action results arrive through onActionResult, which hands failures to
 * handleActionError and successes to handleControlResponse. Both classify the action name with
 * getActionType before dispatching. Renderers, pending sessions, stream servers, captions and each
 * callback are guarded by their own monitors. registerControlPoint must run before generateUri,
 * because it acquires the streaming manager that new stream servers are built with;
 * unregisterControlPoint and terminate tear the servers and renderers down.
 */
package app.mediarenderer;

import android.util.Pair;

import com.samsung.android.upnp.common.ErrorException;

import handler.ActionHandler;
import app.control.ControlApi;
import app.upnp2.CpDeviceDescriptionInfo;
import app.device.ControlPointHandle;
import app.device.CpDiscoveryManager;
import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.listeners.EventSink;
import app.listeners.IndexedEventSink;
import app.listeners.ItemsListener;
import app.listeners.ResultListener;
import app.model2.DeviceInfo;
import upnp.mediashare.UPnPManager;
import app.model.ContentSource;
import app.model.ItemInfo.MediaItemInfo;
import app.relay.MrcpContentInfo;
import app.relay.MrcpStreamServer;
import app.relay.RelayContentInfo;
import app.relay.ResponseInfo;
import dalvafen.PlayerState;
import streaming.StreamingManager;
import streaming.StreamingManagerHolder;
import app.support.CommonUtils;
import app.support.CpArgument;
import app.support.DurationFormatter;
import app.support.Logger;
import app.support.PrivacyMasker;
import upnp.transport.OutgoingTcpSession;
import app.upnp.CpUtils;
import app.upnp.EventCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Serves as the event callback passed to UPnPManager.registerCP, so device changes and action
 * results for the registered control point are delivered to this instance.
 */
public class MediaRendererController implements EventCallback, ActionHandler {
    public static final Logger LOG = Logger.create2("Mrcp", "UPNP");
    /**
     * Sessions of actions still awaiting a response, guarded by their own monitor; onActionResult
     * removes each one as it completes, and cancelPendingActions cancels whatever remains.
     */
    public final List<OutgoingTcpSession> pendingActions = new ArrayList<>();
    /**
     * Monitor held while playbackCallback is assigned or invoked, so a callback swap or terminate
     * does not interleave with a delivery in progress.
     */
    public final Object playbackLock = new Object();
    /**
     * Monitor held while screenCallback is assigned or invoked; handleScreenResponse holds it for
     * its whole dispatch.
     */
    public final Object screenLock = new Object();
    /**
     * Known renderers, looked up by UDN with a linear scan; every access in this class
     * synchronizes on the list itself.
     */
    public final List<MediaRendererImpl> mediaRenderers = new ArrayList<>();
    /**
     * Additional monitor taken around renderer lookups and disposal; the list's own monitor is
     * still taken inside, and Java monitors are reentrant, so the nesting does not deadlock within
     * one thread.
     */
    public final Object rendererLock = new Object();
    /**
     * Stream servers keyed by the IP address each one was started on; updateServerNetwork re-keys
     * an entry when its interface's address changes.
     */
    public final Map<String, MrcpStreamServer> serverNetworks = new HashMap<>();
    /**
     * Maps a caption file path (key) to its caption URI (value); addCaptionMapping keeps the first
     * URI stored for a path.
     */
    public final Map<String, String> captionMap = new HashMap<>();
    public ResultListener deviceListener;
    public EventSink playbackCallback;
    public IndexedEventSink screenCallback;
    public ItemsListener eventListener;
    /**
     * Captured from CpDiscoveryManager at registration so getUserAgent reports the value the
     * control point was registered with.
     */
    public String userAgent;
    /**
     * Set by registerControlPoint and cleared by unregisterControlPoint; generateUri passes it to
     * every stream server it creates.
     */
    public StreamingManager streamingManager;
    public String resourceUri;

    /**
     * The two callbacks that have locks are assigned under them, matching how the setters and
     * terminate change them later.
     */
    public MediaRendererController(
            ResultListener deviceListener,
            EventSink playbackCallback,
            ItemsListener eventListener,
            IndexedEventSink screenCallback
    ) {
        this.deviceListener = deviceListener;
        synchronized (playbackLock) {
            this.playbackCallback = playbackCallback;
        }
        this.eventListener = eventListener;
        synchronized (screenLock) {
            this.screenCallback = screenCallback;
        }

    }

    public static MediaRendererController create(
            ResultListener deviceListener,
            EventSink playbackCallback,
            ItemsListener eventListener,
            IndexedEventSink screenCallback
    ) {
        return new MediaRendererController(deviceListener, playbackCallback, eventListener, screenCallback);
    }

    /**
     * Used once per caption map entry while searching: if the media URI contains the entry's
     * stored URI, the entry's file path becomes the result, so a caption URI that is a prefix or
     * fragment of a media URI is enough to match.
     */
    public static void matchCaptionEntry(
            final String mediaUri,
            final AtomicReference<String> result,
            final Map.Entry<String, String> entry) {
        final String uri = entry.getValue();
        final String path = entry.getKey();
        LOG.debug("getCaptionFilePathFromURI", "Captions comparing.. [" + uri + "] [" + path + "]");
        if (mediaUri.contains(uri)) {
            LOG.info("getCaptionFilePathFromURI", "Captions found [uri]" + uri + " [path]" + path);
            result.set(path);
        }
    }

    public static boolean isActionsArgument(final CpArgument arg) {
        return "Actions".equals(arg.getName());
    }

    /**
     * Strips every whitespace character, not just the ends, before splitting on commas; for
     * example " Play, Stop,\tSeek " gives [Play, Stop, Seek], and an empty value gives one empty
     * entry.
     */
    public static String[] splitActionList(final String value) {
        return value.trim().replaceAll("\\s", "").split(",");
    }

    /**
     * The entry is ignored; only whether a match has already been stored decides, which makes the
     * search stop taking entries after the first hit.
     */
    public static boolean isNotYetFound(
            final AtomicReference<String> result,
            final Map.Entry<String, String> entry) {
        return result.get() == null;
    }

    public String getResourceUri() {
        return this.resourceUri;
    }

    /**
     * Converts the RelTime argument in H:MM:SS form to whole seconds; a missing or empty value, or
     * any unparsable part, is raised as AS_FAILURE.
     */
    public int parseRelTimeSeconds(List<CpArgument> arguments) throws ErrorException {
        final String timeStr = CommonUtils.findArgValue(arguments, "RelTime");

        if (timeStr == null || timeStr.isEmpty()) {
            throw new ErrorException(ErrorCode.AS_FAILURE);
        }

        int seconds = 0;

        // For example "01:02:03.500" splits into "01", "02" and "03.500" and yields 1*3600 + 2*60
        // + 3 = 3723; "00:05" has no third part, so the index error is caught below and turned
        // into AS_FAILURE.
        final String[] deltaTimes = timeStr.split(":");
        try {
            final int hours = Integer.parseInt(deltaTimes[0]);
            final int minutes = Integer.parseInt(deltaTimes[1]);
            int secs;
            // Any fractional part of the seconds is dropped, not rounded, so "03.999" counts as 3
            // seconds.
            if (deltaTimes[2].contains(".")) {
                secs = Integer.parseInt(deltaTimes[2].split("\\.")[0]);
            } else {
                secs = Integer.parseInt(deltaTimes[2]);
            }
            seconds = (hours * 60 * 60) + (minutes * 60) + secs;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
            LOG.errorAndStore("onPlaybackExtractPosition", "Playback position [" + timeStr + "] could not be parsed!");
            throw new ErrorException(ErrorCode.AS_FAILURE);
        }

        return seconds;
    }

    /**
     * Maps the renderer's answer to a SetAVTransportURI response to an error code: NOT_FOUND when
     * no renderer has this UDN, STOPPED when onSetAVTransportResponse reports false, otherwise
     * SUCCESS.
     */
    public ErrorCode checkPlayerState(final String udn) {
        final MediaRendererImpl renderer = getMediaRendererFromList(udn);
        if (renderer == null) {
            return ErrorCode.AS_MRCP_PLAYER_NOT_FOUND;
        } else if (!renderer.onSetAVTransportResponse()) {
            return ErrorCode.AS_MRCP_PLAYER_STOPPED;
        }

        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Collects every token from all "Actions" output arguments into one flat list, hands it to the
     * renderer and returns it; a missing renderer is raised as AS_MRCP_PLAYER_NOT_FOUND before any
     * parsing.
     */
    public List<String> updateCurrentTransportActions(final String udn, final List<CpArgument> arguments)
            throws ErrorException {
        MediaRendererImpl renderer = null;
        synchronized (this.rendererLock) {
            renderer = this.getMediaRendererFromList(udn);
            if (renderer == null) {
                throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_NOT_FOUND);
            }
        }
        // Null argument values are dropped before splitting; two Actions arguments "Play,Stop" and
        // "Seek" give [Play, Stop, Seek] in argument order.
        final List<String> actions = arguments.stream().filter(arg -> isActionsArgument(arg)).map(arg -> arg.getValue())
                .filter(Objects::nonNull).map(str -> splitActionList(str)).flatMap(Arrays::stream)
                .collect(Collectors.toList());

        renderer.onCurrentTransportActions(actions);

        return actions;
    }

    /**
     * Stores the transport info arguments on the renderer, then returns the player state the
     * renderer holds afterwards, so the result depends on how the renderer interprets what it just
     * stored.
     */
    public PlayerState getMediaTransportInfo(final String udn, final List<CpArgument> arguments)
            throws ErrorException {
        MediaRendererImpl renderer = null;
        synchronized (this.rendererLock) {
            renderer = this.getMediaRendererFromList(udn);
            if (renderer == null) {
                throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_NOT_FOUND);
            }
        }
        renderer.storeTransportInfo(arguments);

        return renderer.getPlayerState();
    }

    /**
     * Returns the request id the renderer hands back for its pending Play, raising
     * AS_MRCP_PLAYER_NOT_FOUND for an unknown UDN.
     */
    public int takePendingRequestId(final String udn) throws ErrorException {
        final MediaRendererImpl renderer = getMediaRendererFromList(udn);
        if (renderer == null) {
            throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_NOT_FOUND);
        }

        // A value of -1 means the player is stopped.
        final int requestId = renderer.takeRequestId();
        if (requestId == -1) {
            throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_STOPPED);
        }

        return requestId;
    }

    /**
     * Same shape as checkPlayerState, but for a Seek response: a false result from
     * handleSeekResponse becomes AS_MRCP_PLAYER_STOPPED.
     */
    public ErrorCode checkPlayerReady(final String udn) {
        final MediaRendererImpl renderer = getMediaRendererFromList(udn);
        if (renderer == null) {
            return ErrorCode.AS_MRCP_PLAYER_NOT_FOUND;
        } else if (!renderer.handleSeekResponse()) {
            return ErrorCode.AS_MRCP_PLAYER_STOPPED;
        }
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Dispatches a successful playback-type response by action name to the matching
     * playbackCallback method; action names not listed here produce no callback.
     */
    public void handlePlaybackResponse(
            final String actionName,
            final List<CpArgument> outArgs,
            final int actionId,
            final String udn) {
        LOG.info("onPlaybackResponseReceived", "Response received for action : " + actionName + ", actionId: " + actionId);

        if (playbackCallback == null) {
            return;
        }

        // A successful SetAVTransportURI produces no callback at all here; only a missing or
        // stopped renderer is reported, through onPlay.
        if (actionName.equals("SetAVTransportURI")) {
            final ErrorCode setAvTransportCode = checkPlayerState(udn);
            if (setAvTransportCode != ErrorCode.AS_SUCCESS) {
                synchronized (playbackLock) {
                    playbackCallback.onPlay(udn, setAvTransportCode, actionId);
                }
            }
        } else if (actionName.equals("SetNextAVTransportURI")) {
            synchronized (playbackLock) {
                playbackCallback.onSetNextAvTransportUri(udn, ErrorCode.AS_SUCCESS, actionId);
            }
        } else if (actionName.equals("GetMediaInfo")) {

            final DeviceInfo info = extractMediaInfo(outArgs);
            String duration = info.getName();

            // The duration is replaced when it is null, empty, "NOT_IMPLEMENTED", or parses to
            // zero or less; parseDuration is reached only after the first three checks pass, and
            // the fallback may itself be empty if the metadata has no res duration.
            if (duration == null || duration.isEmpty() || "NOT_IMPLEMENTED".equals(duration)
                    || DurationFormatter.parseDuration(duration) <= 0) {
                // parse it from media duration from metadata
                duration = extractMediaDuration(outArgs);

                LOG.errorAndStore("onPlaybackResponseReceived", "Media duration is not valid [" + info.getName()
                        + "], extracted [" + duration + "] from metadata!");

                info.setName(duration);
            }

            synchronized (playbackLock) {
                playbackCallback.onGetMediaInfo(udn, info, ErrorCode.AS_SUCCESS, actionId);
            }

        } else if (actionName.equals("Play")) {
            // The callback is always sent; a failure to obtain the request id changes only the
            // error code, not whether onPlay fires.
            ErrorCode playError = ErrorCode.AS_SUCCESS;
            int requestId = actionId;
            try {
                // takeRequestId returning -1 makes takePendingRequestId throw, so the state is
                // reported as stopped with requestId still equal to actionId.
                requestId = takePendingRequestId(udn);
            } catch (ErrorException ee) {
                playError = ee.getErrorCode();
            }
            // Fall back to the action id when the renderer has no request id
            if (requestId == 0) {
                requestId = actionId;
            }
            synchronized (playbackLock) {
                playbackCallback.onPlay(udn, playError, requestId);
            }
        } else if (actionName.equals("Stop")) {
            synchronized (playbackLock) {
                playbackCallback.onStop(udn, ErrorCode.AS_SUCCESS, actionId);
            }
        } else if (actionName.equals("Pause")) {
            synchronized (playbackLock) {
                playbackCallback.onPause(udn, ErrorCode.AS_SUCCESS, actionId);
            }
        } else if (actionName.equals("Seek")) {
            final ErrorCode seekError = checkPlayerReady(udn);
            synchronized (playbackLock) {
                playbackCallback.onSeek(udn, seekError, actionId);
            }
        } else if (actionName.equals("Previous")) {
            synchronized (playbackLock) {
                playbackCallback.onPrevious(udn, ErrorCode.AS_SUCCESS, actionId);
            }
        } else if (actionName.equals("Next")) {
            synchronized (playbackLock) {
                playbackCallback.onNext(udn, ErrorCode.AS_SUCCESS, actionId);
            }
        } else if (actionName.equals("GetPositionInfo")) {

            // An unparsable or missing RelTime is still reported with AS_SUCCESS, with the
            // position set to -1 instead.
            int position = -1;
            try {
                position = parseRelTimeSeconds(outArgs);
            } catch (ErrorException ee) {
                // position stays -1
            }

            synchronized (playbackLock) {
                playbackCallback.onGetPositionInfo(udn, position, ErrorCode.AS_SUCCESS, actionId);
            }
        } else if (actionName.equals("GetTransportInfo")) {
            // When the renderer is missing, the state stays UNKNOWN and the NOT_FOUND code is
            // reported alongside it.
            ErrorCode transportInfoError = ErrorCode.AS_SUCCESS;
            PlayerState playerState = PlayerState.UNKNOWN;
            try {
                playerState = getMediaTransportInfo(udn, outArgs);
            } catch (ErrorException ee) {
                transportInfoError = ee.getErrorCode();
            }
            synchronized (playbackLock) {
                playbackCallback.onGetTransportInfo(udn, transportInfoError, actionId, playerState);
            }
        } else if (actionName.equals("GetCurrentTransportActions")) {
            // Only updates the renderer's stored actions; no playback callback is made for this
            // action, and failures are logged.
            try {
                updateCurrentTransportActions(udn, outArgs);
            } catch (ErrorException ee) {
                LOG.errorWithThrowable("onPlaybackResponseReceived", "GetCurrentTransportActions failed!", ee);
            }
        } else if (actionName.equals("X_GetZoomPort")) {
            // Port and AdditionalInfo are passed through as raw strings, null when the response
            // lacks them.
            final String port = CommonUtils.findArgValue(outArgs, "Port");
            final String additionalInfo = CommonUtils.findArgValue(outArgs, "AdditionalInfo");
            playbackCallback.onGetZoomPort(udn, ErrorCode.AS_SUCCESS, actionId, port, additionalInfo);
        } else if (actionName.equals("X_PrefetchURI")) {
            playbackCallback.onPrefetchUri(udn, ErrorCode.AS_SUCCESS, actionId);
        } else if (actionName.equals("X_RequestMobiletoTV")) {
            playbackCallback.onRequestMobileToTv(udn, actionName, ErrorCode.AS_SUCCESS, actionId);
        } else if (actionName.equals("X_SkipDynamicBuffer")) {
            playbackCallback.onSkipDynamicBuffer(udn, ErrorCode.AS_SUCCESS, actionId);
        } else if (actionName.equals("X_GetStoppedReason")) {
            final String reason = CommonUtils.findArgValue(outArgs, "StoppedReason");
            final String data = CommonUtils.findArgValue(outArgs, "StoppedReasonData");
            playbackCallback.onGetStoppedReason(udn, reason, data, ErrorCode.AS_SUCCESS, actionId);
        }

    }

    /**
     * Dispatches a successful volume or screen-sharing response to screenCallback while holding
     * screenLock for the whole call, so the callback cannot be swapped or cleared mid-dispatch;
     * unmatched action names do nothing.
     */
    public void handleScreenResponse(
            final String actionName,
            final List<CpArgument> outArgs,
            final int actionId,
            final String udn
    ) {

        synchronized (this.screenLock) {
            if (screenCallback == null) {
                return;
            }
            if (actionName.equals("X_SetZoom")) {
                screenCallback.onSetZoom(udn, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("X_SetAspectRatio")) {
                screenCallback.onSetAspectRatio(udn, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("X_GetAspectRatio")) {
                final String ratio = CommonUtils.findArgValue(outArgs, "AspectRatio");
                screenCallback.onGetAspectRatio(udn, ratio, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("X_Move360View")) {
                screenCallback.onMove360View(udn, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("X_Zoom360View")) {
                screenCallback.onZoom360View(udn, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("X_Origin360View")) {
                screenCallback.onOrigin360View(udn, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("X_ControlCaption")) {
                screenCallback.onControlCaption(udn, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("X_GetCaptionState")) {
                final String captions = CommonUtils.findArgValue(outArgs, "Captions");
                final String enabledCaptions = CommonUtils.findArgValue(outArgs, "EnabledCaptions");
                screenCallback.onGetCaptionState(udn, captions, enabledCaptions, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("GetVolume")) {
                final String volumeStr = CommonUtils.findArgValue(outArgs, "CurrentVolume");
                // A response without CurrentVolume is reported as volume -1.
                int volume = -1;
                if (volumeStr != null) {
                    volume = Integer.parseInt(volumeStr);
                }
                screenCallback.onGetVolume(udn, volume, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("SetVolume")) {
                // SetVolume responses carry no volume, so -1 is always reported.
                screenCallback.onSetVolume(udn, -1, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("GetMute")) {
                final String muteStr = CommonUtils.findArgValue(outArgs, "CurrentMute");
                // Only the exact string "1" means muted; "0", "true", any other value or a missing
                // argument all give false.
                final boolean mute = "1".equals(muteStr);
                screenCallback.onGetMute(udn, mute, ErrorCode.AS_SUCCESS, actionId);
            } else if (actionName.equals("SetMute")) {
                final String muteStr = CommonUtils.findArgValue(outArgs, "CurrentMute");
                final boolean mute = "1".equals(muteStr);
                screenCallback.onSetMute(udn, mute, ErrorCode.AS_SUCCESS, actionId);
            }
        }

    }

    /**
     * Terminates each renderer before emptying the list, so no renderer is dropped without being
     * shut down.
     */
    public void disposeRenderers() {
        synchronized (this.mediaRenderers) {
            for (final MediaRendererImpl renderer : this.mediaRenderers) {
                renderer.terminate();
            }
            this.mediaRenderers.clear();
        }
    }

    public void removePendingAction(final OutgoingTcpSession responseSocket) {
        synchronized (this.pendingActions) {
            this.pendingActions.remove(responseSocket);
        }
    }

    /**
     * Terminates and removes only the first renderer whose UDN matches, returning at once; the
     * error below is logged only when no renderer matched.
     */
    public void removeMediaRenderer(final String udn) {
        synchronized (this.mediaRenderers) {
            final Iterator<MediaRendererImpl> iter = this.mediaRenderers.iterator();

            while (iter.hasNext()) {
                final MediaRendererImpl mediaRenderer = iter.next();
                if (udn.equals(mediaRenderer.getUdn())) {
                    mediaRenderer.terminate();
                    iter.remove();
                    return;
                }
            }
        }

        LOG.errorAndStore("removeMediaRenderer", "Media Renderer not found.");
    }

    /**
     * Works out a numeric UPnP error code and description for a failed action, then reports it to
     * the playback or screen callback chosen by the action's type.
     */
    public void handleActionError(
            final int responseCode,
            final String actionName,
            final String responseStr,
            final OutgoingTcpSession responseSocket,
            final String udn) {
        String error = null;
        String errorDescription = null;
        int actualErrorCode = 0;

        // With no response body, an HTTP 401 becomes 606 "Action not authorized" and any other
        // status becomes 501 "Action Failed".
        if (responseStr == null || responseStr.isEmpty()) {
            if (responseCode == 401) {
                actualErrorCode = 606;
                errorDescription = "Action not authorized";
            } else {
                actualErrorCode = 501;
                errorDescription = "Action Failed";
            }
        } else {
            // A body without a SOAP body, or without a parsable error code and description, falls
            // back to AS_FAILURE's code with an empty description.
            error = CpUtils.extractSoapBody(responseStr);
            if (error == null) {
                LOG.errorAndStore("responseErrorHandle", "No XML response " + responseStr);
                actualErrorCode = ErrorCode.AS_FAILURE.getCode();
                errorDescription = "";

            } else {

                final Pair<Integer, String> ret = CpUtils.parseErrorResponse(error);

                if (ret == null) {
                    LOG.errorAndStore("responseErrorHandle", "No error description " + error);
                    actualErrorCode = ErrorCode.AS_FAILURE.getCode();
                    errorDescription = "";
                } else {
                    actualErrorCode = ret.first.intValue();
                    errorDescription = ret.second;
                }
            }
        }

        // Unknown action names are logged and dropped, so no callback learns of the failure.
        final String type = this.getActionType(actionName);

        if (type.equals("unknown")) {
            LOG.errorAndStore("responseErrorHandle", "GetActionType failed - " + actionName);
            return;
        } else if (type.equals("playback") && (playbackCallback != null)) {
            // Most playback errors are tagged with the session id of the failed request.
            int errorRequestId = responseSocket.getId();
            if (actionName.equals("Seek") || actionName.equals("Play")) {
                final MediaRendererImpl renderer = getMediaRenderer(udn);
                if (renderer == null) {
                    LOG.errorAndStore("responseErrorHandle", "MediaRenderer is not valid on this udn");
                    return;
                }
                // Seek and Play errors use the renderer's own request id instead, falling back to
                // the session id when it is 0; if the renderer is gone, nothing is reported.
                errorRequestId = renderer.getRequestId();
                if (errorRequestId == 0) {
                    errorRequestId = responseSocket.getId();
                }

                synchronized (this.playbackLock) {
                    playbackCallback
                            .onActionError(udn, actionName, errorRequestId, ErrorCode.fromCode(actualErrorCode),
                                    errorDescription);
                }

                return;
            }
            synchronized (this.playbackLock) {
                playbackCallback
                        .onActionError(udn, actionName, errorRequestId, ErrorCode.fromCode(actualErrorCode),
                                errorDescription);
            }
        } else if (type.equals("volume") || type.equals("screensharing")) {
            // Volume and screen-sharing errors always carry the session id, and are dropped when
            // no screen callback is set.
            synchronized (this.screenLock) {
                if (screenCallback == null) {
                    return;
                }
                screenCallback
                        .onActionError(udn, actionName, responseSocket.getId(), ErrorCode.fromCode(actualErrorCode),
                                errorDescription);
            }
        }
    }

    /**
     * Finds the server bound to interfaceName, updates its address, port and id, and marks it
     * running; when no server uses that interface nothing changes.
     */
    public void updateServerNetwork(final String interfaceName, final String ipAddress, final int port, final int serverId) {
        synchronized (this.serverNetworks) {
            String oldIpAddress = null;
            MrcpStreamServer server = null;

            // Servers are looked up by interface name, not by key. The map key is the IP address the
            // server was started on, which can change.
            for (final Map.Entry<String, MrcpStreamServer> entry : this.serverNetworks.entrySet()) {
                server = entry.getValue();
                if (server.getInterfaceName().equals(interfaceName)) {
                    oldIpAddress = entry.getKey();
                    server.updateServerInfo(ipAddress, port, serverId);
                    server.setRunning(true);
                    break;
                }
            }

            // The map is re-keyed only if the address changed, so the server moves from key A to
            // key B and later lookups by the new address find it.
            if (oldIpAddress != null && !ipAddress.equals(oldIpAddress)) {
                serverNetworks.remove(oldIpAddress);
                serverNetworks.put(ipAddress, server);
            }
        }
    }

    public void setPlaybackCallback(final EventSink callback) {
        synchronized (this.playbackLock) {
            playbackCallback = callback;
        }
    }

    public void setScreenCallback(final IndexedEventSink callback) {
        synchronized (this.screenLock) {
            screenCallback = callback;
        }
    }

    public void setResourceUri(final String uri) {
        this.resourceUri = uri;
    }

    /**
     * Registers this controller as a control point searching for MediaRenderer devices of the
     * given version, then acquires the streaming manager.
     */
    public ControlPointHandle registerControlPoint(final String type) throws ErrorException {

        final String searchType = "urn:schemas-upnp-org:device:MediaRenderer:" + type;
        final ControlPointHandle handle;
        try {
            // Example: type "1" searches for "urn:schemas-upnp-org:device:MediaRenderer:1". The
            // control point's user agent is the one set for the phone at this time.
            userAgent = CpDiscoveryManager.getUserAgent();
            handle = UPnPManager.registerCP(searchType, userAgent, this);
        } catch (ErrorException ee) {
            LOG.debug("start", "Registering CP Unsuccessful " + ee.getErrorCode());
            throw ee;
        }

        // Reached only after registration succeeded; a failed registration is rethrown above and
        // leaves streamingManager untouched.
        streamingManager = StreamingManagerHolder.acquire();

        return handle;
    }

    /**
     * Stops every stream server, releases the streaming manager, unregisters the control point,
     * then terminates and drops every renderer.
     */
    public void unregisterControlPoint(final ControlPointHandle handle) {
        synchronized (this.serverNetworks) {
            for (final Map.Entry<String, MrcpStreamServer> entry : this.serverNetworks.entrySet()) {
                // The servers were built with streamingManager by generateUri, so they are stopped
                // before it is released below.
                entry.getValue().stopMrcpServer();
            }
            serverNetworks.clear();
        }

        try {
            StreamingManagerHolder.release();
        } catch (ErrorException ee) {
            LOG.debug("stop", "Couldn't terminate the Streaming Manager " + ee.getErrorCode());
        }

        streamingManager = null;

        UPnPManager.unregisterCP(handle);

        synchronized (this.rendererLock) {
            disposeRenderers();
            LOG.errorAndStore("stop", "Unregistering CP Successful");
        }
    }

    /**
     * Clears all listeners first, so responses that arrive during or after shutdown find null
     * callbacks and are dropped, then cancels pending actions and discards servers and renderers.
     */
    public void terminate() {
        deviceListener = null;

        synchronized (this.playbackLock) {
            playbackCallback = null;
        }

        eventListener = null;

        synchronized (this.screenLock) {
            screenCallback = null;
        }

        // The class-wide lock serializes teardown across controller instances; a cancellation
        // failure is logged and teardown continues.
        synchronized (MediaRendererController.class) {
            try {
                cancelPendingActions();
            } catch (ErrorException ee) {
                LOG.debug("terminate", "Cancelling all control action references failed but terminate will proceed!");
            }

            synchronized (this.serverNetworks) {
                for (final Map.Entry<String, MrcpStreamServer> entry : this.serverNetworks.entrySet()) {
                    entry.getValue().stopMrcpServer();
                    entry.getValue().reset();
                }
                this.serverNetworks.clear();
            }

            synchronized (this.mediaRenderers) {
                for (final MediaRendererImpl renderer : this.mediaRenderers) {
                    // Renderers are unsubscribed here rather than terminated as in
                    // disposeRenderers, and then dropped from the list.
                    renderer.unsubscribe();
                }
                this.mediaRenderers.clear();
            }
        }
    }

    /**
     * Entry point for each finished action: userData must be the ActionContext given when the
     * action was sent, carrying the action name and the renderer UDN.
     */
    @Override
    public void onActionResult(
            final OutgoingTcpSession responseSocket,
            final int responseCode,
            final String responseStr,
            final Object userData) {
        // The session is removed first, on every path, so a finished action can no longer be
        // cancelled by cancelPendingActions.
        removePendingAction(responseSocket);

        final ActionContext context = (ActionContext) userData;
        if (responseCode != 200) {
            LOG.errorAndStore(
                    "onResponseReceived",
                    "action: " + context.getAction() + "responseCode: " + responseCode);

            // A failed Seek may be absorbed by the renderer through handleSeekError; when it
            // returns true, no error reaches the callbacks.
            if (!canSeek(context.getAction(), context.getDmr())) {
                handleActionError(responseCode, context.getAction(), responseStr, responseSocket, context.getDmr());
            }
            return;
        }

        // A 200 response without a SOAP body is logged and dropped, so no callback is made for it.
        String actionTag = CpUtils.extractSoapBody(responseStr);
        if (actionTag == null || actionTag.isEmpty()) {
            LOG.errorAndStore("onResponseReceived", "Error framing xml");
            return;
        }

        List<CpArgument> outArgs = CpUtils.parseOutputArgs(actionTag);
        if (outArgs == null) {
            LOG.debug("onResponseReceived", "There are no response arguments!");
        }

        handleControlResponse(context.getAction(), responseSocket, outArgs, context.getDmr());

    }

    /**
     * Keeps the renderer list in step with discovery and forwards each add or remove to
     * deviceListener; other event kinds are ignored.
     */
    @Override
    public void onDeviceChanged(
            CpDeviceDescriptionInfo descriptionInfo,
            ActionError action) {
        if (action == ActionError.DEVICE_ADDED) {
            LOG.logWithDetail("onDeviceChanged",
                    "[DEVICE_ADDED] : " + descriptionInfo.getFriendlyName() + " type: " + descriptionInfo
                            .getDeviceType(), ", UDN : " + descriptionInfo.getUdnWithInterface());

            synchronized (this.mediaRenderers) {
                // A device already known by its UDN with interface is not created again, but the
                // listener is still told it was added.
                if (getMediaRendererFromList(descriptionInfo.getUdnWithInterface()) == null) {
                    final MediaRendererImpl renderer = createMediaRenderer(descriptionInfo);
                    if (renderer != null) {
                        this.mediaRenderers.add(renderer);
                    }
                }
            }

            // The listener is read into a local once, so a concurrent terminate clearing the field
            // cannot make the null check and the call see different values.
            final ResultListener listener = deviceListener;
            if (listener != null) {
                listener.onCompleted(action, descriptionInfo.getFriendlyName(), descriptionInfo
                        .getUdnWithInterface());
            }
        } else if (action == ActionError.DEVICE_REMOVED) {
            LOG.logWithDetail("onDeviceChanged", "[DEVICE_REMOVED] : " + descriptionInfo.getFriendlyName(),
                    ", UDN : " + descriptionInfo.getUdnWithInterface());

            synchronized (this.mediaRenderers) {
                this.removeMediaRenderer(descriptionInfo.getUdnWithInterface());
            }

            final ResultListener listener = deviceListener;
            if (listener != null) {
                listener.onCompleted(action, descriptionInfo.getFriendlyName(), descriptionInfo
                        .getUdnWithInterface());
            }
        }
    }

    /**
     * Stores the path-to-URI pair only when the path has no URI yet, so a repeated path keeps its
     * first URI.
     */
    public void addCaptionMapping(final String path, final String uri) {
        final String result = getCaptionUriFromFilePath(path);
        if (result == null) {
            synchronized (this.captionMap) {
                this.captionMap.put(path, uri);
            }
        }
    }

    public void addPendingAction(final OutgoingTcpSession responseSocket) {
        synchronized (this.pendingActions) {
            this.pendingActions.add(responseSocket);
        }
    }

    /**
     * Cancels each pending session and then empties the list; if a cancellation throws, the loop
     * stops there and the list is not cleared.
     */
    public void cancelPendingActions() throws ErrorException {
        synchronized (pendingActions) {
            for (final OutgoingTcpSession responseSocket : pendingActions) {
                ControlApi.cancelAction(responseSocket);
            }
            pendingActions.clear();
        }
    }

    /**
     * True only for a Seek action whose renderer exists and whose handleSeekError returns true;
     * every other action gives false.
     */
    public boolean canSeek(final String action, final String udn) {
        boolean seek = false;
        if (action.equals("Seek")) {
            final MediaRendererImpl renderer = getMediaRendererFromList(udn);
            if (renderer != null) {
                seek = renderer.handleSeekError();
            }
        }
        return seek;
    }

    /**
     * Routes a successful response by action type; GetProtocolInfo is consumed here and only
     * checks that its renderer is still known.
     */
    public void handleControlResponse(

            final String actionName,
            final OutgoingTcpSession responseSocket,
            final List<CpArgument> outArgs,
            final String udn) {
        if (actionName.equals("GetProtocolInfo")) {
            final MediaRendererImpl dmr = getMediaRendererFromList(udn);
            if (dmr == null) {
                LOG.errorAndStore("controlResponseReceived", "MediaRenderer is not valid on this udn for the GetProtocolInfo");
            }
            return;
        }

        final String type = getActionType(actionName);

        if (type.isEmpty()) {
            LOG.errorAndStore("controlResponseReceived", "Unknown action response received (" + actionName + ")");
            return;
        } else if ((this.playbackCallback != null) && type.equals("playback")) {
            handlePlaybackResponse(actionName, outArgs, responseSocket.getId(), udn);
        } else if (type.equals("volume") || type.equals("screensharing")) {
            handleScreenResponse(actionName, outArgs, responseSocket.getId(), udn);
        }
    }

    /**
     * Builds a renderer and sends GetProtocolInfo to it; if that send fails, null is returned and
     * the caller does not add the renderer.
     */
    public MediaRendererImpl createMediaRenderer(final CpDeviceDescriptionInfo descriptionInfo) {

        final MediaRendererImpl renderer = MediaRendererImpl.create(this, descriptionInfo);

        try {
            renderer.getProtocolInfo();
        } catch (ErrorException ee) {
            LOG.errorAndStore("createMediaRenderer", "Error in sending GetProtocolInfo action!!! " + ee.getErrorCode());
            return null;
        }

        // The renderer is given the callbacks current at creation time, so it receives them as
        // they were when the device was added.
        renderer.setRcsResponseListener(screenCallback);

        renderer.setPlaybackResponseListener(playbackCallback);

        renderer.setListener(eventListener);

        return renderer;
    }

    /**
     * Reads the duration attribute of the res element in CurrentURIMetaData; if several such
     * arguments exist, the last one with a duration wins, and the result is empty when none has
     * one.
     */
    public final String extractMediaDuration(List<CpArgument> outArgs) {
        String duration = "";

        for (final CpArgument arg : outArgs) {
            if ("CurrentURIMetaData".equals(arg.getName())) {
                final String ret = CpUtils.getElementAttribute(arg.getValue(), "res", "duration");
                if (ret != null) {
                    duration = ret;
                }
            }
        }

        return duration;
    }

    /**
     * Copies GetMediaInfo output arguments into DeviceInfo fields: MediaDuration goes into name,
     * NrTracks into type, CurrentURI into address, NextURI into model, PlayMedium into serial,
     * RecordMedium into version, WriteStatus into description, NextURIMetaData into manufacturer
     * and CurrentURIMetaData into url; a non-numeric NrTracks is logged and skipped.
     */
    public DeviceInfo extractMediaInfo(final List<CpArgument> outArgs) {
        final DeviceInfo info = new DeviceInfo();

        for (final CpArgument arg : outArgs) {
            switch (arg.getName()) {
                case "MediaDuration":
                    final String value = arg.getValue();
                    info.setName(value);
                    break;
                case "NrTracks":
                    try {
                        info.setType(Integer.parseInt(arg.getValue()));
                    } catch (NumberFormatException nfe) {
                        LOG.errorWithThrowable("extractMediaInfo", "Number of tracks must have a numeric value!", nfe);
                    }
                    break;
                case "CurrentURI":
                    info.setAddress(arg.getValue());
                    break;
                case "NextURI":
                    info.setModel(arg.getValue());
                    break;
                case "PlayMedium":
                    info.setSerial(arg.getValue());
                    break;
                case "RecordMedium":
                    info.setVersion(arg.getValue());
                    break;
                case "WriteStatus":
                    info.setDescription(arg.getValue());
                    break;
                case "NextURIMetaData":
                    info.setManufacturer(arg.getValue());
                    break;
                case "CurrentURIMetaData":
                    info.setUrl(arg.getValue());
                    break;
                default:
                    break;
            }
        }

        return info;
    }

    /**
     * Unlike generateUri, this never creates a server: it returns null when the IP is empty, the
     * server for that IP is not running, or no server exists for it.
     */
    public String generateCaptionUri(final String ipAddress, final ContentSource source, final String path) {
        MrcpStreamServer srvNetwork = null;
        String uri = null;

        if (ipAddress.isEmpty()) {
            LOG.errorAndStore("generateCaptionURI", "Renderer IP is empty");
            return null;
        }

        synchronized (this.serverNetworks) {
            srvNetwork = serverNetworks.get(ipAddress);
            if (srvNetwork != null && !srvNetwork.isRunning()) {
                LOG.errorAndStore("generateCaptionURI", "Server network is down");
                return null;
            }
        }

        if (srvNetwork != null) {
            uri = srvNetwork.generateCaptionURI(source, path);
        } else {
            LOG.errorAndStore("generateCaptionURI", "Cannot find server network");
        }

        return uri;
    }

    /**
     * Returns a URI for the item served from the stream server for the renderer's IP, creating and
     * starting that server on port 3434 the first time the IP is seen.
     */
    public ResponseInfo generateUri(
            final String ipAddress,
            final MediaItemInfo itemInfo,
            final ContentSource source,
            final String path) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            LOG.errorAndStore("generateURI", "Renderer IP is empty");
            return null;
        }

        MrcpStreamServer srvNetwork = null;
        synchronized (this.serverNetworks) {
            srvNetwork = serverNetworks.get(ipAddress);
            if (srvNetwork != null && !srvNetwork.isRunning()) {
                LOG.errorAndStore("generateURI", "Server network interface is down");
                return null;
            }

            // Lookup and creation happen under one lock, so two concurrent calls for the same IP
            // cannot both start a server; a server that fails to start is stopped and never
            // stored.
            if (srvNetwork == null) {
                srvNetwork = MrcpStreamServer.create(streamingManager, this);
                if (srvNetwork.startMrcpServer(ipAddress, 3434) == ErrorCode.AS_SUCCESS) {
                    serverNetworks.put(ipAddress, srvNetwork);
                } else {
                    LOG.logWithDetail("generateURI", "Cannot create server", ", ip : " + ipAddress);
                    srvNetwork.stopMrcpServer();
                    return null;
                }
            }
        }

        // URI generation itself runs outside the lock, on the server found or created above.
        return srvNetwork.generateURI(itemInfo, source, path);
    }

    /**
     * Classifies an action as "playback", "volume", "screensharing" or "unknown" by checking which
     * list of names contains it.
     */
    public String getActionType(final String actionName) {
        String type;

        final String playbackActions =
                "GetPositionInfo;GetTransportInfo;GetMediaInfo;GetCurrentTransportActions;SetAVTransportURI;" +
                        "SetNextAVTransportURI;Play;Stop;Pause;Seek;Previous;Next;X_GetZoomPort;" +
                        "X_SkipDynamicBuffer;X_GetStoppedReason;X_PrefetchURI;X_RequestMobiletoTV;";

        // The checks are substring containment, not whole-name matches, so any name that appears
        // inside a longer listed name also matches; the playback list is checked first.
        if (playbackActions.contains(actionName)) {
            type = "playback";
        } else {
            if ("GetVolume;SetVolume;GetMute;SetMute".contains(actionName)) {
                type = "volume";
            } else {
                if (("X_SetZoom;X_SetAspectRatio;X_GetAspectRatio;X_Move360View;" +
                        "X_Zoom360View;X_Origin360View;X_ControlCaption;X_GetCaptionState")
                        .contains(actionName)) {
                    type = "screensharing";
                } else {
                    LOG.errorAndStore("getActionType", "Action " + actionName + " is unknown.");
                    type = "unknown";
                }
            }
        }
        return type;
    }

    /**
     * Finds the caption file path whose stored URI is contained in mediaUri, returning null when
     * the map is empty or nothing matches.
     */
    public String getCaptionFilePathFromUri(final String mediaUri) {
        LOG.verbose("getCaptionFilePathFromURI", "enter");
        AtomicReference<String> result = new AtomicReference<>(null);
        if (!this.captionMap.isEmpty()) {
            synchronized (this.captionMap) {
                // The filter is evaluated lazily as each entry is pulled, so once one entry
                // matches, the remaining entries are skipped and the first match in the map's
                // iteration order wins.
                this.captionMap.entrySet().stream().filter(entry -> isNotYetFound(result, entry)).iterator()
                        .forEachRemaining(entry -> matchCaptionEntry(mediaUri, result, entry));
            }
        }

        LOG.verbose("getCaptionFilePathFromURI", "exit");
        return result.get();
    }

    /**
     * Returns the URI stored for an exact file path, or null when the map is empty or holds no
     * entry for that path.
     */
    public String getCaptionUriFromFilePath(final String filePath) {
        LOG.verbose("getCaptionURIFromFilePath", "enter");
        if (!this.captionMap.isEmpty()) {
            synchronized (this.captionMap) {
                final String uri = this.captionMap.get(filePath); // Try to find its uri
                if (uri != null) {
                    LOG.info(
                            "getCaptionURIFromFilePath",
                            "Caption path exists " + PrivacyMasker.obscureFilePathIfNeeded(filePath));
                } else {
                    LOG.info("getCaptionURIFromFilePath", "Caption uri not present in caption map!");
                }
                return uri;
            }
        }

        LOG.info("getCaptionURIFromFilePath", "Caption list is empty ");
        LOG.verbose("getCaptionURIFromFilePath", "exit");
        return null;
    }

    /**
     * Locks the renderer list around the lookup; getMediaRendererFromList takes the same monitor
     * again, which is allowed because monitors are reentrant.
     */
    public MediaRendererImpl getMediaRenderer(final String udn) {
        LOG.verbose("getMediaRenderer", "enter");
        MediaRendererImpl target = null;
        synchronized (this.mediaRenderers) {
            target = getMediaRendererFromList(udn);
        }
        LOG.verbose("getMediaRenderer", "exit");
        return target;
    }

    /**
     * Returns the first renderer whose UDN equals udn, or null for an empty list or no match.
     */
    public MediaRendererImpl getMediaRendererFromList(final String udn) {
        synchronized (this.mediaRenderers) {
            if (this.mediaRenderers.isEmpty()) {
                LOG.debug("getMediaRendererFromList", "media renderer list empty");
                return null;
            }

            for (final MediaRendererImpl renderer : this.mediaRenderers) {
                if (udn.equals(renderer.getUdn())) {
                    return renderer;
                }
            }
        }

        return null;
    }

    /**
     * The address is used only to check that a stream server exists for it; the path itself is
     * resolved through MrcpStreamServer's static content lookup.
     */
    public String getFilePathFromUri(final String address, final String uri) {
        MrcpStreamServer srvNetwork = null;
        synchronized (this.serverNetworks) {
            srvNetwork = this.serverNetworks.get(address);
        }

        if (srvNetwork == null) {
            return null;
        }

        // Each failing step returns null: no physical path in the URI, or no content registered
        // for that path.
        final String physicalPath = MrcpStreamServer.extractPhysicalPath(uri);
        if (physicalPath == null) {
            LOG.errorAndStore("getFilePathFromURI", "Extracting physical path failed!");
            return null;
        }

        final MrcpContentInfo info = MrcpStreamServer.getContent(physicalPath);
        if (info == null) {
            LOG.errorAndStore("getFilePathFromURI", "Retrieving content info failed for path " + physicalPath + "!");
            return null;
        }

        // For relay content the web URI is returned in place of the path.
        if (info instanceof RelayContentInfo) {
            return ((RelayContentInfo) info).getWebUri();
        } else {
            return info.getPath();
        }

    }

    /**
     * Null until registerControlPoint has run.
     */
    public String getUserAgent() {
        return this.userAgent;
    }
}
