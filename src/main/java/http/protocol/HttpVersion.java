/*
 * Supported HTTP versions, all with major version 1, identified by their minor number.
 */
package http.protocol;

/**
 * HTTP protocol versions.
 */
public enum HttpVersion {
    HTTP_1_0(0),
    HTTP_1_1(1);

    public final int minor;

    HttpVersion(int minor) {
        this.minor = minor;
    }

    /**
     * Only major 1 with minor 0 or 1 matches; for example 2.0 or 1.2 throws
     * IllegalArgumentException instead of returning null.
     */
    public static HttpVersion fromVersion(int major, int minor) {
        for (HttpVersion version : values()) {
            if (major == 1 && version.minor == minor) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unsupported HTTP version " + major + "." + minor);
    }

    @Override
    public String toString() {
        // Gives "HTTP/1.0" or "HTTP/1.1", the form HTTP request and status lines use.
        return "HTTP/1." + minor;
    }
}
