/*
 * Declares how a client's Messenger is subscribed to, and removed from, an event ID.
 */
package service.callback;

import android.os.Bundle;
import android.os.Messenger;

/** A client's event subscriptions. */
public interface ServiceCallbacks {
    boolean subscribe(String eventId, Messenger messenger, Bundle option);

    void unsubscribe(String eventId, Messenger messenger, Bundle option);
}
