package com.samsung.android.allshare.service.mediashare.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.samsung.android.allshare.framework.core.mediashare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.framework.core.mediashare.api.common.AllShareFrameworkCoreWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MSCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.ProfileID;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.Metadata;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.PlayerState;
import com.samsung.android.allshare.service.mediashare.handler.playercontrol.PlaylistPlayerAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.playercontrol.PlaylistPlayerSyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.playercontrol.SlideShowPlayerAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.server.ProviderAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.server.ReceiverAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.upnpdevice.KiesAsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.ipc.ActionServiceBaseTest;
import app.support.NetworkUtils;
import service.base.BaseAction;
import stubs.devices.StandInDevices;
import upnp.mediashare.UPnPManager;
import upnp.transport.IpInfo;
import upnp.transport.NetworkLayer;
import x1.Protocol;

/**
 * The older handlers as the service registers them, answering a client through the ISubscriber
 * proxy, over the native core's stand-in, with the stand-in renderer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderHandlersTest {
    /**
     * Prefix of every action ID; async and sync append the action name to it.
     */
    static final String ACTION = "com.sec.android.allshare.action.";

    /** The service with the older handlers, the UPnP stack and the renderer control point started. */
    public static class TestService extends ActionServiceBaseTest.TestService {
        @Override public void initActionHandlers() {
            try {
                NetworkLayer.startNetworkLayer();
                NetworkLayer.configureOnAllNetworkInterfaces(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Each start step must return 0 or the service's creation fails, so every test begins
            // with the core initialised, wlan0 announced as a NIC and both control points running.
            assertEquals(0, AllShareFrameworkCoreNativeAPI.initializeAllShareFrameworkCore());
            NetworkUtils.NetworkInfo info = NetworkUtils.getNetworkInfo("wlan0");
            assertEquals(0, AllShareFrameworkCoreWrapper.getInstance().notifyNICAdded("wlan0", info.address, info.subnetMask));
            assertEquals(0, AllShareFrameworkCoreWrapper.getInstance().setScreenStatus(1));
            assertEquals(0, MRCPWrapper.getInstance().startMRCP(null));
            assertEquals(0, MSCPWrapper.getInstance().startMscp(new ProfileID()));
        }

        @Override public BaseAction[] getActionHandlers() {
            return new BaseAction[]{
                    new PlaylistPlayerAsyncActionHandler(this),
                    new PlaylistPlayerSyncActionHandler(this),
                    new SlideShowPlayerAsyncActionHandler(getApplicationContext(), this),
                    new KiesAsyncActionHandler(this),
                    new ProviderAsyncActionHandler(this),
                    new ReceiverAsyncActionHandler(this),
            };
        }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    ServiceController<TestService> controller;
    ISubscriber proxy;
    StandInDevices devices;
    Path media;
    HttpServer origin;
    /**
     * A CopyOnWriteArrayList lets device() iterate while the listener keeps adding to it.
     */
    final List<Device> found = new CopyOnWriteArrayList<>();
    /**
     * Removals are ignored; device() checks the core's own list, so an entry in found only shows
     * the device was reported once.
     */
    final DeviceListManagerWrapper.IDeviceChangeListener added = new DeviceListManagerWrapper.IDeviceChangeListener() {
        @Override public void onDeviceAdded(int type, Device device) {
            found.add(device);
        }

        @Override public void onDeviceRemoved(int type, Device device) {
        }
    };

    @Before
    public void start() throws Exception {
        // Set before the service is created and cleared in stop(), so it holds for the service's
        // whole life.
        System.setProperty("mediashare.interface", "lo");
        controller = Robolectric.buildService(TestService.class).create();
        IBinder binder = controller.get().onBind(new Intent("com.samsung.android.allshare.framework.SUBSCRIBE_SERVICE"));
        // The generated Proxy is built by reflection because Stub.asInterface would return the
        // local stub in the same process; through the proxy every call is parcelled as it would be
        // across processes.
        Constructor<?> proxyClass = Class.forName(ISubscriber.class.getName() + "$Stub$Proxy")
                .getDeclaredConstructor(IBinder.class);
        proxyClass.setAccessible(true);
        proxy = (ISubscriber) proxyClass.newInstance(binder);
        // Added before the devices start so their first announcements reach found.
        DeviceListManagerWrapper.getInstance().addDeviceChangeListener(added);
        // MRCP's start schedules a rescan, which drops the renderers it lists until its check ends
        Thread.sleep(600);
        await(() -> upnp.mediashare.UPnPManager.cpDiscovery.manager.pendingRescans.isEmpty() ? "" : null);
        media = folder.newFolder("server").toPath();
        devices = StandInDevices.start("127.0.0.2", 0, List.of(new InetSocketAddress("127.0.0.1", udpPort())), media);
    }

    @After
    public void stop() {
        // origin exists only in tests that serve web content.
        if (origin != null) {
            origin.stop(0);
        }
        devices.stop();
        // Control points stop before the service is destroyed and the core terminated, and the
        // network layer goes last.
        MRCPWrapper.getInstance().stopMRCP();
        MSCPWrapper.getInstance().stopMscp(new ProfileID());
        controller.destroy();
        DeviceListManagerWrapper.getInstance().removeDeviceChangeListener(added);
        AllShareFrameworkCoreNativeAPI.terminateAllShareFrameworkCore();
        NetworkLayer.stopNetworkLayer();
        System.clearProperty("mediashare.interface");
    }

    @Test
    public void playlistOfWebUrisIsPlayedPausedResumedAdvancedOnStoppedAndStopped() throws Exception {
        // Returns only once the renderer is listed and answers a play-state query, so the control
        // calls below reach a device.
        String udn = device(Device.TYPE_IMAGEVIEWER, devices.rendererUdn());
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with the same 4-byte JPEG body, so any item name can be played and
        // fetched.
        origin.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        origin.start();
        String web = "http://127.0.0.1:" + origin.getAddress().getPort() + "/";
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Each evented argument is recorded as "udn name=value" so reported() can match one exact
        // string.
        MRCPWrapper.IMRCPEventNotifyListener listener = (dmr, arguments) -> {
            for (DeviceActionArgument argument : arguments) {
                events.add(dmr + " " + argument.actionName + "=" + argument.actionValue);
            }
        };
        MRCPWrapper.getInstance().addMRCPEventNotifyListener(listener);
        // the TV shows something else first, and it is stopped
        assertEquals(0, MRCPWrapper.getInstance().subscribeDMR(udn));
        // A web URL is played directly first, so the playlist later starts on a renderer that was
        // playing something else and was stopped.
        assertEquals(0, MRCPWrapper.getInstance().playWebContent(udn, web + "zero.jpg",
                new Metadata(), 0,
                new RequestID(), null));
        await(() -> fetched(web + "zero.jpg"));
        await(() -> reported(events, udn, "TransportState=PLAYING"));
        assertEquals(0, MRCPWrapper.getInstance().stop(udn, new RequestID()));
        await(() -> reported(events, udn, "TransportState=STOPPED"));

        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_ID", device(Device.TYPE_IMAGEVIEWER, devices.rendererUdn()));
        request.putString("BUNDLE_STRING_MIME_TYPE", "image/jpeg");
        ArrayList<Bundle> items = new ArrayList<>();
        for (String name : new String[]{"one.jpg", "two.jpg"}) {
            Bundle item = new Bundle();
            // Each item is a content URI whose URI query parameter carries the encoded web
            // address; the reply's server URI list shows that address being played.
            item.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse("content://playlist/" + name + "?URI=" + Uri.encode(web + name)));
            items.add(item);
        }
        request.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI", items);
        Bundle played = async("ACTION_PLAYLIST_PLAYER_PLAY", request);
        assertEquals("SUCCESS", played.getString("BUNDLE_ENUM_ERROR"));
        // Only the first item is sent at play; the second is expected after the renderer stops on
        // its own.
        assertEquals(List.of(web + "one.jpg"), played.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST"));
        await(() -> fetched(web + "one.jpg"));
        await(() -> "PLAYING".equals(devices.renderer().transportState()) ? "" : null);

        assertEquals("SUCCESS", async("ACTION_PLAYLIST_PLAYER_PAUSE", request).getString("BUNDLE_ENUM_ERROR"));
        await(() -> "PAUSED_PLAYBACK".equals(devices.renderer().transportState()) ? "" : null);
        assertEquals("SUCCESS", async("ACTION_PLAYLIST_PLAYER_RESUME", request).getString("BUNDLE_ENUM_ERROR"));
        await(() -> "PLAYING".equals(devices.renderer().transportState()) ? "" : null);

        // stopped on the TV: the next item follows
        assertEquals(0, MRCPWrapper.getInstance().stop(udn, new RequestID()));
        // reported() drops the events it reads, so this waits for a STOPPED that comes after the
        // earlier one.
        await(() -> reported(events, udn, "TransportState=STOPPED"));
        // The handler answers the renderer's stop by having it fetch and play two.jpg.
        await(() -> fetched(web + "two.jpg"));
        await(() -> (web + "two.jpg").equals(devices.renderer().currentUri())
                && "PLAYING".equals(devices.renderer().transportState()) ? "" : null);

        // a new play while the TV plays stays on the chosen item
        assertEquals("SUCCESS", async("ACTION_PLAYLIST_PLAYER_PLAY", request).getString("BUNDLE_ENUM_ERROR"));
        await(() -> (web + "one.jpg").equals(devices.renderer().currentUri())
                && "PLAYING".equals(devices.renderer().transportState()) ? "" : null);
        // Three seconds pass to show the new play holds: after them the renderer's URI must still
        // be one.jpg.
        Thread.sleep(3000);
        assertEquals(web + "one.jpg", devices.renderer().currentUri());

        assertEquals("SUCCESS", async("ACTION_PLAYLIST_PLAYER_STOP", request).getString("BUNDLE_ENUM_ERROR"));
        await(() -> "STOPPED".equals(devices.renderer().transportState()) ? "" : null);
        MRCPWrapper.getInstance().removeMRCPEventNotifyListener(listener);
    }

    @Test
    public void playlistCapabilitiesAreTheDevicesAndAnUnknownDeviceGetsNone() throws Exception {
        // the stand-in TV's protocol info names image and video playlists, not audio ones
        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_ID", device(Device.TYPE_IMAGEVIEWER, devices.rendererUdn()));
        assertTrue(sync("ACTION_AV_PLAYER_IS_SUPPORT_IMAGE_PLAYLIST_PLAYER_SYNC", request)
                .getBundle().getBoolean("BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER"));
        // The default of true means this passes only when the key is present and false, not when
        // it is missing.
        assertFalse(sync("ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_PLAYLIST_PLAYER_SYNC", request)
                .getBundle().getBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER", true));
        assertTrue(sync("ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_PLAYLIST_PLAYER_SYNC", request)
                .getBundle().getBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER"));

        request.putString("BUNDLE_STRING_ID", "uuid:no-such-device");
        // An unknown ID gets a reply of message type 3 with an empty bundle instead of a false
        // answer.
        CVMessage unknown = sync("ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_PLAYLIST_PLAYER_SYNC", request);
        assertEquals(3, unknown.getMsgType());
        assertTrue(unknown.getBundle().isEmpty());
    }

    @Test
    public void slideshowAndKiesCommandsFailAsTheCoreCannotSendThem() throws Exception {
        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_ID", device(Device.TYPE_IMAGEVIEWER, devices.rendererUdn()));
        // Replies echo the request's fields even on failure: the interval of 5 and later the
        // command name come back beside FAIL.
        request.putInt("BUNDLE_INT_SLIDESHOW_INTERVAL", 5);
        Bundle slideshow = async("ACTION_SLIDESHOW_PLAYER_START", request);
        assertEquals("FAIL", slideshow.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(5, slideshow.getInt("BUNDLE_INT_SLIDESHOW_INTERVAL"));

        // The Kies command goes to the screen-sharing device, which device() accepts without the
        // play-state check.
        request.putString("BUNDLE_STRING_ID", device(Device.TYPE_SCREENSHARING, devices.screenSharingUdn()));
        request.putString("BUNDLE_STRING_KIES_DEVICE_COMMANDNAME", "GET");
        Bundle kies = async("ACTION_KIES_DEVICE_OPTIONAL_COMMAND", request);
        assertEquals("FAIL", kies.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("GET", kies.getString("BUNDLE_STRING_KIES_DEVICE_COMMANDNAME"));

        request.putString("BUNDLE_STRING_ID", "uuid:no-such-device");
        // The unknown ID matches neither known UDN prefix, so async() sends it without waiting for
        // a listing, and the handler answers INVALID_DEVICE.
        assertEquals("INVALID_DEVICE", async("ACTION_KIES_DEVICE_SET_SYNC_CONNECTION", request).getString("BUNDLE_ENUM_ERROR"));
    }

    @Test
    public void serverRootIsBrowsedSearchedByTitleAndAnUnknownObjectFails() throws Exception {
        Files.write(media.resolve("beach.jpg"), new byte[]{1, 2, 3});
        Files.write(media.resolve("song.mp3"), new byte[]{4, 5});
        // A folder, an image and an audio file give one browse item of each kind.
        Files.createDirectory(media.resolve("album"));
        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_ID", server(Device.TYPE_PROVIDER));
        // A count of 10 is above the three entries, so one reply holds them all and ENDOFITEM is
        // true.
        request.putInt("BUNDLE_INT_REQUESTCOUNT", 10);
        Bundle folderItem = new Bundle();
        // Object ID 0 is the ContentDirectory root.
        folderItem.putString("BUNDLE_STRING_OBJECT_ID", "0");
        request.putParcelable("BUNDLE_PARCELABLE_FOLDERITEM", folderItem);
        Bundle browsed = async("ACTION_PROVIDER_REQUEST_ITEMS", request);
        assertEquals("SUCCESS", browsed.getString("BUNDLE_ENUM_ERROR"));
        assertTrue(browsed.getBoolean("BUNDLE_BOOLEAN_ENDOFITEM"));
        String content = "http://127.0.0.2:" + devices.httpPort() + "/ms/content/";
        assertEquals(List.of("album ITEM_FOLDER null", "beach ITEM_IMAGE " + content + "beach.jpg",
                "song ITEM_AUDIO " + content + "song.mp3"), items(browsed));

        // The upper-case BEA still matches beach, and it matches nothing else.
        request.putString("BUNDLE_STRING_SEARCHSTRING", "BEA");
        Bundle found = async("ACTION_PROVIDER_REQUEST_SEARCH", request);
        assertEquals("SUCCESS", found.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(List.of("beach ITEM_IMAGE " + content + "beach.jpg"), items(found));

        // A child ID the server does not know fails with an empty item list and ENDOFITEM set.
        folderItem.putString("BUNDLE_STRING_OBJECT_ID", "0/no-such-folder");
        Bundle unknown = async("ACTION_PROVIDER_REQUEST_ITEMS", request);
        assertEquals("FAIL", unknown.getString("BUNDLE_ENUM_ERROR"));
        assertTrue(unknown.getBoolean("BUNDLE_BOOLEAN_ENDOFITEM"));
        assertEquals(List.of(), items(unknown));
    }

    @Test
    public void serverProtocolInfoReachesItsListener() throws Exception {
        BlockingQueue<String> sources = new LinkedBlockingQueue<>();
        // Records the error code and the source protocol info; an error of 0 is what the assertion
        // expects.
        MSCPWrapper.IMSCPGetProtocolInfoListener listener = (id, error, source, sink) -> sources.add(error + " " + source);
        assertTrue(MSCPWrapper.getInstance().addMSCPGetProtocolInfoListener(listener));
        assertEquals(0, MSCPWrapper.getInstance().getProtocolInfo(server(Device.TYPE_PROVIDER), new RequestID()));
        // Waits up to ten seconds; the listener is removed before the assertions so a failure does
        // not leave it registered.
        String heard = sources.poll(10, TimeUnit.SECONDS);
        MSCPWrapper.getInstance().removeMSCPGetProtocolInfoListener(listener);
        assertNotNull(heard);
        assertTrue(heard, heard.startsWith("0 http-get:*:image/jpeg:*"));
    }

    @Test
    public void localFileIsUploadedWithProgressAndTheServerTellsOfItsNewContent() throws Exception {
        byte[] content = new byte[200_000];
        // Seed 13 makes the 200,000 bytes the same on every run, and the size leaves room for a
        // progress event strictly between 0 and the full length.
        new Random(13).nextBytes(content);
        File file = folder.newFile("holiday.jpg");
        Files.write(file.toPath(), content);
        Bundle request = new Bundle();
        // The receiver ID comes from the media server's UDN under TYPE_RECEIVER; events are
        // subscribed before the upload so none are missed.
        request.putString("BUNDLE_STRING_ID", server(Device.TYPE_RECEIVER));
        BlockingQueue<CVMessage> events = subscribe(request);
        request.putParcelable("BUNDLE_PARCELABLE_ITEM", upload(Uri.fromFile(file), "holiday"));
        assertEquals("SUCCESS", async("ACTION_RECEIVER_RECEIVE_BY_ITEM", request).getString("BUNDLE_ENUM_ERROR"));

        Bundle progress = event(events, "EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM");
        assertTrue(progress.getLong("BUNDLE_LONG_PROGRESS") > 0 && progress.getLong("BUNDLE_LONG_PROGRESS") < content.length);
        Bundle completed = event(events, "EVENT_RECEIVER_COMPLETED_BY_ITEM");
        assertTrue(completed.getBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED"));
        assertEquals(content.length, completed.getLong("BUNDLE_LONG_PROGRESS"));
        assertEquals("holiday", completed.getBundle("BUNDLE_PARCELABLE_ITEM").getString("BUNDLE_STRING_ITEM_TITLE"));
        // The server stores the upload under its title, holiday, in the media folder, without the
        // file's extension.
        assertArrayEquals(content, Files.readAllBytes(media.resolve("holiday")));
        // After completion the server also reports new content for the same device ID.
        assertEquals(request.getString("BUNDLE_STRING_ID"), event(events, "EVENT_PROVIDER_CONTENTS_UPDATED").getString("BUNDLE_STRING_ID"));
    }

    @Test
    public void uploadCancelledMidwayIsStoppedAndLeavesTheServersFileEmpty() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Declares 200,000 bytes, sends half and holds the rest until the cancel, for up to 20
        // seconds; a write after the client has left throws IOException, which is swallowed.
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 200_000);
            exchange.getResponseBody().write(new byte[100_000]);
            exchange.getResponseBody().flush();
            try {
                cancelled.await(20, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[100_000]);
            } catch (InterruptedException | IOException e) {
                // The upload is gone.
            }
            exchange.close();
        });
        origin.start();
        Bundle request = new Bundle();
        request.putString("BUNDLE_STRING_ID", server(Device.TYPE_RECEIVER));
        BlockingQueue<CVMessage> events = subscribe(request);
        request.putParcelable("BUNDLE_PARCELABLE_ITEM",
                upload(Uri.parse("http://127.0.0.1:" + origin.getAddress().getPort() + "/slow.jpg"), "slow"));
        assertEquals("SUCCESS", async("ACTION_RECEIVER_RECEIVE_BY_ITEM", request).getString("BUNDLE_ENUM_ERROR"));
        // The first progress event carries no error, so the upload was running before the cancel.
        assertNull(event(events, "EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM").getString("BUNDLE_ENUM_ERROR"));

        assertEquals("SUCCESS", async("ACTION_RECEIVER_CANCEL_BY_ITEM", request).getString("BUNDLE_ENUM_ERROR"));
        // The origin is released only after the cancel has been answered, so its second half
        // cannot arrive first.
        cancelled.countDown();
        List<String> seen = new ArrayList<>();
        await(() -> {
            for (CVMessage event = events.poll(); event != null; event = events.poll()) {
                // substring(31) strips the 31-character prefix "com.sec.android.allshare.event.",
                // leaving the event name followed by its error.
                seen.add(event.getEventID().substring(31) + " " + event.getBundle().getString("BUNDLE_ENUM_ERROR"));
            }
            // Polling ends at a failed progress event; every event seen until then stays in seen
            // for the check below.
            return seen.contains("EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM FAIL") ? seen : null;
        });
        assertTrue(seen.stream().noneMatch(event -> event.contains("COMPLETED")));
        // The server's file exists but is empty after the cancel.
        assertEquals(0, Files.size(media.resolve("slow")));
        // a second cancel finds no upload and answers as the handler does
        assertEquals("SUCCESS", async("ACTION_RECEIVER_CANCEL_BY_ITEM", request).getString("BUNDLE_ENUM_ERROR"));
    }

    /** Title, type and URI of each item a provider reply carries. */
    static List<String> items(Bundle reply) {
        List<String> items = new ArrayList<>();
        ArrayList<Bundle> bundles = reply.getParcelableArrayList("BUNDLE_PARCELABLE_CONTENT_BUNDLE_ARRAYLIST");
        // A reply without the item list, as on failure, yields an empty list.
        for (Bundle item : bundles == null ? new ArrayList<Bundle>() : bundles) {
            // Each item prints as "title type uri"; a folder's missing URI prints as null.
            items.add(item.getString("BUNDLE_STRING_ITEM_TITLE") + " " + item.getString("BUNDLE_STRING_ITEM_TYPE") + " "
                    + item.getParcelable("BUNDLE_PARCELABLE_ITEM_URI"));
        }
        return items;
    }

    static Bundle upload(Uri uri, String title) {
        Bundle item = new Bundle();
        item.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", uri);
        item.putString("BUNDLE_STRING_ITEM_MIMETYPE", "image/jpeg");
        item.putString("BUNDLE_STRING_ITEM_TITLE", title);
        return item;
    }

    /** A client subscribed to the events of the request's device. */
    BlockingQueue<CVMessage> subscribe(Bundle request) throws Exception {
        BlockingQueue<CVMessage> client = new LinkedBlockingQueue<>();
        CVMessage subscription = new CVMessage(0, "com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE", request);
        // Events arrive as messages on the main looper, which await drives; the class loader must
        // be set before the CVMessage under EVT_MSG_KEY can be read.
        subscription.setMessenger(new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            msg.getData().setClassLoader(CVMessage.class.getClassLoader());
            // BlockingQueue.add returns true, which marks the message as handled.
            return client.add(msg.getData().getParcelable("EVT_MSG_KEY"));
        })));
        assertTrue(proxy.subscribeEvent("1", subscription));
        return client;
    }

    /** The bundle of the first event of that ID, taken out of the queue. */
    static Bundle event(BlockingQueue<CVMessage> events, String event) throws Exception {
        return await(() -> {
            for (CVMessage message : events) {
                // remove succeeds once per message, so a matched event is taken out and a later
                // call finds the next one, while other events stay queued.
                if (message.getEventID().equals("com.sec.android.allshare.event." + event) && events.remove(message)) {
                    return message.getBundle();
                }
            }
            return null;
        });
    }

    /** The ID of the stand-in device once the core reported it added, lists it and can control it. */
    String device(int type, String udn) throws Exception {
        return await(() -> {
            for (Device device : found) {
                // The UDN is matched by prefix; besides being reported added, the device must be
                // in the core's list and, for a renderer, return 0 from a play-state query.
                if (device.type == type && device.UDN.startsWith(udn)
                        && DeviceListManagerWrapper.getInstance().getDevice(type, device.UDN) != null
                        && (type != Device.TYPE_IMAGEVIEWER
                        || MRCPWrapper.getInstance().getPlayState(device.UDN, new PlayerState(), new RequestID()) == 0)) {
                    return device.UDN;
                }
            }
            return null;
        });
    }

    /**
     * The media server's ID once it stays listed: each repeated discovery of a device unlists it
     * while its description is read again.
     */
    String server(int type) throws Exception {
        String udn = device(type, devices.mediaServerUdn());
        AtomicInteger listed = new AtomicInteger();
        // Counts consecutive polls in which the device is listed and returns after 30 of them,
        // about 600 ms at 20 ms each. A poll that finds it unlisted resets the count to 0, and
        // since the count is never negative that branch returns null.
        return await(() -> DeviceListManagerWrapper.getInstance().getDevice(type, udn) == null
                ? listed.getAndSet(0) < 0 ? udn : null : listed.incrementAndGet() >= 30 ? udn : null);
    }

    /** A request as a client sends it, once the device is listed (a rescan unlists it for a while). */
    Bundle async(String action, Bundle bundle) throws Exception {
        String id = bundle.getString("BUNDLE_STRING_ID");
        // The ID's UDN prefix picks the listing to wait for. A receiver ID shares the media
        // server's prefix and so waits on the provider entry. Any other ID, such as the
        // screen-sharing device or an unknown one, is sent at once.
        int type = id.startsWith(devices.rendererUdn()) ? Device.TYPE_IMAGEVIEWER
                : id.startsWith(devices.mediaServerUdn()) ? Device.TYPE_PROVIDER : 0;
        if (type != 0) {
            await(() -> DeviceListManagerWrapper.getInstance().getDevice(type, id));
        }
        BlockingQueue<Bundle> client = new LinkedBlockingQueue<>();
        CVMessage message = new CVMessage(2, ACTION + action, bundle);
        // The reply comes back as a message on the main looper, which await(client::poll) keeps
        // running.
        message.setMessenger(new Messenger(new Handler(Looper.getMainLooper(), msg -> client.add(msg.getData()))));
        assertTrue(proxy.requestCVAsync("1", message));
        Bundle data = await(client::poll);
        // Without the class loader the CVMessage under RES_MSG_KEY cannot be unparcelled.
        data.setClassLoader(CVMessage.class.getClassLoader());
        CVMessage reply = data.getParcelable("RES_MSG_KEY");
        assertEquals(ACTION + action, reply.getActionID());
        return reply.getBundle();
    }

    CVMessage sync(String action, Bundle bundle) throws Exception {
        // The reply is the return value of the binder call itself, so no looper has to run.
        return proxy.requestCVSync("1", new CVMessage(2, ACTION + action, bundle));
    }

    String fetched(String uri) {
        for (String fetch : devices.renderer().fetchedUris()) {
            // The renderer records each fetch as the URI and its HTTP status; a 200 and a 206
            // partial response both count.
            if (fetch.equals(uri + " 200") || fetch.equals(uri + " 206")) {
                return fetch;
            }
        }
        return null;
    }

    static String reported(BlockingQueue<String> events, String udn, String wanted) {
        // Events read before the match are discarded, so a later call only sees newer ones.
        for (String event = events.poll(); event != null; event = events.poll()) {
            if (event.equals(udn + " " + wanted)) {
                return event;
            }
        }
        return null;
    }

    /** Runs the main looper (where replies are delivered) until the supplier gives a value. */
    static <T> T await(Supplier<T> until) throws InterruptedException {
        T value = null;
        // Up to 500 rounds of advancing the looper by 20 ms and sleeping 20 ms, about ten seconds,
        // before failing with "timed out".
        for (int i = 0; i < 500 && (value = until.get()) == null; i++) {
            // the looper's clock keeps pace with real time, as the replies' 20 ms grace expects
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertNotNull("timed out", value);
        return value;
    }

    static int udpPort() {
        // The network layer's UDP server on wlan0 supplies the port the devices are given at
        // start.
        for (IpInfo server : NetworkLayer.serverManager.configs) {
            if (server.getProtocol() == Protocol.UDP && "wlan0".equals(server.getInterfaceName())) {
                return server.getRunningPort();
            }
        }
        throw new AssertionError("no unicast SSDP server on the interface");
    }
}
