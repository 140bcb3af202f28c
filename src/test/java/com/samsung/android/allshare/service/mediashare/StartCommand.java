package com.samsung.android.allshare.service.mediashare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.devices.StandInDevices;
import upnp.mediashare.LoopbackStack;

/**
 * The start command: ServiceManager under Robolectric, used as a client app uses it, with the
 * stand-in devices on loopback. It binds, subscribes to the discovery and renderer events, brings
 * the Wi-Fi interface up (pointed at loopback), sends each request of the file named by
 * -Drequests (default: requests.txt), prints each reply and event as it comes, then unbinds.
 * A line is an action ID, then key=value bundle entries; the key's prefix gives the value's type
 * (BUNDLE_INT_, BUNDLE_LONG_, BUNDLE_BOOLEAN_, BUNDLE_STRINGARRAYLIST_ comma-separated, else a
 * string; KEY:int=, KEY:long= and KEY:boolean= name the type outright), and OUTER.KEY=value puts the
 * entry in a Bundle under OUTER. $RENDERER, $SCREENSHARING and $SERVER stand for the stand-in devices' IDs as the
 * service lists them, $MEDIA for the folder of sample files (sample.jpg, sample.mp4), which the
 * stand-in media server also serves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    static final String PREFIX = "com.sec.android.allshare.event.";
    final LinkedBlockingQueue<CVMessage> replies = new LinkedBlockingQueue<>();
    final List<String> deviceIds = new ArrayList<>();
    final List<String> deviceNames = new ArrayList<>();

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("requests", "requests.txt")).toPath());
        Path media = Files.createTempDirectory("media");
        Files.write(media.resolve("sample.jpg"), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        Files.write(media.resolve("sample.mp4"), new byte[64 * 1024]);
        System.setProperty("mediashare.interface", "lo");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent bind = new Intent("com.samsung.android.allshare.service.mediashare.SUBSCRIBE_SERVICE");
        ServiceController<ServiceManager> service = Robolectric.buildService(ServiceManager.class, bind).create();
        ISubscriber subscriber = ISubscriber.Stub.asInterface(service.get().onBind(bind));
        System.out.println("bound, service version " + subscriber.getServiceVersion());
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
        for (String kind : Arrays.asList("PROVIDER", "IMAGE_VIEWER", "AV_PLAYER", "SMARTCONTROL", "FILERECEIVER", "SCREENSHARING")) {
            subscriber.subscribeEvent("1", message(0, PREFIX + "EVENT_" + kind + "_DISCOVERY", new Bundle(), client));
        }

        wifiUp();
        StandInDevices devices = StandInDevices.start("127.0.0.2", 0,
                List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())), media);
        String renderer = awaitDevice("Stand-in TV");
        String screenSharing = awaitDevice("Stand-in Screen Sharing");
        String server = awaitDevice("Stand-in Media Server");
        Bundle device = new Bundle();
        device.putString("BUNDLE_STRING_ID", renderer);
        subscriber.subscribeEvent("1", message(0, PREFIX + "EVENT_DEVICE_SUBSCRIBE", device, client));

        long id = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            line = line.replace("$RENDERER", String.valueOf(renderer)).replace("$SCREENSHARING", String.valueOf(screenSharing))
                    .replace("$SERVER", String.valueOf(server)).replace("$MEDIA", media.toString());
            String[] words = line.split("\\s+");
            CVMessage request = message(2, words[0], bundle(Arrays.copyOfRange(words, 1, words.length)), client);
            request.setMsgID(++id);
            System.out.println("> " + line);
            CVMessage reply = subscriber.requestCVSync("1", request);
            if (reply.getMsgType() == 1 && subscriber.requestCVAsync("1", request)) {
                reply = awaitReply(id);
            }
            System.out.println("< " + (reply == null ? "no reply" : text(reply.getBundle())));
        }

        service.get().onUnbind(bind);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("unbound, stopped by itself: " + shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        devices.stop();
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
        if (device == null) {
            System.out.println("event " + event.getEventID().replace(PREFIX, "") + " " + text(bundle));
            return;
        }
        System.out.println("event " + event.getEventID().replace(PREFIX, "") + " " + bundle.getString("BUNDLE_STRING_TYPE")
                + " " + device.getString("BUNDLE_STRING_DEVICE_NAME") + " " + device.getString("BUNDLE_STRING_ID"));
        if ("ADDED".equals(bundle.getString("BUNDLE_STRING_TYPE"))) {
            deviceIds.add(device.getString("BUNDLE_STRING_ID"));
            deviceNames.add(device.getString("BUNDLE_STRING_DEVICE_NAME"));
        }
    }

    String awaitDevice(String name) throws InterruptedException {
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

    CVMessage awaitReply(long id) throws InterruptedException {
        for (int i = 0; i < 900; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            Bundle bundle = top;
            if (key.contains(".")) {
                String outer = key.substring(0, key.indexOf('.'));
                if (top.getBundle(outer) == null) {
                    top.putBundle(outer, new Bundle());
                }
                bundle = top.getBundle(outer);
                key = key.substring(key.indexOf('.') + 1);
            }
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            if (type.equals("int") || type.isEmpty() && key.startsWith("BUNDLE_INT_")) {
                bundle.putInt(key, Integer.parseInt(value));
            } else if (type.equals("long") || type.isEmpty() && key.startsWith("BUNDLE_LONG_")) {
                bundle.putLong(key, Long.parseLong(value));
            } else if (type.equals("boolean") || type.isEmpty() && key.startsWith("BUNDLE_BOOLEAN_")) {
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            } else if (key.startsWith("BUNDLE_STRINGARRAYLIST_")) {
                bundle.putStringArrayList(key, new ArrayList<>(Arrays.asList(value.split(","))));
            } else {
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
        for (String key : new java.util.TreeSet<>(bundle.keySet())) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value(bundle.get(key)));
        }
        return text.append('}').toString();
    }

    /** A device as its name and ID, a list item by item, a Bundle by its entries. */
    static Object value(Object value) {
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
