/*
 * Sends media-renderer commands to devices identified by a UDN and routes the asynchronous answers
 * back to callers. A static MediaRendererController is created by start, together with four
 * listener objects, and torn down by shutdown. Each command method looks up the renderer through
 * getMediaRenderer, which fails with an ErrorException when the controller is not started, the UDN
 * is empty or no renderer matches, and then forwards the call. Replies come in through
 * playbackListener and rscListener, are stamped with action, error code and request id, and are
 * posted to a static Handler with a 20 ms delay. The Handler hands each reply once to the callback
 * registered for its request id. Action errors, device state changes and LastChange events instead
 * go straight to listener lists, each guarded by its own lock.
 */
package app.mediarenderer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.List;

import app.control.ControlApi;
import app.device.ControlPointHandle;
import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.model2.DeviceInfo;
import app.listeners.EventSink;
import app.listeners.IndexedEventSink;
import app.listeners.ItemsListener;
import app.listeners.ResultListener;
import app.model.ItemInfo.BrowseResult;
import app.model.ItemInfo.MediaItemInfo;
import app.model.ItemInfo.ResourceInfo;
import app.model.MediaPlayerControl;
import app.model.Metadata;
import app.upnp2.ServiceMaps;
import dalvafen.PlayerState;
import app.support.Logger;
import app.support.PrivacyMasker;

public class MrcpManager {

	public static final Logger LOG =
			Logger.create2("MrcpApi", "UPNP");
	/**
	 * Guards the start and shutdown transitions of mrcp. Readers such as getMediaRenderer do not
	 * take it; they copy mrcp into a local first.
	 */
	public static final Object lock = new Object();
	/**
	 * Static, so every MrcpManager instance shares one controller. Null means not started, and the
	 * reply paths check getMrcp() for null to drop answers that arrive after shutdown.
	 */
	public static MediaRendererController mrcp;
	/**
	 * Control point handle returned by registerControlPoint; shutdown passes it back to
	 * unregisterControlPoint.
	 */
	public ControlPointHandle session;

	/**
	 * Callbacks for AvsResponse replies, keyed by request id. Each is used once and removed after
	 * delivery, and every access synchronizes on this map.
	 */
	public static final SparseArray<AvsResponseListener> responseCallbacks =
			new SparseArray<AvsResponseListener>();
	/**
	 * Callbacks for RcsResponse replies, with the same keying, one-shot removal and locking as
	 * responseCallbacks.
	 */
	public static final SparseArray<RcsResponseListener> eventCallbacks =
			new SparseArray<RcsResponseListener>();

	/**
	 * Receives what 0 messages carrying an AvsResponse and what 1 messages carrying an
	 * RcsResponse; any other what is ignored.
	 */
	public static final Handler handler = new MessageHandler();

	/**
	 * Fed by eventListener through notifyDeviceListChanged; adding, removing and iterating all
	 * synchronize on this list.
	 */
	public final ArrayList<LastChangeListener> deviceListListeners =
			new ArrayList<LastChangeListener>();
	/**
	 * Fed by deviceListener through notifyDeviceState, with the same list locking as the other
	 * listener lists.
	 */
	public final ArrayList<ActionErrorListener> deviceStateListeners =
			new ArrayList<ActionErrorListener>();

	/**
	 * These four are built by the init methods during start, handed to
	 * MediaRendererController.create, and set back to null by shutdown.
	 */
	public ResultListener deviceListener;
	public EventSink playbackListener;
	public IndexedEventSink rscListener;
	public ItemsListener eventListener;

	/**
	 * Receives action errors from both playbackListener and rscListener through notifyEvent.
	 */
	public final ArrayList<ActionFailureListener> eventListeners =
			new ArrayList<ActionFailureListener>();

	public static Logger getLogger() {
		return LOG;
	}

	public static MediaRendererController getMrcp() {
		return mrcp;
	}

	public static SparseArray<AvsResponseListener> getResponseCallbacks() {
		return responseCallbacks;
	}

	public static SparseArray<RcsResponseListener> getEventCallbacks() {
		return eventCallbacks;
	}

