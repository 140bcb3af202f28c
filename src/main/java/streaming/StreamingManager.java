/*
 * Runs the streaming layer's TCP servers and tracks its outgoing HTTP sessions. startServers
 * stores a ConfigurationServerInfo for each start request and starts one StreamingTCPServer for
 * each interface that matches it. Events from the network interface manager then add servers for
 * new interfaces that match a stored configuration, and stop servers on interfaces that were
 * removed. Outgoing sessions take ids from nextSessionId and stay in mSessions until they report
 * back through onSessionFinished or are stopped. The four executor pools are created lazily,
 * servers get the incoming read and write pools, and terminate stops servers and sessions before
 * it shuts the pools down.
 */
package streaming;

import android.text.TextUtils;

import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import allshare.error.ErrorCode;
import allshare.error.UpnpExecutors;

import app.support.Logger;

import upnp.transport.IdentifiedSession;
import upnp.transport.NetworkInfo2;
import upnp.transport.NetworkInterfaceManager;
import upnp.transport.NetworkLayer;
import upnp.transport.NicEventType;
import upnp.transport.SessionListener;
import upnp.transport.Stoppable;

import handler.NetworkEventHandler;

public class StreamingManager implements NetworkEventHandler, SessionListener {
    public static final Logger LOG = Logger.create("StreamingManager", "UPNP");
    private static final String TAG = "StreamingManager";
    /**
     * Every start request still in force, guarded by its own monitor; within this class each
     * entry's mServerList is changed only while this monitor is held.
     */
    public final List<ConfigurationServerInfo> mConfigurations = new ArrayList<>();
    /**
     * Guards the four pool fields in initThreadPools and deinitThreadPools.
     */
    public final Object mPoolLock = new Object();
    /**
     * Next outgoing session id, starting at 0, guarded by mSessionIdLock and wrapped as
     * nextSessionId shows.
     */
    public int mNextSessionId;
    /**
     * Outgoing sessions keyed by id, guarded by its own monitor.
     */
    public final android.util.SparseArray mSessions = new android.util.SparseArray();
    public UpnpExecutors.ManagedExecutor mIncomingReadPool;
    public UpnpExecutors.ManagedExecutor mIncomingWritePool;
    public UpnpExecutors.ManagedExecutor mOutgoingReadPool;
    public UpnpExecutors.ManagedExecutor mOutgoingWritePool;
    public final Object mSessionIdLock = new Object();

    /**
     * Registers for NIC events only when the network layer is already initialized; otherwise this
     * manager never hears of added or removed interfaces, and servers follow only explicit start
     * and stop calls.
     */
    public StreamingManager() {
        if (NetworkLayer.isInitialized()) {
            NetworkLayer.getInterfaceManager().addListener(this);
        }
        LOG.info(TAG, "Streaming manager registered");
    }

    /**
     * Starts a server for one configuration on one interface when the configuration asked for all
     * interfaces or for this interface by name, and no live server for that interface is recorded.
     * It binds from mRequestedPort and writes the bound port back, so the next interface starts
     * from it: a configuration on 8080 whose bind moved to 8081 makes the next NIC try 8081 first.
     * A failed start returns with the configuration unchanged.
     */
    private void configureServer(NetworkInfo2 currentInterface, ConfigurationServerInfo currentConfiguration) {
        LOG.info("configureStreamingServers", "currentConfiguration.mRequestedInterfaceName " + currentConfiguration.mRequestedInterfaceName + " currentInterface.getInterfaceName() " + currentInterface.getInterfaceName());
        if (currentConfiguration.mRequestedInterfaceName.equals("ALL_INTERFACES") || currentInterface.getInterfaceName().equals(currentConfiguration.mRequestedInterfaceName)) {
            if (!isServerRunning(currentConfiguration, currentInterface.getInterfaceName())) {
                LOG.errorAndStore("configureStreamingServers", "Creating a new streaming server for interface " + currentInterface);
                int port = currentConfiguration.mRequestedPort;
                // A fresh stats logger for each server, created only when the configuration asked
                // for logging.
                TrafficStatsLogger statsLogger = (currentConfiguration.mEnableServerLogging) ? new TrafficStatsLogger() : null;
                StreamingTCPServer serverreference = new StreamingTCPServer(currentConfiguration.mServerAppListener, statsLogger, currentInterface, port, mIncomingReadPool, mIncomingWritePool);
                try {
                    port = serverreference.start();
                } catch (ErrorException e) {
                    LOG.debug("configureStreamingServers", "Not able to start TCP on interface " + currentInterface);
                    return;
                }
                currentConfiguration.mRequestedPort = port;
                currentConfiguration.mServerList.add(serverreference);
                // The app listener learns of the new server through these two callbacks; the first
                // carries the server itself and SessionError.NETWORK_ENABLED.
                currentConfiguration.mServerAppListener.onSessionFailed(serverreference, null, SessionError.NETWORK_ENABLED);
                currentConfiguration.mServerAppListener.onServerStopped(currentConfiguration);
            }
        }
    }

