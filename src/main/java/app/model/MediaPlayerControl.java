/*
 * Declares the commands a remote renderer client can issue. These cover loading content from
 * local, relay or web sources, queueing or prefetching the next item, transport control and
 * seeking, volume and mute, captions, zoom and 360-degree view adjustment, and status queries. A
 * listener is attached through setListener, and getPlayerState returns a state object directly
 * rather than a status code.
 */
package app.model;

import android.os.Bundle;

import allshare.error.ErrorCode;
import dalvafen.PlayerState;
import app.listeners.ItemsListener;

import com.samsung.android.upnp.common.ErrorException;

/**
 * Player control that also resolves paths to ServiceMaps. Most calls return an int and may throw
 * ErrorException. subscribe returns an ErrorCode separately from those results.
 */
public interface MediaPlayerControl extends ItemResolver {
    int setNextTransportUri(ItemInfo.MediaItemInfo itemInfo, Bundle bundle) throws ErrorException;

    int origin360View() throws ErrorException;

    void setListener(ItemsListener listener);

    int getAspectRatio() throws ErrorException;

    PlayerState getPlayerState();

    /**
     * Unlike most calls here, local playback returns a Bundle; the Ex form also receives a
     * BrowseResult.
     */
    Bundle playLocalContent(ItemInfo.MediaItemInfo itemInfo, long position) throws ErrorException;

    ErrorCode subscribe();

    Bundle playLocalContentEx(ItemInfo.MediaItemInfo itemInfo, long position, ItemInfo.BrowseResult browseResult) throws ErrorException;

    /**
     * Relay playback takes a web URI in addition to the item's own description, along with a
     * ResourceInfo, a start position and an extra Bundle.
     */
    int playRelayContent(String webUri, ItemInfo.MediaItemInfo itemInfo, ItemInfo.ResourceInfo resourceInfo, long position, Bundle bundle) throws ErrorException;

    int getStoppedReason() throws ErrorException;

    int next() throws ErrorException;

    int setAspectRatio(String aspectRatio) throws ErrorException;

    int skipDynamicBuffer() throws ErrorException;

    int getMediaInfo() throws ErrorException;

    int getMute() throws ErrorException;

    int requestMobileToTv(String address, int port) throws ErrorException;

    int playWebContent(String uri, String mimeType, String title, ItemInfo.ResourceInfo resourceInfo, long position, String album) throws ErrorException;

    int resume() throws ErrorException;

    int pause() throws ErrorException;

    int getCaptionState() throws ErrorException;

    int getPositionInfo() throws ErrorException;

    /**
     * The six caption strings after the operation line up, in order, with the six fields a
     * Caption2 holds.
     */
    int controlCaption(String operation, String name, String resourceUri, String captionPath, String captionType, String language, String encoding) throws ErrorException;

    int setMute(boolean mute) throws ErrorException;

    int setVolume(int volume) throws ErrorException;

    int zoom360View(float scaleFactor) throws ErrorException;

    int seek(String mode, long position) throws ErrorException;

    int setZoom(int x, int y, int width, int height) throws ErrorException;

    int move360View(float latitudeOffset, float longitudeOffset) throws ErrorException;

    int getVolume() throws ErrorException;

    int getTransportInfo() throws ErrorException;

    int stop() throws ErrorException;

    int getZoomPort() throws ErrorException;

    int prefetchUri(ItemInfo.MediaItemInfo itemInfo, Bundle bundle) throws ErrorException;
}
