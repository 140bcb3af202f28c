package app.service;

import android.os.Messenger;

import java.util.List;

/** The Messengers subscribed to each event ID and to each device ID; null where there are none. */
public interface SubscriberRegistry {
    List getGlobalSubscribers(String eventId);

    List getDeviceSubscribers(String deviceId);

    void unsubscribeGlobalEvent(String eventId, Messenger messenger);

    void unsubscribeDeviceEvent(String deviceId, Messenger messenger);
}
