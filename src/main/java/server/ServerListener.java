package server;

/**
 * Stands where the controlled-device side (app/discovery, app/subscribe, dalteto) cast a value to
 * a type whose code did not survive; the callers' own code around each call is kept as it is.
 * That side is never started (the service runs as a control point only).
 */
public final class ServerListener {
    private ServerListener() {
    }

    public static void check(Object value) {
    }

    public static void release(Object value) {
    }

    public static void checkCast(Object value) {
    }
}
