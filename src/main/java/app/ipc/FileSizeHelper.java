package app.ipc;

import android.content.Context;

import app.support.Logger;

public abstract class FileSizeHelper {

    public static final Logger LOG = Logger.create2(FileSizeHelper.class.getSimpleName(), "ServiceCommon");

    /**
     * Returns the formatted file size, or "Wrong size" for a negative size.
     */
    public static String toDisplaySize(final Context context, final long sysFileSize) {

        String size = "Wrong size";

        // Negative sizes get the fixed placeholder; zero goes on to formatFileSize and shows in
        // the megabyte unit.
        if (sysFileSize < 0) {
            size = "Wrong size";
        } else {
            size = FileSizeUtils.formatFileSize(context, sysFileSize);
        }

        return size;
    }
}
