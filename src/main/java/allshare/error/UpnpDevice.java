/*
 * Holds what is known about one discovered UPnP device and turns it into a Bundle of string,
 * boolean and parcelable entries for a single chosen device type. The nested DeviceType enum gives
 * each type its device URNs, a UPnP type bit and an ability bit. typesMatching picks the types
 * whose bits are all present in a device's upnpType and abilityType masks, and describeTypes and
 * toString print that result. toBundle fills common entries from the fields, adds the icon list
 * and a default icon URL built from ipAddress and port, checks whether ipAddress belongs to a
 * local IPv4 interface, and then adds capability flags picked by the requested type. Setters fill
 * the fields first, and capabilities must be set before toBundle, which reads it for every type.
 */
package allshare.error;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.Device;

import app.icon.IconInfo;
import app.support.Logger;
import uri.UriParser;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Plain mutable holder whose fields are public and also reached through getters and setters, with
 * no synchronization of any kind.
 */
public class UpnpDevice {

    public static final Logger LOG = Logger.create2("UPnPDevice", "UPNP");

    /**
     * Each constant is one role a device can be shown under, and a single device may match several
     * constants at once.
     */
    public static enum DeviceType {
        DEVICE_IMAGEVIEWER,
        DEVICE_PROVIDER,
        DEVICE_RECEIVER,
        DEVICE_AVPLAYER,
        DEVICE_TV_CONTROLLER,
        DEVICE_SMARTCONTROLLER_CE,
        DEVICE_FILERECEIVER,
        DEVICE_SCREENSHARING,
        DEVICE_RCR,
        DEVICE_PMR,
        DEVICE_DMPR;

        /**
         * Builds a new mutable list on each call. IMAGEVIEWER and AVPLAYER share the media
         * renderer URN, and PROVIDER and RECEIVER share the media server URN, so the URN alone
         * does not tell those pairs apart.
         */
        public List getUrns() {

            List urns = new ArrayList();

            switch (this) {
                case DEVICE_SMARTCONTROLLER_CE:
                    urns.add("urn:schemas-upnp-org:device:CE:1");
                    urns.add("urn:samsung.com:device:Printer:1");
                    break;
                case DEVICE_TV_CONTROLLER:
                    urns.add("urn:samsung.com:device:MainTVServer:1");
                    urns.add("urn:samsung.com:device:MainTVServer2:1");
                    break;
                case DEVICE_IMAGEVIEWER:
                case DEVICE_AVPLAYER:
                    urns.add("urn:schemas-upnp-org:device:MediaRenderer:1");
                    break;
                case DEVICE_PROVIDER:
                case DEVICE_RECEIVER:
                    urns.add("urn:schemas-upnp-org:device:MediaServer:1");
                    break;
                case DEVICE_FILERECEIVER:
                    urns.add("urn:samsung.com:device:FileTransferServer:1");
                    break;
                case DEVICE_PMR:
                    urns.add("urn:samsung.com:device:Personal:1");
                    break;
                case DEVICE_SCREENSHARING:
                    urns.add("urn:samsung.com:device:ScreenSharing:1");
                    urns.add("urn:samsung.com:device:ScreenMirroring:1");
                    urns.add("urn:dmc-samsung-com:device:SyncServer:1");
                    break;
                case DEVICE_RCR:
                    urns.add("urn:samsung.com:device:RemoteControlReceiver:1");
                    break;
                case DEVICE_DMPR:
                    urns.add("urn:samsung.com:device:MediaPrinter:1");
                    break;
            }

            return urns;
        }

        /**
         * Returns the bit this type needs in a device's upnpType mask. Every constant gets a
         * nonzero bit, but two pairs share one: 0x02 for IMAGEVIEWER and AVPLAYER, and 0x01 for
         * PROVIDER and RECEIVER, so getAbilityBit is what splits them.
         */
        public int getUpnpTypeBit() {

            switch (this) {
                case DEVICE_SMARTCONTROLLER_CE:
                    return 0x08;

                case DEVICE_TV_CONTROLLER:
                    return 0x04;

                case DEVICE_IMAGEVIEWER:
                case DEVICE_AVPLAYER:
                    return 0x02;

                case DEVICE_PROVIDER:
                case DEVICE_RECEIVER:
                    return 0x01;

                case DEVICE_FILERECEIVER:
                    return 0x20;
                case DEVICE_SCREENSHARING:
                    return 0x40;
                case DEVICE_RCR:
                    return 0x10;
                case DEVICE_DMPR:
                    return 0x80;
                case DEVICE_PMR:
                    return 0x0100;
            }

            // Reached by no current constant, since each of the eleven has a case above.
            return 0;
        }

