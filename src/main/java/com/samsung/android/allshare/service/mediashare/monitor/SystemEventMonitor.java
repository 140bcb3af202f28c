/*
 * Watches Android system broadcasts for Wi-Fi, Wi-Fi P2P, hotspot, Ethernet, airplane mode and
 * screen changes, and turns them into named events for ServiceManager. startMonitor registers one
 * receiver, and its onReceive sends each action to a check method. That method reads intent extras
 * or live system state, updates cached fields (mBssid, mIsP2pAvailable, mIsEthernetAvailable) and
 * calls notifyEvent. notifyEvent queues the event name on a lazily created background handler
 * thread, where notifyByHandler adds the bound interface name to a bundle and forwards it.
 * isNetworkAvailable and isNetworkConnect answer from the same cached flags and system managers,
 * and stopMonitor or fini unregister the receiver and quit the thread.
 */
package com.samsung.android.allshare.service.mediashare.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.ServiceManager;

/**
 * This class is deal with system events such as airplane mode, screen, and the
 * connection between phone and network
 */

public class SystemEventMonitor {
    /**
     * Log tag for every DLog call here, taken from the runtime class name.
     */
    private final String mTag = this.getClass().getSimpleName();
    /**
     * Receives every forwarded event through notifyEvent2Operator and the screen on/off status
     * through setScreenStatus.
     */
    private ServiceManager mServiceManager = null;
    private WifiManager mWifiManager = null;
    private ConnectivityManager mConnectivityManager = null;
    private PowerManager mPowerManager = null;

    /**
     * Interface names fixed in init; they label the interface in outgoing bundles and are the
     * names isNetworkAvailable compares its argument against.
     */
    private String mWifiInterfaceName = null;
    private String mP2pInterfaceName = null;
    private String mEth0InterfaceName = null;
    /**
     * BSSID of the last access point seen while connected; null until the first connected Wi-Fi
     * event, and isAPChanged compares new connections against it.
     */
    private String mBssid = null;

    /**
     * True between registerReceiver and unregisterReceiver, so startMonitor cannot register twice
     * and stopMonitor or fini cannot unregister a receiver that is not registered, which Android
     * rejects with IllegalArgumentException.
     */
    private boolean mStarted = false;

    /**
     * Compared against the integer read from Settings.Global.AIRPLANE_MODE_ON;
     * checkAirplaneModeState ignores any other value.
     */
    private static final int AIRPLANE_MODE_OFF = 0;
    private static final int AIRPLANE_MODE_ON = 1;

    /**
     * Gates the Ethernet intent filter, the receiver's connectivity branch, the eth0 lookup in
     * isNetworkAvailable and the Ethernet notifications; mIsEthernetAvailable is the cached eth0
     * state written by checkEthernetState.
     */
    private boolean mFeatureSupportEthernet = false;
    private boolean mIsEthernetAvailable = false;

    /**
     * Stores the manager and fetches system services; nothing is monitored until startMonitor is
     * called.
     */
    public SystemEventMonitor(ServiceManager manager) {
        mServiceManager = manager;
        init();
    }

    /**
     * Uses the static ServiceManager.getContext(), so that context must already be set before this
     * monitor is constructed.
     */
    private void init() {
        mWifiManager = (WifiManager) ServiceManager.getContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) ServiceManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mPowerManager = (PowerManager) ServiceManager.getContext().getSystemService(Context.POWER_SERVICE);
        mWifiInterfaceName = String.valueOf("wlan0");
        mP2pInterfaceName = String.valueOf("p2p-wlan0-0");
        mEth0InterfaceName = String.valueOf("eth0");

