/*
 * Serves one accepted TCP connection. The constructor queues a read task on the executor. That
 * task reads a single HTTP message, parses it with HTTPParser, stamps it with the local and remote
 * addresses, and hands it with this session to the CallbackHandler. The handler replies through
 * sendBytes or sendString, which queue writeSync on the same executor, and writeSync closes the
 * socket once the data is written. A read, parse or write failure also closes the socket, and each
 * such end is reported to the SessionListener through onSessionFinished.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import app.support.Logger;

import allshare.error.ErrorCode;

import http.message.HTTPMessage;
import http.message.HTTPParser;

public class IncomingTcpSession implements Stoppable {
    public static final Logger log = Logger.create2("IncomingTCPSession", "UPNP");
    public final SessionListener callback;
    public final ExecutorService executor;
    public final CallbackHandler listener;
    /**
     * Guards the socket close in stop against the address reads in handlePacket and the closed
     * check in sendBytes.
     */
    public final Object lock;
    public final Socket socket;
    /**
     * Shared by all sessions and starting at 1, so each session gets the next value; the id only
     * tags log lines.
     */
    public static AtomicInteger idCounter = new AtomicInteger(1);
    public final int id = idCounter.getAndIncrement();

    public IncomingTcpSession(Socket socket, ExecutorService executor, SessionListener callback, CallbackHandler listener) {
        this.socket = socket;
        this.lock = new Object();
        this.executor = executor;
        this.callback = callback;
        this.listener = listener;

        try {
            // Reading starts on an executor thread before the constructor returns, which is why
            // TcpServer creates sessions while holding its sessions monitor. If the executor has
            // shut down, the rejection is only logged and the socket stays open and unread.
            executor.submit(() -> this.readLoop());
        } catch (RejectedExecutionException e) {
            log.errorAndStore("<init>", "Task submitted after executor service shutdown!");
        }
    }

    private void readLoop() {
        // Renames the pooled executor thread; the name stays until another task renames it.
        Thread.currentThread().setName("IncomingTcpSession::reader");
        startReading();
    }

    private void writeInBackground(byte[] data) {
        Thread.currentThread().setName("IncomingTCPSession::sendMessage");
        writeSync(data);
    }

    @Override
    public void stop() {
        synchronized (this.lock) {
            // Because isClosed is checked under the lock, any stop call after the first does
            // nothing.
            if (!this.socket.isClosed()) {

                try {
                    // Output is shut down before input, and shutdown and close sit in separate try
                    // blocks, so a failed shutdown still lets close run.
                    this.socket.shutdownOutput();
                    this.socket.shutdownInput();
                } catch (IOException e) {
                    log.warn("stop", "[" + this.id + "][Handled] TCP Socket shutdown error, possibly shutdown already! " + e);
                }

                try {
                    this.socket.close();
                } catch (IOException e2) {
                    log.warn("stop", "[" + this.id + "][Handled] TCP Socket close error, possibly closed already! " + e2);
                }
            }
        }
    }

    public void handlePacket(HttpMessage pMsg) {
        HTTPMessage message;
        try {
            // A null packet is turned into an ErrorException so it takes the same stop-and-finish
            // path as a parse failure.
            if (pMsg != null) {
                message = HTTPParser.parse(pMsg.getStartLine(), pMsg.getHeaders(), pMsg.getBody());
            } else {
                throw new ErrorException(ErrorCode.AS_FAILURE, "handleRead", "Packet is null");
            }
        } catch (ErrorException e) {
            // pMsg may be null here, in which case string concatenation prints "null".
            log.debug("handleRead", "[" + this.id + "] PARSER FAILURE err: " + e.getErrorCode() + " and Buffer : " + pMsg);
            stop();
            if (this.callback != null) {
                this.callback.onSessionFinished(this);
                return;
            }
            return;
        }
        synchronized (this.lock) {
            message.setResourcePath(this.socket.getLocalAddress().toString());
            // The remote host and port come from the socket itself, not from the message headers.
            message.setPath(((InetSocketAddress) this.socket.getRemoteSocketAddress()).getAddress().getHostAddress());
            message.setPort(((InetSocketAddress) this.socket.getRemoteSocketAddress()).getPort());
        }
        // The handler runs outside the lock and receives this session, so it can answer with
        // sendBytes or sendString.
        this.listener.invokeTcpRequestHandler(message, this);
    }

    public void startReading() {
        try {
            handlePacket(new HttpMessageReader().read(this.socket.getInputStream()));
        } catch (IOException e) {
            // All three cases stop the session and report it finished; they differ only in
            // logging. A "Connection reset" message or an EOFException is logged as info, and
            // anything else is logged as an error with its stack trace.
            if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                log.info("startReading", "[" + this.id + "] [CallbackRead] Closing the socket");
            } else if (e instanceof EOFException) {
                log.info("startReading", "[" + this.id + "] [CallbackRead] Client closed connection");
            } else {
                log.errorWithThrowable("startReading", "[" + this.id + "] [CallbackRead] Socket Error", e);
            }
            stop();
            if (this.callback != null) {
                this.callback.onSessionFinished(this);
            }
        }
    }

    /**
     * Returns AS_SUCCESS as soon as the write is queued, so the result does not say whether the
     * write worked, and writeSync's own result is dropped. On a closed socket it reports the
     * session finished and still returns AS_SUCCESS.
     */
    public ErrorCode sendBytes(final byte[] data) {
        synchronized (this.lock) {
            if (!this.socket.isClosed()) {
                this.executor.submit(() -> writeInBackground(data));
                return ErrorCode.AS_SUCCESS;
            }
            log.errorAndStore("sendByteMessage", "[" + this.id + "] Tried to send message on closed socket.");
            if (this.callback != null) {
                this.callback.onSessionFinished(this);
            }
            return ErrorCode.AS_SUCCESS;
        }
    }

    public ErrorCode sendString(String message) {
        // Encodes as UTF-8, so a character such as "é" becomes two bytes.
        return sendBytes(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * After one successful write the session closes, so each session answers at most once. A
     * failed write also closes the session and returns AS_NL_SOCKET_ERROR.
     */
    public ErrorCode writeSync(byte[] data) {
        try {
            BufferedOutputStream output = new BufferedOutputStream(this.socket.getOutputStream());
            output.write(data, 0, data.length);
            // The flush must come before stop, because stop shuts down the socket output without
            // flushing this BufferedOutputStream, and any bytes still buffered would be lost.
            output.flush();
        } catch (IOException e) {
            log.errorWithThrowable("sendSyncMessage", "[" + this.id + "] Failed to write data", e);
            stop();
            if (this.callback != null) {
                this.callback.onSessionFinished(this);
            }
            return ErrorCode.AS_NL_SOCKET_ERROR;
        }
        log.info("sendSyncMessage", "[" + this.id + "] Writing completed");
        stop();
        if (this.callback != null) {
            this.callback.onSessionFinished(this);
        }
        return ErrorCode.AS_SUCCESS;
    }
}
