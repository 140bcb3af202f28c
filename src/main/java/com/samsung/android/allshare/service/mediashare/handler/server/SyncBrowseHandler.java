/*
 * Turns the asynchronous browse of MSCPWrapper into a blocking call. Each instance registers
 * itself as a listener when built, sends a metadata browse, and then waits on a lock until a
 * matching response arrives or 30 seconds pass. Responses are matched by request ID and the
 * "Browse" action name, and only the first returned object is kept. Callers call discard when done
 * to unregister the instance.
 */
package com.samsung.android.allshare.service.mediashare.handler.server;

import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MSCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.GetObjectsResponse;

public class SyncBrowseHandler implements MSCPWrapper.IMSCPGetObjectListListener {
    /**
     * One wrapper instance is shared by every SyncBrowseHandler; each handler only adds and
     * removes itself as a listener.
     */
    private static MSCPWrapper mscpWrapper = MSCPWrapper.getInstance();
    private AllShareObject item = null;
    private final Object mLock = new Object();
    private boolean isReceived = false;
    private static final String mTAG = "SyncBrowseHandler";
    public static final String BROWSE = "Browse";
    private int request_id;

    public SyncBrowseHandler() {
        mscpWrapper.addMSCPGetObjectListListener(this);
    }

    /**
     * Unregisters this listener; responses arriving after this call are not delivered to it.
     */
    public void discard() {
        mscpWrapper.removeMSCPGetObjectListListener(this);
    }

    @Override
    public void onGetObjectListResponse(int request_id, String action_name, int error_code, GetObjectsResponse responseObj) {
        DLog.d(mTAG, "onGetObjectListResponse", "request id: " + request_id + " action name: " + action_name + " error code: " + error_code + " response: "
                + responseObj);
        synchronized (mLock) {
            // Responses whose request ID or action name differ from the pending browse are
            // ignored.
            if (request_id != this.request_id || !BROWSE.equals(action_name)) {
                DLog.d(mTAG, "onGetObjectListResponse", "this response is not expected response: " + this.request_id);
                return;
            }
        }
        // A null response or object list leaves the caller waiting until the timeout; an empty
        // list wakes it at once with item still null.
        if (responseObj != null && responseObj.objects != null) {
            if (responseObj.objects.size() > 0) {
                item = responseObj.objects.get(0);
            }
            synchronized (mLock) {
                isReceived = true;
                mLock.notify();
            }
        }
    }

    // Blocks until the browse response arrives or 30 seconds pass
    private void waitForGetObjectListResponse() {
        synchronized (mLock) {
            // Checking isReceived under the lock covers a response that arrived before the wait
            // began, so the caller returns without waiting.
            if (!isReceived) {
                try {
                    mLock.wait(30000);
                } catch (InterruptedException e) {
                    DLog.e(mTAG, "waitForGetObjectListResponse", "Interrupted Exception in readAdnFileAndWait " + e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Returns the first object of a metadata browse, or null when the browse call returns nonzero,
     * the wait times out, or the result is empty. Item and flag are reset first so a reused
     * instance does not return a stale object.
     */
    public AllShareObject browseMetadata(String udn, String object_id) {
        DLog.d(mTAG, "browseMetadata", "udn: " + udn + " object id: " + object_id);
        AllShareObject item = null;
        this.item = null;
        isReceived = false;
        RequestID requestID = new RequestID();
        int error;
        // The lock is held until the request id is stored, so a quick reply is matched correctly.
        synchronized (mLock) {
            error = mscpWrapper.browse(udn, object_id, 0, 0, 0, requestID);
            if (error == 0) {
                this.request_id = requestID.requestID;
            }
        }
        if (error != 0) {
            DLog.e(mTAG, "browseMetadata", " browse metadata filed! error code: " + error);
        } else {
            DLog.d(mTAG, "browseMetadata", "browse metadata action has been sent! request id: " + this.request_id);
            waitForGetObjectListResponse();
            item = this.item;
        }
        return item;
    }
}
