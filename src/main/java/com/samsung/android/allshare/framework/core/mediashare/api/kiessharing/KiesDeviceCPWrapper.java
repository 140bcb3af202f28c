/*
 * Acts as the shared client for Kies devices. Commands and queries go to native code keyed by a
 * RequestID or device uuid; string queries return null when the native result is nonzero.
 * Responses come back through the public on* methods. Most of them walk one of three listener
 * lists while holding that list's lock. Screen-sharing responses take a different path: they are
 * stamped with their request data and posted with a 20 ms delay to a static Handler. The Handler
 * delivers each one to the single listener registered for that request id, then drops the
 * registration.
 */
package com.samsung.android.allshare.framework.core.mediashare.api.kiessharing;

import android.os.Handler;
import android.os.Message;

import com.samsung.android.allshare.framework.core.mediashare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.ProfileID;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.ScreenSharingResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class KiesDeviceCPWrapper {

    /**
     * The fully qualified class name is used as the log tag.
     */
    private static final String TAG = KiesDeviceCPWrapper.class.getName();

    private static KiesDeviceCPWrapper instance = null;
    /**
     * One-shot listeners keyed by request id, static and shared by all callers and guarded by the
     * map's own monitor. A second put with the same id replaces the earlier listener.
     */
    private static HashMap<Integer, KiesActionListener> sScreenSharingListener =
			new HashMap<Integer, KiesActionListener>();

    /**
     * Used as the message code for screen-sharing posts; handleMessage does not check it, since
     * this is the only kind of message posted to the handler.
     */
    private static final int SCREENSHARINGRESPONSE = 0;

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * that thread needs a Looper, and every screen-sharing response is delivered on it.
	 */
	private static final Handler mResponseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The cast holds because onScreenSharingResponse is the only place that posts to this
			// private handler.
			ScreenSharingResponse response = (ScreenSharingResponse) msg.obj;

			if (response != null) {
				int requestID = response.requestID;
				// The lookup is made under the lock, but the listener is called after the lock is
				// released, so the callback never runs while holding the map.
				KiesActionListener ls;
				synchronized (sScreenSharingListener) {
					ls = sScreenSharingListener.get(requestID);
				}

				DLog.e(TAG, "onScreenSharingResponse",
						"handleMessage ["+requestID+"] ["+response.tListenFreq+"] ["+response.tBSSID+"]");
				// With no listener for this request id the response is dropped; nothing is kept
				// for a listener registered later.
				if (ls != null) {
                    DLog.e(TAG, "onScreenSharingResponse",
                            "handleMessage ["+response.actionName+"] ["+response.tListenFreq+"] ["+response.tBSSID+"]");
					ls.onScreenSharingResponse(requestID, response.actionName, response.errorCode, response);
					// Removal after delivery makes each registration one-shot: a second response
					// with the same id finds nothing. A listener that registers itself again for
					// the same id inside its callback is removed here as well.
					synchronized (sScreenSharingListener) {
						sScreenSharingListener.remove(requestID);
					}
				}
			}

		}
	};

    /**
     * The same ProfileID instance is passed to both start and stop.
     */
    private ProfileID profileID = new ProfileID();

    /**
     * Receives every action response except screen-sharing responses, which go only to the
     * per-request map.
     */
    private ArrayList<KiesActionListener> kiesActionListeners =
            new ArrayList<KiesActionListener>();

    private ArrayList<KiesEventListener> kiesEventListeners =
            new ArrayList<KiesEventListener>();

    private ArrayList<KiesDeviceNotifyListener> kiesDeviceNotifyListeners =
            new ArrayList<KiesDeviceNotifyListener>();

    private KiesDeviceCPWrapper() {
    }

    public static synchronized KiesDeviceCPWrapper getInstance() {
        if (null == instance) {
            instance = new KiesDeviceCPWrapper();
        }
        return instance;
    }

    /**
     * Null is ignored and duplicates are kept, so the same listener added twice is called twice
     * per response.
     */
    public void addKiesActionListener(final KiesActionListener listener) {
        if (null != listener) {
            synchronized (this.kiesActionListeners) {
                this.kiesActionListeners.add(listener);
            }
        }
    }

    /**
     * Only onScreenSharingResponse ever reaches listeners registered here; they are not added to
     * kiesActionListeners. The listener should be non-null; a null entry receives no response.
     */
    public void addKiesActionListener(int requestId,final KiesActionListener listener) {
		synchronized(sScreenSharingListener) {
			sScreenSharingListener.put(requestId, listener);
		}
    }

    public void addKiesEventListener(final KiesEventListener listener) {
        if (null != listener) {
            synchronized (this.kiesEventListeners) {
                this.kiesEventListeners.add(listener);
            }
        }
    }

    public void addkiesDeviceNotifyListener(final KiesDeviceNotifyListener listener) {
        if (null != listener) {
            synchronized (this.kiesDeviceNotifyListeners) {
                this.kiesDeviceNotifyListeners.add(listener);
            }
        }
    }

    public void removeKiesActionListener(final KiesActionListener listener) {
        if (null != listener) {
            synchronized (this.kiesActionListeners) {
                this.kiesActionListeners.remove(listener);
            }
        }
    }

    public void removeKiesEventListener(final KiesEventListener listener) {
        if (null != listener) {
            synchronized (this.kiesEventListeners) {
                this.kiesEventListeners.remove(listener);
            }
        }
    }

    public void removekiesDeviceNotifyListeners(final KiesDeviceNotifyListener callback) {
        if (null != callback) {
            synchronized (this.kiesDeviceNotifyListeners) {
                this.kiesDeviceNotifyListeners.remove(callback);
            }
        }
    }

    /**
     * start and stop return the native result code unchanged.
     */
    public int start() {
        return AllShareFrameworkCoreNativeAPI.startKiesCP(this.profileID);
    }

    public int stop() {
        return AllShareFrameworkCoreNativeAPI.stopKiesCP(this.profileID);
    }

    public int setUserAgent(String userAgent) {
        return AllShareFrameworkCoreNativeAPI.setKiesUserAgent(userAgent);
    }

    /**
     * Native code writes the agent into the Message holder. On any nonzero result null is
     * returned, even if the holder's value was set.
     */
    public String getUserAgent() {
        String userAgent = null;
        com.samsung.android.allshare.framework.core.mediashare.data.common.Message userAgentMessage =
                new com.samsung.android.allshare.framework.core.mediashare.data.common.Message();
        int res = AllShareFrameworkCoreNativeAPI.getKiesUserAgent(userAgentMessage);
        if (0 == res) {
            userAgent = userAgentMessage.value;
        }
        return userAgent;
    }

    /**
     * All arguments, including the RequestID object, are forwarded as is, and the native code is
     * returned unchanged.
     */
    public int optionalCommand(String uuid, String method, String url, String headerKey,
            String headVal, RequestID requestID) {
        return AllShareFrameworkCoreNativeAPI.kiesOptionalCommand(uuid, method, url, headerKey,
                headVal, requestID);
    }

    public int setSyncConnectionInfo(String param1, String param2, String param3, String param4,
            String param5, RequestID requestID) {
        return AllShareFrameworkCoreNativeAPI.setKiesSyncConnectionInfo(param1, param2, param3,
                param4, param5, requestID);
    }

    public int setAutoSyncConnectionInfo(String param1, String param2, String param3,
            String param4,
            String param5, String param6, RequestID requestID) {
        return AllShareFrameworkCoreNativeAPI.setKiesAutoSyncConnectionInfo(param1, param2, param3,
                param4,
                param5, param6, requestID);
    }

    /**
     * Follows the same pattern as getUserAgent: the holder's value on 0, otherwise null.
     */
    public String getDeviceDescription(String uuid) {
        String retMsg = null;
        com.samsung.android.allshare.framework.core.mediashare.data.common.Message outMsg =
                new com.samsung.android.allshare.framework.core.mediashare.data.common.Message();
        int res = AllShareFrameworkCoreNativeAPI.getKiesDeviceDescription(uuid, outMsg);
        if (0 == res) {
            retMsg = outMsg.value;
        }
        return retMsg;
    }

    public String getServiceDescription(String uuid, String service) {
        String retMsg = null;
        com.samsung.android.allshare.framework.core.mediashare.data.common.Message outMsg =
                new com.samsung.android.allshare.framework.core.mediashare.data.common.Message();
        int res = AllShareFrameworkCoreNativeAPI.getKiesServiceDescription(uuid, service, outMsg);
        if (0 == res) {
            retMsg = outMsg.value;
        }
        return retMsg;
    }

    /**
     * A nonzero result is logged with the target's UDN and still returned. The response arrives
     * later through onScreenSharingResponse, so a listener should be registered for the request
     * id.
     */
    public int sscpXConnectScreenSharingM2TV(String dmrUDN, RequestID requestID
            , String mWlanMacAddress, String mP2pDeviceAddress, String mBluetoothMacAddress
            , int mWFDSourcePort
			) {

        int result = AllShareFrameworkCoreNativeAPI.sscpXConnectScreenSharingM2TV(dmrUDN, requestID
                , mWlanMacAddress, mP2pDeviceAddress, mBluetoothMacAddress
                , mWFDSourcePort);

        if (result != 0) {
            DLog.e(TAG, "sscpXConnectScreenSharingM2TV",
                    "sscp X_ConnectScreenSharingM2TV from DMR[" + dmrUDN + "] failed!!!");
        }
        return result;
    }

	public int sscpXConnectScreenSharingTV2M(String dmrUDN, RequestID requestID
            , String mWlanMacAddress, String mP2pDeviceAddress, String mBluetoothMacAddress
			) {

        int result = AllShareFrameworkCoreNativeAPI.sscpXConnectScreenSharingTV2M(dmrUDN, requestID
                , mWlanMacAddress, mP2pDeviceAddress, mBluetoothMacAddress);

        if (result != 0) {
            DLog.e(TAG, "sscpXConnectScreenSharingTV2M",
                    "sscp X_ConnectScreenSharingTV2M from DMR[" + dmrUDN + "] failed!!!");
        }
        return result;
    }


    public int subscribe(String uuid) {
        return AllShareFrameworkCoreNativeAPI.subscribeKiesDevice(uuid);
    }

    public int unsubscribe(String uuid) {
        return AllShareFrameworkCoreNativeAPI.unsubscribeKiesDevice(uuid);
    }

    /**
     * Listeners run while this list's monitor is held, so other threads that add or remove event
     * listeners wait until the dispatch finishes.
     */
    public void onNetworkException(String exception, String errorCode, String uuid) {
        synchronized (this.kiesEventListeners) {
            for (KiesEventListener l : this.kiesEventListeners) {
                l.onNetworkExcetption(exception, errorCode, uuid);
            }
        }
    }

    public void onEventNotify(ArrayList<DeviceActionArgument> event) {
        synchronized (this.kiesEventListeners) {
            for (KiesEventListener l : this.kiesEventListeners) {
                l.onEventNotify(event);
            }
        }
    }

    /**
     * Every registered action listener receives every response; any filtering by requestID is left
     * to the listener.
     */
    public void onGetKiesDeviceInfo(int requestID, String actionName, int responseCode,
            String modelName) {
        synchronized (this.kiesActionListeners) {
            for (KiesActionListener l : this.kiesActionListeners) {
                l.onGetKiesDeviceInfo(requestID, actionName, responseCode, modelName);
            }
        }
    }

    public void onErrorResponse(int requestID, int error, String errorMessage) {
        synchronized (this.kiesActionListeners) {
            for (KiesActionListener l : this.kiesActionListeners) {
                l.onErrorResponse(requestID, error, errorMessage);
            }
        }
    }

    public void onSetSyncConnectionInfoResponse(int requestID, int responseCode, String topic) {
        synchronized (this.kiesActionListeners) {
            for (KiesActionListener l : this.kiesActionListeners) {
                l.onSetSyncConnectionInfoResponse(requestID, responseCode, topic);
            }
        }
    }

    /**
     * The response must be non-null; its fields are overwritten with the given values before
     * posting. The method returns at once, and delivery happens later on the handler's thread.
     */
    public void onScreenSharingResponse(int requestID, String actionName, int responseCode,
            ScreenSharingResponse response) {
        response.actionName = actionName;
        response.errorCode = responseCode;
        response.requestID = requestID;

		// Message.obtain takes a pooled message whose target is already mResponseHandler.
		Message msg = Message.obtain(mResponseHandler,
				SCREENSHARINGRESPONSE, response);
		// 20l is 20 milliseconds of delay before handleMessage runs.
		mResponseHandler.sendMessageDelayed(msg, 20l);
        return;
    }

    public void onSetAutoSyncConnectionInfoResponse(int requestID, int responseCode,
            String msgRcvd) {
        synchronized (this.kiesActionListeners) {
            for (KiesActionListener l : this.kiesActionListeners) {
                l.onSetAutoSyncConnectionInfoResponse(requestID, responseCode, msgRcvd);
            }
        }
    }

    public void onOptionalCommandResponse(int requestID, int responseCode, String msgRcvd) {
        synchronized (this.kiesActionListeners) {
            for (KiesActionListener l : this.kiesActionListeners) {
                l.onOptionalCommandResponse(requestID, responseCode, msgRcvd);
            }
        }
    }

    /**
     * Device notifications use their own list, separate from action and event listeners.
     */
    public void onDeviceNotify(int requestID, String devUUID, String msgRcvd) {
        synchronized (this.kiesDeviceNotifyListeners) {
            for (KiesDeviceNotifyListener l : this.kiesDeviceNotifyListeners) {
                l.onDeviceNotify(requestID, devUUID, msgRcvd);
            }
        }
    }

    public interface KiesEventListener {
        public void onNetworkExcetption(String exception, String errorCode, String uuid);

        public void onEventNotify(ArrayList<DeviceActionArgument> deviceActionArgument);
    }

    public interface KiesDeviceNotifyListener {
        public void onDeviceNotify(int requestID, String devUUID, String msgRcvd);
    }

    /**
     * onScreenSharingResponse reaches a listener only through the per-request map. The other five
     * methods reach it only through kiesActionListeners, so a listener that must receive both
     * kinds of response has to be registered both ways.
     */
    public interface KiesActionListener {
        public void onGetKiesDeviceInfo(int requestID, String actionName, int responseCode,
                String modelInfo);

        public void onErrorResponse(int requestID, int error, String errorMessage);

        public void onSetSyncConnectionInfoResponse(int requestID, int responseCode, String topic);

        public void onScreenSharingResponse(int requestID, String actionName, int responseCode,
                ScreenSharingResponse msgRcvd);

        public void onSetAutoSyncConnectionInfoResponse(int requestID, int responseCode,
                String msgRcvd);

        public void onOptionalCommandResponse(int requestID, int responseCode, String msgRcvd);
    }

}
