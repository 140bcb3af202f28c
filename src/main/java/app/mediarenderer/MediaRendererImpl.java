/*
 * Drives one UPnP media renderer as a control point: playback, seek, volume, mute, zoom, caption
 * and 360-view requests become AVTransport, RenderingControl or ConnectionManager actions sent
 * through an AvTransportController. A playback start records the content source, the image flag
 * and any seek to apply, then sets the transport URI. When that request is answered,
 * onSetAVTransportResponse decides whether to seek first or just play. Later responses and event
 * arguments update playerState and may send a deferred seek. The seek fields, the two seek flags
 * and stopRequested are shared by the start methods, the response handlers and the event filter.
 * terminate clears seek state, unsubscribes and drops the filter and listener.
 */
package app.mediarenderer;

import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.allshare.Device;
import com.samsung.android.upnp.common.ErrorException;

import app.icon.IconInfo;
import app.listeners.EventSink;
import app.listeners.IndexedEventSink;
import app.listeners.ItemsListener;
import app.model.ContentSource;
import app.model.ItemInfo.BrowseResult;
import app.model.ItemInfo.ItemDetails;
import app.model.ItemInfo.ItemType;
import app.model.ItemInfo.MediaItem;
import app.model.ItemInfo.MediaItemInfo;
import app.model.ItemInfo.ResourceInfo;
import app.model.MediaPlayerControl;
import app.relay.MrcpContentInfo;
import app.relay.MrcpStreamServer;
import app.relay.RelayHandler;
import app.relay.ResponseInfo;
import app.support.CommonUtils;
import app.support.CpArgument;
import app.support.Logger;
import app.support.PrivacyMasker;
import app.upnp2.CpDeviceDescriptionInfo;
import app.upnp2.ServiceDescription;
import app.upnp2.ServiceMaps;
import uri.UriParser;
import dalvafen.PlayerState;
import allshare.error.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the event-argument filter: the constructor hands this instance to
 * EventSubscriber, and accept is the filter hook that reads TransportState from incoming argument
 * lists.
 */
