/*
 * Answers synchronous image viewer queries by action id. The viewer state comes from
 * MediaShareCoreApi's play state, and controller and viewer capabilities come from device lists
 * held by UPnPManager. Two helpers scan such a list linearly for the first match: one by
 * sec:deviceID among RCR controllers, the other by device id among image viewers. Each branch
 * writes its keys into a fresh reply Bundle that createMessage wraps. A device that is not found
 * gives false flags, or no keys at all in the controller branch.
 */
package app.allshare.handler;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.media.ImageViewer;
import service.base.ActionContext;
import com.sec.android.allshare.iface.CVMessage;

import dalvafen.PlayerState;
import allshare.error.UpnpDevice;
import service.action.SyncActionHandler;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

import java.util.Iterator;
import java.util.List;

public class ImageViewerSyncActionHandler extends SyncActionHandler
{

    public ImageViewerSyncActionHandler(ActionContext manager)
    {
        super(manager);
    }

    @Override
    public void addActions()
    {
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC");
        this.addActionName("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEW_CONTROLLER2_SYNC");
        this.addActionName("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_SLIDESHOWPLAYER_SYNC");
    }

    @Override
    public CVMessage processRequest(CVMessage message)
    {
        // actionId must be non-null, since equals is called on it directly below. An id that
        // matches no branch gets an empty reply.
        String actionId = message.getActionID();
        Bundle request = message.getBundle();
        String name = request.getString("BUNDLE_STRING_NAME");
        String deviceId = request.getString("BUNDLE_STRING_ID");
        Bundle reply = new Bundle();
        if (actionId.equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC"))
        {
            // The caller's name is echoed back in the reply.
            reply.putString("BUNDLE_STRING_NAME", name);
            PlayerState playerState = MediaShareCoreApi.getPlayState(deviceId);
            ImageViewer.ImageViewerState viewerState;
            // A null play state sets ERROR.BAD_RESPONSE and reports UNKNOWN. Otherwise the state
            // is converted through getImageViewerState.
            if (playerState == null)
            {
                reply.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.name());
                viewerState = ImageViewer.ImageViewerState.UNKNOWN;
            }
            else
            {
                viewerState = playerState.getImageViewerState();
            }

            reply.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", viewerState.name());
        }
        else if (actionId.equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC"))
        {
            String controllerId = request.getString("BUNDLE_STRING_DEVICE_ID");
            // The controller is searched among RCR devices by sec:deviceID (see
            // findDeviceBySecDeviceId). If none matches, the reply carries none of these keys.
            UpnpDevice controller = this.findDeviceBySecDeviceId(UPnPManager.getDeviceList(UpnpDevice.DeviceType.DEVICE_RCR), controllerId);
            if (controller != null)
            {
                // The width and height keys are filled from getSearchFlags and getDeviceFilter on
                // the matched controller.
                reply.putInt("BUNDLE_INT_TV_WIDTH_RESOLUTION", controller.getSearchFlags());
                reply.putInt("BUNDLE_INT_TV_HEIGHT_RESOLUTION", controller.getDeviceFilter());
                reply.putBoolean("BUNDLE_BOOLEAN_ZOOMABLE", controller.getCapabilities().isZoomable());
                reply.putBoolean("BUNDLE_BOOLEAN_ROTATABLE", controller.getCapabilities().isRotatable());
            }
        }
        else if (actionId.equals("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC"))
        {
            UpnpDevice viewer = this.findDeviceById(UPnPManager.getDeviceList(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER), deviceId);
            boolean supportsRedirect = false;
            if (viewer != null)
            {
                boolean capable;
                // Same rule as the AV player redirect check: the capability flag, or a non-null
                // model name containing "Windows Media Player", makes it true.
                if (!viewer.getCapabilities().supportsRedirect() && (viewer.getModelName() == null || !viewer.getModelName().contains("Windows Media Player")))
                {
                    capable = false;
                }
                else
                {
                    capable = true;
                }

                supportsRedirect = capable;
            }

            reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT", supportsRedirect);
        }
        else if (actionId.equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEW_CONTROLLER2_SYNC"))
        {
            // False unless a viewer with this id exists and its capabilities report image zoom.
            UpnpDevice viewer = this.findDeviceById(UPnPManager.getDeviceList(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER), deviceId);
            boolean supportsImageZoom = false;
            if (viewer != null)
            {
                boolean capable;
                if (viewer.getCapabilities().supportsImageZoom())
                {
                    capable = true;
                }
                else
                {
                    capable = false;
                }

                supportsImageZoom = capable;
            }

            reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_SPC_IMAGEZOOM", supportsImageZoom);
        }
        else if (actionId.equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_SLIDESHOWPLAYER_SYNC"))
        {
            // False unless a viewer with this id exists and its capabilities report slideshow
            // support.
            UpnpDevice viewer = this.findDeviceById(UPnPManager.getDeviceList(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER), deviceId);
            boolean supportsSlideshow = false;
            if (viewer != null)
            {
                boolean capable;
                if (viewer.getCapabilities().supportsSlideshow())
                {
                    capable = true;
                }
                else
                {
                    capable = false;
                }

                supportsSlideshow = capable;
            }

            reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_SPC_SLIDESHOW", supportsSlideshow);
        }

        return super.createMessage(actionId, reply);
    }

    /**
     * Returns the first device whose sec:deviceID equals id, or null when the list or id is null or
     * nothing matches.
     */
    public final UpnpDevice findDeviceBySecDeviceId(List devices, String id)
    {
        UpnpDevice found = null;
        if (devices != null && id != null)
        {
            Iterator iterator = devices.iterator();

            while (iterator.hasNext())
            {
                UpnpDevice device = (UpnpDevice)iterator.next();
                if (id.equals(device.getSecDeviceId()))
                {
                    found = device;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Returns the first device whose getDeviceId equals id. A null list, a null id or no match
     * returns null.
     */
    public final UpnpDevice findDeviceById(List devices, String id)
    {
        UpnpDevice found = null;
        if (devices != null && id != null)
        {
            Iterator iterator = devices.iterator();

            while (iterator.hasNext())
            {
                UpnpDevice device = (UpnpDevice)iterator.next();
                if (id.equals(device.getDeviceId()))
                {
                    found = device;
                    break;
                }
            }
        }

        return found;
    }
}
