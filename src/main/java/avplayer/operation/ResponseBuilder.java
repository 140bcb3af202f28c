/*
 * Turns a sent renderer request into a result bundle: it registers the monitor under the request
 * id, waits up to thirty seconds for a reply, and maps the outcome to an SDK error code.
 */
package avplayer.operation;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;

import actions.ActionResponseMonitor;
import allshare.error.ErrorCode;
import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.mediarenderer.RcsResponse;
import app.status.StatusHelper;
import upnp.mediashare.MediaShareCoreApi;

public class ResponseBuilder {

	public final AVPlayerAsyncActionHandler context;

	public ResponseBuilder(AVPlayerAsyncActionHandler context) {
		this.context = context;
	}

	/**
	 * Starts at FAIL. A non-success code skips waiting entirely, and a timed-out or wrong reply
	 * maps the monitor's error code. Only a reply that has a response reports SUCCESS, replacing
	 * the UDN with the response's own.
	 */
	public Bundle buildResult(String mediaRendererUDN, int requestId, ActionResponseMonitor monitor, ErrorCode errorCode) {

		ERROR sdkError = ERROR.FAIL;

		if(StatusHelper.isSuccessWithCount(errorCode, requestId)) {
			if(runAndWait(requestId, monitor) && !monitor.hasWrongResponse()) {
				RcsResponse response = (RcsResponse) monitor.getResponse();
				if(response != null) {
					mediaRendererUDN = response.getUdn();
					sdkError = ERROR.SUCCESS;
				}
			} else {
				sdkError = StatusHelper.toSdkError(monitor.getErrorCode());
			}
		}

		return this.context.createEventBundle(mediaRendererUDN, sdkError);
	}

	public boolean runAndWait(int requestId, ActionResponseMonitor monitor) {
		MediaShareCoreApi.addNotificationListener(requestId, context);
		context.getPendingRequests().put(requestId, monitor);

		boolean success = monitor.waitResponse(30000L);
		context.getPendingRequests().remove(requestId);

		return success;
	}
}
