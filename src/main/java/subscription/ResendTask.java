/*
 * Timer task that, when it fires, asks the SubscriptionManager to renew its subscription;
 * SubscribeResponseHandler schedules one after each successful subscribe response.
 */
package subscription;

import java.util.TimerTask;

public class ResendTask extends TimerTask
{
    public final SubscriptionManager subscriptionManager;
    public SubscribeInfo subscribeInfo;

    public ResendTask(final SubscriptionManager subscriptionManager, final SubscribeInfo subscribeInfo)
    {
        this.subscriptionManager = subscriptionManager;
        this.subscribeInfo = subscribeInfo;
    }

    @Override
    public void run()
    {
        subscriptionManager.onResendTimeout(subscribeInfo);
    }
}
