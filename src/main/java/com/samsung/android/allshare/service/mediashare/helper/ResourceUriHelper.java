/*
 * Turns the resource list of an AllShareObject into lists of URI strings, either as given or with
 * everything up to the second colon cut off, and undoes a fixed set of XML entity escapes in a
 * URI. All methods are static and keep no state. Both list methods return null for a null item,
 * and the one that strips the host part also returns null when no URI survives.
 */
package com.samsung.android.allshare.service.mediashare.helper;

import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;

import java.util.ArrayList;

public class ResourceUriHelper {

    /**
     * Each resource URI goes through getResourceUriWithoutDeviceIP, and null or empty results are
     * skipped, including those of URIs with fewer than two colons, so only URIs that had a host
     * part to remove reach the list.
     */
    public static ArrayList<String> getResourceUriListWithoutDeviceIP(AllShareObject contentItem) {
        ArrayList<String> uriList = null;

        if (contentItem != null) {
            uriList = new ArrayList<String>();
            String uri = null;

            for (AllShareResource resource : contentItem.resources) {
                if (resource != null) {
                    uri = resource.URI;
                    uri = getResourceUriWithoutDeviceIP(uri);
                    if (uri != null && !uri.isEmpty()) {
                        uriList.add(uri);
                    }
                }
            }
            // An item whose resources all failed yields null, not an empty list.
            if (uriList.size() <= 0) {
                uriList = null;
            }
        }

        return uriList;
    }


    private static String getResourceUriWithoutDeviceIP(String fullUri) {
        String resultUri = null;
        if (fullUri != null) {
            StringBuilder resultUriBuider = new StringBuilder();
            String[] sp;
            try {
                sp = fullUri.split(":");

                if (sp != null && sp.length >= 3) {
                    for (int i = 2; i < sp.length; i++) {
                        resultUriBuider.append(sp[i]);
                        resultUriBuider.append(":");
                    }

                    // Removes the ':' appended after the last part; any content in the builder
                    // here ends with one.
                    if (resultUriBuider.length() > 0) {
                        resultUriBuider.deleteCharAt(resultUriBuider.length() - 1);
                    }
                }

                resultUri = resultUriBuider.toString();
            } catch (Exception e) {
                resultUri = null;
            }
        }
        return resultUri;
    }

    /**
     * Unlike the method above, URIs keep their host part, and the thumbnail URI is placed first,
     * before the resource URIs; contentItem.thumbnail must be non-null here.
     */
    public static ArrayList<String> getResourceUriListWithDeviceIP(AllShareObject contentItem) {
        ArrayList<String> uriList = null;

        if (contentItem != null) {
            uriList = new ArrayList<String>();
            String thumbnailResUri = contentItem.thumbnail.uri;
            uriList.add(thumbnailResUri);

            String uri = null;

            for (AllShareResource resource : contentItem.resources) {
                if (resource != null) {
                    uri = resource.URI;

                    if (uri != null && !uri.isEmpty()) {
                        uriList.add(uri);
                    }
                }
            }
            if (uriList.size() <= 0) {
                uriList = null;
            }
        }

        return uriList;
    }


    public static String unEscapeUri(String escapedUri) {
        String resultUri = escapedUri;

        // "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<". escapedUri
        // must not be null.
        if (resultUri.matches(".*[&]+(lt|gt|apos|nbsp|quot|amp)+[;]+.*")) {
            resultUri = resultUri
                    .replaceAll("&lt;", "<")
                    .replaceAll("&gt;", ">")
                    .replaceAll("&apos;", "'")
                    .replaceAll("&nbsp;", " ")
                    .replaceAll("&quot;", "\"")
                    .replaceAll("&amp;", "&");
        }
        return resultUri;
    }
}
