/*
 * Turns media content URIs and file paths into sharing data by querying the platform MediaStore.
 * queryContentUri maps a file path to a content URI by searching the video, audio and image
 * tables, external before internal. convertUriToItemNode reads the single row behind a content URI
 * into a column map. It then builds an AllShareObject holding attributes, one resource and
 * thumbnail info. For images it calls queryImageThumbnailUri, and for audio it may write an
 * album-art copy to disk. parseUri returns the raw column map only, and the class keeps no mutable
 * state beyond its static URI tables.
 */
package com.samsung.android.allshare.service.mediashare.helper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareAttributes;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareThumbnailInfo;
import com.samsung.android.allshare.service.mediashare.utility.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ContentsHelper {

    private static final String TAG = "ContentsHelper";
    /**
     * Each table list is searched in order, and the first table with a matching row wins, so
     * external storage is tried before internal.
     */
    private static Uri[] MEDIA_STORE_URIS_VIDEO = new Uri[] {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.INTERNAL_CONTENT_URI };
    private static Uri[] MEDIA_STORE_URIS_AUDIO = new Uri[] {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI
            };
    private static Uri[] MEDIA_STORE_URIS_IMAGES = new Uri[] {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI
            };
    /**
     * All six tables in video, audio, image order; queryContentUri uses this when param is null or
     * names none of the three kinds.
     */
    private static Uri[] MEDIA_STORE_URIS_ALL = new Uri[] {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.INTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI };
    /**
     * Thumbnail tables searched by queryImageThumbnailUri, external before internal.
     */
    private static Uri[] MEDIA_STORE_THUMBNAIL_URIS_ALL = new Uri[] {
            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI };

    /**
     * Query the content uri
     */
    public static Uri queryContentUri(Context mContext, String url, String param) {

        // The path becomes a quoted SQL literal because it is concatenated into the selection
        // text; a single quote inside the path is doubled.
        String param_data = DatabaseUtils.sqlEscapeString(url);
        Cursor c = null;
        int index;
        Uri[] array = MEDIA_STORE_URIS_ALL;
        // param is matched by substring and checked in the order video, audio, image. For example
        // "video/mp4" narrows the search to the video tables, while "text/plain" keeps all six.
        if (param != null) {
            if (param.contains("video")) {
                array = MEDIA_STORE_URIS_VIDEO;
            }
            else if (param.contains("audio")) {
                array = MEDIA_STORE_URIS_AUDIO;
            }
            else if (param.contains("image")) {
                array = MEDIA_STORE_URIS_IMAGES;
            }
        }

        for (Uri uri : array) {
            try {
                /*
                 * Query url on each media store uri; "_data = " means full path
                 * of media file
                 */
                c = mContext.getContentResolver().query(uri,
                                                        null,
                                                        "_data = " + param_data,
                                                        null,
                                                        null);
            }
            catch (SQLiteException ex) {
                // A table whose query throws is skipped, and the search goes on with the next
                // table.
                DLog.w(TAG, "queryContentUri", "SQLiteException", ex);
                continue;
            }

            if (c == null) {
                DLog.w(TAG, "queryContentUri", "c == null");
            }
            else {
                // Only the first matching row is used: its column 0 value is appended as an id to
                // the table URI. For example, value 42 in the external video table yields that
                // table's URI followed by /42.
                if (c.moveToNext()) {
                    /*
                     * create content uri using the row id found for this uri
                     */
                    index = c.getInt(0);
                    c.close();
                    DLog.i(TAG,
                           "queryContentUri",
                           "return " + ContentUris.withAppendedId(uri, index));
                    return ContentUris.withAppendedId(uri, index);
                }
                else {
                    DLog.i(TAG, "queryContentUri", "c.moveToNext() == false");
                    c.close();
                }
            }
        }
        // Reached when no table had a row whose stored path equals url exactly.
        DLog.w(TAG, "queryContentUri", "return null");
        return null;
    }

    /**
     * Finds the thumbnail row whose image_id equals imageId, passed as a bind argument, in the
     * external table and then the internal one. It returns the first hit as the table URI plus the
     * row's column 0 value, or null. Tables whose query throws or yields no cursor are skipped.
     */
    public static Uri queryImageThumbnailUri(Context mContext, String imageId) {
        Cursor cursorThumbnail;
        Uri contentShowUriThumbnail = null;
        Uri[] array = MEDIA_STORE_THUMBNAIL_URIS_ALL;

        for (Uri thumbnailNameShowing : array) {
            try {
                cursorThumbnail = mContext.getContentResolver().query(thumbnailNameShowing,
                                                                      null,
                                                                      "image_id = ?",
                                                                      new String[] {
                                                                              String.valueOf(imageId) },
                                                                      null);

                if (cursorThumbnail == null)
                    continue;
            }
            catch (SQLiteException ex) {
                continue;
            }

            if (cursorThumbnail.moveToNext()) {
                int rowid = cursorThumbnail.getInt(0);
                cursorThumbnail.close();
                contentShowUriThumbnail = ContentUris.withAppendedId(thumbnailNameShowing, rowid);
                return contentShowUriThumbnail;
            }
            else {
                cursorThumbnail.close();
            }
        }

        return contentShowUriThumbnail;
    }

    /**
     * Convert Uri to ItemNode
     */
    public static AllShareObject convertUriToItemNode(Context mContext, Uri uri) {
        // A null URI, or one without a scheme, gives null; any other scheme goes to the content
        // query.
        AllShareObject itemNode = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                return null;

            itemNode = convertContentUriToItemNode(mContext, uri);
        }
        return itemNode;
    }

    /**
     * Convert Uri of content data to ItemNode
     */
    private static AllShareObject convertContentUriToItemNode(Context mContext, Uri uri) {
        AllShareObject itemNode = null;
        // Query tag of content uri
        Cursor c = null;
        // Every column of the single row is kept as a string keyed by column name, and the
        // attributes are read from this map below.
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            c = mContext.getContentResolver().query(uri, null, null, null, null);
        }
        catch (Exception startResolverException) {
            DLog.w(TAG, "convertContentUriToItemNode", " exception :" + startResolverException);
        }

        // A query that threw leaves c null, so the caller gets null.
        if (c == null)
            return null;

        // If you query the uri that is no a type of content video uri or
        // wrong,
        // count will be 0 or -1.
        if (c.getCount() != 1) {
            c.close();
            return null;
        }

        // adapt cursor, if it is only one, make map
        while (c.moveToNext()) {
            // The count check above guarantees this loop body runs once.
            for (int i = 0; i < c.getColumnCount(); i++) {
                map.put(c.getColumnName(i), c.getString(i));
            }
        }

        // get attributes from map
        String dataPath = map.get("_data");
        String convertDate = map.get("date_modified");
        String backupDate = map.get("date_added");
        String dataSize = map.get("_size");
        String title = map.get("title");

        // Without a MIME type the item cannot be classified or given protocol info, so no item is
        // built.
        String mimeType = map.get("mime_type");
        if (mimeType == null) {
            DLog.w(TAG, "convertContentUriToItemNode", "mime is null");
            c.close();
            return null;
        }

        // MIME types are normalized before any later use: "image/x-ms-bmp" becomes "image/bmp" and
        // anything containing "image/jpg" becomes "image/jpeg". The three Matroska spellings
        // become "video/x-mkv", and "audio/x-wav" becomes "audio/wav". The class, protocol info
        // and thumbnail all use the normalized value.
        if (mimeType.equals("image/x-ms-bmp")) {
            mimeType = "image/bmp";
        }

        if (mimeType.contains("image/jpg")) {
            DLog.i(TAG, "convertContentUriToItemNode", "fix to image/jpeg");
            mimeType = "image/jpeg";
        }

        if (mimeType.contains("video/x-mkv") || mimeType.contains("video/mkv")
                || mimeType.contains("video/x-matroska"))
            mimeType = "video/x-mkv";

        if ( mimeType.contains("audio/x-wav") )
            mimeType = "audio/wav";

        // Lists and thumbnail are created empty here so later steps can add to them without null
        // checks.
        itemNode = new AllShareObject();

        itemNode.attributes = new ArrayList<AllShareAttributes>();

        itemNode.resources = new ArrayList<AllShareResource>();

        itemNode.thumbnail = new AllShareThumbnailInfo();

        // The audio branch is chosen by the URI text containing "audio", not by MIME type. An
        // album attribute is therefore added even when the album column is null.
        if (uri.toString().contains("audio")) {
            String album = map.get("album");
            AllShareAttributes tempShareAttributes = new AllShareAttributes();
            tempShareAttributes.name = "upnp:album";
            tempShareAttributes.value = album;
            itemNode.attributes.add(tempShareAttributes);
            itemNode.type = 1;
            int albumID = -1;
            // A missing or non-numeric album_id throws NumberFormatException, leaving -1, and
            // album art is skipped.
            try {
                albumID = Integer.valueOf(map.get("album_id"));
            }
            catch (NumberFormatException numberFormatException) {
                DLog.w(TAG, "convertContentUriToItemNode", " exception : ", numberFormatException);
            }
            if (albumID > 0) {
                int i;
                Cursor albumAttributeCursor;
                // The album row is looked up only in the external albums table.
                Uri albumartURI = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumID);
                albumAttributeCursor = mContext.getContentResolver().query(albumartURI, null, null, null, null);
                if (albumAttributeCursor != null && albumAttributeCursor.moveToNext()) {
                    i = albumAttributeCursor.getColumnIndex("album_art");
                    String filePath = albumAttributeCursor.getString(i);
                    if (filePath != null) {
                        // The decoded album art is re-encoded as JPEG into the same directory
                        // under the name thumbnail_<albumID>.bmp. For example, art at /a/b/x.jpg
                        // for album 7 gives /a/b/thumbnail_7.bmp. That path becomes the
                        // upnp:albumart value.
                        Bitmap albumArtBitmap = loadBitmapImage(filePath);
                        if (albumArtBitmap != null) {
                            // modify fullpath for making thumbnail image
                            i = filePath.lastIndexOf("/");
                            String thumbnailDirectory = filePath.substring(0, i);
                            thumbnailDirectory = thumbnailDirectory + "/thumbnail_" + albumID + ".bmp";
                            saveBitmapToFileCache(albumArtBitmap, thumbnailDirectory);
                            AllShareAttributes albumArtAttribute = new AllShareAttributes();
                            albumArtAttribute.name = "upnp:albumart";
                            albumArtAttribute.value = thumbnailDirectory;
                            itemNode.attributes.add(albumArtAttribute);
                        }
                        else {
                            DLog.e(TAG,
                                   "createAlbumArt",
                                   "can not store albumArtBitMap from filePath");
                        }
                    }
                    else {
                        DLog.w(TAG,
                               "createAlbumArt",
                               "album art file path is null");
                    }
                }
                else {
                    DLog.w(TAG, "createAlbumArt", "there is no album info");
                }
                // The album cursor is closed whether or not a row was found.
                if (albumAttributeCursor != null) {
                   albumAttributeCursor.close();
                }
            }

        }

        // The title column may be absent, leaving the name null.
        itemNode.objectName = title;

        // set date
        try {
            // Audio dates come from the year column alone, so "<year>-00-00" is stored. A missing
            // year or any failure in this block leaves the date unset.
            if (uri.toString().contains("audio")) {
                String year = map.get("year");
                DLog.v(TAG, "convertContentUriToItemNode", "recordingYear = " + year);
                if (year != null) {
                    itemNode.date = year +"-00-00";
                }
            }
            else {
                // Non-audio dates use date_modified, falling back to date_added, both in seconds.
                // Multiplying by 1000 gives the milliseconds Date expects, formatted in the
                // device's default zone. If both are null or non-numeric, parsing throws and the
                // date stays unset.
                if (convertDate == null) {
                    convertDate = backupDate;
                }

                itemNode.date = (String)DateFormat.format("yyyy-MM-dd",
                                                          new Date(Long.parseLong(convertDate) * 1000));
            }
        }
        catch (Exception ex) {
            DLog.w(TAG, "convertContentUriToItemNode", " setDate " + ex);
        }

        // set resolution, size, duration
        int max_w = 0;
        // Zero means an unknown dimension, and it later yields the "  x  " placeholder resolution.
        int max_h = 0;
        String duration = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A bounds-only decode reads the image dimensions from the file header without allocating
        // pixels.
        if (mimeType.toLowerCase().contains("image")) {
            opt.inJustDecodeBounds = true;
            itemNode.upnpClass = "object.item.imageItem";
            itemNode.type = 0;

            BitmapFactory.decodeFile(dataPath, opt);
            max_h = opt.outHeight;
            max_w = opt.outWidth;
        }
        else if (mimeType.toLowerCase().contains("video")) {
            itemNode.upnpClass = "object.item.videoItem";
            itemNode.type = 2;
            String resolution = map.get("resolution");
            if (resolution != null && resolution.length() > 0) {
                // A resolution such as "1920x1080" splits on x into width 1920 and height 1080.
                // Any other token count, or a non-numeric token, leaves both at 0.
                StringTokenizer resolutionST = new StringTokenizer(resolution, "x");
                if (resolutionST.countTokens() == 2) {
                    try {
                        max_w = Integer.valueOf(resolutionST.nextToken());
                        max_h = Integer.valueOf(resolutionST.nextToken());
                    }
                    catch (NumberFormatException numberFormatException) {
                        DLog.w(TAG, "convertContentUriToItemNode", " exception : ", numberFormatException);
                    }
                }
            }
            duration = map.get("duration");
        }
        else if (mimeType.toLowerCase().contains("audio")) {
            itemNode.upnpClass = "object.item.audioItem";

            duration = map.get("duration");
            String artist = map.get("artist");
            if (artist != null && !artist.isEmpty()) {
                AllShareAttributes tempShareAttributes = new AllShareAttributes();
                tempShareAttributes.name = "upnp:artist";
                tempShareAttributes.value = artist;
                itemNode.attributes.add(tempShareAttributes);
            }

            // Genres are read from the "genres" sub-path of the audio URI, and only the first
            // returned name is used.
            Uri genreUri = Uri.withAppendedPath(uri, "genres");
            String[] projection = new String[]
            {
                "name"
            };
            Cursor cursor = mContext.getContentResolver().query(genreUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String genre = cursor.getString(0);
                    if (genre != null && !genre.isEmpty()) {
                        AllShareAttributes tempShareAttributes = new AllShareAttributes();
                        tempShareAttributes.name =  "upnp:genre";
                        tempShareAttributes.value = genre;
                        itemNode.attributes.add(tempShareAttributes);
                    }
                }
                cursor.close();
            }
        }

        // set resource
        AllShareResource resource = new AllShareResource();

        // set mimeType
        if (mimeType != null) {
            // Protocol info has the form "http-get:*:<mime>:<extra>". Images use "*", while video
            // and audio use a fixed operation/flags suffix, and "audio/mpeg" also gets the MP3
            // profile. A MIME type containing none of the three words leaves protocolInfo unset.
            resource.mimeType = mimeType;
            if (mimeType.toLowerCase().contains("image")) {
                resource.protocolInfo = ("http-get:*:" + mimeType + ":*");
            }
            else if (mimeType.toLowerCase().contains("video")) {
                resource.protocolInfo = "http-get:*:"
                        + mimeType
                        + ":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
            }
            else if (mimeType.toLowerCase().contains("audio")) {
                if ( ( mimeType.equals("audio/mpeg") ) ) {
                       resource.protocolInfo = "http-get:*:"
                            + mimeType
                            + ":DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                } else {
                    resource.protocolInfo = "http-get:*:"
                            + mimeType
                            + ":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                }
            }
        }
        // set uri
        resource.URI = uri.toString();
        // set resolution
        if (max_w != 0 && max_h != 0) {
            // For example, 1920 by 1080 becomes "1920x1080"; if either side is 0 the placeholder
            // is used.
            String resolution = max_w + "x" + max_h;
            resource.resolution = resolution;
        }
        else {
            resource.resolution = "  x  ";
        }
        // set size
        if (dataSize != null) {
            try {
                // An unparsable size falls back to 0 rather than failing the conversion.
                resource.size = Long.parseLong(dataSize);
            }
            catch (Exception e) {
                resource.size = 0L;
            }
        }
        else {
            resource.size = 0L;
        }
        // set duration
        if (duration != null) {
            long durationMS = 0;
            try {
                // Duration is parsed as an int of milliseconds. Non-numeric text, or a value
                // beyond int range, leaves 0, which is then formatted by TimeUtil.
                durationMS = Integer.parseInt(duration);
            }
            catch (Exception e) {
                // Just use default value if the duration value is not proper.
            }

            resource.duration = TimeUtil.getTimeString(durationMS);
        }
        else {
            resource.duration = "0:00:00";
        }

        resource.transport = "http";
        resource.bitrate = "";
        resource.extension = "";

        resource.resource_attributes = new ArrayList<>();

        itemNode.resources.add(resource);
        // set thumbnail
        if (mimeType != null) {
            if (mimeType.toLowerCase().contains("image")) {
                // Only images take a real thumbnail resolution, from the width and height columns;
                // other types use the placeholder.
                String width = map.get("width");
                String height = map.get("height");
                if (width != null && height != null) {
                    itemNode.thumbnail.resolution = (width + "x" + height);
                }
                else {
                    itemNode.thumbnail.resolution = "  x  ";
                }
            }
            else if (mimeType.toLowerCase().contains("video")) {
                itemNode.thumbnail.resolution = "  x  ";
            }
            else if (mimeType.toLowerCase().contains("audio")) {
                itemNode.thumbnail.resolution = "  x  ";
            }
        }
        // The thumbnail URI stays null unless an image has a matching thumbnail row.
        itemNode.thumbnail.uri = null;
        if (mimeType != null) {
            itemNode.thumbnail.protocolinfo = "http-get:*:" + mimeType + ":*";
            // set thumbnail uri
            if (mimeType.toLowerCase().contains("image")) {
                // The image row's _id is the key into the thumbnail tables' image_id column.
                String imageId = map.get("_id");
                Uri thumbnailShowingUri = ContentsHelper.queryImageThumbnailUri(
                                                                                mContext,
                                                                                imageId);
                if (thumbnailShowingUri != null) {
                    itemNode.thumbnail.uri = thumbnailShowingUri.toString();
                }
            }
        }
        itemNode.thumbnail.size = "";
        // set id
        itemNode.objectID = "1";
        itemNode.parentID = "0";

        // The main cursor stays open until here and is closed on this success path as well as on
        // each early return after the query.
        c.close();
        return itemNode;
    }

    /**
     * Parsing Uri to Hashmap
     *
     * @return the column values of the single row the uri points to, or null
     *         if the query fails or does not return exactly one row
     */
    public static HashMap<String, String> parseUri(Context mContext, Uri uri) {
        if (mContext == null || uri == null) {
            return null;
        }

        HashMap<String, String> dataInfo = new HashMap<String, String>();
        Cursor resultCursor = null;

        try {
            resultCursor = mContext.getContentResolver().query(uri, null, null, null, null);
        }
        catch (Exception e) {
            DLog.w(TAG, "parseUri", "convertContentUriToItemNode : cursor have problem ", e);
        }

        if (resultCursor == null)
            return null;

        if (resultCursor.getCount() != 1) {
            resultCursor.close();
            return null; // if this Uri is not have data or have 2 or more data
        }

        // adapt cursor, if it is only one, make map
        while (resultCursor.moveToNext()) {
            // Same single-row column-to-string copy as in convertContentUriToItemNode, without any
            // interpretation of the values.
            for (int i = 0; i < resultCursor.getColumnCount(); i++) {
                dataInfo.put(resultCursor.getColumnName(i), resultCursor.getString(i));
            }
        }

        resultCursor.close();

        return dataInfo;
    }

    /**
     * Decodes the whole file into a bitmap; the result is null if the file cannot be decoded.
     */
    private static Bitmap loadBitmapImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = 640;
        options.outWidth = 480;

        Bitmap mBitmapImage = BitmapFactory.decodeFile(filePath, options);

        return mBitmapImage;
    }

    /**
     * Creates the file if it is absent and writes the bitmap as JPEG at quality 100. Errors are
     * printed rather than thrown, so the caller records the path even when writing failed. The
     * stream is closed in finally.
     */
    private static void saveBitmapToFileCache(Bitmap mBitmapImage, String strFilePath) {
        File fileCacheItem = new File(strFilePath);
        OutputStream out = null;
        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            mBitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes only when the path names an existing regular file; null paths and directories are
     * ignored, and the delete result is not checked.
     */
    public static void deleteFile(String strFilePath) {
        if (strFilePath != null) {
            File cacheFile = new File(strFilePath);
            if (cacheFile != null && cacheFile.isFile() && cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }
}
