/*
 * Turns a download request into queued download items. responseSync reads the server device name
 * and a list of per-item bundles, and converts each bundle into an audio, image or video item
 * according to its type string. It then hands the whole list to the download manager and returns
 * the manager's boolean result under BUNDLE_BOOLEAN_RESULT. defineHandler registers the one action
 * this handler answers.
 */
package com.samsung.android.allshare.service.mediashare.handler.download;

import android.os.Bundle;

import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.extension.impl.SimpleAudioItem;
import com.samsung.android.allshare.extension.impl.SimpleImageItem;
import com.samsung.android.allshare.extension.impl.SimpleVideoItem;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;

public class DownloadSyncActionHandler extends SyncActionHandler{

	public DownloadSyncActionHandler(ServiceManager smMgr) {
		super(smMgr);
	}

	@Override
	protected void defineHandler() {
		setActionID("com.sec.android.allshare.action.ACTION_DOWNLOAD_REQUEST");
	}

	@Override
	protected void initHandler() {
		
	}

	@Override
	protected void finiHandler() {
		
	}

	@Override
	protected CVMessage responseSync(CVMessage cvm) {
		String actionID = cvm.getActionID();
		Bundle bundle = cvm.getBundle();
		CVMessage respCVM = null;

		if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_DOWNLOAD_REQUEST")) {
			Bundle b = new Bundle();
			String serverName = bundle.getString("BUNDLE_STRING_DEVICE_NAME");
			ArrayList<Bundle> bundleList = bundle.getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI");

			ArrayList<Item> itemList = new ArrayList<Item>();
			// A bundle whose type is null, or outside audio, image and video, adds no item. The
			// list passed on can therefore be shorter than the request's list, or empty.
			for (Bundle item : bundleList) {
				Item.MediaType type = getItemType(item);
				if (type == null) {
					continue;
				}
				
				switch (type){
				case ITEM_AUDIO:
					itemList.add(new SimpleAudioItem(item));
					break;
				case ITEM_IMAGE:
					itemList.add(new SimpleImageItem(item));
					break;
				case ITEM_VIDEO:
					itemList.add(new SimpleVideoItem(item));
					break;
				default:
				}
			}
			// serverName is passed exactly as read; it is null if the request bundle had no device
			// name entry.
			boolean result = ServiceManager.getDownlaodManager().addDownloadList(serverName, itemList);
			b.putBoolean("BUNDLE_BOOLEAN_RESULT", result);
			respCVM = response(actionID, b);
			
		} else {
			// Any other action ID is answered with a null bundle instead of a result flag.
			respCVM = response(actionID, null);
		}

		return respCVM;
	}
	
	/**
	 * A null bundle or a missing type string yields ITEM_UNKNOWN, which responseSync drops through
	 * its default case; otherwise the string goes through MediaType.stringToEnum.
	 */
	Item.MediaType getItemType(Bundle b) {
		Item.MediaType type = Item.MediaType.ITEM_UNKNOWN;
		if (b != null) {
			String typeStr = b.getString("BUNDLE_STRING_ITEM_TYPE");
			if (typeStr != null) {
				type = Item.MediaType.stringToEnum(typeStr);
			}
		}
		return type;
	}
}
