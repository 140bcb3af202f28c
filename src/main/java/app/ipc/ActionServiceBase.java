/*
 * Android service base that, on the first bind or start command, builds the action handlers, a
 * publish task, an allocate task and a system event monitor, starts them, and tears them all down
 * on stop or destroy. Subclasses supply the handlers, discovery filters, state receiver and
 * lifecycle hooks. Clients binding with a subscribe action get a shared ISubscriber binder. Sync
 * requests are routed through handleAction to the sync map, while outgoing events are queued on
 * the publish task. Once the last binding is gone, a delayed runnable stops the service after
 * stopDelay unless a new bind cancels it first.
 */
package app.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import app.events.DeviceNameReceiver;
import app.events.SystemEventMonitor;
import app.support.Logger;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import message.AllocateTask;
import message.PublishTask;

import service.action.AsyncActionHandler;
import service.base.ActionContext;
import service.base.ActionHost;
import service.base.BaseAction;
import service.callback.ServiceCallbacks;

public abstract class ActionServiceBase extends Service implements ActionContext, ActionHost, ServiceCallbacks {
    public static final Logger LOG = Logger.create2("CommonServiceManager", "ServiceCommon");
    /**
     * Defaults to the package name plus the suffix, i.e. "app.ipc.SUBSCRIBE_SERVICE".
     * setSubscribeAction replaces the prefix, and createBinder compares incoming bind actions
     * against this value.
     */
    public String subscribeAction = ActionServiceBase.class.getPackage().getName() + ".SUBSCRIBE_SERVICE";
    public abstract String getServiceName();
    public AllocateTask allocateTask = null;
    public PublishTask publishTask = null;
    /**
     * Both maps go from an action id string to a BaseAction. registerActionHandler picks the map
     * by handler type, so one handler appears under as many keys as it has valid ids.
     */
    public final HashMap asyncHandlers = new HashMap();
    public final HashMap syncHandlers = new HashMap();

    public abstract String getCaptionFilePath(String uri);
    public abstract void initActionHandlers();
    public abstract BaseAction[] getActionHandlers();
    public abstract EnumSet getActionTypes();
    public abstract List getDiscoveryFilters();

    public SubscriberManager subscriberManager = null;
    public SystemEventMonitor systemEventMonitor = null;

    public abstract DeviceNameReceiver createStateReceiver();
    public DeviceNameReceiver receiver = null;
    public abstract void onServiceStarted();
    public abstract void onServiceFinalized();
    public abstract void onServiceReady();
    public abstract void onServiceStopping();
    public abstract void onServiceStateChanged(boolean running);

    /**
     * Holds one entry per live binding's intent action. Duplicates are kept, and a single unbind
     * removes only one occurrence, so two binds with the same action need two unbinds.
     */
    public final LinkedList boundActions = new LinkedList<String>();

    public boolean running = false;

    public Handler handler = new Handler();
    public final Object lock = new Object();
    public boolean bound = false;
    /**
     * 15 * 60 * 1000 = 900000 ms, i.e. fifteen minutes between the last unbind and the stop
     * attempt.
     */
    public int stopDelay = 15 * 60 * 1000;

    public final Runnable delayedStopRunnable = () -> stopIfUnbound();

    /**
     * Checks bound under the same lock that onBind and onRebind take, so a bind that lands before
     * this runs keeps the service alive.
     */
    private void stopIfUnbound() {
        LOG.info("mDelayedStopRunnable", "[ TRACE ] Stop Service");
        synchronized (lock) {
            if (!bound) {
                stopSelf();
            }
        }
    }

    public final void startActionHandlers() {
        // Relies on initActionHandlers having run first, since the handlers returned here are the
        // ones it created.
        for (BaseAction actionHandler : getActionHandlers()) {
            actionHandler.startHandler();
        }
    }

    /**
     * Used as the filter in registerActionHandler; null and empty ids are skipped.
     */
    public static boolean isValidActionKey(String actionKey) {
        return (actionKey != null && !actionKey.isEmpty());
    }

    /**
     * Same test as isValidActionKey, applied when unregistering.
     */
    public static boolean isValidActionId(String actionId) {
        return (actionId != null && !actionId.isEmpty());
    }

