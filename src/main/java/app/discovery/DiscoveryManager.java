/*
 * Answers network searches for discovery and tracks the state they need. start records the network
 * manager, registers the search request listener on the UDP layer, attaches a network state
 * listener and opens a SearchSession; shutdown and close undo this. The session is the shared
 * state: SearchRequestListener reads its devices when replying, and interface events make
 * resetListeners walk them.
 */
package app.discovery;

import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.support.Logger;

import response.ResponseCallback;

import http.message.HTTPHeaderKey;

import upnp.transport.DeviceFilter;
import upnp.transport.NetworkInterfaceManager;
import upnp.transport.NetworkLayer;

import handler.SsdpRequestHandler;

import allshare.error.ErrorCode;

public class DiscoveryManager {
    public static final Logger LOG = Logger.create2("CdDiscoveryManager", "UPNP");
    public NetworkStateListener networkListener;
    public NetworkInterfaceManager networkManager;
    /**
     * Volatile so that a session set or cleared here is seen by other threads; null means the
     * manager is not started.
     */
    public volatile SearchSession searchSession;
    public final SsdpRequestHandler requestListener;

    public DiscoveryManager() {
        List<DeviceFilter> searchRules = new ArrayList<>();
        // Single rule: the HOST, ST, MX and MAN headers together with the "M-SEARCH * HTTP/1.1"
        // start line. SearchRequestListener.canHandle takes a request only if a rule matches.
        searchRules.add(new DeviceFilter(new HTTPHeaderKey[]{HTTPHeaderKey.HOST, HTTPHeaderKey.ST, HTTPHeaderKey.MX, HTTPHeaderKey.MAN}, null, new String[]{"M-SEARCH", "*", "HTTP/1.1"}));

        requestListener = new SearchRequestListener(searchRules, this);
    }

    /**
     * These three static methods only forward to reportFailure, setError and isNotSendPacketError;
     * the per-device helper classes call them.
     */
    public static void notifyFailure(ResponseCallback listener) {
        reportFailure(listener);
    }

    public static void setResult(AtomicReference<ErrorCode> reference, ResponseCallback responseMessage) {
        setError(reference, responseMessage);
    }

    public static boolean isNotSendError(AtomicReference<ErrorCode> reference, ResponseCallback responseMessage) {
        return isNotSendPacketError(reference, responseMessage);
    }

    public static void reportFailure(ResponseCallback listener) {
        throw null;
    }

    /**
     * True until the reference holds AS_CDD_SEND_PACKET_ERROR; ResultPredicate uses this to stop
     * handling devices once that code is recorded.
     */
    public static boolean isNotSendPacketError(AtomicReference<ErrorCode> reference, ResponseCallback responseMessage) {
        return reference.get() != ErrorCode.AS_CDD_SEND_PACKET_ERROR;
    }

    public static void setError(AtomicReference<ErrorCode> reference, ResponseCallback responseMessage) {
        throw null;
    }

    /**
     * Walks a copy from getDevices, so the session's list may change meanwhile; searchSession must
     * be non-null when this runs.
     */
    public void resetListeners() {
        this.searchSession.getDevices().iterator().forEachRemaining(new ResetConsumer());
    }

    /**
     * errorCodeRef starts at AS_SUCCESS, and because the stream is lazy each device is tested only
     * after the previous one was handled. Listeners are unregistered and the session cleared
     * before the code is checked, so even a failing shutdown leaves the manager stopped.
     */
    public void shutdown() throws ErrorException {
        AtomicReference<ErrorCode> errorCodeRef = new AtomicReference<>(ErrorCode.AS_SUCCESS);
        this.searchSession.getDevices().stream().filter(new ResultPredicate(errorCodeRef)).iterator().forEachRemaining(new ResultSetter(errorCodeRef));
        NetworkLayer.unregisterUdpRequestListener(this.requestListener);
        NetworkLayer.unregisterEventListener(this.networkListener);
        this.searchSession = null;
        if (errorCodeRef.get() != ErrorCode.AS_SUCCESS) {
            throw new ErrorException(errorCodeRef.get());
        }
    }

    public SearchSession getSearchSession() {
        return this.searchSession;
    }

    /**
     * networkManager must be stored first, because registerNetworkListener adds the listener to
     * it.
     */
    public void start(NetworkInterfaceManager networkInterfaceManager) {
        this.networkManager = networkInterfaceManager;
        NetworkLayer.registerUdpRequestListener(this.requestListener);
        registerNetworkListener();
        this.searchSession = new SearchSession();
    }

    public void registerNetworkListener() {
        if (this.networkListener == null) {
            LOG.info("registerNetworkStateListener", "Network listener is currently null, initializing");
            this.networkListener = new NetworkStateListener(this, this.networkManager);
        }
        this.networkManager.addListener(this.networkListener);
    }

    /**
     * Needs networkManager still set, since unregisterNetworkListener calls it; clearing
     * networkListener makes the next registration build a new NetworkStateListener.
     */
    public ErrorCode close() {
        unregisterNetworkListener();
        NetworkLayer.unregisterUdpRequestListener(this.requestListener);
        this.networkListener = null;
        this.networkManager = null;
        this.searchSession = null;
        return ErrorCode.AS_SUCCESS;
    }

    public void unregisterNetworkListener() {
        this.networkManager.removeListener(this.networkListener);
        LOG.info("unregisterNetworkStateListener", "exit");
    }
}
