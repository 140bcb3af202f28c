/*
 * Turns Android MediaStore content URIs into ContentItem records and finds a media URI for a file
 * path. toItemNode reads one provider row through queryMediaData and readMediaRow, normalizes the
 * MIME type, and adds album, art and year children for audio or a date path for other media.
 * addResource then attaches a resource with size, resolution, duration and DLNA protocol info, and
 * images also get a thumbnail resource. The lookup methods try a fixed list of tables in order and
 * keep the first hit. All fields are static and final, and failures are logged and mostly become
 * null or default values.
 */
package actions;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video.Media;
import android.text.format.DateFormat;

import com.samsung.android.allshare.Caption;

import app.model.Caption2;
import app.model.ContentItem;
import app.model.ItemInfo;
import app.model.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

import app.support.DurationFormatter;
import app.support.Logger;
import app.support.PrivacyMasker;

public abstract class ContentsHelper {

    public static final Logger LOG = Logger.create2("ContentsHelper", "MEDIASHARE");

    /**
     * Each list puts the external table before the internal one, so lookups prefer a match on
     * external storage.
     */
    public static final Uri[] videoUris = {Media.EXTERNAL_CONTENT_URI, Media.INTERNAL_CONTENT_URI};
    public static final Uri[] audioUris = {Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.INTERNAL_CONTENT_URI};
    public static final Uri[] imageUris = {Images.Media.EXTERNAL_CONTENT_URI, Images.Media.INTERNAL_CONTENT_URI};
    public static final Uri[] allMediaUris = {Media.EXTERNAL_CONTENT_URI, Media.INTERNAL_CONTENT_URI,
                                          Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.INTERNAL_CONTENT_URI,
                                          Images.Media.EXTERNAL_CONTENT_URI, Images.Media.INTERNAL_CONTENT_URI};
    public static final Uri[] thumbnailUris = {Images.Thumbnails.EXTERNAL_CONTENT_URI, Images.Thumbnails.INTERNAL_CONTENT_URI};


