package app.relay;

import java.util.Map;

import app.model.ContentSource;
import app.model.ItemInfo.ItemType;

/**
 * Static forwards to MrcpStreamServer, keyed by relay id.
 */
public abstract class RelayFacade {
    public static void putHeaders(String relayId, Map headers) {
        MrcpStreamServer.addHeaders(relayId, headers);
    }

    public static void createRelayEntry(String relayId, String mimeType) {
        // The mime type becomes the entry's title, with source RELAY and type ITEM_UNKNOWN.
        MrcpStreamServer.putContent(relayId, new RelayContentInfo(mimeType, ContentSource.RELAY, ItemType.ITEM_UNKNOWN));
    }

    public static String findRelayPath(String uri) {
        return MrcpStreamServer.findRelayKey(uri);
    }

    public static void removeEntry(String relayId) {
        MrcpStreamServer.removeContent(relayId);
    }

    public static void updateEntry(String relayId, String path) {
        MrcpStreamServer.setContentPath(relayId, path);
    }

    public static void appendChunk(String relayKey, String path, long pos, String relayId) {
        MrcpStreamServer.updateRelaySessionInfo(relayKey, path, pos, relayId);
    }

    /**
     * Forwards to releaseRelaySession; generateRelayId passes the uri as value.
     */
    public static void storeValue(String relayId, String value) {
        MrcpStreamServer.releaseRelaySession(relayId, value);
    }
}
