/*
 * Keeps request listeners in a map and a list. reset sets the request counter back to 1,
 * unregisters every listener in both collections from NetworkLayer, and then empties them.
 */
package dalteto;

import app.support.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import server.ServerListener;

import upnp.listener.EventRequestListener;
import upnp.transport.NetworkLayer;

public class RequestManager {

	public static final Logger logger = Logger.create("ActionHandler", "UPNP");
	public AtomicInteger requestCounter = new AtomicInteger(1);
	public final Map pending = new HashMap();
	public final List pendingList = new ArrayList();

	public void reset() {
		// The counter goes back to 1, so request numbering starts again from 1 after a reset.
		this.requestCounter.set(1);
		// Each collection is locked on itself while it is walked and cleared, so other code that
		// locks the same object waits until reset is done with it.
		synchronized (this.pending) {
			for (Object requestlistener : this.pending.values()) {
				ServerListener.checkCast(requestlistener);
				NetworkLayer.unregisterTcpRequestListener((EventRequestListener) requestlistener);
			}
			this.pending.clear();
		}
		synchronized (this.pendingList) {
			Iterator iterator = this.pendingList.iterator();
			while (iterator.hasNext()) {
				Object requestlistener = iterator.next();
				ServerListener.checkCast(requestlistener);
				// Each pending entry is unregistered before the list is cleared
				NetworkLayer.unregisterTcpRequestListener((EventRequestListener) requestlistener);
			}
			this.pendingList.clear();
		}
	}

}
