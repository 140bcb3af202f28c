/*
 * Holds the state of one event subscription: the URL that SUBSCRIBE requests go to, the callback
 * base, extra headers, user agent and callback, plus values filled in over its life. Each instance
 * takes a unique index from a shared counter. That index names its callback path and is compared
 * against the ACTIONID of responses. The SID arrives with the first successful response, the
 * session is replaced on each send, and cancel tears down the renewal timer, the callback and the
 * session.
 */
package subscription;

import app.support.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import upnp.transport.KeywordFilter;
import upnp.transport.OutgoingTcpSession;

public class SubscribeInfo
{
    public static final Logger logger;
    /**
     * Starts at 1 and is shared by every instance, so each index is distinct within the process.
     */
    public static final AtomicInteger idCounter;
    public final String eventUrl;
    public final String deviceUdn;
    public final String eventBase;
    public final String extraHeaders;
    public SubscribeCallback callback;
    public final int index;
    public final String userAgent;
    public int retryCount;
    public String sid;
    /**
     * Renewal timer set by the response handler after a successful response; cancel stops it.
     */
    public TimerTask resendTask;
    public OutgoingTcpSession session;
   static {
        logger = Logger.create2("SubscribeInfo", "UPNP");
        idCounter = new AtomicInteger(1);
    }

    public SubscribeInfo(final String deviceUdn, final String eventUrl, final String eventBase, final String extraHeaders, final String userAgent, final SubscribeCallback callback)
    {
        this.deviceUdn = deviceUdn;
        this.eventUrl = eventUrl;
        this.eventBase = eventBase;
        this.extraHeaders = extraHeaders;
        this.userAgent = userAgent;
        this.callback = callback;
        this.index = idCounter.getAndIncrement();
        // Retry budget for unparsable responses. SubscribeResponseHandler decrements it before
        // each decision, so from 10 at most nine resends follow the first attempt.
        this.retryCount = 10;
    }

    public String getEventBase()
    {
        return eventBase;
    }

    public int getIndex()
    {
        return index;
    }

    public String getExtraHeaders()
    {
        return extraHeaders;
    }

    public OutgoingTcpSession getSession()
    {
        return session;
    }

    public KeywordFilter createEventFilter()
    {
        // Index 7 gives "/eventing_7", the same suffix that sendSubscribe appends to the event
        // base in the CALLBACK header, so events sent to that URL are the ones this filter
        // accepts.
        String path = "/eventing_" + index;
        List list = new ArrayList();
        list.add(new String[] { path });
        return new KeywordFilter(list);
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public String getSid()
    {
        return sid;
    }

    public String getEventUrl()
    {
        return eventUrl;
    }

    public String getDeviceUdn()
    {
        return deviceUdn;
    }

    public SubscribeCallback getCallback()
    {
        return callback;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setSession(final OutgoingTcpSession session)
    {
        this.session = session;
    }

    public void setRetryCount(final int retryCount)
    {
        this.retryCount = retryCount;
    }

    public void setSid(final String sid)
    {
        this.sid = sid;
    }

    public void setResendTask(final TimerTask resendTask)
    {
        this.resendTask = resendTask;
    }

    /**
     * With the callback cleared, later events and responses for this subscription are logged or
     * acknowledged without calling out.
     */
    public void cancel()
    {
        if (resendTask != null)
        {
            resendTask.cancel();
        }
        
        callback = null;
        
        if(session != null)
        {
            logger.info("terminate", "Session id "+session.getId());
            session.stop();
        }
        
    }
}