public class MediaRendererImpl
        implements MediaPlayerControl, ListFilter {

    public static final Logger LOG = Logger.create2("MediaRendererImpl",
            "UPNP");

    /**
     * True when the queued seek must be sent before Play. updateSeekState sets it, and
     * handleSeekError consumes it with compareAndSet so the fallback to play-then-seek happens at
     * most once per start.
     */
    public final AtomicBoolean seekBeforePlay = new AtomicBoolean(false);

    /**
     * True when the queued seek waits until the renderer reports PLAYING and offers Seek. accept,
     * storeTransportInfo and onCurrentTransportActions read it.
     */
    public final AtomicBoolean seekAfterPlay = new AtomicBoolean(false);

    /**
     * Held only by clearSeekState and setSeekState; the other reads of seekMode and seekPosition
     * in this class do not take it.
     */
    public final Object lock = new Object();

    public final CpDeviceDescriptionInfo deviceInfo;
    public final MediaRendererController listener;
    public final AvTransportController commandSender;
    public final EventSubscriber subscription;

    /**
     * Set by stop() and cleared when a new playback, a seek or a resume starts. A true value,
     * consumed by compareAndSet, makes the response handlers send Stop or drop the follow-up
     * action instead of continuing playback.
     */
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * Unit of the queued seek. It is "REL_TIME" when a positive position was queued for non-image
     * content; otherwise it is whatever mode setSeekState received, which may be null or "".
     */
    public String seekMode;
    public PlayerState playerState = PlayerState.UNKNOWN;
    /**
     * -1 means no seek is queued. Only values above 0 make updateSeekState plan a seek.
     */
    public long seekPosition = -1;
    /**
     * Holds the id returned by the last transport-URI request. takeRequestId hands it out once and
     * resets it to 0.
     */
    public int requestId = 0;
    public Device.DeviceDomain deviceDomain = Device.DeviceDomain.UNKNOWN;
    /**
     * Remembers the source of the current playback so setNextTransportUri and prefetchUri send
     * follow-up items with the same source.
     */
    public ContentSource contentSource = ContentSource.NONE;
    /**
     * Restricts seek to the TRACK_NR unit and stops setSeekState from storing a time position.
     */
    public boolean isImage = false;

    /**
     * Builds the command sender and the event subscriber from the same device description and
     * controller, so both talk to the same device.
     */
    public MediaRendererImpl(MediaRendererController listener,
                             CpDeviceDescriptionInfo deviceInfo) {
        this.listener = listener;
        this.deviceInfo = deviceInfo;
        this.commandSender = new AvTransportController(deviceInfo, listener);
        this.subscription = new EventSubscriber(listener, deviceInfo, this);
    }

    /**
     * Returns a new mutable list on every call, because callers append action-specific arguments
     * to it. Instance "0" is the single AVTransport/RenderingControl instance these actions
     * address.
     */
    public static List<CpArgument> createInstanceArgs() {
        List<CpArgument> actionParam = new ArrayList<>();
        actionParam.add(new CpArgument("InstanceID", "0"));
        return actionParam;
    }

    public static MediaRendererImpl create(MediaRendererController listener,
                                           CpDeviceDescriptionInfo deviceInfo) {
        return new MediaRendererImpl(listener, deviceInfo);
    }

    /**
     * Uses a substring test, so a prefix ending in ":" matches any versioned type, such as a type
     * ending in ":1". A null service never matches.
     */
    public static boolean containsService(String type,
                                          ServiceDescription service) {
        return service != null && service.getServiceType().contains(type);
    }

    public static boolean isTransportActionsArg(CpArgument a) {
        return "CurrentTransportActions".equals(a.getName());
    }

    /**
     * Trims the string, removes all remaining whitespace, then splits on commas. For example "
     * Play, Seek ,Stop" becomes "Play,Seek,Stop" and then ["Play", "Seek", "Stop"]. An empty
     * string gives a single empty entry.
     */
    public static String[] splitActions(String string) {
        return string.trim().replaceAll("\\s", "").split(",");
    }

    @Override
    public void setListener(ItemsListener listener) {
        // A null listener is only logged, and the subscriber keeps whatever listener it already
        // had.
        if (listener == null) {
            LOG.errorAndStore("setEventListener",
                    "MediaRendererEventListener callback is empty.");
            return;
        }
        subscription.setListener(listener);
    }

    @Override
    public int getZoomPort() throws ErrorException {
        // Like the other action wrappers, it returns the int that invokeAction gives back for the
        // sent action; the reply data is not returned here.
        return commandSender.invokeAction("X_GetZoomPort",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    @Override
    public int getMediaInfo() throws ErrorException {
        return commandSender.invokeAction("GetMediaInfo",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    @Override
    public PlayerState getPlayerState() {
        return playerState;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public Bundle playLocalContent(MediaItemInfo info,
                                   long seekPosition) throws ErrorException {
        // Clears any earlier stop so onSetAVTransportResponse does not cancel this new playback
        // when the URI response arrives.
        stopRequested.set(false);
        // The MIME type is resolved from the id and the given type, then written back into info,
        // because buildUri and the image check below read it from there.
        final String mimeType = Packet.resolveMimeType(info.getId(),
                info.getMimeType());
        info.setMimeType(mimeType);
        final ResponseInfo uri = commandSender.buildUri(info,
                ContentSource.LOCAL,
                "");
        // contentSource and isImage must be set before setSeekState, which reads isImage to decide
        // whether a position is stored.
        contentSource = ContentSource.LOCAL;
        isImage = info.getMimeType().startsWith("image");
        // With a null mode, a positive position on non-image content still queues a REL_TIME seek;
        // otherwise seekMode becomes null and no seek is planned.
        setSeekState(seekPosition,
                null);
        try {
            // requestId is kept so takeRequestId can return it later. The bundle gives the caller
            // the URI that was sent and the same id.
            requestId = commandSender.setAvTransportUriWithMetaData(uri.getUri(),
                    info.getId(),
                    info.getMimeType(),
                    info.getTitle(),
                    null,
                    uri.getSubtitles(),
                    uri.getCaptions(),
                    info.getContentAttr(),
                    uri.getAlbumArtUri(),
                    contentSource);
            final Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_STRING_PLAYING_URI",
                    uri.getUri());
            bundle.putInt("BUNDLE_INT_REQUEST_ID",
                    requestId);
            return bundle;
        } catch (final ErrorException e) {
            // Dropping seekMode on failure keeps a later updateSeekState from planning a seek for
            // playback that never started. seekPosition is left as it was.
            seekMode = null;
            throw e;
        }
    }

    @Override
    public int setAspectRatio(String aspectRatio) throws ErrorException {
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("AspectRatio", aspectRatio));
        return commandSender.invokeAction("X_SetAspectRatio",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    @Override
    public int getMute() throws ErrorException {
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("Channel", "Master"));
        return commandSender.invokeAction("GetMute",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    @Override
    public int getCaptionState() throws ErrorException {
        return commandSender.invokeAction("X_GetCaptionState",
                "urn:schemas-upnp-org:service:RenderingControl:",
                createInstanceArgs());
    }

    /**
     * Resets all four seek fields together under the lock, so setSeekState cannot interleave with
     * a partial reset.
     */
    public void clearSeekState() {
        synchronized (lock) {
            LOG.info("clearSeekState",
                    "Seek state cleared! Previous state [SeekBeforePlay = " + seekBeforePlay.get()
                            + ", SeekAfterPlay = " + seekAfterPlay.get() + "]");
            seekMode = null;
            seekPosition = -1;
            seekBeforePlay.set(false);
            seekAfterPlay.set(false);
        }
    }

    public int getCurrentTransportActions() throws ErrorException {
        final String serviceType = "urn:schemas-upnp-org:service:AVTransport:";
        // Checks that the AVTransport service's action table lists the action. If it does not, the
        // method throws the optional-action-not-implemented error without sending anything.
        if (!resolve(serviceType).getActions().containsKey("GetCurrentTransportActions")) {
            throw new ErrorException(ErrorCode.UPNP_ERR_OPTIONAL_ACTION_NOT_IMPLEMENTED);
        }
        return commandSender.invokeAction("GetCurrentTransportActions",
                serviceType,
                createInstanceArgs());
    }

    public String getDeviceModel() {
        final String model = deviceInfo.getManufacturer();
        // A null or empty manufacturer becomes "NA", so updateSeekState can lower-case the result
        // without a null check.
        return TextUtils.isEmpty(model) ? "NA" : model;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getUdn() {
        return deviceInfo.getUdnWithInterface();
    }

    /**
     * Collects every CurrentTransportActions value in the list, splits each into action names and
     * looks for an exact "Seek". For example "Play, Seek" gives true and "Play,Stop" gives false.
     * Null values are skipped.
     */
    public final boolean hasSeekAction(final List<CpArgument> argList) {
        return argList.stream()
                .filter(MediaRendererImpl::isTransportActionsArg)
                .map(CpArgument::getValue)
                .filter(Objects::nonNull)
                .map(MediaRendererImpl::splitActions)
                .flatMap(Arrays::stream)
                .anyMatch("Seek"::equals);
    }

    public void onCurrentTransportActions(final List<String> actions) {
        LOG.info("onGetCurrentTransportActionsResponse",
                "Actions: " + actions);
        // Sends the deferred seek only when one is waiting for PLAYING and the renderer lists Seek
        // among its current actions.
        if (seekAfterPlay.get() && actions.contains("Seek")) {
            seekToLastPosition();
        }
    }

    /**
     * Reads and zeroes the stored id. If a stop is pending it sends Stop and returns -1 instead.
     * For example, with requestId 7 and a pending stop the result is -1 and requestId is 0
     * afterwards.
     */
    public int takeRequestId() {
        final int i = requestId;
        requestId = 0;
        return stopIfPending() ? -1 : i;
    }

    /**
     * Returns true only when the failed seek is retried by playing first. A pending stop is
     * checked before anything else, so a stop always wins over the retry.
     */
    public boolean handleSeekError() {
        if (stopIfPending()) {
            clearSeekState();
            return false;
        }
        // A failed seek-before-play turns into play-then-seek. seekAfterPlay is set before play()
        // so the PLAYING event or transport info can trigger the second attempt through
        // seekToLastPosition.
        if (seekBeforePlay.compareAndSet(true,
                false)) {
            try {
                LOG.info("onSeekErrorResponse",
                        "Seek before play failed, play and then try to seek again!");
                seekAfterPlay.set(true);
                play();
                return true;
            } catch (final ErrorException e) {
                LOG.errorWithThrowable("onSeekErrorResponse",
                        "Play also failed after the failed seek!",
                        e);
                clearSeekState();
                return false;
            }
        }
        clearSeekState();
        return false;
    }

    /**
     * The flag is read before clearSeekState because clearSeekState resets it. A seek sent before
     * play must be followed by Play, while a seek sent after play needs nothing more.
     */
    public boolean handleSeekResponse() {
        final boolean wasSeekBeforePlay = seekBeforePlay.get();
        clearSeekState();
        if (stopIfPending()) {
            return false;
        }
        if (wasSeekBeforePlay) {
            try {
                play();
            } catch (final ErrorException e) {
                LOG.errorWithThrowable("onSeekResponse",
                        "Play failed after the successful seek!",
                        e);
                return false;
            }
        }
        return true;
    }

    @Override
    public int stop() throws ErrorException {
        // The flag is set before sending Stop, so handlers of responses still in flight see it and
        // do not start playback again.
        stopRequested.set(true);
        return commandSender.invokeAction("Stop",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    /**
     * Handles the reply to the transport-URI request. A stop requested in the meantime is consumed
     * and nothing is sent. Otherwise the seek plan is computed and either the seek or Play is
     * sent. Returns true when that follow-up action was sent.
     */
    public boolean onSetAVTransportResponse() {
        if (stopRequested.compareAndSet(true,
                false)) {
            return false;
        }
        // Must run here rather than at start time, because it combines the seekMode and
        // seekPosition stored by the start method with the device properties.
        updateSeekState();
        try {
            if (seekBeforePlay.get()) {
                seek(seekMode,
                        seekPosition);
            } else {
                play();
            }
            return true;
        } catch (final ErrorException e) {
            LOG.debug("onSetAVTransport_Response",
                    "Sending action failed!!!" + e.getErrorCode());
            return false;
        }
    }

    @Override
    public ServiceMaps resolve(String serviceType) {
        // An empty type gives null. Otherwise the first service in the device list whose type
        // contains the given prefix is used, and null is returned when none matches.
        final ServiceDescription service = TextUtils.isEmpty(serviceType) ? null :
                deviceInfo.getServiceList()
                        .stream()
                        .filter(s -> containsService(serviceType,
                                s))
                        .findFirst()
                        .orElse(null);
        return service != null ? service.getServiceTables() : null;
    }

    // Samsung TVs other than soundbars take the seek before play; other renderers seek once playing.
    public final void updateSeekState() {
        // Example: seekPosition 30000, seekMode "REL_TIME", a matching manufacturer, a non-empty
        // product capability and a device type other than "SOUNDBAR" set seekBeforePlay. If any
        // device condition fails, seekAfterPlay is set instead. Position 0 or an empty mode sets
        // neither flag.
        seekBeforePlay.set(
                seekPosition > 0 &&
                        !TextUtils.isEmpty(seekMode) &&
                        getDeviceModel().toLowerCase().contains("samsung") &&
                        !TextUtils.isEmpty(deviceInfo.getProductCap()) &&
                        !"SOUNDBAR".equals(deviceInfo.getDeviceType()));
        seekAfterPlay.set(
                !seekBeforePlay.get() &&
                        seekPosition > 0 &&
                        !TextUtils.isEmpty(seekMode));
        LOG.info("queueSeek",
                seekBeforePlay.get() ?
                        "Seek before play" : seekAfterPlay.get() ?
                        "Seek after play" : "Skip seek");
    }

    /**
     * Only the first TransportState argument is used. A missing argument or a null value returns
     * true. Otherwise the result is whether updateTransportState changed the player state, which
     * is false for unknown values.
     */
    @Override
    public boolean accept(List<CpArgument> list) {
        for (int i = 0;
             i < list.size();
             ++i) {
            final CpArgument arg = list.get(i);
            if ("TransportState".equals(arg.getName())) {
                final String value = arg.getValue();
                if (value == null) {
                    LOG.warn("onEventReceived",
                            "No transport state!");
                    return true;
                }
                final boolean result = updateTransportState(value);
                // hasSeekAction scans the same list, so the deferred seek fires only when
                // CurrentTransportActions arrives in the same event as PLAYING.
                if ("PLAYING".equals(value) &&
                        hasSeekAction(list) && seekAfterPlay.get()) {
                    seekToLastPosition();
                }
                return result;
            }
        }
        return true;
    }

    public void seekToLastPosition() {
        LOG.info("seek",
                "Seeking to the last position! Position = " + seekPosition
                        + ", Mode = " + seekMode);
        // The fields are copied before clearSeekState resets them, so the seek still uses the
        // queued mode and position. Clearing first also keeps later PLAYING events from seeking a
        // second time.
        final String seekMode = this.seekMode;
        final long seekPosition = this.seekPosition;
        clearSeekState();
        try {
            seek(seekMode,
                    seekPosition);
        } catch (final ErrorException e) {
            LOG.errorWithThrowable("seek",
                    "Seeking to the last position failed!",
                    e);
        }
    }

    @Override
    public int setNextTransportUri(MediaItemInfo trackItem,
                                   Bundle item) throws ErrorException {
        // Sends the next track with the current playback's content source.
        return commandSender.sendAction(trackItem,
                item,
                "SetNextAVTransportURI",
                "NextURI",
                "NextURIMetaData",
                contentSource);
    }

    public void getProtocolInfo() throws ErrorException {
        // Sent with a null argument list, since this ConnectionManager action takes no InstanceID.
        commandSender.invokeAction("GetProtocolInfo",
                "urn:schemas-upnp-org:service:ConnectionManager:",
                null);
    }

    @Override
    public int getTransportInfo() throws ErrorException {
        return commandSender.invokeAction("GetTransportInfo",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    public int play() throws ErrorException {
        final List<CpArgument> actionParam = createInstanceArgs();
        // Speed "1" requests normal playback speed.
        actionParam.add(new CpArgument("Speed", "1"));
        return commandSender.invokeAction("Play",
                "urn:schemas-upnp-org:service:AVTransport:",
                actionParam);
    }

    @Override
    public int requestMobileToTv(String address,
                                 int port) throws ErrorException {
        final List<CpArgument> actionParam = new ArrayList<>();
        actionParam.add(new CpArgument("DeviceName", "[Mobile]SAMSUNG-SM-G928V"));
        actionParam.add(new CpArgument("WFDSourceIPAddress", address));
        actionParam.add(new CpArgument("WFDSourcePort", String.valueOf(port)));
        return commandSender.invokeAction("X_RequestMobiletoTV",
                "urn:schemas-upnp-org:service:AVTransport:",
                actionParam);
    }

    /**
     * Consumes a Stop request by sending Stop and reports true. Failures of Stop are ignored,
     * because the caller only needs to know that playback must not continue. stop() sets
     * stopRequested again.
     */
    public final boolean stopIfPending() {
        if (stopRequested.compareAndSet(true,
                false)) {
            try {
                stop();
            } catch (final ErrorException ignored) {
            }
            return true;
        }
        return false;
    }

    @Override
    public int resume() throws ErrorException {
        // Clearing the seek state keeps a deferred seek from firing again when the renderer
        // reports PLAYING after the resume.
        stopRequested.set(false);
        clearSeekState();
        return play();
    }

    /**
     * A null listener is logged but still passed on, and the result is always AS_SUCCESS, unlike
     * setRcsResponseListener, which rejects null.
     */
    public ErrorCode setPlaybackResponseListener(EventSink listener) {
        if (listener == null) {
            LOG.info("setPlaybackResponseListener",
                    "MediaRendererPlaybackResponseListener empty");
        }
        this.listener.setPlaybackCallback(listener);
        return ErrorCode.AS_SUCCESS;
    }

    @Override
    public int prefetchUri(MediaItemInfo trackItem,
                           Bundle item) throws ErrorException {
        return commandSender.sendAction(trackItem,
                item,
                "X_PrefetchURI",
                "PrefetchURI",
                "PrefetchURIMetaData",
                contentSource);
    }

    public ErrorCode setRcsResponseListener(IndexedEventSink listener) {
        if (listener == null) {
            LOG.info("setRCSResponseListener",
                    "MediaRendererRCSResponseListener empty");
            // A null listener is rejected with AS_FAILURE, and the existing screen callback is
            // left unchanged.
            return ErrorCode.AS_FAILURE;
        }
        this.listener.setScreenCallback(listener);
        return ErrorCode.AS_SUCCESS;
    }

    @Override
    public int pause() throws ErrorException {
        return commandSender.invokeAction("Pause",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    public final void setSeekState(long seekPosition,
                                   String mode) {
        synchronized (lock) {
            // Example: non-image content with position 5000 sets REL_TIME and 5000. Position 0, or
            // any image, only stores the given mode and leaves seekPosition as it was, which is -1
            // after clearSeekState.
            if (!isImage &&
                    seekPosition > 0) {
                seekMode = "REL_TIME";
                this.seekPosition = seekPosition;
            } else {
                this.seekMode = mode;
            }
        }
    }

    @Override
    public int setMute(boolean muted) throws ErrorException {
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("Channel", "Master"));
        // The mute flag is sent as "1" or "0".
        actionParam.add(new CpArgument("DesiredMute", muted ? "1" : "0"));
        return commandSender.invokeAction("SetMute",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    /**
     * Reads CurrentTransportState from a transport-info argument list and updates the player
     * state. If a deferred seek is waiting and the state is PLAYING, it queries
     * GetCurrentTransportActions instead of seeking blindly, since onCurrentTransportActions
     * checks that list for Seek.
     */
    public void storeTransportInfo(List<CpArgument> list) {
        final String currentState = CommonUtils.findArgValue(list,
                "CurrentTransportState");
        if (currentState != null) {
            updateTransportState(currentState);
            if (seekAfterPlay.get() && "PLAYING".equals(currentState)) {
                try {
                    getCurrentTransportActions();
                } catch (final ErrorException e) {
                    LOG.errorWithThrowable("storeTransportInfo",
                            "Getting current transport actions failed!",
                            e);
                }
            }
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public int playRelayContent(String webUri,
                                MediaItemInfo info,
                                ResourceInfo resource,
                                long seekPosition,
                                Bundle extraOptions) throws ErrorException {
        // A null info is rejected before anything is changed.
        if (info == null) {
            throw new ErrorException(ErrorCode.AS_FAILURE,
                    "playRelayContent",
                    "content info is null");
        }
        final String mimeType = Packet.resolveMimeType(webUri,
                info.getMimeType());
        info.setMimeType(mimeType);
        stopRequested.set(false);
        // The relay id built from the web URI and MIME type replaces info's id, so buildUri with
        // RELAY produces the relay URI for this content.
        final String relayPath = RelayHandler.generateRelayId(webUri,
                null,
                info.getMimeType());
        info.setId(relayPath);
        final ResponseInfo uri = commandSender.buildUri(info,
                ContentSource.RELAY,
                "");
        // extraOptions must not be null; the caller receives the relay URI that is sent through
        // it.
        extraOptions.putString("BUNDLE_STRING_PLAYING_URI",
                uri.getUri());
        LOG.debug("playRelayContent",
                "Relay uri " + PrivacyMasker.obscureUriIfNeeded(uri.getUri()));
        // The content must already be registered under this relay path. A null lookup aborts
        // before contentSource, isImage or the seek state are touched.
        final MrcpContentInfo mrcpContentInfo = MrcpStreamServer.getContent(relayPath);
        if (mrcpContentInfo == null) {
            throw new ErrorException(ErrorCode.AS_FAILURE,
                    "playRelayContent",
                    "Retrieving content info failed for path " + relayPath);
        }
        contentSource = ContentSource.RELAY;
        // The relay content type is overwritten with the resolved MIME type, and the image check
        // below reads it from there.
        mrcpContentInfo.setContentType(info.getMimeType());
        isImage = mrcpContentInfo.getContentType().toLowerCase().startsWith("image");
        setSeekState(seekPosition,
                "");
        // No item id and no album art URI are sent for relay content. The value returned is also
        // stored as requestId.
        return requestId = commandSender.setAvTransportUriWithMetaData(uri.getUri(),
                "",
                mrcpContentInfo.getContentType(),
                info.getTitle(),
                resource,
                uri.getSubtitles(),
                uri.getCaptions(),
                info.getContentAttr(),
                "",
                contentSource);
    }

    public void terminate() {
        // Seek state is cleared first. An unsubscribe failure is logged unless it only says the
        // device was not subscribed. The filter and listener are cleared whatever the outcome.
        clearSeekState();
        try {
            unsubscribeDevice();
        } catch (final ErrorException e) {
            if (e.getErrorCode() != ErrorCode.AS_MRCP_DEVICE_NOT_SUBSCRIBED) {
                LOG.debug("terminate",
                        "Error in unsubscribing the device: " + e.getErrorCode());
            }
        }
        subscription.clearFilter();
        subscription.clearListener();
        LOG.info("terminate",
                "Media renderer terminated! " + getUdn());
    }

    @Override
    public int skipDynamicBuffer() throws ErrorException {
        // Sent with an empty argument list, without the InstanceID argument.
        return commandSender.invokeAction("X_SkipDynamicBuffer",
                "urn:schemas-upnp-org:service:AVTransport:",
                new ArrayList<>());
    }

    /**
     * Only clears the event filter; no unsubscribe request is sent to the device.
     */
    public void unsubscribe() {
        subscription.clearFilter();
    }

    @Override
    public int zoom360View(float scaleFactor) throws ErrorException {
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("ScaleFactorOffset", Float.toString(scaleFactor)));
        return commandSender.invokeAction("X_Zoom360View",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    public void unsubscribeDevice() throws ErrorException {
        // Any result other than AS_SUCCESS becomes an ErrorException carrying that code.
        final ErrorCode error = subscription.unsubscribeAll();
        if (error != ErrorCode.AS_SUCCESS) {
            throw new ErrorException(error);
        }
    }

    @Override
    public int getPositionInfo() throws ErrorException {
        return commandSender.invokeAction("GetPositionInfo",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    /**
     * Returns true only when the state actually changed, and logs only then.
     */
    public final boolean updatePlayerState(PlayerState playerState) {
        if (this.playerState != playerState) {
            this.playerState = playerState;
            LOG.info("updatePlayerState",
                    "Player " + playerState.name());
            return true;
        }
        return false;
    }

    @Override
    public int next() throws ErrorException {
        return commandSender.invokeAction("Next",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    @Override
    public int setVolume(int level) throws ErrorException {
        // Only negative levels are rejected here; no upper bound is checked.
        if (level < 0) {
            throw new ErrorException(ErrorCode.AS_FAILURE,
                    "setVolume",
                    "invalid level value");
        }
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("Channel", "Master"));
        actionParam.add(new CpArgument("DesiredVolume", Integer.toString(level)));
        return commandSender.invokeAction("SetVolume",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    /**
     * Maps UPnP transport states to player states, with STOPPED and NO_MEDIA_PRESENT both mapping
     * to STOPPED. Any other value, such as "RECORDING", returns false and leaves playerState
     * unchanged.
     */
    public boolean updateTransportState(final String value) {
        final boolean result;
        switch (value) {
            case "PLAYING":
                result = updatePlayerState(PlayerState.PLAYING);
                break;
            case "PAUSED_PLAYBACK":
                result = updatePlayerState(PlayerState.PAUSED);
                break;
            case "TRANSITIONING":
                result = updatePlayerState(PlayerState.BUFFERING);
                break;
            case "STOPPED":
            case "NO_MEDIA_PRESENT":
                result = updatePlayerState(PlayerState.STOPPED);
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public ErrorCode subscribe() {
        return subscription.subscribe();
    }

    /**
     * Web playback. The URI is sent escaped, and mimeType is passed to resolveMimeType as the
     * second argument.
     */
    @Override
    public int playWebContent(String uri,
                              String mimeType,
                              String title,
                              ResourceInfo resource,
                              long seekPosition,
                              String album) throws ErrorException {
        stopRequested.set(false);
        final String resolvedMimeType = Packet.resolveMimeType(uri,
                mimeType);
        contentSource = ContentSource.WEB;
        // The image flag comes from the resolved MIME type, compared in lower case, and must be
        // set before setSeekState reads it.
        isImage = resolvedMimeType.toLowerCase().startsWith("image");
        setSeekState(seekPosition,
                "");

        // The escaped form is sent to the renderer, while the log shows both the raw and the
        // escaped URI.
        final String resourceToPlay = UriParser.escape(uri);

        LOG.info("playWebContent",
                "[WebPlay] URI = " + uri + "[WebPlay] escaped URI = " + resourceToPlay);
        return requestId = commandSender.setAvTransportUriWithMetaData(resourceToPlay,
                "",
                resolvedMimeType,
                title,
                resource,
                null,
                null,
                album,
                "",
                contentSource);
    }

    @Override
    public int getStoppedReason() throws ErrorException {
        // An empty product capability fails with AS_FAILURE without sending the action.
        if (TextUtils.isEmpty(deviceInfo.getProductCap())) {
            LOG.info("xGetStoppedReason",
                    "Skip this action because this is not Samsung TV");
            throw new ErrorException(ErrorCode.AS_FAILURE);
        }
        return commandSender.invokeAction("X_GetStoppedReason",
                "urn:schemas-upnp-org:service:AVTransport:",
                createInstanceArgs());
    }

    @Override
    public int seek(String mode,
                    long position) throws ErrorException {
        stopRequested.set(false);
        // Image content accepts only the TRACK_NR unit; any other unit fails before sending.
        if (isImage &&
                !"TRACK_NR".equals(mode)) {
            throw new ErrorException(ErrorCode.AS_FAILURE,
                    "seek",
                    "invalid seek mode for image!!!");
        }
        String target;
        // Negative positions are clamped to 0.
        if (position < 0) {
            position = 0;
        }
        // Time units are formatted by Packet.formatTime, and any other unit is sent as a plain
        // decimal. For example, TRACK_NR with position 3 sends Target "3".
        if ("REL_TIME".equals(mode) ||
                "ABS_TIME".equals(mode)) {
            target = Packet.formatTime(position);
        } else {
            target = String.valueOf(position);
        }
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("Unit", mode));
        actionParam.add(new CpArgument("Target", target));
        return commandSender.invokeAction("Seek",
                "urn:schemas-upnp-org:service:AVTransport:",
                actionParam);
    }

    @Override
    public int getAspectRatio() throws ErrorException {
        return commandSender.invokeAction("X_GetAspectRatio",
                "urn:schemas-upnp-org:service:RenderingControl:",
                createInstanceArgs());
    }

    @Override
    public int move360View(float latitudeOffset,
                           float longitudeOffset) throws ErrorException {
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("LatitudeOffset", Float.toString(latitudeOffset)));
        actionParam.add(new CpArgument("LongitudeOffset", Float.toString(longitudeOffset)));
        return commandSender.invokeAction("X_Move360View",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    @Override
    public int setZoom(int xOffset,
                       int yOffset,
                       int width,
                       int height) throws ErrorException {
        // Negative width or height is rejected; the x and y offsets may be negative.
        if (width < 0 || height < 0) {
            throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM,
                    "xSetZoom",
                    "Invalid width or height value");
        }
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("x", Integer.toString(xOffset)));
        actionParam.add(new CpArgument("y", Integer.toString(yOffset)));
        actionParam.add(new CpArgument("w", Integer.toString(width)));
        actionParam.add(new CpArgument("h", Integer.toString(height)));
        return commandSender.invokeAction("X_SetZoom",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    @Override
    public int origin360View() throws ErrorException {
        return commandSender.invokeAction("X_Origin360View",
                "urn:schemas-upnp-org:service:RenderingControl:",
                createInstanceArgs());
    }

    @SuppressWarnings("Duplicates")
    @Override
    public Bundle playLocalContentEx(MediaItemInfo info,
                                     long seekPosition,
                                     BrowseResult content) throws ErrorException {
        stopRequested.set(false);
        // At least one container is required, and the first container describes the media being
        // played.
        if (content.getContainers().isEmpty()) {
            throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM,
                    "playLocalContent",
                    "No media items info found!");
        }
        final String mimeType = Packet.resolveMimeType(info.getId(),
                info.getMimeType());
        info.setMimeType(mimeType);

        // The first tag of the first container gets fallback values: its artist holds the MIME
        // type and its description holds the content attribute whenever they are blank. If the
        // container has no tags, a tag with size 0 is added.
        final MediaItem group = content.getContainers().get(0);
        if (!group.getTags().isEmpty()) {
            final ItemDetails metaInfo = group.getTags().get(0);
            if (metaInfo.getArtist() == null || metaInfo.getArtist().isEmpty()) {
                metaInfo.setArtist(info.getMimeType());
            }
            if (metaInfo.getDescription() == null || metaInfo.getDescription().isEmpty()) {
                metaInfo.setDescription(info.getContentAttr());
            }
        } else {
            final ItemDetails metaInfo = new ItemDetails();
            metaInfo.setArtist(info.getMimeType());
            metaInfo.setDescription(info.getContentAttr());
            metaInfo.setSize(0);
            group.getTags().add(metaInfo);
        }

        // The URI is built with the first tag's id, which the branch above guarantees exists.
        ResponseInfo uri = commandSender.buildUri(info,
                ContentSource.LOCAL,
                group.getTags().get(0).getId());
        // Captured before the icon branch may rebuild uri. The content URI and subtitles stay those
        // of the media, while the captions sent come from the last build.
        final Map<String, String> subtitles = uri.getSubtitles();
        final String contentUri = uri.getUri();

        final String albumArtUri = uri.getAlbumArtUri();
        // When buildUri returned album art, the first album-art entry, created if the list is
        // empty, takes the art URI as parentId and "image/jpeg" in its artist field.
        if (albumArtUri != null && !albumArtUri.isEmpty()) {
            final List<ItemDetails> albumArt = group.getAlbumArts();
            if (albumArt.isEmpty()) {
                final ItemDetails details = new ItemDetails();
                details.setParentId(albumArtUri);
                details.setArtist("image/jpeg");
                albumArt.add(details);
            } else {
                final ItemDetails details = albumArt.get(0);
                details.setParentId(albumArtUri);
                details.setArtist("image/jpeg");
            }
        }

        LOG.info("playLocalContent",
                "contentUri " + PrivacyMasker.obscureUriIfNeeded(contentUri));
        // When an icon item exists, info is reused for it: id and MIME come from the icon, and the
        // other fields are blanked so buildUri builds only the icon's URI. The icon's URI is then
        // replaced with the built one. Note that the caller's info object is changed.
        if (content.getItems() != null &&
                !content.getItems().isEmpty()) {
            final IconInfo resource = content.getItems().get(0);
            info.setId(resource.getUri());
            info.setMimeType(resource.getMimeType());
            info.setAlbumArtPath("");
            info.setSubtitlePath("");
            info.setContentAttr("");
            info.setTitle("");
            // From here on the items sent below are those of the device icon's URI.
            uri = commandSender.buildUri(info,
                    ContentSource.LOCAL,
                    "");
            LOG.info("playLocalContent",
                    "deviceIconUri " + PrivacyMasker.obscureUriIfNeeded(uri.getUri()));
            resource.setUri(uri.getUri());
        }
        contentSource = ContentSource.LOCAL;
        // Here the image flag comes from the container's item type, not from the MIME type.
        isImage = ItemType.ITEM_IMAGE == group.getItemType();
        setSeekState(seekPosition,
                "");
        try {
            requestId = commandSender.setAvTransportUri(contentUri,
                    content,
                    subtitles,
                    uri.getCaptions());
            final Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_STRING_PLAYING_URI",
                    contentUri);
            bundle.putInt("BUNDLE_INT_REQUEST_ID",
                    requestId);
            return bundle;
        } catch (final ErrorException e) {
            // On failure seekMode becomes "", which stops a seek from being planned, and the
            // original error code is replaced with AS_FAILURE.
            seekMode = "";
            throw new ErrorException(ErrorCode.AS_FAILURE);
        }
    }

    @Override
    public int getVolume() throws ErrorException {
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("Channel", "Master"));
        return commandSender.invokeAction("GetVolume",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }

    /**
     * The parameters map in order to Operation, Name, CaptionType, Language and Encoding.
     * captionPath is used only to build CaptionURI, and resourceUri is not used.
     */
    @Override
    public int controlCaption(final String operation,
                              final String name,
                              final String resourceUri,
                              final String captionPath,
                              final String captionType,
                              final String language,
                              final String encoding) throws ErrorException {
        // The caption URI is built for the local source on the device's detected interface
        // address, while ResourceURI comes from the controller rather than from a parameter.
        final String captionUri = listener.generateCaptionUri(deviceInfo.getDetectedInterfaceIp(),
                ContentSource.LOCAL,
                captionPath);
        final String localResourceUri = listener.getResourceUri();
        LOG.info("xControlCaption",
                "Caption URI is " + captionPath + " Resource URI is " + localResourceUri);
        final List<CpArgument> actionParam = createInstanceArgs();
        actionParam.add(new CpArgument("Operation",
                operation));
        actionParam.add(new CpArgument("Name",
                name));
        actionParam.add(new CpArgument("ResourceURI",
                localResourceUri));
        actionParam.add(new CpArgument("CaptionURI",
                captionUri));
        actionParam.add(new CpArgument("CaptionType",
                captionType));
        actionParam.add(new CpArgument("Language",
                language));
        actionParam.add(new CpArgument("Encoding",
                encoding));
        return commandSender.invokeAction("X_ControlCaption",
                "urn:schemas-upnp-org:service:RenderingControl:",
                actionParam);
    }
}
