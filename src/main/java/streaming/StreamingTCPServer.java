/*
 * Listens for TCP clients on one interface address and hands each accepted socket to a
 * StreamingSession. start binds a ServerSocket, moving up one port after each failed bind, and
 * then starts an accept thread. That thread registers every session in clients under an id and
 * runs until it is interrupted or accept fails. stop interrupts and joins the thread, then cleanup
 * closes the socket, stops every client session and ends stats logging. Sessions run on the read
 * and write executors passed in, which StreamingManager shares among its servers.
 */
package streaming;

import android.text.TextUtils;

import com.samsung.android.upnp.common.ErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import allshare.error.ErrorCode;

import app.support.Logger;

import upnp.transport.NetworkInfo2;

public class StreamingTCPServer {
    public static final Logger LOG = Logger.create("StreamingTCPServer", "UPNP");
    /**
     * Shared by all servers in the process; each new server takes the next value, starting at 1.
     */
    public static AtomicInteger serverCounter = new AtomicInteger(1);
    /**
     * Created with the object but started only by start, and a Thread can be started only once.
     */
    public final Thread acceptThread;
    public final SessionListener listener;
    public final StatsRecorder statsRecorder;
    /**
     * Client sessions keyed by id and guarded by their own monitor, which the accept thread,
     * cleanup, getActiveClients and removeClient all lock.
     */
    public final android.util.SparseArray clients;
    public final String address;
    public final String interfaceName;
    public ServerSocket serverSocket;
    /**
     * Holds the requested port until start binds, and the bound port after that.
     */
    public int port;

    public String getInterfaceName() {
        return interfaceName;
    }
    public final int serverId;

    public final ExecutorService readPool;
    public final ExecutorService writePool;

    /**
     * Client ids begin one above serverId and rise by one for each accepted client; server 3, for
     * example, gives its clients 4, 5, 6.
     */
    public int nextClientId;

    /**
     * Takes a server id and captures the interface's IP and name; nothing is bound until start.
     */
    public StreamingTCPServer(final SessionListener listener, final StatsRecorder statsRecorder, final NetworkInfo2 interf, final int port, final ExecutorService readPool, final ExecutorService writePool) {
        acceptThread = new AcceptThread();
        clients = new android.util.SparseArray();
        serverId = serverCounter.getAndIncrement();
        this.listener = listener;
        this.statsRecorder = statsRecorder;
        this.address = interf.getIpAddress();
        this.port = port;
        nextClientId = serverId + 1;
        interfaceName = interf.getInterfaceName();
        this.readPool = readPool;
        this.writePool = writePool;
    }

    public static StreamingTCPServer create(final SessionListener listener,
                                            final StatsRecorder statsRecorder,
                                            final NetworkInfo2 interf,
                                            final int port,
                                            final ExecutorService readPool,
                                            final ExecutorService writePool) {
        return new StreamingTCPServer(listener, statsRecorder, interf, port, readPool, writePool);
    }

    /**
     * Closing the listening socket also makes a blocked accept fail. Called both by stop and by
     * the accept thread after a failed accept.
     */
    public void cleanup() {
        LOG.logWithDetail("cleanResources", "[Cleaning resources] Port: " + this.port, ", ip : " + this.address);

        try {
            final ServerSocket socket = this.serverSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (final IOException ex) {
            LOG.errorAndStore("cleanResources", "Error in closing TCP acceptor! Error: " + ex.getMessage());
        }

        synchronized (clients) {
            for (int i = 0; i < clients.size(); ++i) {
                StreamingSession session = (StreamingSession) clients.valueAt(i);
                session.stop();
            }
            clients.clear();
        }

        if (statsRecorder != null) {
            statsRecorder.stopLogging();
        }
    }

    /**
     * Maps each client's remote address to INCOMING and skips empty addresses; two sessions from
     * one address give a single entry.
     */
    public Map getActiveClients() {
        Map clientAddresses = new HashMap();
        synchronized (clients) {
            for (int i = 0; i < clients.size(); ++i) {
                StreamingSession session = (StreamingSession) clients.valueAt(i);
                String clientAddress = session.getRemoteAddress();
                if (!TextUtils.isEmpty(clientAddress)) {
                    clientAddresses.put(clientAddress, Direction.INCOMING);
                }
            }
        }
        return clientAddresses;
    }

    public String getAddress() {
        return address;
    }

    public StatsRecorder getStatsRecorder() {
        return statsRecorder;
    }

    public int getPort() {
        return port;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * Returns an unbound socket so that start can set the timeout and address reuse before it
     * binds.
     */
    public ServerSocket createServerSocket() throws IOException {
        return new ServerSocket();
    }

    /**
     * True only when a socket exists, is not closed and is bound; false before start and after
     * cleanup.
     */
    public boolean isServerRunning() {
        boolean isRunning = ((serverSocket != null && !serverSocket.isClosed() && serverSocket.isBound()));
        LOG.logWithDetail("isServerRunning", "port : " + port + "[isServerRunning]" + isRunning, ", ip : " + address);
        return (isRunning);
    }

    /**
     * Stops the session, then removes it under the clients monitor, which the accept thread also
     * holds while adding.
     */
    public void removeClient(final StreamingSession client) {
        client.stop();
        synchronized (clients) {
            clients.remove(client.getSessionId());
        }
    }

    /**
     * The 250 ms socket timeout set in start wakes accept regularly, so the interrupt sent by stop
     * is noticed; a timeout just runs the loop again.
     */
    public class AcceptThread extends Thread {
        @Override
        public void run() {
            int index = 0;
            Socket connection;
            StreamingSession session;

            // Naming the thread and starting stats logging happen once, on this thread, before the
            // first accept.
            Thread.currentThread().setName("StreamingTCPServer_" + address + ":" + port);
            if (statsRecorder != null) {
                statsRecorder.setName("StreamingTCPServer [" + interfaceName + "]");
                statsRecorder.startLogging();
            }

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    connection = serverSocket.accept();
                    // The session starts reading from inside its constructor, so it is created
                    // under the clients monitor: a removal for a session that fails at once waits
                    // until it has been put. It gets the id that the next line reserves.
                    synchronized (clients) {
                        session = new StreamingSession(connection, readPool, writePool, listener, StreamingTCPServer.this, nextClientId);
                        index = nextClientId++;
                        clients.put(index, session);
                    }

                    LOG.log("onConnection", "[ConnectNotificationCallback] New connection accepted from client.... SESSION ID " + session.getSessionId());
                } catch (final SocketTimeoutException timeoutException) {
                    continue;
                } catch (final IOException ex) {
                    // Any other failure, including the socket being closed by cleanup, tells the
                    // listener through onMessage with the address, cleans up and ends the thread.
                    LOG.logWithDetail("run", "Socket accept Failed!!! Port: " + port + " Error: " + ex.getMessage(), ", IP: " + address);
                    listener.onMessage(address);
                    cleanup();
                    break;
                }
            }
        }
    }

