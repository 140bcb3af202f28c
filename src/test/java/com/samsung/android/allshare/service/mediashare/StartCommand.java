package com.samsung.android.allshare.service.mediashare;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.service.mediashare.download.DownloadItemList;
import com.samsung.android.allshare.service.mediashare.download.DownloadService;
import com.samsung.android.allshare.service.mediashare.download.ui.DownloadActivity;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import app.status.MimeTypeHelper;
import stubs.devices.StandInDevices;
import upnp.mediashare.LoopbackStack;

/**
 * The start command: ServiceManager under Robolectric, used as a client app uses it, with the
 * stand-in devices on loopback. It binds, subscribes to the discovery and renderer events, brings
 * the Wi-Fi interface up (pointed at loopback), sends each request of the file named by
 * -Drequests (default: requests.txt), prints each reply and event as it comes, shows the download
 * screen's rows when something was downloaded, then unbinds. The host's part is done as the system
 * would: DownloadService is created for the download manager's bind, a media store lists the sample
 * files, and a web origin on loopback serves them.
 * A line is an action ID, then key=value bundle entries; the key's prefix gives the value's type
 * (BUNDLE_INT_, BUNDLE_LONG_, BUNDLE_BOOLEAN_, BUNDLE_STRINGARRAYLIST_ comma-separated, else a
 * string; KEY:int=, KEY:long=, KEY:boolean=, KEY:float= and KEY:uri= name the type outright),
 * OUTER.KEY=value puts the entry in a Bundle under OUTER, and OUTER[i].KEY=value in the i-th Bundle
 * of a list under OUTER. $RENDERER, $SCREENSHARING and $SERVER stand for the stand-in devices' IDs as
 * the service lists them, $MEDIA for the folder of sample files (MediaRows.SAMPLES), which the
 * stand-in media server also serves, $WEB for the web origin serving the same files and $WEBENC
 * for it URI-encoded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    /**
     * Stripped from event IDs when they are printed.
     */
    static final String PREFIX = "com.sec.android.allshare.event.";
    /**
     * Filled by the Messenger handler on the main looper and drained by awaitReply.
     */
    final LinkedBlockingQueue<CVMessage> replies = new LinkedBlockingQueue<>();
    /**
     * Parallel to deviceNames: onEvent appends to both together, so one index gives a device's ID
     * and its name.
     */
    final List<String> deviceIds = new ArrayList<>();
    final List<String> deviceNames = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // A relative path from the requests property is resolved against the working directory.
        List<String> lines = Files.readAllLines(new File(System.getProperty("requests", "requests.txt")).toPath());
        Path media = Files.createTempDirectory("media");
        // A 160×120 JPEG, a 64×48 PNG, MP4 files of 256 KiB and 32 KiB of zeros and a one-cue
        // caption; the four media names match MediaRows.SAMPLES.
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", media.resolve("sample.jpg").toFile());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", media.resolve("other.png").toFile());
        Files.write(media.resolve("sample.mp4"), new byte[256 * 1024]);
        Files.write(media.resolve("clip.mp4"), new byte[32 * 1024]);
        Files.write(media.resolve("sample.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes());
        // Set before ServiceManager is created so the service uses the loopback interface.
        System.setProperty("mediashare.interface", "lo");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The folder is set before the provider is set up, since every query reads this static.
        MediaRows.folder = media;
        Robolectric.setupContentProvider(MediaRows.class, "media");
        HttpServer web = webOrigin(media);
        // Port 0 let the server pick a free port, so the root is built from the port actually
        // bound.
        String webRoot = "http://127.0.0.1:" + web.getAddress().getPort();
        // The system creates DownloadService for the download manager's bind; the download folder has room.
        ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class).create();
        // Robolectric hands this binder to any bindService for DownloadService, so the service's
        // bind reaches the DownloadService created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), download.get().onBind(new Intent()));
        ShadowStatFs.registerStats(new File(Environment.getExternalStorageDirectory(), "Nearby"), 100_000, 100_000, 100_000);

        Intent bind = new Intent("com.samsung.android.allshare.service.mediashare.SUBSCRIBE_SERVICE");
        ServiceController<ServiceManager> service = Robolectric.buildService(ServiceManager.class, bind).create();
        ISubscriber subscriber = ISubscriber.Stub.asInterface(service.get().onBind(bind));
        System.out.println("bound, service version " + subscriber.getServiceVersion());
        // The class loader is set first so the CVMessage parcelables can be read; a reply is taken
        // ahead of an event, and a message with neither is ignored.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            msg.getData().setClassLoader(CVMessage.class.getClassLoader());
            CVMessage reply = msg.getData().getParcelable("RES_MSG_KEY");
            CVMessage event = msg.getData().getParcelable("EVT_MSG_KEY");
            if (reply != null) {
                replies.add(reply);
            } else if (event != null) {
                onEvent(event);
            }
            return true;
        }));
        // Discovery subscriptions use message type 0 and are made before the network comes up, so
        // no ADDED event is missed.
        for (String kind : Arrays.asList("PROVIDER", "IMAGE_VIEWER", "AV_PLAYER", "SMARTCONTROL", "FILERECEIVER", "SCREENSHARING")) {
            subscriber.subscribeEvent("1", message(0, PREFIX + "EVENT_" + kind + "_DISCOVERY", new Bundle(), client));
        }

        wifiUp();
        StandInDevices devices = StandInDevices.start("127.0.0.2", 0,
                List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())), media);
        // Each call waits up to 600 rounds; a device never seen gives null, which the line
        // substitutions turn into the text "null" through String.valueOf.
        String renderer = awaitDevice("Stand-in TV");
        String screenSharing = awaitDevice("Stand-in Screen Sharing");
        String server = awaitDevice("Stand-in Media Server");
        for (String deviceId : Arrays.asList(renderer, screenSharing, server)) {
            Bundle device = new Bundle();
            device.putString("BUNDLE_STRING_ID", deviceId);
            // Device subscriptions also use type 0; a device that was not found is subscribed with
            // a null ID.
            subscriber.subscribeEvent("1", message(0, PREFIX + "EVENT_DEVICE_SUBSCRIBE", device, client));
        }
        // Types and IDs pair by position: the renderer under TYPE_IMAGEVIEWER, screen sharing
        // under TYPE_SCREENSHARING and the media server under both TYPE_PROVIDER and
        // TYPE_RECEIVER, so the two lists must stay the same length.
        awaitOlderList(new int[]{Device.TYPE_IMAGEVIEWER, Device.TYPE_SCREENSHARING, Device.TYPE_PROVIDER, Device.TYPE_RECEIVER},
                renderer, screenSharing, server, server);

        // Message IDs start at 1 and rise by one per request, and awaitReply matches on them.
        long id = 0;
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // $WEBENC is replaced before $WEB because $WEB is its prefix; the other order would
            // leave "ENC" after the web root.
            line = line.replace("$RENDERER", String.valueOf(renderer)).replace("$SCREENSHARING", String.valueOf(screenSharing))
                    .replace("$SERVER", String.valueOf(server)).replace("$MEDIA", media.toString())
                    .replace("$WEBENC", Uri.encode(webRoot)).replace("$WEB", webRoot);
            // Words split on whitespace, so no value can hold a space; the first word is the
            // action ID and the rest are bundle entries.
            String[] words = line.split("\\s+");
            // Requests use message type 2.
            CVMessage request = message(2, words[0], bundle(Arrays.copyOfRange(words, 1, words.length)), client);
            request.setMsgID(++id);
            System.out.println("> " + line);
            CVMessage reply = subscriber.requestCVSync("1", request);
            // When the sync reply has type 1 and the service accepts the same request
            // asynchronously, the printed answer is the async reply with this ID, or "no reply" if
            // none arrives.
            if (reply.getMsgType() == 1 && subscriber.requestCVAsync("1", request)) {
                reply = awaitReply(id);
            }
            System.out.println("< " + (reply == null ? "no reply" : text(reply.getBundle())));
        }
        showDownloads();

        service.get().onUnbind(bind);
        // Four seconds of main-looper time exceeds the stop delay that ServiceManagerTest bounds
        // at 3500 ms, so the printed flag shows whether the service stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("unbound, stopped by itself: " + shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        download.destroy();
        devices.stop();
        web.stop(0);
        System.clearProperty("mediashare.interface");
    }

    /** Wi-Fi connected, as the platform announces it: the monitor's event brings the interface up. */
    static void wifiUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // LoopbackStack.udpPort() throws AssertionError until the interface is up; up to 100
        // rounds, about 5 s of real sleep, are tried before giving up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            try {
                LoopbackStack.udpPort();
                return;
            } catch (AssertionError notYet) {
                // the interface comes up on the monitor's and Rx's threads
            }
        }
        throw new AssertionError("the Wi-Fi interface did not come up");
    }

    void onEvent(CVMessage event) {
        Bundle bundle = event.getBundle();
        Bundle device = bundle.getBundle("BUNDLE_PARCELABLE_DEVICE");
        // Events without a device bundle are printed whole.
        if (device == null) {
            System.out.println("event " + event.getEventID().replace(PREFIX, "") + " " + text(bundle));
            return;
        }
        System.out.println("event " + event.getEventID().replace(PREFIX, "") + " " + bundle.getString("BUNDLE_STRING_TYPE")
                + " " + device.getString("BUNDLE_STRING_DEVICE_NAME") + " " + device.getString("BUNDLE_STRING_ID"));
        // Only ADDED events are recorded; a device added twice is listed twice, and awaitDevice's
        // indexOf takes the first entry.
        if ("ADDED".equals(bundle.getString("BUNDLE_STRING_TYPE"))) {
            deviceIds.add(device.getString("BUNDLE_STRING_ID"));
            deviceNames.add(device.getString("BUNDLE_STRING_DEVICE_NAME"));
        }
    }

    String awaitDevice(String name) throws InterruptedException {
        // The lists are checked before each round, so a listed device returns at once; after 600
        // rounds, about 30 s of real sleep, the name is reported and null returned.
        for (int i = 0; i < 600; i++) {
            int at = deviceNames.indexOf(name);
            if (at >= 0) {
                return deviceIds.get(at);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("not found: " + name);
        return null;
    }

    /**
     * Waits until the older handlers' device list has held each device under its type for a while:
     * it is filled a moment after the ADDED events, and a repeated discovery unlists a device while
     * its description is read again.
     */
    static void awaitOlderList(int[] types, String... ids) throws InterruptedException {
        // listed counts consecutive rounds in which every pair was found and drops to 0 on any
        // miss, so 30 such rounds, 1.5 s of main-looper time, end the wait. After 600 rounds it
        // returns silently, and a null ID always counts as a miss, so a missing device uses all
        // 600 rounds.
        for (int i = 0, listed = 0; i < 600 && listed < 30; i++) {
            boolean all = true;
            for (int at = 0; at < types.length; at++) {
                all &= ids[at] != null && DeviceListManagerWrapper.getInstance().getDevice(types[at], ids[at]) != null;
            }
            listed = all ? listed + 1 : 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Once the downloads end, the download screen is opened, each row's title and status printed, and it is closed. */
    static void showDownloads() throws InterruptedException {
        DownloadItemList list = ServiceManager.getDownlaodManager().getDownloadItemList();
        // With nothing downloaded the screen is not opened.
        if (list.isEmpty()) {
            return;
        }
        // Waits up to 600 rounds for the list to complete, then opens the screen either way.
        for (int i = 0; i < 600 && !list.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
        ListView rows = screen.get().findViewById(R.id.download_item_list);
        // populateItems makes the ListView create its row views so getChildAt can read them; the
        // printed count is the adapter's, and the printed rows are the children created.
        shadowOf(rows).populateItems();
        System.out.println("download screen, " + rows.getCount() + " rows:");
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.download_title)).getText()
                    + " | " + ((TextView) rows.getChildAt(i).findViewById(R.id.download_status)).getText());
        }
        screen.pause().stop().destroy();
    }

    /** A loopback web origin serving the files of the folder, with a HEAD answer for their sizes. */
    static HttpServer webOrigin(Path folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path without its leading slash is resolved in the folder and normalized; a
            // result outside the folder or not a regular file gets 404 with no body.
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Type", MimeTypeHelper.guessMimeType(file.toString()));
            // A HEAD answer sends no body (length -1), so Content-Length is set by hand to carry
            // the file's size; a GET gives the size as the body length and copies the file.
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
            }
            exchange.sendResponseHeaders(200, head ? -1 : Files.size(file));
            // The body stream is closed on both paths, which ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    Files.copy(file, out);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * The media store over the sample folder: content://media/external/images/media/N and
     * .../video/media/N are the N-th sample, found by its ID or by its path (_data = 'path'), with
     * the duration the store gives a video.
     */
    public static class MediaRows extends app.allshare.handler.AVPlayerHandlersTest.MediaRows {
        /**
         * Index i is the sample with media-store ID i + 1; DURATIONS is parallel to it and null
         * for the images.
         */
        static final String[] SAMPLES = {"sample.jpg", "other.png", "sample.mp4", "clip.mp4"};
        static final Integer[] DURATIONS = {null, null, 120_000, 45_000};
        static Path folder;

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "mime_type", "title", "_size", "duration", "resolution"});
            for (int at = 0; at < SAMPLES.length; at++) {
                File file = folder.resolve(SAMPLES[at]).toFile();
                String mime = MimeTypeHelper.guessMimeType(SAMPLES[at]);
                boolean video = mime.startsWith("video");
                // With no selection a row matches when its ID, index + 1, is the URI's last
                // segment; with one it matches when the selection holds the file's path in single
                // quotes.
                boolean match = selection == null ? String.valueOf(at + 1).equals(uri.getLastPathSegment())
                        : selection.contains("'" + file.getPath() + "'");
                if (match && uri.getPath().contains(video ? "/video/" : "/images/")) {
                    // The title is the name before its first dot, as "sample" for sample.jpg; only
                    // videos get a resolution.
                    rows.addRow(new Object[]{at + 1, file.getPath(), mime, SAMPLES[at].substring(0, SAMPLES[at].indexOf('.')),
                            file.length(), DURATIONS[at], video ? "1280\u00D7720" : null});
                }
            }
            return rows;
        }
    }

    CVMessage awaitReply(long id) throws InterruptedException {
        // Up to 900 rounds, about 45 s of real sleep, before returning null.
        for (int i = 0; i < 900; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // poll removes each reply it looks at, so a reply with another ID is dropped, not
            // kept.
            CVMessage reply = replies.poll();
            if (reply != null && reply.getMsgID() == id) {
                return reply;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static CVMessage message(int type, String id, Bundle bundle, Messenger client) {
        CVMessage message = new CVMessage(type, id, bundle);
        message.setMessenger(client);
        return message;
    }

    static Bundle bundle(String[] pairs) {
        Bundle top = new Bundle();
        for (String pair : pairs) {
            // The key runs to the first '=' and the value is everything after it, so a value may
            // itself contain '='.
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            Bundle bundle = top;
            if (key.contains(".")) {
                // Only the first dot splits: the outer name comes before it, and the rest, further
                // dots included, is the key inside.
                String outer = key.substring(0, key.indexOf('.'));
                key = key.substring(key.indexOf('.') + 1);
                if (outer.endsWith("]")) {
                    // For OUTER[i] the list under OUTER is created if absent and padded with empty
                    // Bundles up to index i, so ITEMS[2].X=1 on an empty bundle gives three
                    // Bundles with X only in the last.
                    int index = Integer.parseInt(outer.substring(outer.indexOf('[') + 1, outer.length() - 1));
                    outer = outer.substring(0, outer.indexOf('['));
                    if (top.getParcelableArrayList(outer) == null) {
                        top.putParcelableArrayList(outer, new ArrayList<Bundle>());
                    }
                    ArrayList<Bundle> list = top.getParcelableArrayList(outer);
                    while (list.size() <= index) {
                        list.add(new Bundle());
                    }
                    bundle = list.get(index);
                } else {
                    if (top.getBundle(outer) == null) {
                        top.putBundle(outer, new Bundle());
                    }
                    bundle = top.getBundle(outer);
                }
            }
            // A suffix after ':' names the type and is stripped from the key; the key's prefix
            // decides only when no suffix is given.
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            if (type.equals("int") || type.isEmpty() && key.startsWith("BUNDLE_INT_")) {
                bundle.putInt(key, Integer.parseInt(value));
            } else if (type.equals("long") || type.isEmpty() && key.startsWith("BUNDLE_LONG_")) {
                bundle.putLong(key, Long.parseLong(value));
            } else if (type.equals("boolean") || type.isEmpty() && key.startsWith("BUNDLE_BOOLEAN_")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, and false
                // for anything else.
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            } else if (type.equals("float")) {
                bundle.putFloat(key, Float.parseFloat(value));
            } else if (type.equals("uri")) {
                bundle.putParcelable(key, Uri.parse(value));
            } else if (key.startsWith("BUNDLE_STRINGARRAYLIST_")) {
                // The value is split on commas, so a,b,c gives three strings.
                bundle.putStringArrayList(key, new ArrayList<>(Arrays.asList(value.split(","))));
            } else {
                // An unnamed suffix such as :double also ends here as a string, unless the key has
                // the string-list prefix.
                bundle.putString(key, value);
            }
        }
        return top;
    }

    static String text(Bundle bundle) {
        if (bundle == null) {
            return "{}";
        }
        StringBuilder text = new StringBuilder("{");
        // Keys are sorted through a TreeSet so the printed order is stable; a separator goes
        // before every entry after the first, since "{" alone has length 1.
        for (String key : new java.util.TreeSet<>(bundle.keySet())) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value(bundle.get(key)));
        }
        return text.append('}').toString();
    }

    /** A device as its name and ID, a list item by item, a Bundle by its entries. */
    static Object value(Object value) {
        // A Bundle holding a device name is shown as that name and its ID instead of all its
        // entries; lists are converted item by item, so Bundles inside a list are shown the same
        // way.
        if (value instanceof Bundle && ((Bundle) value).containsKey("BUNDLE_STRING_DEVICE_NAME")) {
            return ((Bundle) value).getString("BUNDLE_STRING_DEVICE_NAME") + " " + ((Bundle) value).getString("BUNDLE_STRING_ID");
        } else if (value instanceof Bundle) {
            return text((Bundle) value);
        } else if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(value(item));
            }
            return items;
        }
        return value;
    }
}
