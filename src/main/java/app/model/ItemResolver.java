package app.model;

import app.upnp2.ServiceMaps;

/**
 * Looks up the ServiceMaps for a path.
 */
public interface ItemResolver {
    ServiceMaps resolve(String path);
}
