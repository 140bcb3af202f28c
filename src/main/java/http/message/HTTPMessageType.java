/*
 * Distinguishes requests from responses; getAll returns both in a new array.
 */
package http.message;

public enum HTTPMessageType {
    REQUEST,
    RESPONSE;

    public static HTTPMessageType[] getAll() {
        return new HTTPMessageType[]{REQUEST, RESPONSE};
    }
}
