/*
 * Gives one shared access point to the native device list: it lists and fetches devices, triggers
 * rescans and registers search targets. Each native call's nonzero result is logged and returned
 * unchanged, except in getDevice, which turns a failure into null. The static onDeviceChandedEvent
 * dispatches device additions and removals. It copies the listener list under that list's lock and
 * then calls each listener outside the lock. Add, remove and copy all lock the same list object,
 * so registration can go on while an event is being dispatched.
 */
package com.samsung.android.allshare.framework.core.mediashare.api.common;

import com.samsung.android.allshare.framework.core.mediashare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;

import java.util.ArrayList;

public class DeviceListManagerWrapper {
    private static final String LOG_TAG = "DeviceListManagerWrapper";
    
    /**
     * Event type codes for onDeviceChandedEvent; only TYPE_DEVICE_ADD is compared there, and every
     * other value takes the removal path.
     */
    public static final int TYPE_DEVICE_INVLID = 0;
    public static final int TYPE_DEVICE_ADD = 1;
    public static final int TYPE_DEVICE_REMOVE = 2;
    public static final int TYPE_DEVICE_CHANGE = 3;
    
    /**
     * Guarded by its own monitor in add, remove and the snapshot in onDeviceChandedEvent.
     */
    private ArrayList<IDeviceChangeListener> deviceChangeListeners = 
        new ArrayList<IDeviceChangeListener>();
    
    private static DeviceListManagerWrapper instance = null;
    
    public static synchronized DeviceListManagerWrapper getInstance() {
        if (instance == null) {
            instance = new DeviceListManagerWrapper();
        }
        return instance;
    }
    
    /**
     * Native code fills the list created here, so the result is never null. On a nonzero code the
     * list is still returned and may be empty or partly filled; the failure only shows up in the
     * log.
     */
    public ArrayList<Device> getDeviceList(int deviceType) { 
        final String methodName = "getDeviceList";
        ArrayList<Device> deviceArray = new ArrayList<Device>();
        int returnValue = AllShareFrameworkCoreNativeAPI.getDeviceList(deviceType, deviceArray);
        if (returnValue != 0)   {
            DLog.w(LOG_TAG, methodName, 
                    "Get device list with type[" + deviceType + "] failed");
        }
        
        // Only non-empty results are logged at info level, so an empty list that follows a native
        // failure leaves just the warning above.
        if(deviceArray.size() != 0) {
            DLog.i(LOG_TAG, methodName, "The type[" 
                    + deviceType + "] device list length is " + deviceArray.size());
        }    
        
        return deviceArray;
    }
    
    /**
     * The Device is filled in by the native call. On any nonzero code it is discarded and null is
     * returned, so callers must check for null.
     */
    public Device getDevice(final int deviceType, final String deviceUDN) {
        final String methodName = "getDevice";
        Device device = new Device();
        int returnValue = AllShareFrameworkCoreNativeAPI.getDevice(deviceType, deviceUDN, device);
        if (returnValue != 0) {
            DLog.e(LOG_TAG, methodName, "Get device with type[" + deviceType 
                    + "] & UUID[" + deviceUDN + "] failed!!!");
            device = null;
        }
        return device;
    }
    
    public int rescanDevice() {
        final String methodName = "rescanDevice";
        int ret = AllShareFrameworkCoreNativeAPI.rescanDevice();
        if (ret != 0) {
            DLog.e(LOG_TAG, methodName, "Rescan device failed!!!");
        }
        return ret;
    }
    
    public int rescanDeviceByType(final int type) {
        final String methodName = "rescanDeviceByType";
        int ret = AllShareFrameworkCoreNativeAPI.rescanDeviceByType(type);
        if (ret != 0) {
            DLog.e(LOG_TAG, methodName, "Rescan device with type failed!!!");
        }
        return ret;
    }
        
    public int rescanDeviceByAppID(final String AppID) {
        final String methodName = "appID";
        int ret = AllShareFrameworkCoreNativeAPI.rescanDeviceByAppID(AppID);
        if (0 != ret) {
            DLog.e(LOG_TAG, methodName, "Rescan device with appID failed!");
        }
        return ret;
    }
    
    /**
     * The list of device types is handed to native code as is; the same appID and list shape are
     * expected by unregisterSearchTarget.
     */
    public int registerSearchTarget(final String appID, 
            final ArrayList<Integer> deviceTypes) { 
        final String methodName = "registerSearchTarget";
        int ret = AllShareFrameworkCoreNativeAPI.registerSearchTarget(appID, deviceTypes);
        if (ret != 0)   {
            DLog.e(LOG_TAG, methodName, "register applicationID with seratch target failed");
        }
        return ret;
    }
    
    public int unregisterSearchTarget(final String appID, 
            final ArrayList<Integer> deviceTypes) {
        final String MethodName = "unregisterSearchTarget";
        int ret = AllShareFrameworkCoreNativeAPI.unregisterSearchTarget(appID, deviceTypes);
        if (0 != ret)   {
            DLog.e(LOG_TAG, MethodName, "unregister applicationID with seratch target failed");
        }
        return ret;
    }   
    
    
    /**
     * Duplicates are allowed: a listener added twice receives each event twice. remove deletes
     * only its first occurrence.
     */
    public boolean addDeviceChangeListener(IDeviceChangeListener callback) {
        synchronized (deviceChangeListeners) {
            return deviceChangeListeners.add(callback);
        }
    }
    
    public boolean removeDeviceChangeListener(IDeviceChangeListener callback) {
        synchronized (deviceChangeListeners) {
            return deviceChangeListeners.remove(callback);
        }
    }
    
    // Any change type other than TYPE_DEVICE_ADD is reported as a removal
    public static void onDeviceChandedEvent(Device device, int type) {
        final String methodName = "onDeviceChandedEvent";
        
        if(device != null) {
            ArrayList<IDeviceChangeListener> registered = (getInstance()).deviceChangeListeners;
            ArrayList<IDeviceChangeListener> listeners;
            synchronized (registered) {
                // The copy lets callbacks add or remove listeners without disturbing this loop,
                // and no lock is held while listener code runs.
                listeners = new ArrayList<IDeviceChangeListener>(registered);
            }
            for (IDeviceChangeListener callback : listeners) {
                // For example, TYPE_DEVICE_CHANGE (3) or TYPE_DEVICE_INVLID (0) both lead to
                // onDeviceRemoved.
                if (type == TYPE_DEVICE_ADD) {
                    DLog.d(LOG_TAG, methodName, "receive TYPE_DEVICE_ADD : " + device);
                    // The listener receives device.type, the device's own type field, not the
                    // event type passed to this method.
                    callback.onDeviceAdded(device.type, device);
                } else  {
                    DLog.d(LOG_TAG, methodName, "receive TYPE_DEVICE_REMOVE : " + device);
                    callback.onDeviceRemoved(device.type, device);
                }
            }
        }
    }
    
    public interface IDeviceChangeListener {
        public void onDeviceAdded(int type, Device listDevice);
        
        public void onDeviceRemoved(int type, Device listDevice);
    }
}
