package app.ipc;

import android.content.Context;
import android.content.res.Resources;
import android.text.BidiFormatter;
import android.text.TextUtils;
import android.view.View;

import app.support.DeviceUtils;
import resources2.ResourceIdsGroupA;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public abstract class FileSizeUtils {

    public static String bidiWrap(Context context, String source) {
        // In a right-to-left locale the text is wrapped so that the number and unit keep their
        // order among RTL text.
        int dir = TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale);
        if (dir == View.LAYOUT_DIRECTION_RTL) {
            return BidiFormatter.getInstance(true).unicodeWrap(source);
        }
        return source;
    }

    /**
     * Formats the file size, with data and size unit, from the given resource
     *
     * @param resources specifies the resource which guides formatting file size
     * @param sizeByte specifies the size (in byte) of the file
     * @param isFloorNumberForDross specifies whether to format last minor digits using floor method (only used when DeviceUtils.isChina())
     * @return SizeParts which holds number part and unit part respectively
     */
    public static SizeParts formatSizeParts(Resources resources, long sizeByte, boolean isFloorNumberForDross) {
        DecimalFormat df;
        String unitOfSize;
        String numberOfSize;
        // Zero is shown in the megabyte unit, not in bytes.
        if (sizeByte == 0) {
            numberOfSize = new DecimalFormat().format(0);
            unitOfSize = resources.getString(ResourceIdsGroupA.unitMegaByte);
        } else if (sizeByte < 1000) {
            numberOfSize = new DecimalFormat().format(sizeByte);
            unitOfSize = resources.getString(ResourceIdsGroupA.unitByte);
        } else if (sizeByte < 1000 * 1000) {
            // Thresholds are decimal but divisors are binary: 999,999 bytes shows as 976 KB
            // because integer division truncates, and 1,000,000 bytes shows as 0.95 MB.
            numberOfSize = new DecimalFormat().format(sizeByte / 1024);
            unitOfSize = resources.getString(ResourceIdsGroupA.unitKiloByte);
        } else if (sizeByte < 1000 * 1000 * 1000){
            // (XX.XX Mbyte)
            int i = (int)(sizeByte / (1024 * 1024));
            if (i < 10) {
                df = new DecimalFormat("0.##");
            } else if (i < 100) {
                df = new DecimalFormat("#0.#");
            } else {
                df = new DecimalFormat("##0");
            }
            df.setRoundingMode(RoundingMode.DOWN);
            numberOfSize = df.format(sizeByte / (1024.0 * 1024.0));
            unitOfSize = resources.getString(ResourceIdsGroupA.unitMegaByte);
        } else {
            // (XXX.XX GByte)
            df = new DecimalFormat("##0.#");
            // formatFileSize passes false, so its output rounds up here.
            if (DeviceUtils.isChina()) {
                df.setRoundingMode(isFloorNumberForDross ? RoundingMode.DOWN : RoundingMode.UP);
            } else {
                df.setRoundingMode(RoundingMode.HALF_UP);
            }
            numberOfSize = df.format(sizeByte/(1024.0 * 1024.0 * 1024.0));
            unitOfSize = resources.getString(ResourceIdsGroupA.unitGigaByte);
        }
        return new SizeParts(numberOfSize, unitOfSize);
    }

    /**
     * Returns the size of the given number of bytes in a human-readable format.
     */
    public static String formatFileSize(Context context, long numberOfBytes) {
        SizeParts sizeParts = formatSizeParts(context.getResources(), numberOfBytes, false);
        String formattedString = context.getString(getFileSizeSuffixId(context), sizeParts.number, sizeParts.unit);
        return bidiWrap(context, formattedString);
    }

    public static int getFileSizeSuffixId(Context context) {
        // Looked up by name in the framework resources; getIdentifier returns 0 when no such
        // string is found.
        return context.getResources().getIdentifier("fileSizeSuffix", "string", "android");
    }

    public static class SizeParts {
        public String number;
        public String unit;
        public SizeParts(String number, String unit) {
            this.number = number;
            this.unit = unit;
        }
    }
}
