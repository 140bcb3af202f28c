/*
 * Turns one renderer state-variable change into AllShare events published through the handler's
 * event sender. run chooses a path by the variable name: transport state, transport status,
 * current track URI, or one of three extension variables. Transport-state changes also start or
 * stop DeviceStateHandler polling for the device, and stopped states trigger a blocking
 * X_GetStoppedReason query through sendAndWait with a 2500 timeout. A TransportStatus of
 * ERROR_OCCURRED first drops every pending monitor for the device from the handler's shared
 * request map, then queries the stop reason to choose the error on the stopped event.
 */
package app.allshare.handler;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.upnp.common.ErrorException;

import actions.ActionResponseMonitor;
import actions.UriDecoder;
import app.mediarenderer.AvsResponse;
import app.mediashare.DeviceStateHandler;
import app.mediashare.MediaAsyncActionHandler;
import app.support.Logger;
import app.support.PrivacyMasker;
import upnp.mediashare.MediaShareCoreApi;

import java.util.Map;
import java.util.Set;

public class AVPlayerEventNotifier implements Runnable
{

    public AVPlayerAsyncActionHandler handler;
    public String deviceUdn;
    public String stateVariable;
    public String value;
    public static final Logger logger = Logger.create2(AVPlayerEventNotifier.class.getSimpleName(), "MEDIASHARE");

    /**
     * Only handler and deviceUdn are required. stateVariable and value may be null, and in that
     * case run publishes nothing.
     */
    public AVPlayerEventNotifier(AVPlayerAsyncActionHandler handler, String deviceUdn, String stateVariable, String value)
    {
        if (handler == null)
        {
            throw new NullPointerException("avPlayerAsyncActionHandler is marked non-null but is null");
        }
        else if (deviceUdn == null)
        {
            throw new NullPointerException("deviceUdn is marked non-null but is null");
        }
        else
        {
            this.handler = handler;
            this.deviceUdn = deviceUdn;
            this.stateVariable = stateVariable;
            this.value = value;
        }
    }

    /**
     * Publishes EVENT_RENDERER_STATE_FINISHED only when the stop-reason query yields a response
     * whose transport status is STOPPED_FINISHED. Every other outcome publishes nothing.
     */
    public final void checkStopReason()
    {
        Bundle bundle = this.handler.createEventBundle(this.deviceUdn, ERROR.SUCCESS);
        bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
        ActionResponseMonitor monitor = new ActionResponseMonitor();
        monitor.setAction("X_GetStoppedReason");
        monitor.setObjectId(this.deviceUdn);
        AvsResponse response = null;

        try
        {
            int requestId = MediaShareCoreApi.getStoppedReason(this.deviceUdn);
            // The boolean from sendAndWait is not checked. The response is read from the monitor
            // as is, and an ErrorException leaves it null.
            this.handler.sendAndWait(requestId, monitor, 2500);
            response = (AvsResponse)monitor.getResponse();
        }
        catch (ErrorException e)
        {
            logger.warn("checkStopReason", "Could not get stop reason [code: " + e.getErrorCode() + "] for device [" + this.deviceUdn + "]");
        }

        if (response != null)
        {
            logger.info("checkStopReason", "Stop reason: " + response.getTransportStatus());
            if ("STOPPED_FINISHED".equals(response.getTransportStatus()))
            {
                logger.info("checkStopReason", "Notify of the finish based on stop reason");
                this.sendEvent("com.sec.android.allshare.event.EVENT_RENDERER_STATE_FINISHED", bundle);
            }
        }

    }

    public void notifyCurrentTrackURI()
    {
        // The value is decoded before use. The log shows a masked form, while the bundle carries
        // the full URI under BUNDLE_STRING_APP_ITEM_ID.
        String playingUri = UriDecoder.decode(this.value);
        logger.debug("notifyCurrentTrackURI", "playingUri = " + PrivacyMasker.obscureUriIfNeeded(playingUri));
        Bundle bundle = this.handler.createEventBundle(this.deviceUdn, ERROR.SUCCESS);
        bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
        bundle.putString("BUNDLE_STRING_APP_ITEM_ID", playingUri);
        this.sendEvent("com.sec.android.allshare.event.EVENT_RENDERER_STATE_CONTENT_CHANGED", bundle);
    }

    /**
     * Publishes eventName with the raw value under bundleKey. A null value publishes nothing.
     */
    public void notifyExtensionEvent(String bundleKey, String eventName)
    {
        logger.debug("notifyExtensionEvent", this.stateVariable + " = " + this.value);
        if (this.value != null)
        {
            Bundle bundle = this.handler.createEventBundle(this.deviceUdn, ERROR.SUCCESS);
            bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            bundle.putString(bundleKey, this.value);
            this.sendEvent(eventName, bundle);
        }

    }

    public final void sendEvent(final String eventName, final Bundle bundle)
    {
        handler.getEventSender().publishEvent(eventName, bundle);
    }

    public void notifyTransportState()
    {
        logger.debug("notifyTransportState", "receive " + this.value);
        // TRANSITIONING starts polling the device, and any other value stops it. initInstance runs
        // in both branches, so the polling handler exists with this event sender before the static
        // stopPolling is called.
        if (this.value.equals("TRANSITIONING"))
        {
            DeviceStateHandler.initInstance(this.handler.getEventSender()).startPolling(this.deviceUdn);
        }
        else
        {
            DeviceStateHandler.initInstance(this.handler.getEventSender());
            DeviceStateHandler.stopPolling(this.deviceUdn);
        }

        Bundle bundle = this.handler.createEventBundle(this.deviceUdn, ERROR.SUCCESS);
        bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
        // The event name comes from mapRendererState for the raw value. It is published before any
        // stop-reason query, so a FINISHED event can follow a STOPPED one.
        this.sendEvent(MediaAsyncActionHandler.mapRendererState(this.value), bundle);
        if (this.value.equals("STOPPED") || this.value.equals("NO_MEDIA_PRESENT"))
        {
            this.checkStopReason();
        }

    }

