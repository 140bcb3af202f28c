/*
 * Runs a process-wide network layer held in static fields: startNetworkLayer builds the callback
 * handler, interface manager, server manager and client manager and starts their threads, and
 * stopNetworkLayer stops them and sets each back to null. The forwarding methods read one of these
 * fields and pass the call to that manager. When the field is null they answer with
 * AS_NL_NOT_INITIALIZED, AS_FAILURE, an empty list, null or an ErrorException instead. A separate
 * map records for each interface whether it is IPv6. Address helpers compare addresses by scope
 * suffix and by netmask.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;
import allshare.error.MutableFlag;

import app.support.Logger;
import app.support.NetworkUtils;

import x1.Protocol;

import upnp.listener.EventRequestListener;
import handler.NetworkEventHandler;
import upnp.listener.ResponseListener;
import handler.SsdpRequestHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.function.Predicate;

public abstract class NetworkLayer {
    public static final Logger log = Logger.create2("NetworkLayer", "UPNP");
    /**
     * The manager and handler fields are set by startNetworkLayer and nulled by stopNetworkLayer;
     * the forwarding methods read them without taking the class lock.
     */
    public static ClientManager clientManager;
    public static CallbackHandler callbackHandler;

    /**
     * Read and written under the class lock in start, stop and isInitialized; it is true from the
     * first step of startNetworkLayer until the last step of stopNetworkLayer.
     */
    public static boolean initialized = false;

    public static ServerManager serverManager;

    public static NetworkInterfaceManager interfaceManager;

    /**
     * Maps interface names to true for IPv6 and false for IPv4.
     */
    public static final ConcurrentHashMap ipVersions = new ConcurrentHashMap();

    /**
     * A second call without a stop returns AS_NL_ALREADY_STARTED. The creation order follows the
     * constructors: the server manager takes the interface manager, and the client manager takes
     * both. The server manager becomes the interface manager's listener before any executor or
     * thread is started.
     */
    public static synchronized ErrorCode startNetworkLayer() {
        if (isInitialized()) {
            return ErrorCode.AS_NL_ALREADY_STARTED;
        }
        initialized = true;
        callbackHandler = new CallbackHandler();
        interfaceManager = new NetworkInterfaceManager();
        serverManager = new ServerManager(interfaceManager);
        interfaceManager.setListener(serverManager);
        clientManager = new ClientManager(serverManager, interfaceManager);
        // Callback executors start before the server manager is initialized with the handler and
        // before the client threads start.
        callbackHandler.startExecutors();
        serverManager.initialize(callbackHandler);
        clientManager.startThreads();
        log.info("startNetworkLayer", "Network layer started successfully!");
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Does nothing if the layer is not running. Otherwise it stops the client threads first,
     * detaches the interface listener, shuts down the server manager and then the interface
     * manager, and stops the callback executors last. The fields are nulled only after all of
     * these calls return.
     */
    public static synchronized void stopNetworkLayer() {
        if (!isInitialized()) {
            return;
        }
        logStopStep("Calling StopClientThreads");
        clientManager.stopThreads();
        log.info("stopNetworkLayer", "StopClientThreads done");
        // Undoes the setListener call from startNetworkLayer before the server manager it points
        // to is shut down.
        interfaceManager.clearListener();
        logStopStep("Calling stopServerThreads");
        serverManager.shutdown();
        logStopStep("Calling stop on NetworkInterface");
        interfaceManager.shutdown();
        logStopStep("Calling StopCallback handler threads");
        callbackHandler.shutdownExecutors();
        clientManager = null;
        serverManager = null;
        interfaceManager = null;
        callbackHandler = null;
        initialized = false;
        logStopStep("Exit");
    }

    public static void logStopStep(String str) {
        log.info("stopNetworkLayer", str);
    }

    /**
     * Removes the "%interface" and "+interface" scope suffixes from an address.
     */
    public static String stripScope(String address, String interfaceName) {
        // Both patterns are regular expressions built from the interface name; "+" is escaped
        // because it is a regex quantifier. For example, "fe80::1%wlan0" with "wlan0" becomes
        // "fe80::1".
        return address.replaceAll("%" + interfaceName, "").replaceAll("\\+" + interfaceName, "");
    }

    /**
     * Returns the address of the first selected interface that isSameSubnet matches with remoteIp,
     * using that interface's netmask. Because any two IPv6 addresses match there, an IPv6 remote
     * gets the first selected IPv6 interface. It throws AS_NL_NOT_INITIALIZED when the layer is
     * stopped and AS_FAILURE when no interface matches.
     */
    public static String getOutgoingIpAddress(String remoteIp) throws ErrorException {
        // Copying the static field into a local keeps the null check and the use on the same
        // object even if stopNetworkLayer nulls the field in between; the other forwarding methods
        // do the same.
        NetworkInterfaceManager manager = interfaceManager;
        if (manager == null) {
            throw new ErrorException(ErrorCode.AS_NL_NOT_INITIALIZED, "getOutgoingIPAddress", "used before start/after stop network layer!");
        }
        Iterator it = manager.getSelectedInterfaces().iterator();
        while (it.hasNext()) {
            NetworkInfo2 networkInfo = (NetworkInfo2) it.next();
            if (isSameSubnet(networkInfo.getIpAddress(), remoteIp, networkInfo.getNetmask())) {
                return networkInfo.getIpAddress();
            }
        }
        throw new ErrorException(ErrorCode.AS_FAILURE);
    }

    public static void configureOnAllNetworkInterfaces(boolean enabled) throws ErrorException {
        NetworkInterfaceManager manager = interfaceManager;
        if (manager == null) {
            throw new ErrorException(ErrorCode.AS_NL_NOT_INITIALIZED, "configureOnAllNetworkInterfaces", "used before start/after stop network layer!");
        }
        manager.configureAll(enabled);
    }

    /**
     * When the layer is not running this returns a new empty list, not null.
     */
    public static List getConfiguredTcpPorts() {
        ServerManager manager = serverManager;
        if (manager == null) {
            log.errorAndStore("getConfiguredTcpPorts", "used before start/after stop network layer!");
            return new ArrayList();
        }
        return manager.getConfiguredTcpPorts();
    }

    /**
     * Logs the version being dropped before removing it; an interface with no entry only gets a
     * warning.
     */
    public static void removeIpVersion(String interfaceName) {
        if (ipVersions.containsKey(interfaceName)) {
            StringBuilder sb = new StringBuilder();
            sb.append(interfaceName);
            sb.append(" : ");
            sb.append(isIpv6(interfaceName) ? "IPv6" : "IPv4");
            log.info("removeIpVersion", sb.toString());
            ipVersions.remove(interfaceName);
            return;
        }
        log.warn("removeIpVersion", "IP version for " + interfaceName + " interface has not been set!");
    }

    public static List getActiveSelectedNetworkInterfaces() {
        NetworkInterfaceManager manager = interfaceManager;
        if (manager == null) {
            log.errorAndStore("getActiveSelectedNetworkInterfaces", "used before start/after stop network layer!");
            return new ArrayList();
        }
        return manager.getSelectedInterfaces();
    }

    /**
     * Synchronized on the class like start and stop, and logs on every call. start and stop call
     * it while already holding that lock, which Java's reentrant monitors allow.
     */
    public static synchronized boolean isInitialized() {
        StringBuilder sb = new StringBuilder();
        sb.append("[isInitialized]");
        sb.append(initialized);
        log.info("isInitialized", sb.toString());
        return initialized;
    }

    public static List getNetworkInterfaces() {
        NetworkInterfaceManager manager = interfaceManager;
        if (manager == null) {
            log.errorAndStore("getNetworkInterfaces", "used before start/after stop network layer!");
            return new ArrayList();
        }
        return manager.getInterfaces();
    }

    public static NetworkInterfaceManager getInterfaceManager() {
        return interfaceManager;
    }

    /**
     * Resolves the outgoing local address toward clientIp, then finds the interface that owns that
     * address. An ErrorException from getOutgoingIpAddress propagates, and a missing interface
     * gives AS_FAILURE.
     */
    public static String getNetworkInterfaceNameByClientIp(String clientIp) throws ErrorException {
        NetworkInterfaceManager networkInterfaceManager = interfaceManager;
        if (networkInterfaceManager == null) {
            throw new ErrorException(ErrorCode.AS_NL_NOT_INITIALIZED, "getNetworkInterfaceNameByClientIp", "used before start/after stop network layer!");
        }
        NetworkInfo2 networkInfo = networkInterfaceManager.getInterfaceByIp(getOutgoingIpAddress(clientIp));
        if (networkInfo != null) {
            return networkInfo.getInterfaceName();
        }
        throw new ErrorException(ErrorCode.AS_FAILURE);
    }

    public static NetworkInfo2 getNetworkInterfaceByIp(String ip) {
        NetworkInterfaceManager manager = interfaceManager;
        if (manager == null) {
            log.errorAndStore("getNetworkInterfaceByIP", "used before start/after stop network layer!");
            return null;
        }
        return manager.getInterfaceByIp(ip);
    }

    public static ErrorCode unregisterEventListener(NetworkEventHandler interfaceEventListener) {
        NetworkInterfaceManager manager = interfaceManager;
        if (manager != null) {
            manager.removeListener(interfaceEventListener);
            return ErrorCode.AS_SUCCESS;
        }
        log.errorAndStore("unRegisterEventListener", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }

    public static ErrorCode unregisterTcpRequestListener(EventRequestListener eventRequestListener) {
        CallbackHandler handler = callbackHandler;
        if (handler != null) {
            handler.unregisterTcpPattern(eventRequestListener);
            return ErrorCode.AS_SUCCESS;
        }
        log.errorAndStore("unRegisterTCPRequestListener", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }

    public static ErrorCode unregisterUdpRequestListener(SsdpRequestHandler ssdpRequestHandler) {
        CallbackHandler handler = callbackHandler;
        if (handler != null) {
            handler.unregisterUdpPattern(ssdpRequestHandler);
            return ErrorCode.AS_SUCCESS;
        }
        log.errorAndStore("unRegisterUDPRequestListener", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }

    /**
     * Unlike the code-returning forwarders, this method and sendTcpPacket throw when the client
     * manager is absent.
     */
    public static ErrorCode checkDeviceValidity(List devices, int maxWaitSecs, Condition condition, MutableFlag stopFlag, String packet) throws ErrorException {
        ClientManager manager = clientManager;
        if (manager != null) {
            return manager.checkDevicesValidity(devices, maxWaitSecs, condition, stopFlag, packet);
        }
        throw new ErrorException(ErrorCode.AS_NL_NOT_INITIALIZED, "checkDeviceValidity", "used before initialization!");
    }

    public static ErrorCode sendMulticastPacket(String groupAddress, String bindAddress, String request) {
        ClientManager manager = clientManager;
        if (manager != null) {
            return manager.sendMulticastPacket(groupAddress, bindAddress, request);
        }
        log.errorAndStore("sendMulticastPacket", "used before start/after stop network layer!");
        return ErrorCode.AS_FAILURE;
    }

    public static void sendTcpPacket(OutgoingTcpSession outgoingTcpSession, String address, int port) throws ErrorException {
        ClientManager manager = clientManager;
        if (manager != null) {
            manager.sendTcpPacket(outgoingTcpSession, address, port);
            return;
        }
        throw new ErrorException(ErrorCode.AS_NL_NOT_INITIALIZED, "sendTCPHTTPPacket", "used before start/after stop network layer!");
    }

    /**
     * Needs both the client manager and the callback handler; if either is missing it throws
     * AS_NL_NOT_INITIALIZED.
     */
    public static OutgoingTcpSession sendTcpRequest(String request, ResponseListener responseListener) throws ErrorException {
        ClientManager manager = clientManager;
        CallbackHandler handler = callbackHandler;
        if (manager != null && handler != null) {
            return manager.createOutgoingTcpSession(request, responseListener, handler);
        }
        throw new ErrorException(ErrorCode.AS_NL_NOT_INITIALIZED, "sendTCPHTTPPacket", "used before start/after stop network layer!");
    }

    /**
     * Whether any interface is set to IPv4.
     */
    public static boolean hasIpv4Interface() {
        // True when at least one recorded interface is IPv4; an empty map gives false.
        return ipVersions.containsValue(Boolean.FALSE);
    }

    public static boolean isIpv6(String interfaceName) {
        // An interface with no recorded version counts as IPv4.
        return Optional.ofNullable((Boolean) ipVersions.get(interfaceName)).orElse(Boolean.FALSE);
    }

    public static boolean hasIpv6Interface() {
        return ipVersions.containsValue(Boolean.TRUE);
    }

    /**
     * Overwrites any earlier entry for the same interface name.
     */
    public static void setIpVersion(String interfaceName, boolean ipv6) {
        StringBuilder sb = new StringBuilder();
        sb.append(interfaceName);
        sb.append(" : ");
        sb.append(ipv6 ? "IPv6" : "IPv4");
        log.info("setIpVersion", sb.toString());
        ipVersions.put(interfaceName, Boolean.valueOf(ipv6));
    }

    /**
     * Compares two addresses after removing the interface's scope suffix.
     */
    public static boolean isSameAddressOnInterface(String address, String otherAddress, NetworkInfo2 networkInfo) {
        // For example, on interface wlan0 both "fe80::1%wlan0" and "fe80::1+wlan0" strip to
        // "fe80::1", so the two compare equal.
        String interfaceName = networkInfo.getInterfaceName();
        return stripScope(address, interfaceName).equals(stripScope(otherAddress, interfaceName));
    }

    /**
     * Checks whether two addresses lie in the same subnet for the given netmask.
     */
    public static boolean isSameSubnet(String address, String otherAddress, final int[] netmask) {
        // Every exception is logged and turned into false. That includes the two thrown below and
        // a NumberFormatException from a non-numeric octet.
        try {
            if (address.isEmpty() || otherAddress.isEmpty()) {
                return false;
            }
            // Any two IPv6 addresses count as the same subnet without looking at the mask; a mixed
            // IPv6/IPv4 pair falls through to the IPv4 checks.
            if (NetworkUtils.isIpv6(address) && NetworkUtils.isIpv6(otherAddress)) {
                return true;
            }
            // If either address starts with "127.", the method skips the octet comparison and
            // returns true at the end.
            if (!address.startsWith("127.") && !otherAddress.startsWith("127.")) {
                String[] parts = address.split("\\.");
                String[] otherParts = otherAddress.split("\\.");
                if (parts.length < 4 || otherParts.length < 4) {
                    throw new Exception("IP address is invalid : wrong value!");
                }
                // A null netmask is replaced by the first non-null netmask of any known interface.
                // With none known, or with the layer stopped, the lookup ends in the "Invalid
                // netMask." exception and false.
                int[] mask = netmask;
                if (mask == null) {
                    Iterator it = getNetworkInterfaces().iterator();
                    while (it.hasNext()) {
                        mask = ((NetworkInfo2) it.next()).getNetmask();
                        if (mask != null) {
                            break;
                        }
                    }
                }
                if (mask == null) {
                    throw new Exception("Invalid netMask.");
                }
                for (int i = 0; i < 4; i++) {
                    int maskPart = mask[i];
                    if (maskPart != 0) {
                        if (maskPart == 255) {
                            if (!parts[i].equals(otherParts[i])) {
                                return false;
                            }
                        } else if ((Integer.parseInt(parts[i]) & mask[i]) != (Integer.parseInt(otherParts[i]) & mask[i])) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return true;
        } catch (Exception e) {
            log.errorAndStore("isSameSubnet", e.getMessage());
            return false;
        }
    }

    /**
     * Identical strings match at once. Otherwise the addresses match if they are equal after
     * removing the scope suffix of any active selected interface. When the layer is stopped that
     * list is empty, so the result is false.
     */
    public static boolean isSameAddress(String address, String otherAddress) {
        if (address.equals(otherAddress)) {
            return true;
        }
        return getActiveSelectedNetworkInterfaces().stream().anyMatch(new Predicate<NetworkInfo2>() {
            @Override
            public final boolean test(NetworkInfo2 networkInfo) {
                return NetworkLayer.isSameAddressOnInterface(address, otherAddress, networkInfo);
            }
        });
    }

    /**
     * Both managers must be present: the server side is switched before the client side, and if
     * either is missing neither is changed and AS_FAILURE is returned.
     */
    public static ErrorCode configureMulticastSupport(boolean enabled) {
        ServerManager manager = serverManager;
        ClientManager client = clientManager;
        if (manager != null && client != null) {
            manager.setMulticastEnabled(enabled);
            client.setMulticastEnabled(enabled);
            return ErrorCode.AS_SUCCESS;
        }
        log.errorAndStore("configureMulticastSupport", "used before start/after stop network layer!");
        return ErrorCode.AS_FAILURE;
    }

    public static ErrorCode createServer(int nodeType, Protocol protocol, String address, int port) {
        ServerManager manager = serverManager;
        if (manager != null) {
            return manager.createServer(nodeType, protocol, address, port);
        }
        log.errorAndStore("createServer", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }

    public static ErrorCode notifyNicAdded(String interfaceName, String ipAddress, String subnetMask) {
        NetworkInterfaceManager manager = interfaceManager;
        if (manager != null) {
            return manager.addInterface(interfaceName, ipAddress, subnetMask);
        }
        log.errorAndStore("notifyNicAdded", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }

    public static ErrorCode notifyNicRemoved(String interfaceName) {
        NetworkInterfaceManager manager = interfaceManager;
        if (manager != null) {
            return manager.removeInterface(interfaceName);
        }
        log.errorAndStore("notifyNicRemoved", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }

    /**
     * Registrations live on the current callback handler. A listener registered while the layer is
     * stopped is dropped, and each restart creates a new handler, so listeners must be registered
     * again after it.
     */
    public static ErrorCode registerTcpRequestListener(EventRequestListener eventRequestListener) {
        CallbackHandler handler = callbackHandler;
        if (handler != null) {
            handler.registerTcpPattern(eventRequestListener);
            return ErrorCode.AS_SUCCESS;
        }
        log.errorAndStore("registerTCPRequestListener", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }

    public static ErrorCode registerUdpRequestListener(SsdpRequestHandler ssdpRequestHandler) {
        CallbackHandler handler = callbackHandler;
        if (handler != null) {
            handler.registerUdpPattern(ssdpRequestHandler);
            return ErrorCode.AS_SUCCESS;
        }
        log.errorAndStore("registerUDPRequestListener", "used before start/after stop network layer!");
        return ErrorCode.AS_NL_NOT_INITIALIZED;
    }
}
