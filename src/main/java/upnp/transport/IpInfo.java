/*
 * Immutable record of one configured server: its address, the port asked for, the port actually
 * used, the interface, the protocol and a profile value. Equality and hashing cover all six fields
 * with null-safe comparisons. The copy constructor lets callers take snapshots of entries held in
 * shared lists.
 */
package upnp.transport;

import x1.Protocol;

public class IpInfo {
    /**
     * The requested port. runningPort holds the one that start reported, which for TCP can be
     * higher, such as 8081 when 8080 was busy.
     */
    public final int configuredPort;
    /**
     * "empty" marks the template entries that createServer records before any interface is
     * configured.
     */
    public final String interfaceName;
    /**
     * Can be "INADDR_ANY" or "in6addr_any" in template entries, which ServerManager replays when
     * an interface appears.
     */
    public final String ipAddress;
    public final Protocol protocol;
    /**
     * Holds the connection value passed to ServerManager.createServer.
     */
    public final int profile;
    public final int runningPort;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IpInfo)) {
            return false;
        }
        IpInfo other = (IpInfo) o;
        // Calling other.canEqual(this) keeps equality symmetric when a subclass narrows canEqual:
        // the subclass refuses a plain IpInfo, and the plain IpInfo then refuses it too. The int
        // fields are compared first as the cheapest test.
        if (!other.canEqual(this) || getRunningPort() != other.getRunningPort() || getConfiguredPort() != other.getConfiguredPort() || getProfile() != other.getProfile()) {
            return false;
        }
        String this$ipAddress = getIpAddress();
        String other$ipAddress = other.getIpAddress();
        // Two null addresses count as equal; one null and one non-null do not.
        if (this$ipAddress != null ? !this$ipAddress.equals(other$ipAddress) : other$ipAddress != null) {
            return false;
        }
        Protocol this$protocol = getProtocol();
        Protocol other$protocol = other.getProtocol();
        if (this$protocol != null ? !this$protocol.equals(other$protocol) : other$protocol != null) {
            return false;
        }
        String this$interfaceName = getInterfaceName();
        String other$interfaceName = other.getInterfaceName();
        return this$interfaceName == null ? other$interfaceName == null : this$interfaceName.equals(other$interfaceName);
    }

    public boolean canEqual(Object other) {
        return other instanceof IpInfo;
    }

    @Override
    public int hashCode() {
        // Folds in each field with multiplier 59 and uses 43 for a null field. For running and
        // configured port 8080 and profile 0 this line gives ((8080 + 59) * 59 + 8080) * 59 =
        // 28808579, and later steps may wrap around int silently.
        int result = ((getRunningPort() + 59) * 59 + getConfiguredPort()) * 59 + getProfile();
        String $ipAddress = getIpAddress();
        int result2 = result * 59 + ($ipAddress == null ? 43 : $ipAddress.hashCode());
        Protocol $protocol = getProtocol();
        int result3 = result2 * 59 + ($protocol == null ? 43 : $protocol.hashCode());
        String $interfaceName = getInterfaceName();
        return result3 * 59 + ($interfaceName != null ? $interfaceName.hashCode() : 43);
    }

    @Override
    public String toString() {
        return "IpInfo(IpAddress=" + getIpAddress() + ", RunningPort=" + getRunningPort() + ", ConfiguredPort=" + getConfiguredPort() + ", Protocol=" + getProtocol() + ", InterfaceName=" + getInterfaceName() + ", Profile=" + getProfile() + ")";
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public int getRunningPort() {
        return this.runningPort;
    }

    public int getConfiguredPort() {
        return this.configuredPort;
    }

    public Protocol getProtocol() {
        return this.protocol;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public int getProfile() {
        return this.profile;
    }

    public IpInfo(String ipAddress, int runningPort, int configuredPort, String interfaceName, Protocol protocol, int profile) {
        this.ipAddress = ipAddress;
        this.runningPort = runningPort;
        this.configuredPort = configuredPort;
        this.interfaceName = interfaceName;
        this.protocol = protocol;
        this.profile = profile;
    }

    /**
     * Copies field by field; the Protocol reference is shared, not duplicated.
     */
    public IpInfo(IpInfo other) {
        this.ipAddress = other.ipAddress;
        this.runningPort = other.runningPort;
        this.configuredPort = other.configuredPort;
        this.interfaceName = other.interfaceName;
        this.protocol = other.protocol;
        this.profile = other.profile;
    }
}
