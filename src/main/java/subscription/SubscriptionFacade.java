/*
 * Static entry point to one shared SubscriptionManager. initialize must run before subscribe;
 * close unregisters the manager's event listener and drops it, after which subscribe throws until
 * initialize runs again.
 */
package subscription;

import allshare.error.ErrorCode;
import app.control.ControlApi;
import com.samsung.android.upnp.common.ErrorException;

public abstract class SubscriptionFacade
{
    public static SubscriptionManager manager;

    /**
     * Synchronized and idempotent: a second call keeps the existing manager.
     */
    public static synchronized void initialize()
    {
        if (manager == null)
        {
            manager = new SubscriptionManager();
        }
    }
    
    /**
     * Sets the default agent for control requests and for later subscriptions that pass no agent
     * of their own.
     */
    public static void setDefaultUserAgent(String agent) throws ErrorException
    {
        ControlApi.setDefaultUserAgent(agent);
        manager.setUserAgent(agent);
    }

    public static SubscribeInfo subscribe(String deviceUDN, String extraHeaders, String userAgent, String eventBase, String eventUrl, SubscribeCallback subscribeCallback) throws ErrorException
    {
        // Reads the field once, so a concurrent close cannot null it between the check and the
        // call.
        SubscriptionManager current = manager;
        if (current == null)
        {
            throw new ErrorException(ErrorCode.AS_CPC_NOT_INITIALIZED, "subscribe", "mSubscriptionManager is null");
        }
        return current.subscribe(deviceUDN, extraHeaders, userAgent, eventBase, eventUrl, subscribeCallback);
    }

    public static synchronized void close()
    {
        if (manager != null)
        {
            manager.close();
        }

        manager = null;
    }

    public static ErrorCode unsubscribe(SubscribeInfo subscribeInfo, String extraHeaders)
    {
        return manager.unsubscribe(subscribeInfo, extraHeaders);
    }

}
