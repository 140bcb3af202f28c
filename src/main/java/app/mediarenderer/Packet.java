package app.mediarenderer;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import app.model.Caption2;
import app.model.ContentItem;
import app.model.ContentSource;
import app.model.ItemInfo.BrowseResult;
import app.model.ItemInfo.ContainerInfo;
import app.model.ItemInfo.ItemDetails;
import app.model.ItemInfo.MediaItem;
import app.model.ItemInfo.ResourceInfo;
import app.status.MimeTypeHelper;
import app.support.DurationFormatter;

/**
 * Values sent to a renderer: the DIDL-Lite metadata of SetAVTransportURI and its kin, MIME types
 * and seek targets. The metadata comes back XML-escaped, ready to stand as the text of a SOAP
 * argument.
 */
public final class Packet {

    static final String DIDL_OPEN = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:sec=\"http://www.sec.co.kr/\">";

    static final String DLNA_STREAMING = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";

    /**
     * A local item can be played when it is one of the media types that MediaItem knows: image
     * (0), audio (1) or video (2).
     */
    public static boolean isValid(ContentItem item) {
        return item != null && item.getPosition() >= 0 && item.getPosition() <= 2;
    }

    /**
     * The given MIME type, or else the one guessed from the path's extension, or else "".
     */
    public static String resolveMimeType(String path, String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType;
        }
        String guessed = MimeTypeHelper.guessMimeType(path);
        return guessed == null ? "" : guessed;
    }

    /**
     * A REL_TIME / ABS_TIME seek target from seconds: 100 gives "00:01:40".
     */
    public static String formatTime(long seconds) {
        return DurationFormatter.formatDuration(seconds * 1000);
    }

    /**
     * Metadata of one item served at uri (or, for WEB content, the web URI itself). subtitles maps
     * an extension to the served subtitle URI, captions holds Caption2 entries, and album is the
     * album-art URI when there is one.
     */
    public static String buildItemMetaData(String uri, String id, String mimeType, String title, String upnpClass,
                                           ResourceInfo resource, Map subtitles, List captions, String artist,
                                           String album, ContentSource source, String deviceIp) {
        StringBuilder xml = new StringBuilder(DIDL_OPEN);
        xml.append("<item id=\"").append(TextUtils.isEmpty(id) ? "0" : String.valueOf(id.hashCode()))
                .append("\" parentID=\"-1\" restricted=\"1\">");
        element(xml, "dc:title", TextUtils.isEmpty(title) ? "Unknown" : title);
        element(xml, "upnp:class", upnpClass);
        element(xml, "upnp:artist", artist);
        element(xml, "upnp:albumArtURI", album);
        appendSubtitles(xml, subtitles, captions);
        String fourthField = source == ContentSource.WEB || mimeType == null || mimeType.startsWith("image") ? "*" : DLNA_STREAMING;
        xml.append("<res protocolInfo=\"http-get:*:").append(mimeType).append(':').append(fourthField).append('"');
        if (resource != null) {
            attribute(xml, "duration", resource.getDuration());
            attribute(xml, "size", resource.getSize());
        }
        xml.append('>').append(escape(uri)).append("</res></item></DIDL-Lite>");
        return escape(xml.toString());
    }

    /**
     * Metadata of the first item of result (a MediaItem made from a ContentItem): its title
     * (creator), class (date), date (title), properties (resources) and res entries (tags).
     */
    public static String buildBrowseMetaData(MediaRendererController controller, BrowseResult result, Map subtitles,
                                             List captions) {
        MediaItem item = (MediaItem) result.getContainers().get(0);
        StringBuilder xml = new StringBuilder(DIDL_OPEN);
        xml.append("<item id=\"").append(escape(item.getId())).append("\" parentID=\"").append(escape(item.getParentId()))
                .append("\" restricted=\"1\">");
        element(xml, "dc:title", item.getCreator());
        element(xml, "upnp:class", item.getDate());
        element(xml, "dc:date", item.getTitle());
        for (ContainerInfo property : (List<ContainerInfo>) item.getResources()) {
            // The album-art entry holds a phone path, which the renderer cannot read.
            if (property.getId() != null && property.getId().contains(":") && !"upnp:albumart".equals(property.getId())) {
                element(xml, property.getId(), property.getTitle());
            }
        }
        appendSubtitles(xml, subtitles, captions);
        for (ItemDetails res : (List<ItemDetails>) item.getTags()) {
            xml.append("<res");
            attribute(xml, "protocolInfo", res.getId());
            attribute(xml, "size", String.valueOf(res.getSize()));
            attribute(xml, "duration", res.getCreator());
            attribute(xml, "resolution", res.getGenre() == null || res.getGenre().trim().equals("x") ? null : res.getGenre());
            xml.append('>').append(escape(res.getParentId())).append("</res>");
        }
        xml.append("</item></DIDL-Lite>");
        return escape(xml.toString());
    }

    static void appendSubtitles(StringBuilder xml, Map subtitles, List captions) {
        if (subtitles != null) {
            for (Map.Entry entry : (Iterable<Map.Entry>) subtitles.entrySet()) {
                xml.append("<sec:CaptionInfoEx sec:type=\"").append(escape((String) entry.getKey())).append("\">")
                        .append(escape((String) entry.getValue())).append("</sec:CaptionInfoEx>");
            }
        }
        if (captions != null) {
            for (Caption2 caption : (List<Caption2>) captions) {
                xml.append("<sec:CaptionInfoEx sec:type=\"").append(escape(caption.getCaptionType())).append("\">")
                        .append(escape(caption.getCaptionUri())).append("</sec:CaptionInfoEx>");
            }
        }
    }

    static void element(StringBuilder xml, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    static void attribute(StringBuilder xml, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
