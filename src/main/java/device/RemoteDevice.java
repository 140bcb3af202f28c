package device;

/**
 * A device whose reachability is checked: its address and the result of the check.
 */
public class RemoteDevice {
    public final String ip;
    public final int port;
    public volatile boolean valid;

    public RemoteDevice(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