    public void notifyTransportStatus()
    {
        logger.debug("notifyTransportStatus", this.stateVariable + " = " + this.value);
        if (this.value.equals("ERROR_OCCURRED"))
        {
            // index advances only when a removal fails. A successful removal shifts the next
            // monitor for this device into the same position. Example: with monitors X and Y for
            // this udn, index 0 removes X, then index 0 removes Y, then index 0 finds nothing and
            // the loop ends. Without that rule, an entry that cannot be removed would be found
            // forever.
            int index = 0;
            while (true)
            {
                ActionResponseMonitor pending = this.findTransportInfo(this.deviceUdn, index);
                if (pending == null)
                {
                    break;
                }
                Object removed = this.handler.getPendingRequests().remove(pending.getRequestId());
                logger.debug("notifyTransportStatus", "stop GetTransportInfoThread ");
                if (removed == null)
                {
                    index++;
                }
            }

            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setAction("X_GetStoppedReason");
            monitor.setObjectId(this.deviceUdn);
            AvsResponse response = null;

            try
            {
                // An ErrorException is swallowed here, so response stays null and the stopped
                // event goes out without an error key.
                int requestId = MediaShareCoreApi.getStoppedReason(this.deviceUdn);
                this.handler.sendAndWait(requestId, monitor, 2500);
                response = (AvsResponse)monitor.getResponse();
            }
            catch (ErrorException e)
            {
                ;
            }

            // Built by hand rather than through createEventBundle, so BUNDLE_ENUM_ERROR is present
            // only when set just below.
            Bundle stoppedBundle = new Bundle();
            stoppedBundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            stoppedBundle.putString("BUNDLE_STRING_ID", this.deviceUdn);
            if (response != null)
            {
                logger.info("notifyTransportStatus", response + " stoppedReason[" + response.getTransportStatus() + "/" + response.getTransportDetail() + "]");
                // Only STOPPED_ERROR with detail ERR_NOT_SUPPORTED_FORMAT or
                // ERR_NOT_SUPPORTED_RESOLUTION maps to CONTENT_NOT_AVAILABLE. Any other reason
                // sends the stopped event with no error.
                if ("STOPPED_ERROR".equals(response.getTransportStatus()) && ("ERR_NOT_SUPPORTED_FORMAT".equals(response.getTransportDetail()) || "ERR_NOT_SUPPORTED_RESOLUTION".equals(response.getTransportDetail())))
                {
                    stoppedBundle.putString("BUNDLE_ENUM_ERROR", ERROR.CONTENT_NOT_AVAILABLE.name());
                }
            }

            this.sendEvent("com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED", stoppedBundle);
        }

        // A corrupt file skips the stop-reason query and always reports CONTENT_NOT_AVAILABLE on
        // the stopped event.
        if (this.value.equals("ERROR_CORRUPT_FILE"))
        {
            Bundle corruptBundle = new Bundle();
            corruptBundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            corruptBundle.putString("BUNDLE_STRING_ID", this.deviceUdn);
            corruptBundle.putString("BUNDLE_ENUM_ERROR", ERROR.CONTENT_NOT_AVAILABLE.name());
            this.sendEvent("com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED", corruptBundle);
        }

    }

    // Returns the pending request at the given position among the entries that target the device.
    public ActionResponseMonitor findTransportInfo(String udn, int index)
    {
        int position = 0;
        for (Map.Entry entry : (Set<Map.Entry>) this.handler.getPendingRequests().entrySet())
        {
            // Null entries are skipped and do not advance position.
            if (entry == null)
            {
                continue;
            }

            ActionResponseMonitor monitor = (ActionResponseMonitor)entry.getValue();
            // position counts only entries for udn. With entries [A for another device, B for
            // udn], index 0 returns B and index 1 returns null.
            if (monitor.matchesObjectId(udn))
            {
                if (position == index)
                {
                    return monitor;
                }
                position++;
            }
        }

        return null;
    }

    @Override
    public void run()
    {
        // A null variable or value does nothing, as does any variable name not listed below.
        if (this.stateVariable != null && this.value != null)
        {
            if ("TransportState".equals(this.stateVariable))
            {
                this.notifyTransportState();
            }
            else if ("TransportStatus".equals(this.stateVariable))
            {
                this.notifyTransportStatus();
            }
            else if ("CurrentTrackURI".equals(this.stateVariable))
            {
                this.notifyCurrentTrackURI();
            }
            else if ("X_360View".equals(this.stateVariable))
            {
                // 360 view changes are not forwarded
                ;
            }
            else if ("X_AspectRatio".equals(this.stateVariable))
            {
                this.notifyExtensionEvent("BUNDLE_STRING_EXTENSION_EVENT_KEY", "com.sec.android.allshare.event.EVENT_RENDERER_ASPECT_RATIO");
            }
            else if ("X_Captions".equals(this.stateVariable))
            {
                this.notifyExtensionEvent("BUNDLE_STRING_EXTENSION_EVENT_KEY", "com.sec.android.allshare.event.EVENT_RENDERER_CAPTIONS");
            }
            else if ("X_EnabledCaptions".equals(this.stateVariable))
            {
                this.notifyExtensionEvent("BUNDLE_STRING_EXTENSION_EVENT_KEY", "com.sec.android.allshare.event.EVENT_RENDERER_ENABLED_CAPTIONS");
            }
        }

    }
}
