/*
 * Per-device action in DiscoveryManager.shutdown for the devices ResultPredicate let through; it
 * hands the shared result reference to DiscoveryManager.setResult.
 */
package app.discovery;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import server.ServerListener;

public final class ResultSetter implements Consumer {
    public final AtomicReference reference;

    public ResultSetter(AtomicReference reference) {
        this.reference = reference;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        ServerListener.check(obj);
        DiscoveryManager.setResult(this.reference, null);
    }
}
