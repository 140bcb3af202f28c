package upnp.transport;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * An input stream which reads HTTP encoded chunked datastream and offers the decoded byte data as
 * an InputStream.
 */
public class ChunkedInputStream extends FilterInputStream {
    public byte[] oneByte = new byte[1];
    public int chunkRemaining = 0;
    public Vector trailerNames = null;
    public Vector trailerValues = null;
    private boolean lastChunkRead = false;

    /** Reads a single decoded byte. */
    @Override
    public int read() throws IOException {
        int count = read(oneByte, 0, 1);
        if (count == -1) return -1;
        else return (oneByte[0] & 0xff);
    }

    /** Reads some data */
    @Override
    public int read(byte[] data, int offset, int want) throws IOException {
        if (chunkRemaining == 0) {
            if (lastChunkRead) return -1;
            readChunkSize();
            if (chunkRemaining == 0) {
                lastChunkRead = true;
                return -1;
            }
        }
        int read = Math.min(chunkRemaining, want);
        int count = in.read(data, offset, read);
        if (count != -1) chunkRemaining -= count;
        return count;
    }

    public final void readTrailers() throws IOException {
        trailerNames = new Vector();
        trailerValues = new Vector();

        while (true) {
            String strLine = readLine();

            if (strLine.length() == 0) return;

            // Found an header, add it and continue
            int colonPos = strLine.indexOf(':');

            if (colonPos == -1) {
                continue;
            }

            // Get the header name and value.
            String hdrName = strLine.substring(0, colonPos).toLowerCase();
            String hdrValue = strLine.substring(colonPos + 1).trim();

            // Store the trailer header.
            String fixedName = hdrName.toLowerCase();

            trailerNames.addElement(fixedName);
            trailerValues.addElement(hdrValue);
        }
    }

    public ChunkedInputStream(InputStream in) {
        super(in);
    }

    /** Reads one line and returns it without its line terminator. */
    public String readLine() throws IOException {
        ByteBuilder byteBuilderStream = new ByteBuilder();
        int count = 0;
        byte b;
        do {
            int value = in.read();
            if (value == -1) {
                throw new EOFException("Unexpected end of chunked stream");
            }
            b = (byte) value;
            byteBuilderStream.append(b);
            ++count;
        } while (b != '\n');

        byte[] packet = byteBuilderStream.toByteArray();
        if (packet.length == 0) {
            return "";
        }

        if (count >= 2 && packet[count - 2] == '\r') {
            return new String(packet, 0, count - 2, StandardCharsets.UTF_8);
        }
        return new String(packet, 0, count - 1, StandardCharsets.UTF_8);
    }

    /*
     * Reads the size line of the next chunk. A size of 0 marks the last chunk.
     *
     * @throws IOException
     */
    public final void readChunkSize() throws IOException {
        // Read the chunk size with the first line.
        int chunkSize;
        String strLine = readLine();
        if (strLine.equals("")) {
            strLine = readLine();
        }
        try {
            chunkSize = Integer.parseInt(strLine.trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("malformed chunk (" + strLine + ")");
        }
        chunkRemaining = chunkSize;

        // Read the trailers after the last chunk.
        if (chunkSize == 0) readTrailers();
    }
}
