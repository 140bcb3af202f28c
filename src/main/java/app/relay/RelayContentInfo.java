package app.relay;

import java.util.HashMap;
import java.util.Map;

import app.model.ContentSource;
import app.model.ItemInfo.ItemType;

/**
 * A relay entry: the base content info plus its cache, remote uri, request headers and mime type.
 */
public class RelayContentInfo extends MrcpContentInfo {
    public RelayCache cache;
    public Map headers;
    public String mimeType;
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

    public String getMimeType() {
        return this.mimeType;
    }

    public void setCache(RelayCache cache) {
        this.cache = cache;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Strings start empty and headers empty, not null.
     */
    public RelayContentInfo(String title, ContentSource source, ItemType type) {
        super(title, source, type);
        this.headers = new HashMap();
        this.mimeType = "";
        this.uri = "";
    }
}
