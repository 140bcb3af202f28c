/*
 * Checks the log-masking helper on a message holding an IPv4 address and a UUID, which keep only
 * their last octet and last group, and on file paths.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrivacyMaskerTest {
    @Test
    public void masksAddressesAndUuidsInALogLine() {
        String line = PrivacyMasker.obscureMessage(
                "device 192.168.10.42 uuid:12345678-abcd-ef01-2345-6789abcdef01 ready");
        assertTrue(line, line.contains("***.***.***.42"));
        assertFalse(line, line.contains("192.168"));
        assertTrue(line, line.contains("********-****-****-****-6789abcdef01"));
        assertFalse(line, line.contains("12345678-abcd"));
    }

    @Test
    public void masksEachFolderOfAPathAndKeepsTheExtension() {
        // Each name keeps its first character and its last two before any extension: "sdcard"
        // becomes "s***rd" and "song" becomes "s*ng", while separators and ".mp3" stay.
        assertEquals("/s***rd/M**ic/s*ng.mp3", PrivacyMasker.obscureFilePath("/sdcard/Music/song.mp3"));
        assertEquals("", PrivacyMasker.obscureFilePath(null));
    }
}
