/*
 * Holds the resource IDs of the inbound download screen's texts as static int fields, each read
 * from the generated R.string class when this class is first loaded.
 */
package resources;

import com.samsung.android.allshare.service.mediashare.R;

/**
 * The inbound download screen's strings.
 */
public abstract class Strings {
    public static int inbound_description = R.string.inbound_description;
    public static int inbound_download_cancel = R.string.inbound_download_cancel;
    /**
     * A resource ID, not the text itself; a caller resolves it through the Android resources
     * before showing it.
     */
    public static int inbound_download_count = R.string.inbound_download_count;
    public static int inbound_download_error_count = R.string.inbound_download_error_count;
    public static int inbound_download_error_total = R.string.inbound_download_error_total;
    public static int inbound_download_multi_item = R.string.inbound_download_multi_item;
    public static int inbound_download_single_item = R.string.inbound_download_single_item;
    public static int inbound_file_not_found = R.string.inbound_file_not_found;
    public static int inbound_multiple_file = R.string.inbound_multiple_file;
    public static int inbound_size = R.string.inbound_size;
}
