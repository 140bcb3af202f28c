/*
 * Tracks which renderer devices have been sent a subscription, so that each UDN is requested at
 * most once until it is forgotten. subscribe records a UDN and asks MediaShareCoreApi to subscribe
 * to it. A DEVICE_REMOVED error drops that UDN again, and clear or a screen-off event empties the
 * whole set. Every read and write of the set synchronizes on the set itself, so these paths do not
 * interleave.
 */
package actions;

import android.os.Bundle;

import java.util.HashSet;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.mediarenderer.ActionErrorListener;
import app.support.Logger;
import listener.SystemEventListener;
import upnp.mediashare.MediaShareCoreApi;

public class DeviceSubscriber implements DeviceSubscribable,
                                         ActionErrorListener,
                                         SystemEventListener {
    public static final Logger LOG = Logger.create2("DeviceSubscriber", "MEDIASHARE");
    /**
     * UDNs of the devices already subscribed
     */
    public final HashSet<String> subscribedUdns = new HashSet<>();


    /**
     * Registers this instance with MediaShareCoreApi as soon as it is constructed.
     */
    public DeviceSubscriber() {
        MediaShareCoreApi.addPlaybackListener(this);
    }


    @Override
    public void onError(ActionError error, String udn, String object) {
        LOG.debug("onDeviceNotify", object + " / " + error);
        // Only DEVICE_REMOVED changes the set, and other errors are just logged; removing the UDN
        // lets a later subscribe send a fresh request.
        if (ActionError.DEVICE_REMOVED == error) {
            LOG.logWithDetail("onDeviceNotify", "device is removed", " udn : " + udn);
            synchronized (subscribedUdns) {
                subscribedUdns.remove(udn);
            }
        }
    }

    @Override
    public void subscribe(String deviceUdn) {
        LOG.log("subscribe", "device udn: " + deviceUdn);
        if (deviceUdn != null) {
            synchronized (subscribedUdns) {
                // The UDN is recorded before the core request and stays recorded even if
                // subscribeDmr fails. No new request is sent for it until removal, clear or
                // screen-off.
                if (!subscribedUdns.contains(deviceUdn)) {
                    subscribedUdns.add(deviceUdn);
                    LOG.debug("subscribe","send SUBSCRIBE for this device.");
                    if (ErrorCode.AS_SUCCESS != MediaShareCoreApi.subscribeDmr(deviceUdn)) {
                        LOG.logWithDetail("subscribeDMR",
                                          "MRCP request to mrcpSubscribe DMR failed!!!",
                                          "udn : " + deviceUdn);
                    }
                } else {
                    LOG.debug("subscribe","this device has been subscribed already!");
                }
            }
        } else {
            LOG.warn("subscribe","device udn is null!");
        }
    }

    public void clear() {
        LOG.debug("clear","clear the subscribed devices");
        synchronized(subscribedUdns) {
            subscribedUdns.clear();
        }
    }

    @Override
    public void onEvent(String eventType, Bundle eventData) {
        LOG.debug("eventNotifyReceived", "receive system event: " + eventType);
        // Screen-off forgets every subscription, so each device is subscribed again on its next
        // subscribe call.
        if ("com.sec.android.allshare.event.EVENT_SCREEN_OFF".equals(eventType)) {
            LOG.debug("eventNotifyReceived", "EVENT_SCREEN_OFF, clean all subscribed devices!");
            synchronized (subscribedUdns) {
                subscribedUdns.clear();
            }
        }
    }
}
