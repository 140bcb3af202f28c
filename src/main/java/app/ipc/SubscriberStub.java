/*
 * Receives binder calls from ISubscriber clients and hands them to an ActionHost. Async requests
 * go to allocateMessage only when the host reports an async handler for the message's action id,
 * and sync requests return the host's handleAction result. Subscribe and unsubscribe calls unpack
 * the event id, bundle and reply messenger and pass them to the host. Each call's version argument
 * is ignored; getServiceVersion reports the version given at construction. A null message gives
 * false, null or no action.
 */
package app.ipc;

import android.os.Bundle;
import android.os.Messenger;

import service.base.ActionHost;
import app.support.Logger;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;

public abstract class SubscriberStub
        extends ISubscriber.Stub {
    public static final Logger logger = Logger.create2("SubscriberStub", "ServiceCommon");
    public final ActionHost actionHandler;
    public final String serviceVersion;

    public SubscriberStub(ActionHost actionHandler, String version) {
        this.actionHandler = actionHandler;
        this.serviceVersion = version;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public boolean requestCVAsync(String version, CVMessage message) {
        if(message == null)
            return false;
        String action = message.getActionID();
        if(!actionHandler.hasAsyncHandler(action))
        {
            logger.warn("requestCVAsyncToHandler", "No such Action Handler with [ " +action+ " ]");
            return false;
        }

        actionHandler.allocateMessage(action, message);
        return true;
    }

    public CVMessage requestCVSync(String version, CVMessage message) {
        if(message == null)
            return null;
        String action = message.getActionID();

        if(!actionHandler.hasSyncHandler(action))
        {
            logger.warn("requestCVSyncToHandler", "No such Action Handler with [ " +action+ " ]");
            // An unknown sync action still gets a non-null reply: a CVMessage built with 1 and an
            // empty Bundle, so callers can read the bundle without a null check.
            CVMessage cv = new CVMessage(1);
            cv.setBundle(new Bundle());

            return cv;
        }

       return actionHandler.handleAction(action, message);
    }

    public boolean subscribeEvent(String version, CVMessage message) {
        if(message == null)
            return false;
        String event = message.getEventID();
        Bundle bundle = message.getBundle();
        Messenger messenger = message.getMessenger();

        return actionHandler.subscribe(event, messenger, bundle);
    }

    public void unsubscribeEvent(String version, CVMessage message) {
        if(message == null)
            return;
        String event = message.getEventID();
        Bundle bundle = message.getBundle();
        Messenger messenger = message.getMessenger();

        actionHandler.unsubscribe(event, messenger, bundle);
    }
}
