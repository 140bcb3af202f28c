/*
 * Watches system broadcasts for Wi‑Fi, peer‑to‑peer, hotspot, Ethernet, airplane mode, screen and
 * unlock changes and turns them into named events for SystemEventListener objects. start() builds
 * an intent filter from the monitored EventSource values and registers the inner receiver. Each
 * broadcast is routed to a check method, which reads the intent and cached state, updates fields
 * such as ethernetConnected, p2pConnected, p2pInterface and lastBssid, and posts an event.
 * postEvent queues events on a private handler thread, where dispatchEvent adds the bound
 * interface and calls the listeners in order. stop() unregisters the receiver and ends the thread;
 * release() drops the listeners.
 */
package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import app.support.DeviceUtils;
import app.support.Logger;
import listener.SystemEventListener;

public class SystemEventMonitor {

    public final static Logger log = Logger.create2("SystemEventMonitor", "ServiceCommon");

    public final Context context;
    /**
     * The monitored sources, fixed at construction; start() reads them to build the filter.
     */
    public final EnumSet sources;
    /**
     * Guarded by its own monitor, which is held in addListeners, in release and for the whole
     * dispatch loop.
     */
    public final ArrayList listeners = new ArrayList();
    public final WifiManager wifiManager;
    public final ConnectivityManager connectivityManager;
    /**
     * Guards handlerThread and handler, so postEvent and stop() never see a half-built or
     * half-reset pair.
     */
    public final Object lock = new Object();
    /**
     * BSSID of the last reported access point; stays null until the first connected Wi‑Fi
     * broadcast that has an address and a BSSID.
     */
    public String lastBssid = null;
    //Ethernet
    public boolean ethernetEnabled = true;
    /**
     * Cached by the last checkEthernetState call that saw CONNECTED or DISCONNECTED;
     * isNetworkAvailable reads it for "eth0".
     */
    public boolean ethernetConnected = false;
    //Events
    public boolean registered;
    public HandlerThread handlerThread = null;
    public Handler handler = null;
    // P2P
    public boolean p2pConnected = false;
    /**
     * Interface of the last connected peer‑to‑peer group, kept so a later disconnect broadcast
     * without group info can still name it.
     */
    public String p2pInterface = null;

    /**
     * Each handled action goes to one check method. Actions in the filter that are not listed
     * here, such as the supplicant and peer-list ones, are received and have no effect.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action == null) {
                SystemEventMonitor.logger().warn("onReceive", "intent.getAction() == null!");
                return;
            }

            switch (action) {
                case "android.net.wifi.WIFI_STATE_CHANGED":
                case "android.net.wifi.STATE_CHANGE":
                    SystemEventMonitor.this.checkWifiState(intent);
                    break;

                case "android.intent.action.SCREEN_ON":
                case "android.intent.action.SCREEN_OFF":
                case "android.intent.action.USER_PRESENT":
                    SystemEventMonitor.this.checkScreenState(intent);
                    break;

                case "android.net.wifi.p2p.CONNECTION_STATE_CHANGE":
                    SystemEventMonitor.this.checkP2pState(intent);
                    break;

                case "android.net.wifi.WIFI_AP_STATE_CHANGED":
                    SystemEventMonitor.this.checkHotspotState(intent);
                    break;

                case "android.net.conn.CONNECTIVITY_CHANGE":
                    // Ethernet changes arrive through the general connectivity action, so they are
                    // only checked while Ethernet monitoring is on; passing true makes the check
                    // post events.
                    if (SystemEventMonitor.isEthernetMonitored(SystemEventMonitor.this)) {
                        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_ETHERNET)) {
                            SystemEventMonitor.this.checkEthernetState(true);
                        }
                    }
                    break;

                case "android.intent.action.AIRPLANE_MODE":
                    // The setting value, 1 for on and 0 for off, is passed on unchanged.
                    SystemEventMonitor.this.onAirplaneModeChanged(SystemEventMonitor.this.getAirplaneModeOn(context));
            }
        }
    };

    /**
     * Throws on an empty source set. A WifiManager is only obtained when WIFI is monitored.
     * Without it, getBssid() returns null, getIpAddress() returns -1 and "wlan0" is never
     * reported available.
     */
    public SystemEventMonitor(final Context context, final EnumSet sources) {
        this.context = context;
        this.sources = sources;

        if (sources.isEmpty()) {
            throw new IllegalArgumentException("There must be some monitored events!");
        }

        if (sources.contains(EventSource.WIFI)) {
            this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } else {
            this.wifiManager = null;
        }

        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.registered = false;
    }

