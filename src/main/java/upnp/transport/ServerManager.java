/*
 * Keeps the transport servers in step with the network interfaces. The configs list holds IpInfo
 * records: template entries from createServer, plus one per TCP or UDP server started on an
 * interface. The servers list holds the created TransportSource instances, and each list is
 * guarded by its own monitor. createServer records a template and builds a server on every
 * selected interface; NIC_ADDED replays the wildcard templates on the new interface, and
 * NIC_REMOVED drops that interface's records and stops its servers. initialize must run before any
 * server is created, because the create methods pass its executors and listener to each server.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.support.Logger;
import app.support.NetworkUtils;

import allshare.error.ErrorCode;
import allshare.error.UpnpExecutors;

import handler.NetworkEventHandler;

import x1.Protocol;

public class ServerManager implements NetworkEventHandler {
    public static final Logger log = Logger.create2("ServerManager", "UPNP");
    /**
     * Created in initialize; before that it is null and would be passed as null to new servers.
     */
    public ExecutorService multicastExecutor;
    public final NetworkInterfaceManager networkProvider;
    public ExecutorService tcpExecutor;
    public ExecutorService udpExecutor;
    public final List<IpInfo> configs = new ArrayList();
    public final List<TransportSource> servers = new ArrayList();
    /**
     * Written under the servers monitor in setMulticastEnabled and read in
     * configureServerOnInterface, where it holds back every non-TCP start.
     */
    public boolean multicastEnabled = true;
    /**
     * Set in initialize and cleared first in shutdown, so any server created afterwards receives
     * null.
     */
    public CallbackHandler listener = null;

    public ServerManager(NetworkInterfaceManager networkProvider) {
        this.networkProvider = networkProvider;
    }

    public final void logNetworkChange(String info) {
        log.info("onNetworkChanged", info);
    }

    /**
     * Calls start on a multicast transport. A thrown ErrorException is only logged at
     * debug level, so one failing server does not stop the others from being processed.
     */
    public static void startMulticastServer(TransportSource it) {
        try {
            it.start();
        } catch (ErrorException e) {
            log.debug("configureMulticastSupport", "err code = [" + e.getErrorCode() + "]");
        }
    }

    public static boolean isMulticastServerToStart(TransportSource s) {
        // A unicast UDP server created while multicast was off starts here too.
        return s instanceof MulticastServer || s instanceof UdpServer;
    }

    public static boolean isMulticastServerToStop(TransportSource s) {
        return s instanceof MulticastServer;
    }

    /**
     * Calls stop on the transport. Any result other than AS_SUCCESS is logged and stored, and
     * processing continues.
     */
    public static void stopMulticastServer(TransportSource it) {
        ErrorCode ret = it.stop();
        if (ret != ErrorCode.AS_SUCCESS) {
            log.errorAndStore("configureMulticastSupport", "Error in closing multicast/udp server !!!");
        }
    }

    public void initialize(CallbackHandler eventReceiver) {
        // Three threads are handed to TCP servers for their sessions, and two each go to the UDP
        // and multicast servers.
        this.tcpExecutor = new UpnpExecutors.FixedPool(3);
        this.udpExecutor = new UpnpExecutors.FixedPool(2);
        this.multicastExecutor = new UpnpExecutors.FixedPool(2);
        this.listener = eventReceiver;
    }

    public void shutdown() {
        // Shutdown order: the listener is cleared, every server is stopped and both lists are
        // emptied. Only then are the executors stopped with shutdownNow, which interrupts tasks
        // still running, such as session reads.
        this.listener = null;
        stopAllServers();
        synchronized (this.servers) {
            this.servers.clear();
        }
        synchronized (this.configs) {
            this.configs.clear();
        }
        ExecutorService executorService = this.tcpExecutor;
        if (executorService != null) {
            executorService.shutdownNow();
        }
        ExecutorService executorService2 = this.udpExecutor;
        if (executorService2 != null) {
            executorService2.shutdownNow();
        }
        ExecutorService executorService3 = this.multicastExecutor;
        if (executorService3 != null) {
            executorService3.shutdownNow();
        }
        log.info("stopServerThreads", "exit");
    }

    /**
     * Calls stop on every server while holding the servers lock. The list itself is left
     * unchanged.
     */
    public void stopAllServers() {
        synchronized (this.servers) {
            for (TransportSource server : this.servers) {
                server.stop();
            }
        }
        log.info("stopServerSockets", "finish");
    }

    /**
     * Servers are matched by getInterfaceName. Matching
     * servers are detached under the lock, but stop runs only after the lock is released, so
     * a slow stop does not block other users of the list.
     */
    public void removeByInterface(String interfaceName) {
        // Template entries carry interface "empty", so they survive this removal and can be
        // replayed when an interface comes back.
        synchronized (this.configs) {
            Iterator<IpInfo> iterator = this.configs.iterator();
            while (iterator.hasNext()) {
                IpInfo config = iterator.next();
                if (config.getInterfaceName().equals(interfaceName)) {
                    iterator.remove();
                }
            }
        }
        List<TransportSource> stoppingList = new ArrayList<>();
        synchronized (this.servers) {
            Iterator<TransportSource> iterator2 = this.servers.iterator();
            while (iterator2.hasNext()) {
                TransportSource server = iterator2.next();
                if (server.getInterfaceName().equals(interfaceName)) {
                    stoppingList.add(server);
                    iterator2.remove();
                }
            }
        }
        for (TransportSource server2 : stoppingList) {
            server2.stop();
        }
    }

    public void startTcpServers(NetworkInfo2 newNetwork) {
        synchronized (this.configs) {
            // The configs monitor is re-entered by configureServerOnInterface on the same thread,
            // and size is re-read on each pass. Entries appended during the loop are therefore
            // visited too, but they are skipped because they carry the interface address rather
            // than a wildcard.
            for (int i = 0; i < this.configs.size(); i++) {
                IpInfo serverInfo = this.configs.get(i);
                if (serverInfo.getIpAddress().equals("INADDR_ANY") || serverInfo.getIpAddress().equals("in6addr_any")) {
                    Protocol protocol = Protocol.TCP;
                    if (protocol == serverInfo.getProtocol()) {
                        ErrorCode ret = configureServerDefault(serverInfo.getProfile(), protocol, newNetwork, serverInfo.getConfiguredPort());
                        if (ret != ErrorCode.AS_SUCCESS) {
                            log.errorAndStore("startTcpServers", "Configure TCP Server On Interface failed.");
                        }
                    }
                }
            }
        }
    }

    public void startUdpServers(NetworkInfo2 newNetwork) {
        synchronized (this.configs) {
            for (int i = 0; i < this.configs.size(); i++) {
                IpInfo serverInfo = this.configs.get(i);
                if (serverInfo.getIpAddress().equals("INADDR_ANY") || serverInfo.getIpAddress().equals("in6addr_any")) {
                    Protocol protocol = Protocol.UDP;
                    if (protocol == serverInfo.getProtocol()) {
                        ErrorCode ret = configureServerDefault(serverInfo.getProfile(), protocol, newNetwork, serverInfo.getConfiguredPort());
                        if (ret != ErrorCode.AS_SUCCESS) {
                            log.errorAndStore("startUdpServers", "Configure Udp Server On Interface failed.");
                        }
                    }
                }
                // This check sits outside the wildcard test, so a multicast template matches
                // whatever its address is, and that address is used as the group.
                Protocol protocol2 = Protocol.UDP_MULTICAST;
                if (protocol2 == serverInfo.getProtocol()) {
                    // The port is fixed at 1900 here rather than taken from the template's
                    // configured port.
                    ErrorCode ret2 = configureServerOnInterface(serverInfo.getProfile(), protocol2, newNetwork, serverInfo.getIpAddress(), 1900);
                    if (ret2 != ErrorCode.AS_SUCCESS) {
                        log.errorAndStore("startUdpServers", "Configure Multicast Server On Interface failed.");
                    }
                }
            }
        }
    }

    /**
     * Enabling calls start on each MulticastServer and disabling calls stop, both
     * under the servers lock. Unicast UDP servers are not touched here, although the flag also
     * keeps them from starting in configureServerOnInterface.
     */
    public void setMulticastEnabled(boolean enabled) {
        synchronized (this.servers) {
            this.multicastEnabled = enabled;
            if (this.multicastEnabled) {
                log.info("configureMulticastSupport", "Enabling Multicast servers!!!");
                this.servers.stream().filter(server -> isMulticastServerToStart(server)).iterator()
                        .forEachRemaining(server -> startMulticastServer(server));
            } else {
                log.info("configureMulticastSupport", "Disabling Multicast servers!!!");
                this.servers.stream().filter(server -> isMulticastServerToStop(server)).iterator()
                        .forEachRemaining(server -> stopMulticastServer(server));
            }
        }
    }

    public ErrorCode configureServerDefault(int connection, Protocol protocol, NetworkInfo2 networkInfo, int port) {
        // The group address depends on the interface's IP family and is used only by the
        // UDP_MULTICAST branch; TCP and UDP servers ignore it.
        return configureServerOnInterface(connection, protocol, networkInfo, NetworkUtils.isIpv6(networkInfo.getIpAddress()) ? "FF05::C" : "239.255.255.250", port);
    }

    public ErrorCode configureServerOnInterface(int connection, Protocol protocol, NetworkInfo2 networkInfo, String ipAddress, int port) {
        int initialPort;
        TransportSource server;
        if (protocol == Protocol.TCP) {
            server = this.createTcpServer(networkInfo, port);
        } else if (protocol == Protocol.UDP) {
            server = this.createUdpServer(networkInfo, port);
        } else if (protocol == Protocol.UDP_MULTICAST) {
            // A group of the other family is skipped without creating a server but still reported
            // as success, for example "FF05::C" on an IPv4 interface.
            if (NetworkUtils.isIpv4(networkInfo.getIpAddress()) != NetworkUtils.isIpv4(ipAddress)) {
                log.info("configureServerOnInterface", "[" + networkInfo.getInterfaceName() + "] skip multicast server " + ipAddress);
                return ErrorCode.AS_SUCCESS;
            }
            server = this.createMulticastServer(networkInfo, ipAddress, port);
        } else {
            server = null;
        }
        // While blocked, UDP and multicast servers are still created and listed, so enabling
        // multicast later can start them.
        boolean startBlocked = protocol != Protocol.TCP && !this.multicastEnabled;
        if (startBlocked) {
            log.errorAndStore("configureServerOnInterface", "Start of server blocked as multicasting is disabled");
            // The requested port is recorded as the running port, because nothing was bound.
            initialPort = port;
        } else {
            try {
                // start returns the port actually bound. For TCP this may be higher than
                // the requested port.
                initialPort = server != null ? server.start() : port;
            } catch (ErrorException e) {
                log.debug("configureServerOnInterface", "Failed " + e.getErrorCode());
                // On a failed start nothing is recorded in configs or servers.
                return ErrorCode.AS_NL_BIND_SOCKET_ERROR;
            }
        }
        // Multicast servers get no configs entry, so the port queries and isServerRunning never
        // see them.
        if (protocol != Protocol.UDP_MULTICAST) {
            synchronized (this.configs) {
                this.configs.add(new IpInfo(networkInfo.getIpAddress(), initialPort, port, networkInfo.getInterfaceName(), protocol, connection));
            }
        }
        synchronized (this.servers) {
            this.servers.add(server);
            // Rechecked under the servers monitor because setMulticastEnabled(true) may have run
            // after the check above, before this server was in the list, and so would have missed
            // it.
            if (startBlocked && this.multicastEnabled && isMulticastServerToStart(server)) {
                startMulticastServer(server);
            }
        }
        return ErrorCode.AS_SUCCESS;
    }

    public UdpServer createUdpServer(NetworkInfo2 networkInfo, int port) {
        return new UdpServer(networkInfo, port, this.udpExecutor, this.listener);
    }

    public TcpServer createTcpServer(NetworkInfo2 networkInfo, int port) {
        return new TcpServer(networkInfo, port, this.tcpExecutor, this.listener);
    }

    public MulticastServer createMulticastServer(NetworkInfo2 networkInfo, String ipAddress, int port) {
        return new MulticastServer(networkInfo, port, ipAddress, port, this.multicastExecutor, this.listener);
    }

    private void configureServerForNetwork(int connection, Protocol protocol, String ipAddress, int port, NetworkInfo2 networkInfo) {
        if (configureServerOnInterface(connection, protocol, networkInfo, ipAddress, port) != ErrorCode.AS_SUCCESS) {
            log.logWithDetail("createServer", "Configure Server On Interface failed for IP Address ", networkInfo.getIpAddress());
        }
    }

    /**
     * Always returns AS_SUCCESS, since failures on each interface are only logged. The template
     * entry stores the given address with equal running and configured ports; for TCP and UDP the
     * address matters only in that entry.
     */
    public ErrorCode createServer(int connection, Protocol protocol, String ipAddress, int port) {
        log.info("createServer", "[protocol]" + protocol + " [port]" + port);
        // For example, a second createServer with "INADDR_ANY" and 8080 returns here, because the
        // template entry already matches.
        if (isServerRunning(ipAddress, port)) {
            log.warn("createServer", "Server already running");
            return ErrorCode.AS_SUCCESS;
        }
        List<NetworkInfo2> networks = this.networkProvider.getSelectedInterfaces();
        synchronized (this.configs) {
            this.configs.add(new IpInfo(ipAddress, port, port, "empty", protocol, connection));
        }
        networks.iterator().forEachRemaining(networkInfo -> configureServerForNetwork(connection, protocol, ipAddress, port, networkInfo));
        return ErrorCode.AS_SUCCESS;
    }

    public List<IpInfo> getConfiguredTcpPorts() {
        // Wildcard templates are left out and copies are returned, so callers never hold the
        // shared entries; an empty result is logged as an error but still returned.
        List<IpInfo> ports = new ArrayList<>();
        synchronized (this.configs) {
            for (IpInfo config : this.configs) {
                if (Protocol.TCP == config.getProtocol() && !config.getIpAddress().equals("INADDR_ANY") && !config.getIpAddress().equals("in6addr_any")) {
                    ports.add(new IpInfo(config));
                }
            }
        }
        if (ports.isEmpty()) {
            log.errorAndStore("getConfiguredTcpPorts", "No configured TCP servers found!!!");
        }
        return ports;
    }

    public List<IpInfo> getConfiguredUdpPorts() {
        // Applies the same filter as getConfiguredTcpPorts, to UDP entries.
        List<IpInfo> ports = new ArrayList<>();
        synchronized (this.configs) {
            for (IpInfo config : this.configs) {
                if (Protocol.UDP == config.getProtocol() && !config.getIpAddress().equals("INADDR_ANY") && !config.getIpAddress().equals("in6addr_any")) {
                    ports.add(new IpInfo(config));
                }
            }
        }
        if (ports.isEmpty()) {
            log.errorAndStore("getConfiguredUdpPorts", "No configured UDP servers found!!!");
        }
        return ports;
    }

    public boolean isServerRunning(String ipAddress, int port) {
        synchronized (this.configs) {
            for (IpInfo config : this.configs) {
                // Compares the configured port, not the running one, so a TCP server that moved
                // from 8080 to 8081 still counts as running on 8080.
                if (config.getConfiguredPort() == port && ipAddress.equals(config.getIpAddress())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onNetworkEvent(String interfaceName, NicEventType reason) {
        switch (reason) {
            case NIC_ADDED: {
                // The interface is looked up by name; if the provider returns null, nothing is
                // started.
                NetworkInfo2 network = this.networkProvider.getInterfaceByName(interfaceName);
                if (network == null) {
                    logNetworkChange("Network Info Not found");
                    return;
                }
                logNetworkChange("NIC_ADDED " + interfaceName);
                // Wildcard TCP templates are replayed first, then UDP and multicast ones.
                startTcpServers(network);
                startUdpServers(network);
                break;
            }
            case NIC_REMOVED:
                logNetworkChange("NIC_REMOVED");
                removeByInterface(interfaceName);
                break;
            default:
                break;
        }
    }
}
