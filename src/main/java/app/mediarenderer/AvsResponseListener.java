/*
 * Callback delivering an AvsResponse with its request id, renderer id and error code.
 */
package app.mediarenderer;

import allshare.error.ErrorCode;

public interface AvsResponseListener {
    void onAvsResponse(int requestID, String dmrId, ErrorCode errorCode, AvsResponse avsInfo);
}
