package app.model;

import app.upnp2.ServiceMaps;

/**
 * Looks up the ServiceMaps for a service type.
 */
public interface ItemResolver {
    ServiceMaps resolve(String serviceType);
}
