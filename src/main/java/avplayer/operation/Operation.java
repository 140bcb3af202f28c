package avplayer.operation;

import app.allshare.handler.AsyncActionRequest;

public interface Operation {
	void execute(AsyncActionRequest request, OperationCallback callback);
	/**
	 * Declares no methods, so it serves only as a type marker.
	 */
	public interface OperationCallback {

	}
}
