/*
 * Receives unicast datagrams on localIp and passes each non-empty one to the shared executor as a
 * DatagramHandler task. start() binds the socket, moving to the next port when a setup step fails,
 * starts the single receiver thread and returns the port actually bound. stop() interrupts and
 * joins that thread, then closes the socket. stop() leaves the socket field set, so a later
 * start() on the same instance fails with AS_NL_SOCKET_ERROR.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.concurrent.ExecutorService;

import app.support.Logger;

import allshare.error.ErrorCode;

public class UdpServer implements TransportSource {
    public static final Logger logger = Logger.create2("UDPServer", "UPNP");

    public final CallbackHandler listener;
    public final ExecutorService executor;
    public final String localIp;
    public DatagramSocket socket;
    /**
     * Port actually bound; start() raises it past each port that failed. basePort keeps the value
     * given to the constructor.
     */
    public int port;
    public int basePort;
    public final String interfaceName;
    /**
     * Created once per server. A Thread can be started only once, so this instance cannot be
     * started again after stop().
     */
    public final Thread receiverThread = new UdpReceiver();


    public class UdpReceiver extends Thread {

        public UdpReceiver() {
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPServer_" + UdpServer.this.localIp + ":" + UdpServer.this.port);
            UdpServer.logger.info("UDPServerThread::run", "Thread started");

            while (!Thread.currentThread().isInterrupted()) {
                byte[] datagramBuffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramBuffer.length);

                try {
                    UdpServer.this.socket.receive(packet);
                    // receive() returns at least every 250 ms on timeout, which lets the loop see
                    // an interrupt. The buffer is new each pass because the packet is parsed on
                    // another thread.
                    if (packet.getLength() > 0 && !UdpServer.this.executor.isShutdown()) {
                        UdpServer.this.executor.submit(new DatagramHandler(packet, UdpServer.this.localIp, UdpServer.this.listener));
                    }
                } catch (SocketTimeoutException ignored) {
                } catch (IOException ioException) {
                    // Unlike in MulticastServer, an I/O error neither ends nor restarts the loop;
                    // it is logged and receiving goes on.
                    UdpServer.logger.errorAndStore("UDPServerThread::run", "Canceled. Error: " + ioException.getMessage());
                } catch (IllegalBlockingModeException illegalBlockingModeException) {
                    UdpServer.logger.errorAndStore("UDPServerThread::run", "Error: " + illegalBlockingModeException.getMessage());
                }
            }

            UdpServer.logger.info("UDPServerThread::run", "Thread ended");
        }
    }


    public UdpServer(NetworkInfo2 info, int port, ExecutorService executor, CallbackHandler listener) {
        this.localIp = info.getIpAddress();
        this.port = port;
        this.basePort = port;
        this.interfaceName = info.getInterfaceName();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public ErrorCode stop() {
        // The receiver sees the interrupt once its current receive returns, which the 250 ms
        // timeout bounds, so the join is short.
        this.receiverThread.interrupt();

        try {
            this.receiverThread.join();
            logger.info("stop", "Server thread joined!");
        } catch (InterruptedException ex) {
            logger.errorWithThrowable("stop", "Couldn't join server thread!", ex);
        }

        // Closed only after the join, so the receiver is never inside receive() on a closed
        // socket.
        this.closeSocket();
        logger.logWithDetail("stop", "UDPServer Stopped!" + " interface : " + this.interfaceName + ", port : " + this.port, ", ip : " + this.localIp);
        return ErrorCode.AS_SUCCESS;
    }

    @Override
    public int start() throws ErrorException {
        if (this.socket != null) {
            throw new ErrorException(ErrorCode.AS_NL_SOCKET_ERROR);
        } else {
            int retryCount = 100;

            // On a socket error, retry with the next port
            while(retryCount-- > 0) {
                try {
                    this.socket = createSocket();
                    this.socket.setSoTimeout(250);
                    this.socket.setReuseAddress(true);
                    // A request to the OS, which may grant a different size.
                    this.socket.setReceiveBufferSize(786432);
                    break;
                } catch (SocketException socketE) {
                    logger.warn("start", "Exception before execution!" + " interface : " + this.interfaceName + ", port : " + this.port + ", message : " + socketE.getMessage());

                    if (this.socket != null) {
                        this.socket.close();
                    }

                    ++this.port;
                } catch (UnknownHostException objE) {
                    // An unresolvable localIp fails at once, without trying other ports.
                    logger.errorAndStore("start", "Exception before execution!" + " interface : " + this.interfaceName + ", port : " + this.port + ", message : " + objE.getMessage());

                    throw new ErrorException(ErrorCode.AS_NL_BIND_SOCKET_ERROR, "start", "Start Failed!");
                }
            }

            if (retryCount < 0) {
                throw new ErrorException(ErrorCode.AS_NL_BIND_SOCKET_ERROR, "start", "Start Failed!");
            } else {
                this.receiverThread.start();
                logger.logWithDetail("start", "UDPServer Started!" + " interface : " + this.interfaceName + ", port : " + this.port, ", ip : " + this.localIp);
                return this.port;
            }
        }
    }

    @Override
    public String getInterfaceName() {
        return this.interfaceName;
    }

    public void closeSocket() {
        logger.info("cleanResources", "Cleaning resources");

        if (this.socket != null && !this.socket.isClosed()) {
            this.socket.close();
        }

    }

    public DatagramSocket createSocket() throws SocketException, UnknownHostException {
        return new DatagramSocket(this.port, InetAddress.getByName(this.localIp));
    }
}
