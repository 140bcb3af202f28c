/*
 * Per-device action for DiscoveryManager.resetListeners: passes the device to
 * ServerListener.check, then calls DiscoveryManager.notifyFailure.
 */
package app.discovery;

import java.util.function.Consumer;

import server.ServerListener;

public final class ResetConsumer implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        ServerListener.check(obj);
        DiscoveryManager.notifyFailure(null);
    }
}
