/*
 * Answers synchronous queries about a remote audio/video player, identified by the UDN in the
 * request bundle. Each valid request first copies the current AV player device list into a map
 * keyed by UDN. The capability queries (video, audio, redirect, dynamic buffering, seek-on-pause,
 * whole-home audio) read a flag from the matching device and report false when none matches. The
 * player-state query instead asks MRCPWrapper for the live state and turns its integer code into
 * an AVPlayerState string. Each answer is a fresh bundle wrapped by response() under the request's
 * own action ID.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.os.Bundle;

import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.PlayerState;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVPlayerSyncActionHandler extends SyncActionHandler {

	public AVPlayerSyncActionHandler(ServiceManager SMMgr) {
		super(SMMgr);
	}
	
	
	/**
	 * Codes that responseSync matches against PlayerState.state: 0 stopped, 1 buffering, 2
	 * playing, 3 paused. Each is defined as the previous plus one, so the sequence stays
	 * contiguous.
	 */
	private final static int AVPLAYER_STATE_STOPPED = 0;
	private final static int AVPLAYER_STATE_BUFFERING = AVPLAYER_STATE_STOPPED + 1;
	private final static int AVPLAYER_STATE_PLAYING =  AVPLAYER_STATE_BUFFERING + 1;
	private final static int AVPLAYER_STATE_PAUSED =  AVPLAYER_STATE_PLAYING + 1;
	private final static int AVPLAYER_STATE_UNKNOWN =  AVPLAYER_STATE_PAUSED + 1;

	/**
	 * One wrapper instance, obtained when the class loads and shared by every instance of this
	 * handler.
	 */
	private static MRCPWrapper mrcpWrapper = MRCPWrapper.getInstance();

	/**
	 * Marker searched for in a device's productCap string to detect dynamic buffering support.
	 */
	public static final String	DYNAMICBUFFER	= "DynamicBuffer";

	@Override
	protected void defineHandler() {
		// Each call adds one accepted action, and responseSync has a branch for each of these
		// seven. Two IDs lack the com.sec.android.allshare.action prefix, so callers must use
		// those exact strings.
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC");
		setActionID("ACTION_AV_PLAYER_IS_SUPPORT_REDIRECT_SYNC");
		setActionID("ACTION_AV_PLAYER_IS_SUPPORT_DYNAMIC_BUFFERING");
		setActionID("com.sec.android.allshare.action.ACTION_SMSC_iS_SEEKABLE_ON_PAUSE");
		setActionID("com.sec.android.allshare.action.ACTION_SMSC_IS_WHOLE_HOME_AUDIO");
	}

	@Override
	protected void initHandler() {
	}

	@Override
	protected void finiHandler() {
	}

	public void onAVTControlResponse(int id, String cmd, int error,
			AVSResponse resp) {
	}

	@Override
	protected CVMessage responseSync(CVMessage cvm) {

		// A null message, action ID or bundle gives a null return rather than a response, so
		// callers must cope with a missing reply.
		if(cvm==null){
			DLog.e(mTAG, "responseSync", "cvm is null");
			return null;
		}

		Bundle reqb = cvm.getBundle();
		String actionID = cvm.getActionID();
		if (actionID==null || (reqb == null)) {
			DLog.e(mTAG, "responseSync", "bundle/reqb id is null");
			return null;
		}

		// The device UDN; it is both the key into the device map and the target passed to
		// getPlayState.
		String udn = reqb.getString("BUNDLE_STRING_ID");

		CVMessage syncResp = null;

		Map<String, Device> map = new HashMap<String, Device>();
		DeviceListManagerWrapper AVPDeviceListMgr = DeviceListManagerWrapper.getInstance();
		List<Device> list = AVPDeviceListMgr.getDeviceList(Device.TYPE_AVPLAYER);
		// When no device list is available, every action is answered with a null bundle, including
		// the state query, which does not use the map.
		if(list==null){
			syncResp = response(actionID, null);
			return syncResp;
		}else{
			// A later entry with the same UDN overwrites an earlier one, so the map keeps the last
			// listed device per UDN.
			for (int i = 0; i < list.size(); ++i) {
				Device device = list.get(i);
				map.put(device.UDN, device);
			}
		}

		if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC")) {
			Bundle b = new Bundle();


			PlayerState state = new PlayerState();

			// A new RequestID for each call, handed to getPlayState; its value is not read
			// afterwards here.
			RequestID requestid = new RequestID();

			int res = mrcpWrapper.getPlayState(udn, state, requestid);

			// A nonzero return means the query failed; the state is then reported as UNKNOWN
			// rather than left out of the bundle.
			if (res != 0) {
				DLog.e(mTAG, "responseSync","[responseSync] mrcpWrapper.getPlayState failed!");
				b.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.UNKNOWN.enumToString());
			} else {
				// For example, state 2 becomes PLAYING, while any code outside 0 to 3 becomes
				// UNKNOWN.
				switch (state.state) {
				case AVPLAYER_STATE_STOPPED:
					b.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.STOPPED.enumToString());
					break;
				case AVPLAYER_STATE_BUFFERING:
					b.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.BUFFERING.enumToString());
					break;
				case AVPLAYER_STATE_PLAYING:
					b.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.PLAYING.enumToString());
					break;
				case AVPLAYER_STATE_PAUSED:
					b.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.PAUSED.enumToString());
					break;
				default:
					b.putString("BUNDLE_STRING_AV_PLAER_STATE", AVPlayer.AVPlayerState.UNKNOWN.enumToString());
					break;
				}
			}

			syncResp = response(actionID, b);
		}

		else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC")) {
			Bundle b = new Bundle();

			// An unknown UDN reports no video support instead of failing the request; the audio
			// branch below follows the same rule.
			Device deviceItem = map.get(udn);
			if (deviceItem == null) {
				DLog.e(mTAG, "responseSync", "cannot get device");
				b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO", false);
			} else {
				b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO", deviceItem.isSupportVideo);
			}

			syncResp = response(actionID, b);
		}

		else if (actionID.equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_SYNC")) {
			Bundle b = new Bundle();

			Device deviceItem = map.get(udn);
			if (deviceItem == null) {
				DLog.e(mTAG, "responseSync", "cannot get device");
				b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO", false);
			} else {
				b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO", deviceItem.isSupportAudio);
			}

			syncResp = response(actionID, b);
		}
		
		else if (actionID.equals("ACTION_AV_PLAYER_IS_SUPPORT_REDIRECT_SYNC")) {
			Bundle b = new Bundle();
			
			// Redirect counts as supported when the device can play web URLs, or failing that when
			// its model name contains Windows Media Player. A null model name, or an unknown UDN,
			// gives false.
			boolean isSupportRedirect = false;
			Device deviceItem = map.get(udn);
			if (deviceItem != null) {
				if(deviceItem.isWebURLPlayable) {
					isSupportRedirect = true;
				} else {
					if (deviceItem.modelName != null && deviceItem.modelName.contains("Windows Media Player")) {
						isSupportRedirect = true;
					} else {
						isSupportRedirect = false;
					}
				}
			}
			b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT", isSupportRedirect);
			syncResp = response(actionID, b);
		}
		
		else if (actionID.equals("ACTION_AV_PLAYER_IS_SUPPORT_DYNAMIC_BUFFERING")) {
			Bundle b = new Bundle();

			boolean isSupportDynamicBuffering = false;

			Device deviceItem = map.get(udn);
			if (deviceItem != null) {
				// Matching ignores case and finds the marker anywhere in the string, so a
				// productCap of "Seek,DYNAMICBUFFER" gives true. A null productCap gives false.
				if ((deviceItem.productCap != null)
						&& (deviceItem.productCap.toLowerCase().contains(DYNAMICBUFFER.toLowerCase()))) {
					isSupportDynamicBuffering = true;
				} else {
					isSupportDynamicBuffering = false;
				}
			}

			b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_DYNAMIC_BUFFERING", isSupportDynamicBuffering);

			syncResp = response(actionID, b);
		}
		else if(actionID.equals("com.sec.android.allshare.action.ACTION_SMSC_iS_SEEKABLE_ON_PAUSE")) {
			Bundle b = new Bundle();
			// Mirrors the device's isSeekOnPaused flag; an unknown UDN gives false.
			boolean isSeekableOnPause = false;
			Device deviceItem = map.get(udn);
			if(deviceItem != null) {
				if(deviceItem.isSeekOnPaused) {
					isSeekableOnPause = true;
				} else {
					isSeekableOnPause = false;
				}
			}
			
			b.putBoolean("BUNDLE_BOOLEAN_SMSC_iS_SEEKABLE_ON_PAUSE", isSeekableOnPause);
			
			syncResp = response(actionID, b);
		}
		else if(actionID.equals("com.sec.android.allshare.action.ACTION_SMSC_IS_WHOLE_HOME_AUDIO")) {
			Bundle b = new Bundle();
			// Mirrors the device's isWholeHomeAudio flag; an unknown UDN gives false.
			boolean isWholeHomeAudio = false;
			Device deviceItem = map.get(udn);
			if(deviceItem != null) {
				if(deviceItem.isWholeHomeAudio) {
					isWholeHomeAudio = true;
				} else {
					isWholeHomeAudio = false;
				}
			}
			
			b.putBoolean("BUNDLE_BOOLEAN_SMSC_IS_WHOLE_HOME_AUDIO", isWholeHomeAudio);

			syncResp = response(actionID, b);
		}
		else {
			// An action ID matching none of the branches is answered with a null bundle.
			syncResp = response(actionID, null);
		}

		return syncResp;

	}
}
