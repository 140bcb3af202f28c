/*
 * Stand-in for the client SDK's com.samsung.android.allshare.media.AVPlayer, which can't be had
 * here: only its player state enum, sent by name.
 */
package com.samsung.android.allshare.media;

public abstract class AVPlayer {
    public enum AVPlayerState {
        STOPPED, BUFFERING, PLAYING, PAUSED, UNKNOWN;

        public String enumToString() {
            return name();
        }
    }
}
