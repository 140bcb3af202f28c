/*
 * Processes the HTTP responses to SUBSCRIBE requests that SubscriptionManager sends. onResponse
 * finds the subscription by the session the reply came on, parses status, SID, TIMEOUT and
 * optional ACTIONID, stores the SID and reports success to the callback. It then schedules a
 * ResendTask to renew before the granted timeout runs out. A response that fails to parse,
 * including any non-2xx status, spends one retry: a one-off Timer resends after a second, and when
 * retries are used up the subscription is removed and the callback is offered a failure. All work
 * in onResponse happens under one static lock shared by every instance.
 */
package subscription;

import allshare.error.ErrorCode;
import app.support.Logger;
import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;
import java.util.Timer;
import java.util.TimerTask;
import upnp.transport.OutgoingTcpSession;
import upnp.listener.ResponseListener;
import scheduler.TaskScheduler;

public class SubscribeResponseHandler implements ResponseListener
{
    public static final Logger logger = Logger.create2("SubscribeResponseCallback", "UPNP");
    public static final Object lock = new Object();
    public final SubscriptionManager subscriptionManager;

    public static class ParsedResponse
    {
        public int timeout;
        public String sid;
        /**
         * Stays -1 when the response has no ACTIONID or its value is not an integer.
         */
        public int actionId;

        public ParsedResponse()
        {
            this.sid = "";
            this.actionId = -1;
        }
    }

    public SubscribeResponseHandler(final SubscriptionManager subscriptionManager)
    {
        this.subscriptionManager = subscriptionManager;
    }

    @Override
    public void onResponse(final HTTPMessage response, final OutgoingTcpSession session)
    {
        logger.verbose("onResponseReceived", "start");
        // A null response is rejected before taking the lock.
        if (response == null)
        {
            logger.errorAndStore("onResponseReceived", "Packet received is null!");
            return;
        }

        synchronized (lock)
        {
            final SubscribeInfo subscribeInfo = subscriptionManager.getSubscribeInfo(session);
            if (subscribeInfo == null)
            {
                logger.errorAndStore("onResponseReceived", "There is no subscribe info!!!");
                return;
            }

            final ParsedResponse parsedResponse = parseResponse(response);
            if (parsedResponse == null)
            {
                logger.errorAndStore("onResponseReceived", "parsing packet failed");
                // Parsing fails on a status outside 200–299, a missing SID, or a missing or
                // invalid TIMEOUT.
                resendOnFailure(subscribeInfo, response);
                return;
            }

            logger.info("onResponseReceived", "Subscription response for session_id " + session.getId() + ", Parsed sid " + parsedResponse.sid + ", Parsed timeout " + parsedResponse.timeout + ", Parsed action id " + parsedResponse.actionId);

            // The SID is stored even when the callback is null or the ACTIONID does not match, so
            // events carrying this SID can be routed from now on.
            subscribeInfo.setSid(parsedResponse.sid);

            final SubscribeCallback callback = subscribeInfo.getCallback();
            if (callback == null)
            {
                logger.errorAndStore("onResponseReceived", "Subscribe callback is null!!!");
                return;
            }

            // Success is reported when the response has no usable ACTIONID or it equals this
            // subscription's index; a different ACTIONID leaves the SID stored but reports nothing
            // and schedules no renewal.
            if (parsedResponse.actionId == -1 || subscribeInfo.getIndex() == parsedResponse.actionId)
            {
                callback.onSubscribeResult(subscribeInfo, ErrorCode.AS_SUCCESS, "no error");
                
                TimerTask task = new ResendTask(subscriptionManager, subscribeInfo);
                
                // Renew after three quarters of the granted timeout (seconds to milliseconds)
                final int renewDelay = (int) Math.min(parsedResponse.timeout * 750L, Integer.MAX_VALUE);
                // For a granted 1800 seconds the delay is 1800 × 750 = 1,350,000 ms, or 22.5
                // minutes; the long multiply and the cap at Integer.MAX_VALUE keep very large
                // timeouts from wrapping negative.
                subscribeInfo.setResendTask(TaskScheduler.getInstance().schedule(renewDelay, task));
            }
        }
        
       
    }

