/*
 * Keeps two registries of Messenger subscribers: one keyed by device ID for device-subscription
 * events, and one keyed by any other event ID. subscribeEvent and unsubscribeEvent route each
 * request by event ID. The device-subscribe ID goes to the device map, with the device ID read
 * from the Bundle, and every other ID goes to the global map. Each key maps to a
 * CopyOnWriteArrayList that gains a Messenger only if it is not already listed, and the key is
 * dropped once its last subscriber leaves. The two getters hand back the stored list for a key, or
 * null when the key has none.
 */
package com.samsung.android.allshare.service.mediashare;

import android.os.Bundle;
import android.os.Messenger;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberManager {

    /**
     * Log tag is taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String mTag = this.getClass().getSimpleName();

    // Subscriber map
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>> mDeviceEventSubscriptionMap = null;
    /**
     * Both maps are concurrent and their lists are copy-on-write, so a list handed out by a getter
     * can be iterated while subscriptions change. A key stays in a map only while its list is
     * non-empty, because unsubscribing removes the key after the last removal.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>> mGlobalEventSubscriptionMap = null;

    public SubscriberManager() {
        init();
    }

    /**
     * Called only from the constructor. After fini has nulled the device map, only a new instance
     * rebuilds it.
     */
    private void init() {
        // Create Map for Subscriber List
        mDeviceEventSubscriptionMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>>();
        mGlobalEventSubscriptionMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>>();
    }

    /**
     * True only when the key has a list that already holds this Messenger, as decided by the
     * list's contains, that is by Messenger.equals.
     */
    private boolean existDeviceEventSubscription(String device_id, Messenger subscriber) {
        boolean ret = false;
        if (mDeviceEventSubscriptionMap.containsKey(device_id)) {
            CopyOnWriteArrayList<Messenger> reciverList = mDeviceEventSubscriptionMap
                    .get(device_id);
            if (reciverList.contains(subscriber)) {
                ret = true;
            }
        }
        return ret;
    }

    private boolean existGlobalEventSubscription(String evt_id, Messenger subscriber) {
        boolean ret = false;
        if (mGlobalEventSubscriptionMap.containsKey(evt_id)) {
            CopyOnWriteArrayList<Messenger> reciverList = mGlobalEventSubscriptionMap.get(evt_id);
            if (reciverList.contains(subscriber)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Always returns true. An existing pair is logged and left alone, a known device gets the
     * subscriber appended, and a new device gets a fresh one-element list. Because the method is
     * synchronized, the existence check and the add run as one step against the other synchronized
     * device methods.
     */
    private synchronized boolean subscribeDeviceEvent(String device_id, Messenger subscriber) {
        boolean ret = false;
        if (existDeviceEventSubscription(device_id, subscriber)) {
            // already subscribed case
            DLog.i(mTag, "subscribeDeviceEvent", device_id + " already subscribed to " + subscriber);
            ret = true;
        } else if (mDeviceEventSubscriptionMap.containsKey(device_id)) {
            CopyOnWriteArrayList<Messenger> receiverList = mDeviceEventSubscriptionMap.get(device_id);
            receiverList.add(subscriber);
            ret = true;
        } else {
            CopyOnWriteArrayList<Messenger> reciverList = new CopyOnWriteArrayList<Messenger>();
            reciverList.add(subscriber);
            mDeviceEventSubscriptionMap.put(device_id, reciverList);
            ret = true;
        }

        return ret;
    }

    /**
     * After the subscriber is removed, the device key itself is removed once its list is empty.
     * This makes getDeviceEventSubscriber return null rather than an empty list for a device
     * nobody watches.
     */
    private synchronized void unsubscribeDeviceEvent(String device_id, Messenger subscriber) {
        if (!existDeviceEventSubscription(device_id, subscriber)) {
            DLog.w(mTag, "unsubscribeDeviceEvent", device_id + " not subscribed to " + subscriber);
        } else {
            // unsubscribe
            mDeviceEventSubscriptionMap.get(device_id).remove(subscriber);

            // delete index
            if (mDeviceEventSubscriptionMap.get(device_id).isEmpty()) {
                // unsubscribed all receivers for specific device
                mDeviceEventSubscriptionMap.remove(device_id);
            }
        }
    }

    /**
     * Follows the same three cases as the device version, keyed by event ID, and likewise always
     * returns true.
     */
    private boolean subscribeGlobalEvent(String evt_id, Messenger subscriber) {
        boolean ret = false;
        if (existGlobalEventSubscription(evt_id, subscriber)) {
            // already subscribed case
            DLog.i(mTag, "subscribeGlobalEvent", evt_id + " already subscribed to " + subscriber);
            ret = true;
        } else if (mGlobalEventSubscriptionMap.containsKey(evt_id)) {
            CopyOnWriteArrayList<Messenger> receiverList = mGlobalEventSubscriptionMap.get(evt_id);
            receiverList.add(subscriber);
            ret = true;
        } else {
            CopyOnWriteArrayList<Messenger> reciverList = new CopyOnWriteArrayList<Messenger>();
            reciverList.add(subscriber);
            mGlobalEventSubscriptionMap.put(evt_id, reciverList);
            ret = true;
        }

        return ret;
    }

    /**
     * Mirrors unsubscribeDeviceEvent for the global map: a pair that is not registered only logs a
     * warning, and an event key whose list becomes empty is removed.
     */
    private void unsubscribeGlobalEvent(String evt_id, Messenger subscriber) {
        if (!existGlobalEventSubscription(evt_id, subscriber)) {
            DLog.w(mTag, "existGlobalEventSubscription", evt_id + " not subscribed to " + subscriber);
        } else {
            // unsubscribe
            mGlobalEventSubscriptionMap.get(evt_id).remove(subscriber);

            // delete index
            if (mGlobalEventSubscriptionMap.get(evt_id).isEmpty()) {
                // unsubscribed all receivers for specific event
                mGlobalEventSubscriptionMap.remove(evt_id);
            }
        }
    }

    /**
     * Clears and nulls only the device map, and the global map keeps its entries. The device
     * methods use this field without a null check, so they must not run after fini.
     */
    public void fini() {
        if (mDeviceEventSubscriptionMap != null) {
            mDeviceEventSubscriptionMap.clear();
            mDeviceEventSubscriptionMap = null;
        }
    }

    // Event related tasks
    public boolean subscribeEvent(String evt_id, Messenger subscriber, Bundle arg) {
        // A device subscription takes its device ID from arg under BUNDLE_STRING_ID. Without arg or
        // that ID, the method returns false and stores nothing. Any other evt_id is stored as a
        // global event keyed by the ID itself.
        boolean ret = false;
        // Calling equals on the constant keeps a null evt_id from failing at this comparison; such
        // an ID takes the global branch.
        if ("com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE".equals(evt_id)) {
            if (arg == null || arg.getString("BUNDLE_STRING_ID") == null) {
                DLog.w(mTag, "subscribeEvent", "can not find out target device id for " + evt_id);
            } else {
                String device_id = arg.getString("BUNDLE_STRING_ID");
                ret = subscribeDeviceEvent(device_id, subscriber);
            }
        } else {
            ret = subscribeGlobalEvent(evt_id, subscriber);
        }
        return ret;
    }

    /**
     * Routes requests the same way subscribeEvent does. A device-subscribe request without a
     * Bundle, or without BUNDLE_STRING_ID, only logs a warning, and the caller gets no result
     * either way.
     */
    public void unsubscribeEvent(String evt_id, Messenger subscriber, Bundle arg) {
        if ("com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE".equals(evt_id)) {
            if (arg == null || arg.getString("BUNDLE_STRING_ID") == null) {
                DLog.w(mTag, "unsubscribeEvent", "can not find out target device id for " + evt_id);
            } else {
                String device_id = arg.getString("BUNDLE_STRING_ID");
                unsubscribeDeviceEvent(device_id, subscriber);
            }
        } else {
            unsubscribeGlobalEvent(evt_id, subscriber);
        }
    }

    public final CopyOnWriteArrayList<Messenger> getDeviceEventSubscriber(String device_id) {
        CopyOnWriteArrayList<Messenger> ret = null;
        // A null device ID returns null without logging. Otherwise the stored list itself is
        // returned, so later subscribe and unsubscribe calls on that device show up in it.
        if (device_id != null) {
            if (!mDeviceEventSubscriptionMap.containsKey(device_id)) {
                DLog.w(mTag, "getDeviceEventSubscriber",
                        "no DeviceEventSubscriber for " + device_id);
            } else {
                ret = mDeviceEventSubscriptionMap.get(device_id);
            }
        }

        return ret;
    }

    public final CopyOnWriteArrayList<Messenger> getGlobalEventSubscriber(String evt_id) {
        CopyOnWriteArrayList<Messenger> ret = null;
        // Returns null with a warning when the event has no subscribers, since empty lists are
        // never kept in the map.
        if (!mGlobalEventSubscriptionMap.containsKey(evt_id)) {
            DLog.w(mTag, "getGlobalEventSubscriber", "no GlobalEventSubscriber for " + evt_id);
        } else {
            ret = mGlobalEventSubscriptionMap.get(evt_id);
        }
        return ret;
    }

    /**
     * Logs each pair of device ID and subscriber between a header line and a footer line. The
     * concurrent map's iterator is weakly consistent, so the dump does not throw if subscriptions
     * change while it runs.
     */
    private void dumpDeviceEventSubscriptionMap() {
        String dev_id = null;
        Messenger subscriber = null;

        Iterator<Map.Entry<String, CopyOnWriteArrayList<Messenger>>> iter = mDeviceEventSubscriptionMap
                .entrySet().iterator();

        DLog.v(mTag, "dumpDeviceEventSubscriptionMap",
                "==[ Dump Device Event Subscription Map ] ===========================================");
        while (iter.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<Messenger>> entry = iter.next();
            dev_id = entry.getKey();

            for (Object temp : entry.getValue()) {
                subscriber = (Messenger) temp;
                DLog.i(mTag, "dumpDeviceEventSubscriptionMap", dev_id + " to " + subscriber);
            }
        }
        DLog.v(mTag, "dumpDeviceEventSubscriptionMap",
                "-----------------------------------------------------------------------------");

    }

    /**
     * Gives the same dump for the global map, listing each pair of event ID and subscriber.
     */
    private void dumpGlobalEventSubscriptionMap() {
        String evt_id = null;
        Messenger subscriber = null;

        Iterator<Map.Entry<String, CopyOnWriteArrayList<Messenger>>> iter = mGlobalEventSubscriptionMap
                .entrySet().iterator();

        DLog.v(mTag, "dumpGlobalEventSubscriptionMap",
                "==[ Dump Global Event Subscription Map ] ===========================================");
        while (iter.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<Messenger>> entry = iter.next();
            evt_id = entry.getKey();

            for (Object temp : entry.getValue()) {
                subscriber = (Messenger) temp;
                DLog.i(mTag, "dumpGlobalEventSubscriptionMap", evt_id + " to " + subscriber);
            }
        }
        DLog.v(mTag, "dumpGlobalEventSubscriptionMap",
                "-----------------------------------------------------------------------------");
    }

}
