/*
 * Reports the progress of a transfer on a media server to the ActionContext as progress and
 * completion events. getTransferProgress records the device and transfer id and sends the first
 * progress query on a new thread. Each reply that matches the latest request id publishes an event
 * and, when continuous polling was requested and the transfer is not complete, sends the next
 * query at once. Polling therefore runs as a chain of requests and callbacks rather than as a
 * loop. stopTransfer cancels through one of two wrapper calls, chosen by isSupportPostObject, and
 * the listeners stay registered until discard.
 */
package com.samsung.android.allshare.service.mediashare.handler.server;

import android.os.Bundle;

import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MSCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import service.base.ActionContext;
import com.samsung.android.allshare.service.mediashare.handler.BundleCreator;

public class TransferHandler implements MSCPWrapper.IMSCPGetTransferProgressListener,
        MSCPWrapper.IMSCPResponseListener,
        Runnable {

    private static final String TAG = "TransferHandler";
    private static MSCPWrapper mscpWrapper = MSCPWrapper.getInstance();

    private ActionContext service_mananger;

    /**
     * Request id of the most recent successful progress query; callbacks carrying any other id are
     * ignored.
     */
    private int get_transfer_progress_request_id;

    private Device device;
    private String transfer_id;

    /**
     * When true, each incomplete progress reply triggers another query.
     */
    private boolean continue_get_transfer_progress;

    private AllShareObject mContentItem = null;

    /**
     * True selects postObjectStopTransfer with a numeric transfer id. False selects
     * stopTransResource, which reads device and so needs getTransferProgress to have run first.
     */
    private boolean isSupportPostObject = true;

    public TransferHandler(ActionContext service_manager, AllShareObject mContentItem) {

        if (service_manager == null) {
            DLog.w(TAG, "TransferHandler", " the serviceManager is null!");
        }
        service_mananger = service_manager;
        continue_get_transfer_progress = false;

        if (mContentItem == null) {
            DLog.w(TAG, "TransferHandler", " the contentItem is null!");
        }
        this.mContentItem = mContentItem;
        mscpWrapper.addMSCPGetTransferProgressListener(this);
        mscpWrapper.addMSCPResponseListener(this);
    }

    public void setSupportPostObject(boolean usePostObject) {
        this.isSupportPostObject = usePostObject;
    }

    /**
     * Sets the id that stopTransfer uses without starting any polling.
     */
    public void setTransfer_id(String transfer_id) {
        this.transfer_id = transfer_id;
    }

    public void discard() {
        mscpWrapper.removeMSCPGetTransferProgressListener(this);
        mscpWrapper.removeMSCPResponseListener(this);
    }

    // MSCPWrapper.IMSCPGetTransferProgressListener
    @Override
    public void onGetTransferProgressResponse(int request_id, int error_code, String status,
            int trans_size, int total_size) {
        DLog.d(TAG, "onGetTransferProgressResponse", "error code: " + error_code + " status: "
                + status);

        if (request_id != get_transfer_progress_request_id) {
            DLog.w(TAG, "onGetTransferProgressResponse", " this response[ " + request_id
                    + " ] is not expected response [" + get_transfer_progress_request_id
                    + " ]");
            return;
        }

        // Only the exact string COMPLETED counts as finished. For example, a reply of IN_PROGRESS
        // with 300 of 900 publishes a progress event and, when polling is on, sends the next
        // query.
        boolean is_completed = status.equals("COMPLETED") ? true : false;
        notifyTransferProgress(trans_size, total_size, is_completed);
        if (false == is_completed && continue_get_transfer_progress) {
            getOnceTransferProgress();
        }
    }

    public boolean stopTransfer() {
        int error_code = -1;
        boolean is_success = false;
        RequestID request_id = new RequestID();

        if (isSupportPostObject) {
            // transfer_id must hold a decimal integer here, otherwise Integer.valueOf throws
            // NumberFormatException.
            error_code = mscpWrapper.postObjectStopTransfer(Integer.valueOf(transfer_id));
        } else {
            error_code = mscpWrapper.stopTransResource(device.UDN, transfer_id, request_id);
        }
        if (error_code != 0) {
            DLog.e(TAG, "stopTransfer", "stopTransResource filed! error code: " + error_code);
        } else {
            is_success = true;
            DLog.d(TAG, "stopTransfer", "stopTransResource action has been sent! request id: "
                    + request_id.requestID);
        }

        return is_success;
    }

    public void getTransferProgress(final Device device, String transfer_id, boolean is_continue) {

        // An empty or missing id, device or manager stops the request here without any event, and
        // the fields keep their earlier values.
        if ((service_mananger == null) || (device == null) || (transfer_id == null)
                || transfer_id.isEmpty()) {
            return;
        }
        this.device = device;
        this.transfer_id = transfer_id;
        continue_get_transfer_progress = is_continue;
        // The first query runs on a new thread; later queries are sent from the response
        // callback's thread through onGetTransferProgressResponse.
        Thread get_transfer_progress_thread = new Thread(this);
        get_transfer_progress_thread.start();
    }

    @Override
    public void run() {
        getOnceTransferProgress();
    }

    private void getOnceTransferProgress() {
        int error_code = -1;
        RequestID request_id = new RequestID();
        DLog.d(TAG, "getOnceTransferProgress", "dms udn: " + device.UDN + " transfer id: "
                + transfer_id);
        error_code = mscpWrapper.getTransferProgress(device.UDN, transfer_id, request_id);
        if (error_code != 0) {
            DLog.e(TAG, "getOnceTransferProgress", "getTransferProgress filed! error code: "
                    + error_code);
        } else {
            // The expected id changes only when the send succeeds. After a failure no new query is
            // outstanding, so the polling chain ends.
            get_transfer_progress_request_id = request_id.requestID;
            DLog.d(TAG, "getOnceTransferProgress",
                    "getTransferProgress action has been sent! request id: "
                            + get_transfer_progress_request_id);
        }
    }

    /**
     * The completed flag picks which of the two events is published; both carry the same bundle
     * keys as the SyncCreateHandler transport events.
     */
    private void notifyTransferProgress(long trans_size, long total_size, boolean is_completed) {
        DLog.d(TAG, "notifyTransferProgress", "transfered size: " + trans_size + " total size: "
                + total_size + " is completed: " + is_completed);
        Bundle bundle = new Bundle();
        bundle.putLong("BUNDLE_LONG_PROGRESS", trans_size);
        bundle.putLong("BUNDLE_LONG_TOTAL_SIZE", total_size);
        bundle.putParcelable("BUNDLE_PARCELABLE_ITEM",
                BundleCreator.createAllShareObjectBundle(mContentItem));
        bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", is_completed);
        bundle.putString("BUNDLE_STRING_CATEGORY",
                "com.sec.android.allshare.event.DEVICE");
        bundle.putString("BUNDLE_STRING_ID", device.UDN);

        if (!is_completed) {
            service_mananger
                    .publishEvent(
                            "com.sec.android.allshare.event.EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM",
                            bundle);
        } else {
            service_mananger
                    .publishEvent(
                            "com.sec.android.allshare.event.EVENT_RECEIVER_COMPLETED_BY_ITEM", bundle);
        }
    }

    // MSCPWrapper.IMSCPResponseListener
    @Override
    public void onCommonResponse(int requestID, int errorCode) {
        // A generic response to the current progress request id is accepted only when its error
        // code is 0. It is then reported as completion with progress and total size both 0, and a
        // nonzero code publishes nothing.
        if (requestID != get_transfer_progress_request_id) {
            DLog.w(TAG, "onCommonResponse", "this response[ " + requestID
                    + " ] is not expected response [" + get_transfer_progress_request_id
                    + " ]");
            return;
        }

        if (errorCode == 0) {
            Bundle bundle = new Bundle();
            bundle.putLong("BUNDLE_LONG_PROGRESS", 0);
            bundle.putLong("BUNDLE_LONG_TOTAL_SIZE", 0);
            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM",
                    BundleCreator.createAllShareObjectBundle(mContentItem));
            bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", true);
            bundle.putString("BUNDLE_STRING_CATEGORY",
                    "com.sec.android.allshare.event.DEVICE");
            bundle.putString("BUNDLE_STRING_ID", device.UDN);

            service_mananger
                    .publishEvent(
                            "com.sec.android.allshare.event.EVENT_RECEIVER_COMPLETED_BY_ITEM", bundle);
        }
    }
}
