package com.samsung.android.allshare.framework.core.mediashare.data.mediasharing;

/**
 * <p>The AlbumDetails class represents the details of Album Metadata, 
 *  it holds the information about the Album Artist Name, Album Genre Name,
 *   Album Name, Album Date Updated&Created and Album Duration</p>.
 */
public class AlbumDetails {

    /**
     * Name of the Album Artist.
     */
    public String artist;

    /**
     * Name of the Album Genre.
     */
    public String genre;

    /**
     * Name of the Album.
     */
    public String album_title;

    /**
     * Date Album Updated&Created.
     */
    public String date;

    /**
     * Total Duration of the Album.
     */
    public String duration;

    /**
     * Leaves every field null so that it can be filled in by direct assignment.
     */
    public AlbumDetails() {
        // do nothing.
    }

    /**
     * Values are stored exactly as given, with no checks. Null or empty strings pass through, and
     * date and duration have no fixed format.
     */
    public AlbumDetails(String artist, String genre, String album_title, String date,
            String duration) {
        this.artist = artist;
        this.genre = genre;
        this.album_title = album_title;
        this.date = date;
        this.duration = duration;
    }
}
