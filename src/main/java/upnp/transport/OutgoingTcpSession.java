/*
 * Sends one request over a new TCP socket and delivers the reply. connect submits connectInternal
 * to the executor; that task connects and calls handleConnect, which writes the request. A PING
 * request then gets a 204 result at once; otherwise callbackRead reads and parses the reply and
 * passes it to the callback handler. Some failures become synthetic 503 or 500 responses, while
 * others, such as a parse failure, end the session with no response. The socket is final and a
 * closed Socket cannot reconnect, so each session serves a single exchange.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;

import app.support.Logger;

import http.message.HTTPMessage;
import http.message.HTTPParser;

import http.protocol.HttpMethod;

import upnp.listener.ResponseListener;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class OutgoingTcpSession implements IdentifiedSession {
    public static final Logger log = Logger.create2("OutgoingTcpSession", "UPNP");
    public final int sessionId;
    public final String requestData;
    public final ExecutorService executor;
    public final SessionListener listener;
    public final ResponseListener responseListener;
    public final CallbackHandler dispatcher;
    /**
     * Created unconnected by the constructor and closed only by stop.
     */
    public final Socket socket;

    public OutgoingTcpSession(int sessionId, String requestData, ExecutorService executorService, SessionListener sessionListener, ResponseListener responseListener, CallbackHandler callbackHandler) {
        this.sessionId = sessionId;
        this.requestData = requestData;
        this.executor = executorService;
        this.listener = sessionListener;
        this.responseListener = responseListener;
        this.dispatcher = callbackHandler;
        this.socket = new Socket();
        setOptions();
    }

    /**
     * TCP_NODELAY sends the request without Nagle buffering. SO_LINGER with a zero timeout makes
     * close reset the connection and drop unsent data instead of waiting. A failure in either is
     * only logged.
     */
    public final void setOptions() {
        if (this.socket != null) {
            try {
                this.socket.setTcpNoDelay(true);
            } catch (SocketException e) {
                log.errorWithThrowable("setOptions", "[" + sessionId + "] setTcpNoDelay failed!", e);
            }
            try {
                this.socket.setSoLinger(true, 0);
            } catch (SocketException e) {
                log.errorWithThrowable("setOptions", "[" + sessionId + "] setSoLinger failed!", e);
            }
        }
    }

    /**
     * Stamps the parsed reply with the local address as resource path, the remote address as path
     * and the remote port, then hands it to the dispatcher. A parse failure ends the session with
     * no response reaching the listener. A read failure first delivers the synthetic 500 from
     * sendErrorResponse.
     */
    public void callbackRead(InetSocketAddress inetSocketAddress, String localAddress, String remoteAddress, int port) {
        try {
            HttpMessage rawMessage = new HttpMessageReader().read(this.socket.getInputStream());
            try {
                HTTPMessage response = HTTPParser.parse(rawMessage.getStartLine(), rawMessage.getHeaders(), rawMessage.getBody());
                response.setResourcePath(localAddress);
                response.setPath(remoteAddress);
                response.setPort(port);
                if (this.dispatcher != null) {
                    this.dispatcher.invokeResponseHandler(this, this.responseListener, response);
                }
                if (this.listener != null) {
                    this.listener.onSessionFinished(this);
                } else {
                    stop();
                }
            } catch (ErrorException e) {
                log.debug("callbackRead", "[" + this.sessionId + "]PARSER FAILURE for data [" + rawMessage + "] and start line is [" + rawMessage.getStartLine() + "]");
                if (this.listener != null) {
                    this.listener.onSessionFinished(this);
                } else {
                    stop();
                }
            }
        } catch (IOException e) {
            log.logWithDetail("CallbackRead", "[" + this.sessionId + "][Handled] exception " + e, ", address : " + inetSocketAddress.toString());
            sendErrorResponse();
            if (this.listener != null) {
                this.listener.onSessionFinished(this);
            } else {
                stop();
            }
        }
    }

    /**
     * With no request data nothing is written and a 204 is reported. That path and the PING path
     * stop the socket directly rather than telling the session listener. The addresses and port
     * are captured before writing so they can be passed to callbackRead.
     */
    public void handleConnect(InetSocketAddress inetSocketAddress) {
        if (this.requestData == null) {
            respondNoContent();
            return;
        }
        String localAddress = this.socket.getLocalAddress().toString();
        String remoteAddress = this.socket.getRemoteSocketAddress().toString();
        int port = this.socket.getPort();
        try {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(this.socket.getOutputStream());
            bufferedOutputStream.write(this.requestData.getBytes(StandardCharsets.UTF_8), 0, this.requestData.getBytes(StandardCharsets.UTF_8).length);
            bufferedOutputStream.flush();
            // PING requests do not wait for a reply: a 204 is reported as soon as the bytes are
            // flushed.
            if (this.requestData.startsWith(HttpMethod.PING.getValue())) {
                respondNoContent();
            } else {
                callbackRead(inetSocketAddress, localAddress, remoteAddress, port);
            }
        } catch (IOException e) {
            log.warn("handleConnect", "[" + this.sessionId + "][Handled] Exception " + inetSocketAddress.toString() + " " + e);
            if (this.listener != null) {
                this.listener.onSessionFinished(this);
            } else {
                stop();
            }
        }
    }

    public final void logStop(String msg) {
        log.errorAndStore("stop", msg);
    }

    /**
     * Send error response.
     */
    public void sendErrorResponse() {
        // Builds a 500 response whose SOAP fault body carries UPnP error 501, so the response
        // listener still gets a reply when reading fails; without a dispatcher nothing happens.
        if (this.dispatcher == null) {
            return;
        }
        HTTPMessage message = new HTTPMessage();
        message.setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>501</errorCode><errorDescription>Action Failed</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
        message.setContentType("text/xml; charset=\"utf-8\"");
        message.setServer("UPnP/1.1 Example AllShare Server/1.0");
        message.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        this.dispatcher.invokeResponseHandler(this, this.responseListener, message);
        log.errorAndStore("handleError", "Received Response -- Handle to UPnP FAILED");
    }

    /**
     * Reports 204 No Content to the response listener and stops the session.
     */
    public final void respondNoContent() {
        // The response listener is told only if present, but the socket is stopped either way.
        if (this.responseListener != null) {
            HTTPMessage message = new HTTPMessage();
            message.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT);
            this.responseListener.onResponse(message, this);
        }
        stop();
    }

    @Override
    public void stop() {
        // Shuts down input and then output before closing. A failure in the shutdown is logged and
        // the close is still tried, and an already closed socket is left alone.
        if (!this.socket.isClosed()) {
            try {
                this.socket.shutdownInput();
                this.socket.shutdownOutput();
            } catch (IOException e) {
                logStop("[" + this.sessionId + "]TCP Socket shutdown error, possibly shutdown already!");
            }
            try {
                this.socket.close();
            } catch (IOException e) {
                logStop("[" + this.sessionId + "]TCP Socket close error, possibly closed already!");
            }
        }
    }

    @Override
    public int getId() {
        return this.sessionId;
    }

    public final void logError(String msg) {
        log.warn("connect", msg);
    }

    private void connectInternal(String host, int port) {
        // Renames the executor's worker thread for this task. The socket connects only if not
        // already connected, and with no timeout argument it blocks until the connection succeeds
        // or the system gives up.
        Thread.currentThread().setName("OutgoingTcpSession::connect");
        InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
        log.info("connect", "[" + this.sessionId + "]Trying to connect to address : " + inetSocketAddress);
        try {
            if (!this.socket.isConnected()) {
                this.socket.connect(inetSocketAddress);
            }
            handleConnect(inetSocketAddress);
        } catch (ConnectException | NoRouteToHostException e) {
            logError("[" + this.sessionId + "][" + inetSocketAddress + "] " + e);
            e.printStackTrace();
            if (this.responseListener != null) {
                HTTPMessage message = new HTTPMessage();
                message.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
                this.responseListener.onResponse(message, this);
            }
            if (this.listener != null) {
                this.listener.onSessionFinished(this);
            } else {
                stop();
            }
        } catch (IOException e) {
            // Other I/O errors end the session without any response; a closed-socket message only
            // gets a shorter log line.
            if (!e.getMessage().contains("Socket closed") && !e.getMessage().contains("Socket is closed")) {
                logError("[" + this.sessionId + "][Handled] IOException " + inetSocketAddress.toString() + " " + e);
            } else {
                logError("[" + this.sessionId + "][Handled] IOException " + inetSocketAddress.toString() + ", Socket is closed.");
            }
            if (this.listener != null) {
                this.listener.onSessionFinished(this);
            } else {
                stop();
            }
        }
    }

    /**
     * Returns AS_SUCCESS both when the task is queued and when the executor rejects it. A
     * rejection shows only through onSessionFinished or stop, and the result of the connection
     * arrives later through the listeners.
     */
    public ErrorCode connect(String host, int port) {
        log.logWithDetail("connect", "Trying to connect to address", ", " + host + ":" + port);
        try {
            this.executor.submit(() -> connectInternal(host, port));
            return ErrorCode.AS_SUCCESS;
        } catch (RejectedExecutionException e) {
            logError("[" + this.sessionId + "][Handled] Task submitted after executor service shutdown!");
            if (this.listener != null) {
                this.listener.onSessionFinished(this);
            } else {
                stop();
            }
            return ErrorCode.AS_SUCCESS;
        }
    }
}
