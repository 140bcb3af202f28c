/*
 * Polls UPnP media renderers for their transport state and publishes renderer state events through
 * the shared ActionContext. startPolling creates one PollingTask per device UDN, each with its own
 * Timer, and records it in the static pollingTasks map guarded by pollingLock; stopPolling cancels
 * it and removes it. Each run asks MediaShareCoreApi for transport info and blocks on an
 * ActionResponseCallback until the reply comes or a timeout passes. It publishes an event when the
 * state differs from the last one seen, and polling stops once the state is anything but
 * BUFFERING. initInstance has to run first, since getInstance and the publishing paths use the
 * instance and service manager it sets.
 */
package app.mediashare;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;
import service.base.ActionContext;
import app.mediarenderer.ActionFailureListener;
import app.mediarenderer.AvsResponse;
import app.mediarenderer.AvsResponseListener;
import upnp.mediashare.MediaShareCoreApi;
import dalvafen.PlayerState;
import app.support.Logger;
import com.samsung.android.allshare.service.mediashare.utility.TimeUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceStateHandler {

	public static final Logger log = Logger.getLogger("DeviceStateHandler",
			"MEDIASHARE");

	public static Logger getLog() {
		return log;
	}

	public static DeviceStateHandler instance = null;
	public static ActionContext serviceManager = null;

	/**
	 * Keyed by device UDN; startPolling keeps it to at most one task per UDN by checking under
	 * pollingLock.
	 */
	public static HashMap<String, PollingTask> pollingTasks = new HashMap<String, PollingTask>();

	/**
	 * Guards every read and write of pollingTasks; stopPolling stops a task's timer while holding
	 * it.
	 */
	public static final Object pollingLock = new Object();

	public static ActionContext getServiceManager() {
		return serviceManager;
	}

	public static DeviceStateHandler getInstance() {
		return instance;
	}

	/**
	 * Creates the singleton on the first call. On any later call with a different ActionContext,
	 * it swaps in that context for all static users. It is synchronized so that two first callers
	 * cannot create two instances.
	 */
	public static synchronized DeviceStateHandler initInstance(
			ActionContext serviceManager) {
		if (instance == null) {
			instance = new DeviceStateHandler();
		}

		if (DeviceStateHandler.serviceManager != serviceManager) {
			log.debug("getInstance", "Service manager changed!");
			DeviceStateHandler.serviceManager = serviceManager;
		}
		return instance;
	}

	/**
	 * serviceManager must be set, or the publish call throws NullPointerException; the event
	 * category comes from the player state, for example PAUSED gives the paused renderer event.
	 */
	public static void notifyStateChanged(String serverUdn, PlayerState state,
			Bundle bundle) {

		String notifyCategory = DeviceStateHandler.toRendererEventName(state);

		DeviceStateHandler.getServiceManager().publishEvent(
				notifyCategory, bundle);
	}

	/**
	 * UNKNOWN and any other state without a case here map to an empty event name.
	 */
	public static String toRendererEventName(PlayerState state) {

		String eventName = "";

		switch (state) {
			case STOPPED:
				eventName = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";
				break;
			case BUFFERING:
				eventName = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING";
				break;
			case PLAYING:
				eventName = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING";
				break;
			case PAUSED:
				eventName = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED";
				break;
			default:
				eventName = "";
				break;
		}
		return eventName;
	}

	/**
	 * Can be called from a task's own run on its timer thread, because Timer.cancel from inside a
	 * task stops later runs; a UDN with no entry is only logged.
	 */
	public static void stopPolling(String deviceUdn) {
		log.log("stopBufferingStatePolling", "device udn: " + deviceUdn);
		synchronized (pollingLock) {
			if (!pollingTasks.containsKey(deviceUdn)) {
				log.debug("stopBufferingStatePolling",
						"there is no polling task for this devices");
				return;
			}

			if (pollingTasks.get(deviceUdn) != null) {
				((PollingTask) pollingTasks.get(deviceUdn)).stopTimer();
				pollingTasks.remove(deviceUdn);

			}

		}
	}

	/**
	 * Returns early for a UDN that already has a task, so repeated calls do not stack timers for
	 * one device.
	 */
	public void startPolling(String deviceUdn) {
		PollingTask pollingTask;

		log.log("startBufferingStatePolling", "device udn: " + deviceUdn);
		synchronized (pollingLock) {
			if (pollingTasks.containsKey(deviceUdn)) {
				log.debug("startBufferingStatePolling",
						"This device has been polling already!");
				return;
			}

			pollingTask = new PollingTask(deviceUdn);
			pollingTask.startTimer();
			pollingTasks.put(deviceUdn, pollingTask);

		}
	}

	public void stopDevicePollingBySuffix(String suffix) {
		HashMap<String, PollingTask> tmpPollingTasks;
		DeviceStateHandler.getLog().debug( "stopNICTask",
				"stop all device's polling task in " + suffix);

		synchronized (pollingLock) {
			// Copies the map under the lock and iterates the copy, because stopPolling takes the
			// same lock and removes entries, which would break iteration over the live map.
			tmpPollingTasks = (HashMap<String, PollingTask>) pollingTasks.clone();
		}

		for (String deviceUdn : tmpPollingTasks.keySet()) {
			// Matches by how the UDN ends, for example suffix "_x" stops "dev1_x" but not
			// "dev1_y"; null keys are skipped.
			if (deviceUdn != null && deviceUdn.endsWith(suffix)) {
				stopPolling(deviceUdn);
			}
		}
	}

	/**
	 * One instance serves one request: the reply thread fills the public fields and wakes the
	 * thread blocked in waitForResponse, which then reads them. onRequestFailed never sets
	 * response, so it stays null and run treats the reply as unusable.
	 */
	public static class ActionResponseCallback implements AvsResponseListener,
			ActionFailureListener {
		public int requestId = 0;
		public ErrorCode errorCode = ErrorCode.AS_SUCCESS;
		public String actionName = null;
		public AvsResponse response = null;
		public boolean notified = false;

		public synchronized void waitForResponse() throws InterruptedException {
			// Block this thread until a callback method is called or the timeout passes
			final long timeout = TimeUtil.TIMEOUT;
			// Checking notified under this object's lock means a notify cannot slip in between the
			// check and the wait; afterwards the caller reads notified to tell a reply from a
			// timeout.
			if (!notified) {
				wait(timeout);
			}
		}

		@Override
		public void onAvsResponse(int requestID, String actionName,
				ErrorCode errorCode, AvsResponse resultSet) {
			log.debug(
					"[DeviceStateHandle.AVSCallback][onAVTControlResponse]: ",
					"requestID: " + requestID + ", actionName: " + actionName
							+ ", errorCode: " + errorCode);

			// The fields are stored before the synchronized block, and the waiter reads them only
			// after it is woken.
			this.requestId = requestID;
			this.errorCode = errorCode;
			this.actionName = actionName;
			this.response = resultSet;

			synchronized (this) {
				log.debug(
						"[DeviceStateHandle.AVSCallback][onAVTControlResponse]: ",
						"notify the waiter.");
				notified = true;
				notify();
			}
		}

		@Override
		public void onRequestFailed(int requestID, String actionName,
				ErrorCode errorCode, String description) {

			log.debug(
					"[DeviceStateHandle.AVSCallback][onErrorNotify]: ",
					"requestID: " + requestID + ", actionName: " + actionName
							+ ", errorCode: " + errorCode + ", description: "
							+ description);

			this.requestId = requestID;
			this.errorCode = errorCode;
			this.actionName = actionName;

			synchronized (this) {
				log.debug(
						"[DeviceStateHandle.AVSCallback][onErrorNotify]: ",
						"notify the waiter.");
				notified = true;
				notify();
			}
		}
	}

	/**
	 * A TimerTask can be scheduled only once, so each instance owns a fresh Timer and startTimer
	 * is called once per instance. retryCount counts consecutive timeouts, and lastState holds the
	 * last state seen.
	 */
	public static class PollingTask extends TimerTask {
		public int retryCount = 0;
		public PlayerState lastState = PlayerState.UNKNOWN;
		/**
		 * Set by stopTimer and checked after the blocking wait, so a run already in progress when
		 * the timer is cancelled publishes nothing.
		 */
		public boolean canceled = false;
		public String deviceUdn;
		public Timer timer;

		public PollingTask(String deviceUdn) {
			this.deviceUdn = deviceUdn;
			timer = new Timer();
		}

		public void startTimer() {
			long delay = 0;
			long period = TimeUtil.POLLINGTIME;
			// Zero delay makes the first poll run at once; it then repeats every POLLINGTIME.
			timer.schedule(this, delay, period);
		}

		public void stopTimer() {
			canceled = true;
			if (timer != null) {
				// cancel stops future runs but does not interrupt one that is running, which is
				// why the canceled flag is needed.
				timer.cancel();
				timer.purge();
				timer = null;
			}

			DeviceStateHandler.getLog().debug( "PollingTask",
					"PollingTask is stopped");
		}

		@Override
		public void run() {
			final String TAG = "PollingTask";
			DeviceStateHandler.getLog().logWithDetail( TAG,
					"PollingTask is starting", ", device udn: " + deviceUdn);

			int actionId = -1;
			ErrorCode errorCode = ErrorCode.AS_SUCCESS;
			try {
				// Returns the id the reply will carry; on ErrorException the id stays -1 and
				// errorCode holds the reason.
				actionId = MediaShareCoreApi.getTransportInfo(deviceUdn);
			} catch (ErrorException e) {
				errorCode = e.getErrorCode();
				actionId = -1;
				DeviceStateHandler.getLog()
						.logWithDetail( "getTransportInfo",
								"MRCP get trnasport info from DMR failed!!!",
								" udn : " + deviceUdn);
			}

			// When MRCP stack fails to find the device model, stop polling
			if (errorCode == ErrorCode.AS_MRCP_PLAYER_NOT_FOUND) {
				// Any other failure is not fatal here: the listener is still registered, under id
				// -1, and the run goes on to the wait.
				DeviceStateHandler.stopPolling(deviceUdn);
				DeviceStateHandler.getLog().logWithDetail( TAG,
						"MRCP stack doesn't find this device",
						" udn : " + deviceUdn);
				return;
			}
			DeviceStateHandler.getLog().debug( TAG, "Get transport info, action id: " + actionId);
				
			ActionResponseCallback callback = createCallback();
			// The listener is added after the request is sent, keyed by its action id.
			MediaShareCoreApi.addEventListener(actionId, callback);

			try {
				callback.waitForResponse();
			} catch (InterruptedException e) {
				DeviceStateHandler.getLog().errorAndStore( TAG,
						"Waiting callback reponse exception: " + e);
			}
			
			if (canceled) {
				DeviceStateHandler.getLog().debug( TAG,
						"This task has been canceled, quit polling");
				return;
			}
			
			

			// A timeout, a failure code or a missing response ends this run. Only a timeout
			// changes retryCount; an error reply leaves it unchanged.
			if (!callback.notified
					|| callback.errorCode != ErrorCode.AS_SUCCESS
					|| callback.response == null) {
				if (!callback.notified) {
					DeviceStateHandler.getLog().debug( TAG,
							"Get the state of the player time out.");
					// With retryCount starting at 0, the fourth consecutive timeout finds it at 3
					// and stops polling; a later successful run resets it to 0.
					if (retryCount >= 3) {
						// stop polling timer
						DeviceStateHandler.getLog().debug( TAG, "stop polling!");
						DeviceStateHandler.stopPolling(deviceUdn);
					}
					retryCount++;
					DeviceStateHandler.getLog().debug( TAG, "Retry!");
				}
				return;
			}

			DeviceStateHandler.getLog().debug( TAG,
					"Got the state of the player.");

			// A reply whose id or action name does not match this request is skipped without
			// counting a retry.
			if (callback.requestId != actionId
					|| (!"GetTransportInfo".equals(callback.actionName))) {
				// it is not correct response
				DeviceStateHandler.getLog().errorAndStore( TAG,
						"The request id or action name mismatch, retry!");
				return;
			}

			AvsResponse response = callback.response;

			// lastState starts as UNKNOWN, so the first good reply publishes. For example,
			// BUFFERING then PLAYING publishes twice, and the PLAYING reply also stops polling
			// below. The null check keeps notifyStateChanged from using an unset service manager.
			if (lastState != response.getStatus()
					&& DeviceStateHandler.getServiceManager() != null) {
				// add for changing renderer state event
				Bundle bundle = new Bundle();
				bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
				bundle.putString("BUNDLE_STRING_ID", deviceUdn);
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());

				DeviceStateHandler.notifyStateChanged(deviceUdn,
						response.getStatus(), bundle);

				DeviceStateHandler.getLog().debug( TAG,
						"notify changed status of player: " + response.getStatus());

				if (response.getStatus() != null) {
					AVPlayer.AVPlayerState playerState = response.getStatus()
							.getAvPlayerState();
					if (AVPlayer.AVPlayerState.STOPPED.equals(playerState)) {
						// Runs synchronously on the timer thread, adding up to one more response
						// wait before this run finishes.
						checkStopReason();
					}
				}
			}

			// Recorded even when nothing was published, for example when the service manager is
			// null.
			lastState = response.getStatus();

			// Polling continues only while the renderer reports BUFFERING; any other state ends
			// it.
			if (response.getStatus() != PlayerState.BUFFERING) {
				DeviceStateHandler.getLog().debug( TAG,
						"The player state is not BUFFERRING, stop polling!");
				DeviceStateHandler.stopPolling(deviceUdn);
			}
			retryCount = 0;

		}

		/**
		 * Asks the renderer why it stopped and publishes a finished event only when the transport
		 * status is STOPPED_FINISHED. A request error, an interrupt or a timeout leaves
		 * avsResponse null, so nothing is published. Only whether response is set is checked, not
		 * notified or errorCode.
		 */
		public final void checkStopReason() {
			int actionId;
			AvsResponse avsResponse = null;
			try {
				actionId = MediaShareCoreApi.getStoppedReason(deviceUdn);
				ActionResponseCallback callback = createCallback();
				MediaShareCoreApi.addEventListener(actionId, callback);
				callback.waitForResponse();
				avsResponse = callback.response;

			} catch (ErrorException e) {
				DeviceStateHandler
						.getLog().warn(
								"checkStopReason",
								"Could not get stop reason [code: "
										+ e.getErrorCode()
										+ "] for device [" + deviceUdn + "]");
			} catch (InterruptedException e1) {
				DeviceStateHandler.getLog().errorAndStore(
						"checkStopReason",
						"Waiting to get stop reason for device ["
								+ deviceUdn + "] has been interrupted!");
			}

			if (avsResponse != null) {
				DeviceStateHandler.getLog().info(
						"checkStopReason",
						"Device [" + deviceUdn + "] stop reason: "
								+ avsResponse.getTransportStatus());
				if ("STOPPED_FINISHED".equals(avsResponse.getTransportStatus())) {
					Bundle bundle = new Bundle();
					bundle.putString("BUNDLE_STRING_ID", deviceUdn);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
					bundle.putString("BUNDLE_STRING_CATEGORY",
							"com.sec.android.allshare.event.DEVICE");
					DeviceStateHandler.getLog().info("checkStopReason",
							"Notify of the finish based on stop reason");
					// Relies on the caller, run, having already checked that the service manager
					// is not null.
					DeviceStateHandler.getServiceManager().publishEvent(
							"com.sec.android.allshare.event.EVENT_RENDERER_STATE_FINISHED", bundle);
				}
			}
		}

		/**
		 * A fresh callback per request keeps notified and the reply fields from carrying over
		 * between polls.
		 */
		public ActionResponseCallback createCallback() {
			return new ActionResponseCallback();
		}
	}

}
