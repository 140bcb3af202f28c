/*
 * Runs five device and screen-sharing actions asynchronously. The registered action IDs route each
 * incoming CVMessage to a KiesWorker, which runs it on the executor, looks up the target device
 * and issues the matching KiesDeviceCPWrapper command. For the sync, auto-sync and
 * optional-command actions, a per-request LifeLimitedKiesActionListener matches the callback's
 * request ID, completes the response bundle and replies; if no reply comes before its timer fires,
 * it replies NO_RESPONSE. For the two screen-sharing actions, the worker blocks on an
 * ActionResponseMonitor stored in actionMonitorMap under the request ID, which this handler's own
 * onScreenSharingResponse fills and wakes. initHandler registers the wrapper listeners and
 * finiHandler removes them.
 */
package com.samsung.android.allshare.service.mediashare.handler.upnpdevice;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.kiessharing.KiesDeviceCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.ScreenSharingResponse;
import service.base.ActionContext;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class KiesAsyncActionHandler extends AsyncActionHandler implements
        KiesDeviceCPWrapper.KiesEventListener, KiesDeviceCPWrapper.KiesDeviceNotifyListener,
        KiesDeviceCPWrapper.KiesActionListener {
    /**
     * Device-type argument passed to deviceListManager.getDevice when resolving the request's
     * BUNDLE_STRING_ID; a device not found under this type fails the request with INVALID_DEVICE.
     */
    private static final int KIES_DEVICE_TYPE = 8;
    /**
     * Shared singletons, static, so every handler instance and every worker talks to the same
     * device list and the same control-point wrapper.
     */
    private static DeviceListManagerWrapper deviceListManager = DeviceListManagerWrapper.getInstance();
    private static KiesDeviceCPWrapper kiesDeviceCP = KiesDeviceCPWrapper.getInstance();

    public KiesAsyncActionHandler(ActionContext sManager) {
        super(sManager);
    }

    @Override
    protected void defineHandler() {
        // work() picks its branch by comparing these exact strings. An ID with no branch there
        // still gets a listener, whose timer eventually replies NO_RESPONSE.
        setActionID("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_SYNC_CONNECTION");
        setActionID("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_AUTO_SYNC_CONNECTION");
        setActionID("com.sec.android.allshare.action.ACTION_KIES_DEVICE_OPTIONAL_COMMAND");
        setActionID("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_MOBILE_TO_TV");
        setActionID("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_TV_TO_MOBILE");
    }

    @Override
    protected void initHandler() {
        // Registers for event and device notifications; finiHandler removes the same two
        // registrations, so the two methods must stay paired.
        if (kiesDeviceCP != null)
            kiesDeviceCP.addKiesEventListener(this);
        kiesDeviceCP.addkiesDeviceNotifyListener(this);
    }

    @Override
    protected void finiHandler() {
        if (kiesDeviceCP != null)
            kiesDeviceCP.removeKiesEventListener(this);
        kiesDeviceCP.removekiesDeviceNotifyListeners(this);
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new KiesWorker();
    }

    /**
     * Intentionally empty: a request ends only by a matching reply, the listener's 120 s timer, or
     * the 30 s monitor wait.
     */
    @Override
    protected void cancelRequest(long reqID) {
    }

    /**
     * Logs the notification only; states 0 and 1 are accepted silently and any other value is
     * logged as a warning.
     */
    @Override
    public void onDeviceNotify(int state, String UDN, String friendlyName) {
        final int DEVICE_STATE_ADD = 0;
        final int DEVICE_STATE_REMOVE = 1;
        DLog.d(mTAG,"onDeviceNotify", friendlyName+"("+UDN+")"+" state="+state);

        if(kiesDeviceCP == null) {
            return;
        }

        switch (state) {
        case DEVICE_STATE_ADD:
            break;
        case DEVICE_STATE_REMOVE:
            break;
        default:
            DLog.w(mTAG, "onDeviceNotify", "Unknown state=" + state);
            break;
        }
    }

    /**
     * Network exceptions are only logged; pending requests are not failed here and still end by
     * their timers.
     */
    @Override
    public void onNetworkExcetption(String actionType, String exception, String UDN) {
        DLog.d(mTAG, "onNetworkExcetption", actionType+ "="+exception + " from "+UDN);

    }

    /**
     * Logs each event argument as name=value; no state changes.
     */
    @Override
    public void onEventNotify(ArrayList<DeviceActionArgument> arrList) {
        DLog.d(mTAG, "onEventNotify", "---events list---");
        for(DeviceActionArgument arg : arrList) {
            DLog.d(mTAG, "onEventNotify", arg.actionName+"="+arg.actionValue);
        }
    }

    /**
     * Worker that turns one CVMessage into one device command and exactly one reply sent through
     * response().
     */
    private class KiesWorker extends ActionWorker {
        /**
         * Holds this worker so the anonymous Runnable below can hand it to listeners; inside the
         * Runnable, this refers to the Runnable.
         */
        private KiesWorker worker = null;

        public KiesWorker() {
            super();
            this.worker = this;
        }

        @Override
        public void work(final CVMessage msg) {
            // Work is moved to the executor so the caller returns at once; the screen-sharing
            // branches then block an executor thread for up to 30 s.
            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle reqBundle = msg.getBundle();
                    final String deviceID = reqBundle.getString("BUNDLE_STRING_ID");
                    final Device device = deviceListManager.getDevice(KIES_DEVICE_TYPE, deviceID);

                    // An unknown device ID fails immediately with INVALID_DEVICE, before any
                    // listener or timer is created.
                    if(device == null) {
                        responseFailMsg(ERROR.INVALID_DEVICE.enumToString());
                        return;
                    }
                    String device_ipaddress = reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS");
                    if(msg.getActionID().equals("com.sec.android.allshare.action.ACTION_KIES_DEVICE_OPTIONAL_COMMAND")) {
                        String devicecommandName =  reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_COMMANDNAME");
                        String devicearg1 =  reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_ARG1");
                        String devicearg2 =  reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_ARG2");

                        // The reply bundle echoes the request's parameters; the listener later
                        // adds BUNDLE_ENUM_ERROR and the device's result to it.
                        Bundle resBundle = new Bundle();
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS", device_ipaddress);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_COMMANDNAME", devicecommandName);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_ARG1", devicearg1);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_ARG2", devicearg2);
                        // The listener's timer starts in its constructor, so the 120000 ms
                        // lifetime counts from here, not from when the command is sent.
                        LifeLimitedKiesActionListener kiesActionListener = new LifeLimitedKiesActionListener(kiesDeviceCP, worker, MAX_KIES_ACTION_WAITING_TIME);
                        kiesActionListener.setResponseBundle(resBundle);

                        // Registered before the command is sent so a fast reply is not missed;
                        // until setMonitorRequestID runs, callbacks block in getMonitorID.
                        kiesDeviceCP.addKiesActionListener(kiesActionListener);

                        // register response listener, register request id, give context
                        // request commad
                        RequestID reqid = new RequestID();
                        kiesDeviceCP.optionalCommand(device.UDN,
                                device_ipaddress, devicecommandName, devicearg1, devicearg2, reqid);
                        // Publishes the ID the wrapper wrote into reqid and wakes any callback
                        // that arrived first and is waiting in getMonitorID.
                        kiesActionListener.setMonitorRequestID(reqid.requestID);
                    } else {
                        // Sync, auto-sync and screen-sharing requests share the port, model and
                        // connection-type parameters and the same listener setup.
                        RequestID reqid = new RequestID();
                        String deviceport    = reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_PORTNUMBER");
                        String devicemodel   = reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_MODEL");
                        String deviceconntype = reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_CONNECTIONTYPE");
                        Bundle resBundle = new Bundle();
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS", device_ipaddress);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_PORTNUMBER", deviceport);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_MODEL", devicemodel);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_CONNECTIONTYPE", deviceconntype);
                        // Same setup as the optional-command branch; the screen-sharing branches
                        // below discard this listener again.
                        LifeLimitedKiesActionListener kiesActionListener = new LifeLimitedKiesActionListener(kiesDeviceCP, worker, MAX_KIES_ACTION_WAITING_TIME);
                        kiesActionListener.setResponseBundle(resBundle);

                        kiesDeviceCP.addKiesActionListener(kiesActionListener);

                        if(msg.getActionID().equals("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_SYNC_CONNECTION")) {
                            // request commad
                            kiesDeviceCP.setSyncConnectionInfo(device.UDN, device_ipaddress,
                                    deviceport, devicemodel, deviceconntype, reqid);
                            // The ID is set only after setSyncConnectionInfo returns, because the
                            // wrapper fills reqid during the call.
                            kiesActionListener.setMonitorRequestID(reqid.requestID);
                        } else if(msg.getActionID().equals("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_AUTO_SYNC_CONNECTION")) {
                            // Only auto-sync sends a unique ID, so it is read here and added to
                            // the reply bundle.
                            String deviceuniqueid = reqBundle.getString("BUNDLE_STRING_KIES_DEVICE_UNIQUEID");
                            resBundle.putString("BUNDLE_STRING_KIES_DEVICE_UNIQUEID", deviceuniqueid);
                            // request commad
                            kiesDeviceCP.setAutoSyncConnectionInfo(device.UDN, deviceuniqueid,
                                    device_ipaddress, deviceport, devicemodel, deviceconntype, reqid);
                            kiesActionListener.setMonitorRequestID(reqid.requestID);
                        } else if(msg.getActionID().equals("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_MOBILE_TO_TV")) {
                            String mWlanMacAddress  = reqBundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_WLANMACADDRESS");
                            String mP2pDeviceAddress  = reqBundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_P2PDEVICEADDRESS");
                            String mBluetoothMacAddress  = reqBundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_BLUETOOTHMACADDRESS");
                            int mWFDSourcePort = reqBundle.getInt("BUNDLE_STRING_SCREENSHARING_MOBILE_WFDSOURCEPORT");
                            // Screen sharing replies through the monitor path, so the listener is
                            // unregistered and its timer cancelled; otherwise it would send a
                            // second, NO_RESPONSE reply after 120 s.
                            kiesDeviceCP.removeKiesActionListener(kiesActionListener);
                            kiesActionListener.timer.cancel();
                            requestSyncConnectScreenSharingM2TV(device.UDN, mWlanMacAddress, mP2pDeviceAddress, mBluetoothMacAddress, mWFDSourcePort);
                        } else if(msg.getActionID().equals("com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_TV_TO_MOBILE")) {
                            String mWlanMacAddress  = reqBundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_WLANMACADDRESS");
                            String mP2pDeviceAddress  = reqBundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_P2PDEVICEADDRESS");
                            String mBluetoothMacAddress  = reqBundle.getString("BUNDLE_STRING_SCREENSHARING_MOBILE_BLUETOOTHMACADDRESS");
                            // Same teardown as for M2TV, for the same reason.
                            kiesDeviceCP.removeKiesActionListener(kiesActionListener);
                            kiesActionListener.timer.cancel();
                            requestSyncConnectScreenSharingTV2M(device.UDN, mWlanMacAddress, mP2pDeviceAddress, mBluetoothMacAddress);
                        }
                    }
                }
            });
        }

        /**
         * Lets the listener class reply through this worker's response().
         */
        public void responseMessage(Bundle bundle) {
            response(bundle);
        }


        /**
         * Registers the outer handler for this request key, so the reply reaches its
         * onScreenSharingResponse, which fills the monitor.
         */
        private void requestAddScreenSharingListener(int key) {
           kiesDeviceCP.addKiesActionListener(key, KiesAsyncActionHandler.this);
        }

        /**
         * Sends the M2TV command, registers a listener and a monitor under the returned request
         * ID, waits up to 30 s, then always replies once with either the TV's fields or
         * BAD_RESPONSE.
         */
        private void requestSyncConnectScreenSharingM2TV(String UDN, String mWlanMacAddress, String mP2pDeviceAddress, String mBluetoothMacAddress, int mWFDSourcePort) {
            Bundle bundle = null;
            RequestID rid = new RequestID();
            int key = 0;
            String ACTION_NAME = "X_ConnectScreenSharingM2TV";

            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setActionName(ACTION_NAME);

            int result = kiesDeviceCP.sscpXConnectScreenSharingM2TV(UDN, rid, mWlanMacAddress, mP2pDeviceAddress, mBluetoothMacAddress, mWFDSourcePort);

            // A nonzero result is only logged; the method still registers and waits, so a failed
            // send ends as a 30 s wait and then BAD_RESPONSE.
            if (result != 0) {
                DLog.e(mTAG, "requestSyncConnectScreenSharingM2TV", "Device can`t stop!");
            }
            // The request ID is known only after the wrapper call, which fills rid.
            key = rid.requestID;

            requestAddScreenSharingListener(key);

            // The monitor is stored under the same key the reply callback looks up; a reply that
            // arrives before this put finds no monitor and is dropped.
            actionMonitorMap.put(key, monitor);
            DLog.d(mTAG, "requestSyncConnectScreenSharingM2TV", "requestID. key : " + key);

            //wait for response.
            monitor.waitResponse(30000);

            // After the wait ends (reply or 30000 ms timeout), the monitor is removed so a late
            // reply is ignored by onScreenSharingResponse.
            actionMonitorMap.remove(key);

            // The response fields are read only on the error-code-0 path below.
            ScreenSharingResponse response = (ScreenSharingResponse) monitor.getResponse();
            bundle = new Bundle();

            // Error code 0 copies the four TV fields with SUCCESS; any other code sends empty
            // strings with BAD_RESPONSE, so the caller always gets all five keys.
            if(monitor.getErrorCode() == 0) {

                DLog.d(mTAG, "requestSyncConnectScreenSharingM2TV", "response ok TBSSID : " + response.tBSSID);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", response.tBSSID);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", response.tWlanFreq);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", response.tListenFreq);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", response.tWFDSourcePort);
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                DLog.d(mTAG, "requestSyncConnectScreenSharingM2TV", "monitor error code  : " + monitor.getErrorCode());
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", "");
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", "");
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", "");
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", "");
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.enumToString());
            }

            response(bundle);
        }

        /**
         * Same flow as the M2TV method, except that no WFD source port is sent; the reply uses the
         * same TV keys and error rules.
         */
        private void requestSyncConnectScreenSharingTV2M(String UDN, String mWlanMacAddress, String mP2pDeviceAddress, String mBluetoothMacAddress) {
            Bundle bundle = null;
            RequestID rid = new RequestID();
            int key = 0;
            String ACTION_NAME = "X_ConnectScreenSharingTV2M";

            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setActionName(ACTION_NAME);

            int result = kiesDeviceCP.sscpXConnectScreenSharingTV2M(UDN, rid, mWlanMacAddress, mP2pDeviceAddress, mBluetoothMacAddress);

            // Logged only; the wait and the BAD_RESPONSE path still follow, as for M2TV.
            if (result != 0) {
                DLog.e(mTAG, "requestSyncConnectScreenSharingTV2M", "Device can`t stop!");
            }
            key = rid.requestID;

            requestAddScreenSharingListener(key);

            actionMonitorMap.put(key, monitor);
            DLog.d(mTAG, "requestSyncConnectScreenSharingTV2M", "requestID. key : " + key);

            //wait for response.
            monitor.waitResponse(30000);

            // Removed after the wait so a late reply finds no monitor.
            actionMonitorMap.remove(key);

            ScreenSharingResponse response = (ScreenSharingResponse) monitor.getResponse();
            bundle = new Bundle();

            // 0 gives SUCCESS with the TV fields; anything else gives empty fields and
            // BAD_RESPONSE.
            if(monitor.getErrorCode() == 0) {

                DLog.d(mTAG, "requestSyncConnectScreenSharingTV2M", "response ok TBSSID : " + response.tBSSID);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", response.tBSSID);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", response.tWlanFreq);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", response.tListenFreq);
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", response.tWFDSourcePort);
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                DLog.d(mTAG, "requestSyncConnectScreenSharingTV2M", "monitor error code  : " + monitor.getErrorCode());
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", "");
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", "");
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", "");
                bundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", "");
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.enumToString());
            }

            response(bundle);
        }
    }

    /**
     * One-shot listener for a single request: its callbacks reply when the request ID matches, and
     * its TimerTask run() acts as the timeout.
     */
    private class LifeLimitedKiesActionListener extends TimerTask implements KiesDeviceCPWrapper.KiesActionListener {
        /**
         * Longest time in ms a callback waits for setMonitorRequestID before comparing IDs.
         */
        private static final int MAX_WAIT_ID_TIME = 5000;
        /**
         * Sentinel for an ID not yet set. A callback that still sees -1 after waiting does not
         * match a real request ID and is dropped.
         */
        private static final int NOT_AVAILABLE_ID = -1;
        private KiesDeviceCPWrapper  kiesWrapper;
        private KiesWorker           worker;
        /**
         * Holds the awaited ID and also serves as the lock for the wait/notify handshake between
         * setMonitorRequestID and getMonitorID.
         */
        private RequestID            requestID;
        private Bundle               resBundle;
        private Timer                timer;
        /**
         * Set after the first wait so later callbacks return the current ID at once instead of
         * waiting another 5 s each.
         */
        private boolean               hasWaited;
        /**
         * Set by a matching callback so run() does not send a second, NO_RESPONSE reply.
         */
        private boolean               hasReceived;

        public LifeLimitedKiesActionListener(
                KiesDeviceCPWrapper kiesWrapper, KiesWorker worker, long killTime) {
            this.kiesWrapper = null;
            this.worker      = null;
            this.resBundle = null;
            this.requestID   = null;
            this.timer       = null;
            this.hasWaited   = false;
            this.hasReceived = false;

            this.kiesWrapper = kiesWrapper;
            this.worker      = worker;
            this.requestID   = new RequestID();
            this.requestID.requestID = NOT_AVAILABLE_ID;
            this.timer       = new Timer();
            // Schedules this task once, killTime ms from now, on its own Timer thread; the worker
            // passes 120000.
            timer.schedule(this, killTime);
        }

        public void setMonitorRequestID(int requestid) {
            // Must hold the lock, because notify() requires the monitor of requestID.
            synchronized(requestID) {
                requestID.requestID = requestid;
                requestID.notify();
            }
        }

        public void setResponseBundle(Bundle resBundle) {
            this.resBundle = resBundle;
        }

        @Override
        public void run() {
            // Cancelling ends the Timer thread, and removal stops further callbacks. The listener
            // stays registered until this runs even after a reply: a reply at 2 s leaves it
            // registered until 120 s, and then nothing is sent because hasReceived is true.
            timer.cancel();
            kiesWrapper.removeKiesActionListener(this);
            if(!hasReceived) {
                resBundle.putString("BUNDLE_ENUM_ERROR", ERROR.NO_RESPONSE.enumToString());
                worker.responseMessage(resBundle);
            }
        }

        /**
         * Returns the awaited request ID. Example: a reply arrives before setMonitorRequestID; the
         * callback waits up to 5000 ms, is woken when the ID is set, and then compares it.
         */
        private int getMonitorID() {
            synchronized(requestID) {
                if(requestID.requestID == NOT_AVAILABLE_ID && false == hasWaited) {
                    try {
                        requestID.wait(MAX_WAIT_ID_TIME);
                        // Reached after a notify or after the 5000 ms timeout alike; an interrupt
                        // skips this line, so hasWaited stays false.
                        hasWaited = true;
                    } catch (InterruptedException e) {
                        DLog.e(mTAG, "getMonitorID", "exception : " + e);
                    }
                }
                return requestID.requestID;
            }
        }

        /**
         * No reply is built for this callback type.
         */
        @Override
        public void onGetKiesDeviceInfo(int requestID, String uniqueid, int resultCode, String resultInfo) { }

        @Override
        public void onErrorResponse(int requestID, int resultcode, String errordetail) {
            // Several listeners can be registered at once, and each sees every reply, so comparing
            // IDs keeps only the reply for this listener's own request.
            int monitorID = getMonitorID();
            if(monitorID != requestID) { return; }
            hasReceived = true;
            // An error reply is always reported as FAIL; the error detail is not added to the
            // bundle.
            ERROR error = ERROR.FAIL;
            resBundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
            worker.responseMessage(resBundle);
        }

        @Override
        public void onOptionalCommandResponse(int requestID, int resultCode, String resultInfo) {
            int monitorID = getMonitorID();
            if(monitorID != requestID) { return; }
            hasReceived = true;
            // resultCode 0 maps to SUCCESS and any other value to FAIL; resultInfo is passed back
            // under BUNDLE_STRING_KIES_DEVICE_RESULT.
            ERROR error = (resultCode == 0) ? ERROR.SUCCESS : ERROR.FAIL;
            resBundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
            resBundle.putString("BUNDLE_STRING_KIES_DEVICE_RESULT", resultInfo);
            worker.responseMessage(resBundle);
        }

        @Override
        public void onSetSyncConnectionInfoResponse(int requestID, int resultCode, String resultInfo) {
            // Same matching and reply rules as onOptionalCommandResponse.
            int monitorID = getMonitorID();
            if(monitorID != requestID) {
                return;
            }
            hasReceived = true;
            ERROR error = (resultCode == 0) ? ERROR.SUCCESS : ERROR.FAIL;
            resBundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
            resBundle.putString("BUNDLE_STRING_KIES_DEVICE_RESULT", resultInfo);
            worker.responseMessage(resBundle);
        }

        @Override
        public void onScreenSharingResponse(int requestID, String uniqueID, int resultCode, ScreenSharingResponse response) {
            // Screen-sharing work cancels these listeners before the command is sent, so in that
            // flow the reply is handled by the outer onScreenSharingResponse.
            int monitorID = getMonitorID();
            if(monitorID != requestID) {
                return;
            }
            hasReceived = true;
            ERROR error = (resultCode == 0) ? ERROR.SUCCESS : ERROR.FAIL;
            resBundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
            resBundle.putString("BUNDLE_STRING_SCREENSHARING_TV_BSSID", response.tBSSID);
            resBundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ", response.tWlanFreq);
            resBundle.putString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ", response.tListenFreq);
            resBundle.putString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT", response.tWFDSourcePort);
            worker.responseMessage(resBundle);
        }

        @Override
        public void onSetAutoSyncConnectionInfoResponse(int requestID, int resultCode,
                String resultInfo) {
            // Same matching and reply rules as the other result callbacks; the unique ID was
            // already put in the bundle by the worker.
            int monitorID = getMonitorID();
            if(monitorID != requestID) { return; }
            hasReceived = true;
            ERROR error = (resultCode == 0) ? ERROR.SUCCESS : ERROR.FAIL;
            resBundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
            resBundle.putString("BUNDLE_STRING_KIES_DEVICE_RESULT", resultInfo);
            worker.responseMessage(resBundle);
        }
    }

    /**
     * The handler's own action callbacks are empty except onScreenSharingResponse; the other
     * replies are handled by the per-request LifeLimitedKiesActionListener objects.
     */
    @Override
    public void onGetKiesDeviceInfo(int requestID, String uniqueid, int resultCode, String resultInfo) { }

    @Override
    public void onErrorResponse(int requestID, int resultcode, String errordetail) { }

    @Override
    public void onOptionalCommandResponse(int requestID, int resultCode, String resultInfo) { }

    @Override
    public void onSetSyncConnectionInfoResponse(int requestID, int resultCode, String resultInfo) { }

    @Override
    public void onSetAutoSyncConnectionInfoResponse(int requestID, int resultCode, String resultInfo) { }

    @Override
    public void onScreenSharingResponse(int requestID, String uniqueID, int resultCode,
            ScreenSharingResponse response) {

        DLog.i(mTAG, "onScreenSharingResponse", response.toString());

        // Finds the monitor the worker stored under this request ID; if none is found, as after
        // the 30 s wait has ended, the reply is ignored.
        ActionResponseMonitor monitor = actionMonitorMap.get(requestID, 500);
        if (null != monitor) {

            // The monitor's action name was set by the worker. If uniqueID does not match it, the
            // waiter is still woken, but with the unknown-error flag set.
            if (monitor.validateActionName(uniqueID)) {
                monitor.setRequestID(requestID);
                monitor.setErrorCode(resultCode);
                monitor.setResponse(response);
                monitor.setUnknowError(false);

                // Wakes the worker blocked in waitResponse, which then reads the error code and
                // response.
                monitor.notifyResponse();
            } else {
                monitor.setUnknowError(true);
                monitor.notifyResponse();
            }
        }
    }

    /**
     * Lifetime of each LifeLimitedKiesActionListener in ms (120000 = 2 minutes) before it replies
     * NO_RESPONSE.
     */
    private static final long MAX_KIES_ACTION_WAITING_TIME = 120000;
    /**
     * Same values as the local constants declared in onDeviceNotify, which is where the state is
     * switched on.
     */
    private static final int DEVICE_STATE_ADD = 0x00000000;
    private static final int DEVICE_STATE_REMOVE = 0x00000001;
}
