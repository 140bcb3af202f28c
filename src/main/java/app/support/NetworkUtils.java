/*
 * Network helpers. getNetworkInfo resolves an interface by name, picks its first address through
 * findUsableAddress and turns the prefix length into a dotted mask with prefixToMask. The shared
 * IPv4, IPv6 and UUID patterns back isIpv4 and isIpv6 and are exposed through getters, which
 * PrivacyMasker uses to find text to mask. formatSpeed turns a byte count and a duration into a
 * megabits-per-second string.
 */
package app.support;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public final class NetworkUtils {
    public static final NetworkUtils INSTANCE = new NetworkUtils();
    public static final Logger LOG = Logger.Companion.create("NetworkUtils", "UTILS");

    public static final Regex ipv4Pattern =
            new Regex("(\\b25[0-5]|\\b2[0-4][0-9]|\\b[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}");

    /**
     * Needs at least five colon-separated hex groups, so short compressed forms such as "::1" do
     * not match.
     */
    public static final Regex ipv6Pattern =
            new Regex("(:?[0-9a-fA-F]{1,4}?:){4,7}[0-9a-fA-F]{1,4}");

    /**
     * Same as the plain pattern plus an optional zone suffix that ends in a digit, e.g. "%wlan0".
     */
    public static final Regex ipv6ScopedPattern =
            new Regex("(:?[0-9a-fA-F]{1,4}?:){4,7}[0-9a-fA-F]{1,4}(%[-_a-zA-Z]*[0-9])?");

    /**
     * Lowercase hex only, so UUIDs written in uppercase are not matched.
     */
    public static final Regex uuidPattern =
            new Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Computes megabits over seconds, e.g. 2,500,000 bytes in 2000 ms is 20 Mb / 2 s = "10.00
     * Mbps". A zero duration returns a message instead of dividing. String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    public static final String formatSpeed(long bytes, long durationMs) {
        if (durationMs == 0L) {
            return "Time sample too short, can't calculate";
        }
        double megabits = bytes * 8 / 1_000_000.0;
        double seconds  = durationMs / 1000.0;

        String format = "%.2f Mbps";

        Object[] args = new Object[]{megabits / seconds};
        String result = String.format(format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(result, "format(format, *args)");

        return result;
    }

    public static final String prefixToMask(int subnetLength) {
        int mask = Integer.MIN_VALUE;

        for(int i = subnetLength - 1; i > 0; --i) {
            mask >>= 1;
        }

        // The & 255 strips the sign-extended bits that >> leaves, so each octet stays within
        // 0–255.
        int part1 = mask >> 24 & 255;
        int part2 = mask >> 16 & 255;
        int part3 = mask >> 8 & 255;
        int part4 = mask & 255;
        return part1 + "." + part2 + "." + part3 + "." + part4;
    }

    /**
     * Returns null if no interface or no usable address is found, if the prefix is 32 or more, or
     * on SocketException; otherwise it returns the host address and dotted mask.
     */
    public static final NetworkInfo getNetworkInfo(String nic) {
        Intrinsics.checkNotNullParameter(nic, "nic");

        try {
            // The system property mediashare.interface names the interface to use instead (for
            // example "lo" to run on this machine only); unset, the named one is used.
            NetworkInterface ni = NetworkInterface.getByName(System.getProperty("mediashare.interface", nic));
            // The Wi-Fi Direct interface may be registered under another name
            if (ni == null && Intrinsics.areEqual("p2p-wlan0-0", nic)) {
                // The fallback checks the caller's nic, not the property value, so a failed lookup
                // of an overriding property still falls back to "p2p0" when nic is "p2p-wlan0-0".
                NetworkInterface p2pInterface = NetworkInterface.getByName("p2p0");
                if (p2pInterface != null) {
                    ni = p2pInterface;
                }
            }

            InterfaceAddress address = findUsableAddress(ni);
            if (address == null) {
                return null;
            } else {
                short networkPrefixLength = address.getNetworkPrefixLength();
                if (networkPrefixLength >= 32) {
                    NetworkUtils.LOG.errorAndStore("getNetworkInfo", "Invalid subnet mask length: " + networkPrefixLength);
                    return null;
                } else {
                    return new NetworkUtils.NetworkInfo(address.getAddress().getHostAddress(), prefixToMask(networkPrefixLength));
                }
            }
        } catch (SocketException e) {
            LOG.errorWithThrowable("getNetworkInfo", "Getting network info failed!", e);
            return null;
        }
    }

    /**
     * Looks for a dotted quad anywhere in the string, not the whole string, so "1.2.3.4.5" is also
     * true.
     */
    public static final boolean isIpv4(String ip) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        return ipv4Pattern.containsMatchIn(ip);
    }

    /**
     * Any text the plain pattern matches, the scoped pattern also matches, so the plain test only
     * lets the common case finish early.
     */
    public static final boolean isIpv6(String ip) {
        boolean result;
        Intrinsics.checkNotNullParameter(ip, "ip");
        if (!ipv6Pattern.containsMatchIn(ip) && !ipv6ScopedPattern.containsMatchIn(ip)) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Case-insensitive check for "P2P" inside the name, using the default locale; e.g.
     * "p2p-wlan0-0" gives true and null gives false.
     */
    public static final boolean isP2p(String interfaceName) {
        boolean result;
        if (interfaceName != null) {
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
            String upper = interfaceName.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upper, "this as java.lang.String).toUpperCase(locale)");
            locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
            String p2p = "P2P".toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(p2p, "this as java.lang.String).toUpperCase(locale)");
            result = StringsKt.contains(upper, p2p, false);
        } else {
            result = false;
        }

        return result;
    }

    // Returns the first IPv4 address of the interface
    public static final InterfaceAddress findUsableAddress(NetworkInterface ni) {
        InterfaceAddress found = null;
        if (ni != null) {

            Iterator itr = ni.getInterfaceAddresses().iterator();
            while (itr.hasNext()) {

                InterfaceAddress address = (InterfaceAddress) itr.next();
                String host = address.getAddress().getHostAddress();
                // Skips host text that is empty or contains ':' or '%', which rules out IPv6 and
                // scoped forms; a null host is not skipped. A null interface or one with no such
                // address gives null.
                if (host != null && (host.length() == 0 || StringsKt.contains(host, ":", false) || StringsKt.contains(host, "%", false))) {
                    continue;
                }

                found = address;
                break;
            }
        }

        return found;
    }

    /**
     * These getters expose the static patterns to callers that go through INSTANCE.
     */
    public final Regex getIpv4Pattern() {
        return this.ipv4Pattern;
    }

    public final Regex getIpv6Pattern() {
        return this.ipv6Pattern;
    }

    public final Regex getUuidPattern() {
        return this.uuidPattern;
    }

    /**
     * Result holder for the host address and dotted mask; address may be null, but the mask must
     * not be.
     */
    public static final class NetworkInfo {
        public String address;
        public String subnetMask;


        public NetworkInfo(String address, String subnetMask) {
            Intrinsics.checkNotNullParameter(subnetMask, "subnetMask");

            this.address = address;
            this.subnetMask = subnetMask;
        }
    }
}
