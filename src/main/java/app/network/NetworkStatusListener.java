/*
 * Turns system network events into NIC add and remove notifications for the UPnP core. onEvent
 * reads the bound interface name from the event bundle, updates two flags that track Wi-Fi and
 * hotspot state, and then calls addNic or removeNic. addNic looks up the interface's address and
 * subnet mask on an I/O thread and reports them from a computation thread, so the core hears of an
 * added NIC asynchronously. removeNic reports synchronously and also stops device polling for that
 * interface. The two flags are shared by all interfaces, so one of Wi-Fi or hotspot cannot remove
 * a NIC while the other is still active.
 */
package app.network;

import android.content.Context;
import android.os.Bundle;

import upnp.mediashare.UPnPManager;

import app.mediashare.DeviceStateHandler;
import app.support.Logger;
import app.support.NetworkUtils;

import allshare.error.ErrorCode;

import listener.SystemEventListener;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class NetworkStatusListener implements SystemEventListener {

    public static final Logger LOG = Logger.create("NetworkStatusListener", "MEDIASHARE");

    /**
     * Set by Wi-Fi enabled and AP changed events and cleared by Wi-Fi disabled; read when the
     * hotspot is turned off to decide whether the NIC stays.
     */
    public boolean wifiConnected = false;
    /**
     * Counterpart of wifiConnected, read when Wi-Fi is disabled.
     */
    public boolean hotspotEnabled = false;

    public final Context context;

    public NetworkStatusListener(Context context) {
        this.context = context;
    }

    /**
     * Runs inside addNic's fromCallable, so an exception thrown here triggers that chain's retry.
     */
    public static NetworkUtils.NetworkInfo fetchNicInfo(String nic) {
        return NetworkUtils.getNetworkInfo(nic);
    }

    /**
     * Reports to the core only when the address and the subnet mask are both present; null info,
     * for example from a failed lookup, is logged and nothing is sent.
     */
    public static void notifyCoreNicAdded(String nic, NetworkUtils.NetworkInfo networkInfo) {
        if (networkInfo != null && networkInfo.address != null && networkInfo.subnetMask != null) {
            LOG.log("notifyNicAdded", "ip: " + networkInfo.address + ", subnet mask: " + networkInfo.subnetMask);
            ErrorCode result =  UPnPManager.notifyNicAdded(nic, networkInfo.address, networkInfo.subnetMask);

            if(result != ErrorCode.AS_SUCCESS)
                LOG.errorAndStore("notifyNicAdded", "notify to core failed, return value: " + result);
        } else {
            LOG.errorAndStore("notifyNicAdded", "The network info is null !");
        }
    }

    /**
     * Error branch of addNic's subscription, reached only after the retries are used up.
     */
    public static void logNicError(Throwable throwable) {
        LOG.errorAndStore("notifyNicAdded", "The network info is throwable!! " + throwable.toString());
    }

    @Override
    public void onEvent(String event, Bundle bundle) {
        if (event == null || bundle == null) {
            LOG.errorAndStore("eventNotifyReceived", "the parameter is null !");
            return;
        }

        // Events without a bound interface are not NIC events, and an empty name is dropped too,
        // so every case below has a non-empty nic.
        String nic = bundle.getString("BUNDLE_STRING_BOUND_INTERFACE");
        if(nic == null) {
            LOG.debug("eventNotifyReceived", "this is not NIC related event!");
            return;
        } else if(nic.isEmpty()){
            LOG.debug("eventNotifyReceived", "invalid empty NIC name!");
            return;
        }

        switch (event) {
            case "com.sec.android.allshare.event.EVENT_WIFI_ENABLED": {
                wifiConnected = true;
                addNic(nic);
                break;
            }
            case "com.sec.android.allshare.event.EVENT_WIFI_AP_ENABLED": {
                hotspotEnabled = true;
                addNic(nic);
                break;
            }

            // An AP change is handled like a new Wi-Fi connection, so the NIC is reported again
            // with its current address.
            case "com.sec.android.allshare.event.EVENT_AP_CHANGED": {
                wifiConnected = true;
                addNic(nic);
                break;
            }

            // Example: Wi-Fi goes off while the hotspot is on, so the flag is cleared and the NIC
            // is kept; a later hotspot-disabled event then finds wifiConnected false and removes
            // it.
            case "com.sec.android.allshare.event.EVENT_WIFI_DISABLED": {
                wifiConnected = false;
                if (hotspotEnabled) {
                    LOG.debug("eventNotifyReceived", "Hotspot mode is enabled, so NIC needn't remove.");
                    break;
                }
                removeNic(nic);
                break;
            }

            case "com.sec.android.allshare.event.EVENT_WIFI_AP_DISABLED": {
                hotspotEnabled = false;
                if (wifiConnected) {
                    LOG.debug("eventNotifyReceived", "WiFi connected, so NIC needn't remove.");
                    break;
                }
                removeNic(nic);
                break;
            }

            case "com.sec.android.allshare.event.EVENT_ETHERNET_CONNECTED": {
                addNic(nic);
                break;
            }

            case "com.sec.android.allshare.event.EVENT_ETHERNET_DISCONNECTED": {
                removeNic(nic);
                break;
            }

            case "com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED": {
                addNic(nic);
                break;
            }

            case "com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED": {
                removeNic(nic);
                break;
            }
        }
    }



    /**
     * Returns at once, and the core is notified later on another thread, so the shown code keeps
     * no order between this and a removeNic call for the same interface.
     */
    public void addNic(String nic) {
        LOG.debug("notifyNicAdded","NIC: " + nic);

        // Fetch the interface info in the background, retrying up to 3 times, then notify the core
        Single.fromCallable(() ->
                fetchNicInfo(nic)
        ).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .retry(3L)
                .subscribe((given) ->
                        notifyCoreNicAdded(nic, given),
                        (given) ->
                                logNicError(given)
        );

    }


    /**
     * The core is told first, then polling is stopped through the handler; the polling stop is
     * skipped when no handler instance exists, and a core failure is only logged, so it does not
     * prevent the stop.
     */
    public void removeNic(String nic) {
        LOG.debug("notifyNicRemoved", "NIC: " + nic);

        ErrorCode result = UPnPManager.notifyNicRemoved(nic);

        DeviceStateHandler handler = DeviceStateHandler.getInstance();

        if(handler != null)
            handler.stopDevicePollingBySuffix(nic);

        if(result != ErrorCode.AS_SUCCESS)
            LOG.errorAndStore("notifyNicRemoved", "notify to core failed, return value: " + result);

    }


}