    /**
     * Does nothing once ref already holds a URI, so calling it once per table in turn keeps only
     * the first hit. On a match it appends the row's _ID to the queried table URI; for example,
     * row id 42 on the external video table gives that table URI followed by "/42". Exceptions are
     * logged and leave ref unchanged.
     */
    public static void queryFirstMatch(AtomicReference<Uri> ref, Context context, String filter, Uri uri) {
        if (ref.get() != null) return;
        Cursor cursor = null;
        try {
            cursor = queryCursor(context, uri, filter);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndexOrThrow(Media._ID);
                    ref.set(ContentUris.withAppendedId(uri, cursor.getInt(idColumn)));
                }
            }
        } catch (Exception e) {
            LOG.errorWithThrowable("queryMediaUri", "Exception", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri queryFirstUri(Context context, String filter, Uri[] uris) {
        AtomicReference<Uri> ref = new AtomicReference<>(null);
        // The stream visits every URI, but after a hit queryFirstMatch returns before querying, so
        // later tables are not read; the result is null if no table matches.
        Arrays.stream(uris).iterator().forEachRemaining(uri -> queryFirstMatch(ref, context, filter, uri));
        return ref.get();
    }

    public static Uri findThumbnailUri(Context context, String imageId) {
        // Searches the external and then the internal thumbnail table for a row whose image id
        // equals imageId, compared as a quoted string.
        return queryFirstUri(context, Images.Thumbnails.IMAGE_ID + " = '" + imageId + "'", thumbnailUris);
    }

    public static Uri findMediaUri(Context context, String path, String mime) {
        // The path goes through sqlEscapeString so quotes in file names cannot break the
        // selection.
        String filter = Media.DATA + " = " + DatabaseUtils.sqlEscapeString(path);
        Uri[] uris = allMediaUris;
        // The MIME type picks the tables by substring: "video/mp4" narrows the search to the video
        // tables, "audio/..." to audio and "image/..." to image; a null or any other MIME searches
        // all six tables.
        if (mime != null) {
            if (mime.contains("video")) {
                uris = videoUris;
            }
            else {
                if (mime.contains("audio")) {
                    uris = audioUris;
                }
                else if (mime.contains("image")) {
                    uris = imageUris;
                }
            }
        }
        return queryFirstUri(context, filter, uris);
    }

    /**
     * Always returns a Metadata object, left empty for a null URI or one that cannot be converted.
     * The title comes from the item's parent id, which toItemNode fills with the title, and the
     * MIME type comes from the first attribute's artist field, which addResource fills with the
     * normalized MIME.
     */
    public static Metadata getMetadata(Context ctx, Uri uri) {
        Metadata meta = new Metadata();
        if (uri != null) {
            ContentItem item = uriToItemNode(ctx, uri);
            if (item == null) {
                LOG.warn("getMetadata", "Cannot convert uri to ItemNode for " + uri);
                return meta;
            }
            meta.setTitle(item.getParentId());
            if (!item.getAttributes().isEmpty()) {
                meta.setMimeType(((app.model.ItemInfo.ItemDetails) item.getAttributes().get(0)).getArtist());
            }
        }
        return meta;
    }

    /**
     * Rejects null URIs and URIs without a scheme, such as a bare path, before any provider query.
     */
    public static ContentItem uriToItemNode(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null) {
            return null;
        }
        return toItemNode(context, uri);
    }

    public static ContentItem toItemNode(Context context, Uri uri) {

        HashMap<String, String> mediaItemInfo = queryMediaData(context, uri);
        if (mediaItemInfo == null) {
            LOG.errorAndStore("convertContentUriToItemNode", "contentResolver did not provide any data !!, return null");
            return null;
        }

        String data = mediaItemInfo.get(Media.DATA);
        String date_modified = mediaItemInfo.get(Media.DATE_MODIFIED);
        String date_added = mediaItemInfo.get(Media.DATE_ADDED);
        String size = mediaItemInfo.get(Media.SIZE);
        String mime = mediaItemInfo.get(Media.MIME_TYPE);
        String title = mediaItemInfo.get(Media.TITLE);
        // A row needs a MIME type and at least one of title or data path; otherwise the item
        // cannot be built and null is returned.
        if ((title == null && data == null) || mime == null) {
            LOG.errorAndStore("convertContentUriToItemNode", "data or mime is null ");
            return null;
        }

        // derive the title from the file name when the provider has none
        if (title == null) {
            // Example: data "/sdcard/Music/song.mp3" has its last slash at 13 and its dot at 18,
            // giving "song". A dot before the last slash is ignored and the rest of the name is
            // used whole; with no slash at all the title stays null.
            int idx_title = data.lastIndexOf('/');
            int idx_suffix = data.lastIndexOf('.') > idx_title ? data.lastIndexOf('.') : data.length();
            if (idx_title >= 0) {
                title = data.substring(idx_title + 1, idx_suffix);
            }
        }

        //convert mime
        mime = normalizeMimeType(mime);

        ContentItem itemNode = new ContentItem();
        itemNode.setChildren(new ArrayList<>());
        itemNode.setAttributes(new ArrayList<>());
        itemNode.setParentId(title);

        // The audio branch is chosen by the URI text containing "audio", not by the MIME type.
        if (uri.toString().contains("audio")) {
            String album = mediaItemInfo.get(Media.ALBUM);
            itemNode.getChildren().add(new ItemInfo.ContainerInfo("upnp:album", album));
            itemNode.setPosition(1);
            // A missing or non-numeric ALBUM_ID makes parseLong throw, which leaves -1, so the
            // album art step is skipped.
            long album_id = -1;
            try {
                album_id = Long.parseLong(mediaItemInfo.get(Audio.Media.ALBUM_ID));
            }
            catch (NumberFormatException e) {
                LOG.errorWithThrowable("convertContentUriToItemNode", " exception : ", e);
            }
            if (album_id > 0) {
                Uri album_uri = ContentUris.withAppendedId(Audio.Albums.EXTERNAL_CONTENT_URI, album_id);
                // Reads the art path from the album row, decodes it and saves a copy beside it as
                // thumbnail_<albumId>.bmp; that path becomes the "upnp:albumart" child. For
                // example, art "/x/art/a.jpg" with album 7 gives "/x/art/thumbnail_7.bmp".
                try (Cursor c = queryCursor(context, album_uri, null)) {
                    if (c != null) {
                        if (c.moveToNext()) {
                            int photoColumnIdx = c.getColumnIndex(Audio.Albums.ALBUM_ART);
                            String photo = c.getString(photoColumnIdx);
                            if (photo != null) {
                                Bitmap albumImageThumbnail = decodeThumbnail(photo);
                                if (albumImageThumbnail != null) {
                                    String thumbnail_path = photo.substring(0, photo.lastIndexOf("/")) + "/thumbnail_" + album_id + ".bmp";
                                    saveBitmap(albumImageThumbnail, thumbnail_path);
                                    itemNode.getChildren().add(new ItemInfo.ContainerInfo("upnp:albumart", thumbnail_path));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.errorWithThrowable("convertContentUriToItemNode", "Exception", e);
                }
            }
            // A year such as "2010" becomes the path "2010-00-00".
            String year = mediaItemInfo.get("year");
            if (year != null) {
                itemNode.setPath(year + "-00-00");
            }

        }
        else {
            // Other media use the modification time and fall back to the date added. The provider
            // gives seconds, hence the multiplication by 1000. If both are missing,
            // parseLong(null) throws and the path stays unset.
            long date_modified_long = 0;
            try {
                date_modified_long = Long.parseLong((date_modified != null) ? date_modified : date_added);
                Date date = new Date(date_modified_long * 1000L);
                String dateStr = (String) DateFormat.format("yyyy-MM-dd", date);
                itemNode.setPath(dateStr);
            }
            catch (NumberFormatException e) {
                LOG.errorWithThrowable("convertContentUriToItemNode", " setDate ", e);
            }
        }

        // addResource always appends one resource, which becomes the first attribute that
        // getMetadata reads.
        addResource(context, uri, mediaItemInfo, data, size, mime, itemNode);

        // Images also get a thumbnail resource as their type; it is null when the row has no _ID
        // or no thumbnail row exists.
        if (mime.contains("image")) {
            ItemInfo.ItemDetails resource = buildResource(context, mediaItemInfo, mime);
            itemNode.setType(resource);
        }

        itemNode.setName("1");
        itemNode.setUri("0");

        return itemNode;
    }

    public static String normalizeMimeType(String mime) {
        // Lowercasing first makes every check case-insensitive; for example, "IMAGE/JPG" becomes
        // "image/jpeg" and "video/x-matroska" becomes "video/x-mkv". The checks use contains, so
        // MIME strings with extra parameters also match.
        String normalized = mime.toLowerCase();
        if (normalized.equals("image/x-ms-bmp")) normalized = "image/bmp";
        if (normalized.contains("image/jpg")) {
            LOG.info("convertContentUriToItemNode", "fix to image/jpeg");
            normalized = "image/jpeg";
        }

        if (normalized.contains("video/x-mkv") ||
            normalized.contains("video/mkv") ||
            normalized.contains("video/x-matroska")) {
            normalized = "video/x-mkv";
        }

        if (normalized.contains("audio/x-wav")) {
            normalized = "audio/wav";
        }
        return normalized;
    }

    public static void addResource(Context context,
                                    Uri uri,
                                    HashMap<String, String> mediaItemInfo,
                                    String data,
                                    String size,
                                    String mime,
                                    ContentItem itemNode) {
        long duration = 0;
        int width = 0, height = 0;

        // Image size is read with inJustDecodeBounds, which reads only the header and allocates no
        // pixels.
        if (mime.contains("image")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            itemNode.setDescription("object.item.imageItem");
            itemNode.setPosition(0);
            BitmapFactory.decodeFile(data, options);
            height = options.outHeight;
            width = options.outWidth;
        } else if (mime.contains("video")) {
            itemNode.setDescription("object.item.videoItem");
            itemNode.setPosition(2);
            String resolution = mediaItemInfo.get("resolution");
            if ((resolution != null) && (resolution.length() > 0)) {
                // A resolution such as "1920×1080" is split on the multiplication sign. Only
                // exactly two numeric tokens set the size; anything else leaves width and height
                // at 0.
                StringTokenizer st = new StringTokenizer(resolution, "\u00D7");
                if (st.countTokens() == 2) {

                    try {
                        width = Integer.parseInt(st.nextToken());
                        height = Integer.parseInt(st.nextToken());
                    }
                    catch (NumberFormatException e) {
                        LOG.errorWithThrowable("convertContentUriToItemNode", " exception : ", e);
                    }
                }
            }
            String durationStr = mediaItemInfo.get("duration");
            duration = getDuration(durationStr);
        } else if (mime.contains("audio")) {
            itemNode.setDescription("object.item.audioItem");
            String durationStr = mediaItemInfo.get("duration");
            duration = getDuration(durationStr);
            String artist = mediaItemInfo.get(Media.ARTIST);
            addPropertyIfPresent(itemNode, artist, "upnp:artist");
            addGenre(context, uri, itemNode);
        }

        ItemInfo.ItemDetails resource = new ItemInfo.ItemDetails();
        resource.setParentId(uri.toString());
        resource.setArtist(mime);

        // Images get a wildcard fourth field, "audio/mpeg" gets the MP3 profile plus the op and
        // flags fields, and other audio or video get the fields without a profile. "audio/mpeg"
        // must be tested before the generic audio case, and any other MIME leaves the id unset.
        if (mime.contains("image")) {
            resource.setId("http-get:*:" + mime + ":*");
        } else if (mime.equals("audio/mpeg")) {
            resource.setId("http-get:*:" + mime + ":" + "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        } else if (mime.contains("video") || mime.contains("audio")) {
            resource.setId("http-get:*:" + mime + ":" + "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        }

        // 1920 and 1080 give "1920x1080"; if either is 0 the placeholder "  x  " is used instead.
        resource.setGenre(width != 0 && height != 0 ? width + "x" + height : "  x  ");
        long size_long = 0;
        try {
            // A missing or non-numeric size is recorded as 0.
            size_long = size != null ? Long.parseLong(size) : 0;
        } catch (NumberFormatException e) {
        }
        resource.setSize(size_long);
        resource.setCreator(DurationFormatter.formatDuration(duration));
        resource.setRating("http");
        resource.setDate("");
        resource.setYear("");
        resource.setResources(new ArrayList<>());
        itemNode.getAttributes().add(resource);

    }

    private static long getDuration(String durationStr){
        long duration = 0;
        try {
            // Values are parsed as int, so a missing text, non-numeric text or a number beyond int
            // range returns 0.
            duration = (durationStr != null) ? Integer.parseInt(durationStr) : 0;
        } catch (NumberFormatException e) {
        }
        return duration;
    }

    public static void addGenre(Context context, Uri uri, ContentItem itemNode) {
        // Queries the "genres" path under the item URI and uses only the first row's name column.
        Uri genreUri = Uri.withAppendedPath(uri, "genres");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(genreUri, new String[]{"name"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    addPropertyIfPresent(itemNode, cursor.getString(0), "upnp:genre");
                }
            }
        } catch (Exception e) {
            LOG.errorWithThrowable("convertContentUriToItemNode", "Exception", e);
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    public static void addPropertyIfPresent(ContentItem contentItem, String value, String propName){
        // Skips both null and empty values, so no blank child properties are added.
        if (value != null && !value.isEmpty()) {
            contentItem.getChildren().add(new ItemInfo.ContainerInfo(propName, value));
        }
    }

    /**
     * Copies each Caption into a Caption2 and joins its languages with commas, for example
     * ["en","fr"] becomes "en,fr". A null or empty input gives an empty list, never null.
     */
    public static ArrayList<Caption2> convertCaptions(ArrayList<Caption> all) {
        ArrayList<Caption2> local_captions = new ArrayList<>();
        if (all != null && !all.isEmpty()) {
            for (Caption cap : all) {
                Caption2 caption = new Caption2();
                caption.setName(cap.getName());
                caption.setResourceUri(cap.getResourceUri());
                caption.setCaptionUri(cap.getCaptionUri());
                caption.setCaptionType(cap.getCaptionType().name());
                caption.setLanguage(String.join(",", cap.getLanguageList()));
                caption.setEncoding(cap.getEncoding());
                local_captions.add(caption);
            }
        }
        return local_captions;
    }

    /**
     * If the URI does not yield exactly one row, the query is retried with "media/external"
     * replaced by "secmedia" in the URI text. The result is null if both tries fail; a URI without
     * that text is simply queried twice.
     */
    public static HashMap<String, String> queryMediaData(Context context, Uri uri) {
        HashMap<String, String> data = readMediaRow(context, uri);
        if (data == null) {
            data = readMediaRow(context, Uri.parse(uri.toString().replace("media/external", "secmedia")));
        }
        return data;
    }

    /**
     * A null projection asks for all columns; there are no selection arguments and no sort order.
     */
    public static Cursor queryCursor(Context context, Uri uri, String filter) {
        return context.getContentResolver().query(uri, null, filter, null, null);
    }

    public static HashMap<String, String> readMediaRow(Context context, Uri uri) {
        HashMap<String, String> map = new HashMap<>();
        LOG.info("readMediaStoreContentProvider", "processing uri :"+ PrivacyMasker.uriToText(uri));

        Cursor c = null;
        try {
            c = queryCursor(context, uri, null);
            if (c == null) {
                LOG.errorAndStore("readMediaStoreContentProvider", " invalid uri ! -> return null");
                return null;
            }
            // Exactly one row is required; zero rows or several rows return null, so the data of
            // two items is never mixed in one map.
            if (c.getCount() != 1) {
                LOG.errorAndStore("readMediaStoreContentProvider", " c.getCount() != 1 ! -> return null !");
                return null;
            }
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Blob columns are skipped and every other value is read as a string, so
                    // callers parse numbers themselves; SQL nulls are stored as null values.
                    if (c.getType(i) != Cursor.FIELD_TYPE_BLOB) { //ignore BLOB data
                        map.put(c.getColumnName(i), c.getString(i));
                    }
                }
            }
        } catch (Exception e) {
            LOG.errorAndStore("readMediaStoreContentProvider", e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }

    public static ItemInfo.ItemDetails buildResource(Context context, HashMap<String, String> mediaItemInfo, String mime) {
        // Returns null when the row has no _ID or no thumbnail row is found. The size text uses
        // the row's width and height columns, or the "  x  " placeholder if either is missing, and
        // the size is 0.
        String imageId = mediaItemInfo.get(Media._ID);
        if (imageId == null) {
            return null;
        }
        Uri thumbnailUri = findThumbnailUri(context, mediaItemInfo.get(Media._ID));
        ItemInfo.ItemDetails resource = null;
        if (thumbnailUri != null) {
            resource = new ItemInfo.ItemDetails();
            resource.setParentId(thumbnailUri.toString());
            String w = mediaItemInfo.get("width");
            String h = mediaItemInfo.get("height");
            resource.setGenre((w != null && h != null) ? w + "x" + h : "  x  ");
            resource.setId("http-get:*:" + mime + ":*");
            resource.setSize(0);
        }
        return resource;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100. If createNewFile returns false, for example
     * because the file already exists, this is only logged and FileOutputStream then overwrites
     * the file. Exceptions are logged, and the stream is closed whenever it was opened.
     */
    public static void saveBitmap(Bitmap bitmap, String filename) {
        File myFile = new File(filename);
        OutputStream outputStream = null;
        try {
            if (!myFile.createNewFile()) {
                LOG.errorAndStore("saveBitmapToFileCache", "Cannot create file");
            }
            outputStream = new FileOutputStream(myFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (Exception e) {
            LOG.errorWithThrowable("saveBitmapToFileCache", "Exception ", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LOG.errorWithThrowable("saveBitmapToFileCache", "IOException ", e);
                }
            }
        }
    }

    /**
     * Returns the bitmap BitmapFactory decodes from the path, or null if the file cannot be
     * decoded.
     */
    public static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.outHeight = 640;
        o2.outWidth = 480;
        return BitmapFactory.decodeFile(path, o2);
    }
}
