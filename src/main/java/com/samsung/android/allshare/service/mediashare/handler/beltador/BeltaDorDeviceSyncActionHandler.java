/*
 * Answers synchronous device-finder requests and pushes device discovery changes to subscribers.
 * responseSync reads the action ID and request Bundle. It then triggers a rescan, looks devices up
 * in the shared DeviceListManagerWrapper list (by ID, IP address, domain, type or bound
 * interface), or registers and unregisters per-app search targets, and every reply echoes the
 * request name. Device type strings become integer type IDs through getDeviceTypeID before each
 * list query. Separately, initHandler subscribes this handler to device add and remove callbacks,
 * which are turned into event Bundles and sent through the ServiceManager until finiHandler
 * unsubscribes.
 */
package com.samsung.android.allshare.service.mediashare.handler.beltador;

import android.os.Bundle;

import com.samsung.android.allshare.Device.DeviceDomain;
import com.samsung.android.allshare.Device.DeviceType;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.handler.BundleCreator;
import com.samsung.android.allshare.service.mediashare.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * BeltaDorDeviceSyncActionHandler class
 * This class handles synchronous device finder actions
 *
 */
public class BeltaDorDeviceSyncActionHandler extends SyncActionHandler
        implements DeviceListManagerWrapper.IDeviceChangeListener {
    private static final String      LOG_TAG = "BeltaDorDeviceSyncActionHandler";
    /**
     * Device list manager obtained once in the constructor. Every lookup, rescan and search-target
     * change goes through it, and it delivers the add and remove callbacks handled below.
     */
    private DeviceListManagerWrapper deviceListInstance;
	/**
	 * Same manager that is passed to the superclass, kept here only to forward device change
	 * events to subscribers.
	 */
	private ServiceManager mServiceManager = null;

	public BeltaDorDeviceSyncActionHandler(ServiceManager mgr) {
		super(mgr);
        deviceListInstance = DeviceListManagerWrapper.getInstance();
        mServiceManager = mgr;
	}

	/**
	 * Registers the nine action IDs this handler answers. Each is tested again by string in
	 * responseSync, so an ID registered here but not tested there gets a reply holding only the
	 * name.
	 */
	@Override
	protected void defineHandler() {
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REFRESH");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REFRESH_TARGET");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_ID_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_DOMAIN_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_TYPE_IFACE_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_SOURCE_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REGISTER_SEARCH_TARGET_SYNC");
		setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_UNREGISTER_SEARCH_TARGET_SYNC");
	}

    /**
     * Subscribes to device add and remove callbacks. It is paired with finiHandler, which removes
     * the same listener.
     */
    @Override
    protected void initHandler() {
        deviceListInstance.addDeviceChangeListener(this);
    }

    /**
     * Removes the listener added in initHandler, which ends event forwarding from this handler.
     */
    @Override
    protected void finiHandler() {
        deviceListInstance.removeDeviceChangeListener(this);
    }

	/**
	 * The reply Bundle always carries the request's name. Branches are tried in order and the
	 * first matching action adds its result, while an unmatched action gets a reply with the name
	 * alone. deviceType must be present for every lookup and refresh-by-type action, because
	 * getDeviceTypeID calls equals on it.
	 */
	@Override
	protected CVMessage responseSync(CVMessage cvm) {
		Bundle reqb = cvm.getBundle();
		String action = cvm.getActionID();
		String name = reqb.getString("BUNDLE_STRING_NAME");
        String deviceType = reqb.getString("BUNDLE_ENUM_DEVICE_TYPE");
		Bundle b = new Bundle();
		b.putString("BUNDLE_STRING_NAME", name);
		if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REFRESH".endsWith(cvm.getActionID())) {
			b.putBoolean("BUNDLE_BOOLEAN_RESULT", true);
			// A missing ID yields null, which makes refreshByAppID rescan all devices instead of
			// one app's.
			String appId = reqb.getString("BUNDLE_STRING_ID");
			if (refreshByAppID(appId) != ERROR.SUCCESS) {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", false);
			} else {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", true);
			}

		} else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REFRESH_TARGET".endsWith(cvm.getActionID())) {
			b.putBoolean("BUNDLE_BOOLEAN_RESULT", true);
			// Rescans only devices of the requested type; an unrecognised type string is sent as
			// Device.TYPE_UNKNOWN.
			if (refreshByType(deviceType) != ERROR.SUCCESS) {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", false);
			} else {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", true);
			}
		} else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_SYNC")) {
		    // Passes "0" as the domain; unless that equals one of the three domain strings,
		    // getDeviceList applies no domain filter, and the null interface means no interface
		    // filter.
		    ArrayList<Bundle> deviceList = getDeviceList("0", deviceType, null);
		    // When the manager has no list for the type, this stores null, not an empty list.
		    b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE", deviceList);
        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_ID_SYNC".endsWith(cvm.getActionID())) {
            String ID = reqb.getString("BUNDLE_STRING_ID");
            // Falls back to an empty Bundle when nothing matches.
            Bundle device = getDeviceByID(ID, deviceType);
            b.putParcelable("BUNDLE_PARCELABLE_DEVICE", device);

        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_TYPE_IFACE_SYNC".endsWith(cvm.getActionID())) {
            // Only devices whose boundInterfaceName equals this string are returned; a null or
            // empty value turns that filter off.
            String boundInterface = reqb.getString("BUNDLE_STRING_BOUND_INTERFACE");
            ArrayList<Bundle> deviceList = getDeviceList("0", deviceType, boundInterface);
            b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE", deviceList);
        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_SOURCE_SYNC".endsWith(cvm.getActionID())) {
            // Matched exactly against each device's IPAddr; no match yields an empty device
            // Bundle.
            String ipAddress = reqb.getString("BUNDLE_STRING_DEVICE_IP_ADDRESS");
            Bundle device = getDeviceByIPAddress(ipAddress, deviceType);
            b.putParcelable("BUNDLE_PARCELABLE_DEVICE", device);
        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_DOMAIN_SYNC".endsWith(cvm.getActionID())) {
			// Must be non-null, since getDeviceList calls equals on the domain string.
			String domain = reqb.getString("BUNDLE_ENUM_DEVICE_DOMAIN");
			ArrayList<Bundle> deviceList = getDeviceList(domain, deviceType, null);
			b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE", deviceList);
		} else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REGISTER_SEARCH_TARGET_SYNC")) {
			String appId = reqb.getString("BUNDLE_STRING_ID");
			// Each type string is converted to a type ID. A missing ID or list makes the reply
			// false without any manager call.
			ArrayList<String> targetList = reqb.getStringArrayList("BUNDLE_STRINGARRAYLIST_DEVICE_TYPE_LIST");
			if (registerSearchTarget(appId, targetList) != ERROR.SUCCESS) {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", false);
			} else {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", true);
			}
		} else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_UNREGISTER_SEARCH_TARGET_SYNC")) {
			String appId = reqb.getString("BUNDLE_STRING_ID");
			ArrayList<String> targetList = reqb.getStringArrayList("BUNDLE_STRINGARRAYLIST_DEVICE_TYPE_LIST");
			// Mirrors the register branch, with the same argument checks and the same rule that 0
			// from the manager means success.
			if (unregisterSearchTarget(appId, targetList) != ERROR.SUCCESS) {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", false);
			} else {
				b.putBoolean("BUNDLE_BOOLEAN_RESULT", true);
			}
		}

		// Replies under the action ID read before branching.
		return response(action, b);
	}

    /**
     * Returns the first device of the given type whose UDN contains ID as a substring, e.g. ID
     * "abc" matches UDN "uuid:abc-01". Before testing, it writes each visited device's UDN into
     * that device's ID field. ID must be non-null, as String.contains rejects null.
     */
    private Bundle getDeviceByID(String ID, String deviceType) {
        Device deviceItem = null;
        ArrayList<Device> deviceList = getDeviceList(deviceType);
        Bundle bundleDevice;
        if (deviceList != null) {
            for (Iterator<Device> iterator = deviceList.iterator(); iterator.hasNext();) {
                deviceItem = iterator.next();
                deviceItem.ID = deviceItem.UDN;
                if (deviceItem.ID.contains(ID)) {
                    bundleDevice = BundleCreator.createDeviceBundle(deviceItem, DeviceType.stringToEnum(deviceType));
                    return bundleDevice;
                }
            }
        }

        // Reached when the manager has no list or no device matched.
        bundleDevice = new Bundle();
        return bundleDevice;
    }

    /**
     * Linear search for the first device whose IPAddr equals ipAddress exactly. Each visited
     * device needs a non-null IPAddr, since equals is called on it.
     */
    private Bundle getDeviceByIPAddress(String ipAddress, String deviceType) {
        Device deviceItem = null;
        ArrayList<Device> deviceList = getDeviceList(deviceType);
        Bundle bundleDevice;
        if (deviceList != null) {
            for (Iterator<Device> iterator = deviceList.iterator(); iterator.hasNext();) {
                deviceItem = iterator.next();
                if (deviceItem.IPAddr.equals(ipAddress)) {
                    bundleDevice = BundleCreator.createDeviceBundle(deviceItem, DeviceType.stringToEnum(deviceType));
                    return bundleDevice;
                }
            }
        }

        bundleDevice = new Bundle();
        return bundleDevice;
    }

	/**
	 * Builds device Bundles for one type, filtered first by domain and then by bound interface.
	 * When the manager returns no list for the type, it returns null rather than an empty list.
	 */
	private ArrayList<Bundle> getDeviceList(String domain, String deviceType, String deviceIface) {
		Device deviceItem = null;
		ArrayList<Device> deviceList = getDeviceList(deviceType);
        ArrayList<Bundle> deviceBundleList = null;
		if( deviceList == null) {
            return null;
        } else{
            deviceBundleList = new ArrayList<Bundle>();
        }
        // Null is turned into an empty string so the length test below treats it as no interface
        // filter.
        if (deviceIface == null) {
            deviceIface = "";
        }

        Bundle bundleDevice;

		for (Iterator<Device> iterator = deviceList.iterator(); iterator.hasNext();) {
			deviceItem = iterator.next();
			// Domain cases are checked in order. MY_DEVICE keeps local devices and LOCAL_NETWORK
			// keeps non-local ones; any other string keeps every device; REMOTE_NETWORK drops
			// every device. The final else drops mismatches, e.g. MY_DEVICE with a non-local
			// device fails the first four tests and is skipped.
			if( domain.equals(DeviceDomain.MY_DEVICE.enumToString()) &&
					deviceItem.isLocalDevice)  {
			} else if (domain.equals(DeviceDomain.LOCAL_NETWORK.enumToString()) &&
					(deviceItem.isLocalDevice == false)) {
			} else if( (domain.equals(DeviceDomain.MY_DEVICE.enumToString()) == false) &&
					(domain.equals(DeviceDomain.LOCAL_NETWORK.enumToString()) == false) &&
					(domain.equals(DeviceDomain.REMOTE_NETWORK.enumToString()) == false)) {
				/* Unrecognized domain: devices are not filtered by domain */
			} else if (domain.equals(DeviceDomain.REMOTE_NETWORK.enumToString())) {
				/* Remote network devices are skipped */
				DLog.d(LOG_TAG, "[getDeviceList]: ",
						"The domain is " + DeviceDomain.REMOTE_NETWORK.enumToString());
				// Logs once per skipped device, so a remote-domain request over N devices writes N
				// log lines.
				continue;
			} else {
				continue;
			}

            // Exact match only. A device with a null boundInterfaceName is dropped whenever a
            // filter is set.
            if (deviceIface.length() > 0) {
                if(deviceIface.equals(deviceItem.boundInterfaceName) != true) {
                    continue;
                }
            }

            // Bundles are labelled with the requested type, not with one derived from the device.
            bundleDevice = BundleCreator.createDeviceBundle(deviceItem, DeviceType.stringToEnum(deviceType));
            deviceBundleList.add(bundleDevice);
		}

		return deviceBundleList;
	}

    /**
     * A null appID falls back to a full rescan. The manager's int result maps 0 to SUCCESS and
     * anything else to FAIL.
     */
    private ERROR refreshByAppID(String appID) {
        int result;
        if (appID != null) {
            result = deviceListInstance.rescanDeviceByAppID(appID);
        } else {
            result = deviceListInstance.rescanDevice();
        }
        return (result == 0) ? ERROR.SUCCESS:ERROR.FAIL;
    }
	/**
	 * Unrecognised type strings map to Device.TYPE_UNKNOWN and are still passed to the manager.
	 */
	private ERROR refreshByType(String deviceType) {
		int deviceTypeID = getDeviceTypeID(deviceType);

		int result = deviceListInstance.rescanDeviceByType(deviceTypeID);
		return (result == 0)? ERROR.SUCCESS:ERROR.FAIL;
	}

    /**
     * TV controller devices are never forwarded. Other types are sent only when
     * getEventStrByEventType knows their ID, so TYPE_RECEIVER devices produce no event.
     */
    @Override
    public void onDeviceAdded(int deviceType, Device device) {
        DeviceType deviceTypeStr = getDeviceTypeStr(deviceType);
        DLog.d(LOG_TAG, "onDeviceAdded", device.toString());
        if( deviceTypeStr != DeviceType.DEVICE_TV_CONTROLLER){
            Bundle deviceChangedBundle = formEventBundle(deviceTypeStr, device, "ADDED");
            // The same event name serves additions and removals; receivers tell them apart by
            // BUNDLE_STRING_TYPE, which is "ADDED" here.
            String event = getEventStrByEventType(deviceType, false);
            if( (deviceChangedBundle != null) && (event != null)) {
                notifyToServiceManager(event, deviceChangedBundle);
            }
        }

    }

    /**
     * Mirrors onDeviceAdded, with change type "REMOVED".
     */
    @Override
    public void onDeviceRemoved(int deviceType, Device device) {
        DeviceType deviceTypeStr = getDeviceTypeStr(deviceType);
        DLog.d(LOG_TAG, "onDeviceRemoved", device.toString());
        if( deviceTypeStr != DeviceType.DEVICE_TV_CONTROLLER){
            Bundle deviceChangedBundle = formEventBundle(deviceTypeStr, device, "REMOVED");
            String event = getEventStrByEventType(deviceType, false);
            // Runs after the event Bundle is built, whether or not an event name exists.
            // BundleCreator.removeDeviceBundle is therefore called for every removed device that
            // is not a TV controller, even when no event is sent.
            BundleCreator.removeDeviceBundle(device);
            if( (deviceChangedBundle != null) && (event != null)) {
                notifyToServiceManager(event, deviceChangedBundle);
            }
        }
    }

    /**
     * Wraps the device Bundle with a category, the change type and an error code that reflects
     * network state at the time of the change. The event is still built when that code is not
     * SUCCESS.
     */
    private Bundle formEventBundle(DeviceType deviceType, Device device, String chgStatus) {
        Bundle deviceBundleData = new Bundle();
        Bundle deviceChangedBundle = BundleCreator.createDeviceBundle(device, deviceType);

        deviceBundleData.putString("BUNDLE_STRING_CATEGORY",
                "com.sec.android.allshare.event.GLOBAL");
        deviceBundleData.putString("BUNDLE_STRING_TYPE", chgStatus);
        deviceBundleData.putParcelable("BUNDLE_PARCELABLE_DEVICE", deviceChangedBundle);

        // Error precedence: FAIL when there is no system event monitor, NETWORK_NOT_AVAILABLE when
        // the device's bound interface has no network, otherwise SUCCESS.
        if (ServiceManager.getSystemEventMonitor() == null) {
            deviceBundleData.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
        } else if(!ServiceManager.getSystemEventMonitor().isNetworkAvailable (device.boundInterfaceName)) {
            deviceBundleData.putString ("BUNDLE_ENUM_ERROR", ERROR.NETWORK_NOT_AVAILABLE.enumToString());
        } else {
            deviceBundleData.putString ("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
        }

        return deviceBundleData;
    }

    private void notifyToServiceManager(String event, Bundle data) {
        mServiceManager.notifyEvent2Subscriber(event, data);
    }

    /**
     * Used by all lookups: converts the type string, then asks the manager for that type's list,
     * which may be null.
     */
    private ArrayList<Device> getDeviceList(String deviceType) {
        int deviceTypeID = getDeviceTypeID(deviceType);
        return deviceListInstance.getDeviceList(deviceTypeID);
    }

    /**
     * String-to-ID table. Any unlisted string, including UNKNOWN, keeps Device.TYPE_UNKNOWN, and a
     * null string throws NullPointerException on the first equals.
     */
    private int getDeviceTypeID(String deviceType) {
        int deviceTypeID = Device.TYPE_UNKNOWN;
        if (deviceType.equals(DeviceType.DEVICE_PROVIDER.enumToString())) {
            deviceTypeID = Device.TYPE_PROVIDER;
        } else if (deviceType.equals(DeviceType.DEVICE_IMAGEVIEWER.enumToString())) {
            deviceTypeID = Device.TYPE_IMAGEVIEWER;
        } else if (deviceType.equals(DeviceType.DEVICE_AVPLAYER.enumToString())) {
            deviceTypeID = Device.TYPE_AVPLAYER;
        } else if (deviceType.equals(DeviceType.DEVICE_TV_CONTROLLER.enumToString())) {
            deviceTypeID = Device.TYPE_SMARTCONTROLLER_TV;
        } else if (deviceType.equals(DeviceType.DEVICE_FILERECEIVER.enumToString())) {
            deviceTypeID = Device.TYPE_FILERECEIVER;
        } else if (deviceType.equals(DeviceType.DEVICE_SCREENSHARING.enumToString())) {
            deviceTypeID = Device.TYPE_SCREENSHARING;
        } else if (deviceType.equals(DeviceType.UNKNOWN.enumToString())) {
			/* Unknown types keep the default ID */
		}
		return deviceTypeID;
	}

	/**
	 * Any ID not listed, including TYPE_UNKNOWN, gives DeviceType.UNKNOWN.
	 */
	private DeviceType getDeviceTypeStr(int deviceTypeID) {
		DeviceType deviceType = DeviceType.UNKNOWN;
		// This mapping is not the inverse of getDeviceTypeID. Both TYPE_RECEIVER and TYPE_PROVIDER
		// map to DEVICE_PROVIDER, but DEVICE_PROVIDER maps back only to TYPE_PROVIDER.
		if ((deviceTypeID == Device.TYPE_PROVIDER) ||
                (deviceTypeID == Device.TYPE_RECEIVER)) {
			deviceType = DeviceType.DEVICE_PROVIDER;
		} else if (deviceTypeID == Device.TYPE_IMAGEVIEWER) {
			deviceType = DeviceType.DEVICE_IMAGEVIEWER;
		} else if (deviceTypeID == Device.TYPE_AVPLAYER) {
			deviceType = DeviceType.DEVICE_AVPLAYER;
		} else if (deviceTypeID == Device.TYPE_SMARTCONTROLLER_TV) {
			deviceType = DeviceType.DEVICE_TV_CONTROLLER;
		} else if (deviceTypeID == Device.TYPE_FILERECEIVER) {
			deviceType = DeviceType.DEVICE_FILERECEIVER;
		} else if (deviceTypeID == Device.TYPE_SCREENSHARING) {
			deviceType = DeviceType.DEVICE_SCREENSHARING;
		}
		return deviceType;
	}

	/**
	 * Only the IDs listed here produce an event. TYPE_RECEIVER returns null, so a device reported
	 * with it is not forwarded, although getDeviceTypeStr maps it to DEVICE_PROVIDER.
	 */
	private String getEventStrByEventType(int deviceType, boolean isAdded) {
		String event = null;
		if( deviceType == Device.TYPE_PROVIDER) {
			event = "com.sec.android.allshare.event.EVENT_PROVIDER_DISCOVERY";
		} else if (deviceType == Device.TYPE_IMAGEVIEWER) {
			event = "com.sec.android.allshare.event.EVENT_IMAGE_VIEWER_DISCOVERY";
		} else if (deviceType == Device.TYPE_AVPLAYER) {
			event = "com.sec.android.allshare.event.EVENT_AV_PLAYER_DISCOVERY";
		} else if (deviceType == Device.TYPE_SMARTCONTROLLER_TV) {
			event = "com.sec.android.allshare.event.EVENT_SMARTCONTROL_DISCOVERY";
		} else if (deviceType == Device.TYPE_FILERECEIVER) {
			event = "com.sec.android.allshare.event.EVENT_FILERECEIVER_DISCOVERY";
		} else if (deviceType == Device.TYPE_SCREENSHARING) {
			event = "com.sec.android.allshare.event.EVENT_SCREENSHARING_DISCOVERY";
		}
		return event;
	}

	/**
	 * Public helper that joins the two parts with "+", e.g. ("u1", "wlan0") gives "u1+wlan0". A
	 * null part appears as the text "null".
	 */
	public static String generateID(String uuid, String boundInterfaceName) {
		return  uuid + "+" + boundInterfaceName;
	}

	/**
	 * Checks arguments before touching the manager: a null appId or list returns INVALID_ARGUMENT.
	 * Each type string becomes an ID in list order, duplicates included, and unrecognised strings
	 * are sent as TYPE_UNKNOWN. A null element would throw inside getDeviceTypeID.
	 */
	private ERROR registerSearchTarget(String appId, ArrayList<String> targetList) {
		ERROR error = ERROR.SUCCESS;

		if (appId == null) {
			error = ERROR.INVALID_ARGUMENT;
			return error;
		}

		if (targetList == null) {
			error = ERROR.INVALID_ARGUMENT;
			return error;
		}

		ArrayList<Integer> searchTargetList = new ArrayList<Integer>();
		for (String target : targetList) {
			int deviceType = getDeviceTypeID(target);
			searchTargetList.add(deviceType);
		}

		int result = deviceListInstance.registerSearchTarget(appId, searchTargetList);
		// Manager result 0 means SUCCESS; any other value is reported as FAIL.
		error = (result == 0)? ERROR.SUCCESS:ERROR.FAIL;
		return error;
	}

	/**
	 * Same validation and conversion as registerSearchTarget, ending in the manager's unregister
	 * call instead.
	 */
	private ERROR unregisterSearchTarget(String appId, ArrayList<String> targetList) {
		ERROR error = ERROR.SUCCESS;

		if (appId == null) {
			error = ERROR.INVALID_ARGUMENT;
			return error;
		}

		if (targetList == null) {
			error = ERROR.INVALID_ARGUMENT;
			return error;
		}

		ArrayList<Integer> searchTargetList = new ArrayList<Integer>();
		for (String target : targetList) {
			int deviceType = getDeviceTypeID(target);
			searchTargetList.add(deviceType);
		}

		int result = deviceListInstance.unregisterSearchTarget(appId, searchTargetList);
		error = (result == 0)? ERROR.SUCCESS:ERROR.FAIL;
		return error;
	}
}