        /**
         * Returns the bit this type needs in a device's abilityType mask. Only five types have
         * one; the rest return 0, which typesMatching treats as no requirement.
         */
        public int getAbilityBit() {

            switch (this) {
                case DEVICE_RECEIVER:
                    return 0x01;

                case DEVICE_IMAGEVIEWER:
                    return 0x02;

                case DEVICE_AVPLAYER:
                    return 0x04;
                case DEVICE_TV_CONTROLLER:
                    return 0x10;
                case DEVICE_SMARTCONTROLLER_CE:
                    return 0x20;
            }

            return 0;
        }

        /**
         * Returns every type whose UPnP bit is set in upnpType and whose ability bit, if it has
         * one, is set in abilityType, in declaration order. Example: upnpType 0x01 with
         * abilityType 0 gives only DEVICE_PROVIDER, since DEVICE_RECEIVER also needs ability bit
         * 0x01; with abilityType 0x01 both are returned.
         */
        public static List typesMatching(int upnpType, int abilityType) {

            List types = new ArrayList();

            // Shortcut for two empty masks; the loop would also find nothing here, because every
            // type has a nonzero UPnP bit.
            if ((upnpType == 0) && (abilityType == 0)) return types;

            for (DeviceType type : DeviceType.values()) {
                // A bit value of 0 passes its test for any mask, because 0 & m is 0.
                if ((type.getUpnpTypeBit() & upnpType) == type.getUpnpTypeBit() &&
                        (type.getAbilityBit() & abilityType) == type.getAbilityBit()) {
                    types.add(type);
                }
            }
            return types;
        }

        /**
         * Returns a new array in declaration order on each call, so a caller may change it without
         * affecting other callers.
         */
        public static DeviceType[] allTypes() {
            return new DeviceType[]{
                    DEVICE_IMAGEVIEWER,
                    DEVICE_PROVIDER,
                    DEVICE_RECEIVER,
                    DEVICE_AVPLAYER,
                    DEVICE_TV_CONTROLLER,
                    DEVICE_SMARTCONTROLLER_CE,
                    DEVICE_FILERECEIVER,
                    DEVICE_SCREENSHARING,
                    DEVICE_RCR,
                    DEVICE_PMR,
                    DEVICE_DMPR,
            };
        }
    }

    /**
     * Friendly name, shown by toString and stored in the bundle as the device name.
     */
    public String name;
    public String deviceId;
    /**
     * Bitmask of DeviceType.getUpnpTypeBit values; together with abilityType it decides which
     * types typesMatching reports.
     */
    public int upnpType;
    /**
     * Bitmask of DeviceType.getAbilityBit values; toBundle also compares it for exact equality in
     * the provider and TV controller branches.
     */
    public int abilityType;
    public String secDeviceId;
    public String modelName;
    /**
     * Address text, compared against local IPv4 interface addresses and passed with port when the
     * icon URLs are built.
     */
    public String ipAddress;
    /**
     * Raw list expected to hold IconInfo entries; the getters cast each element, so any other
     * element type fails with ClassCastException.
     */
    public List iconList;
    public int port;
    public int searchFlags;
    /**
     * Set to true by toBundle when ipAddress is local; only setMyDevice can set it back to false.
     */
    public boolean myDevice;
    public int deviceFilter;
    public String screenSharingCap;
    /**
     * Product capability text; it is searched without regard to case for the mirroring MAC entry,
     * and it is also stored whole in the bundle.
     */
    public String secProductCap;
    /**
     * Read by toBundle for every device type, so it must be non-null before toBundle is called.
     */
    public DeviceProperties capabilities;
    public String boundInterface;

    public UpnpDevice() {
    }

    public String getBoundInterface() {
        return boundInterface;
    }

