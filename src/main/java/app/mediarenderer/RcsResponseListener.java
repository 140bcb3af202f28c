/*
 * Callback delivering an RcsResponse with its request id, renderer id and error code.
 */
package app.mediarenderer;

import allshare.error.ErrorCode;

public interface RcsResponseListener {
    void onRcsResponse(int requestID, String dmrId, ErrorCode errorCode, RcsResponse responseInfo);
}
