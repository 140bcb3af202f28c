/*
 * Answers one HTTP GET or HEAD request for a local file. handleRequest validates the request, and
 * sendResponseHeader then parses any Range header, sizes the file, fills the shared ByteRange2
 * with an inclusive offset and limit, and registers the header write. After that, each isReady
 * call sends one payload chunk through sendPayload and readChunk. Each chunk advances range.offset
 * until it passes the limit, and that chunk is flagged last. handleRequest must therefore run
 * first, and every failure path closes the connection or sends an error response.
 */
package app.relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import allshare.error.ErrorCode;
import http.protocol.HttpMethod;
import http.protocol.HttpVersion;
import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;
import streaming.StreamingSession;
import app.support.Logger;
import app.support.PrivacyMasker;

public class MrcpGetSession implements MrcpSession {
    public final StreamingSession connection;
    public final MrcpContentInfo contentInfo;
    public final String host;
    public final int port;
    public final int maxChunkSize;
    public final ByteRange2 range;
    public final String filePath;
    public HTTPMessage request;
    public final static Logger LOG = Logger.create("MrcpGetServerSession", "UPNP");

    public MrcpGetSession(StreamingSession connection, String host, int port, String filePath, MrcpContentInfo contentInfo) {
        this.connection = connection;
        this.contentInfo = contentInfo;
        this.host = host;
        this.port = port;
        // 4194304 is 4 × 1024 × 1024, so each chunk carries at most 4 MiB.
        this.maxChunkSize = 4194304;
        this.range = new ByteRange2();
        this.filePath = filePath;
        this.request = null;
    }

    @Override
    public boolean isReady() {
        // Each call reads and queues exactly one chunk. It returns false when readChunk failed,
        // and in that case the connection has already been closed.
        return this.sendPayload();
    }

    @Override
    public void reset() {
    }

    @Override
    public void clearRequest() {
        this.request = null;
    }

    @Override
    public ErrorCode handleRequest(HTTPMessage req) {
        this.request = req;
        // An invalid request gets a 400 response, the stored request is dropped, and no range
        // state is set.
        if (!UpnpHttpUtils.isRequestValid(this.request)) {
            this.sendErrorResponse(this.connection, 400);
            this.request = null;
            return ErrorCode.AS_MRCP_FAILED_VAILD_HEADER;
        } else {
            return this.sendResponseHeader();
        }
    }

    /**
     * Reads the next chunk of the current range. Returns null after closing the session with a
     * reason on a bad range, a seek or read error, or end of file.
     */
    public final PayloadChunk readChunk() {
        // A negative span means the offset is already past the limit, so there is nothing valid
        // left to send.
        if (this.range.getLimit() - this.range.getOffset() < 0L) {
            LOG.errorAndStore("seekResponseHandling", "Invalid Range values!");
            this.connection.closeSession(StreamingSession.CloseReason.CLOSE_EXCEPTION);
            return null;
        } else {
            PayloadChunk chunk = new PayloadChunk();
            // The limit is inclusive: offset 0 and limit 999 give 1000 bytes. A range of 10 MB is
            // cut to the 4 MiB cap, and the rest goes out on later calls.
            chunk.rangeLength = this.range.getLimit() - this.range.getOffset() + 1L;
            if (chunk.rangeLength > this.maxChunkSize) {
                chunk.rangeLength = this.maxChunkSize;
            }

            InputStream is = null;

            try {
                // Seekable content reuses the stream marked in MrcpContentInfo.openStream, and
                // reset rewinds it to the file start. Other content opens the file afresh for
                // every chunk.
                if (this.contentInfo.isSeekable()) {
                    is = this.contentInfo.getStream();
                    is.reset();
                } else {
                    is = new FileInputStream(this.filePath);
                }

                // Positions the stream by skipping offset bytes from the start of the file.
                is.skip(this.range.getOffset());
            } catch (IOException e) {
                LOG.errorWithThrowable("seekResponseHandling", "File seek error!", e);
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        // ignored
                    }
                }

                this.connection.closeSession(StreamingSession.CloseReason.CLOSE_FILE_SEEK_EXCEPTION);
                return null;
            }

