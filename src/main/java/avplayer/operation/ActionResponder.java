/*
 * Extends the handler base with a factory that gives each call a new ResponseBuilder bound to the
 * same service.
 */
package avplayer.operation;

import app.allshare.handler.AVPlayerAsyncActionHandler;

public abstract class ActionResponder extends ActionHandlerBase {

	public ActionResponder(AVPlayerAsyncActionHandler context) {
		super(context);
	}

	public ResponseBuilder createResponder() {
		return new ResponseBuilder(super.service);
	}
}
