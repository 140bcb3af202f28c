/*
 * Converts media-server objects and discovered devices into Android Bundles under fixed string
 * keys. It also resolves seek modes, bitrates, durations and local network addresses for those
 * bundles. createAllShareObjectBundle picks one representative resource for the item-level fields
 * and adds a per-resource list built by createResourceBundleList. Seek modes come from the
 * two-digit DLNA.ORG_OP value in the protocol info, which getModeByBit turns into a SeekMode.
 * Device bundles are cached in a static map until removeDeviceBundle evicts them, so repeated
 * lookups of the same device return the same Bundle instance.
 */
package com.samsung.android.allshare.service.mediashare.handler;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.Device.DeviceDomain;
import com.samsung.android.allshare.Device.DeviceType;
import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.Item.SeekMode;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceIcon;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareAttributes;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;
import com.samsung.android.allshare.service.mediashare.utility.TimeUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BundleCreator {

    private static final String TAG = "BundleCreator";
    /**
     * Cache of built device bundles, keyed by the device UDN concatenated with its type; filled by
     * createDeviceBundle and emptied entry by entry by removeDeviceBundle.
     */
    private static HashMap<String, Bundle> sDeviceList = new HashMap<String, Bundle>();

    private final static String CHANNELNR_NAME = "upnp:channelNr";
    private final static String ALBUM_NAME = "upnp:album";
    private final static String ARTIST_NAME = "upnp:artist";
    private final static String GENRE_NAME = "upnp:genre";

    public static Bundle createAllShareObjectBundle(AllShareObject item) {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_STRING_ITEM_TITLE", item.objectName);
        bundle.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY", "MEDIA_SERVER");
        // Maps the numeric object type to a media type string: 0 image, 1 audio, 2 video, 3
        // folder, anything else unknown. The type-specific branches further down write the same
        // key again for 0, 1 and 2.
        if (item.type == 0) {
            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_IMAGE.enumToString());
        } else if (item.type == 1) {
            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_AUDIO.enumToString());
        } else if (item.type == 2) {
            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_VIDEO.enumToString());
        } else if (item.type == 3) {
            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_FOLDER.enumToString());
        } else {
            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_UNKNOWN.enumToString());
        }


        AllShareResource resource = null; // representative resource

        // All item-level URI, date, MIME type, extension and size keys are written only when at
        // least one resource exists. An item with no resources gets none of them.
        if (item.resources != null && item.resources.size() != 0) {
            // select representative resource: the first one without DLNA.ORG_CI=1
            for (AllShareResource res : item.resources) {
                boolean bOptionalCI = res.protocolInfo != null
                        && res.protocolInfo.contains("DLNA.ORG_CI=1");
                // Takes the first resource whose protocol info is absent or lacks DLNA.ORG_CI=1.
                // If every resource carries that flag, the first resource is used instead, so
                // resource is never null inside this block.
                if (bOptionalCI == false) {
                    resource = res;
                    break;
                }
            }
            if (resource == null) {
                resource = item.resources.get(0);
            }

            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI",
                    Uri.parse(resource.URI));

            bundle.putString("BUNDLE_STRING_ITEM_DATE",
                    item.date);

            bundle.putString("BUNDLE_STRING_ITEM_MIMETYPE", resource.mimeType);

                // A missing or empty extension becomes ".bin"; otherwise a dot is prefixed, e.g.
                // "mp3" becomes ".mp3".
                if (resource.extension == null || resource.extension.isEmpty()) {
                    bundle.putString("BUNDLE_STRING_ITEM_EXTENSION", ".bin");
                } else {
                    bundle.putString("BUNDLE_STRING_ITEM_EXTENSION", "." + resource.extension);
                }

            bundle.putLong("BUNDLE_LONG_ITEM_FILE_SIZE",
                    resource.size);

        }

        // all-resource bundle list
        bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ITEM_RESOURCE_LIST",
                createResourceBundleList(item.resources));

        bundle.putString("BUNDLE_STRING_OBJECT_ID", item.objectID);


        // Stored as a String even though the key says INT; it is null when the item has no
        // upnp:channelNr attribute.
        bundle.putString("BUNDLE_INT_ITEM_CHANNELNR",
                BundleCreator.getAttributeByName(item.attributes, CHANNELNR_NAME));

        if (item.type == 1) { // audio sub type
            String audioSnap = null;
            if (item.thumbnail != null) {
                audioSnap = item.thumbnail.uri;
            }

            // An absent thumbnail still writes the key with a null value, so readers see the key
            // present but empty.
            if (audioSnap == null || audioSnap.isEmpty()) {
                bundle.putParcelable("BUNDLE_PARCELABLE_AUDIO_ITEM_ALBUMART", null);
            } else {
                bundle.putParcelable("BUNDLE_PARCELABLE_AUDIO_ITEM_ALBUMART", Uri.parse(item.thumbnail.uri));
            }

            bundle.putString("BUNDLE_STRING_AUDIO_ITEM_ARTIST",
                    BundleCreator.getAttributeByName(item.attributes, ARTIST_NAME));

            bundle.putString("BUNDLE_STRING_AUDIO_ITEM_GENRE",
                    BundleCreator.getAttributeByName(item.attributes, GENRE_NAME));

            bundle.putString("BUNDLE_STRING_AUDIO_ITEM_ALBUM_TITLE",
                    BundleCreator.getAttributeByName(item.attributes, ALBUM_NAME));

            // Duration, seek mode and bitrate come only from the representative resource, which is
            // null when the item has no resources.
            if (resource != null) {
                if (resource.duration != null && !resource.duration.isEmpty()) {
                    long duration = 0;
                    duration = TimeUtil.getTimeLong(resource.duration);
                    // A duration that TimeUtil parses to 0 is stored as -1, the same sentinel used
                    // for unknown durations in the resource list.
                    if (0 == duration) {
                        bundle.putLong("BUNDLE_LONG_AUDIO_ITEM_DURATION", -1L);
                    } else {
                        bundle.putLong("BUNDLE_LONG_AUDIO_ITEM_DURATION", duration);
                    }
                }

                // Two steps: the OP digits are pulled from the protocol info, then mapped to a
                // SeekMode. For example, "DLNA.ORG_OP=10" gives TIME.
                bundle.putString("BUNDLE_STRING_AUDIO_ITEM_SEEKMODE",
                        getModeByBit(getSeekModeFromProtocalInfo(resource.protocolInfo)).enumToString());

                // The bitrate string becomes an int, or -1 when it is missing or not a number.
                bundle.putInt("BUNDLE_STRING_AUDIO_ITEM_BITRATE",
                        parseInt(resource.bitrate));
            }

            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_AUDIO.enumToString());
        } else if (item.type == 2) { // video sub type
            String videoSnap = null;
            if (item.thumbnail != null) {
                videoSnap = item.thumbnail.uri;
            }

            if (videoSnap == null || videoSnap.isEmpty()) {
                bundle.putParcelable("BUNDLE_PARCELABLE_VIDEO_ITEM_THUMBNAIL", null);
            } else {
                bundle.putParcelable("BUNDLE_PARCELABLE_VIDEO_ITEM_THUMBNAIL", Uri.parse(item.thumbnail.uri));
            }

            if (resource != null) {
                if (resource.duration != null && !resource.duration.isEmpty()) {
                    long duration = 0;
                    duration = TimeUtil.getTimeLong(resource.duration);
                    // A zero video duration is likewise stored as -1.
                    if (0 == duration) {
                        bundle.putLong("BUNDLE_LONG_VIDEO_ITEM_DURATION", -1);
                    } else {
                        bundle.putLong("BUNDLE_LONG_VIDEO_ITEM_DURATION", duration);
                    }
                }

                bundle.putString("BUNDLE_STRING_VIDEO_ITEM_RESOLUTION",
                        resource.resolution);

                bundle.putString("BUNDLE_STRING_VIDEO_ITEM_SEEKMODE",
                        getModeByBit(getSeekModeFromProtocalInfo(resource.protocolInfo)).enumToString());

                bundle.putInt("BUNDLE_STRING_VIDEO_ITEM_BITRATE",
                        parseInt(resource.bitrate));
            }

            // The subtitle key is filled from the item title parsed as a Uri. An empty title
            // stores null.
            String subTitle = item.objectName;
            if (subTitle.isEmpty()) {
                bundle.putParcelable("BUNDLE_PARCELABLE_VIDEO_ITEM_SUBTITLE", null);
            } else {
                bundle.putParcelable("BUNDLE_PARCELABLE_VIDEO_ITEM_SUBTITLE", Uri.parse(item.objectName));
            }

            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_VIDEO.enumToString());
        } else if (item.type == 0) {
            bundle.putString("BUNDLE_STRING_ITEM_TYPE",
                    valueOf(Item.MediaType.ITEM_IMAGE));

            String imageSnap = null;
            if (item.thumbnail != null) {
                imageSnap = item.thumbnail.uri;
            }

            if (imageSnap == null || imageSnap.isEmpty()) {
                bundle.putParcelable("BUNDLE_PARCELABLE_IMAGE_ITEM_THUMBNAIL", null);
            } else {
                bundle.putParcelable("BUNDLE_PARCELABLE_IMAGE_ITEM_THUMBNAIL",
                        Uri.parse(item.thumbnail.uri));
            }

            if (resource != null) {
                bundle.putString("BUNDLE_STRING_IMAGE_ITEM_RESOLUTION",
                        resource.resolution);
            }

            // The image location is always stored as null.
            bundle.putParcelable("BUNDLE_PARCELABLE_IMAGE_ITEM_LOCATION",
                    null);

            bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_IMAGE.enumToString());
        }

        return bundle;
    }

    /**
     * Scans every attribute without stopping, so when several share the name, the last one's value
     * wins. Returns null when either argument is null or nothing matches.
     */
    public static String getAttributeByName(ArrayList<AllShareAttributes> attributes, String attributeName) {
        String value = null;

        if (attributes == null || attributeName == null) {
            return value;
        }

        for (int i = 0; i < attributes.size(); i++) {
            AllShareAttributes curAttr = attributes.get(i);

            if (curAttr.name.equals(attributeName)) {
                value = curAttr.value;
            }
        }

        return value;
    }

    /**
     * Returns null when either argument is null. A device already cached under UDN + type is
     * returned as is, without rebuilding, whatever deviceType is passed this time.
     */
    public static Bundle createDeviceBundle(Device deviceItem, DeviceType deviceType) {

        Bundle bundle = null;
        if (deviceItem == null || deviceType == null) {
            return bundle;
        } else {
            Bundle bDevice = BundleCreator.sDeviceList.get(deviceItem.UDN + deviceItem.type);
            if (bDevice != null) {
                bundle = bDevice;
                return bundle;
            } else {
                bundle = new Bundle();
            }
        }

        ArrayList<Bundle> iconList = null;
        String defaultIcon = null;

        // The icon list bundle has one entry per DeviceIcon in the same order. That is why index i
        // below can read deviceItem.iconList directly.
        if (deviceItem.iconList != null && deviceItem.iconList.size() > 0) {
            iconList = createIconBundleList(deviceItem.iconList);

            if (iconList != null) {
                DLog.d(TAG, "createDeviceBundle", "iconList.size = " + deviceItem.iconList.size());

                // prefer a 120x120 24-bit PNG icon, otherwise fall back to the first one
                for (int i = 0; i < iconList.size(); i++) {
                    DeviceIcon icon = deviceItem.iconList.get(i);

                    // Stops at the first icon that is 120x120, 24-bit and image/png. Each
                    // non-matching pass sets defaultIcon to the first icon's URL, so that URL
                    // remains when no icon qualifies.
                    if (icon != null && icon.height == 120 && icon.width == 120 && icon.depth == 24
                            && icon.mimeType.equals("image/png")) {
                        defaultIcon = deviceItem.iconList.get(i).URL;
                        break;
                    }
                    defaultIcon = deviceItem.iconList.get(0).URL;
                }
            }
            else {
                DLog.w(TAG, "createDeviceBundle", "iconList == null");
            }
        }

        // Marks the passed Device itself as local when its IP matches one of this host's non-IPv6
        // addresses. A flag that is already true is never cleared here.
        if (deviceItem.IPAddr != null && BundleCreator.isLocalAddress(deviceItem.IPAddr) == true) {
            deviceItem.isLocalDevice = true;
        }

        String location = null;
        if (deviceItem.isLocalDevice == true) {
            location = DeviceDomain.MY_DEVICE.enumToString();
        } else {
            location = DeviceDomain.LOCAL_NETWORK.enumToString();
        }

        if (deviceItem.name != null) {
            bundle.putString("BUNDLE_STRING_DEVICE_NAME", deviceItem.name);
        } else {
            bundle.putString("BUNDLE_STRING_DEVICE_NAME", "");
        }

        if (deviceItem.ID != null) {
            bundle.putString("BUNDLE_STRING_DEVICE_MODELNAME", deviceItem.ID);
        } else {
            bundle.putString("BUNDLE_STRING_DEVICE_MODELNAME", "");
        }

        if (deviceItem.boundInterfaceName != null) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", deviceItem.boundInterfaceName);
        } else {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", "");
        }
        bundle.putString("BUNDLE_ENUM_DEVICE_TYPE", deviceType.enumToString());

        if (deviceItem.UDN != null) {
            bundle.putString("BUNDLE_STRING_ID", deviceItem.UDN);
        } else {
            bundle.putString("BUNDLE_STRING_ID", "");
        }

        bundle.putString("BUNDLE_ENUM_DEVICE_DOMAIN", location);

        if (deviceItem.IPAddr != null) {
            bundle.putString("BUNDLE_STRING_DEVICE_IP_ADDRESS", deviceItem.IPAddr);
        } else {
            bundle.putString("BUNDLE_STRING_DEVICE_IP_ADDRESS", "");
        }

        if (deviceItem.modelName != null) {
            bundle.putString("BUNDLE_STRING_DEVICE_MODELNAME", deviceItem.modelName);
        } else {
            bundle.putString("BUNDLE_STRING_DEVICE_MODELNAME", "");
        }

        bundle.putBoolean("BUNDLE_BOOLEAN_SMSC_IS_WHOLE_HOME_AUDIO", deviceItem.isWholeHomeAudio);
        bundle.putBoolean("BUNDLE_BOOLEAN_SMSC_iS_SEEKABLE_ON_PAUSE", deviceItem.isSeekOnPaused);

        // The marker search ignores case. Because the substring is taken from the lowercased copy,
        // the stored MAC is lowercase. The start index is the marker position plus 22, the marker
        // length.
        if (deviceItem.productCap != null
                && deviceItem.productCap.toLowerCase()
                .contains("ScreenMirroringP2PMAC=".toLowerCase()
                    )) {
            String secProductCap = "";
            secProductCap = deviceItem.productCap.toLowerCase();
            int start = secProductCap.indexOf("ScreenMirroringP2PMAC=".toLowerCase())
                    + "ScreenMirroringP2PMAC=".length();
            // Takes the 17 characters after the marker, the length of a colon-separated MAC such
            // as "aa:bb:cc:dd:ee:ff". When fewer than 17 characters follow, an empty string is
            // stored instead.
            if (start + 17 <= secProductCap.length()) {
                String macAddress =  secProductCap.substring(start, start + 17);
                DLog.w(TAG, "createDeviceBundle", "ScreenMirroringP2PMAC : " + macAddress);
                bundle.putString("BUNDLE_STRING_MIRRORING_MAC", macAddress);
            } else {
                bundle.putString("BUNDLE_STRING_MIRRORING_MAC", "");
            }

        } else {
            bundle.putString("BUNDLE_STRING_MIRRORING_MAC", "");
        }

        if (deviceItem.screenSharing != null && deviceItem.screenSharing.length() > 0) {
            DLog.w(TAG, "createDeviceBundle", "X_ScreenSharing : "
                    + deviceItem.screenSharing);

            bundle.putString("BUNDLE_STRING_SCREENSHARING", deviceItem.screenSharing);

        } else {
            bundle.putString("BUNDLE_STRING_SCREENSHARING", "");
        }

        if (deviceItem.productCap != null && deviceItem.productCap.length() > 0) {
            DLog.w(TAG, "createDeviceBundle", "X_SecProductCap : "
                    + deviceItem.productCap);

            bundle.putString("BUNDLE_STRING_SECPRODUCTCAP", deviceItem.productCap);

        } else {
            bundle.putString("BUNDLE_STRING_SECPRODUCTCAP", "");
        }


        // The icon list key is always present, as an empty list when the device has no icons. The
        // default icon key is written only when a URL was chosen.
        if (iconList != null) {
            bundle.putParcelableArrayList("BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICONLIST",
                    iconList);
        } else {
            bundle.putParcelableArrayList("BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICONLIST",
                    new ArrayList<Bundle>());
        }

        if (defaultIcon != null) {
            bundle.putParcelable("BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICON",
                    Uri.parse(defaultIcon));
        }

        // Only one set of capability flags is written, chosen by deviceType. Other device types
        // get none of these keys.
        if (deviceType.equals(DeviceType.DEVICE_PROVIDER)) {
            bundle.putBoolean("BUNDLE_BOOLEAN_SEARCHABLE", deviceItem.isSearchable);
            bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVERABLE", deviceItem.isDownloadable);
        } else if (deviceType.equals(DeviceType.DEVICE_IMAGEVIEWER)) {
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER", deviceItem.isSupportImagePlayList);
            bundle.putBoolean("BUNDLE_BOOLEAN_SEEKABLE", deviceItem.isSeekable);
            bundle.putString("BUNDLE_STRING_DEVICE_ID", deviceItem.deviceID);
            bundle.putBoolean("BUNDLE_BOOLEAN_NAVIGATE_IN_PAUSE", deviceItem.isNavigateInPause);
            bundle.putBoolean("BUNDLE_BOOLEAN_AUTO_SLIDE_SHOW", deviceItem.isSlideshowSupport);
        } else if (deviceType.equals(DeviceType.DEVICE_AVPLAYER)) {
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER", deviceItem.isSupportAudioPlayList);
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER", deviceItem.isSupportVideoPlayList);
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO", deviceItem.isSupportAudio);
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO", deviceItem.isSupportVideo);
        } else if (deviceType.equals(DeviceType.DEVICE_TV_CONTROLLER)) {
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_TVCONTROLLER", deviceItem.isTVControlable);
        }

        // Caches the finished bundle, so later changes to the same Device are not reflected until
        // removeDeviceBundle evicts the entry.
        BundleCreator.sDeviceList.put(deviceItem.UDN + deviceItem.type, bundle);

        return bundle;
    }

    /**
     * Builds the same UDN + type key that createDeviceBundle uses for storing. A null device or
     * null UDN is ignored.
     */
    public static void removeDeviceBundle(Device device) {
        if (device == null || device.UDN == null) {
            return;
        }

        BundleCreator.sDeviceList.remove(device.UDN + device.type);
    }

    /**
     * Expects a non-null list; the single caller checks for null and size above zero first.
     */
    private static ArrayList<Bundle> createIconBundleList(ArrayList<DeviceIcon> iconList) {
        ArrayList<Bundle> iconbundleList = new ArrayList<Bundle>();
        for (int i = 0; i < iconList.size(); i++) {
            Bundle iconBundle = createIconBundle(iconList.get(i));
            iconbundleList.add(iconBundle);
        }
        return iconbundleList;
    }

    private static Bundle createIconBundle(DeviceIcon iconItem) {
        Bundle iconBundle = new Bundle();
        iconBundle.putParcelable("ICON_URI", Uri.parse(iconItem.URL));
        iconBundle.putInt("ICON_DEPTH", iconItem.depth);
        iconBundle.putInt("ICON_WIDTH", iconItem.width);
        iconBundle.putInt("ICON_HEIGHT", iconItem.height);
        iconBundle.putString("ICON_MIMETYPE", iconItem.mimeType);
        return iconBundle;
    }

    /**
     * Walks interfaces and their addresses in enumeration order, counting only non-IPv6 addresses.
     * It returns the one at position skipCount, zero-based. For example, skipCount 1 skips the
     * first usable address and returns the second.
     */
    public final static String getHostAddress(int skipCount) {
        int hostAddrCnt = 0;

        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis == null)
                return "";

            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();

                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();

                    if (isUsableAddress(addr)) {
                        if (hostAddrCnt < skipCount) {
                            hostAddrCnt++;
                            continue;
                        }

                        // Returns an empty string when fewer than skipCount + 1 usable addresses
                        // exist or when enumeration throws; the exception is logged.
                        return addr.getHostAddress();
                    }
                }
            }

        }

        catch (Exception e) {
            DLog.w(TAG, "getHostAddress", "", e);
        }

        return "";
    }

    /**
     * Compares the target string exactly against the host address text of each non-IPv6 local
     * address. The loops keep running after a match, and any exception is logged and leaves the
     * result false.
     */
    public final static boolean isLocalAddress(String targetAdd) {
        boolean isLocalAddress = false;

        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis == null) {
                isLocalAddress = false;
            } else {
                while (nis.hasMoreElements()) {
                    NetworkInterface ni = nis.nextElement();

                    Enumeration<InetAddress> addrs = ni.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();

                        if (isUsableAddress(addr)) {
                            String host = addr.getHostAddress();
                            if (targetAdd != null && targetAdd.equals(host)) {
                                isLocalAddress = true;
                            }
                        }
                    }
                }
            }
        }

        catch (Exception e) {
            DLog.w(TAG, "isLocalAddress", "", e);
        }
        return isLocalAddress;
    }

    /**
     * Treats every address that is not an Inet6Address as usable, IPv4 loopback included.
     */
    private static boolean isUsableAddress(InetAddress addr) {
        if (addr instanceof Inet6Address == false)
            return true;
        return false;
    }

    private static String valueOf(Item.MediaType type) {
        return type.enumToString();
    }

    /**
     * Holds only static helpers, so instances cannot be created.
     */
    private BundleCreator() {
    }

    /**
     * Returns the two digits after DLNA.ORG_OP=. For
     * "http-get:*:video/mp4:DLNA.ORG_OP=01;DLNA.ORG_CI=0" this gives "01". With null input or no
     * match it returns the unknown mode's string instead of digits.
     */
    private static String getSeekModeFromProtocalInfo(String protocalInfo) {

        String value = null;
        if (protocalInfo == null) {
            value = SeekMode.UNKNOWN.enumToString();
        } else {
            Pattern pattern = Pattern.compile("DLNA.ORG_OP=\\d{2}");
            Matcher matcher = pattern.matcher(protocalInfo);
            value = SeekMode.UNKNOWN.enumToString();
            if (matcher.find()) {
                value = matcher.group(0).replaceAll("DLNA.ORG_OP=", "");
            }
        }
        return value;
    }

    /**
     * Trims surrounding whitespace before parsing, so " 128 " gives 128. Null, empty and
     * unparsable input all yield -1; parse failures are logged.
     */
    private static int parseInt(String bitrate) {
        int result = -1;

        if (bitrate == null || bitrate.length() == 0) {
            return result;
        }

        try {
            result = Integer.parseInt(bitrate.trim());
        } catch (Exception e) {
            DLog.e(TAG, "parseInt", "exception : " + e);
        }

        return result;
    }

    /**
     * Returns null both for a null input and when no non-null resource remains, never an empty
     * list.
     */
    private static ArrayList<Bundle> createResourceBundleList(List<AllShareResource> resourceList) {
        ArrayList<Bundle> result = null;

        if (resourceList == null) {
            return result;
        }
        result = new ArrayList<Bundle>();

        for (AllShareResource resource : resourceList) {
            if (resource == null) {
                continue;
            }

            Bundle bundle = new Bundle();

            String mimeType = resource.mimeType;
            String itemType = Item.MediaType.ITEM_UNKNOWN.enumToString();
            // Checks the lowercased MIME type for "audio", then "video", then "image", keeping the
            // first hit; for example, "video/mp4" gives video. A null or unmatched MIME type stays
            // unknown.
            if (mimeType != null) {
                if (mimeType.toLowerCase().contains("audio")) {
                    itemType = Item.MediaType.ITEM_AUDIO.enumToString();
                } else if (mimeType.toLowerCase().contains("video")) {
                    itemType = Item.MediaType.ITEM_VIDEO.enumToString();
                } else if (mimeType.toLowerCase().contains("image")) {
                    itemType = Item.MediaType.ITEM_IMAGE.enumToString();
                }
            }

            long duration = -1;
            String time = resource.duration;
            
            // "00:00:00" and null leave the duration at -1 without calling TimeUtil. Any other
            // value that parses to 0 is also turned into -1.
            if (time != null && !time.equals("00:00:00")) {
                duration = TimeUtil.getTimeLong(time);
            }
            if (0 == duration) {
                duration = -1;
            }
            
            long size = resource.size;
            // Zero or negative sizes are normalized to -1.
            if (size <= 0) {
                size = -1;
            }
            
            bundle.putString("BUNDLE_STRING_ITEM_TYPE", itemType);

            bundle.putString("BUNDLE_STRING_RESOURCE_ITEM_SEEKMODE",
                    getModeByBit(getSeekModeFromProtocalInfo(resource.protocolInfo)).enumToString());

            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI",
                    Uri.parse(resource.URI));

            bundle.putLong("BUNDLE_LONG_RESOURCE_ITEM_DURATION", duration);

            bundle.putString("BUNDLE_STRING_RESOURCE_ITEM_RESOLUTION", resource.resolution);

            bundle.putLong("BUNDLE_LONG_ITEM_FILE_SIZE", size);

            bundle.putString("BUNDLE_STRING_ITEM_MIMETYPE", mimeType);

            bundle.putInt("BUNDLE_STRING_RESOURCE_ITEM_BITRATE",
                     parseInt(resource.bitrate));

            result.add(bundle);
        }

        if (result.size() <= 0) {
            result = null;
        }
        return result;
    }

    /**
     * Maps the two OP digits to a seek mode: "01" is byte seek, "10" is time seek, "11" allows
     * both, "00" allows neither. Null or any other string gives UNKNOWN.
     */
    public static SeekMode getModeByBit(String bitmode) {
        if (bitmode == null) {
            return SeekMode.UNKNOWN;
        }
        if ("01".equals(bitmode)) {
            return SeekMode.BYTE;
        } else if ("10".equals(bitmode)) {
            return SeekMode.TIME;
        } else if ("11".equals(bitmode)) {
            return SeekMode.ANY;
        } else if ("00".equals(bitmode)) {
            return SeekMode.NONE;
        }
        return SeekMode.UNKNOWN;
    }
}
