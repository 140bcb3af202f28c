package service.base;

import android.os.Bundle;

import com.sec.android.allshare.iface.CVMessage;

/** The service as its action handlers see it: their registration, and where replies and events go. */
public interface ActionContext {
    void registerActionHandler(BaseAction actionHandler);

    void unregisterHandler(BaseAction actionHandler);

    /** Sends a type 3 reply to the Messenger it carries. */
    void publishMessage(CVMessage message);

    /** Sends a type 4 event to its subscribers, by the bundle's "BUNDLE_STRING_CATEGORY". */
    void publishEvent(String eventId, Bundle event);
}
