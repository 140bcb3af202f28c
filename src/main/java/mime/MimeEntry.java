package mime;

/**
 * One mime type, the standard form it maps to, and its file extension.
 */
public class MimeEntry {
    public final String mimeType;
    public final String normalizedMimeType;
    public final String extension;

    public MimeEntry(String mimeType, String normalizedMimeType, String extension) {
        this.mimeType = mimeType;
        this.normalizedMimeType = normalizedMimeType;
        this.extension = extension;
    }

    public String getMimeType() {
        return mimeType;
    }
}
