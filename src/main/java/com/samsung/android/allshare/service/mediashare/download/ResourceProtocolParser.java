/*
 * Maps a MIME type to a file name extension that starts with a dot. One instance, built when the
 * class is initialized, fills a dictionary from MIME strings to an internal enum.
 * getFileExtensionByMimetype looks the type up there and getFileExtension turns the enum value
 * into the extension string. Null, empty or unmapped types all get ".tmp". The public MIME,
 * extension and DLNA profile constants can be used by other code; only the MIME types entered in
 * the constructor affect the lookup.
 */
package com.samsung.android.allshare.service.mediashare.download;

import java.util.HashMap;

public class ResourceProtocolParser {
    public static final String FILE_EXTENSION_JPEG = ".jpeg";
    public static final String FILE_EXTENSION_PNG = ".png";
    public static final String FILE_EXTENSION_BMP = ".bmp";
    public static final String FILE_EXTENSION_RAW = ".raw";
    public static final String FILE_EXTENSION_ADTS = ".adts";
    public static final String FILE_EXTENSION_MPEG = ".mpeg";
    public static final String FILE_EXTENSION_MP3 = ".mp3";
    public static final String FILE_EXTENSION_WMA = ".wma";
    public static final String FILE_EXTENSION_ASF = ".asf";
    public static final String FILE_EXTENSION_WMV = ".wmv";
    public static final String FILE_EXTENSION_LPCM = ".lpcm";
    public static final String FILE_EXTENSION_AAC = ".aac";
    public static final String FILE_EXTENSION_MP4 = ".mp4";
    public static final String FILE_EXTENSION_3GP = ".3gp";
    public static final String FILE_EXTENSION_3GPP = ".3gpp";
    public static final String FILE_EXTENSION_AVI = ".avi";
    public static final String FILE_EXTENSION_MKV = ".mkv";
    public static final String FILE_EXTENSION_FLV = ".flv";
    public static final String FILE_EXTENSION_WEBM = ".webm";

    // mime types
    public static final String MIME_IMAGE_BMP = "image/bmp";
    public static final String MIME_IMAGE_PNG = "image/png";
    public static final String MIME_IMAGE_JPEG = "image/jpeg";
    /**
     * Gets the ".raw" extension.
     */
    public static final String MIME_AUDIO_RAW = "audio/vnd.dolby.dd-raw";
    public static final String MIME_AUDIO_ADTS = "audio/vnd.dlna.adts";
    public static final String MIME_AUDIO_AAC = "audio/aac";
    /**
     * Gets the ".lpcm" extension.
     */
    public static final String MIME_AUDIO_L16 = "audio/L16";
    public static final String MIME_AUDIO_MP4 = "audio/mp4";
    public static final String MIME_AUDIO_3GPP = "audio/3gpp";
    /**
     * audio/mpeg gives ".mp3", while video/mpeg below gives ".mpeg".
     */
    public static final String MIME_AUDIO_MPEG = "audio/mpeg";
    public static final String MIME_AUDIO_WMA = "audio/x-ms-wma";
    public static final String MIME_VIDEO_MPEG = "video/mpeg";
    public static final String MIME_VIDEO_ASF = "video/x-ms-asf";
    public static final String MIME_VIDEO_WMV = "video/x-ms-wmv";
    public static final String MIME_VIDEO_3GPP = "video/3gpp";
    public static final String MIME_VIDEO_AVI = "video/avi";
    public static final String MIME_VIDEO_DIVX = "video/x-divx";
    public static final String MIME_VIDEO_FLV = "video/flv";
    public static final String MIME_VIDEO_X_FLV = "video/x-flv";
    public static final String MIME_VIDEO_MKV = "video/mkv";
    public static final String MIME_VIDEO_X_MKV = "video/x-mkv";
    public static final String MIME_VIDEO_MATROSKA = "video/x-matroska";
    public static final String MIME_VIDEO_MP4 = "video/mp4";
    /**
     * Shares the MPEG enum value with video/mpeg, so it also gives ".mpeg".
     */
    public static final String MIME_VIDEO_TTS = "video/vnd.dlna.mpeg-tts";
    public static final String MIME_VIDEO_WEBM = "video/webm";
    /**
     * This type has no dictionary entry, so a lookup for it returns ".tmp".
     */
    public static final String MIME_AUDIO_SONY_OMA = "audio/x-sony-oma";

