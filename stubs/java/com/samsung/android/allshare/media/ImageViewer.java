/*
 * Stand-in for the client SDK's com.samsung.android.allshare.media.ImageViewer, which can't be had
 * here: only its viewer state enum, sent by name.
 */
package com.samsung.android.allshare.media;

public abstract class ImageViewer {
    public enum ImageViewerState {
        STOPPED, BUFFERING, SHOWING, UNKNOWN;

        public String enumToString() {
            return name();
        }
    }
}
