/*
 * Runs a TCP listener whose accept thread turns each incoming connection into an
 * IncomingTcpSession, with this server as its SessionListener. start opens a ServerSocket, binds
 * it with retries on higher ports, sets a 250 ms accept timeout, starts the thread and returns the
 * bound port. Sessions report their end through onSessionFinished, which drops and stops them.
 * stop interrupts and joins the accept thread before cleanResources closes the socket and any
 * sessions still listed. The sessions list is shared by the accept thread, session callbacks and
 * stop, and it is always changed under its own monitor.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.support.Logger;

import allshare.error.ErrorCode;

/**
 * TCP listener on one interface address. start binds it and starts the accept thread, and
 * stop stops it. Live sessions are tracked so they are closed together with the server.
 */
public class TcpServer implements TransportSource, SessionListener {
    public static final Logger log = Logger.create2("TCPServer", "UPNP");
    /**
     * A Thread can be started only once, so this server cannot be started again after stop.
     */
    public final Thread acceptThread = new AcceptThread();
    /**
     * Keeps the requested port, while port moves up on each bind failure.
     */
    public int configuredPort;
    public final ExecutorService executor;
    public final String interfaceName;
    public final CallbackHandler listener;
    public final String ip;
    public int port;
    /**
     * Guarded by its own monitor, since it is used from the accept thread, executor threads and
     * the caller of stop.
     */
    public final List<Stoppable> sessions = new ArrayList();
    public ServerSocket serverSocket;