    public static boolean isEthernetMonitored(SystemEventMonitor monitor) {
        return monitor.ethernetEnabled;
    }

    public static Logger logger() {
        return log;
    }

    /**
     * Null entries are skipped and duplicates are kept, so a listener added twice gets each event
     * twice.
     */
    public void addListeners(List listeners) {
        synchronized (this.listeners) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                SystemEventListener listener = (SystemEventListener) iterator.next();
                if (listener != null) {
                    this.listeners.add(listener);
                }
            }

        }
    }

    /**
     * Value 1 also clears p2pConnected without posting a peer‑to‑peer event, so "p2p-wlan0-0"
     * reads as unavailable until the next connected peer‑to‑peer broadcast.
     */
    public void onAirplaneModeChanged(int isAirplaneMode) {
        String eventType = "";

        switch (isAirplaneMode) {
            case 0:
                eventType = "com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_OFF";
                break;
            case 1:
                this.p2pConnected = false;
                eventType = "com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_ON";
        }

        this.notifyEvent(eventType);
    }

    /**
     * With handleEvent false only the cached flag is refreshed, which is what checkWifiState
     * needs; with true, events are posted as well. Returns false when Ethernet is disabled or
     * there is no ConnectivityManager.
     */
    public boolean checkEthernetState(boolean handleEvent) {

        if (!this.ethernetEnabled) {
            return false;
        }

        if (this.connectivityManager == null) {
            log.errorAndStore("checkEthernetState", "ConnectivityManager is null!");
            return false;
        }

        NetworkInfo ethernet = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifi = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Ethernet network counts as DISCONNECTED, so a device without Ethernet posts a
        // disconnect event on each connectivity broadcast the receiver handles.
        NetworkInfo.DetailedState eth0DetailedState = ethernet == null ? NetworkInfo.DetailedState.DISCONNECTED : ethernet.getDetailedState();
        log.info("checkEthernetState", "Ethernet Interface (eth0): " + eth0DetailedState + " " + handleEvent);

        switch (eth0DetailedState) {


            case CONNECTED:
                this.ethernetConnected = true;
                if (handleEvent) {
                    // Order on connect: listeners hear that Wi‑Fi is disabled before they hear
                    // that Ethernet is connected.
                    if (wifi != null && wifi.isConnected()) {
                        this.notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
                    }

                    this.notifyEvent("com.sec.android.allshare.event.EVENT_ETHERNET_CONNECTED");
                }
                break;

            case DISCONNECTED:
                this.ethernetConnected = false;
                if (handleEvent) {
                    this.notifyEvent("com.sec.android.allshare.event.EVENT_ETHERNET_DISCONNECTED");
                    // Reverse order on disconnect: Ethernet down first, then Wi‑Fi enabled again
                    // if it is still connected.
                    if (wifi != null && wifi.isConnected()) {
                        this.notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_ENABLED");
                    }
                }
                break;

            // Transitional states such as CONNECTING leave ethernetConnected unchanged and post
            // nothing.
            default:
                break;
        }

        return this.ethernetConnected;
    }

    public void checkHotspotState(Intent intent) {
        // Any other state, including the default used when the extra is missing, posts nothing.
        int wifiApState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
        log.info("checkHotspotState", "WIFI AP STATE: " + wifiApState);
        // 11: hotspot disabled, 13: hotspot enabled
        if (wifiApState == 11) {
            this.notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_AP_DISABLED");
        } else if (wifiApState == 13) {
            this.notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_AP_ENABLED");
        }
    }

    public void checkP2pState(Intent intent) {

        Bundle extras = new Bundle();

        NetworkInfo networkInfo = DeviceUtils.getParcelableExtraCompat(intent, "networkInfo", NetworkInfo.class);
        String action = "com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED";
        // Anything other than a connected network info, including a missing extra, is treated as
        // disabled.
        if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            action = "com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED";
        }

        WifiP2pGroup p2pGroup = DeviceUtils.getParcelableExtraCompat(intent, "p2pGroupInfo", WifiP2pGroup.class);
        String boundIf = null;
        if (p2pGroup != null) {
            boundIf = p2pGroup.getInterface();
            extras.putString("BUNDLE_STRING_BOUND_INTERFACE", boundIf);
        }

        // Example: a disconnect broadcast without group info yields the interface remembered from
        // the last connect, such as "p2p-wlan0-0"; if none was ever seen, the extra is put as
        // null.
        if (action.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED") && boundIf == null) {
            extras.putString("BUNDLE_STRING_BOUND_INTERFACE", this.p2pInterface);
        } else if (action.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED") && boundIf != null) {
            this.p2pInterface = boundIf;
        }

        // dispatchEvent adds no interface for the peer‑to‑peer actions, so the bound interface in
        // these extras comes only from this method.
        this.p2pConnected = action.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED");
        this.postEvent(action, extras);
    }

    public void checkScreenState(Intent intent) {
        // From the receiver only the three actions below arrive here, so each one maps to an event
        // name.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String eventName = "";

            switch (action) {
                case "android.intent.action.USER_PRESENT":
                    eventName = "com.sec.android.allshare.event.EVENT_USER_PRESENT";
                    break;

                case "android.intent.action.SCREEN_OFF":
                    eventName = "com.sec.android.allshare.event.EVENT_SCREEN_OFF";
                    break;

                case "android.intent.action.SCREEN_ON":
                    eventName = "com.sec.android.allshare.event.EVENT_SCREEN_ON";
            }

            this.notifyEvent(eventName);
        }
    }

    public void checkWifiState(Intent intent) {
        // The wifi_state extra comes with the Wi‑Fi enable-state broadcast. The connection
        // broadcast lacks it, reads as WIFI_STATE_UNKNOWN and falls through to the network-info
        // branch.
        if (intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
            this.notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
        } else {
            // Stays UNKNOWN for enable-state broadcasts, which carry no network info, so those
            // post nothing unless Wi‑Fi was disabled.
            NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;

            NetworkInfo networkInfo = DeviceUtils.getParcelableExtraCompat(intent, "networkInfo", NetworkInfo.class);
            if (networkInfo != null) {
                wifiState = networkInfo.getState();
            }

            log.info("checkWifiState", "WIFI STATE: " + wifiState);
            switch (wifiState) {
                case DISCONNECTED:
                    this.notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
                    break;

                case CONNECTED:
                    // A connected eth0 suppresses the Wi‑Fi event; checkEthernetState(false) also
                    // refreshes ethernetConnected without posting anything.
                    if (this.ethernetEnabled && this.checkEthernetState(false)) {
                        log.info("checkWifiState", "The eth0 is connected, so use eth0");
                    } else if (this.getIpAddress() != 0 && this.getBssid() != null) {
                        // The first connection only records the BSSID and reports Wi‑Fi enabled; a
                        // later connect to a different BSSID reports an access‑point change
                        // instead.
                        if (this.hasBssidChanged()) {
                            this.notifyEvent("com.sec.android.allshare.event.EVENT_AP_CHANGED");
                        } else {
                            this.notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_ENABLED");
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Also unregisters the receiver, but the handler thread keeps running; only stop() quits it.
     */
    public void release() {
        synchronized (this.listeners) {
            this.listeners.clear();
        }

        if (this.registered) {
            this.context.unregisterReceiver(this.receiver);
        }

        this.registered = false;
    }

    public int getAirplaneModeOn(Context context) {
        // A missing setting reads as 0, meaning off.
        return android.provider.Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    public String getBssid() {
        return this.wifiManager != null && this.wifiManager.getConnectionInfo() != null ? this.wifiManager.getConnectionInfo().getBSSID() : null;
    }

    public int getIpAddress() {
        // -1 means no WifiManager or no connection info; checkWifiState treats 0 as no address.
        return this.wifiManager != null && this.wifiManager.getConnectionInfo() != null ? this.wifiManager.getConnectionInfo().getIpAddress() : -1;
    }

    /**
     * Returns true only when a BSSID was stored and the current one differs. The first call and
     * every true result store the current value. Example: stored "a", current "b" gives true and
     * stores "b"; the next call on "b" gives false.
     */
    public boolean hasBssidChanged() {
        if (this.lastBssid == null) {
            this.updateBssid();
            return false;
        } else if (this.lastBssid.equals(this.getBssid())) {
            return false;
        } else {
            this.updateBssid();
            return true;
        }
    }

    public final void updateBssid() {
        this.lastBssid = this.getBssid();
    }


    /**
     * Wi‑Fi counts as available when enabled, not necessarily connected. eth0 uses the cached
     * flag. Peer‑to‑peer matches only the fixed name "p2p-wlan0-0", not p2pInterface. Any other
     * name returns false.
     */
    public boolean isNetworkAvailable(String networkInterface) {
        if (networkInterface.equals("wlan0")) {
            if (this.wifiManager == null) {
                log.errorAndStore("isNetworkAvailable", "WifiManager is null!");
                return false;
            }
            return this.wifiManager.isWifiEnabled();
        }
        if (this.ethernetEnabled && networkInterface.equals("eth0")) {
            return this.ethernetConnected;
        }
        return networkInterface.equals("p2p-wlan0-0") && this.p2pConnected;
    }

    /**
     * Runs on the handler thread and writes into the Bundle that was given to postEvent. Ethernet
     * events get "eth0" only while Ethernet is enabled; Wi‑Fi and hotspot events always get
     * "wlan0", replacing any interface already set; other actions keep their extras.
     */
    public void dispatchEvent(String action, Bundle extras) {

        switch (action) {

            case "com.sec.android.allshare.event.EVENT_ETHERNET_DISCONNECTED":
            case "com.sec.android.allshare.event.EVENT_ETHERNET_CONNECTED":
                if (this.ethernetEnabled) {
                    extras.putString("BUNDLE_STRING_BOUND_INTERFACE", "eth0");
                }

                break;

            case "com.sec.android.allshare.event.EVENT_WIFI_ENABLED":
            case "com.sec.android.allshare.event.EVENT_WIFI_DISABLED":
            case "com.sec.android.allshare.event.EVENT_AP_CHANGED":
            case "com.sec.android.allshare.event.EVENT_WIFI_AP_ENABLED":
            case "com.sec.android.allshare.event.EVENT_WIFI_AP_DISABLED":
                extras.putString("BUNDLE_STRING_BOUND_INTERFACE", "wlan0");
        }

        // The lock is held while every listener runs, so addListeners and release on other threads
        // wait for the whole dispatch. A slow listener also delays later events, and every
        // listener receives the same Bundle instance.
        synchronized (this.listeners) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                SystemEventListener listener = (SystemEventListener) iterator.next();
                listener.onEvent(action, extras);
            }

        }
    }

    public void notifyEvent(String action) {
        // Each event gets a new Bundle because dispatchEvent writes into it.
        this.postEvent(action, new Bundle());
    }

    /**
     * The handler thread is created lazily and recreated after stop(), so posting works even
     * before start(). All events pass through one looper, so listeners see them in posting order.
     */
    public void postEvent(String action, Bundle extras) {
        log.info("notifyEvent", action);
        synchronized (this.lock) {

            // Both fields are null after stop(), so the next post builds a new thread and handler.
            if (this.handler == null) {

                if (this.handlerThread == null) {
                    this.handlerThread = new HandlerThread("SystemEventMonitorHandlerThread");
                    this.handlerThread.start();
                }

                this.handler = new Handler(this.handlerThread.getLooper()) {
                    public void handleMessage(Message msg) {
                        // The what value 1 marks event messages; postEvent sets it below.
                        if (msg.what == 1) {
                            SystemEventMonitor.EventMessage event = (SystemEventMonitor.EventMessage) msg.obj;
                            SystemEventMonitor.this.dispatchEvent(event.action, event.extras);
                        }

                    }
                };
            }

            Message msgObj = this.handler.obtainMessage();
            msgObj.what = 1;
            SystemEventMonitor.EventMessage event = new SystemEventMonitor.EventMessage();
            event.action = action;
            event.extras = extras;
            msgObj.obj = event;
            // Dispatch happens on the handler thread, not on the caller's thread, so the check
            // methods return before any listener runs.
            this.handler.sendMessage(msgObj);

        }
    }

    /**
     * A second registration is skipped. ethernetEnabled is read here, so a later change only
     * affects the filter after stop() and start().
     */
    public void start() {

        if (this.registered) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        Iterator iterator = this.sources.iterator();

        while (iterator.hasNext()) {
            EventSource source = (EventSource) iterator.next();
            List actions = source.getActions(this.ethernetEnabled);
            Iterator actionIterator = actions.iterator();

            while (actionIterator.hasNext()) {
                String action = (String) actionIterator.next();
                intentFilter.addAction(action);
            }
        }

        // From API 33 on, the overload with flags registers the receiver as not exported, so other
        // apps cannot send to it while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this.receiver, intentFilter);
        } else {
            this.context.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        this.registered = true;
    }

    /**
     * Does nothing unless registered. Quitting the looper drops events still queued, and the
     * listeners are kept, so start() can resume delivery to them.
     */
    public void stop() {
        if (this.registered) {
            this.context.unregisterReceiver(this.receiver);
            this.registered = false;
            // Taken so that a postEvent running at the same time either finishes on the old
            // handler or builds a new one after the reset.
            synchronized (this.lock) {
                if (this.handlerThread != null) {
                    this.handlerThread.quit();
                    this.handlerThread = null;
                    this.handler = null;
                }

            }

        }
    }

    /**
     * Each source maps to the broadcast actions that start() adds to the filter.
     */
    public enum EventSource {

        WIFI(Arrays.asList(
                "android.net.wifi.WIFI_STATE_CHANGED",
                "android.net.wifi.STATE_CHANGE",
                "android.net.wifi.supplicant.CONNECTION_CHANGE",
                "android.net.wifi.supplicant.STATE_CHANGE")),

        P2P(Arrays.asList(
                "android.net.wifi.p2p.CONNECTION_STATE_CHANGE",
                "android.net.wifi.p2p.PEERS_CHANGED",
                "android.net.wifi.p2p.STATE_CHANGED",
                "android.net.wifi.p2p.THIS_DEVICE_CHANGED")),

        AP(Arrays.asList("android.net.wifi.WIFI_AP_STATE_CHANGED")),
        ETH0(Arrays.asList("android.net.conn.CONNECTIVITY_CHANGE")),
        AIRPLANE_MODE(Arrays.asList("android.intent.action.AIRPLANE_MODE")),
        SCREEN(Arrays.asList(new String[]{"android.intent.action.SCREEN_ON", "android.intent.action.SCREEN_OFF"})),
        UNLOCK(Arrays.asList(new String[]{"android.intent.action.USER_PRESENT"}));

        public List actions;

        EventSource(List actions) {
            this.actions = actions;
        }

        /**
         * Returns a new array on each call, holding all seven sources in declaration order.
         */
        public static SystemEventMonitor.EventSource[] getAll() {
            return new SystemEventMonitor.EventSource[]{WIFI, P2P, AP, ETH0, AIRPLANE_MODE, SCREEN, UNLOCK};
        }

        public List getActions(boolean ethernetEnabled) {
            // ETH0 yields no actions while Ethernet is disabled, so connectivity broadcasts are
            // not registered; every other source returns its list whatever the flag is.
            return this.name().equals(ETH0.name()) && !ethernetEnabled ? Collections.emptyList() : this.actions;
        }
    }

    /**
     * Carries one queued event from postEvent to the handler, which unpacks it for dispatchEvent.
     */
    public static class EventMessage {
        public String action;
        public Bundle extras;
    }
}