    // DLNA profile IDs
    public static final String JPEG_TN = "JPEG_TN";
    /**
     * The profile IDs are constants only; the extension lookup in this class reads none of them.
     */
    public static final String JPEG_SM = "JPEG_SM";
    public static final String JPEG_LRG = "JPEG_LRG";
    public static final String JPEG_MED = "JPEG_MED";
    public static final String PNG_LRG = "PNG_LRG";
    public static final String PNG_TN = "PNG_TN";
    public static final String BMP = "BMP";
    public static final String LPCM = "LPCM";
    public static final String MP3 = "MP3";
    public static final String WMABASE = "WMABASE";
    public static final String AVC_MP4_BL_CIF15_AAC_520 = "AVC_MP4_BL_CIF15_AAC_520";
    public static final String AAC_ISO_320 = "AAC_ISO_320";
    public static final String MKV = "MKV";
    public static final String AAC_ADTS_320 = "AAC_ADTS_320";

    /**
     * Class initialization builds this once, before any caller can reach it, and the field is
     * never reassigned, so every getParser call returns the same instance.
     */
    private static ResourceProtocolParser parser = new ResourceProtocolParser();
    /**
     * Keys are exact MIME strings. The lookup is case-sensitive and parameters are not removed, so
     * "Video/MP4" or "video/mp4; x=1" fall through to ".tmp".
     */
    private HashMap<String, FILE_EXTENSITON_TYPE> mPostfixDictionary = new HashMap<>();

    public synchronized static ResourceProtocolParser getParser() {
        return parser;
    }

    /**
     * GPP3 serves both audio/3gpp and video/3gpp and gives ".3gpp"; GP3 gives ".3gp".
     */
    private enum FILE_EXTENSITON_TYPE {
        JPEG, PNG, BMP, RAW, GPP3, GP3, MP4, LPCM, MPEG, ADTS, WMA, ASF, WMV, MP3, AVI, AAC, MKV, FLV, WEBM
    }

    /**
     * Several MIME types share one enum value: both 3GPP types give GPP3, both MP4 types give MP4,
     * video/mpeg and the transport-stream type give MPEG, AVI and DivX give AVI, three Matroska
     * spellings give MKV, and two FLV spellings give FLV.
     */
    private ResourceProtocolParser() {
        mPostfixDictionary.put(MIME_IMAGE_JPEG, FILE_EXTENSITON_TYPE.JPEG);
        mPostfixDictionary.put(MIME_IMAGE_PNG, FILE_EXTENSITON_TYPE.PNG);
        mPostfixDictionary.put(MIME_IMAGE_BMP, FILE_EXTENSITON_TYPE.BMP);
        mPostfixDictionary.put(MIME_AUDIO_RAW, FILE_EXTENSITON_TYPE.RAW);
        mPostfixDictionary.put(MIME_AUDIO_ADTS, FILE_EXTENSITON_TYPE.ADTS);
        mPostfixDictionary.put(MIME_VIDEO_ASF, FILE_EXTENSITON_TYPE.ASF);
        mPostfixDictionary.put(MIME_AUDIO_3GPP, FILE_EXTENSITON_TYPE.GPP3);
        mPostfixDictionary.put(MIME_VIDEO_3GPP, FILE_EXTENSITON_TYPE.GPP3);
        mPostfixDictionary.put(MIME_AUDIO_L16, FILE_EXTENSITON_TYPE.LPCM);
        // The audio MP4 type also gets ".mp4".
        mPostfixDictionary.put(MIME_AUDIO_MP4, FILE_EXTENSITON_TYPE.MP4);
        mPostfixDictionary.put(MIME_VIDEO_MP4, FILE_EXTENSITON_TYPE.MP4);
        mPostfixDictionary.put(MIME_AUDIO_MPEG, FILE_EXTENSITON_TYPE.MP3);
        mPostfixDictionary.put(MIME_VIDEO_MPEG, FILE_EXTENSITON_TYPE.MPEG);
        mPostfixDictionary.put(MIME_VIDEO_TTS, FILE_EXTENSITON_TYPE.MPEG);
        mPostfixDictionary.put(MIME_AUDIO_WMA, FILE_EXTENSITON_TYPE.WMA);
        mPostfixDictionary.put(MIME_VIDEO_WMV, FILE_EXTENSITON_TYPE.WMV);
        mPostfixDictionary.put(MIME_VIDEO_AVI, FILE_EXTENSITON_TYPE.AVI);
        mPostfixDictionary.put(MIME_VIDEO_DIVX, FILE_EXTENSITON_TYPE.AVI);
        mPostfixDictionary.put(MIME_AUDIO_AAC, FILE_EXTENSITON_TYPE.AAC);
        mPostfixDictionary.put(MIME_VIDEO_MKV, FILE_EXTENSITON_TYPE.MKV);
        mPostfixDictionary.put(MIME_VIDEO_X_MKV, FILE_EXTENSITON_TYPE.MKV);
        mPostfixDictionary.put(MIME_VIDEO_MATROSKA, FILE_EXTENSITON_TYPE.MKV);
        mPostfixDictionary.put(MIME_VIDEO_FLV, FILE_EXTENSITON_TYPE.FLV);
        mPostfixDictionary.put(MIME_VIDEO_X_FLV, FILE_EXTENSITON_TYPE.FLV);
        mPostfixDictionary.put(MIME_VIDEO_WEBM, FILE_EXTENSITON_TYPE.WEBM);
    }

