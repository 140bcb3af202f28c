/*
 * Receives multicast datagrams on one bound port and passes each non-empty one to the shared
 * executor as a DatagramHandler task. The volatile socket field holds the open socket. start()
 * fills it and starts a new MulticastReceiver; after a socket error the receiver clears it and
 * calls start() again under the server's monitor; stop() clears it once the group is left. stop()
 * reads and interrupts receiverThread under that same monitor and joins outside it, so it stops
 * whichever receiver is current, including one started by a restart that took the monitor first.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;

import app.support.Logger;

import allshare.error.ErrorCode;

/**
 * Listens for one multicast group on the interface that owns localIp. start() opens, joins
 * and starts the receiver; stop() stops it and leaves the group.
 */
public class MulticastServer implements TransportSource {
    public static final Logger logger = Logger.create2("MulticastServer", "UPNP");

    public final CallbackHandler listener;
    public final ExecutorService executor;
    public final String localIp;
    /**
     * Volatile because the receiver reads it on every receive while start(), stop() and the
     * restart path replace it from other threads. Any non-null value makes start() refuse, even a
     * socket already closed by a failed stop().
     */
    public volatile MulticastSocket socket;
    public final int localPort;
    public final int port;
    /**
     * Current receiver. Each successful start() replaces it, including a restart made from inside
     * the receiver, and stop() reads it under the server's monitor.
     */
    public Thread receiverThread = null;
    public final String multicastIp;
    public final int multicastPort;
    public final String interfaceName;

    /**
     * Receive loop. It ends on interrupt, or after a socket error once a new receiver takes over or
     * reopening the socket fails.
     */
    public class MulticastReceiver extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("MulticastServer_" + MulticastServer.this.multicastIp + ":" + MulticastServer.this.multicastPort);
            MulticastServer.logger.info("MulticastServerThread::run", "Thread started");

            while (!Thread.currentThread().isInterrupted()) {
                // The buffer is fresh each pass because the packet is parsed on another thread,
                // and reusing the buffer would let the next receive overwrite it. receive()
                // truncates datagrams longer than 1024 bytes.
                byte[] datagramBuffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramBuffer.length);

                try {
                    // Returns at least every 250 ms with SocketTimeoutException because of the
                    // timeout set in start(), which lets the loop re-check the interrupt flag.
                    MulticastServer.this.socket.receive(packet);
                    // A packet that arrives after stop() has interrupted the thread is dropped. So
                    // is one that arrives after the executor shuts down, where submit() could
                    // throw RejectedExecutionException.
                    if (!Thread.currentThread().isInterrupted()) {
                        if (packet.getLength() > 0 && !MulticastServer.this.executor.isShutdown()) {
                            MulticastServer.this.executor.submit(new DatagramHandler(packet, MulticastServer.this.localIp, MulticastServer.this.listener));
                        }
                    }
                    continue;
                } catch (SocketTimeoutException ignored) {
                    continue;
                } catch (IOException ioException) {
                    MulticastServer.logger.warn("MulticastServerThread::run", "Socket error. Restarting the multicast server. Cause: " + ioException.getMessage());

                    synchronized (MulticastServer.this) {
                        // A stop request ends the thread instead of reopening.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }

                        if (!MulticastServer.this.socket.isClosed()) {
                            MulticastServer.this.socket.close();
                        }

                        // The field must be null first: start() refuses to start while a
                        // socket is set.
                        MulticastServer.this.socket = null;

                        // Reopen the socket and rejoin the group
                        try {
                            // Reopens the socket and rejoins the group; on success a new receiver
                            // takes over and this one ends.
                            MulticastServer.this.start();
                            // Returns without the "Thread ended" log, because the new receiver now
                            // owns the socket.
                            return;
                        } catch (ErrorException errorException) {
                            MulticastServer.logger.debug("MulticastServerThread::run", "FATAL Socket error. STOPPING multicast server! ErrorCode: " + errorException.getErrorCode());
                        }
                    }
                }

