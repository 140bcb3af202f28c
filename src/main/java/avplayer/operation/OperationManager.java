/*
 * Tracks operations by id so that a newer request can cancel older ones of the same type. Ids are
 * registered with addOperation; interruptPrevious marks older matching entries and calls interrupt
 * on those whose operation is interruptible; execute later looks the id up and either drops an
 * interrupted entry or builds, runs and then removes its operation. The list is synchronized, and
 * the multi-step scans also lock on it explicitly so a scan sees a stable list.
 */
package avplayer.operation;

import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.allshare.handler.AVPlayerActionRequest;
import app.support.Logger;

public class OperationManager {

	public final OperationRegistry registry;
	public final List operations;
	public static final Logger log = Logger.create2(OperationManager.class.getSimpleName(), "MEDIASHARE");

	public OperationManager(OperationRegistry registry) {
		this.registry = registry;
		operations = Collections.synchronizedList(new ArrayList());
	}

	/**
	 * Scans the whole list and returns the last entry with this id, or null if none; addOperation
	 * does not reject duplicate ids.
	 */
	public final OperationState findOperation(long operationId) {
		synchronized(this.operations) {
			OperationState targetOp = null;
			for(Object operation : operations) {
				OperationState state = (OperationState)operation;
				if(state.getOperationId() == operationId) {
					targetOp = state;
				}
			}
			return targetOp;
		}
	}

	/**
	 * Relies on the list being in ascending id order; e.g. with ids 3, 5, 7 and current id 7, only
	 * 3 and 5 are checked before the loop returns at 7.
	 */
	public void interruptPrevious(long currentOpId, OperationType operationType) {
		synchronized(this.operations) {
			for(Object operation : operations) {
				OperationState state = (OperationState)operation;
				// Stop at the first operation that is not older than the current one
				if(state.getOperationId() >= currentOpId) {
					return;
				}

				if(!state.isInterrupted() && state.getOperationType() == operationType) {
					state.setInterrupted(true);
					log.debug("interruptPreviousOperations", "Current operation [" + currentOpId + "] set operation [" + state.getOperationId() + "] to be interrupted");
					Operation op = state.getOperation();
					if(op instanceof InterruptibleOperation) {
						InterruptibleOperation actionOp = (InterruptibleOperation)op;
						actionOp.interrupt();
					}
				}
			}

		}
	}

	public void addOperation(long operationId, OperationType operationType) {
		OperationState state = new OperationState(operationId);
		state.setOperationType(operationType);
		this.operations.add(state);
	}

	public void execute(AVPlayerActionRequest request, OperationType operationType, Operation.OperationCallback callback) {
		try {
			OperationState state = findOperation(request.getOperationId());
			// An id that was never added is silently ignored, so addOperation must run first for
			// anything to execute.
			if(state != null) {
				if(state.isInterrupted()) {
					operations.remove(state);
					log.info("requestOperation", "interrupted operation: " + state.getOperationId());
					return;
				} else {
					Operation operation = this.registry.createOperation(operationType);
					state.setOperation(operation);
					state.setOperationType(operationType);
					operation.execute(request, callback);
					// Removal happens only after execute returns, so an interrupt issued while it
					// runs can still find this entry; if createOperation throws, the entry stays
					// in the list.
					operations.remove(state);
				}
			}
		}
		catch(ErrorException e) {
			e.printStackTrace();
		}
	}
}
