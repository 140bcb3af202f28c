/*
 * Carries the outcome of a transfer: the response header, whether it succeeded and a message, all
 * in public mutable fields.
 */
package streaming;

import http.message.HTTPMessage;

public class TransferResult {
    public String message;
    public HTTPMessage header;
    public boolean success;

    public TransferResult(HTTPMessage header, boolean success, String message) {
        this.header = header;
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public HTTPMessage getHeader() {
        return header;
    }
}