    /**
     * Stream filter for isServerRunning: lets servers through only until one has been recorded, so
     * the first match wins.
     */
    public static boolean isUnassigned(final AtomicReference foundServer, final StreamingTCPServer server) {
        return foundServer.get() == null;
    }

    /**
     * Records server as the match when it sits on interfaceName, and copies its live state into
     * isRunning.
     */
    public static void recordExistingServer(final String interfaceName, final AtomicBoolean isRunning, final AtomicReference foundServer, final StreamingTCPServer server) {
        if (server.getInterfaceName().equals(interfaceName)) {
            LOG.info("isServerRunning", "Server already added for interface " + interfaceName);
            isRunning.set(server.isServerRunning());
            foundServer.set(server);
        }
    }

    /**
     * NIC_ADDED looks the interface up by name and configures servers on it, NIC_REMOVED stops
     * every server bound to that name, and other event types are ignored. An added NIC that the
     * interface manager cannot resolve is logged and skipped.
     */
    @Override
    public void onNetworkEvent(String interfaceName, NicEventType event) {
        LOG.errorAndStore("onNetworkChanged", "NW event arrived for interface name " + interfaceName);
        switch (event) {
            case NIC_ADDED:
                NetworkInfo2 networkInterface;
                if (!NetworkLayer.isInitialized()) {
                    return;
                }
                if ((networkInterface = NetworkLayer.getInterfaceManager().getInterfaceByName(interfaceName)) == null) {
                    LOG.errorAndStore("onNetworkChanged", "Network Info Not found for interface %s" + interfaceName);
                    return;
                }
                LOG.info("onNetworkChanged", "Configure streaming servers due to " + interfaceName + " NIC_ADDED");
                configureServers(networkInterface);
                break;
            case NIC_REMOVED:
                stopStreamingServers(interfaceName);
        }
    }

    /**
     * stoppable must be an IdentifiedSession or the cast throws. Only outgoing sync sessions are
     * removed from mSessions, and removing an id that is not present does nothing in a
     * SparseArray.
     */
    @Override
    public void onSessionFinished(Stoppable stoppable) {
        final IdentifiedSession session = (IdentifiedSession) stoppable;
        LOG.info("onSessionCompleted", "ClientSessionCompleted client id [" + session.getId() + "]");
        if (stoppable instanceof StreamingOutgoingSyncSession) {
            synchronized (mSessions) {
                mSessions.remove(((StreamingOutgoingSyncSession) stoppable).getId());
            }
        }
    }

    /**
     * Offers the new interface to every stored configuration in turn, holding the configuration
     * monitor so start and stop requests cannot change the list meanwhile.
     */
    public void configureServers(final NetworkInfo2 ni) {
        synchronized (mConfigurations) {
            LOG.info("configureStreamingServers", "New NIC detected, configuring tcp servers..." + mConfigurations.size());
            mConfigurations.iterator().forEachRemaining(c -> configureServer(ni, c));
        }
    }

