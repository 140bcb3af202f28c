/*
 * Sends one UDP datagram per connect call. connect creates an unbound socket and binds it through
 * bindSocket unless the local address is a wildcard. It then submits send to the executor, which
 * connects the socket to the remote address, sends the data and closes the socket. bindSocket uses
 * the port the server manager reports for that local address, or searches upward from 3995 when
 * none is found.
 */
package upnp.transport;

import allshare.error.ErrorCode;

import app.support.Logger;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class OutgoingUdpSession {
    public static final Logger log = Logger.create2("OutgoingUdpSession", "UPNP");
    public final int sessionId;
    public final ExecutorService executor;
    public final ServerManager serverManager;

    public OutgoingUdpSession(int sessionId, ExecutorService executorService, ServerManager serverManager) {
        this.sessionId = sessionId;
        this.executor = executorService;
        this.serverManager = serverManager;
    }

    public final void logConnect(String msg) {
        log.errorAndStore("connect", msg);
    }

    public final void logUdpBind(String msg) {
        log.errorAndStore("UdpBind", msg);
    }

    private void send(DatagramSocket datagramSocket, final InetSocketAddress inetSocketAddress, String data) {
        Thread.currentThread().setName("OutgoingSession::connect");
        // try-with-resources closes the socket after the send or after a failure. Broadcast is
        // enabled so broadcast destinations are allowed, and connect fixes the destination for the
        // packet, which carries no address of its own.
        try (DatagramSocket socket = datagramSocket) {
            socket.setBroadcast(true);
            socket.connect(inetSocketAddress);
            socket.send(new DatagramPacket(data.getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8).length));
        } catch (IOException e) {
            log.warn("connect", "[" + this.sessionId + "][Handled] send_to failed! " + e);
            e.printStackTrace();
        }
    }

    /**
     * An empty configured-port list fails at once. A matching entry binds that exact port and
     * returns AS_NL_CONNECT_FAILED if the bind fails. With no match, or with a reported port of 0,
     * ports from 3995 upward are tried.
     */
    public ErrorCode bindSocket(DatagramSocket datagramSocket, String localAddress) {
        List<IpInfo> configuredUdpPorts = this.serverManager.getConfiguredUdpPorts();
        if (configuredUdpPorts.isEmpty()) {
            logUdpBind("[" + this.sessionId + "]GetConfiguredUdpPorts failed!");
            return ErrorCode.AS_FAILURE;
        }
        Iterator<IpInfo> it = configuredUdpPorts.iterator();
        int port = 0;
        while (true) {
            if (it.hasNext()) {
                IpInfo next = it.next();
                if (next.getIpAddress().equals(localAddress)) {
                    port = next.getRunningPort();
                    break;
                }
            } else {
                break;
            }
        }
        if (port == 0) {
            int candidatePort = 3995;
            // attempts is decremented before the check, so 49 ports are tried, 3995 to 4043. If
            // all of them fail, the method logs a warning and still returns AS_SUCCESS with the
            // socket unbound.
            int attempts = 50;
            while (true) {
                attempts--;
                if (attempts > 0) {
                    try {
                        datagramSocket.bind(new InetSocketAddress(localAddress, candidatePort));
                        break;
                    } catch (IllegalArgumentException e) {
                        log.logWithDetail("UDPBind", "[" + this.sessionId + "]" + e.getMessage(), "Illegal socket address [" + localAddress + ":" + candidatePort + "]");
                        return ErrorCode.AS_FAILURE;
                    } catch (SocketException e) {
                        logUdpBind("[" + this.sessionId + "]Warning: " + e.getMessage());
                        e.printStackTrace();
                        candidatePort++;
                    }
                } else {
                    logUdpBind("[" + this.sessionId + "]Warning sending multicast in WiFiDirect network may be failed");
                    break;
                }
            }
        } else {
            try {
                datagramSocket.bind(new InetSocketAddress(localAddress, port));
            } catch (SocketException e) {
                // Only a BindException whose message names EADDRNOTAVAIL gets the plain-language
                // log text; both cases return AS_NL_CONNECT_FAILED.
                if (!(e instanceof BindException) || !e.getMessage().contains("EADDRNOTAVAIL")) {
                    logUdpBind("[" + this.sessionId + "]Exception" + e.getMessage());
                } else {
                    logUdpBind("[" + this.sessionId + "]Exception: Cannot assign requested address");
                }
                return ErrorCode.AS_NL_CONNECT_FAILED;
            }
        }
        return ErrorCode.AS_SUCCESS;
    }

    public ErrorCode connect(String localAddress, String remoteAddress, int port, final String data) {
        DatagramSocket datagramSocket = null;
        try {
            final InetSocketAddress inetSocketAddress = new InetSocketAddress(remoteAddress, port);
            try {
                // Passing a null address creates the socket unbound, so SO_REUSEADDR can be set
                // before any bind, which it must be to take effect.
                datagramSocket = new DatagramSocket((SocketAddress) null);
                datagramSocket.setReuseAddress(true);
                // Fails when NetworkLayer has no IP version recorded for any interface.
                if (!NetworkLayer.hasIpv4Interface() && !NetworkLayer.hasIpv6Interface()) {
                    datagramSocket.close();
                    logConnect("[" + this.sessionId + "]No interfaces available!");
                    return ErrorCode.AS_NL_CONNECT_FAILED;
                }
                // Wildcard addresses are left unbound.
                if (!localAddress.equals("in6addr_any") && !localAddress.equals("::") && !localAddress.equals("0:0:0:0:0:0:0:0") && !localAddress.equals("INADDR_ANY") && !localAddress.equals("0.0.0.0") && bindSocket(datagramSocket, localAddress) != ErrorCode.AS_SUCCESS) {
                    datagramSocket.close();
                    logConnect("[" + this.sessionId + "]UDPBind failed!");
                    return ErrorCode.AS_NL_CONNECT_FAILED;
                }
                final DatagramSocket udpSocket = datagramSocket;
                try {
                    // From here the submitted task owns and closes the socket. On rejection the
                    // socket is closed here and AS_SUCCESS is still returned.
                    this.executor.submit(() -> send(udpSocket, inetSocketAddress, data));
                    return ErrorCode.AS_SUCCESS;
                } catch (RejectedExecutionException e) {
                    udpSocket.close();
                    logConnect("Task submitted after executor service shutdown!");
                    return ErrorCode.AS_SUCCESS;
                }
            } catch (SocketException e) {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
                logConnect("[" + this.sessionId + "]socket set_option failed " + e.getMessage());
                return ErrorCode.AS_NL_CONNECT_FAILED;
            }
        } catch (IllegalArgumentException e) {
            log.errorWithThrowable("connect", "[" + this.sessionId + "]Invalid remote IP, [%s]!", e);
            return ErrorCode.AS_NL_CONNECT_FAILED;
        }
    }
}
