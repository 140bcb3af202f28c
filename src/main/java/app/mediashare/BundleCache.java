/*
 * Keeps a process-wide static map from a device key to the Bundle built from that device. It also
 * offers a static lookup that finds a container's title by its id in a list.
 */
package app.mediashare;

import android.content.Context;
import android.os.Bundle;

import allshare.error.UpnpDevice;
import app.model.ItemInfo;

import java.util.HashMap;
import java.util.List;

public abstract class BundleCache {
	public static HashMap<String, Bundle> bundleCache = new HashMap<String, Bundle>();

	public static Bundle cacheBundle(Context context, UpnpDevice device,
			UpnpDevice.DeviceType deviceType) {
		if (context == null || device == null || deviceType == null) {
			return null;
		}

		Bundle bundle = device.toBundle(deviceType);
		// The key is the device id followed by the UPnP type, so one device cached under two types
		// gets two entries, and a repeat call replaces the earlier Bundle.
		bundleCache.put(device.getDeviceId() + device.getUpnpType(), bundle);
		return bundle;
	}

	public static String findEntryValue(List list, String key) {
		if (list != null && key != null) {

			// The list must hold only ContainerInfo items, or the cast fails with
			// ClassCastException; the first item whose id equals key wins.
			for (ItemInfo.ContainerInfo item : (List<ItemInfo.ContainerInfo>) list) {
				if (item.getId().equals(key)) {
					return item.getTitle();
				}
			}
		}
		return null;
	}
}
