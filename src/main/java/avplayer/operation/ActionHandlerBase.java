/*
 * Base for handlers that act on a player service: it keeps the handler it is given, makes response
 * monitors tagged with an action name, and logs one line per result with the action, error code,
 * request id and renderer id.
 */
package avplayer.operation;

import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.support.Logger;

import actions.ActionResponseMonitor;
import allshare.error.ErrorCode;

public abstract class ActionHandlerBase {

	public static final Logger log = Logger.create2(ActionHandlerBase.class.getSimpleName(), "MEDIASHARE");
	public final AVPlayerAsyncActionHandler service;

	public ActionHandlerBase(AVPlayerAsyncActionHandler handler) {
		this.service = handler;
	}

	public ActionResponseMonitor createResponse(String actionName) {
		ActionResponseMonitor actionResponse = new ActionResponseMonitor();
		actionResponse.setAction(actionName);
		return actionResponse;
	}

	public void logResult(String callerMethod, String action, String mediaRendererUDN, int requestId, ErrorCode errorCode) {
		log.logWithDetail(callerMethod, action+"] result[" + errorCode + "] requestID[" + requestId + "]", ", dmrUDN " + mediaRendererUDN);
	}
}
