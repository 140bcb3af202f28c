/*
 * Keeps one process-wide entry point that loads the native media-sharing library, starts and stops
 * the native core, and passes a few settings and network-interface events straight through to it.
 * initialize must succeed before the core counts as started. A second call returns
 * ALLSHAREWRAPPER_ALREADY_START until terminate resets the flag. terminate also drops every
 * network-exception listener, so listeners have to be added again after each restart.
 * onNetworkExceptionNotify fans one notification out to all listeners that are registered at that
 * moment.
 */
package com.samsung.android.allshare.framework.core.mediashare.api.common;

import android.content.Context;

import com.samsung.android.allshare.framework.core.mediashare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;

import java.util.LinkedList;
import java.util.List;

public class AllShareFrameworkCoreWrapper {
    
    private static final String LOG_TAG = "AllShareFrameworkCoreWrapper";
    
    /**
     * Created lazily by getInstance; the method is synchronized, so concurrent first calls still
     * share one instance.
     */
    private static AllShareFrameworkCoreWrapper instance = null;
    
    /**
     * Set only when native initialization returns 0. terminate clears it even if native
     * termination fails, so a later initialize tries the native start again.
     */
    private boolean isAllShareFrameworkCoreStarted = false;
    
    /**
     * Static and never reset by terminate, so after one successful load later initialize calls
     * skip loadLibrary, while a failed load is retried on the next call.
     */
    private static boolean libraryLoaded = false;
    
    private List<INetworkExceptionListener> networkExceptionListeners = 
        new LinkedList<INetworkExceptionListener>();
    
    public static synchronized AllShareFrameworkCoreWrapper getInstance() {
        if (null == instance) {
            instance = new AllShareFrameworkCoreWrapper();
        }
        return instance;
    }
    
    /**
     * Returns SUCCESS once started and ALLSHAREWRAPPER_ALREADY_START while a previous start is
     * still in effect. Returns COMMON_FAIL if loading the library throws an Exception or an
     * UnsatisfiedLinkError, and otherwise the native result code as is.
     */
    public int initialize(Context context) {
        final String methodName = "initialize";
        
        int ret = ErrorCode.SUCCESS;
        
        // Already started: native code is not touched and 2 is returned, so callers can tell a
        // repeat call apart from a fresh success.
        if (false == isAllShareFrameworkCoreStarted) {
            if (false == libraryLoaded) {
                try {
                    // On Android this looks for libasf_mediashare.so in the app's native library
                    // path.
                    System.loadLibrary("asf_mediashare");
                    libraryLoaded = true;
                } catch (UnsatisfiedLinkError e) {
                    libraryLoaded = false;
                    DLog.e(LOG_TAG, methodName, "loadLibrary failure!");
                    return ErrorCode.COMMON_FAIL;
                } catch (Exception e) {
                    libraryLoaded = false;
                    DLog.e(LOG_TAG, methodName, "loadLibrary failure!", e);
                    ret = ErrorCode.COMMON_FAIL;
                    return ret;
                }
            }
            
            // The native code is returned unchanged. A nonzero value such as 5 is logged and
            // returned as 5, and the started flag stays false.
            ret = AllShareFrameworkCoreNativeAPI.initializeAllShareFrameworkCore();
            if (0 != ret) {
                DLog.e(LOG_TAG, methodName, "Initialize AllShareFrameworkCore failed!");
            } else {
                isAllShareFrameworkCoreStarted = true;
            }
        } else {
            ret = ErrorCode.ALLSHAREWRAPPER_ALREADY_START;
        }
        
        return ret;
    }
    
    public int terminate() {
        final String methodName = "terminate";
        
        // Native terminate is called whether or not initialize ever succeeded, and its code is
        // returned unchanged.
        int ret = AllShareFrameworkCoreNativeAPI.terminateAllShareFrameworkCore();
        
        if (0 != ret) {
            DLog.e(LOG_TAG, methodName, "Terminate AllShareFrameworkCore failed!");
        }
        
        isAllShareFrameworkCoreStarted = false;
        
        // Cleared after the flag reset, so a restarted core begins with no listeners.
        networkExceptionListeners.clear();
        
        return ret;
    }
    
    public boolean addNetworkExceptionListener(final INetworkExceptionListener listener) {
        return this.networkExceptionListeners.add(listener);
    }
    
    public boolean removeNetworkExceptionListener(final INetworkExceptionListener listener) {
        return this.networkExceptionListeners.remove(listener);
    }
    
    protected void onNetworkExceptionNotify(final String exceptionType, 
            final String exceptionValue, final String deviceUDN) {
        // Listeners are called in the order they were added; a listener added twice is called
        // twice.
        for (INetworkExceptionListener listener : this.networkExceptionListeners) {
            listener.onNetworkExceptionNotify(exceptionType, exceptionValue, deviceUDN);
        }
    }
    
    public void setDefaultUserAgent(final String userAgent) {
        AllShareFrameworkCoreNativeAPI.setDefaultUserAgent(userAgent);
    }
    
    public String getDefaultUserAgent() {
        return AllShareFrameworkCoreNativeAPI.getDefaultUserAgent();
    }
    
    public int setScreenStatus(final int on_off) {
        return AllShareFrameworkCoreNativeAPI.setScreenStatus(on_off);
    }
    
    public int notifyNICAdded(final String nic, final String ip, final String subnetMask) {
        return AllShareFrameworkCoreNativeAPI.notifyNICAdded(nic, ip, subnetMask);
    }
    
    public int notifyNICRemoved(final String nic) {
        return AllShareFrameworkCoreNativeAPI.notifyNICRemoved(nic);
    }
    
    public interface INetworkExceptionListener {
        public void onNetworkExceptionNotify(final String exceptionType, 
                final String exceptionValue, final String deviceUDN);
    }
    
    /**
     * SUCCESS is the same 0 that native results are compared against in initialize and terminate.
     */
    public static class ErrorCode {
        public static final int SUCCESS = 0;
        public static final int COMMON_FAIL = 1;
        public static final int ALLSHAREWRAPPER_ALREADY_START = 2;
    }
}
