/*
 * Decides whether a parsed HTTPMessage meets three optional requirements: its start line contains
 * every required type string, it carries every required header, and its HOST header value contains
 * every required host string. A null array turns its check off. matches() combines the three with
 * a short-circuit AND in that order.
 */
package upnp.transport;

import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;

public class DeviceFilter {
    public final HTTPHeaderKey[] requiredAttributes;
    public final String[] requiredHosts;
    public final String[] requiredTypes;


    public DeviceFilter(HTTPHeaderKey[] attributes, String[] hosts, String[] types) {
        this.requiredAttributes = attributes;
        this.requiredHosts = hosts;
        this.requiredTypes = types;
    }

    /**
     * Every required string must occur as a substring, not just one of them: with {"NOTIFY",
     * "HTTP/1.1"}, "NOTIFY * HTTP/1.1" passes and "M-SEARCH * HTTP/1.1" fails. A null or empty
     * start line fails unless the check is off, and an empty array passes any non-empty line.
     */
    public final boolean matchesType(String startLine) {
        if (this.requiredTypes == null) {
            return true;
        } else if (startLine != null && !startLine.isEmpty()) {
            String[] typeArray = this.requiredTypes;
            int rqArraySize = typeArray.length;

            for (int rqArrayIndex = 0; rqArrayIndex < rqArraySize; ++rqArrayIndex) {
                String typeString = typeArray[rqArrayIndex];
                if (!startLine.contains(typeString)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as matchesType, applied to the HOST value; a null or empty HOST value fails
     * whenever hosts are required.
     */
    public final boolean matchesHost(String hostHeader) {
        if (this.requiredHosts == null) {
            return true;
        } else if (hostHeader != null && !hostHeader.isEmpty()) {
            String[] hostArray = this.requiredHosts;

            for (String hostString : hostArray) {
                if (!hostHeader.contains(hostString)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean hasAttributes(HTTPMessage message) {
        if (this.requiredAttributes == null) {
            return true;
        } else {
            HTTPHeaderKey[] requiredArray = this.requiredAttributes;

            for (HTTPHeaderKey requiredHeader : requiredArray) {
                if (!message.hasHeader(requiredHeader)) {
                    return false;
                }
            }

            return true;
        }
    }

    public boolean matches(HTTPMessage message) {
        return matchesType(message.getStartLine()) && hasAttributes(message) && matchesHost(message.getKnownHeader(HTTPHeaderKey.HOST));
    }
}
