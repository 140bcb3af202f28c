/*
 * Callback through which a subscriber learns the subscribe outcome and receives each event body.
 */
package subscription;

import allshare.error.ErrorCode;

public interface SubscribeCallback
{

    void onSubscribeResult(final SubscribeInfo subscribeInfo, final ErrorCode errorCode, final String message);

    void onEventReceived(final String eventBody);
    
}
