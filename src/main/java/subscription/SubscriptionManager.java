/*
 * Coordinates event subscriptions: it owns the subscription list, the EventHandler that receives
 * events and the SubscribeResponseHandler that processes SUBSCRIBE replies, and registers the
 * event handler with the network layer when it is built. subscribe records a SubscribeInfo and its
 * event filter, then sends the first SUBSCRIBE with a CALLBACK URL ending in /eventing_<index>.
 * Replies come back through the response handler, and renewals arrive through ResendTask and
 * onResendTimeout. unsubscribe drops the filter and the entry before sending UNSUBSCRIBE with the
 * stored SID. List changes lock infoList, with the list's class-wide lock taken inside.
 */
package subscription;

import allshare.error.ErrorCode;
import app.support.Logger;
import com.samsung.android.upnp.common.ErrorException;
import upnp.transport.NetworkLayer;
import upnp.transport.OutgoingTcpSession;
import uri.UriParser;

public class SubscriptionManager
{
    public static final Logger logger;
    public final SubscribeInfoList infoList;
    public final EventHandler eventHandler;
    public final SubscribeResponseHandler responseHandler;
    /**
     * Default agent set through the facade; used only when subscribe receives a null or empty
     * agent.
     */
    public String userAgent;

    static {
        logger = Logger.create2("SubscriptionManager", "UPNP");
    }

    public SubscriptionManager()
    {
        infoList = new SubscribeInfoList();
        eventHandler = new EventHandler(this);
        responseHandler = new SubscribeResponseHandler(this);
        // Registration happens here, and close is the matching unregister.
        NetworkLayer.registerTcpRequestListener(eventHandler);
    }

    public SubscribeInfo getSubscribeInfo(final OutgoingTcpSession session)
    {
        synchronized (infoList)
        {
            return infoList.findBySession(session);
        }
    }

    public SubscribeInfo getSubscribeInfoBySid(String sid)
    {
        logger.info("getSubscribeInfoBySid", "Retrieving subscribe info for sid: " + sid);
        synchronized (infoList)
        {
            return infoList.findBySid(sid);
        }
    }

    public void removeSubscribeInfo(final SubscribeInfo subscribeInfo)
    {
        logger.logWithDetail("removeSubscribeInfo", "sid: " + subscribeInfo.getSid(), ", udn : " + subscribeInfo.getDeviceUdn());

        synchronized (infoList)
        {
            // Removing the entry also cancels it, stopping its renewal timer and session and
            // clearing its callback.
            eventHandler.removeFilter(subscribeInfo.createEventFilter());
            infoList.remove(subscribeInfo);
        }
    }

    public boolean resendSubscribe(final SubscribeInfo subscribeInfo)
    {
        logger.logWithDetail("resendSubscribeOnFailure", "Resending Subscription to Device", ", udn : " + subscribeInfo.getDeviceUdn());

        return sendSubscribe(subscribeInfo);
    }

    /**
     * A timed renewal always uses the SID form rather than a fresh subscribe, and its boolean
     * result is dropped.
     */
    public void onResendTimeout(final SubscribeInfo subscribeInfo)
    {
        sendResubscribe(subscribeInfo);
    }

    public boolean sendResubscribe(final SubscribeInfo subscribeInfo)
    {
        final String eventUrl = subscribeInfo.getEventUrl();
        final UriParser.ParsedUri parsedUri = UriParser.parse(eventUrl);

        if (!parsedUri.valid)
        {
            logger.errorAndStore("sendResubscribePacket", "URI parsing error " + eventUrl + "!!!");
            return false;
        }

        // A renewal carries SID and TIMEOUT but no CALLBACK or NT. extraHeaders is inserted as-is
        // between line endings, so it must hold complete header lines without a trailing CRLF.
        final String requestPacket = "SUBSCRIBE " + parsedUri.path + " HTTP/1.1\r\n" + subscribeInfo.getExtraHeaders() + "\r\nSID: " + subscribeInfo.getSid() + "\r\nTIMEOUT: Second-1800\r\n" + "USER-AGENT: " + subscribeInfo.getUserAgent() + "\r\n\r\n";

        logger.info("sendResubscribePacket", "resubscribe packet " + requestPacket);

        try
        {
            // The reply goes to responseHandler; storing the new session replaces the old one, so
            // onResponse can find this subscription by it.
            final OutgoingTcpSession session = NetworkLayer.sendTcpRequest(requestPacket, responseHandler);
            NetworkLayer.sendTcpPacket(session, parsedUri.host, parsedUri.port);
            subscribeInfo.setSession(session);
        }
        catch (final ErrorException e)
        {
            return false;
        }

        return true;
    }

