package upnp.mediashare;

import static org.junit.Assert.assertEquals;

import allshare.error.ErrorCode;
import app.support.NetworkUtils;
import upnp.transport.IpInfo;
import upnp.transport.NetworkLayer;
import x1.Protocol;

/** The UPnP stack started as the service starts it, with its Wi-Fi interface on loopback. */
public final class LoopbackStack {
    public static void start() throws Exception {
        System.setProperty("mediashare.interface", "lo");
        NetworkLayer.startNetworkLayer();
        NetworkLayer.configureOnAllNetworkInterfaces(true);
        assertEquals(ErrorCode.AS_SUCCESS, UPnPManager.initializeUPnP("p2p-wlan0-0", 1, 8187, 3942, 1900, false));
        assertEquals(ErrorCode.AS_SUCCESS, UPnPManager.initializeDeviceManager());
        NetworkUtils.NetworkInfo info = NetworkUtils.getNetworkInfo("wlan0");
        assertEquals(ErrorCode.AS_SUCCESS, UPnPManager.notifyNicAdded("wlan0", info.address, info.subnetMask));
        UPnPManager.refreshNetwork(true);
    }

    public static void stop() {
        UPnPManager.terminateUPnP(1);
        NetworkLayer.stopNetworkLayer();
        System.clearProperty("mediashare.interface");
    }

    /** The port of the unicast SSDP server on the interface, where stand-in devices send NOTIFY. */
    public static int udpPort() {
        for (IpInfo server : NetworkLayer.serverManager.configs) {
            if (server.getProtocol() == Protocol.UDP && "wlan0".equals(server.getInterfaceName())) {
                return server.getRunningPort();
            }
        }
        throw new AssertionError("no unicast SSDP server on the interface");
    }
}
