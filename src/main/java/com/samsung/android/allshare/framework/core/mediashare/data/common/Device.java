package com.samsung.android.allshare.framework.core.mediashare.data.common;

import java.util.ArrayList;

/**
 * <code>Device</code> represents the information of Device.
 */
public class Device {
    /**
     * The device type is ImageViewer.
     */
    static public final int TYPE_IMAGEVIEWER = 1;
    /**
     * The device type is ImageProvider.
     */
    static public final int TYPE_PROVIDER = 2;
    /**
     * The device type is ImageReceiver.
     */
    static public final int TYPE_RECEIVER = 3;
    /**
     * The device type is AVPlayer.
     */
    static public final int TYPE_AVPLAYER = 4;
    /**
     * The device type is SmartControllerTV.
     */
    static public final int TYPE_SMARTCONTROLLER_TV = 5;
    /**
     * The device type is SmartControllerCE.
     */
    static public final int TYPE_SMARTCONTROLLER_CE = 6;
    /**
     * The device type is FileReceiver.
     */
    static public final int TYPE_FILERECEIVER = 7;
    /**
     * The device type is ScreenSharing.
     */
    static public final int TYPE_SCREENSHARING = 8;
    /**
     * The device type is RCR.
     */
    static public final int TYPE_RCR = 9;
    /**
     * The device type is PMR.
     */
    static public final int TYPE_PMR = 10;
    /**
     * The device type is DMPR.
     */
    static public final int TYPE_DMPR = 11;
    /**
     * The device type is not known by Device.
     */
    static public final int TYPE_UNKNOWN = 0xff;

    /**
     * All fields are public and there is no constructor, so an unset field stays null, false or 0.
     * A type left at 0 matches none of the TYPE_ constants, including TYPE_UNKNOWN (0xff, 255).
     */
    public String IPAddr;
    public String UDN;
    public String deviceID;

    public String modelName;
    /**
     * The port is kept as a String, so no numeric range is checked here.
     */
    public String portNumber;
    public String name;
    /**
     * The int value of Type
     */
    public int type;

    // Additional Info
    public String ID;
    public String productCap;
    public String screenSharing;
    public String searchCapability;
    public String firmwareVer;
    public String productType;
    public boolean isSeekOnPaused;
    public boolean isNavigateInPause;
    public boolean isSPCImageZoomable;
    public boolean isSPCSlideShowSupport;
    public boolean isWebURLPlayable;
    public boolean isZoomable;
    public int samsungTVYear;
    public boolean isSamsungTV;
    public int TVWidthResolution;
    public int TVHeightResolution;
    public boolean isTVControlable;
    public boolean isCEControlable;
    public boolean isSeekable;
    public boolean isSearchable;
    public boolean isMovable;
    public boolean isSupportVideo;
    public boolean isSupportImage;
    public boolean isSlideshowSupport;
    public boolean isSupportAudio;
    public boolean isWholeHomeAudio;
    public boolean isRotatable;
    public boolean isDownloadable;
    public boolean isSupportVideoPlayList;
    public boolean isSupportImagePlayList;
    public boolean isSupportAudioPlayList;
    public DeviceIcon defaultIcon;
    /**
     * Stays null until assigned, because nothing in this class creates the list.
     */
    public ArrayList<DeviceIcon> iconList;
    public String boundInterfaceName;
    public String boundInterfaceAddress;
    public boolean isLocalDevice;

    @Override
    public String toString() {
        // Only type, name and IPAddr are printed, and a null field appears as the text null.
        return "type[" + this.type + "] name[" + this.name + "] IPAddr["
                + this.IPAddr + "]";
    }

}
