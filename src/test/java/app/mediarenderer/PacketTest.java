/*
 * Pins the conversions done by Packet and DurationFormatter: seconds to and from time strings,
 * MIME type resolution, and the DIDL-Lite item metadata sent to a renderer. The second test builds
 * metadata for a local movie with an srt subtitle and checks the escaped XML after undoing one
 * level of escaping.
 */
package app.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ContentSource;
import app.model.ItemInfo.ResourceInfo;
import app.support.DurationFormatter;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
    @Test
    public void seekTargetsAndDurationsConvert() {
        assertEquals("00:01:40", Packet.formatTime(100));
        // 3725 seconds = 3600 + 120 + 5, so 01:02:05.
        assertEquals("01:02:05", Packet.formatTime(3725));
        // The fraction is dropped: 1*3600 + 2*60 + 3 = 3723.
        assertEquals(3723, DurationFormatter.parseDuration("1:02:03.500"));
        assertEquals(125, DurationFormatter.parseDuration("02:05"));
        assertEquals(-1, DurationFormatter.parseDuration("NOT_IMPLEMENTED"));
        // A bare number with no colon does not parse and gives -1, like NOT_IMPLEMENTED.
        assertEquals(-1, DurationFormatter.parseDuration("42"));
        assertEquals(100000, DurationFormatter.toMillis("0:01:40"));
        // With no MIME type given, the type comes from the extension regardless of case; a given
        // type wins.
        assertEquals("video/mp4", Packet.resolveMimeType("/sdcard/a.MP4", null));
        assertEquals("audio/x-wav", Packet.resolveMimeType("/sdcard/a.mp4", "audio/x-wav"));
        assertEquals("", Packet.resolveMimeType("/sdcard/noextension", ""));
    }

    @Test
    public void itemMetadataIsEscapedDidlWithResourceAndSubtitles() {
        Map<String, String> subtitles = new HashMap<>();
        subtitles.put("srt", "http://127.0.0.1:3434/subtitle_1.srt");
        String meta = Packet.buildItemMetaData("http://127.0.0.1:3434/-12", "/sdcard/a&b.mp4", "video/mp4", "A & B",
                "object.item.videoItem.movie", new ResourceInfo("1", "t", "0:01:40", null, "1234"), subtitles, null,
                null, null, ContentSource.LOCAL, "127.0.0.2");
        // Undoes one level of escaping, replacing &amp; last so that an entity escaped twice is
        // only unescaped once.
        String didl = meta.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        assertTrue(meta, meta.startsWith("&lt;DIDL-Lite"));
        // The title is escaped inside the DIDL and escaped again as a whole, so one unescape
        // leaves "A &amp; B".
        assertTrue(didl, didl.contains("<dc:title>A &amp; B</dc:title>"));
        assertTrue(didl, didl.contains("<upnp:class>object.item.videoItem.movie</upnp:class>"));
        assertTrue(didl, didl.contains("<sec:CaptionInfoEx sec:type=\"srt\">http://127.0.0.1:3434/subtitle_1.srt</sec:CaptionInfoEx>"));
        // The res element carries the MIME type, the DLNA_STREAMING flags, and the duration and
        // size from ResourceInfo.
        assertTrue(didl, didl.contains("<res protocolInfo=\"http-get:*:video/mp4:" + Packet.DLNA_STREAMING
                + "\" duration=\"0:01:40\" size=\"1234\">http://127.0.0.1:3434/-12</res>"));
    }
}
