package service;

/** The version the service reports to its clients (ISubscriber.getServiceVersion). */
public final class ServiceInfo {
    private ServiceInfo() {
    }

    /** Static, because it is read while the service object is still being built. */
    public static String getVersion() {
        return "1.0";
    }
}
