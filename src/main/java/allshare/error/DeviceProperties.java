/*
 * Each capability is a volatile boolean, so a flag set on the description side is visible to the
 * client side on another thread without locking. Every flag starts false until its setter runs.
 * Setters store one flag each. Getters mostly read one flag each, a few flags can be read under
 * two names, and one getter combines two flags.
 */
package allshare.error;

/**
 * What a device supports, as found from its description, its service descriptions and its
 * protocol info. The description side writes it (CpDeviceDescriptionInfo.getStatus()) and the
 * client side reads the same object (UpnpDevice.getCapabilities()).
 */
public class DeviceProperties {
    /**
     * volatile gives visibility only: a reader may see some flags of a device already set and
     * others still false while the description is being processed.
     */
    public volatile boolean searchCaps, search, image, audio, video, playlist, audioPlaylist, videoPlaylist;
    public volatile boolean zoom, rotate, move, seek, pause, slideshow, setAspectRatio, getAspectRatio;
    public volatile boolean move360, zoom360, origin360, controlCaption, getCaptionState, webPlay, tv;
    public volatile boolean spcImageZoom, spcSlideshow;

    /**
     * searchCaps and search are separate flags, and isSearchable reads only search.
     */
    public void setSearchCapsSupported(boolean v) { searchCaps = v; }
    public void setSearchSupported(boolean v) { search = v; }
    // The protocol-info writer passes image, audio, video and the three playlist flags, in this order.
    public void setImageSupported(boolean v) { image = v; }
    public void setAudioSupported(boolean v) { audio = v; }
    public void setVideoSupported(boolean v) { video = v; }
    public void setPlaylistSupported(boolean v) { playlist = v; }
    public void setAudioPlaylistSupported(boolean v) { audioPlaylist = v; }
    public void setVideoPlaylistSupported(boolean v) { videoPlaylist = v; }
    public void setZoomSupported(boolean v) { zoom = v; }
    public void setRotateSupported(boolean v) { rotate = v; }
    public void setMoveSupported(boolean v) { move = v; }
    public void setSeekSupported(boolean v) { seek = v; }
    public void setPauseSupported(boolean v) { pause = v; }
    public void setSlideshowSupported(boolean v) { slideshow = v; }
    public void setSetAspectRatioSupported(boolean v) { setAspectRatio = v; }
    public void setGetAspectRatioSupported(boolean v) { getAspectRatio = v; }
    public void setMove360Supported(boolean v) { move360 = v; }
    public void setZoom360Supported(boolean v) { zoom360 = v; }
    public void setOrigin360Supported(boolean v) { origin360 = v; }
    public void setControlCaptionSupported(boolean v) { controlCaption = v; }
    public void setGetCaptionStateSupported(boolean v) { getCaptionState = v; }
    public void setWebPlaySupported(boolean v) { webPlay = v; }
    public void setTvDevice(boolean v) { tv = v; }
    public void setSpcImageZoomSupported(boolean v) { spcImageZoom = v; }
    public void setSpcSlideshowSupported(boolean v) { spcSlideshow = v; }

    /**
     * Each getter returns exactly the flag its setter stored, with no other check.
     */
    public boolean isSearchable() { return search; }
    public boolean isSupportImage() { return image; }
    public boolean isSupportAudio() { return audio; }
    public boolean isSupportVideo() { return video; }
    /**
     * supportsAudio and supportsVideo read the same flags as isSupportAudio and isSupportVideo, so
     * both names always agree.
     */
    public boolean supportsAudio() { return audio; }
    public boolean supportsVideo() { return video; }
    public boolean isSupportPlaylistPlayer() { return playlist; }
    public boolean isSupportAudioPlaylistPlayer() { return audioPlaylist; }
    public boolean isSupportVideoPlaylistPlayer() { return videoPlaylist; }
    public boolean isZoomable() { return zoom; }
    public boolean isRotatable() { return rotate; }
    public boolean isSeekable() { return seek; }
    /**
     * isNavigateInPause reads the pause flag set by setPauseSupported.
     */
    public boolean isNavigateInPause() { return pause; }
    /**
     * Both flags must be set: seek true with pause false gives false, and pause true with seek
     * false also gives false.
     */
    public boolean isSeekableOnPause() { return seek && pause; }
    public boolean isAutoSlideShow() { return slideshow; }
    public boolean isSupportSetAspectRatio() { return setAspectRatio; }
    public boolean isSupportGetAspectRatio() { return getAspectRatio; }
    public boolean isSupportMove360View() { return move360; }
    public boolean isSupportZoom360View() { return zoom360; }
    public boolean isSupportOrigin360View() { return origin360; }
    public boolean isSupportControlCaption() { return controlCaption; }
    public boolean isSupportGetCaptionState() { return getCaptionState; }
    /**
     * supportsRedirect reads the flag stored by setWebPlaySupported.
     */
    public boolean supportsRedirect() { return webPlay; }
    /**
     * The spc flags are independent of zoom and slideshow, so isZoomable and supportsImageZoom can
     * differ for the same device.
     */
    public boolean supportsImageZoom() { return spcImageZoom; }
    public boolean supportsSlideshow() { return spcSlideshow; }
    // Nothing in the program finds out whether a device is a whole-home-audio speaker.
    public boolean isWholeHomeAudio() { return false; }
}