	/**
	 * Checks the arguments before looking up the renderer, so bad input is reported as
	 * AS_MRCP_INVALID_PARAM even when the controller is not started. The content URI becomes the
	 * item id.
	 */
	public int prefetchLocalContent(String udn, String contentUri, Metadata mediaInfo,
			Bundle options)	throws ErrorException {
		if (contentUri == null || mediaInfo == null || mediaInfo.getTitle() == null)
			throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM);
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpLocalXPrefetchURI");
		MediaItemInfo mediaItem = new MediaItemInfo(mediaInfo);
		mediaItem.setId(contentUri);
		return mr.prefetchUri(mediaItem, options);
	}

	public int next(String udn) throws ErrorException {
		// The action string passed to getMediaRenderer only labels the error and the success log
		// line. The int result comes from the renderer unchanged.
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpNext");
		return mr.next();
	}

	public int pause(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpPause");
		return mr.pause();
	}

	/**
	 * Copies the metadata into a new MediaItemInfo, sets the content URI as its id, and returns
	 * the Bundle the renderer produces.
	 */
	public Bundle playLocalContent(String udn, String contentUri, Metadata mediaInfo,
			long position) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpPlayLocalContent");
		MediaItemInfo mediaItem = new MediaItemInfo(mediaInfo);
		mediaItem.setId(contentUri);
		return mr.playLocalContent(mediaItem, position);
	}

	public Bundle playLocalContentEx(String udn, String filePath, Metadata metadata,
			long startTime, BrowseResult browseResult) throws ErrorException {
		// startTime must be zero or more. A missing MIME type is rejected here because it is the
		// one metadata field copied without a null check.
		if (filePath == null || metadata == null ||
				metadata.getMimeType() == null || browseResult == null || startTime < 0) {
			throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM, "mrcpPlayLocalContentEx",
					"Invalid local playback item");
		}
		// Runs after validation, so filePath is non-null when it is masked.
		LOG.info("mrcpPlayLocalContentEx", "filePath " +
				PrivacyMasker.obscureFilePathIfNeeded(filePath));
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpPlayLocalContentEx");
		// Builds the item from scratch instead of from the metadata, so only the id, the MIME
		// type, the optional fields below and the captions reach the renderer.
		MediaItemInfo mediaItem = new MediaItemInfo();
		mediaItem.setId(filePath);
		mediaItem.setMimeType(metadata.getMimeType());
		// The subtitle path, the content attribute and the album art path are each set only when
		// present.
		if (metadata.getSubtitlePath() != null)
			mediaItem.setSubtitlePath(metadata.getSubtitlePath());
		if (metadata.getContentAttr() != null)
			mediaItem.setContentAttr(metadata.getContentAttr());
		if (metadata.getAlbumArtPath() != null)
			mediaItem.setAlbumArtPath(metadata.getAlbumArtPath());

		//Captions
		if (metadata.getCaptionList() != null)
			mediaItem.getResources().addAll(metadata.getCaptionList());

		return mr.playLocalContentEx(mediaItem, startTime, browseResult);
	}

	public int playRelayContentEx(String udn, String webUri, Metadata metadata,
			long startTime, ResourceInfo resource, Bundle options) throws ErrorException {
		// The resource and options arguments are not checked and go to the renderer as given.
		if (webUri == null || startTime < 0 || metadata == null) {
			throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM, "mrcpPlayRelayContentEx",
					"URI (" + webUri + "), metadata (" + metadata + ") or startTime ("
							+ startTime + ") is not valid");
		}
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpPlayRelayContentEx");
		LOG.info("mrcpPlayRelayContentEx",
				"For Relay - Web URI " + PrivacyMasker.obscureUriIfNeeded(webUri));
		MediaItemInfo mediaItem = new MediaItemInfo(metadata);
		// Only the URI sent to the renderer is trimmed; the logged URI is the untrimmed input.
		return mr.playRelayContent(webUri.trim(), mediaItem, resource, startTime, options);
	}

	public int playWebContentEx(String udn, String webUri, Metadata metadata,
			long startTime, ResourceInfo resource) throws ErrorException {
		if (webUri == null || startTime < 0 || metadata == null) {
			throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM, "mrcpPlayWebContentEx",
					"URI (" + webUri + "), metadata (" + metadata + ") or startTime (" + startTime
							+ ") is not valid");
		}

		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpPlayWebContentEx");
		// A null MIME type, title or content attribute is sent as an empty string. The content
		// attribute fills the album argument of playWebContent.
		String mimeType = metadata.getMimeType() != null ? metadata.getMimeType() : "";
		String title = metadata.getTitle() != null ? metadata.getTitle() : "";
		String album = metadata.getContentAttr() != null ? metadata.getContentAttr() : "";
		return mr.playWebContent(webUri, mimeType, title, resource, startTime, album);
	}

	public int resume(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpResume");
		return mr.resume();
	}

	public int seek(String udn, String seekMode, long startPosition) throws ErrorException {
		// The lookup runs before the seekMode check, so a stopped controller or an unknown UDN is
		// reported ahead of a null seek mode.
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpSeek");
		if (seekMode == null) {
			throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM, "mrcpSeek",
					"seek mode is not valid DMR[" + udn + "]");
		}
		return mr.seek(seekMode, startPosition);
	}

	public int setMute(String udn, boolean mute) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpSetMute");
		return mr.setMute(mute);
	}

	public int setNextTransportUri(String udn, String contentUri, Metadata metaData,
			Bundle options) throws ErrorException {
		// A null title is rejected with AS_MRCP_PLAYER_NOT_FOUND before the renderer is looked up,
		// so this code appears even when the device exists.
		if (metaData.getTitle() == null)
			throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_NOT_FOUND);
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpSetNextLocalTransportUri");
		MediaItemInfo mediaItem = new MediaItemInfo(metaData);
		mediaItem.setId(contentUri);
		return mr.setNextTransportUri(mediaItem, options);
	}

	public int setVolume(String udn, int volume) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpSetVolume");
		return mr.setVolume(volume);
	}

	public int stopPlayback(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpStop");
		return mr.stop();
	}

	public ErrorCode subscribe(String udn) {
		try {
			// Reports every lookup failure, including a controller that has not started, as
			// AS_MRCP_PLAYER_NOT_FOUND in the return value rather than as an exception.
			MediaPlayerControl mr = getMediaRenderer(udn, "mrcpSubscribe");
			// Sets the renderer's listener before subscribing, so LastChange events that follow go
			// through notifyDeviceListChanged.
			mr.setListener(eventListener);
			return mr.subscribe();
		} catch (ErrorException e) {
			return ErrorCode.AS_MRCP_PLAYER_NOT_FOUND;
		}
	}

	public int controlCaption(String udn, String operation, String name,
			String resourceUri, String captionPath, String captionType,
			String language, String encoding) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXControlCaption");
		return mr.controlCaption(operation, name, resourceUri, captionPath,
				captionType, language, encoding);
	}

	public int getAspectRatio(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXGetAspectRatio");
		return mr.getAspectRatio();
	}

	public int getCaptionState(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXGetCaptionState");
		return mr.getCaptionState();
	}

	public int getStoppedReason(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXGetStoppedReason");
		return mr.getStoppedReason();
	}

	public int getZoomPort(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXGetZoomPort");
		return mr.getZoomPort();
	}

	public int moveView360(String udn, float latitudeOffset, float longitudeOffset) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXMove360View");
		return mr.move360View(latitudeOffset, longitudeOffset);
	}

	public int originView360(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXOrigin360View");
		return mr.origin360View();
	}

	public int requestMobileToTv(String udn, String address, int screenSharePort)
			throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXRequestMobiletoTV");
		return mr.requestMobileToTv(address, screenSharePort);
	}

	public int setAspectRatio(String udn, String aspectRatio) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXSetAspectRatio");
		return mr.setAspectRatio(aspectRatio);
	}

	public int setZoom(String udn, int x, int y, int width, int height) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXSetZoom");
		return mr.setZoom(x, y, width, height);
	}

	public int skipDynamicBuffer(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXSkipDynamicBuffer");
		return mr.skipDynamicBuffer();
	}

	public int zoomView360(String udn, float scaleFactor) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpXZoom360View");
		return mr.zoom360View(scaleFactor);
	}

	/**
	 * Delivery is asynchronous: the Handler runs at least 20 ms later on its own looper thread.
	 * For example, request id 7 reaches the callback registered under 7, if one exists by then,
	 * and that entry is then removed. If no callback is registered, the reply is dropped.
	 */
	public void sendResponse(int requestId, String action, ErrorCode errorCode, AvsResponse response) {
		response.setAction(action);
		response.setErrorCode(errorCode);
		response.setRequestId(requestId);
		Message message = Message.obtain(handler, 0, response);
		handler.sendMessageDelayed(message, 20);
	}

	/**
	 * Runs on the caller's thread with the list locked for the whole loop. A listener must not add
	 * or remove listeners from inside onRequestFailed: the lock is reentrant, so the list would
	 * change during iteration.
	 */
	public void notifyEvent(int requestId, String action, ErrorCode errorCode, String errorDescription) {
		synchronized (eventListeners) {
			for (ActionFailureListener listener : eventListeners) {
				listener.onRequestFailed(requestId, action, errorCode, errorDescription);
			}
		}
	}

	public void sendRscResponse(int requestId, String action, ErrorCode errorCode, RcsResponse rcsResponse) {
		rcsResponse.setAction(action);
		rcsResponse.setErrorCode(errorCode);
		rcsResponse.setRequestId(requestId);
		// Identical to sendResponse except for what 1, which sends the reply to eventCallbacks
		// instead of responseCallbacks.
		Message message = Message.obtain(handler, 1, rcsResponse);
		handler.sendMessageDelayed(message, 20);
	}

	/**
	 * Notifications are dropped while mrcp is null. Listeners get addrUUID before udn, the reverse
	 * of this method's parameter order.
	 */
	private void notifyDeviceState(ActionError err, String udn, String addrUUID) {
		if (mrcp != null) {
			LOG.logWithDetail("initDeviceNotificationListener",
					udn + ", state = " + err, ", udn : " + addrUUID);
			synchronized (deviceStateListeners) {
				for (ActionErrorListener listener : deviceStateListeners) {
					listener.onError(err, addrUUID, udn);
				}
			}
		}
	}

	/**
	 * Dropped while the controller is not started; otherwise every deviceListListener gets the
	 * UUID and the raw variable list.
	 */
	private void notifyDeviceListChanged(String avtUuid, List variableList) {
		if (mrcp != null) {
			synchronized (deviceListListeners) {
				for (LastChangeListener listener : deviceListListeners) {
					listener.onLastChange(avtUuid, variableList);
				}
			}
		}
	}

	public void removeDeviceStateListener(ActionErrorListener listener) {
		synchronized (deviceStateListeners) {
			deviceStateListeners.remove(listener);
		}
	}

	public void removeEventListener(ActionFailureListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	public void removeDeviceListListener(LastChangeListener listener) {
		synchronized (deviceListListeners) {
			deviceListListeners.remove(listener);
		}
	}

	/**
	 * A second registration under the same id replaces the first. The callback must be in place
	 * before the delayed message is handled, or its reply is lost.
	 */
	public void registerResponseCallback(int requestId, AvsResponseListener listener) {
		synchronized (responseCallbacks) {
			responseCallbacks.put(requestId, listener);
		}
	}

	public void registerEventCallback(int requestId, RcsResponseListener listener) {
		synchronized (eventCallbacks) {
			eventCallbacks.put(requestId, listener);
		}
	}

	/**
	 * The steps run in order under lock. The MAC address is applied first, and a failure to set it
	 * is ignored. Then the listeners are built, because create takes them as arguments. Then the
	 * controller is created and a control point is registered.
	 */
	public ErrorCode start(String macAddress) throws ErrorException {
		synchronized (lock) {
			if (mrcp != null) {
				throw new ErrorException(ErrorCode.AS_MRCP_ALREADY_STARTED, "startMrcp",
						"Mrcp is already started!");
			}

			if (macAddress != null) {
				LOG.info("startMrcp", "initializing Mac Address for Screen Sharing");
				try {
					// Happens before the controller exists, and only when an address was supplied.
					ControlApi.setMrcpId(macAddress);
				} catch (ErrorException e) {
					// start continues even if the address cannot be set
				}
			}

			initEventListener();
			initPlaybackListener();
			initRscListener();
			initDeviceListener();

			mrcp = MediaRendererController.create(deviceListener, playbackListener,
					eventListener, rscListener);

			try {
				session = mrcp.registerControlPoint("1");
			} catch (ErrorException e) {
				LOG.debug("startMrcp", "Error in starting Mrcp." + e.getErrorCode());
				// Monitors are reentrant, so shutdown can take lock again here. Because mrcp was
				// just set, it does not throw. The failure is returned as AS_FAILURE instead of
				// being thrown.
				shutdown();
				return ErrorCode.AS_FAILURE;
			}
		}

		return ErrorCode.AS_SUCCESS;
	}


	public void addDeviceStateListener(ActionErrorListener listener) {
		synchronized (deviceStateListeners) {
			deviceStateListeners.add(listener);
		}
	}

	/**
	 * Throws if not started. The control point is unregistered only when a session exists; the
	 * controller is terminated and mrcp cleared either way. The listener fields are cleared outside
	 * lock.
	 */
	public void shutdown() throws ErrorException {
		synchronized (lock) {
			if (mrcp == null) {
				throw new ErrorException(ErrorCode.AS_MRCP_NOT_STARTED, "stop",
						"MRCP is not started yet");
			}
			if (session != null) {
				// A session set by an earlier start is passed here if the current registration
				// failed before assigning a new one.
				mrcp.unregisterControlPoint(session);
			}
			mrcp.terminate();
			// After this, getMediaRenderer throws AS_MRCP_NOT_STARTED, and late replies are
			// dropped by the getMrcp() checks.
			mrcp = null;
		}
		deviceListener = null;
		playbackListener = null;
		eventListener = null;
		rscListener = null;
	}

	public void addEventListener(ActionFailureListener listener) {
		synchronized (eventListeners) {
			eventListeners.add(listener);
		}
	}

	public void addDeviceListListener(LastChangeListener listener) {
		synchronized (deviceListListeners) {
			deviceListListeners.add(listener);
		}
	}

	public MediaPlayerControl getMediaRenderer(String udn, String action) throws ErrorException {
		// Reading mrcp once means a concurrent shutdown cannot clear it between the null check and
		// the lookup.
		final MediaRendererController controller = mrcp;
		if (controller == null) {
			throw new ErrorException(ErrorCode.AS_MRCP_NOT_STARTED, action, "Mrcp is not started!");
		}
		// An empty UDN is rejected with AS_MRCP_PLAYER_NOT_FOUND. A null UDN fails here with a
		// NullPointerException rather than an ErrorException.
		if (udn.isEmpty()) {
			throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_NOT_FOUND, action, "Invalid dmrUdn");
		}
		MediaRendererImpl mediaRenderer = controller.getMediaRenderer(udn);
		if (mediaRenderer == null) {
			throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_NOT_FOUND, action, "DMR not found on UUID = " + udn);
		}
		LOG.info("getMediaRenderer", "success, dmrUdn: " + udn + " " + action);
		return mediaRenderer;
	}

	/**
	 * Initializes device listener, which forwards device state notifications to the registered listeners.
	 */
	public void initDeviceListener() {
		// The lambda keeps the controller's (error, udn, addrUUID) order; the swap happens later,
		// inside notifyDeviceState.
		deviceListener = (error, udn, addrUUID) -> notifyDeviceState(error, udn, addrUUID);
	}

	/**
	 * Initializes event listener, which forwards events to the registered listeners.
	 */
	public void initEventListener() {
		LOG.info("initEventListener", "");
		// The lambda's two arguments, a UUID and a variable list, are passed straight to
		// notifyDeviceListChanged.
		eventListener = (avtUuid, variableList) -> notifyDeviceListChanged(avtUuid, variableList);
	}

	/**
	 * Initializes Playback listener, which notifies the responses from the Player.
	 */
	public void initPlaybackListener() {
		LOG.info("initPlaybackResponseListener", "");
		// Each callback wraps its result in an AvsResponse, with the action name fixed per
		// callback, and passes it to dispatchResponse. That method drops the reply once the
		// controller has stopped.
		playbackListener = new EventSink() {
			@Override
			public void onActionError(
					String udn,
					String action,
					int callerTag,
					ErrorCode errorCode,
					String errorDescription) {
				// Errors go to eventListeners, not to the per-request callback. The callback
				// registered under callerTag is neither called nor removed on this path.
				if (getMrcp() != null)
					notifyEvent(callerTag, action, errorCode, errorDescription);
			}

			@Override
			public void onGetMediaInfo(String udn, DeviceInfo deviceInfo, ErrorCode errorCode, int callerTag) {
				// Position -1 and PlayerState.UNKNOWN fill the fields this action does not report.
				// The current URI (address) goes into the file path, and MediaDuration (name) into
				// the duration.
				AvsResponse response = new AvsResponse(udn, -1, PlayerState.UNKNOWN);
				response.setFilePath(deviceInfo.getAddress());
				response.setDuration(deviceInfo.getName());
				dispatchResponse(errorCode, callerTag, "GetMediaInfo", response);
			}

			@Override
			public void onPrefetchUri(String udn, ErrorCode errorCode, int callerTag) {
				dispatchSimple(udn, errorCode, callerTag, "X_PrefetchURI");
			}

			@Override
			public void onStop(String udn, ErrorCode errorCode, int callerTag) {
				dispatchSimple(udn, errorCode, callerTag, "Stop");
			}

			@Override
			public void onGetStoppedReason(
					String udn,
					String transportStatus,
					String detailStr,
					ErrorCode errorCode,
					int callerTag) {
				AvsResponse response = new AvsResponse(udn);
				response.setTransportStatus(transportStatus);
				response.setTransportDetail(detailStr);
				// Does the same stopped-controller check as dispatchResponse, written inline.
				if (getMrcp() != null)
					sendResponse(callerTag, "X_GetStoppedReason", errorCode, response);
			}

			@Override
			public void onRequestMobileToTv(String udn, String action, ErrorCode errorCode, int callerTag) {
				// Uses the action name supplied by the controller, not a fixed one.
				dispatchSimple(udn, errorCode, callerTag, action);
			}

			@Override
			public void onNext(String udn, ErrorCode errorCode, int callerTag) {
				dispatchSimple(udn, errorCode, callerTag, "Next");
			}

			@Override
			public void onSkipDynamicBuffer(String udn, ErrorCode errorCode, int callerTag) {
				dispatchSimple(udn, errorCode, callerTag, "X_SkipDynamicBuffer");
			}

			@Override
			public void onPause(String udn, ErrorCode errorCode, int callerTag) {
				dispatchSimple(udn, errorCode, callerTag, "Pause");
			}

			@Override
			public void onPrevious(String udn, ErrorCode errorCode, int callerTag) {
				dispatchSimple(udn, errorCode, callerTag, "Previous");
			}

			@Override
			public void onSeek(String udn, ErrorCode errorCode, int callerTag) {
				// A seek reply carries no position or state, so -1 and UNKNOWN are filled in.
				AvsResponse response = new AvsResponse(udn, -1, PlayerState.UNKNOWN);
				dispatchResponse(errorCode, callerTag, "Seek", response);
			}

			@Override
			public void onSetNextAvTransportUri(String udn, ErrorCode errorCode, int callerTag) {
				dispatchSimple(udn, errorCode, callerTag, "SetNextAVTransportURI");
			}

			@Override
			public void onGetTransportInfo(
					String udn,
					ErrorCode errorCode,
					int callerTag,
					PlayerState playerState) {
				// Only the player state is meaningful here; the position is -1.
				AvsResponse response = new AvsResponse(udn, -1, playerState);
				dispatchResponse(errorCode, callerTag, "GetTransportInfo", response);
			}

			@Override
			public void onGetZoomPort(
					String udn,
					ErrorCode errorCode,
					int callerTag,
					String port,
					String additionalInfo) {
				// No udn is set here. The port is stored as the session id and the additional info
				// as the metadata.
				AvsResponse response = new AvsResponse();
				response.setSessionId(port);
				response.setMetaData(additionalInfo);
				dispatchResponse(errorCode, callerTag, "X_GetZoomPort", response);
			}

			@Override
			public void onPlay(String udn, ErrorCode errorCode, int callerTag) {
				getLogger().info("onPlayResponseReceived", "Play response received from = " + udn);
				dispatchSimple(udn, errorCode, callerTag, "Play");
			}

			@Override
			public void onGetPositionInfo(String udn, int position, ErrorCode errorCode, int callerTag) {
				// The position is reported under the action name GetPlayPosition, with the state
				// left UNKNOWN.
				AvsResponse response = new AvsResponse(udn, position, PlayerState.UNKNOWN);
				dispatchResponse(errorCode, callerTag, "GetPlayPosition", response);
			}

			// The single point where playback replies are checked against the controller state and
			// queued.
			public final void dispatchResponse(ErrorCode errorCode, int callerTag, String action, AvsResponse response) {
				if (getMrcp() != null)
					sendResponse(callerTag, action, errorCode, response);
			}

			// Used by actions whose reply carries only the UDN.
			public final void dispatchSimple(String udn, ErrorCode errorCode, int callerTag, String action) {
				dispatchResponse(errorCode, callerTag, action, new AvsResponse(udn));
			}
		};
	}

	/**
	 * Initializes Rendering listener, which notifies the responses from the Renderer.
	 */
	public void initRscListener() {
		LOG.info("initRSCResponseListener", "");

		// Replies are built as RcsResponse and queued with what 1. Errors go to notifyEvent, as in
		// playbackListener.
		rscListener = new IndexedEventSink() {
			@Override
			public void onMove360View(String udn, ErrorCode errorCode, int callerTag) {
				dispatchRscSimple(udn, errorCode, callerTag, "X_Move360View");
			}

			@Override
			public void onGetVolume(String udn, int volume, ErrorCode errorCode, int callerTag) {
				// The volume is carried in the reply, while onSetVolume further down sends only
				// the UDN and ignores its volume argument.
				RcsResponse response = new RcsResponse(udn);
				response.setVolume(volume);
				dispatchRsc(errorCode, callerTag, response, "GetVolume");
			}

			@Override
			public void onGetMute(String udn, boolean muted, ErrorCode errorCode, int callerTag) {
				RcsResponse response = new RcsResponse(udn);
				response.setMute(muted);
				dispatchRsc(errorCode, callerTag, response, "GetMute");
			}

			@Override
			public void onControlCaption(String udn, ErrorCode errorCode, int callerTag) {
				dispatchRscSimple(udn, errorCode, callerTag, "X_ControlCaption");
			}

			@Override
			public void onSetAspectRatio(String udn, ErrorCode errorCode, int callerTag) {
				dispatchRscSimple(udn, errorCode, callerTag, "X_SetAspectRatio");
			}

			@Override
			public void onSetZoom(String udn, ErrorCode errorCode, int callerTag) {
				dispatchRscSimple(udn, errorCode, callerTag, "X_SetZoom");
			}

			@Override
			public void onSetMute(String udn, boolean muted, ErrorCode errorCode, int callerTag) {
				// The muted value is not copied into the reply; only the UDN is sent.
				dispatchRscSimple(udn, errorCode, callerTag, "SetMute");
			}

			@Override
			public void onActionError(
					String udn,
					String action,
					int callerTag,
					ErrorCode errorCode,
					String errorDescription) {
				if (getMrcp() != null)
					notifyEvent(callerTag, action, errorCode, errorDescription);
			}

			@Override
			public void onGetCaptionState(
					String udn,
					String captions,
					String enabledCaptions,
					ErrorCode errorCode,
					int callerTag) {
				// The captions are stored as metadata and the enabled captions as the transport
				// status.
				RcsResponse response = new RcsResponse(udn);
				response.setMetaData(captions);
				response.setTransportStatus(enabledCaptions);
				dispatchRsc(errorCode, callerTag, response, "X_GetCaptionState");
			}

			@Override
			public void onGetAspectRatio(String udn, String path, ErrorCode errorCode, int callerTag) {
				RcsResponse response = new RcsResponse(udn);
				// The aspect ratio value arrives as path and is stored in the reply's URI field.
				response.setUri(path);
				dispatchRsc(errorCode, callerTag, response, "X_GetAspectRatio");
			}

			@Override
			public void onOrigin360View(String udn, ErrorCode errorCode, int callerTag) {
				dispatchRscSimple(udn, errorCode, callerTag, "X_Origin360View");
			}

			@Override
			public void onSetVolume(String udn, int volume, ErrorCode errorCode, int callerTag) {
				dispatchRscSimple(udn, errorCode, callerTag, "SetVolume");
			}

			@Override
			public void onZoom360View(String udn, ErrorCode errorCode, int callerTag) {
				dispatchRscSimple(udn, errorCode, callerTag, "X_Zoom360View");
			}

			// Drops the reply when the controller has stopped; otherwise queues it for
			// eventCallbacks.
			public final void dispatchRsc(ErrorCode errorCode, int callerTag, RcsResponse response, String action) {
				if (getMrcp() != null)
					sendRscResponse(callerTag, action, errorCode, response);
			}

			public final void dispatchRscSimple(String udn, ErrorCode errorCode, int callerTag, String action) {
				dispatchRsc(errorCode, callerTag, new RcsResponse(udn), action);
			}
		};
	}

	/**
	 * Get caption path
	 *
	 * @param videoUrl Video URL
	 * @return Caption file path
	 */
	public String getCaptionFilePath(String videoUrl) {
		// Returns null and logs when the controller is not started, instead of throwing like the
		// command methods do.
		final MediaRendererController controller = mrcp;
		if (controller == null) {
			LOG.errorAndStore("mrcpGetCaptionFilePathFromURI", "mrcp not initialized!");
			return null;
		}
		return controller.getCaptionFilePathFromUri(videoUrl);
	}

	public int getMediaInfo(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpGetMediaInfo");
		return mr.getMediaInfo();
	}

	public int getMute(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpGetMute");
		return mr.getMute();
	}

	public int getPlayPosition(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpGetPlayPosition");
		return mr.getPositionInfo();
	}

	public PlayerState getPlayerState(String udn) {
		try {
			// Any lookup failure, such as not started, empty UDN or unknown device, becomes a null
			// return.
			MediaPlayerControl mrl = getMediaRenderer(udn, "mrcpGetPlayerState");
			return mrl.getPlayerState();
		} catch (ErrorException e) {
			return null;
		}
	}

	public ServiceMaps getServiceDescription(String udn, String serviceId) {
		try {
			MediaPlayerControl c =
					getMediaRenderer(udn, "mrcpGetServiceDescription");
			// Returns null both when the lookup throws and when the service id does not resolve;
			// only the second case is logged.
			ServiceMaps info = c.resolve(serviceId);
			if (info == null) {
				LOG.logWithDetail("mrcpGetServiceDescription",
						"Failed to send action, serviceType : " + serviceId,
						", dmrudn : " + udn);
				return null;
			}
			return info;
		} catch (ErrorException e) {
			return null;
		}
	}

	public int getTransportInfo(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpGetTransportInfo");
		return mr.getTransportInfo();
	}

	public int getVolume(String udn) throws ErrorException {
		MediaPlayerControl mr = getMediaRenderer(udn, "mrcpGetVolume");
		return mr.getVolume();
	}

	/**
	 * Runs on the looper bound to the static handler. Each case reads the callback under the map
	 * lock, calls it outside the lock, then removes the entry.
	 */
	public static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					final AvsResponse response = (AvsResponse) msg.obj;
					if (response == null)
						break;
					final int callerTag = response.getRequestId();
					final AvsResponseListener listener;
					// The callback is called outside this lock, so other threads can register
					// callbacks while it runs.
					synchronized (getResponseCallbacks()) {
						listener = getResponseCallbacks().get(callerTag);
					}
					if (listener != null) {
						listener.onAvsResponse(
								callerTag, response.getAction(), response.getErrorCode(), response);
						synchronized (getResponseCallbacks()) {
							// Removal comes after the callback. If the callback registers a new
							// listener under the same id, for example 7, this line deletes it.
							getResponseCallbacks().remove(callerTag);
						}
					}
					break;
				}
				case 1: {
					// The same flow as case 0, applied to RcsResponse replies and eventCallbacks.
					final RcsResponse response = (RcsResponse) msg.obj;
					if (response == null)
						break;
					final int callerTag = response.getRequestId();
					final RcsResponseListener listener;
					synchronized (getEventCallbacks()) {
						listener = getEventCallbacks().get(callerTag);
					}
					if (listener != null) {
						listener.onRcsResponse(
								callerTag, response.getAction(), response.getErrorCode(), response);
						synchronized (getEventCallbacks()) {
							getEventCallbacks().remove(callerTag);
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}
}
