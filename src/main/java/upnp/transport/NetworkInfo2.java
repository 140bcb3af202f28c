package upnp.transport;

/**
 * One network interface as the transport knows it: its name, IPv4 or IPv6 address and netmask.
 */
public class NetworkInfo2 {
    public final String interfaceName;
    public final String ipAddress;
    public final String mask;

    public NetworkInfo2(String interfaceName, String ipAddress, String mask) {
        this.interfaceName = interfaceName;
        this.ipAddress = ipAddress;
        this.mask = mask;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * The four octets of a dotted IPv4 mask, or null when there is none (IPv6).
     */
    public int[] getNetmask() {
        if (mask == null) {
            return null;
        }
        String[] parts = mask.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i].trim());
        }
        return octets;
    }

    @Override
    public String toString() {
        return interfaceName + "[" + ipAddress + "/" + mask + "]";
    }
}
