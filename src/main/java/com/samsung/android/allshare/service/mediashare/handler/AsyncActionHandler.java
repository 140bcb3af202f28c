package com.samsung.android.allshare.service.mediashare.handler;

import android.os.Bundle;

import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;
import com.samsung.android.allshare.service.mediashare.helper.ConcurrentBlockingHashMap;
import com.sec.android.allshare.iface.CVMessage;

import java.util.concurrent.Executor;

import service.base.ActionContext;

/**
 * The older handlers' asynchronous base, running on the service's own: its action IDs are
 * registered like any handler's, its work runs on the service's executor, and each worker answers
 * through the request's reply path.
 */
public abstract class AsyncActionHandler extends service.action.AsyncActionHandler {
    protected final String mTAG = this.getClass().getSimpleName();

    /** The service's executor as it is when a task is handed on (it is replaced on each start). */
    protected static final Executor excutor = task -> executor.execute(task);

    /** The monitors of the requests waiting for an answer, by request ID. */
    protected static final ConcurrentBlockingHashMap<Integer, ActionResponseMonitor> actionMonitorMap =
            new ConcurrentBlockingHashMap<>();

    /** The service, where a handler's events go (publishEvent). */
    protected ActionContext mServiceManager;

    public AsyncActionHandler(ActionContext context) {
        super(context);
        mServiceManager = context;
    }

    protected abstract void defineHandler();

    protected abstract void initHandler();

    protected abstract void finiHandler();

    protected abstract ActionWorker createActionWorker();

    protected abstract void cancelRequest(long reqId);

    protected void setActionID(String id) {
        if (!actions.contains(id)) {
            addActionName(id);
        }
    }

    @Override
    public void addActions() {
        defineHandler();
    }

    @Override
    public void registerListeners() {
        initHandler();
    }

    @Override
    public void unregisterListeners() {
        finiHandler();
    }

    @Override
    public ActionRequest createRequest() {
        ActionWorker worker = createActionWorker();
        worker.request = new ActionRequest(this) {
            @Override
            public void process(CVMessage request) {
                worker.work(request);
            }
        };
        return worker.request;
    }

    /** Does one request; it answers it with response or responseFailMsg. */
    protected abstract class ActionWorker {
        ActionRequest request;

        public abstract void work(CVMessage cvm);

        protected void response(Bundle bundle) {
            request.sendResponse(bundle);
        }

        protected void responseFailMsg(String error) {
            request.sendError(error);
        }
    }
}
