/*
 * Handles asynchronous image viewer actions. It registers the action names it accepts, creates a
 * new ImageViewerActionWorker with the context and listener for each request, and passes AVS and
 * RCS responses unchanged to the inherited deliverResponse. Static helpers check a device's
 * service description for a named action or state variable. Accessors expose both the inherited
 * responseQueue and a separate plain HashMap of pending requests.
 */
package app.allshare.handler;

import android.content.Context;

import app.mediarenderer.AvsResponse;
import app.mediarenderer.AvsResponseListener;
import app.mediarenderer.RcsResponse;
import app.mediarenderer.RcsResponseListener;
import actions.ConcurrentBlockingHashMap;
import actions.DeviceSubscribable;
import allshare.error.ErrorCode;
import app.mediashare.MediaAsyncActionHandler;
import app.support.Logger;
import app.upnp2.ServiceMaps;
import service.base.ActionContext;
import service.action.AsyncActionHandler;
import upnp.mediashare.MediaShareCoreApi;

import java.util.HashMap;

public class ImageViewerAsyncActionHandler extends MediaAsyncActionHandler implements AvsResponseListener, RcsResponseListener
{

    public final Context context;
    public final DeviceSubscribable listener;
    /**
     * A map apart from responseQueue. This class only hands it out through getPendingRequestMap.
     */
    public final HashMap pendingRequests = new HashMap();
    public static final Logger logger = Logger.create2("ImageViewerAsyncActionHandler", "MEDIASHARE");

    public ImageViewerAsyncActionHandler(Context context, ActionContext actionContext, DeviceSubscribable listener)
    {
        super(actionContext);
        this.context = context;
        this.listener = listener;
    }

    /**
     * True when name is among the service's actions or its state variables. A missing service
     * description gives false.
     */
    public static boolean hasAction(String udn, String serviceType, String name)
    {
        ServiceMaps serviceMaps = MediaShareCoreApi.getServiceDescription(udn, serviceType);
        return serviceMaps != null && (serviceMaps.getActions().containsKey(name) || serviceMaps.getStateVariables().containsKey(name));
    }

    public static boolean supportsSetNextUri(String udn)
    {
        // True only if the device's AVTransport description lists SetNextAVTransportURI as an
        // action or state variable.
        return hasAction(udn, "AVTransport", "SetNextAVTransportURI");
    }

    public ConcurrentBlockingHashMap getResponseMonitors()
    {
        return responseQueue;
    }

    public HashMap getPendingRequestMap()
    {
        return this.pendingRequests;
    }

    @Override
    public void onAvsResponse(int requestId, String action, ErrorCode errorCode, AvsResponse response)
    {
        this.deliverResponse(requestId, action, errorCode, response);
    }

    @Override
    public void onRcsResponse(int requestId, String action, ErrorCode errorCode, RcsResponse response)
    {
        this.deliverResponse(requestId, action, errorCode, response);
    }

    @Override
    public void addActions()
    {
        this.addActionName("ACTION_IMAGE_VIEWER_PREPARE");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_STOP");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_URI");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_ZOOM");
        this.addActionName("com.sec.android.allshare.action.ACTION_REQUEST_MOBILE_TO_TV");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE");
    }

    @Override
    public AsyncActionHandler.ActionRequest createRequest()
    {
        // Each request gets a new worker holding this handler, the context and the device
        // listener.
        return new ImageViewerActionWorker(this, this.context, this.listener);
    }
}
