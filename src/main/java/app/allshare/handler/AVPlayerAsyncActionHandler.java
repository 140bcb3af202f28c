/*
 * Runs asynchronous AV player actions against UPnP renderers and receives their callbacks from
 * MediaShareCoreApi: transport and rendering-control responses, request failures, device errors
 * and LastChange state updates. A caller waiting for a reply goes through sendAndWait, which puts
 * an ActionResponseMonitor into responseQueue under the request id and blocks on it.
 * onRequestFailed looks that monitor up and signals it, and AVS and RCS responses are passed to
 * the inherited deliverResponse. Each LastChange argument becomes an AVPlayerEventNotifier task on
 * the shared executor, so events are published off the callback thread. Every request object from
 * createRequest shares one operation registry.
 */
package app.allshare.handler;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;

import actions.ActionResponseMonitor;
import actions.ConcurrentBlockingHashMap;
import actions.DeviceSubscribable;
import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.mediashare.MediaAsyncActionHandler;
import app.mediarenderer.ActionErrorListener;
import app.mediarenderer.ActionFailureListener;
import app.mediarenderer.AvsResponse;
import app.mediarenderer.AvsResponseListener;
import app.mediarenderer.LastChangeListener;
import app.mediarenderer.RcsResponse;
import app.mediarenderer.RcsResponseListener;
import app.support.CpArgument;
import app.support.Logger;
import avplayer.operation.ControlActionSender;
import avplayer.operation.OperationManager;
import avplayer.operation.OperationRegistry;
import service.base.ActionContext;
import service.action.AsyncActionHandler;
import upnp.mediashare.MediaShareCoreApi;

import java.util.Iterator;
import java.util.List;

public class AVPlayerAsyncActionHandler extends MediaAsyncActionHandler implements AvsResponseListener, RcsResponseListener, LastChangeListener, ActionFailureListener, ActionErrorListener
{

    public final Context context;
    public final DeviceSubscribable listener;
    public final OperationManager operationManager;
    public final ControlActionSender controlSender;
    public static final Logger logger = Logger.create2("AVPlayerAsyncActionHandler", "MEDIASHARE");

    public AVPlayerAsyncActionHandler(Context context, ActionContext actionContext, DeviceSubscribable listener)
    {
        super(actionContext);
        this.context = context;
        this.listener = listener;
        // One registry, built around this handler, backs both the OperationManager and the
        // ControlActionSender, so every request created later works against the same registry.
        OperationRegistry operationRegistry = new OperationRegistry(this);
        this.operationManager = new OperationManager(operationRegistry);
        this.controlSender = new ControlActionSender(operationRegistry);
    }

    /**
     * Uses the static executor shared with AsyncActionHandler, the same one onLastChange hands its
     * notifier tasks to.
     */
    public void executeAsync(Runnable task)
    {
        AsyncActionHandler.executor.execute(task);
    }

    /**
     * The request must already be issued and its id known. The monitor is registered under
     * requestId before waiting so that the failure callback can find it. The wait lasts up to
     * timeout, and the result says whether a response arrived.
     */
    public boolean sendAndWait(int requestId, ActionResponseMonitor monitor, int timeout)
    {
        this.bindRequest(requestId);
        responseQueue.put(requestId, monitor);
        boolean received = monitor.waitResponse(timeout);
        // Removal happens whether or not the wait succeeded, so a timed-out monitor does not stay
        // behind in the map that findTransportInfo in the notifier walks.
        responseQueue.remove(requestId);
        return received;
    }

    public ConcurrentBlockingHashMap getPendingRequests()
    {
        return responseQueue;
    }

    public Context getContext()
    {
        return this.context;
    }

    /**
     * Holds only the device id and the error's enum name. Callers add the category and any
     * event-specific keys.
     */
    public Bundle createEventBundle(String deviceId, ERROR error)
    {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_STRING_ID", deviceId);
        bundle.putString("BUNDLE_ENUM_ERROR", error.name());
        return bundle;
    }

    public DeviceSubscribable getListener()
    {
        return this.listener;
    }

    /**
     * Shared path for AVS and RCS responses: the source name is only logged, and delivery is left
     * to the inherited deliverResponse.
     */
    public void handleResponse(int requestId, String action, ErrorCode errorCode, Object response, String source)
    {
        logger.info("notifyResponse", source);
        this.deliverResponse(requestId, action, errorCode, response);
    }

