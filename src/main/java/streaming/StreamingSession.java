/*
 * Serves one accepted TCP connection as an HTTP request/reply loop. The constructor sets socket
 * options and submits a read task; readRequest parses one request on the read executor, onRead
 * passes it to the SessionListener, and replies go through registerWrite and registerWriteBytes
 * onto the write executor. When a write marked last completes, the session either closes
 * (Connection: close or HTTP/1.0) or starts another read with a 10-second idle timer. While
 * active, read or write failures close the socket, call onSessionFailed and remove the session
 * from its StreamingTCPServer.
 */
package streaming;

import allshare.error.ErrorCode;
import app.support.Logger;
import app.support.NamedTimerTask;
import app.support.TaskTimer;
import com.samsung.android.upnp.common.ErrorException;
import http.message.HTTPMessage;
import http.message.HTTPParser;
import upnp.transport.HttpMessage;
import upnp.transport.HttpMessageReader;
import http.protocol.HttpMethod;
import http.protocol.HttpVersion;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/*

Close reasons
--------------
1. CLOSE_NORMAL
2. CLOSE_FILE_SEEK_EXCEPTION
3. CLOSE_EXCEPTION


write 관련
-----------
1. writeExecutor.submit
2. writePayload
3. onWritten





 */

public class StreamingSession {

    public final SessionListener listener;
    public final ExecutorService readExecutor;
    public final ExecutorService writeExecutor;
    public final Socket socket;
    public final int sessionId;
    public final StatsRecorder stats;
    public final StreamingTCPServer manager;
    /**
     * Guards socket shutdown and close and the read of the remote address, which the read task,
     * write tasks and stop can reach from different threads.
     */
    public final Object lock;
    /**
     * Connection header and version of the latest request; isConnectionClose reads them after a
     * final write to choose between closing and keep-alive.
     */
    public String connectionHeader;
    public Future readFuture;
    public TaskTimer timeoutScheduler;
    /**
     * Cleared only by stop; once false, read and write failures skip the failure callback and
     * removal, and onRead and onWritten do nothing.
     */
    public volatile boolean active;
    public String remoteAddress;
    public HttpMethod requestMethod;
    public HttpVersion httpVersion;
    /**
     * Set by setTransferEncoding and never reset, so after it is set every later
     * registerWriteBytes body is chunk-encoded.
     */
    public boolean chunked;
    public static final Logger logger = Logger.create2("StreamingIncomingSession", "UPNP");

    /**
     * manager is assigned before setOptions because its error logging reads the server id; the
     * first read is submitted before the constructor returns, and stats may be null, which each
     * use checks.
     */
    public StreamingSession(Socket socket, ExecutorService readExecutor, ExecutorService writeExecutor,
                            SessionListener sessionListener, StreamingTCPServer manager, int sessionId) {
        this.socket = socket;
        this.lock = new Object();
        this.sessionId = sessionId;
        this.readExecutor = readExecutor;
        this.writeExecutor = writeExecutor;
        this.listener = sessionListener;
//        Read ,Write Excutors setting
        this.requestMethod = null;
        this.manager = manager;
//        Socket setting
        setOptions();
        this.stats = manager.getStatsRecorder();
        this.chunked = false;
        this.active = true;
        this.timeoutScheduler = new TaskTimer();
        startReadTask();

    }

    private static Future getReadFuture(StreamingSession session) {
        return session.readFuture;
    }

    private static StreamingTCPServer getManagerOf(StreamingSession session) {
        return session.manager;
    }

    private static int getSessionIdOf(StreamingSession session) {
        return session.sessionId;
    }

    private static Logger getLogger() {
        return logger;
    }

    /**
     * onWritten runs only after a successful write, since a failed writePayload has already closed
     * the session.
     */
    private void writeAndNotify(byte[] payload, boolean isLast) {
        if (this.writePayload(payload)) {
            onWritten(payload, isLast);
        }
    }

    private void writeHeaderAndNotify(HTTPMessage message, boolean isLast) {
        // The header goes out as UTF-8 text and onWritten gets null, so a non-final header write
        // reports 0 bytes to the listener.
        if (writePayload(message.toString().getBytes(StandardCharsets.UTF_8))) {
            onWritten(null, isLast);
        }
    }

