/*
 * Serves HTTP HEAD and GET requests for relayed content by fetching it from a web server through a
 * RelayClient and writing it to a StreamingSession, reusing bytes from the content cache where it
 * can. handleRequest validates the request and probes the source through updateRelaySessionInfo
 * when the content type or length is unknown. It then picks the relay URI, creates the client and
 * sends the response header. For a GET, the header step sets the shared ByteRange2 window, and
 * each isReady call registers one further chunk, taken from the cache or read from the web. Web
 * chunks are written to the cache on the following read. reset closes a running client and
 * clearRequest drops the buffers.
 */
package app.relay;

import android.text.TextUtils;
import android.util.Pair;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;
import app.support.Logger;
import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;
import http.protocol.HttpMethod;
import http.protocol.HttpVersion;
import streaming.StreamingSession;
import streaming.TransferResult;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RelayServerSession implements MrcpSession {

    /**
     * logger
     */
    public static final Logger LOG = Logger.get("RelayServerSession", "UPNP");
    public StreamingSession session;
    public HTTPMessage requestHeaders;
    public RelayClient relayClient;
    /**
     * Latest block read from the content cache; it is trimmed to the range limit before it is
     * registered and dropped after the final cached block.
     */
    public byte[] cacheBuffer;
    /**
     * Latest chunk read from the web; it is still held when the next readContentFromWeb call
     * stores it in the cache.
     */
    public byte[] responseBuffer;
    /**
     * Length of responseBuffer: -1 before any web read, 0 between chunks, and possibly shortened
     * by clampToRange.
     */
    public int bufferLength;
    /**
     * Taken from the relay client's end flag, or forced true by clampToRange when the range limit
     * is reached.
     */
    public boolean lastChunk;
    public String host;
    public long cacheLength = 0;
    /**
     * Set once cached streaming reaches the range limit or the content length; nothing in this
     * class sets it back to false.
     */
    public boolean cacheComplete = false;
    /**
     * Chosen in handleRequest from the content URI or the web URI, and used for every web request
     * of this session.
     */
    public String relayUri;
    public int port;
    public RelayContentInfo contentInfo;
    public ByteRange2 range = new ByteRange2();

    /**
     * Creates instance of RelayServerSession
     */
    public RelayServerSession(StreamingSession session, String host, int port,
            RelayContentInfo contentInfo) {
        // -1 marks that no web chunk has been read yet.
        this.bufferLength = -1;
        this.lastChunk = false;

        this.session = session;
        this.host = host;
        this.port = port;
        this.contentInfo = contentInfo;
        LOG.info("RelayServerSession",
                "Created RelayServerSession server id " + session.getManager().getServerId()
                        + " session id " + session.getSessionId());

    }

    /**
     * Registers the next chunk of payload for writing, from the cache or from the web.
     * Returns false on failure.
     */
    @Override
    public boolean isReady() {
        LOG.info("sendResponse", "Payload Request: " + this.range.getOffset());
        // An unstarted or closed client means no web transfer is in progress, so the cache is
        // tried first. A client reading header or content is mid-transfer and must keep reading
        // from the web.
        if (this.relayClient.getState() == RelayClientState.RELAY_CLIENT_NOT_STARTED
                || this.relayClient.getState() == RelayClientState.RELAY_CLIENT_CLOSED) {
            if (readFromCache()) {
                LOG.info("sendResponse", "Streaming From Cache");
                // Example: offset 100, limit 149 and a 100-byte cache block give 200 > 150, so
                // cacheLength becomes 50 and the buffer is cut to bytes 100..149.
                if (range.getOffset() + cacheLength > range.getLimit() + 1) {
                    cacheLength = range.getLimit() + 1 - range.getOffset();
                    cacheBuffer = Arrays.copyOf(cacheBuffer, (int) cacheLength);
                }
                // Advances past the bytes just taken, so the next call reads the following cache
                // block.
                range.setOffset(range.getOffset() + cacheLength);
                // Reaching the range limit or the content length marks the last cached chunk, and
                // that flag is passed on to registerWriteBytes as the end of data.
                if (range.getOffset() > range.getLimit()
                        || range.getOffset() >= this.contentInfo.getContentLength()) {
                    cacheComplete = true;
                }
                session.registerWriteBytes(cacheBuffer, cacheComplete);
                if (cacheComplete) {
                    cacheBuffer = null;
                }
            } else {
                LOG.info("sendResponse", "Streaming From Web");
                // On a cache miss with an unstarted client, readContentFromWeb starts the web
                // transfer at the current offset. For a closed client it reports the unknown state
                // and fails.
                if (!readContentFromWeb()) {
                    LOG.errorAndStore("sendResponse", "SendHTTPRequest failed!");
                    return false;
                }
                // A failed content read leaves responseBuffer null, and that is reported as a
                // streaming failure instead of registering a write.
                if (responseBuffer != null) {
                    session.registerWriteBytes(responseBuffer, lastChunk);
                    if (lastChunk) {
                        LOG.info("sendResponse", "RelayServerSession, end of response.");
                        responseBuffer = null;
                    }
                } else {
                    LOG.info("sendResponse", "Streaming Failed!");
                    return false;
                }
            }
        } else {
            // The client is already transferring, so each call stores the previous chunk in the
            // cache and reads the next one.
            LOG.info("sendResponse", "Streaming From Web");
            if (!readContentFromWeb()) {
                LOG.errorAndStore("sendResponse", "SendHTTPRequest failed!");
                return false;
            }
            if (responseBuffer != null) {
                session.registerWriteBytes(responseBuffer, lastChunk);
                if (lastChunk) {
                    LOG.info("sendResponse", "RelayServerSession, end of response.");
                    responseBuffer = null;
                }
            } else {
                LOG.info("sendResponse", "Streaming Failed!");
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the relay client if it is running
     */
    @Override
    public void reset() {
        LOG.log("closeSession", "Closing RelayServerSession server id ["
                + session.getManager().getServerId() + "] session id [" + session.getSessionId()
                + "]");

        // Only a started client that is not yet closed is closed; a close failure is logged and
        // not rethrown.
        if (this.relayClient != null
                && this.relayClient.getState() != RelayClientState.RELAY_CLIENT_NOT_STARTED
                && this.relayClient.getState() != RelayClientState.RELAY_CLIENT_CLOSED) {
            try {
                this.relayClient.closeClient();
            } catch (ErrorException e) {
                LOG.debug("closeSession", "FAIL: " + e.getErrorCode());
            }
        }
    }

    /**
     * Releases resources allocated for session
     */
    @Override
    public void clearRequest() {
        LOG.info("terminate", "Destroying RelayServerSession server id "
                + session.getManager().getServerId() + " session id " + session.getSessionId());
        // Drops references only; the relay client is not touched here.
        requestHeaders = null;
        responseBuffer = null;
        cacheBuffer = null;
    }

    /**
     * Success and redirect status codes; in this class only OK is compared against a response.
     */
    public static enum HttpStatus {

        OK(200),
        MULTIPLE_CHOICES(300),
        MOVED_PERMANENTLY(301),
        FOUND(302),
        SEE_OTHER(303),
        NOT_MODIFIED(304),
        USE_PROXY(305),
        SWITCH_PROXY(306),
        TEMPORARY_REDIRECT(307),
        RESUME_INCOMPLETE(308);

        public int code;

        private HttpStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Builds a new array in declaration order on each call.
         */
        public static HttpStatus[] valuesList() {
            return new HttpStatus[] {
                    OK, MULTIPLE_CHOICES, MOVED_PERMANENTLY, FOUND, SEE_OTHER, NOT_MODIFIED,
                    USE_PROXY, SWITCH_PROXY, TEMPORARY_REDIRECT, RESUME_INCOMPLETE
                    };
        }
    }

    /**
     * Invalid requests, empty relay ids, failed probes and missing URIs answer 400 and clear
     * requestHeaders. A null contentInfo or an unresolvable host returns an error code without
     * sending any response.
     */
    @Override
    public ErrorCode handleRequest(HTTPMessage httpRequest) {
        // Check and starts the relay session according to content type
        this.requestHeaders = httpRequest;

        if (!UpnpHttpUtils.isRequestValid(httpRequest)) {
            LOG.errorAndStore("handleHeader", "validateHeader failed!");
            UpnpHttpUtils.sendErrorResponse(this.session, 400);
            this.requestHeaders = null;
            return ErrorCode.AS_MRCP_FAILED_VAILD_HEADER;
        }
        if (contentInfo == null) {
            LOG.errorAndStore("handleHeader",
                    "Content info is null for the server id " + session.getManager().getServerId()
                            + " session id " + session.getSessionId());
            return ErrorCode.AS_MRCP_INVALID_PARAM;
        } else {
            // A missing type or a non-positive length means the content has not been probed, so
            // the source is queried for them before the response header is built.
            if (contentInfo.getContentType() == null || contentInfo.getContentType().isEmpty()
                    || contentInfo.getContentLength() <= 0l) {
                // Getting the relayId information from the URL
                String relativePath = UpnpHttpUtils.getRelativePath(httpRequest.getUri());
                if (relativePath == null || relativePath.isEmpty()) {
                    LOG.errorAndStore("handleHeader", "Extracting relayId failed!");
                    UpnpHttpUtils.sendErrorResponse(this.session, 400);
                    this.requestHeaders = null;
                    return ErrorCode.AS_MRCP_FAILED_EXTRACT_RELAY_ID;
                } else {
                    LOG.info("handleHeader", "Content info not found, invoking updateRelaySessionInfo");
                    try {
                        // getWebUri() is passed as the path to probe, and relativePath as the
                        // relay id. On failure, that id's entry is removed and the request gets
                        // 400.
                        updateRelaySessionInfo(contentInfo.getWebUri(), relativePath, contentInfo
                                .getHeaders());
                    } catch (ErrorException ex) {
                        RelayFacade.removeEntry(relativePath);
                        LOG.debug("handleHeader", "Update relay content info failed!");
                        UpnpHttpUtils.sendErrorResponse(session, 400);
                        this.requestHeaders = null;
                        return ErrorCode.AS_MRCP_UPDATE_RELAY_INFO;
                    }
                }
            }
        }
        // The URI is preferred, with getWebUri() as the fallback. If both are empty, the request
        // gets 400.
        if (!contentInfo.getUri().isEmpty()) {
            relayUri = contentInfo.getUri();
        } else if (!contentInfo.getWebUri().isEmpty()) {
            relayUri = contentInfo.getWebUri();
        } else {
            LOG.errorAndStore("handleHeader", "Not a valid content uri!");
            UpnpHttpUtils.sendErrorResponse(this.session, 400);
            this.requestHeaders = null;
            return ErrorCode.AS_MRCP_INVALID_CONTENT_URI;
        }

        // Host and port for the relay client are taken from the chosen URI.
        HostEndpoint uriInfo = UpnpHttpUtils.getDnsFromWebUri(relayUri);
        if (uriInfo == null) {
            return ErrorCode.AS_MRCP_INVALID_PARAM;
        }
        // A fresh client for this request replaces any probe client, which updateRelaySessionInfo
        // has already terminated and nulled on success. It stays NOT_STARTED until the first
        // readContentFromWeb call.
        this.relayClient = new RelayClient(uriInfo.getHost(), uriInfo.getPort());

        // Only HEAD gets a header-only reply; every other method takes the GET path.
        if (requestHeaders.getHttpMethod() == HttpMethod.HEAD) {
            return sendHeadResponse();
        } else {
            return sendGetResponse();
        }
    }

    /**
     * Builds the probe client for updateRelaySessionInfo from the resolved host and port.
     */
    public RelayClient createRelayClient(HostEndpoint uriInfo) {
        return new RelayClient(uriInfo.getHost(), uriInfo.getPort());
    }

    /**
     * Open-ended range from the current offset; for example, offset 5000 gives "bytes=5000-". The
     * upper bound is enforced locally by clampToRange, not in the request.
     */
    public final String rangeHeader() {
        return "bytes=" + range.getOffset() + "-";
    }

    public final boolean readFromCache() {
        cacheLength = 0;
        // Asks for up to 3 * 16 * 1024 * 1024 = 50,331,648 bytes from the current offset; a null
        // result counts as a cache miss.
        cacheBuffer = contentInfo.getCache().readFromCache(range.getOffset(), 3 * 16 * 1024 * 1024);
        if (cacheBuffer == null) {
            return false;
        }
        cacheLength = cacheBuffer.length;
        return true;
    }

    /**
     * Example: offset 900, limit 999 and a 300-byte chunk give 1200 > 1000, so bufferLength
     * becomes 100, the buffer is cut to 100 bytes and lastChunk is forced true. Math.max keeps the
     * length at 0 if the offset is already past the limit.
     */
    private void clampToRange() {
        if (responseBuffer != null && range.getOffset() + bufferLength > range.getLimit() + 1) {
            bufferLength = (int) Math.max(0, range.getLimit() + 1 - range.getOffset());
            responseBuffer = Arrays.copyOf(responseBuffer, bufferLength);
            lastChunk = true;
        }
    }

    /**
     * Reads the next chunk of content from the web server. Returns false on failure.
     */
    public boolean readContentFromWeb() {
        // Reading the Content info from relay client and start sending response if ready
        if (this.relayClient.getState() == RelayClientState.RELAY_CLIENT_NOT_STARTED) {
            // The first call starts, connects and sends the request, then reads the header and the
            // first chunk. The offset is not advanced here, because that chunk is cached and
            // counted on the next call.
            try {
                this.relayClient.startClient();
            } catch (ErrorException e) {
                LOG.debug("readContentFromWeb", "Failed to start relay client");
                // Send internal server error response.
                UpnpHttpUtils.sendErrorResponse(session, 500);
                requestHeaders = null;
                return false;
            }

            LOG.info("readContentFromWeb", "Relay client started, now calling connect");

            this.relayClient.connectClient();
            try {
                // A non-zero offset, from a client range or from cached bytes already sent, adds
                // an open-ended Range header.
                if (range.getOffset() > 0) {
                    String rangeHeader = rangeHeader();
                    LOG.errorAndStore("readContentFromWeb", "rangeHeader: " + rangeHeader);
                    this.relayClient.sendRequest(this.relayUri, this.contentInfo.getHeaders(), rangeHeader);
                } else {
                    this.relayClient.sendRequest(this.relayUri, this.contentInfo.getHeaders(), null);
                }
            } catch (ErrorException ex) {
                // Failure case
                LOG.debug("readContentFromWeb", "SendHTTPRequest failed!");
                try {
                    this.relayClient.closeClient();
                } catch (ErrorException ex1) {
                }
                // Send internal server error response.
                UpnpHttpUtils.sendErrorResponse(session, 500);
                requestHeaders = null;

                return false;
            }

            // Clears any leftover chunk so the read below always fills responseBuffer afresh.
            if (responseBuffer != null) {
                responseBuffer = null;
            }

            try {
                // On a resumed fetch the status must be 206; otherwise the header is only logged
                // before the body is read.
                HTTPMessage responseHeader = this.relayClient.readHeader().getHeader();

                if (responseHeader != null) {
                    LOG.errorAndStore("readContentFromWeb", "Response Received: Content-type: "
                            + responseHeader.getContentType() + ", content_length: "
                            + responseHeader.getContentLength());
                    if (range.getOffset() > 0 && responseHeader.getStatusCode() != 206) {
                        throw new ErrorException(ErrorCode.AS_FAILURE, "readContentFromWeb",
                                "Partial content not returned!");
                    }
                }
            } catch (ErrorException ex) {
                LOG.debug("readContentFromWeb", "Read Header failed!");
                try {
                    this.relayClient.closeClient();
                } catch (ErrorException ex1) {
                }
                // Send internal server error response.
                UpnpHttpUtils.sendErrorResponse(session, 500);
                requestHeaders = null;
                return false;
            }

            // Reading the content from server
            if (responseBuffer == null) {
                // Read only when there is no data
                try {
                    // A read failure is only logged; responseBuffer stays null, and isReady turns
                    // that into a failure.
                    Pair<byte[], Boolean> contentPayload = relayClient.readContent();
                    responseBuffer = contentPayload.first;
                    bufferLength = responseBuffer.length;
                    lastChunk = contentPayload.second;
                    clampToRange();
                } catch (ErrorException ex) {
                    LOG.debug("readContentFromWeb", "Ignore1? " + ex.getErrorCode());
                }
            }

            return true;
        } else if (this.relayClient.getState() == RelayClientState.RELAY_CLIENT_READ_HEADER
                || this.relayClient.getState() == RelayClientState.RELAY_CLIENT_READ_CONTENT) {
            // Stores the chunk registered by the previous call at its offset, then advances the
            // offset by its length before reading the next chunk.
            contentInfo.getCache().writeToCache(range.getOffset(), responseBuffer);
            range.setOffset(range.getOffset() + bufferLength);
            responseBuffer = null;
            bufferLength = 0;
            try {
                Pair<byte[], Boolean> contentPayload = relayClient.readContent();
                responseBuffer = contentPayload.first;
                bufferLength = responseBuffer.length;
                lastChunk = contentPayload.second;
                clampToRange();
            } catch (ErrorException ex) {
                LOG.debug("readContentFromWeb", "Ignore2? " + ex.getErrorCode());
            }
            return true;
        }

        // Any other client state, closed included, ends streaming with a failure.
        LOG.errorAndStore("readContentFromWeb", "Unknown state ELSE");
        return false;
    }

    /**
     * This function sends given content header to renderer for HEAD_RESQUEST
     */
    public ErrorCode sendHeadResponse() {

        // A content type and a positive length are required; otherwise the reply is 404.
        if (TextUtils.isEmpty(contentInfo.getContentType()) || contentInfo.getContentLength() <= 0) {
            LOG.errorAndStore("sendResponseForHeadRequest", "Invalid Content!");
            UpnpHttpUtils.sendErrorResponse(this.session, 404);
            requestHeaders = null;
            return ErrorCode.AS_MRCP_INVALID_CONTENT;
        } else {
            // Sending head response with Partial Content header information and custom/status code.
            HTTPMessage response = new HTTPMessage();
            // Per DLNA, OP=01 advertises byte-range seeking and CI=0 marks the content as not
            // converted.
            response.setHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");

            // Adding caption info headers
            if (!UpnpHttpUtils.addCaptionInfoWithLogging(host, port, contentInfo,
                    requestHeaders, response)) {
                LOG.errorAndStore("sendResponseForHeadRequest",
                        "AddCaptionInfoInResponseHeader Failed!");
            }
            response.setContentType(contentInfo.getContentType());

            response.setStatusCode(200);
            response.setVersion(requestHeaders.getVersion());

            response.setContentLength(contentInfo.getContentLength());
            String transferEncoding = requestHeaders.getTransferEncoding();

            // A chunked HTTP/1.1 request gets a chunked reply with length 0 in place of the real
            // length.
            if (requestHeaders.getVersion() == HttpVersion.HTTP_1_1 && transferEncoding != null
                    && transferEncoding.equalsIgnoreCase("chunked")) {
                // Hack: for chunked encoding, content length must be set to 0
                response.setContentLength(0);
                response.setTransferEncoding("chunked");
                LOG.errorAndStore("sendResponseForHeadRequest", "Setting chunked response");
            }

            // Response for head request should be complete
            LOG.log("sendResponseForHeadRequest", "Response status code: "
                    + response.getStatusCode() + " with content-type: "
                    + response.getContentType());

            requestHeaders = null;
            ErrorCode error = session.registerWrite(response, true);
            // A failed write is only logged; the method returns AS_SUCCESS either way.
            if (error != ErrorCode.AS_SUCCESS) {
                LOG.errorAndStore("sendResponseForHeadRequest",
                        "SendHTTPResponse failed for HEAD/GET request!");
            }
        }
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * This function sends given content header to renderer for GET_RESQUEST
     */
    public ErrorCode sendGetResponse() {

        if (TextUtils.isEmpty(contentInfo.getContentType()) || contentInfo.getContentLength() <= 0) {
            LOG.errorAndStore("sendResponseHeader", "Invalid Content!");
            UpnpHttpUtils.sendErrorResponse(this.session, 404);
            requestHeaders = null;
            return ErrorCode.AS_MRCP_INVALID_CONTENT;
        } else {
            long totalSize = contentInfo.getContentLength();
            List rangeList = null;
            String rangeString = requestHeaders.getKnownHeader(HTTPHeaderKey.RANGE);

            if (!TextUtils.isEmpty(rangeString)) {
                // Processing the Range List from requestHeader
                rangeList = UpnpHttpUtils.getRangeList(rangeString);
                // Only an unparsable Range header gives 400; an absent header leaves rangeList
                // null.
                if (rangeList == null) {
                    LOG.errorAndStore("sendResponseHeader", "Invalid Range list!");
                    // Send bad request response.
                    UpnpHttpUtils.sendErrorResponse(session, 400);
                    requestHeaders = null;
                    return ErrorCode.AS_MRCP_INVALID_RANGE_LIST;
                }
            }

            // Sending head response with Partial Content header information
            // and custom code
            HTTPMessage response = new HTTPMessage();
            response.setHttpMethod(null);

            // Check to verify the response type like normal response, partial content response,
            // singlerange response or multirange response.
            range.setResponseType(UpnpHttpUtils.getRangeResponseType(rangeList));

            response.setHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");

            // Adding caption info headers
            if (!UpnpHttpUtils.addCaptionInfoWithLogging(host, port, contentInfo,
                    requestHeaders, response)) {
                LOG.errorAndStore("sendResponseHeader", "AddCaptionInfoInResponseHeader Failed!");
            }

            response.setContentType(contentInfo.getContentType());

            // A full response streams bytes 0 to totalSize - 1; for example, 1000 bytes gives
            // offset 0 and limit 999. For range responses, this method does not set offset or
            // limit itself, so the window is whatever the range helpers leave in range.
            if (RangeResponseType.NORMAL_RESPONSE == range.getResponseType()) {
                range.setOffset(0);
                range.setLimit(totalSize - 1);
                response.setStatusCode(200);
                response.setVersion(requestHeaders.getVersion());
                response.setContentLength(totalSize);
            } else if (RangeResponseType.OVERLAPPED_RANGE_RESPONSE == range.getResponseType()) {
                if (!UpnpHttpUtils.overlappedRangeHandling(rangeList, totalSize, 0, response, range)) {
                    UpnpHttpUtils.sendErrorResponse(this.session, 400);
                    requestHeaders = null;
                    LOG.errorAndStore("sendResponseHeader", "OverlappedRangeHandling failed!");
                    return ErrorCode.AS_MRCP_FAILED_OVERLAPPED_RANGE;
                }
            } else if (RangeResponseType.NON_OVERLAPPED_RANGE_RESPONSE == range.getResponseType()) {
                UpnpHttpUtils.nonOverlappedRangeHandling(rangeList, totalSize, response, range);
            }

            if (requestHeaders.getVersion() == HttpVersion.HTTP_1_1
                    && requestHeaders.getTransferEncoding() != null
                    && requestHeaders.getTransferEncoding().equalsIgnoreCase("chunked")) {
                // Hack: for chunked encoding, content length must be set to 0
                response.setContentLength(0);
                response.setTransferEncoding("chunked");
                LOG.errorAndStore("sendResponseHeader", "Setting chunked response");
            }

            // The request's Content-Range is read only for logging.
            String contentRange = requestHeaders.getHeader("Content-Range");
            if (contentRange != null) {
                LOG.debug("sendResponseHeader", "Content-Range: " + contentRange);
            }

            // Response can be either partial or complete based on the contents in the range
            LOG.log("sendResponseHeader", "Response status code: " + response.getStatusCode()
                    + " with content-type: " + response.getContentType());

            requestHeaders = null;

            // Unlike the HEAD path, false is passed here, because body chunks follow through
            // isReady. Write failures are only logged.
            ErrorCode error = session.registerWrite(response, false);
            if (error != ErrorCode.AS_SUCCESS) {
                LOG.errorAndStore("sendResponseHeader",
                        "SendHTTPResponse failed for HEAD/GET request!");
            }
        }

        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Probes the source by resolving the path, then starting and connecting a temporary client. It
     * sends the request and reads the header, then stores the content type and length under
     * relayId before closing the client. Every failure throws ErrorException. Failures from the
     * header read onward release the client first, while start or send failures leave it in
     * relayClient.
     */
    public void updateRelaySessionInfo(String path, String relayId, Map<String, String> headers)
            throws ErrorException {

        HostEndpoint uriInfo = UpnpHttpUtils.getDnsFromWebUri(path);
        if (uriInfo == null) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "updateRelaySessionInfo",
                    "DNS fetching failed!");
        }
        this.relayClient = createRelayClient(uriInfo);
        LOG.info("updateRelaySessionInfo", "Starting relay client");
        try {
            this.relayClient.startClient();
        } catch (ErrorException e) {
            LOG.debug("updateRelaySessionInfo",
                    "StartClient failed! Error " + e.getErrorCode());
            throw e;
        }

        LOG.info("updateRelaySessionInfo", "Relay client started, now trying to connect");

        this.relayClient.connectClient();
        try {
            relayClient.sendRequest(path, headers, "");
        } catch (ErrorException e) {
            LOG.debug("updateRelaySessionInfo",
                    "SendRequest failed!, Error " + e.getErrorCode());
            throw e;
        }

        LOG.info("updateRelaySessionInfo", "SendRequest success");

        TransferResult tResult;
        try {
            tResult = relayClient.readHeader();
        } catch (ErrorException e) {
            releaseProbeClient();
            throw e;
        }
        HTTPMessage responseMessage = tResult.getHeader();

        // The raw message is recorded for relayId before the header is checked, so it is stored
        // even when no header was parsed.
        RelayFacade.updateEntry(relayId, tResult.getMessage());
        if (responseMessage == null) {
            releaseProbeClient();
            throw new ErrorException(ErrorCode.AS_FAILURE, "updateRelaySessionInfo",
                    "Read http header failed!");
        }

        int status = responseMessage.getStatusCode();
        String mimeType = responseMessage.getContentType();
        String contentLengthStr = responseMessage.getContentLength();

        LOG.info("updateRelaySessionInfo",
                "Response received: content-type: " + mimeType + " , content length: "
                        + contentLengthStr + " , status code: " + status);
        // Only a 200 with a content type is accepted; a 302 redirect, for example, fails here.
        if (responseMessage.getContentType() == null
                || responseMessage.getStatusCode() != HttpStatus.OK.getCode()) {
            releaseProbeClient();
            throw new ErrorException(ErrorCode.AS_FAILURE, "updateRelaySessionInfo",
                    "Errorresource not found!");
        }
        // A missing Content-Length records 0. A non-numeric value throws an unchecked
        // NumberFormatException from Long.parseLong, which is not caught here.
        RelayFacade.updateRelaySessionInfo(relayId, responseMessage.getContentType(), (contentLengthStr == null
                ? 0
                : Long.parseLong(contentLengthStr)), null);
        LOG.info("updateRelaySessionInfo", "Closing RelayClient");
        if (this.relayClient != null) {
            this.relayClient.closeClient();
            this.relayClient.terminate();
            this.relayClient = null;
        }
    }

    /**
     * Closes, terminates and nulls the probe client, logging a close failure instead of throwing,
     * so the caller's own exception is the one that propagates.
     */
    private void releaseProbeClient() {
        try {
            this.relayClient.closeClient();
        } catch (ErrorException e) {
            LOG.debug("updateRelaySessionInfo", "CloseClient failed! Error " + e.getErrorCode());
        }
        this.relayClient.terminate();
        this.relayClient = null;
    }
}