    private String getFileExtension(FILE_EXTENSITON_TYPE type) {
        String fileExtension = "";
        // Each of the nineteen enum constants has its own case, so every value the dictionary
        // returns maps to a non-empty extension.
        switch (type) {
            case JPEG:
                fileExtension = FILE_EXTENSION_JPEG;
                break;
            case PNG:
                fileExtension = FILE_EXTENSION_PNG;
                break;
            case BMP:
                fileExtension = FILE_EXTENSION_BMP;
                break;
            case RAW:
                fileExtension = FILE_EXTENSION_RAW;
                break;
            case ADTS:
                fileExtension = FILE_EXTENSION_ADTS;
                break;
            case ASF:
                fileExtension = FILE_EXTENSION_ASF;
                break;
            // GPP3 gives the four-letter ".3gpp", not ".3gp".
            case GPP3:
                fileExtension = FILE_EXTENSION_3GPP;
                break;
            case GP3:
                fileExtension = FILE_EXTENSION_3GP;
                break;
            case LPCM:
                fileExtension = FILE_EXTENSION_LPCM;
                break;
            case MP3:
                fileExtension = FILE_EXTENSION_MP3;
                break;
            case MPEG:
                fileExtension = FILE_EXTENSION_MPEG;
                break;
            case WMA:
                fileExtension = FILE_EXTENSION_WMA;
                break;
            case WMV:
                fileExtension = FILE_EXTENSION_WMV;
                break;
            case MP4:
                fileExtension = FILE_EXTENSION_MP4;
                break;
            case AVI:
                fileExtension = FILE_EXTENSION_AVI;
                break;
            case AAC:
                fileExtension = FILE_EXTENSION_AAC;
                break;
            case MKV:
                fileExtension = FILE_EXTENSION_MKV;
                break;
            case FLV:
                fileExtension = FILE_EXTENSION_FLV;
                break;
            case WEBM:
                fileExtension = FILE_EXTENSION_WEBM;
                break;
        }
        return fileExtension;
    }

    public String getFileExtensionByMimetype(String mimeType) {
        // Examples: "image/jpeg" gives ".jpeg", "video/x-matroska" gives ".mkv", "audio/mpeg"
        // gives ".mp3", and "application/pdf", "" or null give ".tmp".
        String result = ".tmp";
        // The null check runs first, so isEmpty is never called on null.
        if (mimeType == null || mimeType.isEmpty()) {
            result = getDefaultFileExtension(mimeType);
        } else {
            // The map stores no null values, so a null result here means the MIME type has no
            // entry.
            if (mPostfixDictionary.get(mimeType) == null) {
                result = getDefaultFileExtension(mimeType);
            } else {
                result = getFileExtension(mPostfixDictionary.get(mimeType));
            }
        }
        return result;
    }

    private String getDefaultFileExtension(String mimeType) {
        // Returns ".tmp" whatever argument it gets, null included.
        return ".tmp";
    }
}