    /**
     * Blocks on the socket input for one whole message; bytes read and a request count are
     * recorded even when the read fails.
     */
    private void readRequest() {
        Thread.currentThread().setName("StreamingIncomingSession::asyncRead " + sessionId);

        HttpMessage msg;
        HttpMessageReader reader = new HttpMessageReader();
        try {
            msg = reader.read(this.socket.getInputStream());
            if (stats != null) {
                stats.addReceived(reader.getBytesRead());
                stats.countRequest();
            }
        } catch (IOException e) {
            if (stats != null) {
                stats.addReceived(reader.getBytesRead());
                stats.countRequest();
            }
            // stop clears active before closing the socket, so the exception that close causes
            // here is not reported as a failure.
            if (active) {
                logger.errorWithThrowable(
                        "registerRead", "Exception [" + manager.getServerId() + "] [" + sessionId + "]", e);
                closeSocket();
                listener.onSessionFailed(manager, this, SessionError.SOCKET_CLOSED);
                removeFromManager();
            }
            return;
        }
        onRead(msg);

    }

    //Set TCP NoDelay, Linger
    public final void setOptions() {
        if (socket != null) {
            try {
                socket.setTcpNoDelay(true);
            } catch (SocketException ex) {
                logger.errorWithThrowable("setOptions", "[" + manager.getServerId() + "] [" + sessionId + "] setTcpNoDelay failed!", ex);
            }
            try {
                socket.setSoLinger(true, 5); // wait at most 5 seconds for closing
            } catch (SocketException ex) {
                logger.errorWithThrowable("setOptions", "[" + manager.getServerId() + "] [" + sessionId + "] setSoLinger failed!", ex);
            }
        }
    }

