/*
 * Kinds of response a request's range can lead to. allTypes returns the four constants in
 * declaration order, in a new array on each call.
 */
package app.relay;

public enum RangeResponseType {
    NORMAL_RESPONSE,
    NORMAL_CHUNKED_RESPONSE,
    OVERLAPPED_RANGE_RESPONSE,
    NON_OVERLAPPED_RANGE_RESPONSE;

    public static RangeResponseType[] allTypes() {
        return new RangeResponseType[]{NORMAL_RESPONSE, NORMAL_CHUNKED_RESPONSE, OVERLAPPED_RANGE_RESPONSE, NON_OVERLAPPED_RANGE_RESPONSE};
    }
}
