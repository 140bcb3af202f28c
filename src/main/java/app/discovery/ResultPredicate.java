/*
 * Stream filter used in DiscoveryManager.shutdown: a device passes only while the shared reference
 * does not hold AS_CDD_SEND_PACKET_ERROR.
 */
package app.discovery;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import server.ServerListener;

public final class ResultPredicate implements Predicate {
    public final AtomicReference reference;

    public ResultPredicate(AtomicReference reference) {
        this.reference = reference;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        ServerListener.check(obj);
        return DiscoveryManager.isNotSendError(this.reference, null);
    }
}
