/*
 * Holds the metadata used to serve one piece of content: its content type, source, item type,
 * path, length, caption and subtitle lists, and an optional RstChecker. Callers set the path with
 * setPath before startRstCheck, because both the checker and openStream read it. startRstCheck
 * builds the checker and then opens a stream through openStream. That stream exists only when
 * isSeekable is true. It is marked at its start so that readers can reset it and skip to any
 * offset. The public fields and the getters reach the same state.
 */
package app.relay;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.model.ContentSource;
import app.model.ItemInfo.ItemType;
import app.rst.RstChecker;
import app.support.Logger;
import dalvafen.TransferState;

public class MrcpContentInfo {
    public List captionInfos;
    public InputStream stream;
    public String path;
    public long contentLength;
    public boolean started;
    public TransferState state;
    public ItemType type;
    public String contentType;
    public List subtitles;
    public ContentSource source;
    public String captionUrl;
    public RstChecker checker;
    public final static Logger LOG = Logger.create("MrcpContentInfo", "UPNP");

    /**
     * New content starts unstarted, with content length 0, in TRANSFER_YET_TO_START, with empty
     * caption and subtitle lists.
     */
    public MrcpContentInfo(String contentType, ContentSource source, ItemType type) {
        this.captionInfos = new ArrayList();
        this.subtitles = new ArrayList();
        this.contentType = contentType;
        this.source = source;
        this.type = type;
        this.state = TransferState.TRANSFER_YET_TO_START;
        this.started = false;
        this.contentLength = 0L;
    }

    /**
     * Needs path already set. Any exception from building the checker or opening the stream is
     * logged and not rethrown. If the constructor throws, checker keeps its previous value.
     */
    public void startRstCheck() {
        try {
            checker = new RstChecker(path);
            openStream();
        } catch (Exception e) {
            LOG.errorAndStore("createRstChecker", "exception : " + e);
        }
    }

    /**
     * Does nothing unless the checker reports isRemovable, so stream can stay null for content
     * that is not seekable.
     */
    public final void openStream() throws IOException {
        if (isSeekable()) {
            stream = checker.openWithoutRst();
            // The mark lets MrcpGetSession.readChunk call reset and rewind to the start before
            // each chunk. The read limit is the file length minus one, cast to int; for a
            // 1000-byte file that is mark(999).
            stream.mark((int) (new File(path).length() - 1L));
        }
    }

    public List getSubtitles() {
        return this.subtitles;
    }

    public ContentSource getSource() {
        return this.source;
    }

    public String getPath() {
        return this.path;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public InputStream getStream() {
        return this.stream;
    }

    public ItemType getType() {
        return this.type;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getCaptionUrl() {
        return this.captionUrl;
    }

    public List getCaptionInfos() {
        return this.captionInfos;
    }

    /**
     * False whenever startRstCheck has not produced a checker. MrcpGetSession uses this to choose
     * between the shared stream and a fresh FileInputStream.
     */
    public boolean isSeekable() {
        return checker != null && checker.isRemovable();
    }

    public void setSource(ContentSource source) {
        this.source = source;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCaptionUrl(String captionUrl) {
        this.captionUrl = captionUrl;
    }
}
