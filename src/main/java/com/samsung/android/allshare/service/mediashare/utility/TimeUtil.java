/*
 * Converts media time values between clock strings and numbers. getTimeString turns milliseconds
 * into "HH:MM:SS". getTimeLong parses "h:m:s" or "m:s" into seconds and returns -1 on bad input.
 * convertTimeStringToInteger parses a clock string into milliseconds. The two parsers return
 * different units.
 */
package com.samsung.android.allshare.service.mediashare.utility;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;

public class TimeUtil {
    private static final String TAG = "TimeUtil";
    public static final int TIMEOUT = 30000;
    public static final int POLLINGTIME = 6000;

    /**
     * For example, 3725000 ms gives ss=3725 and mm=62, then ss=5, hh=1, mm=2, producing
     * "01:02:05". Hours are not capped, so 100 hours or more print with more than two digits.
     */
    public static String getTimeString(long millisecond) {
        String result = null;

        if (millisecond > 0) {
            long ss = millisecond / 1000;
            long mm = (ss == 0) ? 0 : (ss / 60);
            long hh;

            ss = ss % 60;
            hh = mm / 60;
            mm = mm % 60;

            result = String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            result = "00:00:00";
        }
        return result;
    }

    /**
     * Returns seconds, for example "01:02:03.500" becomes "01:02:03" and then 3723. It returns -1
     * for null, an empty string, a single field or a number that cannot be parsed.
     */
    public static long getTimeLong(String time) {
        long result = -1;

        try {
            if (time != null && time.length() > 0) {
                int index = time.indexOf(".");
                if (index != -1) {
                    time = time.substring(0, index);
                }

                String[] timeArray = time.split(":");
                int timeLength = timeArray.length;

                int hh = 0;
                int mm = 0;
                int ss = 0;

                if (timeLength > 2) {
                    hh = Integer.parseInt(timeArray[0]);
                    mm = Integer.parseInt(timeArray[1]);
                    ss = Integer.parseInt(timeArray[2]);
                } else if (timeLength > 1) {
                    mm = Integer.parseInt(timeArray[0]);
                    ss = Integer.parseInt(timeArray[1]);
                } else {
                    return result;
                }

                // Minutes and seconds are accepted up to 60 inclusive, while hours have no upper
                // bound.
                if (hh < 0 || mm < 0 || mm > 60 || ss < 0 || ss > 60) {
                    return result;
                }

                // The 60L factors keep the hour product in long arithmetic.
                result = ((hh * 60L * 60L) + (mm * 60) + (ss));
            }
        } catch (NumberFormatException e) {
            DLog.w(TAG, "getTimeLong", "formatTime NumberFormatException", e);
        }
        return result;
    }

    /**
     * Returns milliseconds, or -1 for null, and parse errors are not caught here. Strings of
     * length 5 ("mm:ss") or 4 ("m:ss") are padded to three fields, so "1:05" becomes "00:01:05",
     * which is 65 s or 65000 ms. A string with no colon throws on the substring calls.
     */
    public static long convertTimeStringToInteger(String time) {
        long timeinMillis = 0;
        long timeinSecs = 0;

        if (time == null) {
            return -1;
        }
        if (time.length() == 5) {
            time = "00:" + time;
        } else if (time.length() == 4) {
            time = "00:0" + time;
        }
        int indexhrs = time.indexOf(":");
        int indexmins = time.lastIndexOf(":");
        String hrs = time.substring(0, indexhrs);
        String mins = time.substring(indexhrs + 1, indexmins);
        String secs = time.substring(indexmins + 1, time.length());
        timeinSecs = (Long.valueOf(hrs) * 60 * 60) + (Long.valueOf(mins) * 60) + Long.valueOf(secs);
        timeinMillis = timeinSecs * 1000;
        return timeinMillis;
    }
}
