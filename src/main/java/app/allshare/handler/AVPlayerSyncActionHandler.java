/*
 * Answers synchronous AV player queries. processRequest reads the action id and device id from the
 * incoming CVMessage, looks up the AV player device through UPnPManager, and fills a fresh reply
 * Bundle. The player-state query asks MediaShareCoreApi for the play state, and every other query
 * reads the device's capabilities or descriptive fields. When the device or the state cannot be
 * found, the reply reports false or UNKNOWN instead of failing. A null action id returns null
 * rather than a message.
 */
package app.allshare.handler;

import android.os.Bundle;

import com.samsung.android.allshare.media.AVPlayer;
import com.sec.android.allshare.iface.CVMessage;

import allshare.error.UpnpDevice;
import dalvafen.PlayerState;
import app.support.Logger;
import service.action.SyncActionHandler;
import service.base.ActionContext;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

public class AVPlayerSyncActionHandler extends SyncActionHandler
{

    public static final Logger logger = Logger.create2("AVPlayerSyncActionHandler", "MEDIASHARE");

    public AVPlayerSyncActionHandler(ActionContext manager)
    {
        super(manager);
    }

    @Override
    public void addActions()
    {
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_SYNC");
        this.addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC");
        this.addActionName("ACTION_AV_PLAYER_IS_SUPPORT_REDIRECT_SYNC");
        this.addActionName("ACTION_AV_PLAYER_IS_SUPPORT_DYNAMIC_BUFFERING");
        this.addActionName("com.sec.android.allshare.action.ACTION_SMSC_iS_SEEKABLE_ON_PAUSE");
        this.addActionName("com.sec.android.allshare.action.ACTION_SMSC_IS_WHOLE_HOME_AUDIO");
    }

    @Override
    public CVMessage processRequest(CVMessage message)
    {
        String actionId = message.getActionID();
        if (actionId == null)
        {
            logger.errorAndStore("responseSync", "actionID id is null");
            return null;
        }
        else
        {
            Bundle request = message.getBundle();
            String deviceUdn = request.getString("BUNDLE_STRING_ID");
            // Looked up once for all branches, although the player-state branch does not use it.
            // It may be null when the id is unknown or missing.
            UpnpDevice device = UPnPManager.getDevice(UpnpDevice.DeviceType.DEVICE_AVPLAYER, deviceUdn);
            Bundle reply = new Bundle();
            if (actionId.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC"))
            {
                // A null play state is logged and answered as UNKNOWN, so callers always find the
                // state key.
                PlayerState playerState = MediaShareCoreApi.getPlayState(deviceUdn);
                if (playerState == null)
                {
                    logger.errorAndStore("responseSync", "[responseSync] AllShareFrameworkCoreNativeAPI.getPlayState failed!");
                    reply.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.UNKNOWN.name());
                }
                else
                {
                    reply.putString("BUNDLE_STRING_AV_PLAER_STATE", playerState.name());
                }
            }
            else if (actionId.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC"))
            {
                if (device == null)
                {
                    logger.errorAndStore("responseSync", "cannot get device");
                    reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO", false);
                }
                else
                {
                    reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO", device.getCapabilities().supportsVideo());
                }
            }
            else if (actionId.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_SYNC"))
            {
                if (device == null)
                {
                    logger.errorAndStore("responseSync", "cannot get device");
                    reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO", false);
                }
                else
                {
                    reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO", device.getCapabilities().supportsAudio());
                }
            }
            else if (actionId.equals("ACTION_AV_PLAYER_IS_SUPPORT_REDIRECT_SYNC"))
            {
                boolean supportsRedirect;
                // True when the capability flag is set, or when a non-null model name contains
                // "Windows Media Player". The model name is checked for null before contains is
                // called.
                if (device != null && (device.getCapabilities().supportsRedirect() || device.getModelName() != null && device.getModelName().contains("Windows Media Player")))
                {
                    supportsRedirect = true;
                }
                else
                {
                    supportsRedirect = false;
                }

                reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT", supportsRedirect);
            }
            else if (actionId.equals("ACTION_AV_PLAYER_IS_SUPPORT_DYNAMIC_BUFFERING"))
            {
                boolean supportsDynamicBuffering;
                // A case-insensitive substring test against the product capability string. For
                // example, "Foo,dynamicbuffer" lowercases to include "dynamicbuffer" and yields
                // true. A null device or null string yields false.
                if (device != null && device.getSecProductCap() != null && device.getSecProductCap().toLowerCase().contains("DynamicBuffer".toLowerCase()))
                {
                    supportsDynamicBuffering = true;
                }
                else
                {
                    supportsDynamicBuffering = false;
                }

                reply.putBoolean("BUNDLE_BOOLEAN_SUPPORT_DYNAMIC_BUFFERING", supportsDynamicBuffering);
            }
            else if (actionId.equals("com.sec.android.allshare.action.ACTION_SMSC_iS_SEEKABLE_ON_PAUSE"))
            {
                // The short-circuit keeps getCapabilities from being called on a null device,
                // which answers false.
                reply.putBoolean("BUNDLE_BOOLEAN_SMSC_iS_SEEKABLE_ON_PAUSE", device != null && device.getCapabilities().isSeekableOnPause());
            }
            else if (actionId.equals("com.sec.android.allshare.action.ACTION_SMSC_IS_WHOLE_HOME_AUDIO"))
            {
                reply.putBoolean("BUNDLE_BOOLEAN_SMSC_IS_WHOLE_HOME_AUDIO", device != null && device.getCapabilities().isWholeHomeAudio());
            }

            // An action id that matches no branch still gets a message, with an empty reply
            // bundle.
            return super.createMessage(actionId, reply);
        }
    }
}