    public boolean sendSubscribe(final SubscribeInfo subscribeInfo)
    {
        final UriParser.ParsedUri urlInfo = UriParser.parse(subscribeInfo.getEventUrl());
        if (!urlInfo.valid)
        {
            logger.errorAndStore("sendSubscribePacket", "ParseURI failed.");
            return false;
        }

        // Must match createEventFilter: index 7 with base B gives "B/eventing_7". Parsing only
        // checks that the resulting URL is well formed.
        final String callbackUrl = subscribeInfo.getEventBase() + "/eventing_" + subscribeInfo.getIndex();

        final UriParser.ParsedUri callbackUrlInfo = UriParser.parse(callbackUrl);
        if (!callbackUrlInfo.valid)
        {
            logger.errorAndStore("sendSubscribePacket", "ParseURI failed.");
            return false;
        }

        // Asks for 1800 seconds; the TIMEOUT granted in the reply, not this value, sets the
        // renewal delay.
        final String requestPacket = "SUBSCRIBE " + urlInfo.path + " HTTP/1.1\r\n" + "CALLBACK: <" + callbackUrl + "/>\r\n" + "NT: upnp:event\r\n" + "TIMEOUT: Second-1800\r\n" + subscribeInfo.getExtraHeaders() + "\r\n" + "USER-AGENT: " + subscribeInfo.getUserAgent() + "\r\n\r\n";

        logger.debug("sendSubscribePacket", "request " + urlInfo.path);

        try
        {
            final OutgoingTcpSession session = NetworkLayer.sendTcpRequest(requestPacket, responseHandler);
            NetworkLayer.sendTcpPacket(session, urlInfo.host, urlInfo.port);
            subscribeInfo.setSession(session);
        }
        catch (final ErrorException e)
        {
            return false;
        }

        return true;
    }

    public ErrorCode sendUnsubscribe(final SubscribeInfo subscribeInfo, String extraHeaders)
    {
        final String sid = subscribeInfo.getSid();
        // Without a SID, that is before any successful response, nothing is sent.
        if (sid == null || sid.isEmpty())
        {
            return ErrorCode.AS_MRCP_SUBSCRIPTION_IS_INVAILD;
        }

        final UriParser.ParsedUri parsedUri = UriParser.parse(subscribeInfo.getEventUrl());
        if (!parsedUri.valid)
        {
            return ErrorCode.AS_MRCP_UNSUBSCRIBE_PARSING_ERROR;
        }

        final String requestPacket = "UNSUBSCRIBE " + parsedUri.path + " HTTP/1.1\r\n" + extraHeaders + "\r\n" + "SID: " + sid + "\r\n\r\n";

        try
        {
            // A null listener means any reply to the UNSUBSCRIBE is not processed here.
            final OutgoingTcpSession session = NetworkLayer.sendTcpRequest(requestPacket, null);
            NetworkLayer.sendTcpPacket(session, parsedUri.host, parsedUri.port);
        }
        catch (final ErrorException e)
        {
            logger.debug("sendUnsubscribePacket", "unsubscribe packet sending failed!");
            return ErrorCode.AS_FAILURE;
        }

        return ErrorCode.AS_SUCCESS;
    }

    public void setUserAgent(final String agent)
    {
        this.userAgent = agent;
    }

    public SubscribeInfo subscribe(final String deviceUdn, String extraHeaders, String userAgent, String eventBase, String eventUrl, SubscribeCallback callback) throws ErrorException
    {
        
        // User agent order: the argument, then the manager default, then a fixed fallback string.
        String tmpUserAgent= userAgent;
        
        if (tmpUserAgent == null || tmpUserAgent.isEmpty()) {
            if (this.userAgent == null || this.userAgent.isEmpty()) {
                tmpUserAgent = "DLNADOC/1.50 HHP_Example Mobile/1.0 UPnP/1.0";
            }
            else {
                tmpUserAgent = this.userAgent;
            }
        }
        final SubscribeInfo subscribeInfo = new SubscribeInfo(deviceUdn, eventUrl, eventBase, extraHeaders, tmpUserAgent, callback);
        
        // Entry and filter are in place before sending, so a fast reply or event already finds
        // them.
        synchronized (this.infoList) {
            this.infoList.add(subscribeInfo);
            this.eventHandler.addFilter(subscribeInfo.createEventFilter());
        }
        // On send failure the entry and filter are removed again before throwing, leaving no trace
        // of the attempt.
        if (!this.sendSubscribe(subscribeInfo)) {
            this.removeSubscribeInfo(subscribeInfo);
            throw new ErrorException(ErrorCode.AS_CPC_PACKET_SENDING_FAILED, "subscribe", "Request registration failed!!!");
        }
        SubscriptionManager.logger.logWithDetail("subscribe", "Sending subscribe Index [" + subscribeInfo.getIndex() + "]", ", device[" + deviceUdn + "]");
        return subscribeInfo;
    }

    public void close()
    {
        NetworkLayer.unregisterTcpRequestListener(eventHandler);
    }

    /**
     * Local teardown happens first and regardless of the send result; the SID is read afterwards,
     * and cancel leaves it intact.
     */
    public ErrorCode unsubscribe(SubscribeInfo subscribeInfo, String extraHeaders)
    {
        synchronized (infoList)
        {
            eventHandler.removeFilter(subscribeInfo.createEventFilter());
            infoList.remove(subscribeInfo);
        }
        logger.logWithDetail("unsubscribe", "Sending unsubscribe Index [" + subscribeInfo.getIndex() + "], sid [" + subscribeInfo.getSid() + "]", ", device[" + subscribeInfo.getDeviceUdn() + "]");
        return sendUnsubscribe(subscribeInfo, extraHeaders);
    }
}
