/*
 * Builds the relay entry on the base content info. The constructor starts headers as an empty map
 * and uri and webUri as empty strings, so their getters return non-null values until a setter
 * stores null. headers has no setter; it is reached through the public field or getHeaders.
 */
package app.relay;

import java.util.HashMap;
import java.util.Map;

import app.model.ContentSource;
import app.model.ItemInfo.ItemType;

/**
 * A relay entry: the base content info plus its cache, remote uri, request headers and web uri.
 */
public class RelayContentInfo extends MrcpContentInfo {
    public RelayCache cache;
    public Map headers;
    public String webUri;
    public String uri;

    public Map getHeaders() {
        return this.headers;
    }

    public RelayCache getCache() {
        return this.cache;
    }

    public String getUri() {
        return this.uri;
    }

    public String getWebUri() {
        return this.webUri;
    }

    public void setCache(RelayCache cache) {
        this.cache = cache;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setWebUri(String webUri) {
        this.webUri = webUri;
    }

    public RelayContentInfo(String contentType, ContentSource source, ItemType type) {
        super(contentType, source, type);
        this.headers = new HashMap();
        this.webUri = "";
        this.uri = "";
    }
}
