package app.listeners;

import dalvafen.PlayerState;
import allshare.error.ErrorCode;
import app.model2.DeviceInfo;

/**
 * Every callback carries an ErrorCode. All take the int request id except onActionError, which
 * takes an action name, the request id and an error description instead.
 */
public interface EventSink {
    void onPrefetchUri(String udn, ErrorCode errorCode, int requestId);

    void onRequestMobileToTv(String udn, String action, ErrorCode errorCode, int requestId);

    void onStop(String udn, ErrorCode errorCode, int requestId);

    void onGetStoppedReason(String udn, String stoppedReason, String stoppedReasonData, ErrorCode errorCode, int requestId);

    void onNext(String udn, ErrorCode errorCode, int requestId);

    void onSkipDynamicBuffer(String udn, ErrorCode errorCode, int requestId);

    void onGetMediaInfo(String udn, DeviceInfo mediaInfo, ErrorCode errorCode, int requestId);

    void onActionError(String udn, String action, int requestId, ErrorCode errorCode, String errorDescription);

    void onPause(String udn, ErrorCode errorCode, int requestId);

    void onPrevious(String udn, ErrorCode errorCode, int requestId);

    void onSeek(String udn, ErrorCode errorCode, int requestId);

    void onSetNextAvTransportUri(String udn, ErrorCode errorCode, int requestId);

    /**
     * Only onGetTransportInfo and onGetMediaInfo carry a state or media-info payload.
     */
    void onGetTransportInfo(String udn, ErrorCode errorCode, int requestId, PlayerState playerState);

    void onGetZoomPort(String udn, ErrorCode errorCode, int requestId, String port, String additionalInfo);

    void onPlay(String udn, ErrorCode errorCode, int requestId);

    void onGetPositionInfo(String udn, int position, ErrorCode errorCode, int requestId);
}
