package app.support;

/**
 * Maps numeric HTTP status codes to reason text through the m.h_2 table filled once in the static
 * block.
 */
public final class HttpStatus {
    public static final HttpStatus INSTANCE = new HttpStatus();
    public static final m.h_2 statusMessages;

    /**
     * Only codes registered below have a text. Many codes are absent, such as 418 and 429, and 1xx
     * through 5xx are covered selectively.
     */
    public static final String getStatusMessage(int code) {
        return (String) statusMessages.e(code);
    }

    static {
        // Texts are returned verbatim, so entries such as 103 "Checkpoint", 122 "Request-URI too
        // long" and 308 "Resume Incomplete" reach callers as written here.
        m.h_2 messages = new m.h_2();
        messages.h(100, "Continue");
        messages.h(101, "Switching Protocols");
        messages.h(102, "Processing");
        messages.h(103, "Checkpoint");
        messages.h(122, "Request-URI too long");
        messages.h(200, "OK");
        messages.h(201, "Created");
        messages.h(202, "Accepted");
        messages.h(203, "Non-Authoritative Information");
        messages.h(204, "No Content");
        messages.h(205, "Reset Content");
        messages.h(206, "Partial Content");
        messages.h(207, "Multi-Status");
        messages.h(226, "IM Used");
        messages.h(300, "Multiple Choices");
        messages.h(301, "Moved Permanently");
        messages.h(302, "Found");
        messages.h(303, "See Other");
        messages.h(304, "Not Modified");
        messages.h(305, "Use Proxy");
        messages.h(306, "Switch Proxy");
        messages.h(307, "Temporary Redirect");
        messages.h(308, "Resume Incomplete");
        messages.h(400, "Bad Request");
        messages.h(401, "Unauthorized");
        messages.h(402, "Payment Required");
        messages.h(403, "Forbidden");
        messages.h(404, "Not Found");
        messages.h(405, "Method Not Allowed");
        messages.h(406, "Not Acceptable");
        messages.h(407, "Proxy Authentication Required");
        messages.h(408, "Request Time-out");
        messages.h(409, "Conflict");
        messages.h(410, "Gone");
        messages.h(411, "Length Required");
        messages.h(412, "Precondition Failed");
        messages.h(413, "Request Entity Too Large");
        messages.h(414, "Request URI Too Large");
        messages.h(415, "Unsupported Media Type");
        messages.h(416, "Requested Range Not Satisfiable");
        messages.h(500, "Internal Server Error");
        messages.h(501, "Not Implemented");
        messages.h(502, "Bad Gateway");
        messages.h(503, "Service Unavailable");
        messages.h(504, "Gateway Time-out");
        messages.h(505, "HTTP Version not supported");
        // The field is assigned only after every entry is added.
        statusMessages = messages;
    }
}
