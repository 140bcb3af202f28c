package app.relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strings start empty and collections empty, never null unless a setter passes null. The getters
 * return the live collections, which callers fill in place.
 */
public class ResponseInfo {
    public List items;
    public String mimeType;
    public Map headers;
    public String uri;

    public ResponseInfo() {
        this.uri = "";
        this.headers = new HashMap();
        this.items = new ArrayList();
        this.mimeType = "";
    }

    public List getItems()
    {
        return this.items;
    }

    public Map getHeaders() {
        return this.headers;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getUri() {
        return this.uri;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
