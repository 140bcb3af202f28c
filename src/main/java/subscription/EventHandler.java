/*
 * Handles incoming TCP requests that carry event notifications for active subscriptions. The
 * network layer first asks canHandle, which accepts a message when any registered keyword filter
 * matches it; SubscriptionManager adds one filter per subscription and removes it again.
 * handleRequest then checks the NT, NTS, SID and SEQ headers and builds an EventPacket from the
 * SID and body. It looks up the subscription by SID, passes the body to its callback and answers
 * 200, 400 or 412, each with Connection: close. The filter list and the request path are guarded
 * by separate monitors.
 */
package subscription;

import app.support.Logger;
import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import upnp.transport.IncomingTcpSession;
import upnp.transport.KeywordFilter;
import upnp.listener.EventRequestListener;

public class EventHandler implements EventRequestListener
{
    public static final Logger logger = Logger.create2("EventCallback", "UPNP");
    /**
     * Monitor held for the whole of handleRequest, so events are validated, looked up and
     * delivered one at a time; notifySubscriber takes it again.
     */
    public final Object lock;
    public final SubscriptionManager subscriptionManager;
    /**
     * Raw list of KeywordFilter objects. Every access locks the list itself rather than lock, so
     * adding or removing filters does not wait for an event being delivered.
     */
    public final List filters ;

    /**
     * Both fields start as empty strings, not null; parseEventPacket sets both before returning
     * the packet.
     */
    public static class EventPacket
    {
        public String sid;
        public String payload;

        public EventPacket()
        {
            sid = "";
            payload = "";
        }
    }

    public EventHandler(SubscriptionManager subscriptionManager)
    {
        lock = new Object();
        filters = new ArrayList();
        this.subscriptionManager = subscriptionManager;
    }

    @Override
    public boolean canHandle(HTTPMessage msg)
    {
        // Returns true at the first matching filter; an empty list rejects every message.
        synchronized (filters)
        {
            KeywordFilter keywordFilter;
            
            Iterator it = filters.iterator();
            
            while(it.hasNext())
            {
                keywordFilter = (KeywordFilter)it.next();
                if (keywordFilter.matches(msg))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    @Override
    public void handleRequest(final HTTPMessage request, final IncomingTcpSession session)
    {
        synchronized (lock)
        {
            // Validation runs before parsing, so a request missing any of the four required
            // headers gets 400 without being parsed; parseEventPacket still checks the SID on its
            // own.
            if (!validateEventPacket(request))
            {
                sendErrorResponse("HTTP/1.1 400 Bad Request", session);
                return;
            }

            final EventPacket eventPacket = parseEventPacket(request);
            if (eventPacket == null)
            {
                sendErrorResponse("HTTP/1.1 400 Bad Request", session);
                return;
            }

            // 412 means no subscription holds this SID, for example after unsubscribe has removed
            // the entry.
            if (!notifySubscriber(eventPacket))
            {
                sendErrorResponse("HTTP/1.1 412 Precondition Failed", session);
                return;
            }

            sendOkResponse(session);
        }

    }

    public void addFilter(KeywordFilter filter)
    {
        synchronized (filters)
        {
            filters.add(filter);
        }
    }

    /**
     * Returns false only when the SID is unknown. A subscription whose callback was cleared by
     * SubscribeInfo.cancel still counts as delivered and returns true. The callback runs while
     * lock is held, so a slow callback holds up every other incoming event.
     */
    public boolean notifySubscriber(final EventPacket eventPacket)
    {
        SubscribeCallback callback;
        
        // Reentrant, because handleRequest already holds this lock.
        synchronized (lock)
        {
            SubscribeInfo subscribeInfo = subscriptionManager.getSubscribeInfoBySid(eventPacket.sid);
            if (subscribeInfo == null)
            {
                logger.errorAndStore("lookupAndNotify", "info is null, SID=" + eventPacket.sid);
                return false;
            }

            callback = subscribeInfo.getCallback();

            logger.info("lookupAndNotify", "Event Received, " + ((callback == null) ? "callback is null" : "notifying onEventReceived"));

            if (callback == null)
            {
                return true;
            }

            callback.onEventReceived(eventPacket.payload);
        }
        
        return true;
    }

    /**
     * Returns null when the SID header is missing or empty, logging the body instead; otherwise
     * both fields come straight from the message.
     */
    public EventPacket parseEventPacket(final HTTPMessage request)
    {
        final String sid = request.getKnownHeader(HTTPHeaderKey.SID);
        if (sid == null || sid.isEmpty())
        {
            final String payload = request.getBody();
            EventHandler.logger.errorAndStore("processPacket", "Invalid Event packet !!!" + payload);
            return null;
        }

        final EventPacket eventPacket = new EventPacket();
        eventPacket.sid = sid;
        eventPacket.payload = request.getBody();

        return eventPacket;
    }

    public void removeFilter(final KeywordFilter filter)
    {
        synchronized (filters)
        {
            filters.remove(filter);
        }
    }

    /**
     * statusLine must not end in CRLF; the method adds one line ending, the Connection header and
     * the blank line that closes the response.
     */
    public void sendErrorResponse(final String statusLine, final IncomingTcpSession session)
    {
        String response = statusLine + "\r\n";
        response += "Connection: close\r\n\r\n";
        session.sendString(response);
    }

    public void sendOkResponse(final IncomingTcpSession session)
    {
        final String response = "HTTP/1.1 200 OK\r\n" + "Connection: close\r\n\r\n";
        session.sendString(response);
    }

    /**
     * All four headers must be present and non-empty, and NT and NTS must match exactly, case
     * included, so "UPnP:event" is rejected. The first failing header is logged and the rest are
     * not checked.
     */
    public boolean validateEventPacket(final HTTPMessage request)
    {
        String header = request.getKnownHeader(HTTPHeaderKey.NT);
        if (header == null || header.isEmpty() || !header.equals("upnp:event"))
        {
            EventHandler.logger.errorAndStore("validatePacket", "[ERROR]NT header of event, NT : " + header);
            return false;
        }

        header = request.getKnownHeader(HTTPHeaderKey.NTS);
        if (header == null || header.isEmpty() || !header.equals("upnp:propchange"))
        {
            EventHandler.logger.errorAndStore("validatePacket", "[ERROR]NTS header of event, NTS : " + header);
            return false;
        }

        header = request.getKnownHeader(HTTPHeaderKey.SID);
        if (header == null || header.isEmpty())
        {
            EventHandler.logger.errorAndStore("validatePacket", "No SID header of event!!!");
            return false;
        }

        header = request.getKnownHeader(HTTPHeaderKey.SEQ);
        if (header == null || header.isEmpty())
        {
            EventHandler.logger.errorAndStore("validatePacket", "No SEQ header of event!!!");
            return false;
        }

        return true;
    }
}
