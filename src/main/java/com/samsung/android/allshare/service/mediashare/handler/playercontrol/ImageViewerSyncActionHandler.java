/*
 * Answers synchronous queries about a remote image viewer and a remote controller device. The
 * viewer-state query asks MRCPWrapper for the live play state of the request's UDN, maps its code
 * to an ImageViewerState string, and adds an error entry when the query fails. The other queries
 * look a device up in a freshly fetched device list. View-controller data matches by device ID in
 * the RCR list, while redirect, image-zoom and slideshow support match by UDN in the image viewer
 * list; the device's flags are then copied into the response bundle. Every action ID, unrecognised
 * ones included, gets a response built on a non-null bundle.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.PlayerState;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;

public class ImageViewerSyncActionHandler extends SyncActionHandler {

	private static MRCPWrapper mrcpWrapper = MRCPWrapper.getInstance();
	/**
	 * Replaced with a new RequestID at each viewer-state query, before being passed to
	 * getPlayState.
	 */
	private RequestID requestID = new RequestID();

	public ImageViewerSyncActionHandler(ServiceManager mgr) {
		super(mgr);
	}

	@Override
	protected void defineHandler() {
		setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC");
		setActionID("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEW_CONTROLLER2_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_SLIDESHOWPLAYER_SYNC");
	}

	@Override
	protected void initHandler() {
	}

	@Override
	protected void finiHandler() {
	}

	public void onAVTControlResponse(int requestID, String actionName, int errorCode, AVSResponse response) {

	}

	/**
	 * Linear search that returns the first device whose deviceID equals the given ID. It returns
	 * null when the list or the ID is null, or when nothing matches.
	 */
	private Device getDeviceByID(final ArrayList<Device> devices, final String deviceID) {
		if (devices == null || deviceID == null) {
			return null;
		}
		for (Device device : devices) {
			if (deviceID.equals(device.deviceID)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Same search as getDeviceByID, but compares against the device UDN.
	 */
	private Device getDeviceByUDN(final ArrayList<Device> devices, final String udn) {
		if (devices == null || udn == null) {
			return null;
		}
		for (Device device : devices) {
			if (udn.equals(device.UDN)) {
				return device;
			}
		}
		return null;
	}

	@Override
	protected CVMessage responseSync(CVMessage cvm) {

		String actionID = cvm.getActionID();
		Bundle reqb = cvm.getBundle();

		// The name is echoed back only in the viewer-state response.
		String name = reqb.getString("BUNDLE_STRING_NAME");

		String udn = reqb.getString("BUNDLE_STRING_ID");

		Bundle b = new Bundle();
		CVMessage cvmResp = null;

		// compareTo returning 0 is plain string equality, the same test as the equals calls in the
		// later branches.
		if (actionID.compareTo("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC") == 0) {
			b.putString("BUNDLE_STRING_NAME", name);

			requestID = new RequestID();
			PlayerState state = new PlayerState();

			int res = mrcpWrapper.getPlayState(udn, state, requestID);

			// A failure reports both an UNKNOWN state and a BAD_RESPONSE error. The caller can
			// thus tell a failed query from a device reporting an unrecognised state.
			if (res != 0) {
				b.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", ImageViewer.ImageViewerState.UNKNOWN.enumToString());
				b.putString("BUNDLE_ENUM_ERROR", ERROR.BAD_RESPONSE.enumToString());
			}else{
				// Only three codes are recognised: 0 stopped, 1 buffering, 2 showing. For example,
				// code 3 falls to the default and is reported as UNKNOWN.
				switch (state.state) {
				case 0:
					b.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE",ImageViewer.ImageViewerState.STOPPED.enumToString());
					break;
				case 1:
					b.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE",ImageViewer.ImageViewerState.BUFFERING.enumToString());
					break;
				case 2:
					b.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE",ImageViewer.ImageViewerState.SHOWING.enumToString());
					break;
				default:
					b.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE",ImageViewer.ImageViewerState.UNKNOWN.enumToString());
				}
			}
			cvmResp = response(actionID, b);
		} else if (actionID.compareTo("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC") == 0) {

			// This action identifies the device by device ID rather than by the UDN used
			// elsewhere, and searches the RCR device list.
			String deviceID = reqb.getString("BUNDLE_STRING_DEVICE_ID");

			DeviceListManagerWrapper devicelistManager = DeviceListManagerWrapper.getInstance();
			ArrayList<Device> RCRList = devicelistManager.getDeviceList(Device.TYPE_RCR);

			Device deviceItem = getDeviceByID(RCRList, deviceID);
			// When no device matches, the response bundle carries no resolution, zoom or rotate
			// entries, so the caller must treat missing keys as no data.
			if (deviceItem != null) {
				b.putInt("BUNDLE_INT_TV_WIDTH_RESOLUTION", deviceItem.TVWidthResolution);
				b.putInt("BUNDLE_INT_TV_HEIGHT_RESOLUTION", deviceItem.TVHeightResolution);
				b.putBoolean("BUNDLE_BOOLEAN_ZOOMABLE", deviceItem.isZoomable);
				b.putBoolean("BUNDLE_BOOLEAN_ROTATABLE", deviceItem.isRotatable);
			}

			cvmResp = response(actionID, b);
		}

		else if (actionID.equals("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC")) {
			DeviceListManagerWrapper mgr = DeviceListManagerWrapper.getInstance();
			ArrayList<Device> devices = mgr.getDeviceList(Device.TYPE_IMAGEVIEWER);
			Device deviceItem = getDeviceByUDN(devices, udn);
			// True for a device that can play web URLs, or whose model name contains Windows Media
			// Player. False otherwise, or when the UDN is not in the image viewer list.
			boolean isSupportRedirect = false;
			if (deviceItem != null) {
				if (deviceItem.isWebURLPlayable) {
					isSupportRedirect = true;
				} else {
					if (deviceItem.modelName != null && deviceItem.modelName.contains("Windows Media Player")) {
						isSupportRedirect = true;
					}
				}
			}
			b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT", isSupportRedirect);
			cvmResp = response(actionID, b);
		}

		else if (actionID.equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEW_CONTROLLER2_SYNC")) {
			DeviceListManagerWrapper mgr = DeviceListManagerWrapper.getInstance();
			ArrayList<Device> devices = mgr.getDeviceList(Device.TYPE_IMAGEVIEWER);
			Device deviceItem = getDeviceByUDN(devices, udn);
			// False unless a matching image viewer device reports SPC image zoom.
			boolean isSupportSPCImageZoom = false;
			if (deviceItem != null) {
				if (deviceItem.isSPCImageZoomable) {
					isSupportSPCImageZoom = true;
				}
			}
			b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_SPC_IMAGEZOOM", isSupportSPCImageZoom);
			cvmResp = response(actionID, b);
		}

		else if (actionID.equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_SLIDESHOWPLAYER_SYNC")) {
			DeviceListManagerWrapper mgr = DeviceListManagerWrapper.getInstance();
			ArrayList<Device> devices = mgr.getDeviceList(Device.TYPE_IMAGEVIEWER);
			Device deviceItem = getDeviceByUDN(devices, udn);
			// False unless a matching image viewer device reports SPC slideshow support.
			boolean isSupportSPCSlideShow = false;
			if (deviceItem != null) {
				if (deviceItem.isSPCSlideShowSupport) {
					isSupportSPCSlideShow = true;
				}
			}
			b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_SPC_SLIDESHOW", isSupportSPCSlideShow);
			cvmResp = response(actionID, b);
		}       
		else {
			// An unmatched action gets the empty bundle rather than null.
			cvmResp = response(actionID, b);
		}

		return cvmResp;
	}
}
