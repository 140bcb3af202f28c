/*
 * Pairs each playback state with the matching audio/video player state and image viewer state, so
 * one value can be translated for either kind of player through its getters. The image viewer has
 * no paused state, so PAUSED maps to the viewer's UNKNOWN, and PLAYING maps to SHOWING.
 */
package dalvafen;

import com.samsung.android.allshare.media.AVPlayer.AVPlayerState;
import com.samsung.android.allshare.media.ImageViewer.ImageViewerState;

/*

정의된 어떤 상태들이 있는 , 각 상태별로 적용되는 값들이 들어 있는

 */
public enum PlayerState {

    STOPPED(AVPlayerState.STOPPED, ImageViewerState.STOPPED),
    BUFFERING(AVPlayerState.BUFFERING, ImageViewerState.BUFFERING),
    PLAYING(AVPlayerState.PLAYING, ImageViewerState.SHOWING),
    PAUSED(AVPlayerState.PAUSED, ImageViewerState.UNKNOWN),
    UNKNOWN(AVPlayerState.UNKNOWN, ImageViewerState.UNKNOWN);

    public AVPlayerState avPlayerState;
    public ImageViewerState imageViewerState;

    PlayerState(AVPlayerState avPlayerState, ImageViewerState imageViewerState) {
        this.avPlayerState = avPlayerState;
        this.imageViewerState = imageViewerState;
    }

    /**
     * Builds a new array on every call, in declaration order.
     */
    public static PlayerState[] getAll() {
        return new PlayerState[]{STOPPED, BUFFERING, PLAYING, PAUSED, UNKNOWN};
    }

    public AVPlayerState getAvPlayerState() {
        return avPlayerState;
    }

    public ImageViewerState getImageViewerState() {
        return imageViewerState;
    }
}
