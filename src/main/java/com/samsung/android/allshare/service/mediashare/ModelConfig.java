/*
 * Reads device settings from a content provider of attribute and value rows and builds the name
 * the device presents. getFriendlyName first asks isContainAttribute whether a friendlyName row
 * exists, then fetches its value with queryValue. Without that row it builds the name from a phone
 * or tablet prefix and the build model. Both helpers query every row of the config URI and do the
 * matching in the Java loop rather than in the query.
 */
package com.samsung.android.allshare.service.mediashare;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;

public class ModelConfig {
    /**
     * Rows from this provider are read by column position, 0 for _id, 1 for attribute and 2 for
     * value, matching the projection the helpers pass.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.samsung.android.nearby.mediaserver.config/config");

    protected static final String[] PROJECTION_CONTACT = new String[] {
            "_id", "display_name",
            "display_name_alt",
            "sort_key", "starred",
            "contact_presence", "contact_status",
            "photo_id", "photo_thumb_uri",
            "lookup", "phonetic_name",
            "has_phone_number",
            "sort_key_alt", "link",
            "is_user_profile",
    };

    protected Context mServiceManager = null;

    public ModelConfig(Context serviceManager) {
        mServiceManager = serviceManager;
    }

    /**
     * Scans all rows in _id order and does not stop at a match, so when several rows share the
     * attribute the value from the highest _id wins. Returns null when the cursor is null or no
     * row matches.
     */
    protected String queryValue(String attr) {
        String ret = null;
        Cursor c = mServiceManager.getContentResolver().query(CONTENT_URI,
                new String[] {
                        "_id", "attribute", "value"
                }, null, null, "_id ASC");

        if (c != null) {
            while (c.moveToNext()) {
                String attrName = c.getString(1);
                if (attrName.equals(attr)) {
                    ret = c.getString(2);
                }
            }
            c.close();
        }

        return ret;
    }

    /**
     * Returns false when the query throws SQLException or yields no cursor. Otherwise it stops at
     * the first row whose attribute equals attr, then closes the cursor.
     */
    protected boolean isContainAttribute(String attr) {
        boolean ret = false;
        Cursor c;
        try {
            c = mServiceManager.getContentResolver().query(CONTENT_URI,
                    new String[] {
                            "_id", "attribute", "value"
                    }, null, null, "_id ASC");
            if (c == null) {
                return ret;
            }
        } catch (SQLException e) {
            return ret;
        }

        while (c.moveToNext()) {
            String attrName = c.getString(1);
            if (attrName.equals(attr)) {
                ret = true;
                break;
            }
        }
        c.close();
        return ret;
    }

    /**
     * When the friendlyName row exists but its value is null, the default "[Phone]Samsung Mobile"
     * stays. Without the row, a smallestScreenWidthDp of 720 and a model string M give
     * "[Tablet]M", while 360 gives "[Phone]M".
     */
    public String getFriendlyName() {
        boolean isExist = isContainAttribute("friendlyName");

        String ret = "[Phone]Samsung Mobile";

        if (isExist) {
            String str = queryValue("friendlyName");
            if (str != null) {
                ret = str;
            }
        } else {
            try {
                String modelPrefix = "[Phone]";

                int diaplaySize = mServiceManager.getResources()
                        .getConfiguration().smallestScreenWidthDp;
                // devices with a smallest width of 600dp or more are treated as tablets
                if (diaplaySize >= 600) {
                    modelPrefix = "[Tablet]";
                }

                if (Build.MODEL != null) {
                    ret = modelPrefix + Build.MODEL;
                } else {
                    ret = modelPrefix + "Samsung Mobile";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

}