            chunk.data = new byte[(int)chunk.rangeLength];

            try {
                // A single read call may return fewer bytes than asked for. It returns -1 at end
                // of file.
                chunk.bytesRead = is.read(chunk.data, 0, (int)chunk.rangeLength);
            } catch (IOException e) {
                LOG.errorWithThrowable("seekResponseHandling", "Failed to read a file!", e);

                try {
                    is.close();
                } catch (IOException ex) {
                    LOG.errorWithThrowable("seekResponseHandling", "Failed to close file input stream", ex);
                }

                this.connection.closeSession(StreamingSession.CloseReason.CLOSE_FILE_SEEK_EXCEPTION);
                return null;
            }

            try {
                is.close();
            } catch (IOException ioexc) {
                LOG.errorWithThrowable("seekResponseHandling", "Failed to close file input stream", ioexc);
            }

            // -1 means the file ended before the range did.
            if (chunk.bytesRead < 0L) {
                LOG.errorAndStore("seekResponseHandling", "Unexpected end of file!");
                this.connection.closeSession(StreamingSession.CloseReason.CLOSE_FILE_SEEK_EXCEPTION);
                return null;
            }

            // Trims the buffer to the bytes actually read, so only real data is written out.
            if (chunk.bytesRead < chunk.rangeLength) {
                chunk.data = Arrays.copyOf(chunk.data, (int)chunk.bytesRead);
            }

            // The offset moves by the bytes actually read. With limit 999, reading 1000 bytes from
            // offset 0 gives offset 1000, which is greater than 999, so this chunk is the last.
            this.range.setOffset(this.range.getOffset() + chunk.bytesRead);
            if (this.range.getOffset() > this.range.getLimit()) {
                LOG.info("seekResponseHandling", "End of response session " + this.connection);
                chunk.lastChunk = true;
            }

