package com.samsung.android.allshare;

/**
 * Stand-in for the vendor client SDK's Device class, which android-all lacks: only the domain and
 * type enums whose constant names the service uses in its bundles and lookups.
 */
public abstract class Device {
    public enum DeviceDomain {
        MY_DEVICE,
        LOCAL_NETWORK,
        REMOTE_NETWORK,
        UNKNOWN
    }

    public enum DeviceType {
        DEVICE_PROVIDER,
        DEVICE_IMAGEVIEWER,
        DEVICE_AVPLAYER,
        DEVICE_TV_CONTROLLER,
        DEVICE_FILERECEIVER,
        DEVICE_SCREENSHARING,
        UNKNOWN
    }
}
