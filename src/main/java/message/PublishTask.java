/*
 * Delivers outgoing messages to client Messengers on the task thread. Type 4 events go to
 * subscribers looked up in SubscriberRegistry, and type 3 responses go to the Messenger carried by
 * the message. A failed event delivery unsubscribes the failing Messenger from that event, while a
 * failed response is only logged.
 */
package message;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sec.android.allshare.iface.CVMessage;

import java.util.LinkedList;
import java.util.List;

import app.support.Logger;
import app.service.SubscriberRegistry;

public class PublishTask extends MessageTask {
    public static final Logger logger = Logger.create2("MessagePublishTask", "ServiceCommon");
    public final SubscriberRegistry subscriberRegistry;

    public PublishTask(SubscriberRegistry subscriberRegistry){
        this.subscriberRegistry = subscriberRegistry;
    }

    /**
     * Wraps the message under EVT_MSG_KEY in a pooled Message. A null messenger is skipped, and a
     * RemoteException adds the messenger to the failed list instead of propagating.
     */
    public static void sendEvent(CVMessage cvMessage, LinkedList<Messenger> sendFailedMessengerList, Messenger messenger) {
        if (messenger != null) {
            try {
                Message msg = Message.obtain();
                msg.getData().putParcelable("EVT_MSG_KEY", cvMessage);
                messenger.send(msg);
            } catch (RemoteException e) {
                sendFailedMessengerList.add(messenger);
                PublishTask.logger.errorWithThrowable("handleEventMessage", "handleEventMessage RemoteException", e);
            }
        }
    }

    @Override
    public boolean handleMessage(CVMessage message) {
        // Dispatch mirrors AllocateTask: 4 is an event and 3 a response, 1 is warned about but
        // treated as handled, and anything else, including the finalize message, returns false.
        int type = message.getMsgType();
        if(type != 4) {
            if (type == 1) {
                logger.warn("handlePublishMessage", "Undefined Context Variable type...");
            } else if(type == 3) {
                handleResponse(message);
            } else{
                String info = (message.getActionID()).equals("com.samsung.android.allshare.framework.io.ACTION_FINI") ? "Received finalize message..." : "Invalid Context Variable type...";
                this.logger.info("handlePublishMessage", info);
                return false;
            }
        }
        else{
            handleEvent(message);
        }

        return true;
    }

    public final boolean handleEvent(CVMessage message) {
        boolean isGlobal = true;
        List<Messenger> subscriberList = null;
        String eventId = message.getEventID();
        Bundle bundle = message.getBundle();
        // The category chooses the lookup: GLOBAL looks up subscribers by event id, and DEVICE by
        // the device id in the bundle. Any other category leaves the list null, so the event is
        // dropped with a log line.
        String eventCategory = bundle.getString("BUNDLE_STRING_CATEGORY");

        if("com.sec.android.allshare.event.GLOBAL".equals(eventCategory)){
            isGlobal = true;
            subscriberList = subscriberRegistry.getGlobalSubscribers(eventId);
        } else if ("com.sec.android.allshare.event.DEVICE".equals(eventCategory)) {
            isGlobal = false;
            String id = bundle.getString("BUNDLE_STRING_ID");
            subscriberList = subscriberRegistry.getDeviceSubscribers(id);
        }
        if(subscriberList == null){
            logger.info("handleEventMessage", "No subscriber waiting event : "+eventId);
            return true;
        }
        // Failed messengers are gathered first and unsubscribed only after the send loop ends, so
        // the registry is not changed while subscriberList is being iterated.
        final LinkedList<Messenger> messengerList = new LinkedList();

        subscriberList.iterator()
        .forEachRemaining(subscriber -> PublishTask.sendEvent(message, messengerList,subscriber));

        for (Messenger messenger : messengerList) {
            // isGlobal picks the same registry branch that produced the list. For example, a
            // DEVICE event for id "x" unsubscribes the failed messenger from device "x" only.
            if (isGlobal) {
                subscriberRegistry.unsubscribeGlobalEvent(eventId, messenger);
            } else {
                subscriberRegistry.unsubscribeDeviceEvent(bundle.getString("BUNDLE_STRING_ID"), messenger);
            }
        }
        return true;
    }

    /**
     * Returns false only when the message carries no Messenger. A RemoteException is logged, the
     * method still returns true, and the send is not retried.
     */
    public final boolean handleResponse(CVMessage message) {
        Messenger destination = message.getMessenger();
        if (destination == null) {
            logger.warn("handleResponseMessage", "Invalid destination");
            return false;
        }

        try {
            Message msg = Message.obtain();
            msg.getData().putParcelable("RES_MSG_KEY", message);
            destination.send(msg);
        } catch (RemoteException e) {
            logger.errorWithThrowable("handleResponseMessage", "handleResponseMessage RemoteException ", e);
        }
        return true;
    }
}
