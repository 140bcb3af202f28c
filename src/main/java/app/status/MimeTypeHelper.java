package app.status;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Guesses a MIME type from the extension of a file path or URL.
 */
public final class MimeTypeHelper {

    /**
     * "/sdcard/a.MP4" gives "video/mp4". A path without an extension, or with one the platform
     * does not know, gives null.
     */
    public static String guessMimeType(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot == -1 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
