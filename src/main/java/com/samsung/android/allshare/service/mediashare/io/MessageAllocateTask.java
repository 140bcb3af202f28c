/*
 * Runs a worker thread that takes incoming request messages from a blocking queue and passes each
 * one to the asynchronous action handler registered under its action ID in the ServiceManager.
 * Other threads enqueue through putQ while run drains the queue on this thread. setStopFlag ends
 * the loop by setting the flag and enqueuing a finalize message so that a blocked take returns.
 */
package com.samsung.android.allshare.service.mediashare.io;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageAllocateTask extends Thread {
    private final String mTag;
    private LinkedBlockingQueue<CVMessage> mQueue;
    private boolean mStopFlag;
    private ServiceManager mServiceManager;
    private final static String mActionFINI = "com.samsung.android.allshare.framework.io.ACTION_FINI";

    public MessageAllocateTask(ServiceManager serviceManager) {
        mTag = this.getClass().getSimpleName();
        mQueue = null;
        mStopFlag = false;
        mServiceManager = null;

        mServiceManager = serviceManager;
        mQueue = new LinkedBlockingQueue<CVMessage>();
        mStopFlag = false;
    }

    /**
     * Looks up the handler by the message's action ID in the service manager's map; an unknown ID
     * or a missing service manager is only logged, and the message is dropped.
     */
    private boolean handleRequestMessage(CVMessage cvm) {
        boolean retVal = false;
        String action_id = cvm.getActionID();

        if (mServiceManager != null) {
            AsyncActionHandler handler = (AsyncActionHandler) mServiceManager.getAsyncActionHandlerMap().get(action_id);

            if (handler == null) {
                DLog.w(mTag, "handleRequestMessage", " No such action handler :" + action_id);
                retVal = false;
            } else {
                handler.responseAsyncActionRequest(cvm);
                retVal = true;
            }
        } else {
            DLog.w(mTag, "handleRequestMessage", "mServiceManager is null");
            retVal = false;
        }
        return retVal;
    }

    private boolean handleAllocateMessage(CVMessage cvm) {
        boolean retVal = false;
        // Only type 2 messages are dispatched; type 1 is logged and dropped, and any other type
        // falls to the default branch, where the finalize message is recognized by its action ID.
        switch (cvm.getMsgType()) {
            case 1:
                DLog.w(mTag, "handleAllocateMessage", "Oops~~. Undefined Context Variable type...");
                retVal = false;
                break;
            case 2:
                handleRequestMessage(cvm);
                retVal = true;
                break;
            default:
                if (cvm.getActionID().equals(mActionFINI)) {
                    DLog.d(mTag, "handleAllocateMessage", "Received finalize message...");
                } else {
                    DLog.w(mTag, "handleAllocateMessage", "Oops~~. Invalid Context Variable type...");
                }
                retVal = false;
                break;
        }
        return retVal;
    }

    /**
     * The flag is set before the finalize message is queued, so the loop in run stops once that
     * message, or any message queued before it, has been handled.
     */
    public void setStopFlag() {
        DLog.i(mTag, "setStopFlag","mStopFlag = "+mStopFlag);
        mStopFlag = true;
        CVMessage fin = new CVMessage();
        fin.setActionID(mActionFINI);
        putQ(fin);
    }

    /**
     * Returns false only if the calling thread is interrupted while putting; the queue is
     * unbounded, so put does not otherwise block.
     */
    public synchronized boolean putQ(CVMessage cvm) {
        boolean retVal = false;
        try {
            mQueue.put(cvm);
            retVal = true;
        } catch (InterruptedException e) {
            DLog.w(mTag, "putQ", "putQ InterruptedException ", e);
            retVal = false;
        }
        return retVal;
    }

    public void run() {
        // The stop flag is checked after each message, so a message taken after setStopFlag is
        // still handled before the loop ends. An interrupt while waiting is logged, and the wait
        // resumes unless the task is stopping.
        do {
            try {
                CVMessage cvm = mQueue.take();
                handleAllocateMessage(cvm);
            } catch (InterruptedException e) {
                DLog.w(mTag, "run", "run InterruptedException", e);
            }
        } while (!mStopFlag);
        // Messages still queued when the loop ends are discarded unhandled.
        mQueue.clear();
    }
}
