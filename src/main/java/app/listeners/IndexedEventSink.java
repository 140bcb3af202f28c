/*
 * Callback contract for results of per-device volume, mute, caption, aspect-ratio, zoom and
 * 360-view requests; each result names the device by udn and echoes the id of the request it
 * answers.
 */
package app.listeners;

import allshare.error.ErrorCode;

/**
 * Each callback carries an ErrorCode. onActionError takes an error description where the others
 * take the request id last.
 */
public interface IndexedEventSink {
    /**
     * Volume and mute callbacks carry the value before the error code, and the get and set
     * variants share the same shape.
     */
    void onSetVolume(String udn, int volume, ErrorCode errorCode, int requestId);

    void onControlCaption(String udn, ErrorCode errorCode, int requestId);

    /**
     * Here the request id comes third, before the error code, unlike every other callback in this
     * interface.
     */
    void onActionError(String udn, String action, int requestId, ErrorCode errorCode, String errorDescription);

    void onGetVolume(String udn, int volume, ErrorCode errorCode, int requestId);

    void onSetZoom(String udn, ErrorCode errorCode, int requestId);

    void onGetMute(String udn, boolean mute, ErrorCode errorCode, int requestId);

    void onMove360View(String udn, ErrorCode errorCode, int requestId);

    void onSetAspectRatio(String udn, ErrorCode errorCode, int requestId);

    void onGetCaptionState(String udn, String captions, String enabledCaptions, ErrorCode errorCode, int requestId);

    void onOrigin360View(String udn, ErrorCode errorCode, int requestId);

    void onGetAspectRatio(String udn, String aspectRatio, ErrorCode errorCode, int requestId);

    void onZoom360View(String udn, ErrorCode errorCode, int requestId);

    void onSetMute(String udn, boolean mute, ErrorCode errorCode, int requestId);
}
