/*
 * Drives the AV player actions end to end through a Parcel-marshalling ISubscriber proxy. Before
 * each test the loopback stack and PlayerService start, the binder is wrapped in the AIDL proxy,
 * MRCP's first rescan is waited out, and devices start until the renderer's device ID is found
 * with its AVTransport description. Requests go as type 2 CVMessages carrying udn, and each gets
 * its own Messenger queue for the type 3 reply. Events arrive on the shared events queue from the
 * subscription made in start. The three tests cover local file playback and control, content URI
 * playback with prepare and extensions, and sync queries plus an unknown device.
 */
package app.allshare.handler;

import static app.mediarenderer.MrcpManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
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

import actions.DeviceSubscriber;
import allshare.error.UpnpDevice;
import app.events.DeviceNameReceiver;
import app.events.SystemEventMonitor;
import app.ipc.ActionServiceBase;
import service.base.BaseAction;
import stubs.devices.StandInDevices;
import upnp.mediashare.LoopbackStack;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

/**
 * The AV player actions as a client sends them through the ISubscriber proxy, answered by the
 * handlers registered as the service registers them, against the stand-in renderer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AVPlayerHandlersTest {
    /**
     * Prefix of most action IDs; a few IDs below are sent without it, exactly as written.
     */
    static final String ACTION = "com.sec.android.allshare.action.ACTION_AV_PLAYER_";
    /**
     * Prefix of renderer state events; awaitEvent matches the full event ID.
     */
    static final String EVENT = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_";

    /** The service with the AV player handlers as ServiceManager makes them; MRCP starts when it is ready. */
    public static class PlayerService extends ActionServiceBase {
        @Override public String getServiceName() { return "test-version"; }
        @Override public String getCaptionFilePath(String uri) { return null; }
        /**
         * Only the SCREEN event source is requested.
         */
        @Override public EnumSet getActionTypes() { return EnumSet.of(SystemEventMonitor.EventSource.SCREEN); }
        @Override public List getDiscoveryFilters() { return Collections.emptyList(); }
        @Override public void onServiceStarted() { }
        @Override public void onServiceStopping() { }
        @Override public void onServiceStateChanged(boolean running) { }

        @Override public void initActionHandlers() { }
        @Override public void onServiceFinalized() { }

        /**
         * The override declares no checked exceptions, so a failed MRCP start is rethrown as an
         * AssertionError, which fails the setup.
         */
        @Override public void onServiceReady() {
            try {
                MediaShareCoreApi.startMrcp("00:00:00:00:00:00");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Device name changes are ignored here.
         */
        @Override public DeviceNameReceiver createStateReceiver() {
            return new DeviceNameReceiver(false) {
                @Override public void onDeviceNameChanged(String name) { }
            };
        }

        /**
         * One async and one sync handler, both given this service; the async one also gets the
         * application context and a new DeviceSubscriber.
         */
        @Override public BaseAction[] getActionHandlers() {
            return new BaseAction[]{new AVPlayerAsyncActionHandler(getApplicationContext(), this, new DeviceSubscriber()),
                    new AVPlayerSyncActionHandler(this)};
        }
    }

    /** A media store with one video row, as the URI action resolves its content URI. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; the test sets it before
         * setupContentProvider.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Ignores the projection, selection and order. A URI ending in "7" gets one row, any other
         * URI an empty cursor. The row's _size is the file's real length, 50000 bytes from file(),
         * and its duration 120000 is what REQUEST_GET_MEDIA_INFO later returns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "mime_type", "title", "_size", "duration", "resolution"});
            if (uri.getLastPathSegment().equals("7")) {
                rows.addRow(new Object[]{7, path, "video/mp4", "Movie", new File(path).length(), 120000, "1920\u00D71080"});
            }
            return rows;
        }
    }

    StandInDevices devices;
    ServiceController<PlayerService> controller;
    ISubscriber proxy;
    /**
     * Put into every message as BUNDLE_STRING_ID; the third test overwrites it with an unknown ID.
     */
    String udn;
    /**
     * Filled with the data bundle of each event the subscription in start receives.
     */
    final LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        // Lets the handlers read the local files these tests create under Robolectric's permission
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LoopbackStack.start();
        // create() runs only onCreate; onBind is then called directly with the subscribe intent.
        controller = Robolectric.buildService(PlayerService.class).create();
        IBinder binder = controller.get().onBind(new Intent("com.samsung.android.allshare.framework.SUBSCRIBE_SERVICE"));
        // The AIDL-generated proxy class is not public, so its IBinder constructor is made
        // accessible and the calls are marshalled as a real client's would be.
        Constructor<?> proxyClass = Class.forName(ISubscriber.class.getName() + "$Stub$Proxy").getDeclaredConstructor(IBinder.class);
        proxyClass.setAccessible(true);
        proxy = (ISubscriber) proxyClass.newInstance(binder);

        // MRCP's start schedules a rescan, which drops the renderers it lists until its check ends
        Thread.sleep(600);
        // await keeps polling until the supplier returns non-null, so "" ends the wait once no
        // rescan is pending.
        await(() -> UPnPManager.cpDiscovery.manager.pendingRescans.isEmpty() ? "" : null);
        devices = StandInDevices.start("127.0.0.2", 0, List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())));
        // the device ID a client gets from the device finder: the UDN and the interface it was found on
        udn = await(() -> {
            for (Object device : UPnPManager.getDeviceList(UpnpDevice.DeviceType.DEVICE_AVPLAYER)) {
                String id = ((UpnpDevice) device).getDeviceId();
                // startsWith because the ID is the UDN plus an interface part. Requiring the
                // AVTransport description keeps the tests from starting before the renderer is
                // fully described.
                if (id.startsWith(devices.rendererUdn()) && MediaShareCoreApi.getServiceDescription(id, "AVTransport") != null) {
                    return id;
                }
            }
            return null;
        });
        // A type 0 message subscribing client "1" to the device subscribe event, so renderer
        // events reach the events queue.
        proxy.subscribeEvent("1", message(0, "com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE", events));
    }

    @After
    public void stop() throws Exception {
        // Null when setup failed before the devices started.
        if (devices != null) {
            devices.stop();
        }
        // Stops things in reverse of their start: service, MRCP, then the loopback stack.
        controller.destroy();
        MediaShareCoreApi.stopMrcp();
        LoopbackStack.stop();
    }

    @Test
    public void localFileIsPlayedControlledAndEvented() throws Exception {
        File clip = file("clip", ".mp4");
        Bundle item = new Bundle();
        item.putString("BUNDLE_STRING_FILEPATH", clip.getPath());
        item.putString("BUNDLE_STRING_ITEM_MIMETYPE", "video/mp4");
        Bundle played = request(ACTION + "PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA", "BUNDLE_PARCELABLE_ITEM", item,
                "BUNDLE_STRING_TITLE", "Clip");
        assertSuccess(played);
        String served = played.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0);
        // Waits for the renderer to fetch the served URI with a status beginning with 20, such as
        // 200 or 206.
        await(() -> devices.renderer().fetchedUris().stream().anyMatch(f -> f.startsWith(served + " 20")) ? "" : null);
        awaitEvent(EVENT + "PLAYING");

        assertSuccess(request(ACTION + "PAUSE"));
        awaitEvent(EVENT + "PAUSED");
        assertEquals("PAUSED", request(ACTION + "REQUEST_GET_PLAYER_STATE").getString("BUNDLE_STRING_AV_PLAER_STATE"));
        assertSuccess(request(ACTION + "RESUME"));
        awaitEvent(EVENT + "PLAYING");
        // 5000 is sent and the reply is expected to carry 5.
        Bundle seek = request(ACTION + "SEEK", "BUNDLE_LONG_POSITION", 5000L);
        assertSuccess(seek);
        assertEquals(udn, seek.getString("BUNDLE_STRING_ID"));
        assertEquals(5, seek.getLong("BUNDLE_LONG_POSITION"));
        Bundle position = request(ACTION + "REQUEST_PLAY_POSITION");
        assertSuccess(position);
        // At least 5, since playback may have moved on after the seek.
        assertTrue(position.getLong("BUNDLE_LONG_POSITION") >= 5);

        assertSuccess(request(ACTION + "REQUEST_SET_VOLUME", "BUNDLE_INT_VOLUME", 37));
        assertEquals(37, request(ACTION + "REQUEST_GET_VOLUME").getInt("BUNDLE_INT_VOLUME"));
        assertSuccess(request(ACTION + "REQUEST_SET_MUTE", "BUNDLE_BOOLEAN_MUTE", true));
        assertTrue(request(ACTION + "REQUEST_GET_MUTE").getBoolean("BUNDLE_BOOLEAN_MUTE"));
        // Mute is checked both in the reply and in the renderer's own state.
        assertTrue(devices.renderer().muted());

        assertSuccess(request(ACTION + "STOP"));
        awaitEvent(EVENT + "STOPPED");
        assertEquals("STOPPED", devices.renderer().transportState());
    }

    @Test
    public void contentUriIsPlayedThenThePreparedItemAndTheExtensionsAnswer() throws Exception {
        MediaRows.path = file("movie", ".mp4").getPath();
        Robolectric.setupContentProvider(MediaRows.class, "media");
        Bundle item = new Bundle();
        item.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse("content://media/external/video/media/7"));
        Bundle played = request(ACTION + "PLAY_LOCAL_CONTENS_URI", "BUNDLE_PARCELABLE_ITEM", item);
        assertSuccess(played);
        String served = played.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0);
        await(() -> devices.renderer().fetchedUris().stream().anyMatch(f -> f.startsWith(served + " 20")) ? "" : null);
        assertEquals(120000, request(ACTION + "REQUEST_GET_MEDIA_INFO").getLong("BUNDLE_LONG_DURATION"));

        // prepare, then a play of the prepared item goes as Next
        Bundle next = new Bundle();
        next.putString("BUNDLE_STRING_FILEPATH", file("next", ".mp3").getPath());
        // Sent without the ACTION prefix, as the handler's action ID is spelled.
        assertSuccess(request("ACTION_AV_PLAYER_PREPARE", "BUNDLE_PARCELABLE_ITEM", next));
        Bundle nextPlayed = request(ACTION + "PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA", "BUNDLE_PARCELABLE_ITEM", next);
        assertSuccess(nextPlayed);
        // The reply carries back the item that was played, by its file path.
        assertEquals(next.getString("BUNDLE_STRING_FILEPATH"),
                nextPlayed.<Bundle>getParcelable("BUNDLE_PARCELABLE_ITEM").getString("BUNDLE_STRING_FILEPATH"));
        // The renderer has moved away from the first served URI.
        assertNotEquals(served, devices.renderer().currentUri());
        awaitEvent(EVENT + "CONTENT_CHANGED");

        // These extensions are only checked for success; the aspect ratio is also read back.
        assertSuccess(request("ACTION_AV_PLAYER_SKIP_DYNAMIC_BUFFERING"));
        assertSuccess(request(ACTION + "SET_ASPECT_RATIO", "BUNDLE_STRING_ASPECT_RATIO", "FIT_SCREEN"));
        assertEquals("FIT_SCREEN", request(ACTION + "GET_ASPECT_RATIO").getString("BUNDLE_STRING_ASPECT_RATIO"));
        assertSuccess(request(ACTION + "MOVE_360_VIEW", "BUNDLE_FLOAT_360VIEW_LATITUDE_OFFSET", 10f,
                "BUNDLE_FLOAT_360VIEW_LONGITUDE_OFFSET", -20f));
        assertSuccess(request(ACTION + "ZOOM_360_VIEW", "BUNDLE_FLOAT_360VIEW_SCALE_FACTOR_OFFSET", 0.5f));
        assertSuccess(request(ACTION + "ORIGIN_360_VIEW"));

        File subtitle = file("movie", ".srt");
        // Enables an English SRT caption from a local file.
        assertSuccess(request(ACTION + "CONTROL_CAPTION", "BUNDLE_STRING_CAPTION_OPERATION", "Enable",
                "BUNDLE_STRING_CAPTION_NAME", "English", "BUNDLE_STRING_CAPTION_FILEPATH", subtitle.getPath(),
                "BUNDLE_STRING_CAPTION_TYPE", "SRT", "BUNDLE_STRING_CAPTION_LANGUAGE", "en",
                "BUNDLE_STRING_CAPTION_ENCODING", "UTF-8"));
        Bundle captions = request(ACTION + "GET_CAPTION_STATE");
        assertSuccess(captions);
        // The enabled caption shows both among the captions and among the enabled ones.
        assertEquals("English", captions.getString("BUNDLE_STRING_CAPTION_CAPTIONS"));
        assertEquals("English", captions.getString("BUNDLE_STRING_CAPTION_ENABLEDCAPTIONS"));
    }

    @Test
    public void syncQueriesAnswerAndAMissingDeviceGetsAnError() throws Exception {
        // Sync queries go through requestCVSync and are answered at once by the sync handler, with
        // no Messenger.
        assertTrue(sync(ACTION + "IS_SUPPORT_VIDEO_SYNC").getBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO"));
        assertTrue(sync(ACTION + "IS_SUPPORT_AUDIO_SYNC").getBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO"));
        assertTrue(sync("ACTION_AV_PLAYER_IS_SUPPORT_DYNAMIC_BUFFERING").getBoolean("BUNDLE_BOOLEAN_SUPPORT_DYNAMIC_BUFFERING"));
        assertTrue(sync("com.sec.android.allshare.action.ACTION_SMSC_iS_SEEKABLE_ON_PAUSE")
                .getBoolean("BUNDLE_BOOLEAN_SMSC_iS_SEEKABLE_ON_PAUSE"));
        assertFalse(sync("com.sec.android.allshare.action.ACTION_SMSC_IS_WHOLE_HOME_AUDIO")
                .getBoolean("BUNDLE_BOOLEAN_SMSC_IS_WHOLE_HOME_AUDIO"));
        assertNotNull(sync(ACTION + "GET_PLAYER_STATE_SYNC").getString("BUNDLE_STRING_AV_PLAER_STATE"));

        // Every message built after this carries the unknown ID.
        udn = "uuid:no-such-renderer";
        Bundle stop = request(ACTION + "STOP");
        // An action on an unknown device fails, and the reply still echoes the ID it was asked
        // about.
        assertEquals("FAIL", stop.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(udn, stop.getString("BUNDLE_STRING_ID"));
        Bundle state = request(ACTION + "REQUEST_GET_PLAYER_STATE");
        // A state query on the unknown device gives BAD_RESPONSE with the state UNKNOWN.
        assertEquals("BAD_RESPONSE", state.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("UNKNOWN", state.getString("BUNDLE_STRING_AV_PLAER_STATE"));
        // Support is reported as false once the device is unknown.
        assertFalse(sync(ACTION + "IS_SUPPORT_VIDEO_SYNC").getBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO"));
    }

    /** Sends an async request for the device with the given key/value pairs and returns the reply. */
    Bundle request(String action, Object... values) throws Exception {
        LinkedBlockingQueue<Bundle> client = new LinkedBlockingQueue<>();
        CVMessage request = message(2, action, client);
        Bundle bundle = request.getBundle();
        // values come in key and value pairs. A Bundle is put as a parcelable and Long, Integer,
        // Boolean and Float go by their own put methods; anything else is cast to String. For
        // example 5000L goes through putLong and 37 through putInt.
        for (int i = 0; i < values.length; i += 2) {
            String key = (String) values[i];
            Object value = values[i + 1];
            if (value instanceof Bundle) {
                bundle.putParcelable(key, (Bundle) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else {
                bundle.putString(key, (String) value);
            }
        }
        // An arbitrary message ID, checked below to come back unchanged in the reply.
        request.setMsgID(7L);
        assertTrue(proxy.requestCVAsync("1", request));
        Bundle data = await(client::poll);
        // The class loader must be set before the nested CVMessage can be unparcelled from the
        // bundle.
        data.setClassLoader(CVMessage.class.getClassLoader());
        CVMessage reply = data.getParcelable("RES_MSG_KEY");
        // An async reply is type 3 and carries the request's action ID and message ID.
        assertEquals(3, reply.getMsgType());
        assertEquals(action, reply.getActionID());
        assertEquals(7L, reply.getMsgID());
        return reply.getBundle();
    }

    /**
     * No Messenger is attached, since the reply is returned directly.
     */
    Bundle sync(String action) throws Exception {
        CVMessage reply = proxy.requestCVSync("1", message(2, action, null));
        assertEquals(3, reply.getMsgType());
        return reply.getBundle();
    }

    CVMessage message(int type, String action, LinkedBlockingQueue<Bundle> client) {
        Bundle bundle = new Bundle();
        // Reads udn at the time of the call, so a change to it affects only later messages.
        bundle.putString("BUNDLE_STRING_ID", udn);
        CVMessage message = new CVMessage(type, action, bundle);
        if (client != null) {
            // The handler runs on the main looper and adds each received message's data bundle to
            // the queue.
            message.setMessenger(new Messenger(new Handler(Looper.getMainLooper(), msg -> client.add(msg.getData()))));
        }
        return message;
    }

    static void assertSuccess(Bundle reply) {
        // The whole reply bundle is the failure message, so a failing test shows what came back.
        assertEquals(reply.toString(), "SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
    }

    void awaitEvent(String name) throws Exception {
        await(() -> {
            // Drains the queue and discards events that do not match, so awaiting PLAYING a second
            // time needs a new PLAYING event.
            for (Bundle data = events.poll(); data != null; data = events.poll()) {
                data.setClassLoader(CVMessage.class.getClassLoader());
                CVMessage event = data.getParcelable("EVT_MSG_KEY");
                // Only events for the current udn count.
                if (event.getEventID().equals(name) && udn.equals(event.getBundle().getString("BUNDLE_STRING_ID"))) {
                    return event;
                }
            }
            return null;
        });
    }

    static File file(String name, String suffix) throws Exception {
        File file = File.createTempFile(name, suffix);
        // 50000 zero bytes; MediaRows reports this length as _size.
        Files.write(file.toPath(), new byte[50000]);
        return file;
    }
}
