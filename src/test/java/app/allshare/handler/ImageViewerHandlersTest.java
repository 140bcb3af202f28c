package app.allshare.handler;

import static app.mediarenderer.MrcpManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.samsung.android.upnp.common.ErrorException;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import actions.DeviceSubscriber;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import app.events.DeviceNameReceiver;
import app.events.SystemEventMonitor;
import app.ipc.ActionServiceBase;
import service.base.BaseAction;
import stubs.devices.StandInDevices;
import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.LoopbackStack;
import upnp.mediashare.UPnPManager;

/**
 * The image viewer, URI player and view controller handlers, registered as the service registers
 * them, answering a client's CVMessages against the stand-in renderer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerHandlersTest {
    /**
     * Prefix of the action IDs. A few requests below are sent with bare action names instead.
     */
    static final String A = "com.sec.android.allshare.action.";

    /** The service with the image viewer's handlers, as ServiceManager makes them; MRCP starts when it is ready. */
    public static class TestService extends ActionServiceBase {
        /**
         * Built in initActionHandlers and handed to the async image viewer and URI player
         * handlers, so those handlers get null unless initActionHandlers has run before
         * getActionHandlers.
         */
        DeviceSubscriber helper;
        @Override public String getServiceName() { return "test"; }
        @Override public String getCaptionFilePath(String uri) { return null; }
        @Override public void initActionHandlers() { helper = new DeviceSubscriber(); }
        /**
         * Only the screen event source is requested.
         */
        @Override public EnumSet getActionTypes() { return EnumSet.of(SystemEventMonitor.EventSource.SCREEN); }
        @Override public List getDiscoveryFilters() { return Collections.emptyList(); }
        @Override public void onServiceStarted() { }
        @Override public void onServiceFinalized() { }
        @Override public void onServiceStopping() { }
        @Override public void onServiceStateChanged(boolean running) { }

        /**
         * A failure to start MRCP becomes an AssertionError, so the run stops at the cause rather
         * than later, when no renderer is listed.
         */
        @Override public void onServiceReady() {
            try {
                MediaShareCoreApi.startMrcp("00:00:00:00:00:00");
            } catch (ErrorException e) {
                throw new AssertionError(e);
            }
        }

        @Override public DeviceNameReceiver createStateReceiver() {
            return new DeviceNameReceiver(false) {
                @Override public void onDeviceNameChanged(String name) { }
            };
        }

        /**
         * Each call builds new handler instances; the two that take helper share the one instance.
         */
        @Override public BaseAction[] getActionHandlers() {
            return new BaseAction[]{
                    new ImageViewerAsyncActionHandler(getApplicationContext(), this, helper),
                    new ImageViewerSyncActionHandler(this),
                    new UriPlayerActionHandler(getApplicationContext(), this, helper),
                    new ViewControllerActionHandler(this)};
        }
    }

    /** The media store, holding one image: content://media/external/images/media/1. */
    public static class MediaStore extends ContentProvider {
        /**
         * Static so the test can set it before the provider is registered, and query reads it on
         * every call.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one JPEG row only for an images URI whose last segment is "1" or whose selection
         * mentions path. For example, .../images/media/1 gives the row, while .../images/media/2
         * with no selection gives an empty cursor with the same four columns.
         */
        @Override public Cursor query(Uri uri, String[] p, String selection, String[] a, String s) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "mime_type", "title"});
            if (uri.toString().contains("images") && ("1".equals(uri.getLastPathSegment())
                    || (selection != null && selection.contains(path)))) {
                cursor.addRow(new Object[]{1, path, "image/jpeg", "Picture"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    ServiceController<TestService> controller;
    ISubscriber proxy;
    StandInDevices devices;
    /**
     * Only the web URI test creates it, so stop checks it for null.
     */
    HttpServer origin;
    /**
     * The listed device ID, which begins with the renderer's UDN and may carry more after it.
     * request puts it into every bundle.
     */
    String id;

    @Before
    public void start() throws Exception {
        // Permission granted to the application before the service is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LoopbackStack.start();
        controller = Robolectric.buildService(TestService.class).create();
        // The intent's action is the subscribe action a client binds with.
        IBinder binder = controller.get().onBind(new Intent("com.samsung.android.allshare.framework.SUBSCRIBE_SERVICE"));
        // The AIDL-generated Stub$Proxy is not accessible, so reflection builds it around the
        // binder, and calls then go through the binder as a client's would.
        Constructor<?> proxyClass = Class.forName(ISubscriber.class.getName() + "$Stub$Proxy")
                .getDeclaredConstructor(IBinder.class);
        proxyClass.setAccessible(true);
        proxy = (ISubscriber) proxyClass.newInstance(binder);

        // MRCP's start schedules a rescan in 500 ms, which lists no renderer until its check ends.
        Thread.sleep(600);
        // The sleep lets the rescan get scheduled first. Without it, this check could see an empty
        // queue before the rescan is added.
        await(() -> UPnPManager.cpDiscovery.manager.pendingRescans.isEmpty() ? "" : null);
        devices = StandInDevices.start("127.0.0.2", 0, List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())));
        // Other tests' stand-in devices answer the same searches: this one is told by its UDN.
        id = await(() -> {
            for (Object o : UPnPManager.getDeviceList(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER)) {
                String deviceId = ((UpnpDevice) o).getDeviceId();
                // The ID is matched by prefix because it has more after the UDN. The AVTransport
                // check waits until the device's service description has been read, not merely
                // until the device is listed.
                if (deviceId.startsWith(devices.rendererUdn()) && MediaShareCoreApi.getServiceDescription(deviceId, "AVTransport") != null) {
                    return deviceId;
                }
            }
            return null;
        });
    }

    @After
    public void stop() throws Exception {
        if (origin != null) {
            origin.stop(0);
        }
        devices.stop();
        controller.destroy();
        MediaShareCoreApi.stopMrcp();
        LoopbackStack.stop();
    }

    @Test
    public void localImageShownByUriAndByPathThenZoomedQueriedAndStopped() throws Exception {
        File picture = image(".jpg");
        // The path must be set before the provider is registered under the "media" authority,
        // because query matches against it.
        MediaStore.path = picture.getPath();
        Robolectric.setupContentProvider(MediaStore.class, "media");

        Bundle item = new Bundle();
        // Matches MediaStore's row through the last segment "1".
        item.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse("content://media/external/images/media/1"));
        Bundle shown = ask(A + "ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_URI", request(item));
        assertEquals("SUCCESS", shown.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("image/jpeg", shown.getBundle("BUNDLE_PARCELABLE_ITEM").getString("BUNDLE_STRING_ITEM_MIMETYPE"));
        // The renderer must actually fetch the first served URI with status 200 or 206.
        assertFetched(shown.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0));

        Bundle byPath = request(new Bundle());
        // The MIME type of a file-path item is checked as image/png for a .png file.
        byPath.putString("BUNDLE_STRING_FILEPATH", image(".png").getPath());
        shown = ask(A + "ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH", byPath);
        assertEquals("SUCCESS", shown.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("image/png", shown.getBundle("BUNDLE_PARCELABLE_ITEM").getString("BUNDLE_STRING_ITEM_MIMETYPE"));
        assertFetched(shown.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0));
        // The viewer-state query below runs only after the renderer reports PLAYING.
        await(() -> "PLAYING".equals(devices.renderer().transportState()) ? "" : null);

        assertEquals("SHOWING", ask(A + "ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE", request(null))
                .getString("BUNDLE_STRING_IMAGE_VIEWEW_STATE"));
        // A zoom rectangle at x 10, y 20, 300 wide and 200 high.
        Bundle zoom = request(null);
        zoom.putInt("BUNDLE_INT_IMAGE_X_COORDINATE", 10);
        zoom.putInt("BUNDLE_INT_IMAGE_Y_COORDINATE", 20);
        zoom.putInt("BUNDLE_INT_IMAGE_WIDTH", 300);
        zoom.putInt("BUNDLE_INT_IMAGE_HEIGHT", 200);
        assertEquals("SUCCESS", ask(A + "ACTION_IMAGE_VIEWER_ZOOM", zoom).getString("BUNDLE_ENUM_ERROR"));

        Bundle state = query(A + "ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC");
        // The sync reply carries back the name that request put in.
        assertEquals("viewer", state.getString("BUNDLE_STRING_NAME"));
        assertEquals("SHOWING", state.getString("BUNDLE_STRING_IMAGE_VIEWEW_STATE"));

        assertEquals("SUCCESS", ask(A + "ACTION_IMAGE_VIEWER_STOP", request(null)).getString("BUNDLE_ENUM_ERROR"));
        // Checked at once, with no await, right after the stop reply.
        assertEquals("STOPPED", devices.renderer().transportState());
        assertEquals("STOPPED", ask(A + "ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE", request(null))
                .getString("BUNDLE_STRING_IMAGE_VIEWEW_STATE"));
    }

    @Test
    public void prefetchMobileToTvZoomPortAndCapabilityQueries() throws Exception {
        Bundle item = new Bundle();
        item.putString("BUNDLE_STRING_FILEPATH", image(".jpg").getPath());
        item.putString("BUNDLE_STRING_TITLE", "Next");
        // Sent without the action prefix.
        Bundle prepared = ask("ACTION_IMAGE_VIEWER_PREPARE", request(item));
        assertEquals("SUCCESS", prepared.getString("BUNDLE_ENUM_ERROR"));
        await(() -> devices.renderer().fetchedUris().stream().anyMatch(f -> f.matches("http://.* 20[06]")) ? "" : null);

        Bundle mobile = request(null);
        mobile.putString("BUNDLE_STRING_SCREENSHARING_IP", "127.0.0.1");
        // The screen sharing IP and port given to the mobile-to-TV request.
        mobile.putInt("BUNDLE_STRING_SCREENSHARING_PORT", 7236);
        assertEquals("SUCCESS", ask(A + "ACTION_REQUEST_MOBILE_TO_TV", mobile).getString("BUNDLE_ENUM_ERROR"));

        Bundle port = ask(A + "ACTION_VIEWCONTROLLER_REQUEST_GET_ZOOM_PORT", request(null));
        assertEquals("SUCCESS", port.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(devices.httpPort(), port.getInt("BUNDLE_INT_ZOOM_PORT_NUMBER"));

        UpnpDevice viewer = UPnPManager.getDevice(UpnpDevice.DeviceType.DEVICE_IMAGEVIEWER, id);
        assertEquals(viewer.getCapabilities().supportsRedirect(),
                query("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC").getBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT"));
        assertEquals(viewer.getCapabilities().supportsImageZoom(), query(A + "ACTION_IMAGE_VIEWER_GET_VIEW_CONTROLLER2_SYNC")
                .getBoolean("BUNDLE_BOOLEAN_SUPPORT_SPC_IMAGEZOOM"));
        // Only the key's presence is checked, not its value.
        assertTrue(query(A + "ACTION_IMAGE_VIEWER_GET_SLIDESHOWPLAYER_SYNC").containsKey("BUNDLE_BOOLEAN_SUPPORT_SPC_SLIDESHOW"));
        // No remote-control receiver is on the network, so the controller's values are left out.
        assertTrue(query(A + "ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC").isEmpty());
    }

    @Test
    public void webUriPlayedInRedirectAndRelayModeAndANonHttpUriRefused() throws Exception {
        // A 20000-byte all-zero body, served as image/jpeg.
        byte[] body = new byte[20000];
        List<String> originRequests = new CopyOnWriteArrayList<>();
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/photo.jpg", exchange -> {
            originRequests.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        String web = "http://127.0.0.1:" + origin.getAddress().getPort() + "/photo.jpg";

        Bundle redirect = ask(A + "ACTION_IMAGE_VIEWER_SHOW_URI", request(webItem(web, "REDIRECT")));
        assertEquals("SUCCESS", redirect.getString("BUNDLE_ENUM_ERROR"));
        assertFetched(web);
        // In redirect mode the renderer fetches the web URI itself, from its own address.
        assertTrue(originRequests.contains("127.0.0.2"));

        originRequests.clear();
        Bundle relay = ask(A + "ACTION_AV_PLAYER_PLAY_URI", request(webItem(web, "RELAY")));
        assertEquals("SUCCESS", relay.getString("BUNDLE_ENUM_ERROR"));
        // In relay mode the renderer gets a different server URI. The origin is still fetched, but
        // not by the renderer.
        String relayed = relay.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0);
        assertFalse(relayed.equals(web));
        assertFetched(relayed);
        assertFalse(originRequests.isEmpty());
        assertFalse(originRequests.contains("127.0.0.2"));

        Bundle local = ask(A + "ACTION_AV_PLAYER_PLAY_URI", request(webItem("file:///sdcard/photo.jpg", "REDIRECT")));
        // A file URI is refused as an invalid argument.
        assertEquals("INVALID_ARGUMENT", local.getString("BUNDLE_ENUM_ERROR"));
        // Without a MIME type the core refuses the item, and the client still gets a reply.
        Bundle untyped = webItem(web, "REDIRECT");
        untyped.remove("BUNDLE_STRING_ITEM_MIMETYPE");
        assertEquals("FAIL", ask(A + "ACTION_AV_PLAYER_PLAY_URI", request(untyped)).getString("BUNDLE_ENUM_ERROR"));
    }

    /**
     * A web item with the given URI, play mode and an image/jpeg MIME type.
     */
    static Bundle webItem(String uri, String mode) {
        Bundle item = new Bundle();
        item.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse(uri));
        item.putString("BUNDLE_STRING_WEB_PLAY_MODE", mode);
        item.putString("BUNDLE_STRING_ITEM_MIMETYPE", "image/jpeg");
        return item;
    }

    static File image(String suffix) throws Exception {
        File file = File.createTempFile("picture", suffix);
        // Writes an 8 by 6 black RGB image in the format named by the suffix without its dot, for
        // example ".png" gives "png".
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), suffix.substring(1), file);
        return file;
    }

    void assertFetched(String uri) throws InterruptedException {
        // Renderer fetch records have the form "URI status", so this waits for the URI followed by
        // 200 or 206.
        await(() -> devices.renderer().fetchedUris().stream().anyMatch(f -> f.equals(uri + " 200") || f.equals(uri + " 206")) ? "" : null);
    }

    /** A request for the stand-in renderer, with the item when there is one. */
    Bundle request(Bundle item) {
        // With no item the request addresses only the device, as the state, zoom and stop requests
        // need.
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_STRING_ID", id);
        bundle.putString("BUNDLE_STRING_NAME", "viewer");
        if (item != null) {
            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", item);
        }
        return bundle;
    }

    Bundle query(String action) throws Exception {
        // Sync request with message type 2 under the caller ID "1". The reply's bundle is returned
        // as is.
        return proxy.requestCVSync("1", new CVMessage(2, action, request(null))).getBundle();
    }

    /** Sends an async request as a client does and returns the reply's bundle from its Messenger. */
    Bundle ask(String action, Bundle bundle) throws Exception {
        // The queue is fed by a Handler on the main looper, so replies arrive only while await
        // idles that looper.
        LinkedBlockingQueue<Bundle> client = new LinkedBlockingQueue<>();
        CVMessage message = new CVMessage(2, action, bundle);
        message.setMessenger(new Messenger(new Handler(Looper.getMainLooper(), msg -> client.add(msg.getData()))));
        assertTrue(proxy.requestCVAsync("1", message));
        Bundle data = await(client::poll);
        // The class loader must be set before getParcelable so that the CVMessage in the reply can
        // be unparcelled.
        data.setClassLoader(CVMessage.class.getClassLoader());
        CVMessage reply = data.getParcelable("RES_MSG_KEY");
        // The reply must answer the same action, and every reply must carry an error code.
        assertEquals(action, reply.getActionID());
        Bundle result = reply.getBundle();
        result.setClassLoader(CVMessage.class.getClassLoader());
        assertNotNull(result.getString("BUNDLE_ENUM_ERROR"));
        return result;
    }
}
