/*
 * Classifies and rewrites MIME type strings for media items. getMediaItemType sorts a type into
 * image, audio, video or unknown by prefix. normalizeMime and fixLegacyMime replace a few
 * alternate spellings with one preferred form, and getMimeForExtension picks a type for a file
 * extension. The extension lookup reads the shared static mimeEntries table, which the static
 * initializer fills once when the class is loaded, keyed by a category word joined directly to the
 * extension. The class has only static members, and none of its methods trim or lower-case input,
 * so all matching is case-sensitive.
 */
package mime;

import app.model.ItemInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class MimeTypes {
    /**
     * Tests prefixes in a fixed order and returns on the first hit. For example, "video/mp4"
     * passes the third test and gives ITEM_VIDEO, while "text/plain" fails every test and gives
     * ITEM_UNKNOWN. A null argument throws NullPointerException at the isEmpty call, since nothing
     * checks for it first.
     */
    public static ItemInfo.ItemType getMediaItemType(String mimeType) {
        if (mimeType.isEmpty()) {
            return ItemInfo.ItemType.ITEM_UNKNOWN;
        }

        if (mimeType.startsWith("image")) {
            return ItemInfo.ItemType.ITEM_IMAGE;
        } else if (mimeType.startsWith("audio")) {
            return ItemInfo.ItemType.ITEM_AUDIO;
        } else if (mimeType.startsWith("video")) {
            return ItemInfo.ItemType.ITEM_VIDEO;
        }

        // Generic binary types are classed as video, not unknown, and because startsWith is used,
        // a value with parameters such as "application/octet-stream; x=1" also matches.
        // "binary/octet-stream" does not match here, but fixLegacyMime turns it into "video/mp4",
        // which the video test above accepts.
        if (mimeType.startsWith("application/octet-stream")) {
            return ItemInfo.ItemType.ITEM_VIDEO;
        }

        if (mimeType.startsWith("application/x-shockwave-flash")) {
            return ItemInfo.ItemType.ITEM_VIDEO;
        }

        // Needs its own test because the value begins with "flv-", so the application/octet-stream
        // prefix test never matches it.
        if (mimeType.startsWith("flv-application/octet-stream")) {
            return ItemInfo.ItemType.ITEM_VIDEO;
        }

        return ItemInfo.ItemType.ITEM_UNKNOWN;
    }

    /**
     * Normalize different mime formats; returns null for types that are not audio, image or video.
     */
    public static String normalizeMime(String mime) {
        // A null input skips every branch and comes back as null.
        if(mime != null) {
            // Branches use contains, not startsWith, and run in audio, image, video order. So a
            // string holding both "audio" and "video" takes the audio branch, and one like
            // "application/x-audio" is kept unchanged rather than turned to null.
            if (mime.contains("audio")) {
                if (mime.equals("audio/x-wav")) {
                    mime = "audio/wav";
                }
            } else if (mime.contains("image")) {
                if (mime.equals("image/x-ms-bmp")) {
                    mime = "image/bmp";
                } else if (mime.equals("image/jpg")) {
                    mime = "image/jpeg";
                }
            } else if (mime.contains("video")) {
                // Both Matroska spellings collapse to "video/x-mkv", which is also the second
                // value of every "mkv" entry in mimeEntries.
                if (mime.equals("video/mkv") || mime.equals("video/x-matroska")) {
                    mime = "video/x-mkv";
                } else if(mime.equals("video/flv")){
                    mime = "video/x-flv";
                }
            } else {
                // Anything naming none of the three media words is dropped, so "text/plain" or
                // "application/pdf" returns null; callers must handle a null result even for
                // non-null input.
                mime = null;
            }
        }
        return mime;
    }

    /**
     * Builds the lookup key by joining the category word to the extension with no separator, so
     * the extension must have no leading dot and must match the table's case. Name "my audio" with
     * extension "wav" gives key "audiowav" and the first WAV entry's type, while ".wav" or "WAV"
     * misses and falls back to "audio/mpeg".
     */
    public static String getMimeForExtension(String extension, String name){
        // The name is checked for image first, then audio, then video, so a name containing both
        // "image" and "video" is treated as image. A null name throws NullPointerException here.
        if(name.contains("image")){
            // A null extension becomes the text "null" inside the key, which matches nothing, so
            // the category default is returned.
            MimeEntry [] mimeEntry = (MimeEntry[]) mimeEntries.get("image" + extension);
            if(mimeEntry == null){
                return "image/jpeg";
            }
            // Only index 0 of the stored array is read, so the order of each array in the table
            // decides the answer.
            return mimeEntry[0].getMimeType();
        }else if(name.contains("audio")){
            MimeEntry [] mimeEntry = (MimeEntry[]) mimeEntries.get("audio" + extension);
            if(mimeEntry == null){
                return "audio/mpeg";
            }
            return mimeEntry[0].getMimeType();
        }else if(name.contains("video")){
            MimeEntry [] mimeEntry = (MimeEntry[]) mimeEntries.get("video" + extension);
            if(mimeEntry == null){
                return "video/mp4";
            }
            return mimeEntry[0].getMimeType();
        }

        // Names with none of the three category words get the generic binary type, which
        // getMediaItemType in turn reports as video.
        return "application/octet-stream";
    }

    /**
     * Maps a few nonstandard mime types to standard ones.
     */
    public static String fixLegacyMime(String mimeType) {
        // Comparisons are exact and case-sensitive, so anything else, including "AUDIO/X-MPEG", is
        // returned unchanged; a null argument throws NullPointerException.
        if (mimeType.equals("audio/x-mpeg")) {
            return "audio/mpeg";
        } else if (mimeType.equals("binary/octet-stream")) {
            // A "binary/octet-stream" value is treated as MP4 video rather than left generic.
            return "video/mp4";
        }

        return mimeType;
    }

    //mime, mime, ext
    final static public Map mimeEntries = new HashMap<>(128);
    static {
        // The raw Map holds MimeEntry arrays keyed by category word plus extension; being raw,
        // every read needs the MimeEntry[] cast used in getMimeForExtension. The map is public and
        // mutable, and a put with an existing key replaces the earlier array.
        MimeEntry[] imageBMP ={
                new MimeEntry("image/bmp", "image/bmp", "bmp"),
                new MimeEntry("image/x-windows-bmp", "image/bmp", "bmp")
        };
        mimeEntries.put("image" + "bmp", imageBMP);

        MimeEntry[] imageJPEG ={
                new MimeEntry("image/jpeg", "image/jpeg", "jpg"),
                new MimeEntry("image/jpg", "image/jpeg", "jpg")
        };
        mimeEntries.put("image" + "jpg", imageJPEG);

        MimeEntry[] imageGIF ={
                new MimeEntry("image/gif", "image/gif", "gif")
        };
        mimeEntries.put("image" + "gif", imageGIF);

        MimeEntry[] imageMPO ={
                new MimeEntry("image/mpo", "image/mpo", "mpo")
        };
        mimeEntries.put("image" + "mpo", imageMPO);

        MimeEntry[] imageTIFF1 ={
                new MimeEntry("image/tiff", "image/tiff", "tif")
        };
        mimeEntries.put("image" + "tif", imageTIFF1);

        MimeEntry[] imageTIFF2 ={
                new MimeEntry("image/tiff", "image/tiff", "tiff"),
                new MimeEntry("image/tiff", "image/tiff", "tif")
        };
        // The key comes from this put, not from the extensions inside the entries. This array also
        // holds a "tif" entry, yet "tif" lookups go to the separate array stored under "imagetif".
        mimeEntries.put("image" + "tiff", imageTIFF2);


        MimeEntry[] imagePNG ={
                new MimeEntry("image/png", "image/png", "png")
        };
        mimeEntries.put("image" + "png", imagePNG);

        // One extension can appear under several categories because the category word is part of
        // the key. "ogg" is stored here as "audioogg" and again as "videoogg", and "mp4" and "3gp"
        // work the same way.
        MimeEntry[] audioOGG = {
                new MimeEntry("audio/ogg", "audio/ogg", "ogg")
        };
        mimeEntries.put("audio" + "ogg", audioOGG);

        MimeEntry[] audioOGA = {
                new MimeEntry("audio/ogg", "audio/ogg", "oga")
        };
        mimeEntries.put("audio" + "oga", audioOGA);



        MimeEntry[] audioRA = {
                new MimeEntry("audio/vnd.rn-realaudio", "audio/vnd.rn-realaudio", "ra"),
                new MimeEntry("audio/x.pn-realaudio", "audio/vnd.rn-realaudio", "ra")
        };
        mimeEntries.put("audio" + "ra", audioRA);

        MimeEntry[] audioWAV = {
                new MimeEntry("audio/wav", "audio/wav", "wav"),
                new MimeEntry("audio/wave", "audio/wav", "wav"),
                new MimeEntry("audio/x-wav", "audio/wav", "wav"),
                new MimeEntry("audio/vnd.wave", "audio/wav", "wav")
        };
        mimeEntries.put("audio" + "wav", audioWAV);

        MimeEntry[] audio3gp = {
                new MimeEntry("audio/3gpp", "audio/3gpp", "3gp")
        };
        mimeEntries.put("audio" + "3gp", audio3gp);

        MimeEntry[] audio3gpp = {
                new MimeEntry("audio/3gpp", "audio/3gpp", "3gpp")
        };
        mimeEntries.put("audio" + "3gpp", audio3gpp);

        MimeEntry[] audio3ga = {
                new MimeEntry("audio/3gpp", "audio/3gpp", "3ga")
        };
        mimeEntries.put("audio" + "3ga", audio3ga);
        MimeEntry[] audio3g2 = {
                new MimeEntry("audio/3gpp2", "audio/3gpp2", "3g2")
        };
        mimeEntries.put("audio" + "3g2", audio3g2);

        MimeEntry[] audioAMR = {
                new MimeEntry("audio/amr", "audio/amr", "amr")
        };
        mimeEntries.put("audio" + "amr", audioAMR);

        MimeEntry[] audioAC4 = {
                new MimeEntry("audio/x-ac3", "audio/x-ac3", "ac4")
        };
        mimeEntries.put("audio" + "ac4", audioAC4);

        MimeEntry[] audioADTS = {
                new MimeEntry("audio/vnd.dlna.adts", "audio/vnd.dlna.adts", "adts")
        };
        mimeEntries.put("audio" + "adts", audioADTS);

        MimeEntry[] audioAPE = {
                new MimeEntry("audio/x-ape", "audio/x-ape", "ape")
        };
        mimeEntries.put("audio" + "ape", audioAPE);

        MimeEntry[] audioAU = {
                new MimeEntry("audio/basic", "audio/basic", "au")
        };
        mimeEntries.put("audio" + "au", audioAU);

        MimeEntry[] audioFLAC = {
                new MimeEntry("audio/x-flac", "audio/x-flac", "flac"),
                new MimeEntry("audio/flac", "audio/x-flac", "flac")
        };

        mimeEntries.put("audio" + "flac", audioFLAC);

        MimeEntry[] audioL16 = {
                new MimeEntry("audio/L16", "audio/L16", "pcm")
        };
        mimeEntries.put("audio" + "pcm", audioL16);


        MimeEntry[] audioM4A = {
                new MimeEntry("audio/x-m4a", "audio/x-m4a", "m4a")
        };
        mimeEntries.put("audio" + "m4a", audioM4A);

        MimeEntry[] audioDLNAPCM = {
                new MimeEntry("audio/mp4", "audio/mp4", "mp4")
        };
        mimeEntries.put("audio" + "mp4", audioDLNAPCM);

        MimeEntry[] audioF4A = {
                new MimeEntry("audio/mp4", "audio/mp4", "f4a")
        };
        mimeEntries.put("audio" + "f4a", audioF4A);

        MimeEntry[] audioF4B = {
                new MimeEntry("audio/mp4", "audio/mp4", "f4b")
        };
        mimeEntries.put("audio" + "f4b", audioF4B);

        // For "mp2" the first entry's type is returned, so swapping these two entries changes what
        // getMimeForExtension reports.
        MimeEntry[] audioMP2 = {
                new MimeEntry("audio/mp2", "audio/mp2", "mp2"),
                new MimeEntry("audio/mpeg", "audio/mpeg", "mp2")
        };
        mimeEntries.put("audio" + "mp2", audioMP2);

        MimeEntry[] audioMPEG = {
                new MimeEntry("audio/mpeg", "audio/mpeg", "mp3")
        };
        mimeEntries.put("audio" + "mp3", audioMPEG);

        MimeEntry[] audioMP1 = {
                new MimeEntry("audio/mpeg", "audio/mpeg", "mp1")
        };
        mimeEntries.put("audio" + "mp1", audioMP1);

        MimeEntry[] audioM1A = {
                new MimeEntry("audio/mpeg", "audio/mpeg", "m1a")
        };
        mimeEntries.put("audio" + "m1a", audioM1A);

        MimeEntry[] audioM2A = {
                new MimeEntry("audio/mpeg", "audio/mpeg", "m2a")
        };
        mimeEntries.put("audio" + "m2a", audioM2A);

        MimeEntry[] audioMPA = {
                new MimeEntry("audio/mpeg", "audio/mpeg", "mpa")
        };
        mimeEntries.put("audio" + "mpa", audioMPA);

        MimeEntry[] audioRAW = {
                new MimeEntry("audio/vnd.dolby.dd-raw", "audio/vnd.dolby.dd-raw", "raw")
        };
        mimeEntries.put("audio" + "raw", audioRAW);

        MimeEntry[] audioVOX = {
                new MimeEntry("audio/vox", "audio/vox", "vox")
        };
        mimeEntries.put("audio" + "vox", audioVOX);

        MimeEntry[] audioWMA = {
                new MimeEntry("audio/x-ms-wma", "audio/x-ms-wma", "wma")
        };
        mimeEntries.put("audio" + "wma", audioWMA);

        MimeEntry[] audioAIF = {
                new MimeEntry("audio/aiff", "audio/aiff", "aif")
        };
        mimeEntries.put("audio" + "aif", audioAIF);

        MimeEntry[] audioAIFF = {
                new MimeEntry("audio/aiff", "audio/aiff", "aiff")
        };
        mimeEntries.put("audio" + "aiff", audioAIFF);

        MimeEntry[] audioAIFC = {
                new MimeEntry("audio/aiff", "audio/aiff", "aifc")
        };
        mimeEntries.put("audio" + "aifc", audioAIFC);

        MimeEntry[] audioM3U = {
                new MimeEntry("audio/x-mpegurl", "audio/x-mpegurl", "m3u")
        };
        mimeEntries.put("audio" + "m3u", audioM3U);

        MimeEntry[] audioM3U8 = {
                new MimeEntry("audio/x-mpegurl", "audio/x-mpegurl", "m3u8")
        };
        mimeEntries.put("audio" + "m3u8", audioM3U8);

        // ---------Video----------

        MimeEntry[] videoAVI = {
                new MimeEntry("video/avi", "video/avi", "avi"),
                new MimeEntry("video/x-msvideo", "video/avi", "avi"),
                new MimeEntry("video/msvideo", "video/avi", "avi"),
                new MimeEntry("video/x-ms-avi", "video/avi", "avi"),
                new MimeEntry("video/vnd.avi", "video/avi", "avi")
        };
        mimeEntries.put("video" + "avi", videoAVI);

        MimeEntry[] videoMPG = {
                new MimeEntry("video/mpeg", "video/mpeg", "mpg"),
                new MimeEntry("video/mpeg2", "video/mpeg", "mpg"),
                new MimeEntry("video/mp2p", "video/mp2p", "mpg"),
                new MimeEntry("video/vnd.dlna.mpeg-tts", "video/mpeg", "mpg"),
                new MimeEntry("video/mp1s", "video/mp1s", "mpg")
        };
        mimeEntries.put("video" + "mpg", videoMPG);

        MimeEntry[] videoMPEG = {
                new MimeEntry("video/mpeg", "video/mpeg", "mpeg"),
                new MimeEntry("video/vnd.dlna.mpeg-tts", "video/mpeg", "mpg"),
                new MimeEntry("video/mp2p", "video/mp2p", "mpeg"),
                new MimeEntry("video/mp1s", "video/mp1s", "mpeg")
        };
        mimeEntries.put("video" + "mpeg", videoMPEG);

        MimeEntry[] videoM1V = {
                new MimeEntry("video/mpeg", "video/mpeg", "m1v")
        };
        mimeEntries.put("video" + "m1v", videoM1V);

        MimeEntry[] videoMPV = {
                new MimeEntry("video/mpeg", "video/mpeg", "mpv"),
                new MimeEntry("video/x-skm", "video/x-skm", "skm")
        };
        // This array is reached only through the key "videompv". Its second entry names "skm", but
        // "skm" lookups use the array stored under "videoskm".
        mimeEntries.put("video" + "mpv", videoMPV);

        MimeEntry[] videoVOB = {
                new MimeEntry("video/mpeg", "video/mpeg", "vob"),
                new MimeEntry("video/dvd", "video/mp2p", "vob"),
                new MimeEntry("video/x-ms-vob", "video/mp2p", "vob"),
                new MimeEntry("video/dvd", "video/mp1s", "vob"),
                new MimeEntry("video/x-ms-vob", "video/mp1s", "vob")
        };
        mimeEntries.put("video" + "vob", videoVOB);

        // Lookups for "ts" read only the first of these three entries.
        MimeEntry[] videoTS = {
                new MimeEntry("video/mp2t", "video/mp2t", "ts"),
                new MimeEntry("video/mt2t", "video/mt2t", "ts"),
                new MimeEntry("video/mpeg", "video/mt2t", "ts")
        };
        mimeEntries.put("video" + "ts", videoTS);

        MimeEntry[] videoM2TS = {
                new MimeEntry("video/mp2t", "video/mp2t", "m2ts")
        };
        mimeEntries.put("video" + "m2ts", videoM2TS);

        MimeEntry[] videoMTS = {
                new MimeEntry("video/mp2t", "video/mp2t", "MTS")
        };
        // This key is upper-case, so only extension "MTS" matches; "mts" finds nothing and falls
        // back to "video/mp4".
        mimeEntries.put("video" + "MTS", videoMTS);

        MimeEntry[] videoPS = {
                new MimeEntry("video/mp2p", "video/mp2p", "ps"),
                new MimeEntry("video/mp1s", "video/mp1s", "ps")
        };
        mimeEntries.put("video" + "ps", videoPS);

        MimeEntry[] videoM2PS = {
                new MimeEntry("video/mp2p", "video/mp2p", "m2p"),
                new MimeEntry("video/mp1s", "video/mp1s", "m2p")
        };
        mimeEntries.put("video" + "m2p", videoM2PS);

        MimeEntry[] videoMKV = {
                new MimeEntry("video/x-mkv", "video/x-mkv", "mkv"),
                new MimeEntry("video/mkv", "video/x-mkv", "mkv"),
                new MimeEntry("video/x-matroska", "video/x-mkv", "mkv")
        };
        mimeEntries.put("video" + "mkv", videoMKV);

        MimeEntry[] videoOGG = {
                new MimeEntry("video/ogg", "video/ogg", "ogg")
        };
        mimeEntries.put("video" + "ogg", videoOGG);


        MimeEntry[] videoOGV = {
                new MimeEntry("video/ogg", "video/ogg", "ogv")
        };
        mimeEntries.put("video" + "ogv", videoOGV);

        MimeEntry[] videoASF = {
                new MimeEntry("video/x-ms-asf", "video/x-ms-asf", "asf")
        };
        mimeEntries.put("video" + "asf", videoASF);

        MimeEntry[] videoDIVX = {
                new MimeEntry("video/x-divx", "video/x-divx", "divx")
        };
        mimeEntries.put("video" + "divx", videoDIVX);

        MimeEntry[] videoFLV = {
                new MimeEntry("video/x-flv", "video/x-flv", "flv")
        };
        mimeEntries.put("video" + "flv", videoFLV);

        MimeEntry[] videoF4V = {
                new MimeEntry("video/x-flv", "video/x-flv", "f4v")
        };
        mimeEntries.put("video" + "f4v", videoF4V);

        MimeEntry[] videoF4P = {
                new MimeEntry("video/x-flv", "video/x-flv", "f4p")
        };
        mimeEntries.put("video" + "f4p", videoF4P);

        MimeEntry[] videoM4V = {
                new MimeEntry("video/x-m4v", "video/x-m4v", "m4v")
        };
        mimeEntries.put("video" + "m4v", videoM4V);

        MimeEntry[] videoMP4 = {
                new MimeEntry("video/mp4", "video/mp4", "mp4")
        };
        mimeEntries.put("video" + "mp4", videoMP4);

        MimeEntry[] videoSKM = {
                new MimeEntry("video/x-skm", "video/x-skm", "skm")
        };
        mimeEntries.put("video" + "skm", videoSKM);

        MimeEntry[] videoMV = {
                new MimeEntry("video/quicktime", "video/quicktime", "mov")
        };
        mimeEntries.put("video" + "mov", videoMV);

        MimeEntry[] videoRM = {
                new MimeEntry("video/vnd.rn-realmedia", "video/vnd.rn-realmedia", "rm")
        };
        mimeEntries.put("video" + "rm", videoRM);

        MimeEntry[] videoRMVB = {
                new MimeEntry("video/vnd.rn-realmedia-vbr", "video/vnd.rn-realmedia-vbr", "rmvb")
        };
        mimeEntries.put("video" + "rmvb", videoRMVB);

        MimeEntry[] videoWMV= {
                new MimeEntry("video/x-ms-wmv", "video/x-ms-wmv", "wmv"),
                new MimeEntry("video/x-ms-asf", "video/x-ms-asf", "wmv")
        };
        mimeEntries.put("video" + "wmv", videoWMV);

        // Stored under "video3gp", apart from the "audio3gp" array, so the category word in the
        // name decides which type a 3gp file gets.
        MimeEntry[] video3GP= {
                new MimeEntry("video/3gpp", "video/3gpp", "3gp"),
                new MimeEntry("video/mp4", "video/3gpp", "3gp")
        };
        mimeEntries.put("video" + "3gp", video3GP);

        MimeEntry[] video3G2= {
                new MimeEntry("video/3gpp2", "video/3gpp2", "3g2")
        };
        mimeEntries.put("video" + "3g2", video3G2);

        MimeEntry[] videoh261= {
                new MimeEntry("video/h261", "video/h261", "h261")
        };
        mimeEntries.put("video" + "h261", videoh261);

        MimeEntry[] videoh262= {
                new MimeEntry("video/h262", "video/h262", "h262")
        };
        mimeEntries.put("video" + "h262", videoh262);

        MimeEntry[] videoh263= {
                new MimeEntry("video/h263", "video/h263", "h263")
        };
        // Adding a type means building its array with the preferred entry first and putting it
        // under the category word plus the exact extension text.
        mimeEntries.put("video" + "h263", videoh263);
    }
}
