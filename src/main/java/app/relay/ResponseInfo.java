/*
 * Holds a uri, an album art uri, a list of captions and a map of subtitles. The constructor sets
 * both strings to empty and both collections to empty instances, so readers see non-null values
 * until a setter stores null. The collections have no setters; they are filled through their
 * getters or the public fields.
 */
package app.relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseInfo {
    public List captions;
    public String albumArtUri;
    public Map subtitles;
    public String uri;

    public ResponseInfo() {
        this.uri = "";
        this.subtitles = new HashMap();
        this.captions = new ArrayList();
        this.albumArtUri = "";
    }

    public List getCaptions()
    {
        return this.captions;
    }

    public Map getSubtitles() {
        return this.subtitles;
    }

    public String getAlbumArtUri() {
        return this.albumArtUri;
    }

    public String getUri() {
        return this.uri;
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
