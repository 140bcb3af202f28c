/*
 * Answers synchronous queries about whether a device supports image, audio or video playlist
 * playback. processRequest looks the device up by UDN among image viewers and replies with a
 * message carrying the matching support flag from the Device record. When the device is not found,
 * or the action is none of the three, the reply message has a null bundle.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.os.Bundle;

import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import service.action.SyncActionHandler;
import service.base.ActionContext;
import com.sec.android.allshare.iface.CVMessage;

public class PlaylistPlayerSyncActionHandler extends SyncActionHandler{

    public PlaylistPlayerSyncActionHandler(ActionContext manager) {
        super(manager);
    }

    @Override
    public void addActions() {
        // These three names are the actions processRequest tells apart; each maps to its own
        // bundle key in the reply.
        addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_IMAGE_PLAYLIST_PLAYER_SYNC");
        addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_PLAYLIST_PLAYER_SYNC");
        addActionName("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_PLAYLIST_PLAYER_SYNC");
    }

    @Override
    public CVMessage processRequest(CVMessage cvm) {
        CVMessage requestCVM = null;
        String actionID = cvm.getActionID();
        String deviceID = cvm.getBundle().getString("BUNDLE_STRING_ID");
        
        // Audio and video queries also look the device up under the image viewer type, so a device
        // not listed as an image viewer gets a null bundle for every query.
        Device deviceItem = DeviceListManagerWrapper.getInstance().getDevice(Device.TYPE_IMAGEVIEWER, deviceID);
        if (deviceItem == null) { 
            requestCVM = createMessage(actionID, null);
        } else {
            if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_PLAYLIST_PLAYER_SYNC")) {
                Bundle b = new Bundle();
                b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER", deviceItem.isSupportAudioPlayList);
                requestCVM = createMessage(actionID, b);
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_PLAYLIST_PLAYER_SYNC")) {
                Bundle b = new Bundle();
                b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER", deviceItem.isSupportVideoPlayList);
                requestCVM = createMessage(actionID, b);            
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_IMAGE_PLAYLIST_PLAYER_SYNC")) {
                Bundle b = new Bundle();
                // The image query's key names no media type, unlike the audio and video keys.
                b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER", deviceItem.isSupportImagePlayList);
                requestCVM = createMessage(actionID, b);
            } else {
                requestCVM = createMessage(actionID, null);
            }
        }
        return requestCVM;        
    }

}
