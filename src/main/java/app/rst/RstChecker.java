/*
 * Checks whether an image file has a restart marker (FF D0 to FF D7) directly before its
 * end-of-image marker (FF D9) and, if so, serves the file's bytes with those two marker bytes cut
 * out. The constructor runs scanFile once. scanFile reads the whole file into memory, keeps it as
 * rstStream and sets removable, markerOffset and rstOffset; openWithoutRst then builds its result
 * from that state. For files that SemExtendedFormat accepts, the 8-byte window searched sits just
 * before the earliest appended data block, which findSefOffset locates. Files whose EXIF Make tag
 * doesn't match are never marked removable.
 */
package app.rst;

import android.media.ExifInterface;
import android.util.Log;

import com.samsung.android.media.SemExtendedFormat;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RstChecker {
    public static final boolean loggable = Log.isLoggable( "RstCheker", Log.DEBUG );
    public String filename;
    
    /**
     * True only when an RST marker immediately precedes the EOI; then markerOffset is the EOI's
     * file position and rstOffset the RST's.
     */
    public boolean removable = false;
    public int rstOffset;
    public int markerOffset;
    
    public Long fileLength = 0L;
    /**
     * The whole file as read by scanFile, rewound to position 0; openWithoutRst either returns it
     * or reads from it, which advances its position.
     */
    public InputStream rstStream = null;
    
    /**
     * A null or empty name is rejected with NullPointerException; otherwise the file is scanned at
     * once, so I/O failures surface here as unchecked throws.
     */
    public RstChecker(String fileName){
        Log.d("RstCheker", "RstChecker filename");
        if(fileName != null && fileName.length() > 0){
            filename = fileName;
            scanFile(fileName);
        }else{
            throw new NullPointerException("filename cannot be null");
        }
    }
    
    public boolean isRemovable(){
        Log.d("RstCheker", "isRemovableRstMarker : " + removable);
        
        return removable;
    }
    
    /**
     * The result is two bytes shorter than the file when removable, and as long as the file
     * otherwise.
     */
    public InputStream openWithoutRst() throws IOException{
        Log.d("RstCheker", "removeRsteoiMarker ");

        int arrayLength = fileLength.intValue();

        if(removable){
            arrayLength = arrayLength - 2;
        }
        
        byte[] data = new byte[arrayLength];
        
        // Hands back the stream kept by scanFile when there is one; it is null when scanFile
        // returned early, before reading (maker mismatch or offset too small), so the file is read
        // afresh.
        if(removable == false){
            if(rstStream != null){
                Log.d("RstCheker", "removeRsteoiMarker X, noRst");
                return rstStream;
            }
            
            FileInputStream fis;
            fis = new FileInputStream(filename);
            fis.read(data, 0, arrayLength);
            closeQuietly(fis);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            
            Log.d("RstCheker", "removeRsteoiMarker X");
            
            return bais;
        }
        
        // Copies everything before the RST, skips its two bytes, then copies the rest. Example: a
        // 1000-byte plain file with RST at 996 and EOI at 998 gives a 998-byte array: 996 bytes,
        // skip 2, then the final 2 EOI bytes.
        rstStream.read(data, 0, rstOffset);
        rstStream.skip(2);
        rstStream.read(data, rstOffset, arrayLength - rstOffset);
        
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        
        Log.d("RstCheker", "removeRsteoiMarker X, fixed input");
        
        return bais;
    }
    
    /**
     * Swallows checked exceptions from close() but lets RuntimeExceptions through.
     */
    public static void closeQuietly(Closeable c) {
        if(c != null) {
            try {
                c.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Any failure, including the IOException from reading EXIF, is rethrown through sneakyThrow,
     * so callers get it without a throws clause.
     */
    public final void scanFile(String fileName){
        try {
            Log.d("RstCheker", "findRst");
            
            File mFile = new File(fileName);
            
            fileLength = mFile.length();
            
            // Stops before the file contents are read, leaving rstStream null.
            if(isMakeSamsung(fileName) == false){
                removable = false;
                return;
            }
            
            boolean issef = SemExtendedFormat.isValidFile(mFile);
            
            Long offset = 0L;
            
            if(issef){
                Long sefOffset = findSefOffset(fileName);
                Log.i("RstCheker", "sefOffset : " + sefOffset);
                // A sefOffset below 8, including the 0 returned when there are no keys, leaves no
                // room for the 8-byte window.
                if(sefOffset < 8){
                    removable = false;
                    return;
                }
                offset = sefOffset - 8;  
            }else{
                // Without extended data, the window is the file's last 8 bytes.
                offset = fileLength - 8;
            }
            
            if(offset <= 0){
                removable = false;
                return;
            }else{
                Log.d("RstCheker", "isSef : " + issef + " , tailOffset : " + offset);
            }
            
            FileInputStream fis;
            
            fis = new FileInputStream(fileName);
            
            // The whole file is held in one array sized from the long length.
            int arrayLength = fileLength.intValue();
            byte[] data;
            try {
                data = new byte[arrayLength];
                fis.read(data, 0, arrayLength);
            } finally {
                closeQuietly(fis);
            }
            
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            
            byte[] last_eight = new byte[8];
            // Copies the window, then reset() returns to the default mark at position 0, so
            // rstStream starts at the file's first byte.
            bais.skip(offset);
            bais.read(last_eight);
            bais.reset();            

            rstStream = bais;

            // the EOI marker is expected in the last two bytes; SEF files may also have it two bytes earlier
            int base = 6;
            // The index-2 fallback is tried only for extended-format files; a plain file needs the
            // EOI at index 6.
            if(isEoi(last_eight, 6) == false && issef){
                if(isEoi(last_eight, 2) == false){
                    removable = false;
                    return;
                }
                base = 2;
            }

            // This is the EOI's position in the file; the RST must occupy window index base - 2,
            // the two bytes just before it.
            markerOffset = offset.intValue() + base;
            
            if(isRstMarker(last_eight, base - 2) == false){
                removable = false;
                return;
            }
            
            removable = true;
            rstOffset = markerOffset - 2;
            
            Log.d("RstCheker", "RstChecker : X , rstOffset:" + rstOffset);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Picks the smallest data offset among all keys, then subtracts that key's name length and a
     * further 8. Example: keys at offsets 5000 and 4200, the latter with a 7-character name, give
     * 4200 - 7 - 8 = 4185. With no keys it returns 0.
     */
    public final Long findSefOffset(String fileName){
        File mFile = new File(fileName);
        String [] keys = SemExtendedFormat.getKeyNameArray(mFile);
        if(keys.length <= 0){
            return 0L;
        }
        
        Long offset = 0L;
        String key = "";
        
        for (int i = 0; i < keys.length; i++) {
            SemExtendedFormat.DataPosition dataPosition = SemExtendedFormat.getDataPosition(mFile, keys[i]);
            
            if(offset == 0 || offset > dataPosition.offset){
                offset = dataPosition.offset;
                key = keys[i];
            }
        }
        
        offset = offset - key.length();
        
        return offset - 8;
    }
    
    /**
     * True when data[index] and data[index + 1] are FF D9; index + 1 must lie inside the array.
     */
    public final boolean isEoi(byte[] data, int index){
        byte marker = data[index];
        
        if( marker == (byte)0xff && data[index + 1] == (byte)0xd9 ){
            return true;
        }else{
            Log.e("RstCheker", "isEOI: false " + Integer.toHexString(data[index] & 0xff) +","+Integer.toHexString(data[index + 1] & 0xff));
            return false;
        }
    }
    
    /**
     * Accepts FF followed by D0 to D7. The range test on signed bytes still holds because D0 to D7
     * are all negative (-48 to -41) and keep their order.
     */
    public final boolean isRstMarker(byte[] data, int index){
        byte marker = data[index];
        
        if(marker != (byte)0xff){
            Log.e("RstCheker", "isRST: MARKER false ");
            return false;
        }
        
        byte rst = data[index + 1];
        
        if( rst >= (byte)0xd0 && rst <= (byte)0xd7 ){
            Log.d("RstCheker", "isRST true, rst: " + Integer.toHexString(data[index + 1] & 0xff));
            return true;
        }else{
            Log.e("RstCheker", "isRST: false ");
            return false;
        }
    }
    
    /**
     * A missing Make tag counts as no match; the comparison ignores case.
     */
    public final boolean isMakeSamsung(String filename) throws IOException{      
        String make = "";

        ExifInterface exifInterface = new ExifInterface(filename);
        make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);

        Log.i("RstCheker", "make: " + make);

        if(make != null && make.equalsIgnoreCase("samsung")){
            return true;
        }else{
            Log.e("RstCheker", "make is not samsung : ");
            return false;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable passes through; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
