/*
 * Callback reporting a failed request by request id, renderer id, error code and message.
 */
package app.mediarenderer;

import allshare.error.ErrorCode;

public interface ActionFailureListener {
    void onRequestFailed(int requestID, String dmrID, ErrorCode errorCode, String message);
}
