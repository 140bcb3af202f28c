/*
 * Stand-in for the client SDK's com.samsung.android.allshare.Item, which can't be had here: its
 * media type and seek mode enums, sent by name, and an item read from the Bundle a client sends
 * (title, MIME type, URI, file size under the keys the service reads).
 */
package com.samsung.android.allshare;

import android.net.Uri;
import android.os.Bundle;

public abstract class Item {
    public enum MediaType {
        ITEM_AUDIO, ITEM_IMAGE, ITEM_VIDEO, ITEM_FOLDER, ITEM_UNKNOWN;

        public String enumToString() {
            return name();
        }

        /** ITEM_UNKNOWN for a name that is none of these. */
        public static MediaType stringToEnum(String name) {
            for (MediaType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return ITEM_UNKNOWN;
        }
    }

    public enum SeekMode {
        BYTE, TIME, ANY, NONE, UNKNOWN;

        public String enumToString() {
            return name();
        }
    }

    protected final Bundle mBundle;

    protected Item(Bundle bundle) {
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public abstract MediaType getType();

    /** The item's Bundle, as IBundleHolder gives it. */
    public Bundle getBundle() {
        return mBundle;
    }

    public String getTitle() {
        return mBundle.getString("BUNDLE_STRING_ITEM_TITLE");
    }

    public String getMimetype() {
        return mBundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
    }

    public Uri getURI() {
        return mBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
    }

    public long getFileSize() {
        return mBundle.getLong("BUNDLE_LONG_ITEM_FILE_SIZE");
    }
}
