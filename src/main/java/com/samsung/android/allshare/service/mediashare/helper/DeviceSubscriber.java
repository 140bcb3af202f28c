/*
 * Keeps one process-wide record of renderer device UDNs that have been sent a subscribe through
 * MRCPWrapper, so each device is subscribed at most once. Entries are dropped all at once by
 * clear() or a screen-off system event, and singly when MRCPWrapper reports the device removed.
 * After that, the next subscribe call for a dropped device sends again. All access to the set
 * synchronizes on the set itself.
 */
package com.samsung.android.allshare.service.mediashare.helper;

import android.os.Bundle;

import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceNotifyStatus;
import com.samsung.android.allshare.service.mediashare.monitor.ISystemEventListener;

import java.util.HashSet;

public class DeviceSubscriber implements MRCPWrapper.IMRCPDeviceNotifyListener, ISystemEventListener {
    private static final String mTAG = "DeviceSubscriber";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DeviceSubscriber mInstance = null;

    private HashSet<String> mSubscribedDevieSet = null;

    private MRCPWrapper mMrcpWrapper = null;

    /**
     * Building the singleton registers it for device notifications, so removal events start
     * arriving once getInstance is first called.
     */
    private DeviceSubscriber() {
        mSubscribedDevieSet = new HashSet<String>();
        mMrcpWrapper = MRCPWrapper.getInstance();
        mMrcpWrapper.addMRCPDeviceNotifyListener(this);
    }

    public static DeviceSubscriber getInstance() {
        if (mInstance == null) {
            synchronized (DeviceSubscriber.class) {
                if (mInstance == null) {
                    mInstance = new DeviceSubscriber();
                }
            }
        }

        return mInstance;
    }

    public void subscribe(String udn) {
        DLog.d(mTAG, "subscribe", "device udn: " + udn);

        if (udn == null) {
            DLog.w(mTAG, "subscribe", "device udn is null!");
            return;
        }

        if (mMrcpWrapper == null) {
            DLog.e(mTAG, "subscribe", "the instance of MRCPWrapper is null!");
            return;
        }
        // The check and add happen under one lock, so concurrent calls for the same UDN send a
        // single subscribe.
        synchronized (mSubscribedDevieSet) {
            if (!mSubscribedDevieSet.contains(udn)) {
                mSubscribedDevieSet.add(udn);

                DLog.d(mTAG, "subscribe", "send SUBSCRIBE for this device.");
                mMrcpWrapper.subscribeDMR(udn);
            }
            else {
                DLog.d(mTAG, "subscribe", "this device has been subscribed already!");
            }
        }
    }

    public void clear() {
        DLog.d(mTAG, "clear", "clear the subscribed devices");
        synchronized (mSubscribedDevieSet) {
            mSubscribedDevieSet.clear();
        }
    }

    @Override
    public void eventNotifyReceived(String event, Bundle bundle) {
        DLog.d(mTAG, "eventNotifyReceived", "receive system event: " + event);
        // Screen-off only forgets the record; no unsubscribe is sent, and later subscribe calls
        // resend.
        if ("com.sec.android.allshare.event.EVENT_SCREEN_OFF".equals(event)) {
            DLog.d(mTAG, "eventNotifyReceived", "EVENT_SCREEN_OFF, clean all subscribed devices!");
            synchronized (mSubscribedDevieSet) {
                mSubscribedDevieSet.clear();
            }
        }
    }

    @Override
    public void onDeviceNotify(int state, String deviceUDN, String deviceName) {
        DLog.d(mTAG, "onDeviceNotify", deviceName + " / " + state);
        // Removing a UDN that was never subscribed leaves the set unchanged.
        if (DeviceNotifyStatus.DEVICE_REMOVED == state) {
            DLog.d(mTAG, "onDeviceNotify", "device is removed: " + deviceUDN);
            synchronized (mSubscribedDevieSet) {
                mSubscribedDevieSet.remove(deviceUDN);
            }
        }
    }

}
