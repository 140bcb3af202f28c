/*
 * Runs the create-object and import-resource actions on a media server as blocking calls, and
 * turns upload status reports into progress and completion events. Each blocking call sends its
 * request through the shared MSCPWrapper, stores an ActionResponseMonitor under the returned
 * request id in a static map, and waits up to 30 seconds. onObjectOperationResponse finds that
 * monitor by request id and wakes the waiting thread, which then reads the import URI from the
 * response. postObject starts an upload and records its request id, so that
 * onGetTransportStatusResponse reports only on that upload and publishes events for mUdn. The
 * constructors register the instance as a listener, and discard removes it; discard also runs by
 * itself after a completion event.
 */
package com.samsung.android.allshare.service.mediashare.handler.server;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MSCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObjectOperationResponse;
import service.base.ActionContext;
import com.samsung.android.allshare.service.mediashare.handler.BundleCreator;
import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;

import java.util.HashMap;

public class SyncCreateHandler implements MSCPWrapper.IMSCPObjectOperationListener,
        MSCPWrapper.IMSCPGetTransportStatusListener {

    private static final String TAG = "SyncCreateHandler";

    public static final String CREATEOBJECT = "CreateObject";
    public static final String IMPORTRESOURCE = "ImportResource";

    private static MSCPWrapper mscpWrapper = MSCPWrapper.getInstance();

    /**
     * Shared by all instances and keyed by MSCP request id, so any registered instance's callback
     * can wake a monitor that another instance created. Every access synchronizes on the map, and
     * an entry lives only while its createObject or importResource call is waiting.
     */
    private static HashMap<Integer, ActionResponseMonitor> actionMonitorMap = new HashMap<Integer, ActionResponseMonitor>();

    ActionContext mManager = null;
    AllShareObject mContentItem = null;
    /**
     * Set only by postObject; transport status reports with a different target id are ignored.
     */
    private int transfer_id;
    String mUdn = null;

    /**
     * Registers the listeners without an event context, so mManager, mContentItem and mUdn stay
     * null.
     */
    public SyncCreateHandler() {

        mscpWrapper.addMSCPGetTransportStatusListener(this);
        mscpWrapper.addMSCPObjectOperationListener(this);
    }

    public SyncCreateHandler(ActionContext manager, AllShareObject contentItem, String udn) {

        mManager = manager;
        mContentItem = contentItem;
        mUdn = udn;

        mscpWrapper.addMSCPGetTransportStatusListener(this);
        mscpWrapper.addMSCPObjectOperationListener(this);
    }

    /**
     * The wrapper keeps a reference to each registered listener until this removes it, and no
     * further callbacks reach this instance afterwards.
     */
    public void discard() {

        mscpWrapper.removeMSCPGetTransportStatusListener(this);
        mscpWrapper.removeMSCPObjectOperationListener(this);
    }

    // MSCPWrapper.IMSCPObjectOperationListener
    @Override
    public void onObjectOperationResponse(int request_id, String action_name, int error_code,
            String object_operation_info) {
        DLog.d(TAG, "onObjectOperationResponse", " request id: " + request_id
                + " acion name: " + action_name + " error: "
                + error_code);
        ActionResponseMonitor monitor;
        // The response is parsed from the raw info string before the lookup, so it is built even
        // when no call is waiting on this request id.
        AllShareObjectOperationResponse response = new AllShareObjectOperationResponse(0,
                object_operation_info);

        // The sender registers its monitor inside the same lock it holds while sending, so a reply
        // that arrives right after the send waits here until the entry exists.
        synchronized (actionMonitorMap) {
            monitor = actionMonitorMap.get(request_id);
        }
        if (monitor != null) {
            // A name mismatch means this request id belongs to a different kind of action. The
            // unknown-error flag is set and the waiter is still woken, so it ends at once instead
            // of sitting out the full timeout.
            if (monitor.validateActionName(action_name)) {
                monitor.setRequestID(request_id);
                monitor.setErrorCode(error_code);
                monitor.setResponse(response);
                monitor.setUnknowError(false);
                monitor.notifyResponse();
            } else {
                monitor.setUnknowError(true);
                monitor.notifyResponse();
            }
        }
    }

    // MSCPWrapper.IMSCPGetTransportStatusListener
    @Override
    public void onGetTransportStatusResponse(int target_id, String current_speed, int status,
            long total_size,
            long sent_size) {
        boolean is_completed = false;
        if (transfer_id == target_id) {
            DLog.d(TAG, "onGetTransportStatusResponse", " transfered size: " + sent_size
                    + " total size: " + total_size + " status: "
                    + status);
            // Zero sizes produce no event at all and no discard, even when the status is 4 or 5.
            if (total_size == 0 || sent_size == 0)
                return;

            Bundle bundle = new Bundle();
            bundle.putLong("BUNDLE_LONG_PROGRESS", sent_size);
            bundle.putLong("BUNDLE_LONG_TOTAL_SIZE", total_size);

            // transport states: 2 = in progress, 4 and 5 = failed, anything else = finished
            switch (status) {
                case 5:
                case 4:
                    is_completed = false;
                    bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", is_completed);
                    bundle.putString("BUNDLE_ENUM_ERROR",
                            ERROR.FAIL.enumToString());
                    break;
                case 2:
                    is_completed = false;
                    if (sent_size >= total_size) {
                        is_completed = true;
                    }
                    bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", is_completed);
                    break;
                default:
                    is_completed = true;
                    bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", is_completed);
                    break;
            }

            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM",
                    BundleCreator.createAllShareObjectBundle(mContentItem));
            bundle.putString("BUNDLE_STRING_CATEGORY",
                    "com.sec.android.allshare.event.DEVICE");
            bundle.putString("BUNDLE_STRING_ID", mUdn);

            // A completion event is followed by discard, so later status reports for the same
            // transfer are no longer received.
            if (!is_completed) {
                mManager.publishEvent(
                        "com.sec.android.allshare.event.EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM", bundle);
            } else {
                mManager.publishEvent(
                        "com.sec.android.allshare.event.EVENT_RECEIVER_COMPLETED_BY_ITEM", bundle);
                discard();
            }
        }
    }

    /**
     * Returns the import URI that importResource and postObject use as their destination. It
     * returns null when the item is null, when the send fails, on timeout, or on a mismatched
     * response. The DLNA.ORG_AnyContainer container id leaves the choice of parent container to
     * the server.
     */
    public String createObject(String deviceId, AllShareObject item) {
        if (item == null) {
            DLog.e(TAG, "createObject", "source object is null!");
            return null;
        }
        DLog.d(TAG, "createObject", " destination dms: " + deviceId + " ource object id: "
                + item.objectID);
        int requestId = -1;
        boolean ret = false;
        RequestID ACRequestID = new RequestID();
        ActionResponseMonitor monitor = new ActionResponseMonitor();
        String impotUri = null;

        monitor.setActionName(CREATEOBJECT);
        synchronized (actionMonitorMap) {
            int acError = mscpWrapper.creatObject(deviceId, "DLNA.ORG_AnyContainer", item,
                    ACRequestID);
            if (acError != 0) {
                DLog.e(TAG, "createObject", "createObject  failed: " + acError);
                return impotUri;
            }
            requestId = ACRequestID.requestID;
            actionMonitorMap.put(requestId, monitor);
        }

        // sync wait response
        ret = monitor.waitResponse(30000);

        // Removed whatever the outcome, so a late reply for this id finds no monitor and is
        // dropped.
        synchronized (actionMonitorMap) {
            actionMonitorMap.remove(requestId);
        }

        if (!ret || monitor.hasWrongResponse()) {
            DLog.d(TAG, "createObject", "createObject timeout");
            return null;
        }

        AllShareObjectOperationResponse response = (AllShareObjectOperationResponse) monitor
                .getResponse();
        DLog.d(TAG, "createObject", "createObject response: " + response);
        return response.importUri;
    }

    /**
     * Returns the wrapper's error code, where 0 means sent. transfer_id is overwritten even when
     * the send failed.
     */
    public int postObject(String desUri, String srcUri, String mimeType) {
        int postResult = -1;
        RequestID sourceRequestID = new RequestID();

        postResult = mscpWrapper.postObject(desUri, srcUri, mimeType, sourceRequestID);
        transfer_id = sourceRequestID.requestID;
        return postResult;
    }

    /**
     * Same as the overload above, but the caller's RequestID receives the upload's request id as
     * well.
     */
    public int postObject(String desUri, String srcUri, String mimeType,
            RequestID requestId) {
        int postResult = -1;
        postResult = mscpWrapper.postObject(desUri, srcUri, mimeType, requestId);
        transfer_id = requestId.requestID;
        return postResult;
    }

    /**
     * Follows the same send, register, wait and remove sequence as createObject, under the
     * ImportResource action name, and returns null on any failure or timeout.
     */
    public String importResource(String deviceId, String importUri, String sourceUri) {
        DLog.d(TAG, "importResource", "destination dms: " + deviceId + " import uri: " + importUri
                + "  source uri: " + sourceUri);
        int requestId = -1;
        boolean ret = false;
        RequestID ACRequestID = new RequestID();
        ActionResponseMonitor monitor = new ActionResponseMonitor();
        String impotUri = null;

        monitor.setActionName(IMPORTRESOURCE);
        synchronized (actionMonitorMap) {
            int ImportError = mscpWrapper.importResource(deviceId, importUri, sourceUri,
                    ACRequestID);
            if (ImportError != 0) {
                DLog.e(TAG, "importResource", "importResource filed: " + ImportError);
                return impotUri;
            }
            requestId = ACRequestID.requestID;
            actionMonitorMap.put(requestId, monitor);
        }

        // sync wait response
        ret = monitor.waitResponse(30000);
        synchronized (actionMonitorMap) {
            actionMonitorMap.remove(requestId);
        }
        if (!ret || monitor.hasWrongResponse()) {
            DLog.d(TAG, "importResource", "importResource timeout");
            return null;
        }

        AllShareObjectOperationResponse response = (AllShareObjectOperationResponse) monitor
                .getResponse();
        DLog.d(TAG, "importResource", "importResource response: " + response);

        return response.importUri;
    }
}
