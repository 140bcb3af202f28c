package app.model;

import android.os.Bundle;

import allshare.error.ErrorCode;
import dalvafen.PlayerState;
import app.listeners.ItemsListener;

import com.samsung.android.upnp.common.ErrorException;

/**
 * Player control that also resolves paths to ServiceMaps. Most calls return an int and may throw
 * ErrorException. getLastError returns an ErrorCode separately from those results.
 */
public interface MediaPlayerControl extends ItemResolver {
    int addItem(ItemInfo.MediaItemInfo itemInfo, Bundle bundle) throws ErrorException;

    int clear() throws ErrorException;

    void setListener(ItemsListener listener);

    int fastForward() throws ErrorException;

    PlayerState getPlayerState();

    Bundle getItemBundle(ItemInfo.MediaItemInfo itemInfo, long position) throws ErrorException;

    ErrorCode getLastError();

    Bundle getQueueBundle(ItemInfo.MediaItemInfo itemInfo, long position, ItemInfo.BrowseResult browseResult) throws ErrorException;

    int insertItem(String itemId, ItemInfo.MediaItemInfo itemInfo, ItemInfo.ResourceInfo resourceInfo, long position, Bundle bundle) throws ErrorException;

    int finish() throws ErrorException;

    int next() throws ErrorException;

    int open(String uri) throws ErrorException;

    int flush() throws ErrorException;

    int play() throws ErrorException;

    int prepare() throws ErrorException;

    int setSource(String uri, int index) throws ErrorException;

    int registerItem(String itemId, String parentId, String uri, ItemInfo.ResourceInfo resourceInfo, long position, String extra) throws ErrorException;

    int release() throws ErrorException;

    int reset() throws ErrorException;

    int resume() throws ErrorException;

    int rewind() throws ErrorException;

    int setMetadata(String title, String artist, String album, String genre, String date, String uri, String mimeType) throws ErrorException;

    int setMute(boolean mute) throws ErrorException;

    int setRepeatMode(int mode) throws ErrorException;

    int setSpeed(float speed) throws ErrorException;

    int setStartPosition(String itemId, long position) throws ErrorException;

    int setViewport(int x, int y, int width, int height) throws ErrorException;

    int setVolumeRange(float min, float max) throws ErrorException;

    int getVolume() throws ErrorException;

    int skip() throws ErrorException;

    int start() throws ErrorException;

    int stop() throws ErrorException;

    int updateItem(ItemInfo.MediaItemInfo itemInfo, Bundle bundle) throws ErrorException;
}
