package upnp.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.control.ControlApi;
import app.support.CpArgument;
import app.support.NetworkUtils;
import app.upnp.CpUtils;
import app.upnp2.CpDeviceDescriptionInfo;
import stubs.devices.StandInDevices;
import subscription.SubscribeCallback;
import subscription.SubscribeInfo;
import subscription.SubscriptionFacade;
import upnp.transport.IpInfo;
import upnp.transport.NetworkLayer;

/**
 * The control point as the service starts it, on the loopback interface, against the stand-in
 * renderer at 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class UPnPManagerTest {
    StandInDevices devices;

    @After
    public void tearDown() {
        if (devices != null) {
            devices.stop();
        }
        LoopbackStack.stop();
    }

    @Test
    public void rendererIsFoundControlledEventedAndRemoved() throws Exception {
        System.setProperty("mediashare.interface", "lo");
        NetworkLayer.startNetworkLayer();
        NetworkLayer.configureOnAllNetworkInterfaces(true);
        assertEquals(ErrorCode.AS_SUCCESS, UPnPManager.initializeUPnP("p2p-wlan0-0", 1, 8187, 3942, 1900, false));
        assertEquals(ErrorCode.AS_SUCCESS, UPnPManager.initializeDeviceManager());
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        // Registered before the interface is added, so no DEVICE_ADDED from the first search is
        // missed; each event is queued as a pair {device, event} for awaitEvent.
        UPnPManager.registerDeviceDiscoveryListener((device, event) -> events.add(new Object[]{device, event}));

        // As NetworkStatusListener adds a Wi-Fi interface: its name turned into an address.
        NetworkUtils.NetworkInfo info = NetworkUtils.getNetworkInfo("wlan0");
        assertEquals("127.0.0.1", info.address);
        assertEquals(ErrorCode.AS_SUCCESS, UPnPManager.notifyNicAdded("wlan0", info.address, info.subnetMask));
        UPnPManager.refreshNetwork(true);

        devices = StandInDevices.start("127.0.0.2", 0, List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())));
        // Waits up to 30 s; events for other devices are read and dropped along the way.
        CpDeviceDescriptionInfo renderer = awaitEvent(events, ActionError.DEVICE_ADDED, devices.rendererUdn());
        assertTrue(renderer.isServiceDescriptionAvailable());
        assertEquals(3, renderer.getServiceList().size());
        // Other runs' stand-in devices answer the same searches: this one is told by its UDN.
        UpnpDevice avPlayer = listed(renderer.udn);
        assertNotNull(avPlayer);
        assertEquals(renderer.getFriendlyName(), avPlayer.name);
        assertTrue(avPlayer.getCapabilities().isSupportVideo());
        // getDevice takes the list's device id, which is the UDN followed by "+" and a suffix (see
        // listed).
        assertNotNull(UPnPManager.getDevice(UpnpDevice.DeviceType.DEVICE_AVPLAYER, avPlayer.getDeviceId()));

        // SOAP through ControlApi
        CpUtils.ControlInfo control = CpUtils.buildHostAndControlInfo(renderer, "urn:schemas-upnp-org:service:RenderingControl");
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // The SOAPACTION header carries the quoted "serviceType#GetVolume"; the callback queues
        // "status response" so the test thread can wait on it.
        ControlApi.sendAction(control.host, "SOAPACTION: \"" + control.serviceType + "#GetVolume\"", control.controlUri,
                CpUtils.buildSoapRequest("GetVolume", control.serviceType,
                        List.of(new CpArgument("InstanceID", "0"), new CpArgument("Channel", "Master"))), null,
                (session, status, response, cookie) -> replies.add(status + " " + response), null);
        // poll gives null after 20 s, so a lost reply fails at assertNotNull instead of hanging
        // the test.
        String reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertTrue(reply, reply.startsWith("200 ") && reply.contains(
                "<CurrentVolume>" + devices.renderer().volume() + "</CurrentVolume>"));

        // GENA: the initial NOTIFY of a subscription reaches the callback
        BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
        String eventUrl = null;
        // If no service type contains AVTransport, eventUrl stays null; if several do, the last
        // one wins.
        for (app.upnp2.ServiceDescription service : renderer.getServiceList()) {
            if (service.getServiceType().contains("AVTransport")) {
                eventUrl = uri.UriParser.toAbsoluteUrl(service.getEventSubUrl(), renderer.getUrlBase(),
                        renderer.getIp(), renderer.getPort(), renderer.getLocationUrl());
            }
        }
        String deliveryUrl = null;
        // The delivery URL must be the TCP server on the address the renderer was detected
        // through, since that is where its NOTIFY has to arrive.
        for (Object server : NetworkLayer.getConfiguredTcpPorts()) {
            IpInfo tcp = (IpInfo) server;
            if (tcp.getIpAddress().equals(renderer.getDetectedInterfaceIp())) {
                deliveryUrl = "http://" + tcp.getIpAddress() + ":" + tcp.getRunningPort();
            }
        }
        SubscriptionFacade.subscribe(renderer.getUdnWithInterface(), "HOST:" + renderer.getIp() + ":" + renderer.getPort(),
                null, deliveryUrl, eventUrl, new SubscribeCallback() {
            @Override
            public void onSubscribeResult(SubscribeInfo info, ErrorCode errorCode, String message) {
            }

            @Override
            public void onEventReceived(String eventBody) {
                notifications.add(eventBody);
            }
        });
        String notification = notifications.poll(20, TimeUnit.SECONDS);
        assertNotNull(notification);
        assertTrue(notification, notification.contains("LastChange"));

        // byebye removes it
        devices.stop();
        devices = null;
        awaitEvent(events, ActionError.DEVICE_REMOVED, renderer.udn);
        assertNull(listed(renderer.udn));
    }

    /**
     * Matches on the UDN plus "+", so a different UDN that merely begins with the same text is not
     * taken; gives null when none matches.
     */
    static UpnpDevice listed(String udn) {
        for (Object device : UPnPManager.getDeviceList(UpnpDevice.DeviceType.DEVICE_AVPLAYER)) {
            if (((UpnpDevice) device).getDeviceId().startsWith(udn + "+")) {
                return (UpnpDevice) device;
            }
        }
        return null;
    }

    /**
     * The 30 s limit covers the whole wait, not each poll: each poll waits only the time left.
     * Events that don't match are consumed and lost. For example, an ADDED for another run's
     * device is drained while waiting for this renderer.
     */
    static CpDeviceDescriptionInfo awaitEvent(BlockingQueue<Object[]> events, ActionError kind, String udn)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object[] event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (event != null && event[1] == kind && ((CpDeviceDescriptionInfo) event[0]).udn.equals(udn)) {
                return (CpDeviceDescriptionInfo) event[0];
            }
        }
        throw new AssertionError("no " + kind + " for " + udn);
    }
}
