/*
 * Represents one HTTP request or response as parsed start-line parts, headers and a body, and
 * serializes it back to wire text. Parsing runs readHeader, then setStartLine, which picks the
 * status-line or request-line parser, each ending in parseVersion, then parseHeaders, which feeds
 * every header through setHeader. setHeader sends names HTTPHeaderKey recognises into the
 * enum-keyed knownHeaders map and all others, upper-cased, into otherHeaders, so lookups through
 * getHeader ignore case. Whether the message counts as a request or a response is derived solely
 * from httpMethod being set, and toString builds its start line and header set from that.
 */
package http.message;

import static http.message.HTTPHeaderKey.*;

import allshare.error.ErrorCode;
import app.support.HttpStatus;
import app.support.Logger;
import com.samsung.android.upnp.common.ErrorException;
import http.protocol.HttpMethod;
import http.protocol.HttpVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPMessage {
    public static final Logger logger = Logger.create2("HTTPMessage", "UPNP");
    /**
     * Only one digit each is accepted for major and minor version, so "HTTP/1.1" gives groups "1"
     * and "1" while "HTTP/10.0" does not match.
     */
    public static final Pattern versionPattern = Pattern.compile("HTTP/(\\d)\\.(\\d).*");
    /**
     * For "HTTP/1.1 200 OK" group 1 is "HTTP/1.1" and group 2 is "200"; group 1 must then also
     * satisfy versionPattern.
     */
    public static final Pattern statusLinePattern = Pattern.compile("(\\w*/\\d+\\.\\d+)\\s(\\d+).*");
    /**
     * Greedy groups: "GET /desc.xml HTTP/1.1" gives method "GET", target "/desc.xml" and version
     * "HTTP/1.1"; for "M-SEARCH * HTTP/1.1" the optional asterisk is consumed and the target group
     * is empty.
     */
    public static final Pattern requestLinePattern = Pattern.compile("(.*) \\*?(.*) (.*\\d.\\d.*)");
    public String body = "";
    /**
     * Seeded with Accept-Language en-us by the constructor; parseHeaderMap replaces the map with
     * an empty one, dropping that default.
     */
    public EnumMap<HTTPHeaderKey, String> knownHeaders = new EnumMap(HTTPHeaderKey.class);
    public HttpMethod httpMethod = null;
    public String uri = "";
    public int statusCode = 0;
    public int port = 0;
    public String path = "";
    /**
     * Headers HTTPHeaderKey does not recognise, keyed by upper-cased name in insertion order,
     * which toString keeps when writing them.
     */
    public Map<String, String> otherHeaders = new LinkedHashMap();
    public HttpVersion version = HttpVersion.HTTP_1_0;
    public String resourcePath = "";
    public String startLine = "";

    public HTTPMessage() {
        this.knownHeaders.put(ACCEPT_LANGUAGE, "en-us");
    }

    public void setVersion(HttpVersion version) {
        this.version = version;
    }

    /**
     * Any IllegalArgumentException from the conversion, which includes NumberFormatException, is
     * wrapped; a string not matching versionPattern throws the mismatch error instead.
     */
    public final void parseVersion(String versionString) throws ErrorException {
        Matcher m = versionPattern.matcher(versionString);
        if (m.matches()) {
            String majorVersion = m.group(1);
            String minorVersion = m.group(2);
            try {
                this.version = HttpVersion.fromVersion(Integer.parseInt(majorVersion), Integer.parseInt(minorVersion));
                return;
            } catch (IllegalArgumentException e) {
                throw new ErrorException(ErrorCode.AS_FAILURE, "parseAndSetVersion", "Can't convert major or minor HTTP version to an int [majorVersion=" + majorVersion + ", minorVersion=" + minorVersion + "]", e);
            }
        }
        throw new ErrorException(ErrorCode.AS_FAILURE, "parseAndSetVersion", "HTTP version pattern mismatch [line=" + versionString + "]");
    }

    /**
     * Sets version and statusCode; a digit run too large for an int makes parseInt throw and is
     * reported as an invalid status code.
     */
    public void parseStatusLine(String line) throws ErrorException {
        Matcher m = statusLinePattern.matcher(line);
        if (m.matches()) {
            parseVersion(m.group(1));
            String statusAsString = m.group(2);
            try {
                this.statusCode = Integer.parseInt(statusAsString);
                return;
            } catch (NumberFormatException e) {
                throw new ErrorException(ErrorCode.AS_FAILURE, "parseAndSetHTTPStatusLine", "Invalid status code [=" + statusAsString + "]", e);
            }
        }
        throw new ErrorException(ErrorCode.AS_FAILURE, "parseAndSetHTTPStatusLine", "Http status string pattern mismatch [line=" + line + "]");
    }

    /**
     * Sets httpMethod, uri and version; an asterisk target leaves uri empty, so getUri later
     * returns null.
     */
    public void parseRequestLine(String requestLine) throws ErrorException {
        Matcher matcher = requestLinePattern.matcher(requestLine);
        if (matcher.matches()) {
            this.httpMethod = HttpMethod.fromName(matcher.group(1));
            this.uri = matcher.group(2);
            parseVersion(matcher.group(3));
            return;
        }
        throw new ErrorException(ErrorCode.AS_FAILURE, "parseAndSetHTTPRequestLine", "HTTP request pattern mismatch [line=" + requestLine + "]");
    }

    public void parseHeaderMap(Map<String, List<String>> headerFields) throws ErrorException {
        // The existing known headers, including the default Accept-Language, are discarded, while
        // otherHeaders is kept and only added to.
        this.knownHeaders = new EnumMap(HTTPHeaderKey.class);
        // A non-null map must hold an entry under the null key with at least one value, since that
        // entry is read before any header is stored.
        if (headerFields != null) {
            // the status line is stored under the null key
            parseStatusLine(headerFields.get(null).get(0));
            for (Entry<String, List<String>> header : headerFields.entrySet()) {
                if (header.getKey() != null) {
                    String k = header.getKey();
                    // Multiple values for one name are joined with no separator, so ["a", "b"]
                    // becomes "ab".
                    StringBuilder buffer = new StringBuilder();
                    for (String p : header.getValue()) {
                        buffer.append(p);
                    }
                    setHeader(k, buffer.toString());
                }
            }
        }
    }

    /**
     * Reads the first line as the start line, then the header block; a null reader, an I/O error
     * or a stream with no lines each become an ErrorException.
     */
    public void readHeader(BufferedReader inputReader) throws ErrorException {
        String line;
        if (inputReader == null) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "readHTTPHeader", "reader=null");
        }
        try {
            line = inputReader.readLine();
        } catch (IOException e) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "readHTTPHeader", "Parsing failed", e);
        }
        if (line == null) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "readHTTPHeader", "No content");
        }
        setStartLine(line);
        parseHeaders(inputReader);
    }

    /**
     * Consumes lines up to the first empty line or end of stream, leaving any body unread in the
     * reader. A header is stored only once the next header line or the end is seen, so
     * newHeaderName and headerValue carry it between iterations.
     */
    public void parseHeaders(BufferedReader reader) throws ErrorException {
        StringBuilder headerValue = new StringBuilder();
        String newHeaderName = null;
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null || line.isEmpty()) {
                    if (newHeaderName != null) {
                        setHeader(newHeaderName, headerValue.toString());
                    } else {
                        logger.info("parseRemainingHeaders", "Parsed nothing");
                    }
                    return;
                } else {
                    // a line without a colon continues the previous header's value
                    String valuePart = line;
                    // Splitting at the first colon keeps later colons in the value, so "HOST:
                    // box:8080" gives name "HOST" and value "box:8080".
                    int idx = line.indexOf(":");
                    if (idx >= 0) {
                        if (newHeaderName != null) {
                            // The previous header is flushed before a new name starts, and
                            // clearing the buffer keeps its text out of the next value.
                            setHeader(newHeaderName, headerValue.toString());
                            headerValue.setLength(0);
                        }
                        newHeaderName = line.substring(0, idx).trim();
                        valuePart = line.substring(idx + 1);
                    } else if (newHeaderName == null) {
                        throw new ErrorException(ErrorCode.AS_FAILURE, "parseRemainingHeaders", "Read data, but no header preceding it [line=" + line + "]");
                    }
                    // Each piece is trimmed and appended with no separator, so "ST: a" followed by
                    // "  b" stores "ab"; a repeated name overwrites the earlier value in
                    // setHeader.
                    headerValue.append(valuePart.trim());
                }
            }
        } catch (IOException e) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "parseRemainingHeaders", "Parsing failed", e);
        }
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public void clearOtherHeaders() {
        this.otherHeaders.clear();
    }

    /**
     * OTHER cannot be stored in knownHeaders; it is logged and dropped, so unknown names must go
     * through setHeader.
     */
    public void putHeader(HTTPHeaderKey headerKey, String value) {
        if (headerKey == OTHER) {
            logger.errorAndStore("setHeaderValue", "Invalid input [headerKey=" + headerKey + ", value=" + value + "]");
        } else {
            this.knownHeaders.put(headerKey, value);
        }
    }

    /**
     * Returns null both for OTHER and for a known key that was never set.
     */
    public String getKnownHeader(HTTPHeaderKey headerKey) {
        if (headerKey == OTHER) {
            logger.errorAndStore("getHeaderValue(HTTPHeaderKey)", "Invalid input [headerKey=" + HTTPHeaderKey.OTHER + "]");
            return null;
        }
        return this.knownHeaders.get(headerKey);
    }

    /**
     * Returns a copy, so changes to it do not reach this message.
     */
    public EnumMap<HTTPHeaderKey, String> getKnownHeaders() {
        return new EnumMap(this.knownHeaders);
    }

    /**
     * Lookup ignores case either way: known names through HTTPHeaderKey.fromName, other names
     * because setHeader stored them upper-cased, so "x-foo" is read from key "X-FOO".
     */
    public String getHeader(String name) {
        String str;
        HTTPHeaderKey key = HTTPHeaderKey.fromName(name);
        if (key == OTHER) {
            str = this.otherHeaders.get(name.toUpperCase());
        } else {
            str = this.knownHeaders.get(key);
        }
        return str;
    }

    /**
     * An empty name is logged and ignored; a repeated name, in any case, replaces the earlier
     * value.
     */
    public void setHeader(String name, String value) {
        if (name.isEmpty()) {
            logger.errorAndStore("setHeaderValue", "Invalid input [name=" + name + ", value=" + value + "]");
            return;
        }
        HTTPHeaderKey key = HTTPHeaderKey.fromName(name);
        if (key == OTHER) {
            this.otherHeaders.put(name.toUpperCase(), value);
        } else {
            putHeader(key, value);
        }
    }

    /**
     * Entries are applied in the map's iteration order, so among names differing only in case the
     * last one wins.
     */
    public void setHeaders(Map<String, String> headers) {
        for (Entry<String, String> entry : headers.entrySet()) {
            setHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns a copy in insertion order.
     */
    public Map<String, String> getOtherHeaders() {
        return new LinkedHashMap(this.otherHeaders);
    }

    /**
     * False for OTHER, which is never stored in knownHeaders.
     */
    public boolean hasHeader(HTTPHeaderKey key) {
        return key != OTHER && this.knownHeaders.containsKey(key);
    }

    public HttpVersion getVersion() {
        return this.version;
    }

    /**
     * Strips at most one leading slash: "/a/b" becomes "a/b" and "//x" becomes "/x".
     */
    public void setPath(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        this.path = path;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAcceptRanges(String value) {
        putHeader(ACCEPT_RANGES, value);
    }

    public void setAccept(String mimeType) {
        putHeader(ACCEPT, mimeType);
    }

    public void setConnection(String value) {
        putHeader(CONNECTION, value);
    }

    public void setContentLanguage(String value) {
        putHeader(CONTENT_LANGUAGE, value);
    }

    public void setTransferEncoding(String value) {
        putHeader(TRANSFER_ENCODING, value);
    }

    /**
     * Stored as a decimal string; toString checks it again before writing it.
     */
    public void setContentLength(long value) {
        putHeader(CONTENT_LENGTH, String.valueOf(value));
    }

    public void setContentType(String value) {
        putHeader(CONTENT_TYPE, value);
    }

    public void setDate(String value) {
        putHeader(DATE, value);
    }

    public void setExpect(String value) {
        putHeader(EXPECT, value);
    }

    public void setFrom(String value) {
        putHeader(FROM, value);
    }

    public void setUserAgent(String uaPfx) {
        putHeader(USER_AGENT, uaPfx);
    }

    public void setHttpMethod(HttpMethod method) {
        this.httpMethod = method;
    }

    /**
     * Same single-slash stripping as setPath.
     */
    public void setResourcePath(String aResourcePath) {
        if (aResourcePath.startsWith("/")) {
            aResourcePath = aResourcePath.substring(1);
        }
        this.resourcePath = aResourcePath;
    }

    public void setLastModified(String value) {
        putHeader(LAST_MODIFIED, value);
    }

    public void setServer(String value) {
        putHeader(SERVER, value);
    }

    /**
     * Writes nothing when the key is absent or its value is empty; the name written is the
     * constant's upper-case wire name, as in "CONTENT-TYPE: text/xml".
     */
    public final void appendKnownHeader(StringBuilder buffer, HTTPHeaderKey key) {
        String value = this.knownHeaders.get(key);
        if (value != null && !value.isEmpty()) {
            appendHeader(buffer, key.getName(), value);
        }
    }

    /**
     * Emits one "NAME: value" line ended by CRLF, skipping a null or empty name or an empty value.
     */
    public final void appendHeader(StringBuilder buf, String name, String value) {
        if (name != null && !name.isEmpty() && !value.isEmpty()) {
            buf.append(name);
            buf.append(": ");
            buf.append(value);
            buf.append("\r\n");
        }
    }

    public String getHost() {
        return getKnownHeader(HOST);
    }

    public void setUri(String uriStr) {
        this.uri = uriStr;
    }

    public void setStatusCode(int value) {
        this.statusCode = value;
    }

    /**
     * A message is a request exactly when httpMethod is set; everything else, including a freshly
     * built message, is a response.
     */
    public HTTPMessageType getMessageType() {
        return this.httpMethod != null ? HTTPMessageType.REQUEST : HTTPMessageType.RESPONSE;
    }

    public String getResourcePath() {
        return this.resourcePath;
    }

    public String getConnection() {
        return getKnownHeader(CONNECTION);
    }

    public String getContentLength() {
        return getKnownHeader(CONTENT_LENGTH);
    }

    public String getContentType() {
        return getKnownHeader(CONTENT_TYPE);
    }

    public String getDate() {
        return getKnownHeader(DATE);
    }

    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    public String getLocation() {
        return getKnownHeader(LOCATION);
    }

    public String getPath() {
        return this.path;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * The line is stored before parsing, so it stays updated even if parsing then throws. Lines
     * starting with "HTTP/" are status lines, and httpMethod is cleared for them so the message
     * reads as a response.
     */
    public void setStartLine(String startLine) throws ErrorException {
        if (startLine == null || startLine.isEmpty()) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "setStartLine", "startLine=" + startLine);
        }
        this.startLine = startLine;
        if (this.startLine.startsWith("HTTP/")) {
            this.httpMethod = null;
            parseStatusLine(this.startLine);
            return;
        }
        parseRequestLine(this.startLine);
    }

    /**
     * Returns null, after logging, when no start line has been set.
     */
    public String getStartLine() {
        String str = this.startLine;
        if (str == null || str.isEmpty()) {
            logger.errorAndStore("getStartLine", "Empty start line");
            return null;
        }
        return this.startLine;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        HTTPMessageType msg_type = getMessageType();
        if (msg_type == HTTPMessageType.REQUEST) {
            buffer.append(this.httpMethod.getName());
            buffer.append(" ");
            buffer.append(this.uri);
            buffer.append(" ");
        }
        buffer.append(this.version.toString());
        if (msg_type == HTTPMessageType.RESPONSE) {
            buffer.append(" ");
            String status_string = HttpStatus.getStatusMessage(this.statusCode);
            if (status_string == null) {
                logger.errorAndStore("toString", "Status string is null. AS_SL_INVALID_PARAM");
                return "";
            }
            buffer.append(this.statusCode);
            buffer.append(" ");
            buffer.append(status_string);
        }
        buffer.append("\r\n");
        // Only the listed known headers are written, in this fixed order; others such as LOCATION,
        // ST or USN are never serialized from knownHeaders.
        if (msg_type == HTTPMessageType.RESPONSE) {
            appendKnownHeader(buffer, ACCEPT_RANGES);
            appendKnownHeader(buffer, CONTENT_LANGUAGE);
            appendKnownHeader(buffer, SERVER);
        } else {
            appendKnownHeader(buffer, ACCEPT);
            appendKnownHeader(buffer, ACCEPT_LANGUAGE);
            appendKnownHeader(buffer, EXPECT);
            appendKnownHeader(buffer, FROM);
            appendKnownHeader(buffer, HOST);
            appendKnownHeader(buffer, USER_AGENT);
        }
        appendKnownHeader(buffer, CONNECTION);
        appendKnownHeader(buffer, LAST_MODIFIED);
        appendKnownHeader(buffer, CONTENT_TYPE);
        appendKnownHeader(buffer, DATE);
        appendKnownHeader(buffer, TRANSFER_ENCODING);
        // Content-Length is written only when it is a non-negative number and the body is not chunked
        String length_string = getKnownHeader(CONTENT_LENGTH);
        boolean valid_length = false;
        if (length_string != null) {
            try {
                // A value such as "-1" or "abc" leaves valid_length false, and the header is
                // omitted.
                valid_length = Long.parseLong(length_string) >= 0;
            } catch (NumberFormatException e) {
            }
        }
        if (valid_length) {
            String t_encoding = getKnownHeader(HTTPHeaderKey.TRANSFER_ENCODING);
            // Chunked encoding, matched ignoring case, suppresses Content-Length even when it is
            // valid.
            if (t_encoding == null || !t_encoding.equalsIgnoreCase("chunked")) {
                appendKnownHeader(buffer, CONTENT_LENGTH);
            }
        }
        // Unknown headers follow in insertion order, under their upper-cased names.
        for (Entry<String, String> entry : this.otherHeaders.entrySet()) {
            appendHeader(buffer, entry.getKey(), entry.getValue());
        }
        buffer.append("\r\n");
        return buffer.toString();
    }

    /**
     * True for codes 200 through 299 inclusive; the default of 0 is not a success.
     */
    public boolean isSuccess() {
        return this.statusCode >= 200 && this.statusCode <= 299;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getTransferEncoding() {
        return getKnownHeader(HTTPHeaderKey.TRANSFER_ENCODING);
    }

    public String getUri() {
        // Returns null, after logging, for an empty uri, which includes an asterisk request
        // target.
        if (this.uri == null || this.uri.isEmpty()) {
            logger.errorAndStore("getURI", "Uri value empty");
            return null;
        }
        return this.uri;
    }
}
