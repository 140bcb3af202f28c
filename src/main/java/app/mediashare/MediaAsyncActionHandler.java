/*
 * Serves as the base for asynchronous media actions: it hands each stack reply to the waiting
 * requester and keeps named locks shared across handlers. A requester's ActionResponseMonitor is
 * looked up by request id in the static responseQueue, and deliverResponse fills it and signals
 * it. Helpers turn a transport state string into a renderer event name and put a single server URI
 * into a result Bundle.
 */
package app.mediashare;

import android.os.Bundle;

import actions.ActionResponseMonitor;
import actions.ConcurrentBlockingHashMap;
import allshare.error.ErrorCode;
import service.base.ActionContext;
import service.action.AsyncActionHandler;
import app.support.Logger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MediaAsyncActionHandler extends AsyncActionHandler {
	public final Logger logger = Logger.getLogger("MediaAsyncActionHandler",
			"MEDIASHARE");
	public final static ConcurrentBlockingHashMap responseQueue = new ConcurrentBlockingHashMap();
	/**
	 * Static, so every handler instance shares one lock per name.
	 */
	public final static ConcurrentHashMap<String, ReentrantLock> actionLocks = new ConcurrentHashMap<String, ReentrantLock>();

	public MediaAsyncActionHandler(ActionContext actionContext) {
		super(actionContext);
	}

	@Override
	public void deliverResponse(int requestId, String actionName,
			ErrorCode errCode, Object response) {
		logger.info("onResponse", "requestID: " + requestId + ", actionName: "
				+ actionName + ", response:" + response);

		// If blockingGet returns no monitor for this id within its 500L limit, the reply is
		// dropped.
		ActionResponseMonitor m = (ActionResponseMonitor) responseQueue
				.blockingGet(requestId, 500L);

		if (m != null) {
			if (m.matchesAction(actionName)) {
				m.setRequestId(requestId);
				m.setErrorCode(errCode);
				m.setResponse(response);
				m.setUnknownError(false);
			} else {
				// A mismatched action name still signals, so the waiter wakes and sees the
				// unknown-error flag instead of waiting out its own timeout.
				m.setUnknownError(true);
			}

			m.signalResponse();
		}
	}

	/**
	 * With a null bundle or URI, only an error is logged and the bundle is left unchanged;
	 * otherwise the URI goes in as a one-element list.
	 */
	public void putServerUriList(Bundle resultBundle, String uri) {
		if (resultBundle == null || uri == null) {
			logger.errorAndStore("putResourceUriListToBundle",
					"(bundle == null || uri == null)");
			return;
		}

		ArrayList<String> serverUriList = new ArrayList<String>();
		serverUriList.add(uri);
		resultBundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST",
				serverUriList);
	}

	/**
	 * Maps transport state strings: TRANSITIONING counts as buffering and NO_MEDIA_PRESENT as
	 * stopped; NOTHING, null and any other value give an empty name.
	 */
	public static String mapRendererState(String receivedState) {
		if ("STOPPED".equals(receivedState)) {
			return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";
		}

		if ("TRANSITIONING".equals(receivedState)) {
			return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING";
		}

		if ("PLAYING".equals(receivedState)) {
			return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING";
		}

		if ("PAUSED_PLAYBACK".equals(receivedState)) {
			return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED";
		}
		if ("NO_MEDIA_PRESENT".equals(receivedState)) {
			return "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";
		}

		if ("NOTHING".equals(receivedState)) {
			return "";
		}
		return "";
	}

	public ReentrantLock getActionLock(String actionLockName) {
		ReentrantLock retLock = null;
		synchronized (this) {
			if (actionLockName != null) {
				final ReentrantLock tmpLock = new ReentrantLock(true);
				// putIfAbsent makes concurrent callers for one name share a single fair lock, and
				// the new lock is discarded when one already exists; a null name returns null.
				retLock = actionLocks.putIfAbsent(actionLockName, tmpLock);
				if (retLock == null) {
					retLock = tmpLock;
				}
			}
		}
		return retLock;
	}

	public void removeActionLock(String actionLockName) {
		// Threads already holding the removed lock keep it, and the next getActionLock for that
		// name creates a new one.
		actionLocks.remove(actionLockName);
	}

}
