/*
 * Mutable record of one tracked operation; Lombok generates accessors, a constructor for the final
 * id, and equals and hashCode over all four fields.
 */
package avplayer.operation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class OperationState {

	public final long operationId;
	public boolean isInterrupted = false;
	public OperationType operationType;
	public Operation operation;

	@Override
	public String toString() {
		return "AVPlayerOperationState(operationId=" + getOperationId() + ", isInterrupted=" + isInterrupted()
				+ ", operationType=" + getOperationType() + ", operation=" + getOperation() + ")";
	}
}
