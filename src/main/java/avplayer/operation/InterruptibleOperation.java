package avplayer.operation;

/**
 * An operation that a newer one of its type can stop (OperationManager.interruptPrevious).
 */
public interface InterruptibleOperation {
    void interrupt();
}