    /**
     * Tries at most 100 times and adds 1 to port after each failed bind, so with 8080 and 8081
     * taken it binds 8082. A failed socket creation uses up an attempt without moving the port.
     * Returns the port finally bound, or throws AS_SL_ACCEPT_FAILED when no attempt binds;
     * AS_NL_SET_SOCKET_ERROR is thrown at once when InetSocketAddress rejects the endpoint.
     */
    public int start() throws ErrorException {
        ServerSocket socket;
        boolean sockBound = false;
        int maxAttempts = 100;
        while (!sockBound && maxAttempts-- > 0) {
            final InetSocketAddress addr;
            try {
                addr = new InetSocketAddress(address, port);
            } catch (final IllegalArgumentException exp) {
                throw new ErrorException(ErrorCode.AS_NL_SET_SOCKET_ERROR, "start", "Invalid endpoint Port: " + port + ". Error: " + exp.getMessage());
            }
            try {
                serverSocket = createServerSocket();
                //Setting a timeout to cover the accept call in case we need to stop
                //the server thread.
                serverSocket.setSoTimeout(250);
            } catch (final IOException ex) {
                LOG.errorAndStore("start", "Error opening socket: " + ex.getMessage());
                try {
                    socket = serverSocket;
                    if (socket != null) {
                        socket.close();
                    }
                } catch (final IOException ex1) {
                    LOG.errorAndStore("start", "Couldn't close serverSocket. Error: " + ex1.getMessage());
                }
                continue;
            }
            try {
                // Address reuse lets a port that was just freed be bound again; failing to set it
                // is only logged.
                serverSocket.setReuseAddress(true);
            } catch (final IOException ex) {
                LOG.errorAndStore("start", "Failed to set reuse address option! Error: " + ex.getMessage());
            }
            try {
                serverSocket.bind(addr);
                sockBound = true;
            } catch (final IOException ex2) {
                LOG.errorAndStore("start", "Bind Error: " + ex2.getMessage());
                LOG.logWithDetail("start", "Port: " + port, ", ip : " + address);
                port += 1;
                try {
                    // The socket that failed to bind is closed before the next attempt creates a
                    // new one.
                    serverSocket.close();
                } catch (final IOException ex) {
                    LOG.errorAndStore("start", "Couldn't close serverSocket. Error: " + ex.getMessage());
                }
            }
        }
        if (!sockBound) {
            throw new ErrorException(ErrorCode.AS_SL_ACCEPT_FAILED, "start", "Starting streaming server failed!!!");
        }

        // The accept thread is started only after a bind has succeeded.
        acceptThread.start();
        LOG.infoAndStore("start", "StreamingTCPServer Started: " + port + " , " + interfaceName);
        return port;
    }

    /**
     * Also works before start: interrupting a thread that never started does nothing, join returns
     * at once, and cleanup finds no socket.
     */
    public void stop() {
        //Interrupting the server thread and waiting for
        //it to exit.
        acceptThread.interrupt();
        try {
            acceptThread.join();
        } catch (final InterruptedException ex) {
            LOG.errorWithThrowable("stop", "Couldn't join server thread!", ex);
        }

        //Cleaning up sockets after thread is killed.
        cleanup();
        LOG.logWithDetail("stop", "[exit] Port: " + port, ", ip : " + address);
    }
}
