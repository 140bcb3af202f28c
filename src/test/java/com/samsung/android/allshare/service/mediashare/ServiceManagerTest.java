package com.samsung.android.allshare.service.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.control.ControlApi;
import service.ServiceInfo;
import stubs.devices.StandInDevices;
import upnp.mediashare.LoopbackStack;
import upnp.transport.NetworkLayer;

/** The service as a client app binds and uses it, with the stand-in devices on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    static final String BIND = "com.samsung.android.allshare.service.mediashare.SUBSCRIBE_SERVICE";
    static final String ACTION = "com.sec.android.allshare.action.";
    static final String EVENT = "com.sec.android.allshare.event.";
    /**
     * Filled on the main looper by the client Messenger's handler; request and await remove only
     * the entry they match and leave the rest for later calls.
     */
    final LinkedBlockingQueue<CVMessage> received = new LinkedBlockingQueue<>();
    ServiceController<ServiceManager> controller;
    StandInDevices devices;

    @Before
    public void create() {
        // Set before the service is created so it uses the loopback interface; destroy clears it
        // so it does not leak into other tests.
        System.setProperty("mediashare.interface", "lo");
        controller = Robolectric.buildService(ServiceManager.class).create();
    }

    @After
    public void destroy() {
        if (devices != null) {
            devices.stop();
        }
        controller.destroy();
        System.clearProperty("mediashare.interface");
    }

    @Test
    public void bindsWithEitherSubscribeActionOnlyAndTellsItsVersion() throws Exception {
        // Both subscribe actions give a binder, and any other action gets null.
        assertNotNull(controller.get().onBind(new Intent(BIND)));
        assertNull(controller.get().onBind(new Intent("com.example.OTHER_SERVICE")));
        ISubscriber subscriber = ISubscriber.Stub.asInterface(
                controller.get().onBind(new Intent("com.samsung.android.allshare.framework.SUBSCRIBE_SERVICE")));
        assertEquals(ServiceInfo.getVersion(), subscriber.getServiceVersion());
    }

    @Test
    public void networkUpFindsTheRendererWhichAnswersRequestsAndSendsItsEvents() throws Exception {
        ISubscriber subscriber = ISubscriber.Stub.asInterface(controller.get().onBind(new Intent(BIND)));
        // The class loader is set before reading so the CVMessage parcelable can be unparcelled; a
        // reply is stored under RES_MSG_KEY, an event under EVT_MSG_KEY.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            msg.getData().setClassLoader(CVMessage.class.getClassLoader());
            CVMessage message = msg.getData().getParcelable(msg.getData().containsKey("RES_MSG_KEY") ? "RES_MSG_KEY" : "EVT_MSG_KEY");
            received.add(message);
            return true;
        }));
        // Subscribed before the network comes up so the renderer's ADDED event is not missed.
        subscriber.subscribeEvent("1", message(EVENT + "EVENT_AV_PLAYER_DISCOVERY", new Bundle(), client));

        StartCommand.wifiUp();
        devices = StandInDevices.start("127.0.0.2", 0, List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())));
        Bundle added = await(EVENT + "EVENT_AV_PLAYER_DISCOVERY", devices.rendererUdn()).getBundle();
        assertEquals("ADDED", added.getString("BUNDLE_STRING_TYPE"));
        String id = added.getBundle("BUNDLE_PARCELABLE_DEVICE").getString("BUNDLE_STRING_ID");

        // a sync query and an async request, answered through the Messenger
        Bundle query = new Bundle();
        query.putString("BUNDLE_STRING_ID", id);
        // (a rescan that the interface's coming up started lists the device again once its check ends)
        awaitTrue(() -> sync(subscriber, "ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC", query).getBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO"));
        Bundle volume = new Bundle();
        volume.putString("BUNDLE_STRING_ID", id);
        volume.putInt("BUNDLE_INT_VOLUME", 25);
        assertEquals("SUCCESS", request(subscriber, client, "ACTION_AV_PLAYER_REQUEST_SET_VOLUME", volume).getString("BUNDLE_ENUM_ERROR"));
        assertEquals(25, devices.renderer().volume());

        // a device event reaches the device's subscriber; the served caption maps back to its file
        subscriber.subscribeEvent("1", message(EVENT + "EVENT_DEVICE_SUBSCRIBE", query, client));
        File folder = Files.createTempDirectory("media").toFile();
        File clip = new File(folder, "clip.mp4");
        File caption = new File(folder, "clip.srt");
        Files.write(clip.toPath(), new byte[32 * 1024]);
        Files.write(caption.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nhello\n".getBytes());
        Bundle item = new Bundle();
        item.putString("BUNDLE_STRING_FILEPATH", clip.getPath());
        item.putString("BUNDLE_STRING_ITEM_MIMETYPE", "video/mp4");
        item.putString("BUNDLE_STRING_ITEM_SUBTITLE_PATH", caption.getPath());
        Bundle play = new Bundle();
        play.putString("BUNDLE_STRING_ID", id);
        play.putBundle("BUNDLE_PARCELABLE_ITEM", item);
        // Granted before the play request, which names files on local storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Bundle played = request(subscriber, client, "ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA", play);
        assertEquals("SUCCESS", played.getString("BUNDLE_ENUM_ERROR"));
        // No UDN is given, so the first playing event is taken and its device ID compared with the
        // renderer's.
        assertEquals(id, await(EVENT + "EVENT_RENDERER_STATE_PLAYING", null).getBundle().getString("BUNDLE_STRING_ID"));
        // as a TV asks the stream server for the caption of the media it serves
        HttpURLConnection media = (HttpURLConnection) new URL(played.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0)).openConnection();
        media.setRequestMethod("HEAD");
        // The getCaptionInfo.sec request header asks for the caption, which the server names in
        // the CaptionInfo.sec response header; HEAD fetches no body.
        media.setRequestProperty("getCaptionInfo.sec", "1");
        String servedCaption = media.getHeaderField("CaptionInfo.sec");
        assertNotNull(servedCaption);
        // The service maps the served caption URI back to the local caption file it came from.
        assertEquals(caption.getPath(), subscriber.getCaptionFilePathFromURI(servedCaption));
    }

    @Test
    public void screenOffAndOnReachTheStack() throws Exception {
        controller.get().onBind(new Intent(BIND));
        StartCommand.wifiUp();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // multicastEnabled is a static of the stack's client manager; screen off clears it and
        // screen on sets it again, each once the broadcast has been handled.
        awaitTrue(() -> !NetworkLayer.clientManager.multicastEnabled);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitTrue(() -> NetworkLayer.clientManager.multicastEnabled);
    }

    @Test
    public void deviceNameChangeSetsTheUserAgent() throws Exception {
        controller.get().onBind(new Intent(BIND));
        // The name is written to Settings.Global first, since the broadcast only announces that it
        // changed.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Kitchen");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.settings.DEVICE_NAME_CHANGED"));
        awaitTrue(() -> String.valueOf(ControlApi.requestor.defaultUserAgent).contains("Kitchen"));
    }

    @Test
    public void stopsItselfOnlyAfterTheLastUnbindAndTheDelay() {
        Intent bind = new Intent(BIND);
        controller.get().onBind(bind);
        controller.get().onUnbind(bind);
        // After 2000 ms of main-looper time the service still runs, and after 3500 ms in all it
        // has stopped itself, so its delay is more than 2000 ms and at most 3500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    static CVMessage message(String id, Bundle bundle, Messenger client) {
        // Requests and subscriptions here use message type 2; the Messenger is where the service
        // sends replies and events.
        CVMessage message = new CVMessage(2, id, bundle);
        message.setMessenger(client);
        return message;
    }

    static Bundle sync(ISubscriber subscriber, String action, Bundle bundle) {
        try {
            // A sync call carries no Messenger; a RemoteException becomes an AssertionError so the
            // call can run inside a BooleanSupplier, which cannot throw checked exceptions.
            return subscriber.requestCVSync("1", message(ACTION + action, bundle, null)).getBundle();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    Bundle request(ISubscriber subscriber, Messenger client, String action, Bundle bundle) throws Exception {
        CVMessage request = message(ACTION + action, bundle, client);
        // nanoTime gives each request its own ID, which is how its reply is found among the queued
        // messages.
        request.setMsgID(System.nanoTime());
        assertTrue(subscriber.requestCVAsync("1", request));
        // Up to 900 rounds, each idling 50 ms of main-looper time and sleeping 50 ms, about 45 s
        // of real waiting before failing.
        for (int i = 0; i < 900; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A copy is scanned so the matched entry can be removed from the queue without
            // disturbing the loop; every other message stays queued.
            for (CVMessage reply : new ArrayList<>(received)) {
                // A reply is recognized by message type 3 and the same ID as the request.
                if (reply.getMsgType() == 3 && reply.getMsgID() == request.getMsgID()) {
                    received.remove(reply);
                    return reply.getBundle();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply to " + action);
    }

    /** The first event of that ID, about the device of that UDN when one is named. */
    CVMessage await(String eventId, String udn) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (CVMessage event : new ArrayList<>(received)) {
                Bundle device = event.getBundle().getBundle("BUNDLE_PARCELABLE_DEVICE");
                // The event must have message type 4; since && binds tighter than ||, a given UDN
                // also needs a device bundle whose ID starts with it.
                if (eventId.equals(event.getEventID()) && event.getMsgType() == 4
                        && (udn == null || device != null && device.getString("BUNDLE_STRING_ID").startsWith(udn))) {
                    received.remove(event);
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + eventId);
    }

    static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so an already true condition returns at
        // once; 200 rounds allow about 10 s of real sleep, and the final assertion fails on a
        // condition still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
