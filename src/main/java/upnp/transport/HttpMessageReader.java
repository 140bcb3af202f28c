package upnp.transport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import app.support.Logger;

/**
 * Reads an HTTP message (start line, headers and body) from a stream.
 */
public class HttpMessageReader {

    private static final Logger log = Logger.create("PacketReader", "UPNP");

    /** The start line. */
    public String startLine;

    public LinkedHashMap headers;

    /** The bytes read. */
    public long bytesRead;

    /** The buffer body. */
    public boolean bufferBody = true;

    /** The buffer size. */
    public int bufferSize = 8192;

    public long getBytesRead() {
        return bytesRead;
    }

    public HttpMessage read(InputStream inputStream) throws IOException {
        log.verbose("read", "start");

        DataInputStream pi = new DataInputStream(inputStream);
        this.readHeaders(pi);
        Objects.requireNonNull(this.headers);
        HttpMessage response = this.readMessage(pi, headers, startLine);
        log.verbose("read", "end");
        return response;
    }

    /**
     * Read body.
     *
     * @param input the p input stream
     * @param contentlength the contentlength
     * @param chunked whether the body uses chunked transfer encoding
     * @return the body, or null if there is none or it is not buffered
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public byte[] readBody(DataInputStream input, Long contentlength, boolean chunked)
            throws IOException {
        byte[] ret = null;
        int count = 1;
        if (chunked || contentlength != 0) {
            ByteArrayOutputStream outputStream = null;
            if (bufferBody) {
                outputStream = new ByteArrayOutputStream();
            }

            long bodyBytes = 0;

            if ((contentlength > 0) && (contentlength < bufferSize)) {
                bufferSize = Math.toIntExact(contentlength);
            }
            byte[] b = new byte[bufferSize];

            InputStream netInputStream = input;
            boolean fin;
            if (chunked) {
                netInputStream = new ChunkedInputStream(input);
            }

            do {
                int toRead = b.length;
                if (!chunked && contentlength > 0) {
                    toRead = (int) Math.min(b.length, contentlength - bodyBytes);
                }
                count = netInputStream.read(b, 0, toRead);

                if (count < 0) {
                    break;
                }

                bodyBytes += count;
                bytesRead += count;

                fin = !chunked && bodyBytes >= contentlength;

                if (outputStream != null) {
                    outputStream.write(b, 0, count);
                } else {
                    onBodyChunk(Arrays.copyOfRange(b, 0, count), fin, contentlength);
                }
            } while (chunked || !fin);

            if (count == 0 || (chunked && outputStream == null)) {
                onBodyChunk(null, true, contentlength);
            }

            if (!chunked && bodyBytes != contentlength) {
                log.errorAndStore("readBody", "Content length is different than read bytes.");
            }

            if (outputStream != null) {
                ret = outputStream.toByteArray();
            }
        }
        return ret;
    }

    /** Called with each piece of the body when the body is not buffered. */
    public void onBodyChunk(byte[] chunk, boolean fin, Long contentLength) {}

    /**
     * Read httppacket.
     *
     * @param pi the p input stream
     * @param header the header
     * @param startLine the start line
     * @return the packet
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public HttpMessage readMessage(DataInputStream pi, Map header, String startLine)
            throws IOException {

        String transEncoding = (String) header.get("TRANSFER-ENCODING");
        Boolean isChunked = false;
        Long cntLen = 0L;
        if ((transEncoding != null) && transEncoding.toLowerCase().equals("chunked")) {
            isChunked = true;
        } else {
            String tmpLen = (String) header.get("CONTENT-LENGTH");
            if (tmpLen != null) {
                try {
                    cntLen = Long.parseLong(tmpLen);
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid content length: " + tmpLen, e);
                }
            }
        }
        byte[] b = readBody(pi, cntLen, isChunked);

        return new HttpMessage(startLine, header, b);
    }

    /**
     * Read header.
     *
     * @param inpStream the inp stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void readHeaders(DataInputStream inpStream) throws IOException {
        this.headers = new LinkedHashMap();

        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        startLine = null;
        byte tmpByte = ' ';
        String line;
        byte[] lineBytes;
        while (true) {
            temp.reset();
            do {
                tmpByte = inpStream.readByte();
                ++this.bytesRead;
                if (tmpByte != '\n') {
                    temp.write(tmpByte);
                }
            } while (tmpByte != '\n');

            lineBytes = temp.toByteArray();
            if (lineBytes.length == 0 || lineBytes[temp.size() - 1] != '\r') {
                line = new String(lineBytes, StandardCharsets.US_ASCII);
            } else {
                line = new String(lineBytes, 0, lineBytes.length - 1, StandardCharsets.US_ASCII);
            }

            if (startLine == null) {
                startLine = line;
                continue;
            }

            if (line.isEmpty()) {
                onHeadersRead(startLine, headers);
                return;
            }

            int markerIndex = line.indexOf(":");
            if (markerIndex < 0) {
                if (headers.isEmpty()) {
                    log.errorAndStore(
                            "read",
                            "FATAL ERROR. "
                                    + "Parsing of header has failed."
                                    + " Looks like the second "
                                    + "line of header is improper.");
                    return;
                }
                Iterator it = headers.entrySet().iterator();
                Map.Entry pairs = (Map.Entry) it.next();
                while (it.hasNext()) {
                    pairs = (Map.Entry) it.next();
                }
                headers.put(
                        (String) pairs.getKey(), ((String) pairs.getValue()) + line.trim());

                continue;
            }

            headers.put(
                    line.substring(0, markerIndex).trim().toUpperCase(),
                    line.substring(markerIndex + 1).trim());
        }
    }

    /** Called once the start line and all headers have been read. */
    public void onHeadersRead(String startLine, Map headers) {}
}
