package service.base;

import com.sec.android.allshare.iface.CVMessage;

import service.callback.ServiceCallbacks;

/** The service as the binder and the request queue see it: which handler answers an action ID. */
public interface ActionHost extends ServiceCallbacks {
    boolean hasAsyncHandler(String actionId);

    boolean hasSyncHandler(String actionId);

    BaseAction getAsyncHandler(String actionId);

    /** Queues an async request for its handler. */
    void allocateMessage(String actionId, CVMessage message);

    /** Answers a sync request, or returns null when no handler has its action ID. */
    CVMessage handleAction(String actionId, CVMessage message);
}
