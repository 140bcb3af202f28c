package uri;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Static helpers for the URLs the UPnP stack reads and builds.
 */
public final class UriParser {
    private static final String URI_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    private UriParser() {
    }

    /**
     * Host, port (80 when absent) and path with query of an http URL; valid is false for any
     * other URL.
     */
    public static class ParsedUri {
        public boolean valid;
        public String host;
        public int port = 80;
        public String path = "/";
    }

    public static ParsedUri parse(String url) {
        ParsedUri result = new ParsedUri();
        if (url == null) {
            return result;
        }
        try {
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            if (!"http".equalsIgnoreCase(uri.getScheme()) || host == null) {
                return result;
            }
            result.host = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
            if (uri.getPort() != -1) {
                result.port = uri.getPort();
            }
            String path = uri.getRawPath();
            if (path != null && !path.isEmpty()) {
                result.path = path;
            }
            if (uri.getRawQuery() != null) {
                result.path += "?" + uri.getRawQuery();
            }
            result.valid = true;
        } catch (URISyntaxException e) {
            result.valid = false;
        }
        return result;
    }

    /**
     * An absolute URL stays as it is; a relative one is joined to urlBase, else to the base of
     * the description's location, else to http://ip:port. Null or empty gives null.
     */
    public static String toAbsoluteUrl(String url, String urlBase, String ip, int port, String locationBase) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        if (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)) {
            return url;
        }
        String base;
        if (urlBase != null && !urlBase.trim().isEmpty()) {
            base = urlBase.trim();
        } else if (locationBase != null && !locationBase.isEmpty()) {
            base = locationBase;
        } else {
            base = "http://" + (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + port;
        }
        try {
            return new URI(base.endsWith("/") ? base : base + "/").resolve(escape(url)).toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The "uuid:..." part of a USN, before any "::"; null when the USN has none.
     */
    public static String extractUdn(String usn) {
        if (usn == null || !usn.regionMatches(true, 0, "uuid:", 0, 5)) {
            return null;
        }
        int end = usn.indexOf("::");
        return end == -1 ? usn : usn.substring(0, end);
    }

    /**
     * Percent-decodes the text; a malformed escape is kept as it is.
     */
    public static String decode(String text) {
        if (text == null || text.indexOf('%') == -1) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < text.length()
                        && Character.isLowSurrogate(text.charAt(i + 1)) ? i + 2 : i + 1;
                byte[] encoded = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
                i = end - 1;
                bytes.write(encoded, 0, encoded.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * decode for an event's "val" attribute, which may be absent (null).
     */
    public static String decodeValue(String value) {
        return value == null ? null : decode(value);
    }

    /**
     * Percent-encodes every character that may not stand in a URI, keeping the URI's structure
     * and existing escapes.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            if (b >= 0 && URI_CHARS.indexOf(b) != -1) {
                out.append((char) b);
            } else {
                out.append(String.format("%%%02X", b & 0xFF));
            }
        }
        return out.toString();
    }

    /**
     * Drops empty and "." segments of a path and resolves ".." segments; a leading slash stays.
     */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                segments.pollLast();
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                segments.add(segment);
            }
        }
        String joined = String.join("/", segments);
        return path.startsWith("/") ? "/" + joined : joined;
    }

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) != -1;
    }
}
