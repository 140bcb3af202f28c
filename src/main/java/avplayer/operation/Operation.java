/*
 * Contract for a runnable player action, given a request and an empty marker-typed callback
 * object.
 */
package avplayer.operation;

import app.allshare.handler.AVPlayerActionRequest;

public interface Operation {
	void execute(AVPlayerActionRequest request, OperationCallback callback);
	public interface OperationCallback {

	}
}