    /**
     * Shuts each pool down and waits up to one minute for each, so this can block for up to four
     * minutes. Nulling the fields lets initThreadPools build new pools on the next start.
     */
    public final void deinitThreadPools() {
        synchronized (mPoolLock) {
            if (mIncomingReadPool != null) {
                mIncomingReadPool.shutdownAndAwait(1, TimeUnit.MINUTES);
                mIncomingReadPool = null;
                LOG.info("deinitThreadPool", "Incoming read thread pool deinitialized");
            }

            if (mIncomingWritePool != null) {
                mIncomingWritePool.shutdownAndAwait(1, TimeUnit.MINUTES);
                mIncomingWritePool = null;
                LOG.info("deinitThreadPool", "Incoming write thread pool deinitialized");
            }

            if (mOutgoingReadPool != null) {
                mOutgoingReadPool.shutdownAndAwait(1, TimeUnit.MINUTES);
                mOutgoingReadPool = null;
                LOG.info("deinitThreadPool", "Outgoing read thread pool deinitialized");
            }

            if (mOutgoingWritePool != null) {
                mOutgoingWritePool.shutdownAndAwait(1, TimeUnit.MINUTES);
                mOutgoingWritePool = null;
                LOG.info("deinitThreadPool", "Outgoing write thread pool deinitialized");
            }
        }
    }

    /**
     * Returns the current id and then advances it; when the counter reaches 1000 it jumps back to
     * 101. Ids run 0 to 999 on the first pass, then 101 to 999 again and again: after 999 is
     * returned the counter becomes 101, so the next call returns 101. Ids below 101 are handed out
     * only once per manager.
     */
    public final int nextSessionId() {
        synchronized (mSessionIdLock) {
            int val = mNextSessionId++;

            if (mNextSessionId == 1000) {
                mNextSessionId = 101;
            }
            return val;
        }
    }

    /**
     * Merges the remote-address-to-direction maps of every server in every configuration; an
     * address connected to several servers appears once.
     */
    public Map getIncomingSessions() {
        Map incomingSessions = new HashMap();
        synchronized (mConfigurations) {
            final Iterator<ConfigurationServerInfo> iterator = mConfigurations.iterator();
            while (iterator.hasNext()) {
                ConfigurationServerInfo currentConfiguration = iterator.next();
                for (StreamingTCPServer server : currentConfiguration.mServerList) {
                    incomingSessions.putAll(server.getActiveClients());
                }
            }
            return incomingSessions;
        }
    }

    /**
     * Creates only the pools that are missing, so repeated calls keep the existing ones;
     * startServers calls it before every start.
     */
    public final void initThreadPools() {
        synchronized (mPoolLock) {
            if (mOutgoingReadPool == null) {
                mOutgoingReadPool = new UpnpExecutors.CachedPool();
            }

            if (mOutgoingWritePool == null) {
                mOutgoingWritePool = new UpnpExecutors.CachedPool();
            }

            if (mIncomingReadPool == null) {
                mIncomingReadPool = new UpnpExecutors.CachedPool();
            }

            if (mIncomingWritePool == null) {
                mIncomingWritePool = new UpnpExecutors.CachedPool();
            }
        }
    }

