/*
 * Tracks which Messenger clients want which events, using two concurrent maps of
 * CopyOnWriteArrayLists of messengers. One map is keyed by device id for device subscriptions, and
 * the other is keyed by event name for all other events. subscribeEvent and unsubscribeEvent route
 * by event name, and for the device-subscribe event they take the device id from the bundle.
 * Adding and removing are synchronized so their check-then-modify steps do not interleave, while
 * lookups read the maps without the lock. A key exists only while its list is non-empty, so
 * lookups return null rather than an empty list.
 */
package app.ipc;

import android.os.Bundle;
import android.os.Messenger;

import app.service.SubscriberRegistry;
import app.support.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberManager implements SubscriberRegistry {
    public static final Logger logger = Logger.create2("SubscriberManager", "ServiceCommon");
    public final ConcurrentHashMap deviceSubscribers = new ConcurrentHashMap();
    public final ConcurrentHashMap globalSubscribers = new ConcurrentHashMap();

    /**
     * Returns the stored list itself, so the caller sees later additions and removals; iterating
     * it stays fine because the list is copy-on-write. The event must be non-null, because
     * ConcurrentHashMap rejects null keys.
     */
    @Override
    public final List getGlobalSubscribers(String event) {
        if(!globalSubscribers.containsKey(event)) {
            logger.info("getGlobalEventSubscriber", "Doesn't event subscribers...");
            return null;
        } else {
            return (List)globalSubscribers.get(event);
        }
    }

    @Override
    public void unsubscribeGlobalEvent(String event, Messenger messenger) {
        removeGlobalSubscriber(event, messenger);
    }

    @Override
    public void unsubscribeDeviceEvent(String deviceId, Messenger messenger) {
        removeDeviceSubscriber(deviceId, messenger);
    }

    @Override
    public final List getDeviceSubscribers(String deviceId) {
        // A null id returns null here, because passing it to containsKey would throw.
        if(deviceId == null)
            return null;
        if(!deviceSubscribers.containsKey(deviceId)) {
            logger.info("getDeviceEventSubscriber", "Doesn't event subscribers...");
            return null;
        } else {
            return (List)deviceSubscribers.get(deviceId);
        }
    }

    /**
     * Logs a warning whichever way it answers. deviceId must be non-null for the same
     * ConcurrentHashMap reason.
     */
    public boolean isDeviceSubscribed(String deviceId, Messenger messenger) {
        if(deviceSubscribers.containsKey(deviceId) && ((CopyOnWriteArrayList)deviceSubscribers.get(deviceId)).contains(messenger)) {
            logger.warn("existDeviceEventSubscription", "Already subscribed event");
            return true;
        } else {
            logger.warn("existDeviceEventSubscription", "NOT subscribed event");
            return false;
        }
    }

    public final boolean isGlobalSubscribed(String event, Messenger messenger) {
        if(globalSubscribers.containsKey(event) && ((CopyOnWriteArrayList)globalSubscribers.get(event)).contains(messenger)) {
            logger.warn("existGlobalEventSubscription", "Already subscribed event");
            return true;
        } else {
            logger.warn("existGlobalEventSubscription", "NOT subscribed event");
            return false;
        }
    }

    public void clear() {
        deviceSubscribers.clear();
        globalSubscribers.clear();
    }

    public synchronized boolean subscribeDevice(String deviceId, Messenger messenger) {
        // Subscribing twice changes nothing but still reports success, so each messenger appears
        // at most once per device; for example, two calls for "dev1" with one messenger leave a
        // single entry.
        if(isDeviceSubscribed(deviceId, messenger))
            return true;

        if(deviceSubscribers.containsKey(deviceId)) {
            ((CopyOnWriteArrayList)deviceSubscribers.get(deviceId)).add(messenger);
        } else {
            CopyOnWriteArrayList newList = new CopyOnWriteArrayList();
            newList.add(messenger);
            deviceSubscribers.put(deviceId, newList);
        }

        return true;
    }

    public boolean subscribeEvent(String event, Messenger messenger, Bundle bundle) {
        // Only the device-subscribe event goes to the per-device map, and it needs
        // BUNDLE_STRING_ID in the bundle. Every other event name is stored as a global
        // subscription and always succeeds.
        if("com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE".equals(event)) {
            if(bundle == null || bundle.getString("BUNDLE_STRING_ID") == null) {
                logger.warn("subscribeEvent", "Couldn\'t find out target device id.");
                return false;
            } else {
                return this.subscribeDevice(bundle.getString("BUNDLE_STRING_ID"), messenger);
            }
        } else {
            this.subscribeGlobal(event, messenger);
            return true;
        }
    }

    public synchronized boolean subscribeGlobal(String eventType, Messenger messenger) {
        if(isGlobalSubscribed(eventType, messenger))
            return true;

        if(globalSubscribers.containsKey(eventType)) {
            ((CopyOnWriteArrayList)globalSubscribers.get(eventType)).add(messenger);
        } else {
            CopyOnWriteArrayList newList = new CopyOnWriteArrayList();
            newList.add(messenger);
            globalSubscribers.put(eventType, newList);
        }

        return true;
    }

    public synchronized void removeDeviceSubscriber(String deviceId, Messenger messenger) {
        // A messenger that is not subscribed is left alone, and only a warning is logged.
        if(!isDeviceSubscribed(deviceId, messenger))
            logger.warn("existGlobalEventSubscription", "Already subscribed event");
        else {
            CopyOnWriteArrayList list = (CopyOnWriteArrayList)deviceSubscribers.get(deviceId);
            if(list != null) {
                list.remove(messenger);
                // Dropping the empty list keeps the rule that getDeviceSubscribers returns null
                // once the last messenger for a device leaves.
                if(list.isEmpty())
                    deviceSubscribers.remove(deviceId);
            }
        }
    }

    public void unsubscribeEvent(String event, Messenger messenger, Bundle bundle) {
        if("com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE".equals(event)) {
            if(bundle == null || bundle.getString("BUNDLE_STRING_ID") == null) {
                logger.warn("unsubscribeEvent", "Couldn\'t find out target device id.");
                return;
            }

            this.removeDeviceSubscriber(bundle.getString("BUNDLE_STRING_ID"), messenger);
            return;
        }

        removeGlobalSubscriber(event, messenger);
    }

    public synchronized void removeGlobalSubscriber(String eventType, Messenger messenger) {
        if(!isGlobalSubscribed(eventType, messenger))
            return;

        CopyOnWriteArrayList list = (CopyOnWriteArrayList)globalSubscribers.get(eventType);
        if(list != null) {
            list.remove(messenger);
            // Same rule as for devices: the last removal deletes the event key.
            if(list.isEmpty())
                globalSubscribers.remove(eventType);
        }
    }
}
