/*
 * The screen-sharing device of the stand-in devices (see StandInDevices), of the device type
 * urn:samsung.com:device:ScreenSharing:1 that UpnpDevice names. It offers the service and argument
 * names that screensharing.ScreenSharingCore sends: one plain service with the two connect actions
 * named in the code (X_ConnectScreenSharingM2TV, X_ConnectScreenSharingTV2M), their arguments
 * named after the request and reply bundle keys. It answers with this device's own Wi-Fi
 * identity; no Wi-Fi Direct link is made.
 */
package stubs.devices;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ScreenSharing implements StandInDevices.Handler {
    static final String TYPE = "urn:samsung.com:service:ScreenSharingService:1";
    static final String BSSID = "02:00:00:00:00:02";
    static final String WLAN_FREQ = "2437";
    static final String LISTEN_FREQ = "2412";
    static final String TV_SOURCE_PORT = "7236";

    String connected = "";

    StandInDevices.Device device() {
        return new StandInDevices.Device("/ss", "urn:samsung.com:device:ScreenSharing:1",
                "Stand-in Screen Sharing", "<sec:X_ScreenSharing>1</sec:X_ScreenSharing>", this,
                new StandInDevices.Service("ScreenSharingService", TYPE, false, LinkedHashMap::new,
                        "X_ConnectScreenSharingM2TV(MobileWlanMacAddress,MobileP2PDeviceAddress,"
                                + "MobileBluetoothMacAddress,WFDSourcePort)TVBSSID,TVWlanFreq,TVListenFreq,TVWFDSourcePort",
                        "X_ConnectScreenSharingTV2M(MobileWlanMacAddress,MobileP2PDeviceAddress,"
                                + "MobileBluetoothMacAddress)TVBSSID,TVWlanFreq,TVListenFreq,TVWFDSourcePort"));
    }

    /** "M2TV <wlan mac> <port>" or "TV2M <wlan mac>" for the last connect, "" before any. */
    public synchronized String connected() {
        return connected;
    }

    @Override
    public synchronized Map<String, String> act(String service, String action, Map<String, String> in)
            throws StandInDevices.Fault {
        String mac = in.get("MobileWlanMacAddress").trim();
        if (mac.isEmpty()) {
            throw new StandInDevices.Fault(600, "Argument Value Invalid");
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("TVBSSID", BSSID);
        out.put("TVWlanFreq", WLAN_FREQ);
        out.put("TVListenFreq", LISTEN_FREQ);
        if (action.equals("X_ConnectScreenSharingM2TV")) {
            String port = in.get("WFDSourcePort").trim();
            if (!port.matches("\\d{1,5}")) {
                throw new StandInDevices.Fault(600, "Argument Value Invalid");
            }
            connected = "M2TV " + mac + " " + port;
            out.put("TVWFDSourcePort", port);
        } else {
            connected = "TV2M " + mac;
            out.put("TVWFDSourcePort", TV_SOURCE_PORT);
        }
        return out;
    }
}