    /**
     * Tells whether the configuration already has a live server on interfaceName. A recorded
     * server that is no longer running is stopped and dropped from the list, and false is returned
     * so the caller builds a new one; having no recorded server also gives false.
     */
    public final boolean isServerRunning(final ConfigurationServerInfo currentConfiguration, final String interfaceName) {
        // Read only once a server has been found, so its starting value never decides the result.
        final AtomicBoolean isRunning = new AtomicBoolean(true);
        final AtomicReference<StreamingTCPServer> foundServer = new AtomicReference<>(null);
        final List<StreamingTCPServer> servers = currentConfiguration.mServerList;
        // The iterator pulls elements lazily, so the filter sees foundServer as each element
        // arrives and lets nothing more through once a match is recorded.
        servers.stream()
                .filter(server -> isUnassigned(foundServer, server))
                .iterator()
                .forEachRemaining(server -> recordExistingServer(interfaceName, isRunning, foundServer, server));
        LOG.errorAndStore("isServerRunning", "Is the found socket running? " + isRunning);
        if (foundServer.get() != null && !isRunning.get()) {
            foundServer.get().stop();
            servers.remove(foundServer.get());
            return false;
        } else if (foundServer.get() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With an empty interfaceName, starts a server on every active selected interface; otherwise
     * it starts one on the interface whose IP equals interfaceName. If any server fails to start,
     * the servers already started are stopped, the configuration is removed and
     * AS_SL_ACCEPT_FAILED is thrown. The returned object is the handle that stopServers needs.
     */
    public ConfigurationServerInfo startServers(final streaming.SessionListener listener, final String interfaceName, int port, final boolean enableLog) throws ErrorException {
        initThreadPools();

        List<NetworkInfo2> networkInterfaces;
        String requestedInterface;

        if (TextUtils.isEmpty(interfaceName)) {
            LOG.info("startServers", "Got request to start on all interfaces.");
            networkInterfaces = NetworkLayer.getActiveSelectedNetworkInterfaces();
            requestedInterface = "ALL_INTERFACES";
        } else {
            NetworkInfo2 networkInterface;

            if ((networkInterface = NetworkLayer.getNetworkInterfaceByIp(interfaceName)) == null) {
                throw new ErrorException(ErrorCode.AS_SL_NO_INTERFACE_FOUND, "startServers", "Network Info Not found for interface");
            } else {
                networkInterfaces = new ArrayList<>();
                networkInterfaces.add(networkInterface);
                // The stored value is the interface name, not the IP, because NIC events and
                // isServerRunning match on names.
                requestedInterface = networkInterface.getInterfaceName();
                LOG.logWithDetail("startServers", "Got request to start on " + requestedInterface, ", ip : " + interfaceName);
            }

        }

        // Stored before any server binds, so a NIC_ADDED event between iterations of the loop
        // below can already match it.
        final ConfigurationServerInfo currentConfiguration = new ConfigurationServerInfo(requestedInterface, port, listener, enableLog);
        synchronized (mConfigurations) {
            mConfigurations.add(currentConfiguration);
        }

        for (NetworkInfo2 currentInterface : networkInterfaces) {
            synchronized (mConfigurations) {
                final StatsRecorder logger = (enableLog) ? new TrafficStatsLogger() : null;

                // Every server is asked for the caller's original port, and mRequestedPort ends up
                // as the port the last server bound.
                final StreamingTCPServer server = StreamingTCPServer.create(listener, logger, currentInterface, port, mIncomingReadPool, mIncomingWritePool);
                int boundPort = 0;
                try {
                    boundPort = server.start();
                    currentConfiguration.mRequestedPort = boundPort;
                    currentConfiguration.mServerList.add(server);
                } catch (ErrorException e) {
                    stopServers(currentConfiguration);
                    throw new ErrorException(ErrorCode.AS_SL_ACCEPT_FAILED, "startServers", "startServers: " + e.getErrorCode() + " port " + boundPort);
                }
            }
        }

        return currentConfiguration;
    }

    /**
     * The new session is registered under its id before it is returned, so terminate and
     * onSessionFinished can find it.
     */
    public StreamingOutgoingSyncSession createOutgoingSession() {
        StreamingOutgoingSyncSession session = new StreamingOutgoingSyncSession(nextSessionId(), this);
        synchronized (mSessions) {
            mSessions.append(session.getId(), session);
            return session;
        }
    }

    /**
     * Removes the id itself after stopping, so the removal does not depend on the session
     * reporting back through onSessionFinished.
     */
    public void stopClientTransfer(final IdentifiedSession session) {
        session.stop();
        synchronized (mSessions) {
            mSessions.remove(session.getId());
        }
    }

    /**
     * Forgets the configuration and stops each of its servers, so later NIC events no longer
     * create servers for it.
     */
    public void stopServers(final ConfigurationServerInfo currentConfiguration) {
        LOG.infoAndStore("stopServers", "[enter] configurationServerInfo is " + currentConfiguration);
        synchronized (mConfigurations) {
            mConfigurations.remove(currentConfiguration);
            for (StreamingTCPServer server : currentConfiguration.mServerList) {
                server.stop();
            }
        }
    }

    /**
     * Stops every server on interfaceName across all configurations, and tells each
     * configuration's listener with NETWORK_DISABLED before that server stops. The configurations
     * stay stored, so a later NIC_ADDED for the same name starts their servers again.
     */
    public void stopStreamingServers(String interfaceName) {
        synchronized (mConfigurations) {
            for (ConfigurationServerInfo currentConfiguration : mConfigurations) {
                List<StreamingTCPServer> serverList = currentConfiguration.mServerList;
                for (int i = 0; i < serverList.size(); i++) {
                    StreamingTCPServer server = serverList.get(i);
                    if (server.getInterfaceName().equals(interfaceName)) {
                        LOG.infoAndStore("stopStreamingServers", "Sending Network Notification to profile");
                        currentConfiguration.mServerAppListener.onSessionFailed(server, null, SessionError.NETWORK_DISABLED);
                        server.stop();
                        serverList.remove(server);
                        // Steps back after a removal so that the element shifted into slot i is
                        // checked too.
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Pools are shut down last, after the servers and outgoing sessions have been stopped and
     * their tables emptied.
     */
    public void terminate() {
        LOG.info("terminate", "enter");
        final NetworkInterfaceManager networkInterfaceManager = NetworkLayer.getInterfaceManager();
        if (networkInterfaceManager == null) {
            LOG.info(TAG, "Already cleared networkInterface");
        } else {
            // Unregistering first keeps NIC events from starting new servers while teardown runs. If
            // the interface manager is already gone, the rest is still torn down.
            networkInterfaceManager.removeListener(this);
        }

        synchronized (mConfigurations) {
            for (ConfigurationServerInfo currentConfiguration : mConfigurations) {
                for (StreamingTCPServer server : currentConfiguration.mServerList) {
                    server.stop();
                }
            }
            mConfigurations.clear();
        }

        synchronized (mSessions) {
            for (int i = 0; i < mSessions.size(); i++) {
                StreamingOutgoingSyncSession session = (StreamingOutgoingSyncSession) mSessions.valueAt(i);

                session.stop();
            }
            // Clearing afterwards drops any entry still left once the sessions are stopped.
            mSessions.clear();
        }

        deinitThreadPools();
    }

    /**
     * One start request: the interface name asked for or ALL_INTERFACES, the port, the listener
     * that receives server callbacks, the logging flag and the servers started for it.
     */
    public static class ConfigurationServerInfo {
        public final streaming.SessionListener mServerAppListener;
        public final boolean mEnableServerLogging;
        /**
         * Starts as the caller's port and is overwritten with each port a server binds.
         */
        public int mRequestedPort;
        public final String mRequestedInterfaceName;
        /**
         * StreamingManager changes this list only while it holds its mConfigurations monitor.
         */
        public List<StreamingTCPServer> mServerList;

        @Override
        public String toString() {
            return "StreamingManager.ConfigurationServerInfo(mRequestedInterfaceName=" + this.mRequestedInterfaceName + ", mRequestedPort=" + this.mRequestedPort + ", mServerAppListener=" + this.mServerAppListener + ", mEnableServerLogging=" + this.mEnableServerLogging + ", mServerList=" + this.mServerList + ")";
        }

        public ConfigurationServerInfo(String interfaceName, int port, streaming.SessionListener appListener, boolean enableLog) {
            this.mRequestedInterfaceName = interfaceName;
            this.mRequestedPort = port;
            this.mServerAppListener = appListener;
            this.mEnableServerLogging = enableLog;
            this.mServerList = new ArrayList<>();
        }
    }
}
