package app.ipc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.support.Logger;

public abstract class UriUtils {
    public static final Logger logger = Logger.create2("UriUtils", "ServiceCommon");
    public static final Uri[] contentUris = {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI
    };

    public static String stripFileScheme(String uri) {
        if(uri != null && uri.startsWith("file://"))
            return uri.substring(7);
        return uri;
    }

    public static String resolvePath(Context context, String source) {
        if(source == null || source.isEmpty())
            return null;

        if(source.startsWith("/"))
            return source;

        if(source.startsWith("file://"))
            return source.substring(7);

        if(source.startsWith("content://"))
            return getFilePathFromUri(context, Uri.parse(source));

        return null;
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        if(uri == null)
            return null;
        String res = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if(contentResolver == null)
                return null;

            // Reads the _data column of the first row. A missing column or an empty result makes
            // the cursor throw, which is logged and turns into a null result, and the cursor is
            // closed in every case.
            cursor = contentResolver.query(uri, null, null, null, null);

            if(cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                res = cursor.getString(columnIndex);
            }
        } catch(Exception e) {
            logger.errorWithThrowable("getFilePathFromUri", "Exception ", e);
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return res;
    }
}