    // returns the full URL of the 120 x 120 24-bit png icon,
    // else of the first icon; null if there is no icon
    @SuppressWarnings("unchecked")
    public String getDefaultIconUrl() {

        String result = null;

        // A null or empty list leaves result null.
        if (iconList != null && iconList.size() > 0) {
            for (IconInfo iconInfo : (List<IconInfo>) iconList) {

                // Null entries are skipped and never become the fallback icon.
                if (iconInfo == null) continue;
                boolean isDefault = false;

                if (iconInfo.getHeight() == 120 &&
                        iconInfo.getWidth() == 120 &&
                        iconInfo.getDepth() == 24 &&
                        iconInfo.getMimeType().equals("image/png")) {
                    isDefault = true;
                }
                // The first usable icon sets a fallback URL, and a later default icon replaces it.
                // Example: icons of 48x48 and then a 120x120 24-bit PNG give the second icon's
                // URL, while with no such PNG the first icon's URL remains.
                if (result == null || isDefault) {
                    result = UriParser.toAbsoluteUrl(iconInfo.getUri(), null, ipAddress, port, null);

                    // Stopping here keeps the first matching default icon when several match.
                    if (isDefault) break;
                }
            }
        }

        return result;
    }

    /**
     * Lets toBundle store empty strings instead of null for the optional text fields.
     */
    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns a new list holding one Bundle per icon from IconInfo.toBundle; the list is empty
     * when iconList is null.
     */
    public ArrayList getIconList() {

        ArrayList result = new ArrayList();

        if (iconList != null) {
            for (IconInfo iconInfo : (List<IconInfo>) iconList) {
                result.add(iconInfo.toBundle());
            }
        }
        return result;
    }