                // Reached only when the restart failed. The socket field stays null, so a later
                // stop() only joins this finished thread and leaveGroupAndClose() returns
                // AS_SUCCESS at once.
                MulticastServer.logger.info("MulticastServerThread::run", "Thread ended");
                return;
            }

            MulticastServer.logger.info("MulticastServerThread::run", "Thread ended");
        }
    }


    public MulticastServer(NetworkInfo2 info, int port, String multicastIp, int multicastPort, ExecutorService executor, CallbackHandler listener) {
        this.localIp = info.getIpAddress();
        this.port = port;
        this.localPort = port;
        this.interfaceName = info.getInterfaceName();
        this.multicastIp = multicastIp;
        this.multicastPort = multicastPort;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public ErrorCode stop() {
        ErrorCode rtnResult;
        Thread thread;
        // The monitor makes stop() wait for a restart in progress, so the interrupt reaches the
        // receiver that is current after that restart.
        synchronized (this) {
            thread = this.receiverThread;
            if (thread != null) {
                thread.interrupt();
            }
        }
        // Joined outside the monitor because the receiver's error path takes the same monitor;
        // waiting for the thread while holding the lock could deadlock.
        if (thread != null) {
            try {
                thread.join();
                logger.info("stop", "Server thread joined!");
            } catch (InterruptedException ex) {
                logger.errorWithThrowable("stop", "Couldn't join server thread!", ex);
            }
        }

        rtnResult = this.leaveGroupAndClose();
        if (rtnResult == ErrorCode.AS_SUCCESS) {
            // Clearing the field lets start() run again on this instance.
            this.socket = null;
            return ErrorCode.AS_SUCCESS;
        } else {
            // Reached only when the local address was invalid. The socket is closed but the field
            // stays set, so a later start() on this instance throws AS_NL_SOCKET_ERROR.
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.close();
            }

            return ErrorCode.AS_NL_BIND_SOCKET_ERROR;
        }
    }

    @Override
    public int start() throws ErrorException {
        if (this.socket != null) {
            throw new ErrorException(ErrorCode.AS_NL_SOCKET_ERROR);
        } else {
            try {
                this.socket = this.createSocket();
                // The 250 ms timeout limits how long the receiver takes to notice an interrupt,
                // and so how long stop() waits in join().
                this.socket.setSoTimeout(250);
            } catch (IOException ioE) {
                // Every failure from here on closes the socket and clears the field through
                // discardSocket(), so the instance can be started again.
                this.discardSocket();
                throw new ErrorException(ErrorCode.AS_NL_SOCKET_ERROR, "start", "[" + this.interfaceName + "] Multicast Socket Open error: " + ioE.getMessage());
            }

            try {
                this.socket.setReuseAddress(true);
            } catch (SocketException ex) {
                this.discardSocket();
                throw new ErrorException(ErrorCode.AS_NL_SET_SOCKET_ERROR, "start", "[" + this.interfaceName + "] Multicast Socket reuse_address set_option error:" + ex.getMessage());
            }

            InetSocketAddress multicastSocketAddress;
            try {
                // InetSocketAddress throws IllegalArgumentException for a null host or a port
                // outside 0 to 65535; an unresolvable host gives an unresolved address instead.
                multicastSocketAddress = this.createAddress(this.multicastIp, this.multicastPort);
            } catch (IllegalArgumentException ex) {
                this.discardSocket();
                throw new ErrorException(ErrorCode.AS_NL_BIND_SOCKET_ERROR, "start", "[" + this.interfaceName + "] Invalid multicast ip, error: " + ex.getMessage());
            }

            InetSocketAddress localSocketAddress;
            try {
                localSocketAddress = this.createAddress(this.localIp, this.localPort);
            } catch (IllegalArgumentException e) {
                this.discardSocket();
                throw new ErrorException(ErrorCode.AS_NL_BIND_SOCKET_ERROR, "start", "[" + this.interfaceName + "] Invalid local ip, error: " + e.getMessage());
            }

            try {
                // Joins on the interface that owns localIp, found by looking up its address, so
                // the group's traffic is received on that interface.
                this.socket.joinGroup(multicastSocketAddress, NetworkInterface.getByInetAddress(localSocketAddress.getAddress()));
            } catch (IOException e) {
                this.discardSocket();
                throw new ErrorException(ErrorCode.AS_NL_SET_SOCKET_ERROR, "start", "[" + this.interfaceName + "] Multicast Socket joingroup set_option error: " + e.getMessage());
            }

            // A new thread on each start because a Thread can be started only once; this also
            // serves the restart made from inside the old receiver.
            this.receiverThread = this.createReceiver();
            this.receiverThread.start();

            logger.info("start", "["+this.interfaceName+"] MulticastServer Started" + ", muticastIp : " + this.multicastIp + ", port :" + this.localPort);
            return this.localPort;
        }
    }

    @Override
    public String getInterfaceName() {
        return this.interfaceName;
    }

    public InetSocketAddress createAddress(String hostname, int port) {
        return new InetSocketAddress(hostname, port);
    }

    public MulticastSocket createSocket() throws IOException {
        return new MulticastSocket(this.localPort);
    }

    public MulticastServer.MulticastReceiver createReceiver() {
        return new MulticastServer.MulticastReceiver();
    }

    /**
     * Returns AS_SUCCESS without doing anything when there is no open socket. A bad local address
     * returns the error before close; stop() then closes the socket itself.
     */
    public ErrorCode leaveGroupAndClose() {
        if (this.socket != null && !this.socket.isClosed()) {
            InetSocketAddress multicastSocketAddress = null;

            try {
                multicastSocketAddress = this.createAddress(this.multicastIp, this.multicastPort);
            } catch (IllegalArgumentException objException) {
                // The multicast address failure is only logged, and the method goes on with a null
                // group address.
                logStopError("Invalid multicast ip." + objException.getMessage());
            }

            InetSocketAddress localSocketAddress;

            try {
                localSocketAddress = this.createAddress(this.localIp, this.localPort);
            } catch (IllegalArgumentException objException) {
                logStopError("Invalid local ip, error." + objException.getMessage());
                return ErrorCode.AS_NL_BIND_SOCKET_ERROR;
            }

            logger.info("stop", "Leaving multicast group at interface [" + this.interfaceName + "], multicastIp: " + this.multicastIp + ", port: " + this.multicastPort);
            // An unresolved local host leaves getAddress() null, so the group is not left
            // explicitly; close() still runs.
            if (localSocketAddress.getAddress() != null) {
                try {
                    this.socket.leaveGroup(multicastSocketAddress, NetworkInterface.getByInetAddress(localSocketAddress.getAddress()));
                } catch (IOException leaveException) {
                    // A failed leave is only logged; the socket is still closed and AS_SUCCESS is
                    // returned.
                    logStopError("MulticastServer::Stop failure in leaving multicast group. Error: " + leaveException.getMessage());
                }

            }

            this.socket.close();
            return ErrorCode.AS_SUCCESS;
        } else {
            return ErrorCode.AS_SUCCESS;
        }
    }

    public static void logStopError(String message) {
        MulticastServer.logger.errorAndStore("stop", message);
    }

    private void discardSocket() {
        // Used by the failure paths in start(), so the socket field is null again and a retry is
        // not refused.
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }
}
