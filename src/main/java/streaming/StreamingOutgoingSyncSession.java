/*
 * Sends one HTTP request at a time through HttpURLConnection and reads the response back for the
 * streaming layer. connect only stores the host and port, picking HTTPS for port 443. write then
 * opens a new connection for each request and copies the message's method and headers onto it, and
 * getResponse and readData read the headers and body from that connection. Ending the session
 * through stop or disconnect closes the connection and, while the session is active, tells
 * StreamingManager, which drops it from its session table.
 */
package streaming;

import android.text.TextUtils;
import android.util.Pair;

import com.samsung.android.upnp.common.ErrorException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import allshare.error.ErrorCode;

import app.support.Logger;

import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;

import upnp.transport.IdentifiedSession;

import http.protocol.HttpMethod;
import http.protocol.HttpVersion;

public class StreamingOutgoingSyncSession implements IdentifiedSession {
    public static final Logger LOG = Logger.create("StreamingOutgoingSyncSession", "UPNP");
    /**
     * Id from StreamingManager.nextSessionId, and the key of this session in the manager's session
     * table.
     */
    public int sessionId;
    public StreamingManager manager;
    public HttpURLConnection connection;
    public int port = 0;
    public String host;
    public boolean secure = false;
    /**
     * Held by write while it replaces connection and sets it up.
     */
    public final Object connectionLock = new Object();
    /**
     * True from construction until stop finishes; while it is true, disconnect reports to the
     * manager.
     */
    public boolean active;

    public StreamingOutgoingSyncSession(final int sessionId, final StreamingManager manager) {
        this.sessionId = sessionId;
        this.manager = manager;
        this.active = true;
    }

    /**
     * Disconnecting before the flag is cleared means this stop still reports to the manager.
     */
    @Override
    public void stop() {
        LOG.info("closeConnection", "closing StreamingOutgoingSyncSession id [" + sessionId + "]");
        disconnect();
        active = false;
    }

    @Override
    public int getId() {
        return sessionId;
    }

    /**
     * Notifies the manager only while active. stop clears the flag after its own
     * disconnect, so later disconnects stay silent.
     */
    public final void notifyManagerClosed() {
        if (active) {
            manager.onSessionFinished(this);
        }
    }

    /**
     * Opens nothing: it records the endpoint that write will use and always returns AS_SUCCESS.
     * Only port 443 selects https, so 8443, for example, still gives http.
     */
    public ErrorCode connect(final String ip, final int port) {
        host = ip;
        this.port = port;
        secure = (port == 443);
        LOG.info("connect", "Socket connected");
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Builds the URL from scheme, host, port and the message's URI. An IOException is logged and
     * null is returned, which write turns into AS_NL_SOCKET_ERROR.
     */
    public HttpURLConnection createConnection(HTTPMessage message) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(secure ? "https" : "http", host, port, message.getUri()).openConnection();
        } catch (IOException e) {
            LOG.errorWithThrowable("createConnection", "IOException", e);
        }
        return connection;
    }

    /**
     * One read of at most 8192 bytes. A shorter read is trimmed, e.g. 100 bytes gives a 100-byte
     * array with false. At end of stream the flag is true and the array is empty.
     */
    public Pair readData() throws ErrorException {
        byte[] responseData = new byte[8192];
        int bytesAvailable = 0;
        try {
            // Reads from the connection that the last write opened.
            bytesAvailable = connection.getInputStream().read(responseData);
            LOG.debug("readData", "read " + bytesAvailable + " of data");
        } catch (IOException ex) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "readData", "readData Exception " + ex);
        }

        // At end of stream the array is empty, so the relay writes and caches no stray bytes.
        if (bytesAvailable != 8192) {
            responseData = Arrays.copyOfRange(responseData, 0, Math.max(bytesAvailable, 0));
        }
        // The flag is true only when read reported end of stream with -1.
        return new Pair<>(responseData, (bytesAvailable == -1));
    }

    /**
     * Parses the response headers into an HTTPMessage. lastFragment is true only for a declared
     * length of 0; an unknown length, which HttpURLConnection reports as -1, does not count as
     * last.
     */
    public TransferResult getResponse() throws ErrorException {
        Map<String, List<String>> headers = connection.getHeaderFields();
        HTTPMessage msg = new HTTPMessage();
        msg.parseHeaderMap(headers);
        boolean lastFragment = connection.getContentLength() == 0;
        return new TransferResult(msg, lastFragment, connection.getURL().toString());
    }

    /**
     * Notifies the manager before closing, and nulls the connection so that repeated calls skip
     * the close.
     */
    public final void disconnect() {
        LOG.verbose("shutDown", "enter");
        notifyManagerClosed();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        LOG.verbose("shutDown", "exit");
    }

    /**
     * Sends message as a new request, closing any earlier connection first because each request
     * gets its own HttpURLConnection. A null method, a method name HttpURLConnection rejects, or a
     * failed connect each give AS_NL_CONNECT_FAILED.
     */
    public void write(final HTTPMessage message) throws ErrorException {
        synchronized (connectionLock) {
            if (connection != null) {
                connection.disconnect();
            }
            connection = createConnection(message);
            if (connection != null) {
                final HttpMethod method = message.getHttpMethod();
                if (method == null) {
                    throw new ErrorException(ErrorCode.AS_NL_CONNECT_FAILED, "write", "Request type is null");
                }

                try {
                    connection.setRequestMethod(method.getName());
                } catch (final ProtocolException protocolException) {
                    throw new ErrorException(ErrorCode.AS_NL_CONNECT_FAILED, "write", "Improper protocol [" + method.name() + "]");
                }

                // No request body is sent; only the response is read.
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.addRequestProperty("Accept-Language", "en-us");

                for (final Map.Entry<HTTPHeaderKey, String> entry : message.getKnownHeaders().entrySet()) {
                    final HTTPHeaderKey key = entry.getKey();

                    // Content-Length is copied only when it parses as a number other than 0; a
                    // value of 0 or one that does not parse is dropped.
                    if (key == HTTPHeaderKey.CONTENT_LENGTH) {
                        String hdrVal = entry.getValue();
                        try {
                            long length = Long.parseLong(hdrVal);
                            if (length != 0) {
                                connection.addRequestProperty(HTTPHeaderKey.CONTENT_LENGTH.getName(), hdrVal);
                            }
                        } catch (final NumberFormatException exp) {
                            // No need for action
                        }
                    } else if (key == HTTPHeaderKey.TRANSFER_ENCODING) {
                        String hdrVal = entry.getValue();
                        // Transfer-Encoding is copied only when the message is not HTTP 1.1 and
                        // the value is not empty.
                        if (HttpVersion.HTTP_1_1 != message.getVersion() &&
                                !TextUtils.isEmpty(hdrVal)) {
                            connection.addRequestProperty("Transfer-Encoding", hdrVal);
                        }
                    } else {
                        String headerValue = entry.getValue();

                        //non-null header value
                        if (headerValue != null) {
                            connection.addRequestProperty(key.getName(), headerValue);
                        }
                    }
                }

                // Headers outside HTTPHeaderKey are copied exactly as they are.
                for (final Map.Entry<String, String> entry : message.getOtherHeaders().entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }

                connection.setAllowUserInteraction(false);

                try {
                    // Sends the request; the response is read later through getResponse and
                    // readData.
                    connection.connect();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    throw new ErrorException(ErrorCode.AS_NL_CONNECT_FAILED, "write", "Connect failed" + ex.toString());
                }
            } else {
                throw new ErrorException(ErrorCode.AS_NL_SOCKET_ERROR, "write", "Socket not connected");
            }
        }
    }
}
