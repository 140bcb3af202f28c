/*
 * Watches media renderers while they buffer. For each device UDN, a PollingTask runs on its own
 * Timer and asks the MRCP stack for transport info. It then waits on an AVSCallback for the reply
 * and forwards each change of player state to ServiceManager subscribers as an AllShare renderer
 * event. Polling for a device ends when the state leaves buffering, when the device is not found,
 * when replies time out repeatedly, or when it is stopped directly or by network interface.
 * getInstance(ServiceManager) must run first, because it fills the static manager and MRCP
 * references that the tasks use.
 */
package com.samsung.android.allshare.service.mediashare.handler;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.service.mediashare.ServiceManager;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceStateHandler {

    private static String mTAG = DeviceStateHandler.class.getSimpleName();
    private static final int AS_MRCP_PLAYER_NOT_FOUND = 9001;
    private static final int AVPLAYER_STATE_BUFFERING = 1;
    private static final String GETTRANSPORTINFO = "GetTransportInfo";
    /**
     * Time between queries. Timer.schedule with a period is fixed-delay, and a run can block for
     * up to 30 s waiting for a reply, so the real spacing can be longer than 6 s.
     */
    private static final long SHORT_STATE_POLLING_TIME = 6 * 1000;

    private static DeviceStateHandler mInstance = null;
    private static ServiceManager mServiceManager = null;
    private static MRCPWrapper mMRCP = null;
    /**
     * Active tasks keyed by device UDN. Every access goes through mutex, and each entry owns one
     * running Timer thread.
     */
    private static HashMap<String, PollingTask> mPollingTaskMap = new HashMap<String, PollingTask>();
    private static Object mutex = new Object();

    public static synchronized DeviceStateHandler getInstance(ServiceManager sm) {
        if (mInstance == null) {
            mInstance = new DeviceStateHandler(sm);
        }
        return mInstance;
    }

    /**
     * Returns null until getInstance(ServiceManager) has created the singleton.
     */
    public static DeviceStateHandler getInstance() {
        return mInstance;
    }

    /**
     * Writes static fields, so the manager and MRCP wrapper are shared by every PollingTask and by
     * the static helpers.
     */
    private DeviceStateHandler(ServiceManager sm) {
        mServiceManager = sm;
        mMRCP = MRCPWrapper.getInstance();
    }

    public void startBufferingStatePolling(String udn) {
        DLog.d(mTAG, "startBufferingStatePolling", "device udn: " + udn);
        synchronized (mutex) {
            // A second start for the same UDN is ignored, so one device never has two timers
            // querying it.
            if (mPollingTaskMap.containsKey(udn)) {
                DLog.d(mTAG, "startBufferingStatePolling", "This device has been polling already!");
            } else {
                PollingTask task = new PollingTask(udn);
                task.start();
                mPollingTaskMap.put(udn, task);
            }
        }
    }

    /**
     * Static so that a PollingTask can end its own polling from run(). The entry is removed under
     * mutex, so a later start creates a fresh task.
     */
    public static void stopBufferingStatePolling(String udn) {
        DLog.d(mTAG, "stopBufferingStatePolling", "device udn: " + udn);
        synchronized (mutex) {
            if (mPollingTaskMap.containsKey(udn) == false) {
                DLog.d(mTAG, "stopBufferingStatePolling", "there is no polling task for this devices");
            } else if (mPollingTaskMap.get(udn) != null) {
                mPollingTaskMap.get(udn).stop();
                mPollingTaskMap.remove(udn);
            }
        }
    }

    public void stopNICTask(String nic) {
        DLog.d(mTAG, "stopNICTask", "stop all device's polling task in " + nic);

        HashMap<String, PollingTask> tmpMap;
        synchronized (mutex) {
            // Iterates over a copy because stopBufferingStatePolling removes entries from the map.
            // Each stop takes mutex again on its own.
            tmpMap = (HashMap<String, PollingTask>) mPollingTaskMap.clone();
        }
        Set<String> taskSet = tmpMap.keySet();

        if (taskSet == null) {
            DLog.d(mTAG, "stopNICTask", "taskSet is null");
            return;
        }

        for (String udn : taskSet) {
            // Selects every UDN key whose text ends with the nic string.
            if (udn != null && udn.endsWith(nic)) {
                stopBufferingStatePolling(udn);
            }
        }
    }

    private static void notifyPlayerStatus(String deviceUDN, int notifyState, Bundle notifyBundle) {
        String playState;

        playState = convertToAllShareEventString(notifyState);
        mServiceManager.notifyEvent2Subscriber(playState, notifyBundle);

    }

    /**
     * Maps 0 to stopped, 1 to buffering, 2 to playing and 3 to paused. Any other state yields the
     * empty string, which notifyPlayerStatus still forwards.
     */
    private static String convertToAllShareEventString(int state) {
        String allsharePlayerState = "";
        switch (state) {
            case 0:
                allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";
                break;
            case 2:
                allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING";
                break;
            case AVPLAYER_STATE_BUFFERING:
                allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING";
                break;
            case 3:
                allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED";
                break;
        }
        return allsharePlayerState;
    }

    /**
     * One polling job per device. It owns its own Timer, so stop() cancels only that device's
     * thread.
     */
    private static class PollingTask extends TimerTask {

        private static final int DEFAULT_RETRY_TIMES = 3;

        private String deviceUdn = null;
        private Timer timer;
        private int retryTimesCount = 0;
        /**
         * -1 forces a notification on the first successful reply, since any reported state other
         * than -1 counts as a change.
         */
        private int beforeState = -1;
        /**
         * Set by stop() from another thread. run() checks it after waiting, so a reply that
         * arrives after cancellation is ignored.
         */
        private boolean stopped = false;

        private PollingTask(String udn) {
            this.deviceUdn = udn;
            timer = new Timer();
        }

        private void start() {
            // Zero delay makes the first query run at once. A TimerTask can be scheduled only
            // once, so start() must be called a single time per task.
            timer.schedule(this, 0, SHORT_STATE_POLLING_TIME);
        }

        private void stop() {
            stopped = true;
            try {
                // timer is set to null after cancel, so a repeated stop() skips the cancel.
                // Timer.cancel lets a run already in progress finish.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            } catch (Exception e) {
                DLog.d(mTAG, "PollingTask", "PollingTask exception :" + e);
            }
            DLog.d(mTAG, "PollingTask", "PollingTask is stopped");
        }

        public void run() {

            DLog.d(mTAG, "PollingTask", "PollingTask is starting, device udn: " + deviceUdn);

            RequestID requestId = new RequestID();
            // This call fills the RequestID. Its id keys the listener below and is compared with
            // the id in the reply.
            if (mMRCP.getTrnasportInfo(deviceUdn, requestId) == AS_MRCP_PLAYER_NOT_FOUND) {
                stopBufferingStatePolling(deviceUdn);
                DLog.e(mTAG, "PollingTask", "MRCP stack doesn't find this device: " + deviceUdn);
                return;
            }

            DLog.d(mTAG, "PollingTask", "Get transport info, action id: " + requestId.requestID);

            AVSCallback callback = new AVSCallback();
            mMRCP.addMRCPAVTControlListener(requestId.requestID, callback);

            try {
                // mIsNotified is checked under the callback's lock, so a reply that lands before
                // wait() is not missed. The wait is capped at 30 s.
                synchronized (callback) {
                    if (!callback.mIsNotified) {
                        callback.wait(30 * 1000);
                    }
                }
            } catch (InterruptedException e) {
                DLog.e(mTAG, "PollingTask", "Waiting callback reponse exception: " + e);
            }

            if (stopped == true) {
                DLog.d(mTAG, "PollingTask", "This task has been canceled, quit polling");
                return;
            }

            // An error reply from onErrorNotify leaves mResponse null, so it falls through both
            // branches. Neither the state nor the retry count changes, and the next tick asks
            // again.
            if (callback.mIsNotified == true && callback.mErrorCode == 0 && callback.mResponse != null) {
                DLog.d(mTAG, "PollingTask", "Got the state of the player.");
                // A mismatched reply is dropped without touching beforeState or the retry count.
                if (callback.mRequestID != requestId.requestID || !GETTRANSPORTINFO.equals(callback.mActionName)) {
                    DLog.e(mTAG, "PollingTask", "The request id or action name mismatch, retry!");
                    return;
                }

                AVSResponse response = callback.mResponse;
                if (beforeState != response.state && mServiceManager != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
                    bundle.putString("BUNDLE_STRING_ID", deviceUdn);
                    bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());

                    notifyPlayerStatus(deviceUdn, response.state, bundle);
                    DLog.d(mTAG, "PollingTask", "notify changed status of player: " + response.state);
                }
                beforeState = response.state;
                // Polling covers only the buffering phase. Once the state is stopped, playing,
                // paused or any other value, the task ends itself.
                if (response.state != AVPLAYER_STATE_BUFFERING) {
                    DLog.d(mTAG, "PollingTask", "The player state is not BUFFERRING, stop polling!");
                    stopBufferingStatePolling(deviceUdn);
                }
                retryTimesCount = 0;
            } else if (callback.mIsNotified == false) {
                DLog.d(mTAG, "PollingTask", "Get the state of the player time out.");
                // Timeouts count up from 0 and the check runs before the increment, so polling
                // stops on the fourth timeout in a row. A successful reply resets the count to 0.
                if (retryTimesCount >= DEFAULT_RETRY_TIMES) {
                    DLog.d(mTAG, "PollingTask", "stop polling!");
                    stopBufferingStatePolling(deviceUdn);
                }
                retryTimesCount++;
                DLog.d(mTAG, "PollingTask", "Retry!");
            }
        }
    }

    /**
     * Collects one reply per request, from either the success or the error callback, and wakes the
     * PollingTask waiting on this object.
     */
    private static class AVSCallback implements MRCPWrapper.IMRCPAVSControlListener,
            MRCPWrapper.IMRCPErrorNotifyListener {

        public int mRequestID = 0;
        public int mErrorCode = 0;
        public String mActionName = null;
        public AVSResponse mResponse = null;
        public boolean mIsNotified = false;

        @Override
        public void onAVTControlResponse(int requestID, String actionName, int errorCode, AVSResponse response) {
            DLog.d(mTAG, "[DeviceStateHandle.AVSCallback][onAVTControlResponse]: ", "requestID: " + requestID
                    + ", actionName: " + actionName + ", errorCode: " + errorCode);
            // These fields are written before the lock is taken and read by the waiter afterwards.
            // mIsNotified, set under the lock, is what signals that a reply has arrived.
            mRequestID = requestID;
            mErrorCode = errorCode;
            mActionName = actionName;
            mResponse = response;
            synchronized (this) {
                DLog.d(mTAG, "[DeviceStateHandle.AVSCallback][onAVTControlResponse]: ", "notify the waiter.");
                mIsNotified = true;
                notify();
            }
        }

        @Override
        public void onErrorNotify(int requestID, String actionName, int errorCode, String errorDescription) {
            DLog.d(mTAG, "[DeviceStateHandle.AVSCallback][onErrorNotify]: ", "requestID: " + requestID
                    + ", actionName: " + actionName + ", errorCode: " + errorCode + ", description: "
                    + errorDescription);
            mRequestID = requestID;
            mErrorCode = errorCode;
            mActionName = actionName;

            synchronized (this) {
                DLog.d(mTAG, "[DeviceStateHandle.AVSCallback][onErrorNotify]: ", "notify the waiter.");
                mIsNotified = true;
                notify();
            }
        }
    }

}
