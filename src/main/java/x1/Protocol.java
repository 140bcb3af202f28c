package x1;

/**
 * Transport protocol of a server endpoint.
 */
public enum Protocol {
    TCP,
    UDP,
    UDP_MULTICAST
}
