/*
 * Answers the view-controller request for a zoom port from an image-viewer device. A
 * ZoomPortWorker is created per request, and its process runs handleZoomMessage on the shared
 * executor. That method validates the message and the device, then requestZoomPort sends the
 * request. It stores a monitor in the shared response map under the returned id and waits up to 30
 * s for the reply, which arrives through onAvsResponse. The unknown-device path and
 * requestZoomPort each send one bundle carrying BUNDLE_ENUM_ERROR.
 */
package app.allshare.handler;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import service.base.ActionContext;
import com.samsung.android.upnp.common.ErrorException;
import com.sec.android.allshare.iface.CVMessage;

import actions.ActionResponseMonitor;
import actions.ConcurrentBlockingHashMap;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.mediashare.MediaAsyncActionHandler;
import app.mediarenderer.AvsResponse;
import app.mediarenderer.AvsResponseListener;
import app.status.StatusHelper;
import app.support.Logger;
import service.action.AsyncActionHandler;
import service.base.BaseAction;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

import java.util.concurrent.ExecutorService;

public class ViewControllerActionHandler extends MediaAsyncActionHandler implements AvsResponseListener {

    private static final Logger LOG = Logger.create2("ViewControllerAsyncActionHandler", "MEDIASHARE");

    public ViewControllerActionHandler(ActionContext serviceManager) {
        super(serviceManager);
    }

    /**
     * Turns the reply's session id into the port number. For example, "8080" gives 8080, while
     * null or "abc" gives -1, the same value the response uses for no port.
     */
    private int parseInt(String id) {
        int ret = -1;
        try {
            ret = Integer.parseInt(id);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    @Override
    public void onAvsResponse(int requestId, String deviceId, ErrorCode error,
                              AvsResponse response) {
        // Replies for request ids registered via registerRequest arrive here and are passed to the
        // inherited deliverResponse.
        deliverResponse(requestId, deviceId, error, response);
    }

    @Override
    public void addActions() {
        addActionName("com.sec.android.allshare.action.ACTION_VIEWCONTROLLER_REQUEST_GET_ZOOM_PORT");
    }

    @Override
    public AsyncActionHandler.ActionRequest createRequest() {
        return new ZoomPortWorker(this);
    }

    public class ZoomPortWorker extends AsyncActionHandler.ActionRequest {

        public ZoomPortWorker(BaseAction requiredService) {
            super(requiredService);
        }

        private void handleZoomMessage(CVMessage msg) {
            // Messages failing the inherited checkMessage are dropped without a response.
            if (!checkMessage(msg))
                return;

            Bundle bundle = msg.getBundle();
            String action = msg.getActionID();

            // The bundle's class loader is set before reading, so parcelable values in it can be
            // unmarshalled.
            bundle.setClassLoader(getClass().getClassLoader());
            String deviceId = bundle.getString("BUNDLE_STRING_ID");
            UpnpDevice deviceItem = UPnPManager.getDevice(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER,
                    deviceId);
            // An unknown device is answered by reusing the incoming bundle with INVALID_DEVICE
            // added.
            if (deviceItem == null || deviceItem.getDeviceId() == null) {
                LOG.warn("run", "deviceItem == null");
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.INVALID_DEVICE.name());
                sendResponse(bundle);
                return;
            }

            // For any other action id nothing is sent. Only the zoom-port action is registered in
            // addActions.
            if (action.equals("com.sec.android.allshare.action.ACTION_VIEWCONTROLLER_REQUEST_GET_ZOOM_PORT")) {
                requestZoomPort(deviceItem.getDeviceId());
            }
        }

        /**
         * Requests the zoom port and always sends one response. The port defaults to -1 and the
         * error defaults to FAIL.
         */
        public void requestZoomPort(String deviceId) {
            int requestid = 0;
            ErrorCode errCode = ErrorCode.AS_SUCCESS;
            try {
                requestid = MediaShareCoreApi.getZoomPort(deviceId);
            } catch (ErrorException e) {
                errCode = e.getErrorCode();
                LOG.logWithDetail("requestGetZoomPort",
                        "MRCP request to get Zoom Port failed!!! Error code = " + errCode,
                        "DMR : " + deviceId);
            }

            ERROR errRet = ERROR.FAIL;
            Bundle bundle = new Bundle();
            bundle.putInt("BUNDLE_INT_ZOOM_PORT_NUMBER", -1);

            // If this check fails, the response keeps FAIL and port -1 rather than mapping
            // errCode.
            if (StatusHelper.isSuccessWithCount(errCode, requestid)) {
                // The listener is registered and the monitor stored under the request id before
                // waiting, so the reply can be matched to this request.
                registerRequest(requestid);
                ActionResponseMonitor avsHolder = createResponseHolder();
                avsHolder.setAction("X_GetZoomPort");
                getZoomWaiter().put(requestid, avsHolder);
                boolean replyResult = avsHolder.waitResponse(30000L);
                // The map entry is removed whether or not a reply arrived within 30 s.
                getZoomReleaser().remove(requestid);
                errCode = avsHolder.getErrorCode();
                Object msg = avsHolder.getResponse();
                if (msg != null) {
                    AvsResponse response = (AvsResponse) msg;
                    if (replyResult && !avsHolder.hasWrongResponse()) {
                        bundle.putInt("BUNDLE_INT_ZOOM_PORT_NUMBER",
                                parseInt(response.getSessionId()));
                        // On a good reply, BUNDLE_STRING_ID carries the reply's URI instead of the
                        // device id. On every other path it keeps the id used for the request.
                        deviceId = response.getUri();
                        errRet = ERROR.SUCCESS;
                    } else {
                        LOG.warn("requestAVControl", "mRequestID :" + requestid
                                + "X_GetZoomPort has wrong response");
                        // A wrong or late reply reports the monitor's error mapped to an SDK
                        // error, and the port stays -1.
                        errRet = StatusHelper.toSdkError(errCode);
                    }
                } else {
                    LOG.warn("requestAVControl",
                            "mRequestID :" + requestid + "X_GetZoomPort has no response!");
                    errRet = StatusHelper.toSdkError(errCode);
                }
            }

            bundle.putString("BUNDLE_STRING_ID", deviceId);
            bundle.putString("BUNDLE_ENUM_ERROR", errRet.name());
            sendResponse(bundle);
        }

        public final void registerRequest(int requestId) {
            MediaShareCoreApi.addEventListener(requestId, ViewControllerActionHandler.this);
        }

        @Override
        public void process(CVMessage message) {
            // The device wait of up to 30 s runs on the shared executor rather than on the
            // caller's thread.
            getExecutor().execute(() -> ZoomPortWorker.this.handleZoomMessage(message));
        }

        public ActionResponseMonitor createResponseHolder() {
            return new ActionResponseMonitor();
        }
    }

    /**
     * Both zoom accessors return the same shared responseQueue.
     */
    static ConcurrentBlockingHashMap<Integer, ActionResponseMonitor> getZoomWaiter() {
        return responseQueue;
    }

    static ConcurrentBlockingHashMap<Integer, ActionResponseMonitor> getZoomReleaser() {
        return responseQueue;
    }

    static ExecutorService getExecutor() {
        return executor;
    }

    static Logger getLog() {
        return LOG;
    }

    /**
     * Static access to parseInt, with the same -1 result for unparseable input.
     */
    static int parseRequestId(ViewControllerActionHandler h, String id) {
        return h.parseInt(id);
    }
}
