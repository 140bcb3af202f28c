package sharinglisteners;

import allshare.error.ErrorCode;
import app.model.AvsResponse;

/** Told the screen-sharing device's reply to one connect request, by the request ID. */
public interface ScreensharingActionListener {
    void onScreenSharingResponse(int requestId, String actionName, ErrorCode error, AvsResponse response);
}