    public TcpServer(NetworkInfo2 networkInfo, int port, ExecutorService executor, CallbackHandler listener) {
        this.ip = networkInfo.getIpAddress();
        this.port = port;
        this.configuredPort = port;
        this.interfaceName = networkInfo.getInterfaceName();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public ErrorCode stop() {
        log.log("stop", "[enter] IP: " + this.ip + " and Port: " + this.port);
        // The interrupt is noticed within about 250 ms, because accept times out at that interval
        // and the loop re-checks the flag.
        this.acceptThread.interrupt();
        try {
            this.acceptThread.join();
            log.info("stop", "Server thread joined!");
        } catch (InterruptedException e) {
            log.errorWithThrowable("stop", "Couldn't join server thread!", e);
        }
        cleanResources();
        log.log("stop", "[exit] IP: " + this.ip + " and Port: " + this.port);
        return ErrorCode.AS_SUCCESS;
    }

    /** Binds to the configured port, moving to the next port on bind errors, up to 100 attempts. */
    @Override
    public int start() throws ErrorException {
        // A second start on the same server is refused.
        if (this.serverSocket != null) {
            throw new ErrorException(ErrorCode.AS_NL_SOCKET_ERROR);
        }
        // count2 is set to count minus one before the test. After 100 failed tries count2 ends at
        // -1 and the error below is thrown; a bind that succeeds on the first try leaves it at 99
        // and passes.
        int count = 100;
        int count2;
        while (true) {
            count2 = count - 1;
            if (count <= 0) {
                break;
            }
            InetSocketAddress endpoint;
            try {
                endpoint = createSocketAddress(this.ip, this.port);
            } catch (IllegalArgumentException e4) {
                throw new ErrorException(ErrorCode.AS_NL_BIND_SOCKET_ERROR, "start", "Invalid endpoint IP : " + this.ip + " and Port: " + this.port + ". Error: " + e4.getMessage());
            }
            try {
                this.serverSocket = createServerSocket();
                // The timeout makes accept return periodically so the interrupt from stop is
                // noticed.
                this.serverSocket.setSoTimeout(250);
            } catch (IOException e3) {
                logError("Error opening socket. Error: " + e3.getMessage());
                try {
                    ServerSocket serverSocket = this.serverSocket;
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException ec2) {
                    logError("Couldn't close serverSocket " + ec2.getMessage());
                }
                // Creation failed before any bind, so the same port is tried again.
                count = count2;
                continue;
            }
            try {
                // Reuse address only takes effect when it is set before bind, which is why the
                // socket is created unbound.
                this.serverSocket.setReuseAddress(true);
            } catch (IOException e) {
                logError("Failed to set reuse address to true. Error: " + e.getMessage());
            }
            try {
                this.serverSocket.bind(endpoint);
                break;
            } catch (IOException e2) {
                logError("Bind Error! Error: " + e2.getMessage());
                logInfo("Bind Error details: IP: " + this.port, " : " + this.ip);
                // The next try uses the following port, for example 8081 after 8080 failed.
                this.port++;
                try {
                    this.serverSocket.close();
                } catch (IOException ec) {
                    logError("Couldn't close serverSocket " + ec.getMessage());
                }
            }
            count = count2;
        }
        if (count2 < 0) {
            throw new ErrorException(ErrorCode.AS_NL_SET_SOCKET_ERROR, "start", "Accept Failed!!!");
        }
        this.acceptThread.start();
        logInfo("TCPServer Started: " + this.port, " : " + this.ip);
        return this.port;
    }

    @Override
    public void onSessionFinished(Stoppable findSession) {
        synchronized (this.sessions) {
            this.sessions.remove(findSession);
        }
        findSession.stop();
    }

    @Override
    public String getInterfaceName() {
        return this.interfaceName;
    }

    public class AcceptThread extends Thread {
        AcceptThread() {
        }

        @Override
        public void run() {
            Thread.currentThread().setName("TCPServer_" + TcpServer.this.ip + ":" + TcpServer.this.port);
            TcpServer.log.log("TCPServerThread::run", "Thread started IP: " + TcpServer.this.ip + " and Port: " + TcpServer.this.port);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // accept waits at most 250 ms; the timeout exception is ignored, so the loop
                    // goes back to check for interruption.
                    Socket clientSocket = TcpServer.this.serverSocket.accept();
                    // The session starts reading on the executor from inside its constructor,
                    // so it is created under the list's monitor and its finish callback waits
                    // until it has been added to this list.
                    synchronized (TcpServer.this.sessions) {
                        IncomingTcpSession session = new IncomingTcpSession(clientSocket, TcpServer.this.executor, TcpServer.this, TcpServer.this.listener);
                        TcpServer.this.sessions.add(session);
                    }
                } catch (SocketTimeoutException ste) {
                } catch (SocketException se) {
                    // A SocketException, as when the listener socket has been closed, cleans up
                    // and ends the thread.
                    TcpServer.log.logWithDetail("TCPServerThread::run", "Socket accept Failed!!! Port: " + TcpServer.this.port + " SocketException : " + se.getMessage(), ", IP: " + TcpServer.this.ip);
                    TcpServer.this.cleanResources();
                    break;
                } catch (IOException ioe) {
                    // Any other IOException is logged and accepting goes on.
                    TcpServer.log.logWithDetail("TCPServerThread::run", "Socket accept Failed!!! Port: " + TcpServer.this.port + " IOException: " + ioe.getMessage(), ", IP: " + TcpServer.this.ip);
                }
            }
            TcpServer.log.logWithDetail("TCPServerThread::run", "Thread ended Port: " + TcpServer.this.port, " , IP: " + TcpServer.this.ip);
        }
    }

    /**
     * Can run twice, from the accept thread and from stop. Both steps accept an already
     * closed socket and already stopped sessions.
     */
    public void cleanResources() {
        log.log("cleanResources", "[Cleaning resources] IP: " + this.ip + " and Port: " + this.port);
        try {
            if (!this.serverSocket.isClosed()) {
                this.serverSocket.close();
            }
        } catch (IOException e) {
            log.errorAndStore("cleanResources", "Error in closing TCP acceptor! Error: " + e.getMessage());
        }
        synchronized (this.sessions) {
            // A session whose read fails after this calls onSessionFinished, which waits for this
            // monitor and then finds the list already cleared.
            for (Stoppable session : this.sessions) {
                session.stop();
            }
            this.sessions.clear();
        }
    }

    public ServerSocket createServerSocket() throws IOException {
        // Returned unbound so that socket options can be set before bind in start.
        return new ServerSocket();
    }

    public InetSocketAddress createSocketAddress(String ipAddress, int port) {
        return new InetSocketAddress(ipAddress, port);
    }

    public final void logInfo(String info, String details) {
        log.logWithDetail("start", info, details);
    }

    public final void logError(String message) {
        log.errorAndStore("start", message);
    }
}
