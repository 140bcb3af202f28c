/*
 * Lifecycle states of a relay client. allStates returns all six constants in declaration order, in
 * a new array on each call.
 */
package app.relay;

public enum RelayClientState {
    RELAY_CLIENT_NOT_STARTED,
    RELAY_CLIENT_CLOSED,
    RELAY_CLIENT_STARTED,
    RELAY_CLIENT_REQ_SENT,
    RELAY_CLIENT_READ_HEADER,
    RELAY_CLIENT_READ_CONTENT;

    public static RelayClientState[] allStates() {
        return new RelayClientState[]{
                RELAY_CLIENT_NOT_STARTED,
                RELAY_CLIENT_CLOSED,
                RELAY_CLIENT_STARTED,
                RELAY_CLIENT_REQ_SENT,
                RELAY_CLIENT_READ_HEADER,
                RELAY_CLIENT_READ_CONTENT
        };
    }
}
