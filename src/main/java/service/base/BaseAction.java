package service.base;

import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.List;

import allshare.error.ErrorCode;

/**
 * Base of every action handler: the action IDs it answers, whether it answers them at once
 * ("ACTION_TYPE_SYNC") or through the client's Messenger ("ACTION_TYPE_ASYNC"), and its start and
 * stop with the service.
 */
public abstract class BaseAction {
    public final ActionContext actionContext;
    public String name;
    public String actionType;
    public final List<String> actions = new ArrayList<>();

    public BaseAction(ActionContext context) {
        this.actionContext = context;
    }

    /** Adds the action IDs this handler answers, with addActionName. */
    public abstract void addActions();

    public abstract CVMessage dispatch(CVMessage request);

    public void addActionName(String actionId) {
        actions.add(actionId);
    }

    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    /** Called with the outcome of a request sent on; handlers that wait for outcomes override it. */
    public void deliverResponse(int requestId, String actionName, ErrorCode error, Object response) {
    }

    /** Where replies and events go: the service. */
    public ActionContext getEventSender() {
        return actionContext;
    }

    /** Starts the handler: its action IDs, its listeners, then its entry in the service's map. */
    public final void startHandler() {
        addActions();
        registerListeners();
        actionContext.registerActionHandler(this);
    }

    /** Stops the handler: its listeners, then its entry in the service's map. */
    public final void stopHandler() {
        unregisterListeners();
        actionContext.unregisterHandler(this);
    }

    public final String getHandlerName() {
        return name;
    }

    public final String getHandlerType() {
        return actionType;
    }

    public final List<String> getActionIds() {
        return actions;
    }

    /** Runs one request: a sync handler returns the reply, an async one null. */
    public final CVMessage runRequest(CVMessage request) {
        return dispatch(request);
    }
}