    /**
     * Returns -1 when the header is missing or has no '-', or when the text after the first '-' is
     * not an integer, so "Second-1800" yields 1800 while "Second-infinite" yields -1 and fails the
     * response.
     */
    public int parseTimeout(final HTTPMessage response)
    {
        final String header = response.getKnownHeader(HTTPHeaderKey.TIMEOUT);

        if (header == null || header.isEmpty())
        {
            logger.errorAndStore("getTimeout", "no TIMEOUT!!!");
            return -1;
        }

        int timeout = -1;

        // 45 is '-', as in "Second-1800"
        int idx = header.indexOf(45);

        if (idx != -1)
        {
            // The pre-increment skips the '-' itself, so only the digits are parsed.
            String timeoutStr = header.substring(++idx);

            try
            {
                timeout = Integer.parseInt(timeoutStr);

            }
            catch (NumberFormatException nfe)
            {
                logger.errorAndStore("getTimeout", "Invalid TIMEOUT value = " + timeoutStr + " !!!");
            }

        }

        return timeout;
    }

    /**
     * Returns null for a status outside 200–299, a missing SID or a negative timeout. An ACTIONID
     * that is not an integer is only logged and leaves actionId at -1; trim lets padded values
     * parse.
     */
    public ParsedResponse parseResponse(final HTTPMessage response)
    {
        final int status = response.getStatusCode();
        if (status < 200 || 299 < status)
        {
            logger.debug("parsePacket", "subscription failed with " + status + " code!!!");
            return null;
        }

        final String sid = response.getKnownHeader(HTTPHeaderKey.SID);
        if (sid == null || sid.isEmpty())
        {
            logger.errorAndStore("parsePacket", "no SID!!!");
            return null;
        }

        final int timeout = parseTimeout(response);
        if (timeout < 0)
        {
            return null;
        }

        final String actionId = response.getHeader("ACTIONID");

        final ParsedResponse parsedResponse = new ParsedResponse();
        parsedResponse.timeout = timeout;
        parsedResponse.sid = sid;

        if (actionId != null && !actionId.isEmpty())
        {
            try
            {
                parsedResponse.actionId = Integer.parseInt(actionId.trim());
            }
            catch (NumberFormatException nfe)
            {
                logger.errorAndStore("parsePacket", "Invalid ACTIONID value = " + actionId + " !!!");
            }
        }

        return parsedResponse;
    }

    public void resendOnFailure(final SubscribeInfo subscribeInfo, final HTTPMessage response)
    {
        // Decrements before testing, so starting from 10 the first nine failures each schedule a
        // resend and the tenth gives up.
        subscribeInfo.setRetryCount(subscribeInfo.getRetryCount() - 1);
        if (subscribeInfo.getRetryCount() > 0)
        {
            // A new Timer for each resend; the task cancels that timer after running so its thread
            // ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Resends a full SUBSCRIBE with CALLBACK through sendSubscribe, not a SID
                    // renewal; its result is ignored.
                    SubscribeResponseHandler.getManager(SubscribeResponseHandler.this).resendSubscribe(subscribeInfo);
                    timer.cancel();
                }
            }, 1000L);
        }
        else
        {
            SubscribeResponseHandler.logger.errorAndStore("resendSubscribeOnFailure", "Error: Subscription failed Three times!!");

            // Clearing the session first means the cancel inside removeSubscribeInfo has no
            // session to stop.
            subscribeInfo.setSession(null);

            subscriptionManager.removeSubscribeInfo(subscribeInfo);

            final SubscribeCallback callback = subscribeInfo.getCallback();

            if (callback == null)
            {
                SubscribeResponseHandler.logger.errorAndStore("resendSubscribeOnFailure", "Subscribe callback is null");
            }
            else
            {
                final String responseLine = response.getStartLine();

                SubscribeResponseHandler.logger.errorAndStore("resendSubscribeOnFailure", "on error, enter");

                callback.onSubscribeResult(subscribeInfo, ErrorCode.AS_FAILURE, responseLine);

                SubscribeResponseHandler.logger.errorAndStore("resendSubscribeOnFailure", "on error, exit");
            }
        }
    }

    /**
     * Static accessor that the anonymous timer task uses to reach the enclosing handler's manager.
     */
    public static SubscriptionManager getManager(final SubscribeResponseHandler handler)
    {
        return handler.subscriptionManager;
    }
}