    public final void setTransferEncoding(HTTPMessage message) {
        if (message == null) {
            return;
        }
        // Only an HTTP/1.1 reply to a POST request whose own Transfer-Encoding header is chunked
        // (any case) switches the session to chunked bodies.
        if (message.getVersion() == HttpVersion.HTTP_1_1 &&
                requestMethod == HttpMethod.POST) {
            String transferEncoding = message.getTransferEncoding();
            logger.debug("setTransferEncoding", "setTransferEncoding: " + transferEncoding);
            if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
                chunked = true;
            }
        }
    }

    /**
     * Without a Connection header, HTTP/1.0 or an unknown version means close and HTTP/1.1 means
     * keep-alive; with one, only "close" in any case closes. Example: HTTP/1.1 with no header
     * returns false.
     */
    public final boolean isConnectionClose() {
        if (connectionHeader == null) {
            return httpVersion == null ||
                    httpVersion == HttpVersion.HTTP_1_0;
        }
        return connectionHeader.equalsIgnoreCase("close");
    }


    public final void closeSocket() {
        synchronized (lock) {
            // Both directions are shut down before close, and the isClosed check under lock turns
            // a second call into a no-op.
            if (!socket.isClosed()) {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                } catch (IOException e) {
                    logger.errorAndStore("shutdown", "Error in shutting down streaming TCP socket! [" + manager.getServerId() + "] [" + sessionId + "]" + e.toString());
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.errorAndStore("shutdown", "Error in closing TCP socket! [" + manager.getServerId() + "] [" + sessionId + "]" + e.toString());
                }
            }
        }
    }

    // write
    public void writeAsync(HTTPMessage message, boolean isLast) {
        writeExecutor.submit(() -> writeHeaderAndNotify(message, isLast));
    }

    public void writeBytesAsync(byte[] payload, boolean isLast) {
        writeExecutor.submit(() -> writeAndNotify(payload, isLast));
    }

    public final boolean writePayload(byte[] payload) {
        Thread.currentThread().setName("StreamingIncomingSession::asyncWritePayload " + sessionId);
        try {
            if (payload != null && payload.length > 0) {
                // Each call wraps the stream in a new buffer and flushes it before returning, so
                // no bytes stay buffered between writes; a null or empty payload writes nothing
                // and still counts as success.
                BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
                os.write(payload);
                os.flush();
                if (stats != null) {
                    stats.addSent(payload.length);
                }
            }
        } catch (IOException e) {
            if (active) {

                // A connection reset is logged without a stack trace; any other IOException is
                // logged with it.
                if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                    logger.errorAndStore("asyncWrite",
                            "Connection reset for [" + manager.getServerId() + "] [" + sessionId + "]");
                } else {
                    logger.errorWithThrowable("asyncWrite",
                            "Exception for [" + manager.getServerId() + "] [" + sessionId + "]", e);
                }
                closeSocket();
                listener.onSessionFailed(manager, this, SessionError.SOCKET_CLOSED);
                removeFromManager();
            }
            return false;
        }
        return true;
    }

    /**
     * A null or unparseable request gets a 400 reply. A request without a URI is logged and
     * also gets a 400 reply.
     */
    public void onRead(HttpMessage message) {
        if (!active) {
            return;
        }
        HTTPMessage request;
        String body;
        try {
            if (message == null) {
                throw new ErrorException(ErrorCode.AS_FAILURE, "callbackRead", "Packet is null");
            }
            request = HTTPParser.parse(message.getStartLine(), message.getHeaders(), message.getBody());
        } catch (ErrorException ex) {
            logger.debug("callbackRead", "Parsing Failure!");
            writeErrorCode(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }
        if (request.getUri() == null) {
            logger.errorAndStore("callbackRead", "Request info couldn't be created [" + manager.getServerId() + "] [" + sessionId + "]");
            writeErrorCode(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }
        requestMethod = request.getHttpMethod();
        body = request.getBody();

        // The remote address is read under the same lock as closeSocket, and the request's path is
        // overwritten with it before the listener sees the request.
        synchronized (lock) {
            remoteAddress = socket.getRemoteSocketAddress().toString();
            request.setPath(remoteAddress);
        }
        connectionHeader = request.getConnection();
        httpVersion = request.getVersion();
        // A request arrived, so the idle-close timer set by the previous final write is cancelled.
        timeoutScheduler.cancel();
        // The length is the UTF-8 byte count of the body, not its character count: a body of "é"
        // gives 2.
        listener.onRequest(this, request, body, body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length, true);
    }

    public void onWritten(byte[] payload, boolean isLast) {
        if (active) {
            if (isLast) {
                if (isConnectionClose()) {
                    closeSession(CloseReason.CLOSE_NORMAL);
                } else {
                    // Keep-alive: a new read is submitted and a CloseSessionTask fires 10 000 ms
                    // later unless onRead cancels it when the next request arrives.
                    startReadTask(); //go back to read.
                    timeoutScheduler.schedule(new CloseSessionTask(), 10 * 1000);
                }
            } else {
                // Non-final writes report their byte count; header writes report 0.
                listener.onWritten(this, payload == null ? 0 : payload.length);
            }
        }
    }

    public void stop() {
        // active is cleared before the socket closes, so the exceptions the close causes in
        // pending reads and writes are neither reported nor lead to removal.
        active = false;
        closeSocket();
    }


    public void closeSession(CloseReason reason) {
        logger.debug("closeSession", "Closing Socket for [" + manager.getServerId() + "] [" + sessionId + "], reason : " + reason.getText());
        closeSocket();
        // A normal close is not reported through onClosed; the other reasons are.
        if (reason != CloseReason.CLOSE_NORMAL) {
            listener.onClosed(this);
        }
        removeFromManager();
    }

    public final void removeFromManager() {
        // After stop the server is not told to remove the session.
        if (active) {
            manager.removeClient(this);
        }
    }

    /**
     * Encodes the first iIndex bytes of data as HTTP chunks of at most 512 KiB, each a hex size
     * line, the bytes and CRLF, and appends the zero-size terminator when isLast. Example: 600 000
     * bytes give a chunk sized 80000 (524 288 bytes) then one sized 127c0 (75 712 bytes); iIndex 0
     * writes no data chunk, so an empty last write sends only the terminator.
     */
    public byte[] formChunkedData(byte[] data, boolean isLast, int iIndex)
            throws IOException {
        logger.verbose("formChunkedData", "enter");

        int iChunkSize = 512 * 1024;//default size
        int iPrevIndex = 0;
        ByteArrayOutputStream chunkedStream = new ByteArrayOutputStream();
        while (iIndex > iPrevIndex) {
            if (iIndex >= iPrevIndex + iChunkSize) {
                chunkedStream.write(Integer.toHexString(iChunkSize).getBytes(StandardCharsets.UTF_8));
                chunkedStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
                chunkedStream.write(data, iPrevIndex, iChunkSize);
                chunkedStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
                iPrevIndex += iChunkSize;
            } else {
                chunkedStream.write(Integer.toHexString(iIndex - iPrevIndex).getBytes(StandardCharsets.UTF_8));
                chunkedStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
                chunkedStream.write(data, iPrevIndex, (iIndex - iPrevIndex));
                chunkedStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
                break;
            }
        }
        if (isLast) {
            chunkedStream.write("0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }
        logger.verbose("formChunkedData", "exit");
        return chunkedStream.toByteArray();
    }


    public String getRemoteAddress() {
        return remoteAddress;
    }

    public StreamingTCPServer getManager() {
        return manager;
    }

    public int getSessionId() {
        return sessionId;
    }


    public enum CloseReason {
        CLOSE_NORMAL("CLOSE_NORMAL"),
        CLOSE_FILE_SEEK_EXCEPTION("CLOSE_FILE_SEEK_EXCEPTION"),
        CLOSE_EXCEPTION("CLOSE_EXCEPTION");

        public final String text;

        CloseReason(String text) {
            this.text = text;
        }

        public static CloseReason[] getAll() {
            return new CloseReason[]
                    {CLOSE_NORMAL, CLOSE_FILE_SEEK_EXCEPTION, CLOSE_EXCEPTION};
        }

        public String getText() {
            return text;
        }
    }

    public class CloseSessionTask extends NamedTimerTask {

        @Override
        public void run() {
            getLogger().debug("CloseSessionTask", "closing inactive session [" + getManagerOf(StreamingSession.this).getServerId() + "][" + getSessionIdOf(StreamingSession.this) + "] after timeout");
            // The keep-alive read is still waiting on the socket, so its future is cancelled with
            // interruption before the session is removed and closed.
            getReadFuture(StreamingSession.this).cancel(true);
            removeFromManager();
            closeSession(CloseReason.CLOSE_NORMAL);
        }
    }

    public void startReadTask() {
        // Each call replaces readFuture, so CloseSessionTask cancels only the latest read.
        readFuture = readExecutor.submit(StreamingSession.this::readRequest);
    }

    /**
     * Always returns AS_SUCCESS, because the write runs later on the write executor and any
     * failure goes through writePayload's failure path.
     */
    public ErrorCode registerWrite(HTTPMessage message, boolean last_packet) {
        setTransferEncoding(message);
        logger.info("registerWrite", "async_write 1 [" + manager.getServerId() + "] [" + sessionId + "]");
        writeAsync(message, last_packet);
        return ErrorCode.AS_SUCCESS;
    }

    public void registerWriteBytes(byte[] data, boolean last_packet) {
        int length = data == null ? 0 : data.length;
        // An empty non-final piece is acknowledged at once without touching the socket; an empty
        // final piece still goes through, so the close or keep-alive step runs.
        if (length == 0 && !last_packet) {
            listener.onWritten(this, 0);
            return;
        }
        if (this.chunked) {
            try {
                data = formChunkedData(data, last_packet, length);
            } catch (IOException ex) {
                logger.errorWithThrowable("registerWrite", "registerWrite chunked data [" + manager.getServerId() + "] [" + sessionId + "]", ex);
            }
        }
        writeBytesAsync(data, last_packet);
    }

    /**
     * Sends a status line with headers only as a final write, so afterwards the session closes or
     * waits for the next request like after any other reply.
     */
    public void writeErrorCode(int code) {
        HTTPMessage httpMessage = new HTTPMessage();
        httpMessage.setStatusCode(code);
        httpMessage.setVersion(HttpVersion.HTTP_1_1);
        if (registerWrite(httpMessage, true) != ErrorCode.AS_SUCCESS) {
            logger.info("registerWriteWithErrorCode", "Register write failed");
        }
    }

}
