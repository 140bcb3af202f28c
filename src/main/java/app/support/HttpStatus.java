/*
 * Codes missing from the table give null from getStatusMessage, so callers must handle a null
 * reason. The table lives in one static field, and no shown code writes to it after the static
 * block.
 */
package app.support;

/**
 * Maps numeric HTTP status codes to reason text through the SparseArray table filled once in the static
 * block.
 */
public final class HttpStatus {
    public static final HttpStatus INSTANCE = new HttpStatus();
    /**
     * SparseArray maps int keys without boxing and finds a code by binary search over its sorted
     * keys.
     */
    public static final android.util.SparseArray<String> statusMessages;

    public static final String getStatusMessage(int code) {
        // SparseArray.get returns null for an absent key. For example 418, 451 and 599 have no
        // entry, and neither does any code above 505.
        return statusMessages.get(code);
    }

    static {
        // The table is filled in a local first and stored in the final field at the end of the
        // block.
        android.util.SparseArray<String> messages = new android.util.SparseArray<>();
        messages.put(100, "Continue");
        messages.put(101, "Switching Protocols");
        messages.put(102, "Processing");
        messages.put(103, "Checkpoint");
        // Reason strings are returned exactly as written here, so a caller that matches on text
        // must use these spellings, such as "Request Time-out" for 408.
        messages.put(122, "Request-URI too long");
        messages.put(200, "OK");
        messages.put(201, "Created");
        messages.put(202, "Accepted");
        messages.put(203, "Non-Authoritative Information");
        messages.put(204, "No Content");
        messages.put(205, "Reset Content");
        messages.put(206, "Partial Content");
        messages.put(207, "Multi-Status");
        messages.put(226, "IM Used");
        messages.put(300, "Multiple Choices");
        messages.put(301, "Moved Permanently");
        messages.put(302, "Found");
        messages.put(303, "See Other");
        messages.put(304, "Not Modified");
        messages.put(305, "Use Proxy");
        messages.put(306, "Switch Proxy");
        messages.put(307, "Temporary Redirect");
        messages.put(308, "Resume Incomplete");
        messages.put(400, "Bad Request");
        messages.put(401, "Unauthorized");
        messages.put(402, "Payment Required");
        messages.put(403, "Forbidden");
        messages.put(404, "Not Found");
        messages.put(405, "Method Not Allowed");
        messages.put(406, "Not Acceptable");
        messages.put(407, "Proxy Authentication Required");
        messages.put(408, "Request Time-out");
        messages.put(409, "Conflict");
        messages.put(410, "Gone");
        messages.put(411, "Length Required");
        messages.put(412, "Precondition Failed");
        messages.put(413, "Request Entity Too Large");
        messages.put(414, "Request URI Too Large");
        messages.put(415, "Unsupported Media Type");
        messages.put(416, "Requested Range Not Satisfiable");
        messages.put(500, "Internal Server Error");
        messages.put(501, "Not Implemented");
        messages.put(502, "Bad Gateway");
        messages.put(503, "Service Unavailable");
        messages.put(504, "Gateway Time-out");
        messages.put(505, "HTTP Version not supported");
        // This single assignment is what fills the static final field; getStatusMessage depends on
        // it having run.
        statusMessages = messages;
    }
}
