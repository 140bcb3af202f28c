package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * <p>The Metadata class represents the details of Metadata, 
 *  it holds the information about the Metadata title, 
 *   MimeType, Subtitle File Path and Album Art Path</p>.
 */
public class Metadata {

    /**
     * Title.
     */
    public String title;

    /**
     * MimeType.
     */
    public String mimeType;

    /**
     * Subtitle Path.
     */
    public String subtitlePath;

    /**
     * Path of the Album_Art.
     */
    public String album_art_path;

    /**
     * All fields start null and are meant to be set directly.
     */
    public Metadata() {
        // do nothing.
    }

    /**
     * Paths are stored as plain strings, and nothing here checks that the files exist.
     */
    public Metadata(String title, String mimeType, String subtitlePath,
            String album_art_path) {
        this.title = title;
        this.mimeType = mimeType;
        this.subtitlePath = subtitlePath;
        this.album_art_path = album_art_path;
    }
}
