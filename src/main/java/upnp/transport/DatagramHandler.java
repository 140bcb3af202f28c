/*
 * Turns one received datagram into an HTTPMessage and passes it to a CallbackHandler; both servers
 * in this package submit one instance per packet to their executor. run() parses the packet,
 * writes the sender address, sender port and local IP onto the message, then calls
 * invokeUdpRequestHandler. A parse ErrorException is only logged at debug level.
 */
package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;

import app.support.Logger;

import http.message.HTTPMessage;
import http.message.HTTPParser;

public class DatagramHandler implements Runnable {
    public static final Logger logger = Logger.create2("UDPDatagramHandler", "UPNP");

    public final DatagramPacket packet;
    public final String localIp;
    public final CallbackHandler listener;


    public DatagramHandler(DatagramPacket packet, String localIp, CallbackHandler listener) {
        this.packet = packet;
        this.localIp = localIp;
        this.listener = listener;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("UDPDatagramHandler");
        try {
            HTTPMessage message = HTTPParser.parsePacket(this.packet);
            message.setPath(this.packet.getAddress().toString());
            message.setPort(this.packet.getPort());
            message.setResourcePath(this.localIp);

            this.listener.invokeUdpRequestHandler(message);
        } catch (ErrorException parseException) {
            String errorMessage;
            if (this.packet == null) {
                errorMessage = "PARSER FAILURE: Couldn't parse first line, Status: " + parseException.getErrorCode() + " and Buffer: null";
            } else {
                // Decodes the whole backing array the caller allocated, so the log shows the full
                // buffer and not just the getLength() bytes received.
                String bufferString = new String(this.packet.getData(), StandardCharsets.UTF_8);
                errorMessage = "PARSER FAILURE: Couldn't parse first line, Status: " + parseException.getErrorCode() + " and Buffer: " + bufferString;
            }

            logger.debug("run", errorMessage);
        }
    }
}
