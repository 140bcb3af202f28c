/*
 * Lock-guarded list of active subscriptions, searched linearly by session or by SID. Every access
 * locks the SubscribeInfoList class object, so all instances share one monitor. Removal also
 * cancels the subscription, stopping its timer and session.
 */
package subscription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import upnp.transport.OutgoingTcpSession;

public class SubscribeInfoList
{
    public final List subscribeInfos;

    public SubscribeInfoList()
    {
        this.subscribeInfos = new ArrayList();
    }

    public void add(final SubscribeInfo info)
    {
        synchronized (SubscribeInfoList.class)
        {
            this.subscribeInfos.add(info);
        }
    }

    public SubscribeInfo findBySession(final OutgoingTcpSession session)
    {
        synchronized (SubscribeInfoList.class)
        {
            Iterator it = this.subscribeInfos.iterator();
            
            while(it.hasNext())
            {
                SubscribeInfo info = (SubscribeInfo)it.next();
                
                // Compares by identity, so only the session object last set on the entry matches;
                // a reply on an earlier session from a previous send finds nothing.
                if (info.getSession() == session)
                {
                    return info;
                }
            }
            
        }

        return null;
    }

    public SubscribeInfo findBySid(final String sid)
    {
        // An empty SID returns null without scanning; entries still waiting for their first
        // response have no SID and are skipped by the check below.
        if (sid.isEmpty())
        {
            return null;
        }

        synchronized (SubscribeInfoList.class)
        {
            Iterator it = this.subscribeInfos.iterator();
            SubscribeInfo subscribeInfo;
            while (it.hasNext())
            {
                subscribeInfo = (SubscribeInfo) it.next();
                final String infoSid = subscribeInfo.getSid();
                if (infoSid != null && !infoSid.isEmpty() && infoSid.equals(sid))
                {
                    return subscribeInfo;
                }

            }
        }
        return null;
    }

    public void remove(final SubscribeInfo subscribeInfo)
    {
        synchronized (SubscribeInfoList.class)
        {
           // Cancel runs before removal and under the same lock, so the entry is already stopped
           // when it leaves the list.
           subscribeInfo.cancel();
           subscribeInfos.remove(subscribeInfo);
        }
    }
}
