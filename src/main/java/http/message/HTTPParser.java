/*
 * Builds HTTPMessage objects either from an already split start line, header map and body bytes,
 * or from a received datagram parsed as text.
 */
package http.message;

import allshare.error.ErrorCode;
import app.support.Logger;
import com.samsung.android.upnp.common.ErrorException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class HTTPParser {
    public static final Logger logger = Logger.create2("HTTPParser", "UPNP");

    public static HTTPMessage parse(String startLine, Map<String, String> headers, byte[] body) throws ErrorException {
        HTTPMessage msg = new HTTPMessage();
        msg.setStartLine(startLine);
        msg.setHeaders(headers);
        long body_size = body != null ? body.length : 0;
        String len_header = msg.getKnownHeader(HTTPHeaderKey.CONTENT_LENGTH);
        // Without a Content-Length header the body length itself is used, so the two sizes agree.
        long content_len = body_size;
        if (len_header != null) {
            try {
                content_len = Long.parseLong(len_header);
            } catch (NumberFormatException e) {
                throw new ErrorException(ErrorCode.AS_FAILURE, "parse", "Invalid content length [=" + len_header + "]", e);
            }
            if (content_len < 0) {
                throw new ErrorException(ErrorCode.AS_FAILURE, "parse", "Invalid content length [=" + len_header + "]");
            }
        }
        if (body_size != content_len) {
            logger.warn("parse", "PACKET SIZE NOT MATCHING WITH HEADER [body_size=" + body_size + ", content_length=" + content_len + "]");
        }
        // The body is kept only when the header promises no more bytes than arrived: with 10 bytes
        // and Content-Length 4 the first 4 are decoded as UTF-8, while with Content-Length 12 the
        // body stays empty.
        if (!(body == null || content_len > body_size)) {
            msg.setBody(new String(body, 0, (int) content_len, StandardCharsets.UTF_8));
        }
        return msg;
    }

    public static HTTPMessage parsePacket(DatagramPacket packet) throws ErrorException {
        if (packet != null) {
            HTTPMessage msg = new HTTPMessage();
            String body = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            // Only the packet's offset and length range is decoded, text after the blank line is
            // not stored as the body, and the buffer size is at least 1 because BufferedReader
            // rejects a size of zero.
            msg.readHeader(new BufferedReader(new StringReader(body), Math.max(1, body.length())));
            return msg;
        }
        throw new ErrorException(ErrorCode.AS_FAILURE, "parse", "Invalid params!!!");
    }
}
