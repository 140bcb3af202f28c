/*
 * Stand-in for the client SDK's com.samsung.android.allshare.Device, which can't be had here: only
 * its device type and domain enums, sent by name.
 */
package com.samsung.android.allshare;

public abstract class Device {
    public enum DeviceType {
        DEVICE_PROVIDER, DEVICE_IMAGEVIEWER, DEVICE_AVPLAYER, DEVICE_TV_CONTROLLER,
        DEVICE_FILERECEIVER, DEVICE_SCREENSHARING, UNKNOWN;

        public String enumToString() {
            return name();
        }

        /** UNKNOWN for a name that is none of these. */
        public static DeviceType stringToEnum(String name) {
            for (DeviceType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public enum DeviceDomain {
        MY_DEVICE, LOCAL_NETWORK, REMOTE_NETWORK, UNKNOWN;

        public String enumToString() {
            return name();
        }
    }
}