    /**
     * Prints the matching type names between brackets. For example, upnpType 0x01 with abilityType
     * 0x01 gives "[ DEVICE_PROVIDER DEVICE_RECEIVER ]", and no match gives "[ ]".
     */
    @SuppressWarnings("unchecked")
    public String describeTypes() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (DeviceType type : (List<DeviceType>) DeviceType.typesMatching(upnpType, abilityType)) {
            sb.append(type).append(" ");
        }
        sb.append("]");
        return sb.toString();
    }

    public DeviceProperties getCapabilities() {
        return capabilities;
    }

    public int getAbilityType() {
        return abilityType;
    }

    public String getSecDeviceId() {
        return secDeviceId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getSecProductCap() {
        return secProductCap;
    }

    /**
     * Finds the ScreenMirroringP2pMac= key in secProductCap without regard to case and returns the
     * 17 characters after it, in lower case. It returns an empty string when secProductCap is
     * null, when the key is absent or when fewer than 17 characters follow. Example:
     * "X;ScreenMirroringP2pMac=12:34:56:78:9A:BC;Y" gives "12:34:56:78:9a:bc".
     */
    public String getScreenMirroringMac() {

        String ScreenMirroringP2pMac = "";
        String screenMirroringStr = "ScreenMirroringP2pMac=";
        // Used only for its length of 17, the size of a colon-separated MAC address.
        String macAddrForm = "AA:BB:CC:DD:EE:FF";
        if (secProductCap != null) {
            String secProduceCapLowerCase = secProductCap;
            // Both strings are lowered so that the search ignores case, which is why the returned
            // MAC is lower case too.
            secProduceCapLowerCase = secProduceCapLowerCase.toLowerCase();

            String screenMirroringStrLowerCase = screenMirroringStr;
            screenMirroringStrLowerCase = screenMirroringStrLowerCase.toLowerCase();

            if (secProduceCapLowerCase.contains(screenMirroringStrLowerCase)) {
                int startPosition = secProduceCapLowerCase.indexOf(screenMirroringStrLowerCase);
                // Keeps only the text after the key, so its length is the number of characters
                // left to read.
                secProduceCapLowerCase = secProduceCapLowerCase.substring(startPosition + screenMirroringStrLowerCase.length());
                int secProductStrEndIndex = secProduceCapLowerCase.length();
                if (secProductStrEndIndex >= macAddrForm.length() && secProductStrEndIndex <= secProductCap.length()) {
                    // The 17 characters are taken as they are, without checking their format.
                    ScreenMirroringP2pMac = secProduceCapLowerCase.substring(0, macAddrForm.length());
                }
            }
        }

        return ScreenMirroringP2pMac;
    }

    public int getDeviceFilter() {
        return deviceFilter;
    }

    public int getSearchFlags() {
        return searchFlags;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getUpnpType() {
        return upnpType;
    }

    /**
     * Returns true when ipAddress equals, as text, an IPv4 address on any local network interface.
     * A null ipAddress or a null interface list gives false, and a SocketException from listing
     * the interfaces is logged before false is returned.
     */
    public boolean isLocalAddress() {

        if (ipAddress == null) {
            return false;
        }

        boolean found = false;
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            if (e == null) {
                return false;
            }
            while (e.hasMoreElements()) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                Enumeration ee = n.getInetAddresses();
                while (ee.hasMoreElements()) {
                    InetAddress i = (InetAddress) ee.nextElement();
                    // IPv6 addresses are skipped, so an IPv6 ipAddress never counts as local.
                    if (!isIpv4Address(i)) {
                        continue;
                    }
                    String address = i.getHostAddress();
                    // The text comparison needs ipAddress in the same form that getHostAddress
                    // gives, such as 192.168.0.5. Scanning goes on after a match, and found only
                    // ever changes from false to true.
                    if (ipAddress.equals(address)) found = true;
                }
            }
        } catch (SocketException ex) {
            LOG.errorWithThrowable("isLocalAddress", "", ex);
        }

        return found;
    }

    public boolean getMyDevice() {
        return myDevice;
    }

    /**
     * Treats every address that is not an Inet6Address as IPv4.
     */
    public final boolean isIpv4Address(InetAddress inetAddress) {
        return !(inetAddress instanceof Inet6Address);
    }

    public void setBoundInterface(String boundInterface) {
        this.boundInterface = boundInterface;
    }

    /**
     * Example: name TV with upnpType 6 and abilityType 20 gives "[TV] upnpType[6] abilityType[20]
     * types[ DEVICE_AVPLAYER DEVICE_TV_CONTROLLER ]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(name).append("]")
                .append(" upnpType[").append(upnpType).append("]")
                .append(" abilityType[").append(abilityType).append("]")
                .append(" types").append(describeTypes());

        return sb.toString();
    }

    public void setCapabilities(DeviceProperties capabilities) {
        this.capabilities = capabilities;
    }

    public void setAbilityType(int upnpAbility) {
        abilityType = upnpAbility;
    }

    public void setSecDeviceId(String secDeviceId) {
        this.secDeviceId = secDeviceId;
    }

    public void setIconList(List iconList) {
        this.iconList = iconList;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSecProductCap(String secProductCap) {
        this.secProductCap = secProductCap;
    }

    public void setScreenSharingCap(String screenSharingCap) {
        this.screenSharingCap = screenSharingCap;
    }

    public void setDeviceFilter(int deviceFilter) {
        this.deviceFilter = deviceFilter;
    }

    public void setSearchFlags(int searchFlags) {
        this.searchFlags = searchFlags;
    }

    public void setDeviceId(String UUID) {
        this.deviceId = UUID;
    }

    public void setMyDevice(boolean myDevice) {
        this.myDevice = myDevice;
    }

    public void setUpnpType(int upnpType) {
        this.upnpType = upnpType;
    }

    /**
     * Builds the bundle for one chosen type. Common entries come first, and type-specific entries
     * are added only for PROVIDER, IMAGEVIEWER, AVPLAYER and TV_CONTROLLER, so other types get the
     * common entries alone. Each call lists the network interfaces through isLocalAddress and may
     * set myDevice as a side effect.
     */
    public Bundle toBundle(UpnpDevice.DeviceType type) {

        Bundle bundle = new Bundle();

        // This local variable shadows the field of the same name and is filled only in the
        // branches that read it.
        int abilityType;

        bundle.putString("BUNDLE_STRING_DEVICE_NAME", emptyIfNull(name));
        bundle.putString("BUNDLE_STRING_DEVICE_MODELNAME", emptyIfNull(secDeviceId));
        bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", emptyIfNull(boundInterface));

        // type must be non-null, because its name() is read here.
        bundle.putString("BUNDLE_ENUM_DEVICE_TYPE", type.name());

        LOG.info("createDeviceBundle", "[BUNDLE_STRING_DEVICE_NAME] = " + name + ", [BUNDLE_ENUM_DEVICE_TYPE] = " + type.name());

        bundle.putString("BUNDLE_STRING_ID", emptyIfNull(deviceId));

        // This only ever sets myDevice and never clears it, so an earlier true or a
        // setMyDevice(true) call stays in force.
        if (isLocalAddress()) {
            setMyDevice(true);
        }
        // The domain is MY_DEVICE when the address is local or myDevice was already true, and
        // LOCAL_NETWORK otherwise.
        bundle.putString("BUNDLE_ENUM_DEVICE_DOMAIN", getMyDevice() ? Device.DeviceDomain.MY_DEVICE.name() : Device.DeviceDomain.LOCAL_NETWORK.name());

        bundle.putString("BUNDLE_STRING_DEVICE_IP_ADDRESS", emptyIfNull(getIpAddress()));

        bundle.putString("BUNDLE_STRING_DEVICE_MODELNAME", emptyIfNull(getModelName()));

        // These reads, like every getCapabilities() call below, throw if capabilities was never
        // set.
        bundle.putBoolean("BUNDLE_BOOLEAN_SMSC_IS_WHOLE_HOME_AUDIO", getCapabilities().isWholeHomeAudio());
        bundle.putBoolean("BUNDLE_BOOLEAN_SMSC_iS_SEEKABLE_ON_PAUSE", getCapabilities().isSeekableOnPause());

        // This is an empty string when no mirroring MAC is found, so the entry is never null.
        String mac = getScreenMirroringMac();
        bundle.putString("BUNDLE_STRING_MIRRORING_MAC", mac);
        LOG.log("createDeviceBundle", "ScreenMirroringP2pMac : " + mac);

        String screenSharing = screenSharingCap;
        // The bundle gets an empty string for a missing value, while the log line below shows the
        // raw field, which may print null.
        bundle.putString("BUNDLE_STRING_SCREENSHARING", emptyIfNull(screenSharing));
        LOG.log("createDeviceBundle", "X_ScreenSharing : " + screenSharing);

        // Add secProductCap as a string to device bundle
        String secProductCap = getSecProductCap();
        bundle.putString("BUNDLE_STRING_SECPRODUCTCAP", emptyIfNull(secProductCap));
        LOG.log("createDeviceBundle", "X_SecProductCap : " + secProductCap);

        // Add iconList for the device
        ArrayList iconUrls = getIconList();
        // The list is always stored, even when empty, because getIconList never returns null.
        bundle.putParcelableArrayList("BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICONLIST", iconUrls);
        LOG.debug("createDeviceBundle", "iconList.size = " + iconUrls.size());

        // add default icon to bundle
        String deviceIconUrl = getDefaultIconUrl();
        // The key is left out entirely when there is no icon, so readers of the bundle must allow
        // for its absence.
        if (deviceIconUrl != null) {
            bundle.putParcelable("BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICON", Uri.parse(deviceIconUrl));
        }

        if (type == DeviceType.DEVICE_PROVIDER) {
            bundle.putBoolean("BUNDLE_BOOLEAN_SEARCHABLE", getCapabilities().isSearchable());

            abilityType = getAbilityType();
            // True only for an abilityType of exactly 0x01; a mask such as 0x03, which also has
            // other bits, gives false.
            bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVERABLE", abilityType == 0x01);

        } else if (type == DeviceType.DEVICE_IMAGEVIEWER) {
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_IMAGE", getCapabilities().isSupportImage());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER", getCapabilities().isSupportPlaylistPlayer());
            bundle.putBoolean("BUNDLE_BOOLEAN_SEEKABLE", getCapabilities().isSeekable());
            // Stored without emptyIfNull, so this value may be null.
            bundle.putString("BUNDLE_STRING_DEVICE_ID", getSecDeviceId());
            bundle.putBoolean("BUNDLE_BOOLEAN_NAVIGATE_IN_PAUSE", getCapabilities().isNavigateInPause());
            bundle.putBoolean("BUNDLE_BOOLEAN_AUTO_SLIDE_SHOW", getCapabilities().isAutoSlideShow());
        } else if (type == DeviceType.DEVICE_AVPLAYER) {
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO", getCapabilities().isSupportAudio());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO", getCapabilities().isSupportVideo());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER", getCapabilities().isSupportAudioPlaylistPlayer());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER", getCapabilities().isSupportVideoPlaylistPlayer());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_SET_ASPECT_RATIO", getCapabilities().isSupportSetAspectRatio());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_GET_ASPECT_RATIO", getCapabilities().isSupportGetAspectRatio());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_MOVE_360_VIEW", getCapabilities().isSupportMove360View());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_ZOOM_360_VIEW", getCapabilities().isSupportZoom360View());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_ORIGIN_360_VIEW", getCapabilities().isSupportOrigin360View());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_CONTROL_CAPTION", getCapabilities().isSupportControlCaption());
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_GET_CAPTION_STATE", getCapabilities().isSupportGetCaptionState());
        } else if (type == DeviceType.DEVICE_TV_CONTROLLER) {
            abilityType = getAbilityType();
            // True only when abilityType is exactly 0x10; for example, 0x30 gives false.
            bundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_TVCONTROLLER", abilityType == 0x10);
        }

        return bundle;
    }

}
