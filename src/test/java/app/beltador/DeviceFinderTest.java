package app.beltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.ipc.ActionServiceBaseTest;
import screensharing.ScreenSharingActionHandler;
import service.base.BaseAction;
import sharinglisteners.ScreensharingEventListener;
import stubs.devices.StandInDevices;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.LoopbackStack;
import upnp.mediashare.UPnPManager;

/**
 * The device finder and screen sharing as a client uses them through the ISubscriber proxy, with
 * the UPnP stack on the loopback interface and the stand-in devices at their own address
 * (127.0.0.9), so that other stand-in devices answering the same searches are told apart by UDN
 * and by address.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFinderTest {
    static final String HOST = "127.0.0.9";
    static final String FINDER = "com.sec.android.allshare.action.ACTION_DEVICE_FINDER_";
    static final String CONNECT = "com.sec.android.allshare.action.ACTION_CONNECT_SCREENSHARING_";
    /**
     * The discovery event ID the subscription asks for and awaitEvent filters on.
     */
    static final String AV_PLAYER_EVENT = "com.sec.android.allshare.event.EVENT_AV_PLAYER_DISCOVERY";

    /** The service with the two handlers as ServiceManager registers them, and its start of screen sharing. */
    public static class FinderService extends ActionServiceBaseTest.TestService {
        /**
         * The device finder handler gets the service's system event monitor.
         */
        @Override public BaseAction[] getActionHandlers() {
            return new BaseAction[]{new BeltaDorHandler(getApplicationContext(), this, systemEventMonitor),
                    new ScreenSharingActionHandler(this)};
        }

        /**
         * The screen sharing control point starts on ready and stops on stopping, so each test
         * gets a fresh one.
         */
        @Override public void onServiceReady() {
            MediaShareCoreApi.startScreensharingCP();
        }

        @Override public void onServiceStopping() {
            MediaShareCoreApi.stopScreensharingCP();
        }
    }

    ServiceController<FinderService> controller;
    ISubscriber proxy;
    /**
     * Null until startDevices runs. One test stops the devices and sets this to null, which is why
     * stop checks it.
     */
    StandInDevices devices;

    @Before
    public void start() throws Exception {
        LoopbackStack.start();
        controller = Robolectric.buildService(FinderService.class).create();
        // Binds and builds the proxy by reflection, the same way ImageViewerHandlersTest does.
        IBinder binder = controller.get().onBind(new Intent("com.samsung.android.allshare.framework.SUBSCRIBE_SERVICE"));
        Constructor<?> proxyClass = Class.forName(ISubscriber.class.getName() + "$Stub$Proxy")
                .getDeclaredConstructor(IBinder.class);
        proxyClass.setAccessible(true);
        proxy = (ISubscriber) proxyClass.newInstance(binder);
    }

    @After
    public void stop() {
        if (devices != null) {
            devices.stop();
        }
        controller.destroy();
        LoopbackStack.stop();
    }

    @Test
    public void devicesAreListedFoundByIdAndAddressAndRefreshed() throws Exception {
        Bundle renderer = startDevices("DEVICE_AVPLAYER");
        String id = renderer.getString("BUNDLE_STRING_ID");
        assertEquals(HOST, renderer.getString("BUNDLE_STRING_DEVICE_IP_ADDRESS"));
        // The screen sharing device is listed under its own type by its own UDN.
        assertNotNull(find(sync("GET_DEVICES_SYNC", "DEVICE_SCREENSHARING"), devices.screenSharingUdn()));

        // by domain: its own domain lists it, the remote network lists nothing
        String domain = renderer.getString("BUNDLE_ENUM_DEVICE_DOMAIN");
        // The device's own domain lists it, while the remote network domain lists nothing.
        assertNotNull(find(sync("GET_DEVICES_BY_DOMAIN_SYNC", "DEVICE_AVPLAYER", "BUNDLE_ENUM_DEVICE_DOMAIN", domain), id));
        assertTrue(list(sync("GET_DEVICES_BY_DOMAIN_SYNC", "DEVICE_AVPLAYER", "BUNDLE_ENUM_DEVICE_DOMAIN", "REMOTE_NETWORK")).isEmpty());
        // by interface: the one it was found on, not another
        String iface = renderer.getString("BUNDLE_STRING_BOUND_INTERFACE");
        assertNotNull(find(sync("GET_DEVICES_BY_TYPE_IFACE_SYNC", "DEVICE_AVPLAYER", "BUNDLE_STRING_BOUND_INTERFACE", iface), id));
        assertTrue(list(sync("GET_DEVICES_BY_TYPE_IFACE_SYNC", "DEVICE_AVPLAYER", "BUNDLE_STRING_BOUND_INTERFACE", "eth9")).isEmpty());

        // by ID: a part of the ID is enough; by IP address: only the exact address
        Bundle byId = sync("GET_DEVICE_BY_ID_SYNC", "DEVICE_AVPLAYER", "BUNDLE_STRING_ID", devices.rendererUdn());
        assertEquals("renderer", byId.getString("BUNDLE_STRING_NAME"));
        assertEquals(id, device(byId).getString("BUNDLE_STRING_ID"));
        Bundle byIp = sync("GET_DEVICE_BY_SOURCE_SYNC", "DEVICE_AVPLAYER", "BUNDLE_STRING_DEVICE_IP_ADDRESS", HOST);
        assertEquals(id, device(byIp).getString("BUNDLE_STRING_ID"));
        // An unknown address yields an empty device bundle rather than no bundle.
        assertTrue(device(sync("GET_DEVICE_BY_SOURCE_SYNC", "DEVICE_AVPLAYER", "BUNDLE_STRING_DEVICE_IP_ADDRESS", "127.0.0.99")).isEmpty());

        // A plain refresh, then a refresh of one type, after which the renderer must be listed
        // again.
        assertTrue(sync("REFRESH", null).getBoolean("BUNDLE_BOOLEAN_RESULT"));
        assertTrue(sync("REFRESH_TARGET", "DEVICE_AVPLAYER").getBoolean("BUNDLE_BOOLEAN_RESULT"));
        assertEquals(id, await(() -> find(sync("GET_DEVICES_SYNC", "DEVICE_AVPLAYER"), id)).getString("BUNDLE_STRING_ID"));
    }

    @Test
    public void searchTargetIsRegisteredOnceAndUnregistered() throws Exception {
        ArrayList<String> types = new ArrayList<>(List.of("DEVICE_AVPLAYER", "DEVICE_SCREENSHARING"));
        // Registering the same targets a second time returns false, as does a second unregister. A
        // null type list is refused.
        assertTrue(searchTarget("REGISTER_SEARCH_TARGET_SYNC", types));
        assertFalse(searchTarget("REGISTER_SEARCH_TARGET_SYNC", types));
        // a registered application's refresh searches for its targets
        assertTrue(sync("REFRESH", null, "BUNDLE_STRING_ID", "finder-test").getBoolean("BUNDLE_BOOLEAN_RESULT"));
        assertTrue(searchTarget("UNREGISTER_SEARCH_TARGET_SYNC", types));
        assertFalse(searchTarget("UNREGISTER_SEARCH_TARGET_SYNC", types));
        assertFalse(searchTarget("REGISTER_SEARCH_TARGET_SYNC", null));
    }

    @Test
    public void subscriberIsToldWhenTheRendererAppearsAndLeaves() throws Exception {
        LinkedBlockingQueue<Bundle> client = new LinkedBlockingQueue<>();
        // Message type 0 is used for the subscription; events come back through its Messenger.
        CVMessage subscription = new CVMessage(0, AV_PLAYER_EVENT, new Bundle());
        subscription.setMessenger(messenger(client));
        proxy.subscribeEvent("1", subscription);

        String id = startDevices("DEVICE_AVPLAYER").getString("BUNDLE_STRING_ID");
        Bundle added = awaitEvent(client, id);
        assertEquals("ADDED", added.getString("BUNDLE_STRING_TYPE"));
        assertEquals("com.sec.android.allshare.event.GLOBAL", added.getString("BUNDLE_STRING_CATEGORY"));
        assertNotNull(added.getString("BUNDLE_ENUM_ERROR"));

        devices.stop();
        devices = null;
        // Stopping the devices must bring a REMOVED event and drop the renderer from the list.
        assertEquals("REMOVED", awaitEvent(client, id).getString("BUNDLE_STRING_TYPE"));
        assertNull(find(sync("GET_DEVICES_SYNC", "DEVICE_AVPLAYER"), id));
    }

    @Test
    public void connectsAreAnsweredWithTheDevicesValuesOnce() throws Exception {
        String id = startDevices("DEVICE_SCREENSHARING").getString("BUNDLE_STRING_ID");
        LinkedBlockingQueue<Bundle> client = new LinkedBlockingQueue<>();

        Bundle m2tv = connect("MOBILE_TO_TV", id, 7250, null, client);
        assertEquals("SUCCESS", m2tv.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("02:00:00:00:00:02", m2tv.getString("BUNDLE_STRING_SCREENSHARING_TV_BSSID"));
        assertEquals("2437", m2tv.getString("BUNDLE_STRING_SCREENSHARING_TV_WLANFREQ"));
        assertEquals("2412", m2tv.getString("BUNDLE_STRING_SCREENSHARING_TV_LISTENFREQ"));
        assertEquals("7250", m2tv.getString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT"));
        assertEquals("M2TV 02:00:00:00:00:aa 7250", devices.screenSharing().connected());

        // Port 0 is sent here, yet the reply carries 7236.
        Bundle tv2m = connect("TV_TO_MOBILE", id, 0, null, client);
        assertEquals("SUCCESS", tv2m.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("02:00:00:00:00:02", tv2m.getString("BUNDLE_STRING_SCREENSHARING_TV_BSSID"));
        assertEquals("7236", tv2m.getString("BUNDLE_STRING_SCREENSHARING_TV_WFDSOURCEPORT"));
        assertEquals("TV2M 02:00:00:00:00:aa", devices.screenSharing().connected());

        // Each request's timeout task reaches its deadline now: the requests were answered, so
        // it sends nothing more.
        for (ScreensharingEventListener task : MediaShareCoreApi.screenSharingCore.eventListeners) {
            ((ScreenSharingActionHandler.ResponseTimeoutTask) task).cancel();
            ((ScreenSharingActionHandler.ResponseTimeoutTask) task).run();
        }
        // About half a second of looper idling, so that any late message from the tasks would
        // reach the queue before the check.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(client.isEmpty());
        assertTrue(MediaShareCoreApi.screenSharingCore.eventListeners.isEmpty());

        // an unknown device is refused at once; a device's fault reaches the request's timeout
        // task, which answers FAIL by the request ID
        assertEquals("INVALID_DEVICE", connect("TV_TO_MOBILE", "uuid:none+wlan0", 0, null, client).getString("BUNDLE_ENUM_ERROR"));
        // A blank Wi-Fi MAC makes the device fail, and the reply then comes from the timeout task.
        assertEquals("FAIL", connect("TV_TO_MOBILE", id, 0, " ", client).getString("BUNDLE_ENUM_ERROR"));
    }

    /** Starts the stand-in devices and returns the device bundle of the one of the type, once listed. */
    Bundle startDevices(String type) throws Exception {
        // The start schedules rescans in 500 ms, which list no device until their checks end.
        Thread.sleep(600);
        await(() -> UPnPManager.cpDiscovery.manager.pendingRescans.isEmpty() ? "" : null);
        devices = StandInDevices.start(HOST, 0, List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())));
        // Any type other than DEVICE_AVPLAYER picks the screen sharing device.
        String udn = type.equals("DEVICE_AVPLAYER") ? devices.rendererUdn() : devices.screenSharingUdn();
        return await(() -> find(sync("GET_DEVICES_SYNC", type), udn));
    }

    /** A connect request with the mobile's addresses (another Wi-Fi MAC address if given); its reply. */
    Bundle connect(String direction, String id, int port, String wlanMac, LinkedBlockingQueue<Bundle> client)
            throws Exception {
        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_ID", id);
        // A null wlanMac uses the default mobile MAC that the screen sharing asserts expect.
        request.putString("BUNDLE_STRING_SCREENSHARING_MOBILE_WLANMACADDRESS", wlanMac == null ? "02:00:00:00:00:aa" : wlanMac);
        request.putString("BUNDLE_STRING_SCREENSHARING_MOBILE_P2PDEVICEADDRESS", "02:00:00:00:00:bb");
        request.putString("BUNDLE_STRING_SCREENSHARING_MOBILE_BLUETOOTHMACADDRESS", "02:00:00:00:00:cc");
        request.putInt("BUNDLE_STRING_SCREENSHARING_MOBILE_WFDSOURCEPORT", port);
        CVMessage message = new CVMessage(2, CONNECT + direction, request);
        message.setMessenger(messenger(client));
        assertTrue(proxy.requestCVAsync("1", message));
        Bundle data = await(client::poll);
        data.setClassLoader(CVMessage.class.getClassLoader());
        CVMessage reply = data.getParcelable("RES_MSG_KEY");
        assertEquals(CONNECT + direction, reply.getActionID());
        return reply.getBundle();
    }

    /**
     * Uses the application ID "finder-test", the same ID the refresh in the registration test
     * sends.
     */
    boolean searchTarget(String action, ArrayList<String> types) throws Exception {
        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_ID", "finder-test");
        request.putStringArrayList("BUNDLE_STRINGARRAYLIST_DEVICE_TYPE_LIST", types);
        return proxy.requestCVSync("1", new CVMessage(2, FINDER + action, request)).getBundle()
                .getBoolean("BUNDLE_BOOLEAN_RESULT");
    }

    /** A sync device-finder request with the device type and key-value pairs; its reply bundle. */
    Bundle sync(String action, String type, String... keyValues) {
        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_NAME", "renderer");
        request.putString("BUNDLE_ENUM_DEVICE_TYPE", type);
        // keyValues must come in key-value pairs; an odd count runs past the array's end.
        for (int i = 0; i < keyValues.length; i += 2) {
            request.putString(keyValues[i], keyValues[i + 1]);
        }
        CVMessage reply;
        try {
            reply = proxy.requestCVSync("1", new CVMessage(2, FINDER + action, request));
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        // Sync replies must have message type 3.
        assertEquals(3, reply.getMsgType());
        reply.getBundle().setClassLoader(Bundle.class.getClassLoader());
        return reply.getBundle();
    }

    /**
     * The device list must be present even when it is empty.
     */
    static List<Bundle> list(Bundle reply) {
        ArrayList<Bundle> list = reply.getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE");
        assertNotNull(list);
        return list;
    }

    /**
     * Single-device lookups put their answer under this key.
     */
    static Bundle device(Bundle reply) {
        return reply.getParcelable("BUNDLE_PARCELABLE_DEVICE");
    }

    /** The listed device whose ID starts with the UDN, or null. */
    static Bundle find(Bundle reply, String udn) {
        for (Bundle device : list(reply)) {
            if (device.getString("BUNDLE_STRING_ID").startsWith(udn)) {
                return device;
            }
        }
        return null;
    }

    /** The next discovery event about the device, skipping those of other stand-in devices. */
    static Bundle awaitEvent(LinkedBlockingQueue<Bundle> client, String id) throws Exception {
        return await(() -> {
            // Drains the queue, and non-matching events are discarded rather than kept for later
            // calls.
            for (Bundle data = client.poll(); data != null; data = client.poll()) {
                data.setClassLoader(CVMessage.class.getClassLoader());
                CVMessage event = data.getParcelable("EVT_MSG_KEY");
                Bundle bundle = event.getBundle();
                bundle.setClassLoader(Bundle.class.getClassLoader());
                if (AV_PLAYER_EVENT.equals(event.getEventID()) && id.equals(device(bundle).getString("BUNDLE_STRING_ID"))) {
                    return bundle;
                }
            }
            return null;
        });
    }

    static Messenger messenger(LinkedBlockingQueue<Bundle> client) {
        // Each incoming message's data bundle is added to the queue.
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> client.add(msg.getData())));
    }

    /** Runs the main looper, where replies and events reach the client, until the value comes. */
    static <T> T await(Supplier<T> value) throws Exception {
        // Gives up after 3000 rounds of at least 10 ms each, so after no less than about 30
        // seconds.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came");
    }
}
