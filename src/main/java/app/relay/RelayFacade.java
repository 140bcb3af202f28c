/*
 * Static forwarders from relay code to MrcpStreamServer, each keyed by a relay id.
 * RelayHandler.generateRelayId uses them in a fixed order for a new uri: createRelayEntry, then
 * initRelaySession, then putHeaders. The facade itself adds no checks or state.
 */
package app.relay;

import java.util.Map;

import app.model.ContentSource;
import app.model.ItemInfo.ItemType;

public abstract class RelayFacade {
    public static void putHeaders(String relayId, Map headers) {
        MrcpStreamServer.addHeaders(relayId, headers);
    }

    public static void createRelayEntry(String relayId, String mimeType) {
        // The mime type becomes the entry's content type, with source RELAY and type ITEM_UNKNOWN.
        MrcpStreamServer.putContent(relayId, new RelayContentInfo(mimeType, ContentSource.RELAY, ItemType.ITEM_UNKNOWN));
    }

    /**
     * Returns MrcpStreamServer's key for the uri. generateRelayId calls isEmpty on the result, so
     * an empty string means no entry exists, and a null result would throw there.
     */
    public static String findRelayPath(String uri) {
        return MrcpStreamServer.findRelayKey(uri);
    }

    public static void removeEntry(String relayId) {
        MrcpStreamServer.removeContent(relayId);
    }

    public static void updateEntry(String relayId, String path) {
        MrcpStreamServer.setContentPath(relayId, path);
    }

    public static void updateRelaySessionInfo(String relayId, String mimeType, long contentLength, String captionUrl) {
        MrcpStreamServer.updateRelaySessionInfo(relayId, mimeType, contentLength, captionUrl);
    }

    /**
     * Forwards to initRelaySession; generateRelayId passes the uri as webUri.
     */
    public static void initRelaySession(String relayId, String webUri) {
        MrcpStreamServer.initRelaySession(relayId, webUri);
    }
}
