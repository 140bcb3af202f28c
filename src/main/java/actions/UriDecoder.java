package actions;

import com.samsung.android.allshare.service.mediashare.helper.ResourceUriHelper;

/**
 * Turns the XML entities of a URI carried in a LastChange value back into characters.
 */
public class UriDecoder {

    public static String decode(String escapedUri) {
        return ResourceUriHelper.unEscapeUri(escapedUri);
    }
}