        mStarted = false;
    }

    private int getAirplaneModeState(Context context) {
        // Reads the global setting directly and falls back to 0, which checkAirplaneModeState
        // treats as off, when the setting is absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    /**
     * Handles both WIFI_STATE_CHANGED and NETWORK_STATE_CHANGED intents; only a disabled radio or
     * a CONNECTED or DISCONNECTED network state produces an event.
     */
    private void checkWifiState(Intent intent) {
        // An intent without this extra, such as a network-state broadcast, gets WIFI_STATE_UNKNOWN
        // and so goes down the NetworkInfo path below.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            DLog.v(mTag, "checkWifiState", "WIFI STATE: DISABLED");
            notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
        } else {
            NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
            // The network info extra can be null while the intent is received.
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (netInfo != null) {
                state = netInfo.getState();
            }

            // Intermediate states such as CONNECTING fall to default and send nothing.
            switch (state) {
                case CONNECTED:
                    // When Ethernet is supported and eth0 is up, the Wi-Fi connection is not
                    // announced; passing false refreshes the Ethernet flag without sending
                    // Ethernet events.
                    if (mFeatureSupportEthernet) {
                        if (checkEthernetState(false) == true) {
                            DLog.v(mTag, "checkWifiState", "The eth0 is connected, so use eth0");
                            break;
                        }
                    }
                    // A zero IP means no address has been assigned and a null BSSID means no
                    // associated access point; in either case no event is sent, and a later
                    // broadcast that has both is needed.
                    if (getIpAddress() != 0) {
                        if (getBssid() != null) {
                            // isAPChanged also records the BSSID; for example with mBssid "A",
                            // connecting to "B" sends AP_CHANGED and stores "B", and a later
                            // connect on "B" sends WIFI_ENABLED.
                            if (isAPChanged()) {
                                DLog.v(mTag, "checkWifiState", "WIFI STATE: AP CHANGED");
                                notifyEvent("com.sec.android.allshare.event.EVENT_AP_CHANGED");
                            } else {
                                DLog.v(mTag, "checkWifiState", "WIFI STATE: CONNECTED");
                                notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_ENABLED");
                            }
                        }
                    }
                    break;
                case DISCONNECTED:
                    DLog.v(mTag, "checkWifiState", "WIFI STATE: DISCONNECTED");
                    notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Derives the P2P link state and caches it in mIsP2pAvailable for isNetworkAvailable, asking
     * ConnectivityManager when the intent carries no NetworkInfo.
     */
    private void checkP2PState(Intent intent) {
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        // The network info extra can be null while the intent is received.
        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (netInfo != null) {
            state = netInfo.getState();
        } else {
            // 13: Wi-Fi P2P network type
            state = mConnectivityManager.getNetworkInfo(13).getState();
        }

        // Only CONNECTED and DISCONNECTED change the cached flag and notify; other states leave
        // mIsP2pAvailable as it was.
        switch (state) {
            case CONNECTED:
                DLog.v(mTag, "checkP2PState", "WIFI P2P STATE: CONNECTED");
                mIsP2pAvailable = true;
                notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED");
                break;
            case DISCONNECTED:
                DLog.v(mTag, "checkP2PState", "WIFI P2P STATE: DISCONNECTED");
                mIsP2pAvailable = false;
                notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED");
                break;
            default:
                break;

        }
    }

    /**
     * Turning airplane mode on also clears the P2P flag, so isNetworkAvailable reports the P2P
     * interface down without waiting for a P2P broadcast.
     */
    private void checkAirplaneModeState(int airModeState) {
        switch (airModeState) {
            case AIRPLANE_MODE_OFF:
                DLog.v(mTag, "checkAirplaneModeState", "AIRPLANE MODE: OFF");
                notifyEvent("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_OFF");
                break;
            case AIRPLANE_MODE_ON:
                DLog.v(mTag, "checkAirplaneModeState", "AIRPLANE MODE: ON");
                mIsP2pAvailable = false;
                notifyEvent("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_ON");
                break;
        }
    }

    /**
     * Each of the three actions maps to its own event; a null intent, null action or any other
     * action does nothing.
     */
    private void checkScreenState(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                DLog.v(mTag, "checkScreenState", "SCREEN STATE: ON");
                notifyEvent("com.sec.android.allshare.event.EVENT_SCREEN_ON");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                DLog.v(mTag, "checkScreenState", "SCREEN STATE: OFF");
                notifyEvent("com.sec.android.allshare.event.EVENT_SCREEN_OFF");
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                DLog.v(mTag, "checkScreenState", "SCREEN STATE: USER_PRESENT");
                notifyEvent("com.sec.android.allshare.event.EVENT_USER_PRESENT");
            }
        }
    }

    /**
     * Hotspot states other than the two handled here, such as transitional ones, are only logged
     * and produce no event.
     */
    private void checkHotspotState(Intent intent) {
        int hotspotState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        // 11: hotspot disabled, 13: hotspot enabled
        if (hotspotState == 11) {
            DLog.v(mTag, "checkHotspotState", "WIFI AP STATE: DISABLED");
            notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_AP_DISABLED");
        } else if (hotspotState == 13) {
            DLog.v(mTag, "checkHotspotState", "WIFI AP STATE: ENABLED");
            notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_AP_ENABLED");
        } else {
            DLog.v(mTag, "checkHotspotState", "WIFI AP STATE: " + hotspotState);
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread; the checks it calls only
     * read state and queue events, and the heavier forwarding happens on the handler thread.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action is logged and ignored instead of being compared.
            if (action == null) {
                DLog.w(mTag, "onReceive", "intent.getAction() == null!");
            } else {
                // Both Wi-Fi actions share checkWifiState, which decides from the extras present
                // which kind of intent it got.
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                    checkWifiState(intent);

                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                    checkWifiState(intent);

                if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
                    checkP2PState(intent);

                // The new airplane state is read from the global setting, not from an intent
                // extra.
                if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
                    checkAirplaneModeState(getAirplaneModeState(context));

                if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF)
                        || action.equals(Intent.ACTION_USER_PRESENT))
                    checkScreenState(intent);

                // Connectivity broadcasts reach here only when Ethernet support is on, and they
                // run the Ethernet check with notifications enabled.
                if (mFeatureSupportEthernet) {
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_ETHERNET)) {
                            DLog.v(mTag, "checkEthernetState", "Ethernet conntivity broadcast receiver");
                            checkEthernetState(true);
                        }
                    }
                }

                // The hotspot action is matched by the same literal string that startMonitor adds
                // to the filter.
                if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                    checkHotspotState(intent);
                }
            }
        }

    };

    /**
     * Reads the current connection info on each call; nothing is cached.
     */
    public String getMacAddress() {
        return mWifiManager.getConnectionInfo().getMacAddress();
    }

    private int getIpAddress() {
        return mWifiManager.getConnectionInfo().getIpAddress();
    }

    private String getBssid() {
        return mWifiManager.getConnectionInfo().getBSSID();
    }

    private void setBssid() {
        mBssid = getBssid();
    }

    /**
     * Returns true only when a BSSID was already stored and the current one differs, replacing the
     * stored value. The first call after mBssid is null just records the BSSID and returns false.
     */
    private boolean isAPChanged() {
        boolean isAPChanged = false;
        if (mBssid == null) { // Wifi Enable
            setBssid();
        } else { // Wifi Change
            if (!mBssid.equals(getBssid())) {
                setBssid();
                isAPChanged = true;
            }
        }

        return isAPChanged;
    }

    /**
     * Unregisters only if started, but quits the handler thread whenever one exists; clearing both
     * references makes the next notifyEvent build a fresh thread and handler.
     */
    public void fini() {
        if (mStarted == true) {
            ServiceManager.getContext().unregisterReceiver(mBroadcastReceiver);
            mStarted = false;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * Builds one filter for every watched action and registers it once; a second call while
     * started is a no-op.
     */
    public void startMonitor() {
        if (mStarted == false) {
            // Filter : Access point
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

            // Filter : Wifi P2P
            mFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            mFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            mFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            // Filter : Hot Spot
            mFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

            // Filter : Ethernet
            if (mFeatureSupportEthernet) {
                mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            }

            // Filter : Airplane(Flight) mode
            mFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

            // Filter : Screen
            mFilter.addAction(Intent.ACTION_SCREEN_ON);
            mFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mFilter.addAction(Intent.ACTION_USER_PRESENT);

            // No scheduler Handler is given, so broadcasts are delivered on the main thread of the
            // context's process.
            ServiceManager.getContext().registerReceiver(mBroadcastReceiver, mFilter);

            mStarted = true;
        }
    }

    /**
     * Unlike fini, the handler thread is quit only when the receiver was registered.
     */
    public void stopMonitor() {
        if (mStarted) {
            ServiceManager.getContext().unregisterReceiver(mBroadcastReceiver);
            mStarted = false;
            
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
                handler = null;
            }            
        }
    }

    /**
     * Written by checkP2PState and by the airplane-on branch, and read by isNetworkAvailable for
     * the P2P interface name.
     */
    private boolean mIsP2pAvailable = false;

    /**
     * Matches nicName against the fixed interface names: Wi-Fi is answered live from WifiManager,
     * while eth0 and P2P come from cached flags. For example "eth0" with Ethernet support off
     * falls through to false, as does any unknown name.
     */
    public boolean isNetworkAvailable(String nicName) {
        if (nicName.equals(mWifiInterfaceName)) {
            return mWifiManager.isWifiEnabled();
        } else if (mFeatureSupportEthernet && nicName.equals(mEth0InterfaceName)) {
            return mIsEthernetAvailable;
        } else if (nicName.equals(mP2pInterfaceName)) {
            return mIsP2pAvailable;
        }

        return false;
    }

    public boolean isScreenOn() {
        return mPowerManager.isScreenOn();
    }

    /**
     * Checks links in order Wi-Fi, then cached Ethernet, then P2P, and returns at the first one
     * that is up. For example, with Wi-Fi down, Ethernet unsupported and P2P CONNECTED it returns
     * true.
     */
    public boolean isNetworkConnect() {
        boolean isConnected = false;
        NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        isConnected = mWifi.isConnected();
        if (isConnected) {
            return isConnected;
        }

        DLog.e(mTag, "isWifiConnect", "isWifiConnect is " + isConnected);

        if (mFeatureSupportEthernet) {
            if (mIsEthernetAvailable) {
                isConnected = mIsEthernetAvailable;
                return isConnected;
            } else {
                DLog.e(mTag, "isEthernetConnect", "isEthernetConnect is " + mIsEthernetAvailable);
            }
        }

        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        // 13: Wi-Fi P2P network type
        NetworkInfo p2pInfo = mConnectivityManager.getNetworkInfo(13);
        if (p2pInfo != null) {
            state = p2pInfo.getState();
        }
        // A P2P state other than CONNECTED or DISCONNECTED leaves isConnected at false from the
        // Wi-Fi check.
        switch (state) {
            case CONNECTED:
                isConnected = true;
                break;
            case DISCONNECTED:
                isConnected = false;
                break;
            default:
                break;
        }

        if (isConnected == false) {
            DLog.e(mTag, "isWifiConnect", "isWifiP2pConnect is " + isConnected);
        }

        return isConnected;
    }

    /**
     * Refreshes mIsEthernetAvailable from ConnectivityManager and returns it, treating a missing
     * Ethernet NetworkInfo as DISCONNECTED. With enableNotify, a connect sends WIFI_DISABLED first
     * if Wi-Fi is connected and then ETHERNET_CONNECTED, while a disconnect sends
     * ETHERNET_DISCONNECTED and then WIFI_ENABLED. The single handler thread keeps that order.
     */
    private boolean checkEthernetState(boolean enableNotify) {
        if (mFeatureSupportEthernet) {
            /* Run only if it is supported in the model */
            DLog.d(mTag, "checkEthernetState", "is notify: " + enableNotify);
            NetworkInfo.DetailedState detailedState = NetworkInfo.DetailedState.IDLE;
            NetworkInfo networkInfoEthernet = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo networkInfoWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (networkInfoEthernet == null)
                detailedState = NetworkInfo.DetailedState.DISCONNECTED;
            else {
                detailedState = networkInfoEthernet.getDetailedState();
            }

            // Detailed states such as CONNECTING leave the flag unchanged, so the previous value
            // is returned.
            switch (detailedState) {
                case CONNECTED:
                    DLog.v(mTag, "checkEthernetState", "Ethernet Interface (eth0): CONNECTED");
                    mIsEthernetAvailable = true;
                    if (enableNotify) {
                        if (networkInfoWifi != null && networkInfoWifi.isConnected()) {
                            DLog.v(mTag, "checkEthernetState", "WIFI STATE: CONNECTED, disable it!");
                            notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
                        }
                        notifyEvent("com.sec.android.allshare.event.EVENT_ETHERNET_CONNECTED");
                    }
                    break;
                case DISCONNECTED:
                    DLog.v(mTag, "checkEthernetState", "Ethernet Interface (eth0): DISCONNECTED");
                    mIsEthernetAvailable = false;
                    if (enableNotify) {
                        notifyEvent("com.sec.android.allshare.event.EVENT_ETHERNET_DISCONNECTED");
                        if (networkInfoWifi != null && networkInfoWifi.isConnected()) {
                            DLog.v(mTag, "checkEthernetState", "WIFI STATE: CONNECTED, enable it!");
                            notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_ENABLED");
                        }
                    }
                    break;
                default:
                    break;
            }

            return mIsEthernetAvailable;
        }

        return false;
    }

    /**
     * Created lazily by the first notifyEvent and released by stopMonitor or fini; all event
     * forwarding runs on this one thread.
     */
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    /**
     * Moves each event off the calling thread onto the handler thread's queue, so ServiceManager
     * receives events one at a time in the order they were posted.
     */
    private void notifyEvent(String eventName) {
        if (handler == null) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("SystemEventMonitorHandlerThread");
                handlerThread.start();
            }
            // Bound to the background thread's looper; what 1 is the only message code sent, and
            // its obj carries the event name.
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            String eventName = (String) msg.obj;
                            notifyByHandler(eventName);
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        // obtainMessage takes a Message from the shared pool instead of allocating one.
        Message msg = handler.obtainMessage();
        if (handler != null && msg != null) {
            msg.what = 1;
            msg.obj = eventName;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the handler thread and forwards each recognised event name exactly once. Wi-Fi,
     * access point and hotspot events carry the wlan interface name, P2P events the p2p name and
     * Ethernet events the eth0 name, while airplane and screen events carry none. Unrecognised
     * names are dropped.
     */
    private void notifyByHandler(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.sec.android.allshare.event.EVENT_PARAMETER_KEY1", null);

        if (eventName.equals("com.sec.android.allshare.event.EVENT_WIFI_DISABLED")) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mWifiInterfaceName);
            mServiceManager.notifyEvent2Operator(eventName, bundle);
        }

        if (eventName.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED")) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mP2pInterfaceName);
            mServiceManager.notifyEvent2Operator(eventName, bundle);
        }

        if (eventName.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED")) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mP2pInterfaceName);
            mServiceManager.notifyEvent2Operator(eventName, bundle);
        }

        if (eventName.equals("com.sec.android.allshare.event.EVENT_WIFI_ENABLED") || eventName.equals("com.sec.android.allshare.event.EVENT_AP_CHANGED")) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mWifiInterfaceName);
            mServiceManager.notifyEvent2Operator(eventName, bundle);
        }

        if (eventName.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_ON") || eventName.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_OFF")) {
            mServiceManager.notifyEvent2Operator(eventName, bundle);
        }

        // After forwarding, screen on and off also update ServiceManager's screen status.
        if (eventName.equals("com.sec.android.allshare.event.EVENT_SCREEN_ON")) {
            mServiceManager.notifyEvent2Operator(eventName, bundle);
            mServiceManager.setScreenStatus(true);
        }

        if (eventName.equals("com.sec.android.allshare.event.EVENT_SCREEN_OFF")) {
            mServiceManager.notifyEvent2Operator(eventName, bundle);
            mServiceManager.setScreenStatus(false);
        }

        if (eventName.equals("com.sec.android.allshare.event.EVENT_USER_PRESENT")) {
            mServiceManager.notifyEvent2Operator(eventName, bundle);
        }

        // Ethernet events are forwarded only while Ethernet support is on.
        if (mFeatureSupportEthernet) {
            if (eventName.equals("com.sec.android.allshare.event.EVENT_ETHERNET_CONNECTED")) {
                bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mEth0InterfaceName);
                mServiceManager.notifyEvent2Operator(eventName, bundle);
            }

            if (eventName.equals("com.sec.android.allshare.event.EVENT_ETHERNET_DISCONNECTED")) {
                bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mEth0InterfaceName);
                mServiceManager.notifyEvent2Operator(eventName, bundle);
            }
        }

        if (eventName.equals("com.sec.android.allshare.event.EVENT_WIFI_AP_ENABLED") || eventName.equals("com.sec.android.allshare.event.EVENT_WIFI_AP_DISABLED")) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mWifiInterfaceName);
            mServiceManager.notifyEvent2Operator(eventName, bundle);
        }
    }
}
