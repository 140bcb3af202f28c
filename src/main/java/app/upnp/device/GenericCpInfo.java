/*
 * Holds one registration's device list, its ability callback and the outgoing sessions that
 * subscribed to it. notifySubscribers passes each stored session to ControlApi.cancelAction.
 */
package app.upnp.device;

import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.control.ControlApi;
import upnp.transport.OutgoingTcpSession;

public class GenericCpInfo {
    /**
     * devices is a synchronized copy of the constructor's list. subscribers is a plain list that
     * every method here guards by synchronizing on it.
     */
    public final List devices = Collections.synchronizedList(new ArrayList());
    public final List subscribers = new ArrayList();
    public final DeviceAbility ability;

    public GenericCpInfo(List devices, DeviceAbility ability) {
        this.devices.addAll(devices);
        this.ability = ability;
    }

    public void addSubscriber(OutgoingTcpSession subscriber) {
        synchronized (this.subscribers) {
            this.subscribers.add(subscriber);
        }
    }



    /**
     * Runs under the subscribers lock. An ErrorException from one session stops the loop, so later
     * sessions are not reached, and all sessions stay in the list afterwards.
     */
    public void notifySubscribers() throws ErrorException {
        synchronized (this.subscribers) {
            Iterator subscriberIterator = this.subscribers.iterator();
            while(subscriberIterator.hasNext()) {
                OutgoingTcpSession session = (OutgoingTcpSession)subscriberIterator.next();
                ControlApi.cancelAction(session);
            }
        }
    }

    public DeviceAbility getAbility() {
        return this.ability;
    }

    /**
     * Returns the live synchronized list, not a copy; iterating over it still needs a synchronized
     * block on the list.
     */
    public List getDevices() {
        return this.devices;
    }

    public void removeSubscriber(OutgoingTcpSession subscriber) {
        synchronized (this.subscribers) {
            this.subscribers.remove(subscriber);
        }
    }
}
