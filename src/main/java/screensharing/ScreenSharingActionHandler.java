/*
 * Handles the two screen sharing connect actions. Each incoming message is processed on the shared
 * executor: the device is looked up, a ResponseTimeoutTask is created and registered as an event
 * listener, and then a connect call is made. The worker thread then blocks for up to 30 seconds on
 * a monitor stored in the shared response map. A reply can come from completeSyncRequest, from the
 * task's event callbacks or from the task's 120 second timer. The task's responded flag stops the
 * timer from answering a request that has already been answered.
 */
package screensharing;

import android.os.BaseBundle;
import android.os.Bundle;

import actions.ActionResponseMonitor;
import actions.ConcurrentBlockingHashMap;

import app.mediashare.MediaAsyncActionHandler;
import app.model.AvsResponse;
import app.support.Logger;

import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;
import com.sec.android.allshare.iface.CVMessage;

import sharinglisteners.ScreensharingActionListener;
import sharinglisteners.ScreensharingEventListener;

import service.action.AsyncActionHandler;
import service.base.ActionContext;

import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class ScreenSharingActionHandler extends MediaAsyncActionHandler implements ScreensharingActionListener, ScreensharingEventListener {
	public static final Logger logger = Logger.create("ScreenSharingAsyncActionHandler", "MEDIASHARE");

	public ScreenSharingActionHandler(ActionContext serviceManager){
		super(serviceManager);
	}

	public static ExecutorService getExecutor() {
		return AsyncActionHandler.executor;
	}

	/**
	 * This accessor and getMonitorRegistry return the same responseQueue map, so a put through one
	 * and a remove through the other act on one registry.
	 */
	public static ConcurrentBlockingHashMap getRequestRegistry() {
		return MediaAsyncActionHandler.responseQueue;
	}

	public static ConcurrentBlockingHashMap getMonitorRegistry() {
		return MediaAsyncActionHandler.responseQueue;
	}

	public static Logger getLog() {
		return logger;
	}

	@Override
	public void onScreenSharingFailed(int requestId, ErrorCode error, String actionName) {
	}

	@Override
	public void onScreenSharingResponse(int requestId, String actionName, ErrorCode error, AvsResponse response) {
		this.deliverResponse(requestId, actionName, error, response);
	}

	@Override
	public void addActions() {
		// Only these two action IDs are routed to this handler; process branches on the same
		// strings.
		this.addActionName("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_MOBILE_TO_TV");
		this.addActionName("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_TV_TO_MOBILE");
	}

	@Override
	public AsyncActionHandler.ActionRequest createRequest() {
		// Each request gets its own handler object, so timeoutTask and its timer belong to one
		// request.
		return new ScreenSharingRequestHandler();
	}

	public class ScreenSharingRequestHandler extends AsyncActionHandler.ActionRequest {
		/**
		 * Lets the anonymous Runnable in process pass this handler to ResponseTimeoutTask; inside
		 * the Runnable, a bare this would be the Runnable.
		 */
		public ScreenSharingActionHandler.ScreenSharingRequestHandler self = this;
		/**
		 * Set in process before any connect call and read by completeSyncRequest; it stays null
		 * when the device lookup fails.
		 */
		public ScreenSharingActionHandler.ResponseTimeoutTask timeoutTask;

		public ScreenSharingRequestHandler() {
			super(ScreenSharingActionHandler.this);
		}

		@Override
		public void process(final CVMessage msg) {
			// Work moves to the shared executor so process returns at once; the worker thread
			// later blocks in completeSyncRequest.
			ScreenSharingActionHandler.getExecutor().execute(new Runnable() {
				public void run() {
					BaseBundle bundle = msg.getBundle();
					String id = bundle.getString("BUNDLE_STRING_ID");
					String kiesDevice_ipaddress;
					String kiesDevice_portnumber;
					String kiesDevice_model;
					String kiesDevice_connectiontype;

					// When no device matches the given id, the request ends with INVALID_DEVICE,
					// and no task, timer or listener is created.
					UpnpDevice deviceItem = UPnPManager.getDevice(UpnpDevice.DeviceType.DEVICE_SCREENSHARING, id);
					if(deviceItem == null) {
						ScreenSharingActionHandler.getLog().warn("work", "deviceItem == null");
						ScreenSharingRequestHandler.this.sendError(ERROR.INVALID_DEVICE.name());
					} else {
						kiesDevice_ipaddress = bundle.getString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS");
						kiesDevice_portnumber = bundle.getString("BUNDLE_STRING_KIES_DEVICE_PORTNUMBER");
						kiesDevice_model = bundle.getString("BUNDLE_STRING_KIES_DEVICE_MODEL");
						kiesDevice_connectiontype = bundle.getString("BUNDLE_STRING_KIES_DEVICE_CONNECTIONTYPE");
						// The four device fields are copied into the reply bundle up front, so
						// every later reply, including the timeout reply, echoes them back.
						Bundle result = new Bundle();
						result.putString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS", kiesDevice_ipaddress);
						result.putString("BUNDLE_STRING_KIES_DEVICE_PORTNUMBER", kiesDevice_portnumber);
						result.putString("BUNDLE_STRING_KIES_DEVICE_MODEL", kiesDevice_model);
						result.putString("BUNDLE_STRING_KIES_DEVICE_CONNECTIONTYPE", kiesDevice_connectiontype);
						// The constructor schedules the timer, so the 120000 ms (2 minute)
						// deadline starts counting before the connect call is made.
						timeoutTask = new ScreenSharingActionHandler.ResponseTimeoutTask(self, 120000L, result);
						// Registered before the connect call; the task removes itself only in run,
						// when its timer fires.
						MediaShareCoreApi.addScreensharingEventListener(timeoutTask);
						String wlanmacAddress;
						String p2pDeviceAddress;
						String bluetoothMacAddress;
						int wfdSourcePort;
						// An action ID that matches neither branch makes no connect call, so the
						// registered task answers with NO_RESPONSE at its deadline.
						if(msg.getActionID().equals("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_MOBILE_TO_TV")) {
							wlanmacAddress = bundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_WLANMACADDRESS");
							p2pDeviceAddress = bundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_P2PDEVICEADDRESS");
							bluetoothMacAddress = bundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_BLUETOOTHMACADDRESS");
							// Bundle.getInt gives 0 when the key is absent, so a missing port is
							// sent as 0.
							wfdSourcePort = bundle.getInt("BUNDLE_STRING_SCREENSHARING_MOBILE_WFDSOURCEPORT");
							ScreenSharingActionHandler.ScreenSharingRequestHandler.this.connectMobileToTv(deviceItem.getDeviceId(), wlanmacAddress, p2pDeviceAddress, bluetoothMacAddress, wfdSourcePort);
						} else if(msg.getActionID().equals("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_TV_TO_MOBILE")) {
							wlanmacAddress = bundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_WLANMACADDRESS");
							p2pDeviceAddress = bundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_P2PDEVICEADDRESS");
							bluetoothMacAddress = bundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_BLUETOOTHMACADDRESS");
							ScreenSharingActionHandler.ScreenSharingRequestHandler.this.connectTvToMobile(deviceItem.getDeviceId(), wlanmacAddress, p2pDeviceAddress, bluetoothMacAddress);
						}

					}
				}
			});
		}

		public ActionResponseMonitor createMonitor() {
			return new ActionResponseMonitor();
		}

		/**
		 * Runs on the executor thread; requestID is -1 and error is the caught code when the
		 * connect call threw.
		 */
		public void completeSyncRequest(ActionResponseMonitor monitor, ErrorCode error, int requestID) {
			// A failed call is logged and answered with FAIL at once; no registration or wait
			// follows.
			if(ErrorCode.AS_SUCCESS != error) {
				ScreenSharingActionHandler.getLog().errorAndStore("requestSyncConnectScreenSharing", "Device can`t stop!");
				// Marks the request as answered, so the timer does not send NO_RESPONSE after this
				// FAIL.
				timeoutTask.responded = true;
				this.sendError(ERROR.FAIL.name());
				return;
			}

			// The listener is registered and the task learns the ID before the wait, so callbacks
			// that arrive during the wait can match it; a callback that comes earlier blocks in
			// getMonitorId for up to 5 seconds until setMonitorId runs.
			MediaShareCoreApi.addScreensharingActionListener(requestID, ScreenSharingActionHandler.this);
			timeoutTask.setMonitorId(requestID);
			ScreenSharingActionHandler.getRequestRegistry().put(requestID, monitor);
			ScreenSharingActionHandler.getLog().debug("requestSyncConnectScreenSharing", "requestID. key : " + requestID);
			// Waits up to 30 seconds. If getResponse then gives null, only a log line is written
			// and responded stays false, so the task's callbacks or its timer answer instead.
			monitor.waitResponse(30000L);
			// The entry is removed whether or not a response came, so the shared map does not keep
			// this monitor.
			ScreenSharingActionHandler.getMonitorRegistry().remove(requestID);
			AvsResponse res = (AvsResponse) monitor.getResponse();
			if(res == null) {
				ScreenSharingActionHandler.getLog().errorAndStore("requestSyncConnectScreenSharing", "Response is null!");
			} else {
				Bundle result = new Bundle();
				// The response fields are reused here: description carries the WLAN frequency,
				// statusText the listen frequency and extra the WFD source port.
				if(ErrorCode.AS_SUCCESS == monitor.getErrorCode()) {
					ScreenSharingActionHandler.getLog().debug("requestSyncConnectScreenSharing", "response ok TBSSID : " + res.getTbssid());
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", res.getTbssid());
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", res.getDescription());
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", res.getStatusText());
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", res.getExtra());
					result.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
				} else {
					ScreenSharingActionHandler.getLog().debug("requestSyncConnectScreenSharing", "monitor error code  : " + monitor.getErrorCode());
					// For a non-success code, every TV field is sent as an empty string together
					// with BAD_RESPONSE, so the caller always gets the same keys.
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", "");
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", "");
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", "");
					result.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", "");
					result.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.name());
				}

				// This reply answers the request, so the timeout task sends nothing at its deadline.
				timeoutTask.responded = true;
				this.sendResponse(result);
			}

		}

		/**
		 * Makes the M2TV call and passes its request ID, or -1 with the caught error code, to
		 * completeSyncRequest.
		 */
		public void connectMobileToTv(String deviceUdn, String wlanMacAddress, String p2pDeviceAddress, String bluetoothMacAddress, int wfdSourcePort) {
			ActionResponseMonitor monitor = this.createMonitor();
			monitor.setAction("X_ConnectScreenSharingM2TV");
			int requestID = -1;
			ErrorCode error = ErrorCode.AS_SUCCESS;

			try {
				requestID = MediaShareCoreApi.connectScreenSharingM2Tv(deviceUdn, wlanMacAddress, p2pDeviceAddress, bluetoothMacAddress, wfdSourcePort);
			} catch (ErrorException e) {
				error = e.getErrorCode();
				ScreenSharingActionHandler.getLog().errorAndStore("requestSyncConnectScreenSharingM2TV", "sscp X_ConnectScreenSharingM2TV from DMR[" + deviceUdn + "] failed!!!");
			}

			this.completeSyncRequest(monitor, error, requestID);
		}

		/**
		 * Follows the same flow as connectMobileToTv, but sends no WFD source port.
		 */
		public void connectTvToMobile(String deviceUdn, String wlanMacAddress, String p2pDeviceAddress, String bluetoothMacAddress) {
			ActionResponseMonitor monitor = this.createMonitor();
			monitor.setAction("X_ConnectScreenSharingTV2M");
			int requestID = -1;
			ErrorCode error = ErrorCode.AS_SUCCESS;

			try {
				requestID = MediaShareCoreApi.connectScreenSharingTv2M(deviceUdn, wlanMacAddress, p2pDeviceAddress, bluetoothMacAddress);
			} catch (ErrorException e) {
				error = e.getErrorCode();
				ScreenSharingActionHandler.getLog().errorAndStore("requestSyncConnectScreenSharingTV2M", "sscp X_ConnectScreenSharingTV2M from DMR[" + deviceUdn + "] failed!!!");
			}

			this.completeSyncRequest(monitor, error, requestID);
		}

		/**
		 * Lets ResponseTimeoutTask reply through this handler with its own result bundle.
		 */
		public void sendResult(Bundle result) {
			this.sendResponse(result);
		}
	}

	/**
	 * One instance per request. It listens for screen sharing events, compares each event's ID
	 * with its request ID and answers only a match. As a TimerTask, it sends NO_RESPONSE at the
	 * deadline unless responded is already true.
	 */
	public static class ResponseTimeoutTask extends TimerTask implements ScreensharingActionListener, ScreensharingEventListener {
		public ScreenSharingActionHandler.ScreenSharingRequestHandler handler;
		/**
		 * Written by completeSyncRequest and by the callbacks, and read by run on the Timer
		 * thread, so writes must be visible across threads.
		 */
		public volatile boolean responded;
		/**
		 * -1 means no request ID yet; it is read and written only while holding lock.
		 */
		public int monitorId;
		public final Object lock;
		/**
		 * Becomes true after the first wait in getMonitorId, so later calls return at once even if
		 * the ID is still -1.
		 */
		public boolean waitTimedOut;
		/**
		 * The same bundle built in process; the callbacks and run add keys to it before replying.
		 */
		public Bundle result;

		/**
		 * Schedules run() once on a new Timer after timeout milliseconds; for example, 120000
		 * given by process fires two minutes later.
		 */
		public ResponseTimeoutTask(ScreenSharingActionHandler.ScreenSharingRequestHandler handler, long timeout, Bundle result) {
			this.lock = new Object();
			this.waitTimedOut = false;
			this.responded = false;
			this.handler = handler;
			this.monitorId = -1;
			this.result = result;
			(new Timer()).schedule(this, timeout);
		}

		/** Gives the task its request ID, waking a callback that waits for it in getMonitorId. */
		public void setMonitorId(int monitorId) {
			synchronized(this.lock) {
				this.monitorId = monitorId;
				this.lock.notifyAll();
			}
		}

		public int getMonitorId() {
			synchronized(this.lock) {
				// Waits at most once per task. While the ID is -1, the first caller sleeps up to 5
				// seconds or until setMonitorId notifies it. After that, waitTimedOut is true and
				// the current value, possibly still -1, is returned at once.
				if(this.monitorId == -1 && !this.waitTimedOut) {
					try {
						this.lock.wait(5000L);
						this.waitTimedOut = true;
					} catch (InterruptedException e) {
						ScreenSharingActionHandler.logger.errorAndStore("getMonitorID", "exception : " + e);
					}
				}

				return this.monitorId;
			}
		}

		@Override
		public void onScreenSharingFailed(int monitorId, ErrorCode error, String actionName) {
			// Only the matching request is answered; for any other ID, the bundle is left
			// untouched and nothing is sent.
			if(this.getMonitorId() == monitorId) {
				this.responded = true;
				this.result.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
				this.handler.sendResult(this.result);
			}
		}

		@Override
		public void onScreenSharingResponse(int monitorId, String actionName, ErrorCode error, AvsResponse response) {
			ScreenSharingActionHandler.getLog().verbose("onScreenSharingResponse", "enter  id: " + monitorId + " name " + actionName + " response " + response);
			if(this.getMonitorId() == monitorId) {
				this.responded = true;
				// Any code other than AS_SUCCESS maps to FAIL, but the TV fields are still copied
				// from response.
				ERROR errorvalue = error == ErrorCode.AS_SUCCESS?ERROR.SUCCESS:ERROR.FAIL;
				this.result.putString("BUNDLE_ENUM_ERROR", errorvalue.name());
				this.result.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", response.getTbssid());
				this.result.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", response.getDescription());
				this.result.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", response.getStatusText());
				this.result.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", response.getExtra());
				this.handler.sendResult(this.result);
				ScreenSharingActionHandler.getLog().verbose("onScreenSharingResponse", "exit");
			}
		}

		@Override
		public void run() {
			// Removes itself as an event listener at the deadline, whether or not the request was
			// answered.
			MediaShareCoreApi.removeScreensharingEventListener(this);
			// responded is set once the request is answered, by an event callback or by
			// completeSyncRequest.
			if(!this.responded) {
				this.result.putString("BUNDLE_ENUM_ERROR", ERROR.NO_RESPONSE.name());
				this.handler.sendResult(this.result);
			}

		}
	}
}
