/*
 * Base for actions that answer later instead of inline. dispatch wraps the CVMessage in a Bundle,
 * posts it to a Handler on the thread that built the action, and returns null at once. The Handler
 * then has the subclass createRequest make an ActionRequest, copies the message id, action id and
 * messenger into it, and calls process. That request replies through sendResponse or sendError,
 * which publish a type-3 message through the action's event sender. One static cached thread pool,
 * guarded by lock, runs runAsync work for every handler, so startExecutor must run first, and the
 * shutdown methods stop it for all of them.
 */
package service.action;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.sec.android.allshare.iface.CVMessage;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import service.base.ActionContext;
import service.base.BaseAction;
import app.support.Logger;

public abstract class AsyncActionHandler extends BaseAction {
    public final static Logger log = Logger.create("AsyncActionHandler", "ServiceCommon");
    public final static Object lock = new Object();
    public static ExecutorService executor = null;
    public final Handler handler;

    /**
     * Holds its owner weakly, so queued messages do not keep the action reachable. Once the owner
     * is collected, incoming messages are dropped.
     */
    public static class WeakHandler extends Handler {
        public WeakReference owner;

        public WeakHandler(AsyncActionHandler owner) {
            this.owner = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            CVMessage request = bundle.getParcelable("REQUEST_MESSAGE_DATA");
            AsyncActionHandler owner = (AsyncActionHandler) this.owner.get();
            // A message without the parcel, or one arriving after the owner is gone, is ignored
            // without a reply.
            if (request != null) {
                if (owner != null) {
                    ActionRequest actionRequest = owner.createRequest();
                    actionRequest.msgId = request.getMsgID();
                    actionRequest.actionId = request.getActionID();
                    actionRequest.messenger = request.getMessenger();
                    actionRequest.process(request);
                }
            }
        }
    }

    /**
     * Asks for a graceful shutdown and waits up to 9 seconds, then forces shutdownNow and waits up
     * to 9 more. On interrupt, it forces shutdown and restores the thread's interrupt flag. The
     * field is set to null afterwards, so startExecutor can build a new pool.
     */
    public static void shutdownExecutor() {
        synchronized (lock) {
            if (executor != null && !executor.isTerminated()) {
                try {
                    executor.shutdown();
                    if (!executor.awaitTermination(9, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                        if (!executor.awaitTermination(9, TimeUnit.SECONDS)) {
                            log.warn("shutdownAndAwaitTermination", "AsyncActionHandler excutor Pool did not terminate");
                        }
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                executor = null;
            }
        }
    }

    /**
     * Creates the pool only when none exists, so repeated calls share a single pool.
     */
    public static void startExecutor() {
        synchronized (lock) {
            if (executor == null) {
                executor = Executors.newCachedThreadPool();
            }
        }
    }

    // Keeps requesting shutdown until the pool has terminated
    public static void awaitExecutorTermination() throws InterruptedException {
        // The first pass calls shutdown and later passes call shutdownNow. Each pass then waits up
        // to 9 seconds. It is not synchronized on lock, and it needs executor to be non-null.
        do {
            try {
                if (!executor.isShutdown()) {
                    executor.shutdown();
                } else {
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                executor.shutdownNow();
            }
        } while (!executor.awaitTermination(9, TimeUnit.SECONDS));
    }

    public AsyncActionHandler(ActionContext context) {
        super(context);
        this.name = this.getClass().getName();
        this.actionType = "ACTION_TYPE_ASYNC";
        // Handler's no-argument constructor binds to the calling thread's Looper, so the action
        // must be built on a thread that has one. That is also the thread where process runs.
        this.handler = new WeakHandler(this);
    }

    @Override
    public CVMessage dispatch(CVMessage reqMsg) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("REQUEST_MESSAGE_DATA", reqMsg);
        Message msg = this.handler.obtainMessage();
        msg.setData(bundle);
        this.handler.sendMessage(msg);
        return null;
    }

    public abstract ActionRequest createRequest();

    /**
     * executor is null before startExecutor and after shutdownExecutor, so the call needs a
     * running pool.
     */
    public void runAsync(Runnable runnable) {
        executor.execute(runnable);
    }

    public abstract static class ActionRequest {
        public ActionContext sender;
        public String actionId;
        public Messenger messenger;
        public long msgId;

        /**
         * Takes the action's event sender, the channel through which sendResponse later publishes.
         */
        public ActionRequest(BaseAction action) {
            this.sender = action.getEventSender();
        }

        public abstract void process(CVMessage request);

        /**
         * True only when the message has both a bundle and an action id. Otherwise the problem is
         * logged and the result is false.
         */
        public boolean checkMessage(CVMessage msgRequest) {
            Bundle bundle = msgRequest.getBundle();
            if (bundle != null) {
                String actionId = msgRequest.getActionID();
                if (actionId != null) {
                    AsyncActionHandler.getLog().debug("checkMsg", "actionId : " + actionId);
                    return true;
                }
            }

            String msg = "bundle/action id is null";
            AsyncActionHandler.getLog().errorAndStore("checkMsg", msg);
            return false;
        }

        /**
         * Echoes the stored action id, message id and messenger so the reply matches its request.
         * A null bundle is replaced with an empty one.
         */
        public void sendResponse(Bundle res) {
            CVMessage msgResponse = new CVMessage();
            msgResponse.setActionID(this.actionId);
            msgResponse.setMsgType(3);
            msgResponse.setMsgID(this.msgId);
            if (res == null) {
                res = new Bundle();
            }

            msgResponse.setBundle(res);
            msgResponse.setMessenger(this.messenger);
            this.sender.publishMessage(msgResponse);
        }

        /**
         * Sends the error text under BUNDLE_ENUM_ERROR as an ordinary response.
         */
        public void sendError(String err) {
            Bundle errBundle = new Bundle();
            errBundle.putString("BUNDLE_ENUM_ERROR", err);
            this.sendResponse(errBundle);
        }
    }

    /**
     * Package-level access to the shared logger for the nested request class.
     */
    static Logger getLog() {
        return log;
    }
}