    public final void bindRequest(int requestId)
    {
        MediaShareCoreApi.addEventListener(requestId, this);
    }

    @Override
    public void onError(ActionError deviceState, String udn, String deviceName)
    {
        logger.logWithDetail("onDeviceNotify", "DEVICE state: " + deviceState + " device name " + deviceName, ", udn: " + udn);
        // Only DEVICE_REMOVED changes state, by releasing the action lock held for that udn. Other
        // device states are only logged.
        if (ActionError.DEVICE_REMOVED == deviceState)
        {
            this.removeActionLock(udn);
        }

    }

    @Override
    public void onAvsResponse(int requestId, String action, ErrorCode errorCode, AvsResponse response)
    {
        this.handleResponse(requestId, action, errorCode, response, "onAVTControlResponse");
    }

    @Override
    public void onRequestFailed(int requestId, String action, ErrorCode errorCode, String errorDescription)
    {
        logger.warn("onErrorNotify", "action[" + action + "] requestID[" + requestId + "] errorCode[" + errorCode + "] errorDescription[" + errorDescription + "]");
        // blockingGet is given a 500 ms limit. If no monitor turns up, the failure is only logged
        // and no waiter is woken.
        ActionResponseMonitor monitor = (ActionResponseMonitor)responseQueue.blockingGet(requestId, 500L);
        if (monitor != null)
        {
            // A matching action copies the request id and error code into the monitor. A mismatch
            // only flags an unknown error and leaves the code unset.
            if (monitor.matchesAction(action))
            {
                monitor.setRequestId(requestId);
                monitor.setErrorCode(errorCode);
                monitor.setUnknownError(false);
            }
            else
            {
                monitor.setUnknownError(true);
            }

            // Signals in both branches, so the caller in sendAndWait wakes either way.
            monitor.signalResponse();
        }

    }

    @Override
    public void onRcsResponse(int requestId, String action, ErrorCode errorCode, RcsResponse response)
    {
        this.handleResponse(requestId, action, errorCode, response, "onRCSControlResponse");
    }

    @Override
    public void onLastChange(String udn, List arguments)
    {
        // A notification with a null udn or a null argument list is dropped without any event.
        if (udn != null && arguments != null)
        {
            Iterator iterator = arguments.iterator();

            while (iterator.hasNext())
            {
                CpArgument argument = (CpArgument)iterator.next();
                // Each argument gets its own task, so this callback returns without waiting for
                // any event to be published.
                AsyncActionHandler.executor.execute(new AVPlayerEventNotifier(this, udn, argument.getName(), argument.getValue()));
            }
        }

    }

    @Override
    public void addActions()
    {
        // The set of action names this handler accepts. Two of them, PREPARE and
        // SKIP_DYNAMIC_BUFFERING, carry no package prefix, and requests must use them exactly as
        // written.
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_STOP");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_SEEK");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_PAUSE");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_RESUME");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_VOLUME");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_MUTE");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_VOLUME");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MUTE");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_PLAY_POSITION");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MEDIA_INFO");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_PLAYER_STATE");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_URI");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA");
        this.addActionName("ACTION_AV_PLAYER_PREPARE");
        this.addActionName("ACTION_AV_PLAYER_SKIP_DYNAMIC_BUFFERING");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_SET_ASPECT_RATIO");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_ASPECT_RATIO");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_MOVE_360_VIEW");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_ZOOM_360_VIEW");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_ORIGIN_360_VIEW");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_CONTROL_CAPTION");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_CAPTION_STATE");
    }

    @Override
    public void registerListeners()
    {
        // Attaches this handler as a state, playback and renderer listener. Per-request event
        // listeners are added separately by bindRequest.
        MediaShareCoreApi.addStateListener(this);
        MediaShareCoreApi.addPlaybackListener(this);
        MediaShareCoreApi.addRendererListener(this);
    }

    @Override
    public void unregisterListeners()
    {
        // Detaches this handler from notification, event and state listening on the core API.
        MediaShareCoreApi.removeNotificationListener(this);
        MediaShareCoreApi.removeEventListener(this);
        MediaShareCoreApi.removeStateListener(this);
    }

    @Override
    public AsyncActionHandler.ActionRequest createRequest()
    {
        // Each request gets a new worker, but the manager and sender passed in are the single
        // instances built in the constructor.
        return new AVPlayerActionRequest(this, this.operationManager, this.controlSender);
    }
}