    /**
     * initServiceManager
     *
     * <p>in here, making Action Handlers will be executed</p>
     * <p>in the end, the discovery filters are added to the system event monitor</p>
     * */
    public final void initServiceManager() {
        // Order matters: publishTask needs subscriberManager to exist, the async executor is
        // started before handlers start, and discovery listeners are added only after every
        // handler is running.
        LOG.debug("initServiceManager", "Initialize AllShare ServiceManager");
        long timer = System.currentTimeMillis();
        subscriberManager = new SubscriberManager();
        allocateTask = new AllocateTask(this);
        publishTask = new PublishTask(subscriberManager);

        EnumSet actionTypes = getActionTypes();

        systemEventMonitor = new SystemEventMonitor(getApplicationContext(), actionTypes);

        AsyncActionHandler.startExecutor();
        initActionHandlers();
        startActionHandlers();

        systemEventMonitor.addListeners(getDiscoveryFilters());

        timer = System.currentTimeMillis() - timer;
        LOG.info("initServiceManager", "Initialized AllShare ServiceManager taking msec of " + timer);
    }

    public final void registerStateReceiver(){
        if(null == receiver) {
            receiver = createStateReceiver();
            // Below UPSIDE_DOWN_CAKE the two-argument registration is used. From that level on,
            // the exported flag is passed explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(receiver, receiver.createFilter());
            } else {
                registerReceiver(receiver, receiver.createFilter(), RECEIVER_EXPORTED);
            }
        }
    }

    public void setSubscribeAction(final String serviceName) {
        subscribeAction = serviceName + ".SUBSCRIBE_SERVICE";
    }

    public void setStopDelay(final int milliseconds) {
        stopDelay = milliseconds;
    }

    /**
     * startServiceManager
     *
     * <p>in here, the pub/sub tasks and the system event monitor will be started</p>
     * */
    public final synchronized void startServiceManager() {
        // The synchronized guard makes repeated onBind or onStartCommand calls start everything
        // once. Later calls only log and return.
        if (running == true) {
            LOG.info("startServiceManager", "AllShare Service is ALREADY running");
            return;
        }

        initServiceManager();
        long timer = System.currentTimeMillis();

        publishTask.start();
        allocateTask.start();

        onServiceStarted();

        // Set after both tasks have started but before the monitor starts and before
        // onServiceReady, so hooks run from here on see running as true.
        running = true;

        systemEventMonitor.start();

        registerStateReceiver();
        // registerStateReceiver leaves an existing receiver in place, so after the first start
        // this refreshes the same receiver.
        receiver.refreshDeviceName(getApplicationContext());

        onServiceReady();

        timer = System.currentTimeMillis() - timer;
        LOG.debug("startServiceManager", "Started AllShare Service taking msec of " + timer);
        onServiceStateChanged(true);
    }

    public final void unregisterStateReceiver() {
        if(null != receiver){
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static void finiActionHandler(BaseAction actionHandler) {
        LOG.info("finiActionHandlers", "Finalize Action Handler : " + actionHandler.getHandlerName());
        actionHandler.stopHandler();
    }

    public final void clearActionHandlers() {
        // a handler may be registered in both maps; finalize each one only once
        ArrayList<BaseAction> deleteList = new ArrayList<>();
        for (BaseAction action : (Collection<BaseAction>) asyncHandlers.values()) {
            if (!deleteList.contains(action)) {
                deleteList.add(action);
            }
        }
        for (BaseAction action : (Collection<BaseAction>) syncHandlers.values()) {
            if (!deleteList.contains(action)) {
                deleteList.add(action);
            }
        }
        for (BaseAction item : deleteList) {
            finiActionHandler(item);
        }

        asyncHandlers.clear();
        syncHandlers.clear();
    }

    /**
     * Handlers are stopped before the async executor shuts down. After this, createBinder hands
     * out null even for a matching action, because the binder field is cleared.
     */
    public final void finiServiceManager() {
        LOG.debug("finiServiceManager", "Finalize AllShare Service Manager");

        clearActionHandlers();

        AsyncActionHandler.shutdownExecutor();

        allocateTask = null;
        publishTask = null;

        onServiceFinalized();

        if (subscriberManager != null) {
            subscriberManager.clear();
            subscriberManager = null;
        }

        if (null != systemEventMonitor) {
            systemEventMonitor.release();
            systemEventMonitor = null;
        }

        binder = null;

        LOG.info("finiServiceManager", "Finalize AllShare Service Manager success!");
    }

    /**
     * stopServiceManager
     *
     * <p>stopping request for monitors and internal service agents will be sent to them</p>
     * */
    public final synchronized void stopServiceManager() {
        // Running is cleared first. The tasks are only asked to stop, and finiServiceManager then
        // drops the references. The null checks allow this to run from onDestroy when the manager
        // was never started.
        LOG.info("stopServiceManager", "Stop AllShare Service");

        onServiceStopping();

        running = false;

        if (systemEventMonitor != null) {
            systemEventMonitor.stop();
        }

        if (allocateTask != null) {
            allocateTask.requestStop();
        }

        if (publishTask != null) {
            publishTask.requestStop();
        }

        onServiceStateChanged(false);

        this.stopForeground(true);

        unregisterStateReceiver();

        finiServiceManager();
    }

    @Override public IBinder onBind(Intent intent) {
        LOG.info("onBind", "[ TRACE ] onBind");
        synchronized (lock) {
            bound = true;
            // Cancels a stop scheduled by an earlier last unbind.
            handler.removeCallbacks(delayedStopRunnable);
            String action = intent.getAction();
            boundActions.add(action);
            // A no-op if already running. Otherwise it builds and starts everything before the
            // binder is returned.
            startServiceManager();
            return createBinder(intent);
        }
    }

    @Override public boolean onUnbind(Intent intent) {
        LOG.info("onUnbind", "[ TRACE ] onUnbind");
        synchronized (lock) {
            bound = false;
            String action = intent.getAction();
            // Removes one occurrence of this action.
            boundActions.remove(action);
            if (boundActions.size() > 0) {
                // other bindings are still left
                LOG.warn("onUnbind", "[ TRACE ] binding intent-filter was left.");
                // Returns early, so no delayed stop is scheduled while other bindings remain.
                return true;
            }

            super.onUnbind(intent);
            // Schedules the stop check after stopDelay. Returning true from onUnbindIntent asks
            // the system to call onRebind for later binds.
            handler.postDelayed(delayedStopRunnable, stopDelay);
            return onUnbindIntent(intent);
        }
    }

    public final boolean onUnbindIntent(Intent intent) {
        LOG.info("unbindServiceManager", "unbind method executed, ACTION : " + intent.getAction());
        return true;
    }

    @Override public void onRebind(Intent intent) {
        LOG.info("onRebind", "[ TRACE ] onRebind");
        synchronized (lock) {
            // Mirrors onBind, except that it neither starts the manager nor returns a binder,
            // since the system reuses the one already returned.
            bound = true;
            handler.removeCallbacks(delayedStopRunnable);
            String action = intent.getAction();
            boundActions.add(action);
            super.onRebind(intent);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startServiceManager();
        // If the process is killed, the system does not recreate the service on its own.
        return Service.START_NOT_STICKY;

    }

    @Override public void onDestroy() {
        // Removes any pending stop before teardown so the runnable cannot fire on a stopped
        // service.
        handler.removeCallbacks(delayedStopRunnable);
        stopServiceManager();
        super.onDestroy();
    }

    /**
     * A single instance is shared by every accepted bind. Caption path requests are forwarded to
     * the subclass's getCaptionFilePath.
     */
    public ISubscriber.Stub binder = new SubscriberStub(this, getServiceName()) {
        public String getCaptionFilePathFromURI(String uri) {
            return getCaptionFilePath(uri);
        }
    };

    public final IBinder createBinder(Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            LOG.warn("bindServiceManager", "intent.getAction() == null!");
            return null;
        }

        // Accepts either the configured subscribeAction or the fixed framework action. The
        // subscriber id extra is only logged, not used to choose the binder.
        if (action.equals(subscribeAction)
                || action.equals("com.samsung.android.allshare.framework.SUBSCRIBE_SERVICE")) {
            String subscriberId = intent.getStringExtra("com.sec.android.allshare.iface.subscriber");
            LOG.info("bindServiceManager",  "SubscriberID : " + subscriberId);
            return binder;
        }
        LOG.warn("bindServiceManager", "bindServiceManager Ignore bind request : " + action);
        return null;
    }

    @Override
    public boolean subscribe(String eventId, Messenger messenger, Bundle option) {
        // Works only while subscriberManager exists, between initServiceManager and
        // finiServiceManager.
        return subscriberManager.subscribeEvent(eventId, messenger, option);
    }

    @Override
    public void unsubscribe(String eventId, Messenger messenger, Bundle option) {
        subscriberManager.unsubscribeEvent(eventId, messenger, option);
    }

    public final HashMap getActionHandlerMap(String actionType) {
        HashMap map = null;
        // Only the two type strings are recognised. Any other type yields null, and callers then
        // skip registration.
        if (actionType.equals("ACTION_TYPE_ASYNC")) {
            map = asyncHandlers;
        } else if (actionType.equals("ACTION_TYPE_SYNC")) {
            map = syncHandlers;
        }
        if (map == null) {
            LOG.warn("getActionHandlerMap", "map == null for " + actionType);
        }
        return map;
    }

    @Override
    public void registerActionHandler(BaseAction actionHandler) {
        HashMap map = getActionHandlerMap(actionHandler.getHandlerType());
        if (map != null) {
            // For example, a sync handler with ids ["a", "", null, "b"] is stored under "a" and
            // "b" in syncHandlers.
            actionHandler.getActionIds().stream()
                    .filter(actionKey -> isValidActionKey(actionKey))
                    .forEach(actionKey -> putActionHandler(map, actionHandler, actionKey));
        }
    }

    public static void putActionHandler(HashMap handlerMap, BaseAction actionHandler, String actionKey) {
        // The first registration for a key wins. A later handler with the same key is logged by
        // handler name and ignored.
        if (handlerMap.containsKey(actionKey)) {
            LOG.warn("registerActionHandler", "Couldn't register Action handler for duplicated Action ID = "
                    + actionHandler.getHandlerName());
        } else {
            handlerMap.put(actionKey, actionHandler);
        }
    }

    @Override
    public void unregisterHandler(BaseAction actionHandler) {
        HashMap map = getActionHandlerMap(actionHandler.getHandlerType());
        if (map != null) {
            actionHandler.getActionIds().stream()
                    .filter(actionKey -> isValidActionId(actionKey))
                    .forEach(actionKey -> unregisterActionHandler(map, actionKey));
        }
    }

    public static void unregisterActionHandler(HashMap handlerMap, String actionKey) {
        // Removes the key whatever handler currently owns it, not only the one being unregistered.
        if (handlerMap.containsKey(actionKey) == false) {
            LOG.warn("unregisterActionHandler", "Such ActionHandler[ " + actionKey + " ] doesn't exist");
        } else {
            handlerMap.remove(actionKey);
        }
    }

    @Override
    public BaseAction getAsyncHandler(String actionId) {
        return (BaseAction) asyncHandlers.get(actionId);
    }

    @Override
    public boolean hasAsyncHandler(String actionId) {
        // Returns false for a null id rather than looking it up.
        if (actionId == null) {
            return false;
        }
        return getAsyncHandler(actionId) != null;
    }

    public BaseAction getActionHandler(String actionId) {
        return (BaseAction) syncHandlers.get(actionId);
    }

    @Override
    public boolean hasSyncHandler(String actionId) {
        if (actionId == null) {
            return false;
        }
        return getActionHandler(actionId) != null;
    }

    @Override
    public void publishEvent(String eventId, Bundle eventInfo) {
        // Wraps the event id and bundle into a CVMessage and queues it through publishMessage.
        publishMessage(new CVMessage(4, eventId, eventInfo));
    }

    @Override
    public void allocateMessage(String actionId, CVMessage info) {
        // The actionId argument is not used. Before init or after fini the task is null, and the
        // message is dropped with a warning.
        if (allocateTask != null) {
            allocateTask.enqueue(info);
        } else {
            LOG.warn("allocateCVMessage", "allocateCVMessage NullPointerException AllocateTask is null");
        }
    }

    @Override
    public void publishMessage(CVMessage info) {
        // As with allocation, a message published while no publish task exists is dropped, and
        // only a warning is logged.
        if (publishTask != null) {
            publishTask.enqueue(info);
        } else {
            LOG.warn("publishCVMessage", "publishCVMessage NullPointerException PublishTask is null");
        }
    }

    @Override
    public CVMessage handleAction(String actionId, CVMessage incoming) {
        // Looks up only the sync handlers, keyed by actionId; returns null when none matches.
        BaseAction actionHandler = getActionHandler(actionId);

        if (actionHandler == null) {
            return null;
        }

        // The reply is whatever the handler's runRequest returns for the incoming message.
        return actionHandler.runRequest(incoming);
    }

}
