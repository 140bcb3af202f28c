/*
 * Reacts to Wi-Fi, Wi-Fi Direct and hotspot events by telling the framework core when a network
 * interface becomes usable or goes away. For an added interface it finds the first non-loopback
 * IPv4 address and derives a dotted subnet mask from its prefix length before calling the core.
 * For a removed one it tells the core and stops the device-state task for that interface. Two
 * flags track whether Wi-Fi and hotspot are on, so turning one off does not remove an interface
 * the other still uses, and a retry counter is reset by each add.
 */
package com.samsung.android.allshare.service.mediashare.monitor;

import android.os.Bundle;

import com.samsung.android.allshare.framework.core.mediashare.api.common.AllShareFrameworkCoreWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.handler.DeviceStateHandler;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class NetworkStatusListener implements ISystemEventListener{

    private static final String TAG = "NetworkStatusListener";

    /**
     * Counts retries after the first lookup, so getNetworkInfo makes at most three attempts per
     * add.
     */
    private static final int MAX_NETWORK_INFO_RETRY = 2;

    /**
     * Prefix lengths of 32 or more are rejected, so a /32 host address yields no mask.
     */
    private static final short MAX_SUBMASK_LENGTH = 32;

    /**
     * Counts failed lookups for the current add; notifyNICAdded resets it before the first
     * attempt.
     */
    private int getNetworkInfo_retrying = 0;

    private boolean mWifiEnabled = false;
    private boolean mHotspotEnabled = false;

    @Override
    public void eventNotifyReceived(String event, Bundle bundle) {
        // Events are ignored unless the bundle names a non-empty bound interface.
        if (event == null || bundle == null) {
            DLog.e(TAG, "eventNotifyReceived", "the parameter is null !");
            return;
        }

        String nic = bundle.getString("BUNDLE_STRING_BOUND_INTERFACE");
        if (nic == null) {
            DLog.d(TAG, "eventNotifyReceived", "this is not NIC related event!");
            return;
        }
        if (nic.isEmpty()) {
            DLog.d(TAG, "eventNotifyReceived", "invalid empty NIC name!");
            return;
        }

        // "com.sec.android.allshare.event.EVENT_AP_CHANGED" event notifies
        // change of linked access point.
        if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_ENABLED")
                || event.equals("com.sec.android.allshare.event.EVENT_AP_CHANGED")) {
            mWifiEnabled = true;
            notifyNICAdded(nic);
        } else if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_DISABLED")) {
            // Wi-Fi and hotspot can share an interface, so disabling one removes the interface
            // only if the other flag is clear.
            mWifiEnabled = false;
            if (!mHotspotEnabled) {
                notifyNICRemoved(nic);
            } else {
                DLog.d(TAG, "eventNotifyReceived", "Hotspot mode is enabled, so NIC needn't remove.");
            }
        } else if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED")) {
            // Wi-Fi Direct events change neither flag and always add or remove the interface;
            // events not listed here are ignored.
            notifyNICAdded(nic);
        } else if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED")) {
            notifyNICRemoved(nic);
        } else if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_AP_ENABLED")) {
            mHotspotEnabled = true;
            notifyNICAdded(nic);
        } else if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_AP_DISABLED")) {
            mHotspotEnabled = false;
            if (!mWifiEnabled) {
                notifyNICRemoved(nic);
            } else {
                DLog.d(TAG, "eventNotifyReceived", "WiFi connected, so NIC needn't remove.");
            }
        }
    }

    /**
     * Nothing is sent to the core if no IPv4 address or mask is found, and a nonzero core result
     * is only logged.
     */
    private void notifyNICAdded(String nic) {
        DLog.d(TAG, "notifyNICAdded", "NIC: " + nic);

        getNetworkInfo_retrying = 0;

        NetworkInfo ni = getNetworkInfo(nic);
        if (ni == null || ni.ip == null || ni.subnetMask == null) {
            DLog.e(TAG, "notifyNICAdded", "The network info is null !");
            return;
        }

        DLog.d(TAG, "notifyNICAdded", "ip: " + ni.ip + ", subnet mask: " + ni.subnetMask);

        int result = AllShareFrameworkCoreWrapper.getInstance().notifyNICAdded(nic, ni.ip, ni.subnetMask);
        if (result != 0) {
            DLog.e(TAG, "notifyNICAdded", "notify to core failed, return value: " + result);
        }
    }

    private void notifyNICRemoved(String nic) {
        DLog.d(TAG, "notifyNICRemoved", "NIC: " + nic);

        // The core is told first, then the device-state task for the interface is stopped if a
        // handler instance exists; a failed core call is logged afterwards and does not prevent
        // the stop.
        int result = AllShareFrameworkCoreWrapper.getInstance().notifyNICRemoved(nic);

        DeviceStateHandler deviceStateHandler = DeviceStateHandler.getInstance();
        if (deviceStateHandler != null) {
            deviceStateHandler.stopNICTask(nic);
        }

        if (result != 0) {
            DLog.e(TAG, "notifyNICRemoved", "notify to core failed, return value: " + result);
        }
    }

    private static class NetworkInfo {
        public String ip;
        public String subnetMask;

        public NetworkInfo(String inIp, String inSubNetMask) {
            ip = inIp;
            subnetMask = inSubNetMask;
        }
    }

    /**
     * Scans the system interfaces for one whose name equals nic and returns the first address that
     * is not loopback and looks like IPv4, together with its mask. If none is found or a
     * SocketException occurs, it calls itself again: the counter reaches 1 and then 2 with a retry
     * each time, then 3 exceeds the limit and null is returned.
     */
    private NetworkInfo getNetworkInfo(String nic) {
        NetworkInfo networkInfo = null;

        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();

                if (!nic.equals(intf.getName())) {
                    String log = "finding NetworkInterface " + nic + "... "
                            + intf.getName();
                    DLog.d(TAG, "getNetworkInfo", log);
                    continue;
                } else {
                    String log = "NetworkInterface found " + nic + " == "
                            + intf.getName();
                    DLog.i(TAG, "getNetworkInfo", log);
                }

                String ip = "";
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                while (enumIpAddr != null && enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        DLog.d(TAG, "getNetworkInfo", "skip InetAddress LoopbackAddress");
                        continue;
                    }

                    ip = inetAddress.getHostAddress();
                    String log = "InetAddress found " + ip + " in " + nic;
                    DLog.i(TAG, "getNetworkInfo", log);
                    // only accept IPv4 addresses without '%'
                    if (ip.isEmpty() || ip.contains(":") || ip.contains("%")) {
                        DLog.d(TAG, "getNetworkInfo",
                                "skip...this is IPv6: " + ip + " of " + ip.isEmpty() + "||" + ip.contains(":") + " ||" + ip.contains("%"));
                        continue;
                    }
                    DLog.i(TAG, "getNetworkInfo", "this is IPv4 we want: " + ip + " in " + nic);

                    // The mask may still be null here; notifyNICAdded checks it before calling the
                    // core.
                    String subnetMask = getSubnetMask(ip, intf);
                    networkInfo = new NetworkInfo(ip, subnetMask);
                    return networkInfo;
                }
            }
        } catch (SocketException ex) {
            DLog.e(TAG, "getNetworkInfo", "SocketException: " + ex);
        }

        getNetworkInfo_retrying++;

        if (getNetworkInfo_retrying > MAX_NETWORK_INFO_RETRY) {
            DLog.e(TAG, "getNetworkInfo", "FAIL to getNetworkInfo");
            networkInfo = null;
        } else {
            DLog.w(TAG, "getNetworkInfo",
                    "retry getNetworkInfo again... " + getNetworkInfo_retrying);
            networkInfo = getNetworkInfo(nic);
        }

        return networkInfo;
    }

    /**
     * Takes the prefix length of the interface address whose text equals ip and expands it into a
     * dotted mask; if no address matches, the length stays 0.
     */
    private String getSubnetMask(String ip, NetworkInterface intf) {
        if (ip == null || intf == null) {
            DLog.e(TAG, "getSubnetMask", "the parameter is null !");
            return null;
        }
        int maskLen = 0;

        List<InterfaceAddress> intfAddrs = intf.getInterfaceAddresses();
        for (InterfaceAddress intfAddr : intfAddrs) {
            InetAddress inetAddr = intfAddr.getAddress();
            if (inetAddr == null) {
                continue;
            }
            if (ip.equals(inetAddr.getHostAddress())) {
                maskLen = intfAddr.getNetworkPrefixLength();
                break;
            }
        }

        if (maskLen >= MAX_SUBMASK_LENGTH) {
            DLog.e(TAG, "getSubnetMask", "Invalid subnet mask length: " + maskLen);
            return null;
        }

        // make up 4byte mask: arithmetic shifts spread the top bit to maskLen leading ones.
        int mask = Integer.MIN_VALUE;
        // For maskLen 24 the loop shifts 23 times, turning 0x80000000 into 0xFFFFFF00, which
        // prints as 255.255.255.0.
        for (int i = maskLen - 1; i > 0; i--) {
            mask >>= 1;
        }

        // Each octet is taken from the top byte down and masked with 0xFF, so the sign bits copied
        // in by the arithmetic shift do not leak into the value.
        String subnetMask = Integer.toString(mask >> 24 & 0xFF) + "."
                + Integer.toString(mask >> 16 & 0xFF) + "."
                + Integer.toString(mask >> 8 & 0xFF) + "."
                + Integer.toString(mask & 0xFF);

        return subnetMask;
    }
}
