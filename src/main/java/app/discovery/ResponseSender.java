/*
 * Per-device action for SearchRequestListener.sendMsearchResponse. It carries one request's reply
 * details, with host holding the local address and ip holding the sender's. For each device it
 * passes these, together with its listener, to SearchRequestListener.sendResponse. found is the
 * caller's own flag, which the caller reads after the walk.
 */
package app.discovery;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import server.ServerListener;

public final class ResponseSender implements Consumer {
    public final SearchRequestListener listener;
    public final AtomicBoolean found;
    public final String host;
    public final String ip;
    public final int port;
    public final String searchTarget;

    public ResponseSender(SearchRequestListener listener, AtomicBoolean found, String host, String ip, int port, String searchTarget) {
        this.listener = listener;
        this.found = found;
        this.host = host;
        this.ip = ip;
        this.port = port;
        this.searchTarget = searchTarget;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        ServerListener.check(obj);
        SearchRequestListener.sendResponse(this.listener, this.found, this.host, this.ip, this.port, this.searchTarget, null);
    }
}
