package sharinglisteners;

import allshare.error.ErrorCode;

/** Told when a connect request fails: the device answered with a fault, or not at all. */
public interface ScreensharingEventListener {
    void onScreenSharingFailed(int requestId, ErrorCode error, String actionName);
}