            return chunk;
        }
    }

    /**
     * Sends a bodyless response with Connection: close and Content-Length 0, with the optional
     * headers nulled and the other headers cleared. It passes true as the flag that
     * sendResponseHeader sets only for HEAD requests.
     */
    public final void sendErrorResponse(StreamingSession connection, int statusCode) {
        HTTPMessage errRes = new HTTPMessage();
        errRes.setStatusCode(statusCode);
        errRes.setConnection("close");
        errRes.setVersion(HttpVersion.HTTP_1_1);
        errRes.setAcceptRanges(null);
        errRes.setContentLanguage(null);
        errRes.setContentLength(0L);
        errRes.setContentType(null);
        errRes.setDate(null);
        errRes.setLastModified(null);
        errRes.setTransferEncoding(null);
        errRes.setServer(null);
        errRes.clearOtherHeaders();
        if (connection.registerWrite(errRes, true) != ErrorCode.AS_SUCCESS) {
            LOG.errorAndStore("sendErrorResponse", "Response Sending Failed");
        }

    }

    /**
     * Hands the chunk bytes and the last-chunk flag to the connection. It returns false only when
     * readChunk returned null.
     */
    public final boolean sendPayload() {
        PayloadChunk chunk = this.readChunk();
        if (chunk == null) {
            LOG.errorAndStore("sendPayload", "sendHttpPayload failed");
            return false;
        } else {
            this.connection.registerWriteBytes(chunk.data, chunk.lastChunk);
            return true;
        }
    }

    public final ErrorCode sendResponseHeader() {
        List rangeList = null;
        // Without a Range header, rangeList stays null and the response type comes from that null
        // list.
        String rangeVal = this.request.getKnownHeader(HTTPHeaderKey.RANGE);
        if (rangeVal != null) {
            rangeList = UpnpHttpUtils.getRangeList(rangeVal);
            // A Range header that cannot be parsed gets a 400 response.
            if (rangeList == null) {
                this.sendErrorResponse(this.connection, 400);
                this.request = null;
                return ErrorCode.AS_MRCP_INVALID_RANGE_LIST;
            }
        }

        LOG.info("sendResponseHeader", "OpenFileStream called for [" + PrivacyMasker.obscureFilePathIfNeeded(this.filePath) + "]!");
        long fileSize = (new File(this.filePath)).length();
        // Seekable content is reported as two bytes shorter than the file. For a 1000-byte file, a
        // normal response gets offset 0, limit 997 and Content-Length 998.
        if (this.contentInfo.isSeekable()) {
            LOG.info("sendResponseHeader", "this is rst content " + fileSize);
            fileSize -= 2L;
        }

        this.range.setResponseType(UpnpHttpUtils.getRangeResponseType(rangeList));
        HTTPMessage response = new HTTPMessage();
        response.setAcceptRanges("bytes");
        UpnpHttpUtils.addContentFeaturesHeader(this.contentInfo, this.contentInfo.getType(), response);
        if (!UpnpHttpUtils.addCaptionInfo(this.host, this.port, this.contentInfo, this.request, response)) {
            LOG.debug("sendResponseHeader", "AddCaptionInfoInResponseHeader Failed!");
        }

        response.setContentType(this.contentInfo.getContentType());
        // A normal response covers the whole file with status 200 and echoes the request's HTTP
        // version.
        if (RangeResponseType.NORMAL_RESPONSE == this.range.getResponseType()) {
            this.range.setOffset(0L);
            this.range.setLimit(fileSize - 1L);
            response.setStatusCode(200);
            response.setVersion(this.request.getVersion());
            response.setContentLength(fileSize);
        } else if (RangeResponseType.OVERLAPPED_RANGE_RESPONSE == this.range.getResponseType()) {
            // The helper fills the response headers and the range. When it fails, the client gets
            // 416.
            if (!UpnpHttpUtils.overlappedRangeHandling(rangeList, fileSize, 0L, response, this.range)) {
                LOG.errorAndStore("sendResponseHeader", "OverlappedRangeHandling failed!");
                this.sendErrorResponse(this.connection, 416);
                this.request = null;
                return ErrorCode.AS_MRCP_FAILED_OVERLAPPED_RANGE;
            }
        } else if (RangeResponseType.NON_OVERLAPPED_RANGE_RESPONSE == this.range.getResponseType()) {
            // The return value of this helper is not checked.
            UpnpHttpUtils.nonOverlappedRangeHandling(rangeList, fileSize, response, this.range);
        }

        String transferEncoding = this.request.getTransferEncoding();
        // A chunked response is used only when an HTTP/1.1 request itself carries
        // Transfer-Encoding: chunked. Content-Length is then reset to 0.
        if (this.request.getVersion() == HttpVersion.HTTP_1_1 && transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
            response.setContentLength(0L);
            response.setTransferEncoding("chunked");
            LOG.info("sendResponseHeader", "Setting chunked response");
        }

        LOG.info("sendResponseHeader", "Response status code: " + response.getStatusCode() + " with content-type: " + response.getContentType());
        // Passes true only for HEAD, matching the flag sendErrorResponse uses for a bodyless
        // reply. The request is cleared right after whether or not the write succeeded.
        ErrorCode err = this.connection.registerWrite(response, this.request.getHttpMethod() == HttpMethod.HEAD);
        this.request = null;
        if (err != ErrorCode.AS_SUCCESS) {
            LOG.errorAndStore("sendResponseHeader", "SendHTTPResponse failed for HEAD/GET request!");
        }

        // Returns success even when registering the write failed; that failure is only logged.
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Result of one readChunk call: data holds bytesRead bytes, rangeLength is the size requested
     * (at most 4 MiB), and lastChunk marks the chunk that finishes the range.
     */
    public static class PayloadChunk {
        public byte[] data;
        public long rangeLength;
        public long bytesRead;
        public boolean lastChunk;

        public PayloadChunk() {
            this.rangeLength = 0L;
            this.bytesRead = 0L;
            this.lastChunk = false;
        }
    }
}
