/*
 * Runs a worker thread that delivers outgoing messages to client Messengers. Responses go to the
 * single Messenger carried in the message, and events go to every subscriber registered for them
 * with the subscriber manager. Other threads enqueue through putQ, run drains the queue on this
 * thread, and setStopFlag stops it by setting the flag and enqueuing a finalize message to wake a
 * blocked take.
 */
package com.samsung.android.allshare.service.mediashare.io;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.sec.android.allshare.iface.CVMessage;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePublishTask extends Thread {
    private final String mTag;
    private LinkedBlockingQueue<CVMessage> mQueue;
    private boolean mStopFlag;
    private final static String mActionFINI = "com.samsung.android.allshare.framework.io.ACTION_FINI";

        public MessagePublishTask() {
        mTag = this.getClass().getSimpleName();
        mQueue = null;
        mStopFlag = false;

        mQueue = new LinkedBlockingQueue<CVMessage>();
        mStopFlag = false;
    }

    /**
     * The message is wrapped as a Parcelable under RES_MSG_KEY in a pooled Message; a response
     * without a Messenger is logged and dropped.
     */
    private boolean handleResponseMessage(CVMessage cvm) {
        boolean retVal = false;
        Messenger destination = cvm.getMessenger();

        if (destination == null) {
            DLog.w(mTag, "handleResponseMessage", "Oops~~. invalid destination");
            retVal = false;
        } else {
            try {
                Message msg = Message.obtain();
                msg.getData().putParcelable("RES_MSG_KEY", cvm);
                destination.send(msg);
                retVal = true;
            } catch (RemoteException e) {
                DLog.w(mTag, "handleResponseMessage", "handleResponseMessage RemoteException ", e);
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Picks subscribers by the bundle's category: global events are looked up by event ID, device
     * events by the device ID in the bundle, and any other category finds no subscribers.
     */
    private boolean handleEventMessage(CVMessage cvm) {
        String evt_id = cvm.getEventID();
        String category = cvm.getBundle().getString("BUNDLE_STRING_CATEGORY");

        CopyOnWriteArrayList<Messenger> subscriber_list = null;

        if ("com.sec.android.allshare.event.GLOBAL".equals(category)) {
            subscriber_list = ServiceManager.getSubscriberManager().getGlobalEventSubscriber(evt_id);
        } else if ("com.sec.android.allshare.event.DEVICE".equals(category)) {
            String dev_id = cvm.getBundle().getString("BUNDLE_STRING_ID");
            subscriber_list = ServiceManager.getSubscriberManager().getDeviceEventSubscriber(dev_id);
        }

        if (subscriber_list == null) {
            DLog.d(mTag, "handleEventMessage", "No subscriber waiting event : " + evt_id);
        } else {
            // The iterator of a CopyOnWriteArrayList walks a snapshot, so removing a failed
            // subscriber inside the loop neither throws nor skips later ones.
            Iterator<Messenger> iter = subscriber_list.iterator();

            while (iter.hasNext()) {
                Messenger subscriber = iter.next();

                if (subscriber != null) {
                    try {
                        Message msg = Message.obtain();
                        msg.getData().putParcelable("EVT_MSG_KEY", cvm);
                        subscriber.send(msg);
                    } catch (RemoteException e) {
                        // A subscriber whose send fails with RemoteException is removed from the
                        // shared list, so later events skip it.
                        subscriber_list.remove(subscriber);
                        DLog.w(mTag, "handleEventMessage", "handleEventMessage RemoteException", e);
                    }
                }
            }
        }
        return true;
    }

    private boolean handlePublishMessage(CVMessage cvm) {
        boolean retVal = false;
        // Type 3 is a response and type 4 an event. Type 1 is logged and dropped, and other types
        // fall to the default branch, where the finalize message is recognized by its action ID.
        switch (cvm.getMsgType()) {
        case 1:
            DLog.w(mTag, "handlePublishMessage", "Oops~~. Undefined Context Variable type...");
            retVal = false;
            break;
        case 3:
            handleResponseMessage(cvm);
            retVal = true;
            break;
        case 4:
            handleEventMessage(cvm);
            retVal = true;
            break;
        default:
            if (cvm.getActionID().equals(mActionFINI)) {
                DLog.d(mTag, "handlePublishMessage", "Received finalize message...");
            } else {
                DLog.w(mTag, "handlePublishMessage", "Oops~~. Invalid Context Variable type...");
            }
            retVal = false;
            break;
        }
        return retVal;
    }

    public void setStopFlag() {
        DLog.i(mTag, "setStopFlag","mStopFlag = "+mStopFlag);
        mStopFlag = true;
        CVMessage fin = new CVMessage();
        fin.setActionID(mActionFINI);
        putQ(fin);
    }

    /**
     * Returns 0 on success, and -1 only if the calling thread is interrupted while putting into
     * the unbounded queue.
     */
    public synchronized int putQ(CVMessage cvm) {
        int retVal = 0;
        try {
            mQueue.put(cvm);
            retVal = 0;
        } catch (InterruptedException e) {
            DLog.w(mTag, "putQ", "putQ InterruptedException ", e);
            retVal = -1;
        }
        return retVal;
    }

    public void run() {
        // The stop flag is checked after each message, so a message taken after setStopFlag is
        // still published, and messages left in the queue on exit are discarded by clear.
        do {
            try {
                CVMessage cvm = mQueue.take();
                handlePublishMessage(cvm);
            } catch (InterruptedException e) {
                DLog.w(mTag, "run", "run InterruptedException", e);
            }
        } while (!mStopFlag);
        mQueue.clear();
    }
}
