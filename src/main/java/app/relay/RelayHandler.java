/*
 * Static helpers for relay content. generateRelayId returns the existing id for a known uri. For a
 * new uri, it derives an id from the uri's hash and registers an entry, a session and the headers
 * through RelayFacade. normalizeMimeType turns the audio, video and image wildcards into concrete
 * types. clearRelayCache deletes the whole cache folder that RelayCache files live in, and
 * getRelayDir gives the base folder both use.
 */
package app.relay;

import com.samsung.android.upnp.common.ErrorException;

import android.os.Environment;

import java.io.File;
import java.util.Map;

import allshare.error.ErrorCode;
import storage.FileUtils;
import app.support.Logger;

public abstract class RelayHandler {
    public final static Logger LOG = Logger.create("MrcpRelayHandler", "UPNP");

    public RelayHandler() {
    }

    /**
     * Throws ErrorException for a null or empty uri. Otherwise the same uri returns the same id on
     * every call once its entry exists.
     */
    public static String generateRelayId(String uri, Map headers, String mimeType) throws ErrorException {
        if(uri != null && !uri.isEmpty()) {
            String relayId = RelayFacade.findRelayPath(uri);
            if (!relayId.isEmpty()) {
                return relayId;
            } else {
                // The id is the decimal form of String.hashCode; a hash of -42 gives "-42".
                relayId = String.valueOf(uri.hashCode());
                String realMime = normalizeMimeType(mimeType);
                // An empty mime type gives null, which is only logged and is still stored as the
                // entry's content type.
                if (realMime == null) {
                    LOG.debug("generateRelayId", "Invalid mimetype");
                }

                RelayFacade.createRelayEntry(relayId, realMime);
                RelayFacade.initRelaySession(relayId, uri);
                RelayFacade.putHeaders(relayId, headers);
                return relayId;
            }
        } else {
            throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM, "generateRelayId", "Invalid webUri");
        }
    }

    /**
     * Deletes the cache folder and everything in it. Failures and exceptions are logged and not
     * thrown.
     */
    public static void clearRelayCache() {
        try {
            String cacheDir = getRelayDir() + "/cache";
            if (!FileUtils.deleteDirectory(new File(cacheDir))) {
                LOG.errorAndStore("clearRelayCache", "clearRelayCache: Clear Relay Cache Dir Failed");
            }
        } catch (Exception e) {
            LOG.warn("clearRelayCache", "Exception - " + e);
            e.printStackTrace();
        }
    }

    public static String normalizeMimeType(String mime) {
        String normalized = null;
        if (mime.isEmpty()) {
            return normalized;
        } else {
            if (mime.equals("audio/*")) {
                normalized = "audio/mpeg";
            } else if (mime.equals("video/*")) {
                normalized = "video/mp4";
            } else if (mime.equals("image/*")) {
                normalized = "image/jpeg";
            } else {
                normalized = mime;
            }

            return normalized;
        }
    }

    public static String getRelayDir() {
        // The external storage that /sdcard names on a phone.
        String relayDir = Environment.getExternalStorageDirectory() + "/relay";
        return relayDir;
    }
}
