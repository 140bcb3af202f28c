/*
 * Classifies why a streaming session or its network failed or changed; getAll returns a new array
 * of all ten values in declaration order.
 */
package streaming;

/*

세션(소켓/네트워크) 오류에 대한 분류

 */
public enum SessionError {
    NETWORK_DISABLED,
    SEND_FAILED,
    RECEIVE_FAILED,
    TIMEOUT,
    SOCKET_CLOSED,
    NETWORK_CHANGED,
    BAD_RESPONSE,
    END_OF_FILE,
    INVALID_EXCEPTION,
    NETWORK_ENABLED;

    public static SessionError[] getAll() {
        return new SessionError[]
                {NETWORK_DISABLED, SEND_FAILED, RECEIVE_FAILED, TIMEOUT, SOCKET_CLOSED, NETWORK_CHANGED, BAD_RESPONSE, END_OF_FILE, INVALID_EXCEPTION, NETWORK_ENABLED};
    }
}
