package upnp.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Reads HTTP dates (RFC 1123), such as an SSDP DATE header.
 */
public final class DateParser {
    private DateParser() {
    }

    /**
     * Milliseconds since the epoch, or 0 for null or an unreadable date.
     */
    public static long parseDate(String httpDate) {
        if (httpDate == null) {
            return 0;
        }
        try {
            return ZonedDateTime.parse(httpDate.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0;
        }
    }
}
