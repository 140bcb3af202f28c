/*
 * Answers requests for an image viewer's zoom port. Each incoming message runs on the shared
 * executor: the device is looked up by the id in its bundle, and getZoomPort is called on the MRCP
 * wrapper. The worker thread then blocks on an ActionResponseMonitor, stored in actionMonitorMap
 * under the request id, until onAVTControlResponse fills and notifies it or 30 seconds pass. The
 * port or an error goes back through response(bundle). The handler registers itself as a listener
 * in initHandler and removes itself in finiHandler.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;
import com.sec.android.allshare.iface.CVMessage;

public class ViewControllerAsyncActionHandler extends AsyncActionHandler implements MRCPWrapper.IMRCPAVSControlListener {
    private static DeviceListManagerWrapper deviceListManager = DeviceListManagerWrapper.getInstance();
    private static MRCPWrapper mrcpWrapper = MRCPWrapper.getInstance();

    public ViewControllerAsyncActionHandler(ServiceManager serviceManager) {
        super(serviceManager);
    }

    protected void defineHandler() {
        // This is the only action id registered, and work() acts only on this same id.
        setActionID("com.sec.android.allshare.action.ACTION_VIEWCONTROLLER_REQUEST_GET_ZOOM_PORT");
    }

    protected void initHandler() {
        mrcpWrapper.addMRCPAVTControlListener(this);
    }

    protected void finiHandler() {
        mrcpWrapper.removeMRCPAVTControlListener(this);
    }

    protected ActionWorker createActionWorker() {
        return new ViewControllerActionWorker();
    }

    /**
     * Left empty, so a cancel does not wake a waiting worker; the wait ends only on a callback or
     * the 30-second timeout.
     */
    protected void cancelRequest(long reqId) {
    }

    private class ViewControllerActionWorker extends ActionWorker {
        private ViewControllerActionWorker() {
            super();
        }

        public void work(final CVMessage cvm) {
            // The work runs on the executor because requestGetZoomPort can block its thread for up
            // to 30 seconds.
            AsyncActionHandler.excutor.execute(new Runnable() {
                public void run() {
                    if (cvm == null) {
                        DLog.e(mTAG, "run", "cvm is null");
                    } else {
                        Bundle bundle = cvm.getBundle();
                        String actionID = cvm.getActionID();
                        if (actionID == null || bundle == null) {
                            DLog.e(mTAG, "run", "bundle/action id is null");
                        } else {
                            // Sets the class loader so the bundle's contents unmarshal against the
                            // service's classes.
                            bundle.setClassLoader(ServiceManager.class.getClassLoader());
                            String udn = bundle.getString("BUNDLE_STRING_ID");
                            Device deviceItem = ViewControllerAsyncActionHandler.deviceListManager.getDevice(Device.TYPE_IMAGEVIEWER, udn);
                            // A missing device, or one without a UDN, is answered at once with
                            // INVALID_DEVICE in the caller's own bundle.
                            if (deviceItem == null || deviceItem.UDN == null) {
                                DLog.w(mTAG, "run", "deviceItem == null");
                                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.INVALID_DEVICE.enumToString());
                                response(bundle);
                                return;
                            }
                            // Any other action id passes the device check but gets no response at
                            // all.
                            if (actionID.equals("com.sec.android.allshare.action.ACTION_VIEWCONTROLLER_REQUEST_GET_ZOOM_PORT")) {
                                requestGetZoomPort(deviceItem.UDN);
                            }
                        }
                    }
                }
            });
        }

        private void requestAddAVSListener(int requestID) {
            ViewControllerAsyncActionHandler.mrcpWrapper.addMRCPAVTControlListener(requestID, ViewControllerAsyncActionHandler.this);
        }

        private void requestGetZoomPort(String dmrUDN) {
            RequestID reqID = new RequestID();
            Bundle bundle = new Bundle();
            ActionResponseMonitor actionMonitor = new ActionResponseMonitor();
            // The port defaults to -1, so failure replies still carry the port key.
            bundle.putInt("BUNDLE_INT_ZOOM_PORT_NUMBER", -1);
            actionMonitor.setActionName("X_GetZoomPort");
            // getZoomPort fills reqID.requestID, which keys both the listener and the monitor
            // below.
            int result = ViewControllerAsyncActionHandler.mrcpWrapper.getZoomPort(dmrUDN, reqID);
            if (validateReturnValue(result, reqID.requestID)) {
                int requestID = reqID.requestID;
                // The listener and monitor are registered only after the call returns, and the
                // callback finds the monitor by this request id.
                requestAddAVSListener(requestID);
                ViewControllerAsyncActionHandler.actionMonitorMap.put(requestID, actionMonitor);
                boolean responsed = actionMonitor.waitResponse(30000);
                // The monitor is removed whether or not a response came, so a later callback for
                // this id finds nothing.
                ViewControllerAsyncActionHandler.actionMonitorMap.remove(requestID);
                int errorCode = actionMonitor.getErrorCode();
                AVSResponse avsresponse = (AVSResponse) actionMonitor.getResponse();
                // A timeout or a wrong response reports the error converted from the monitor's
                // error code, together with the requested UDN.
                if (!responsed || actionMonitor.hasWrongResponse()) {
                    DLog.w(mTAG, "requestAVControl", "mRequestID :" + reqID.requestID + "X_GetZoomPort" + " has wrong response");
                    ERROR error = convertErrorCode(errorCode);
                    bundle.putString("BUNDLE_STRING_ID", dmrUDN);
                    bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
                } else {
                    // An unparsable port becomes -1: for example, "8080" gives 8080 and "abc"
                    // gives -1.
                    int port = ViewControllerAsyncActionHandler.this.getPortNumber(avsresponse.port);
                    bundle.putInt("BUNDLE_INT_ZOOM_PORT_NUMBER", port);
                    // On success, the id sent back is the UDN from the response, not the one
                    // requested.
                    bundle.putString("BUNDLE_STRING_ID", avsresponse.dmrUDN);
                    bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                }
                response(bundle);
                return;
            }
            // Reached when the call is rejected (see validateReturnValue), so no monitor was ever
            // registered.
            bundle.putString("BUNDLE_STRING_ID", dmrUDN);
            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            response(bundle);
        }
    }

    /**
     * Matches the callback to a waiting request by id. If the action name differs from the
     * expected one, the unknown-error flag is set and the worker is still woken.
     */
    public void onAVTControlResponse(int requestID, String actionName, int errCode, AVSResponse response) {
        DLog.d(mTAG, "onAVTControlResponse", " requestID: " + requestID + ", actionName: " + actionName + " errorCode: " + errCode);
        ActionResponseMonitor actionResponse = actionMonitorMap.get(requestID, 500);
        if (actionResponse != null) {
            if (actionResponse.validateActionName(actionName)) {
                actionResponse.setRequestID(requestID);
                actionResponse.setErrorCode(errCode);
                actionResponse.setResponse(response);
                actionResponse.setUnknowError(false);
                actionResponse.notifyResponse();
                return;
            }
            actionResponse.setUnknowError(true);
            actionResponse.notifyResponse();
        }
    }

    private boolean validateReturnValue(int retVal, int reqId) {
        // For example, (0, 5) is accepted, while (0, 0) and (1, 5) are rejected.
        return retVal == 0 && reqId > 0;
    }

    /**
     * Catches any exception, including a null port, and then returns -1.
     */
    private int getPortNumber(String port) {
        int portNum = -1;
        try {
            portNum = Integer.parseInt(port);
            return portNum;
        } catch (Exception e) {
            return portNum;
        }
    }
}
