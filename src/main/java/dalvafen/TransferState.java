/*
 * Lists the stages a transfer can be in; getAll returns a new array holding all six in declaration
 * order.
 */
package dalvafen;

public enum TransferState {
    TRANSFER_YET_TO_START,
    TRANSFER_IN_PROGRESS,
    TRANSFER_STOPPED,
    TRANSFER_ERROR,
    TRANSFER_COMPLETED,
    TRANSFER_TERMINATED;

    public static TransferState[] getAll() {
        return new TransferState[]
                {TRANSFER_YET_TO_START, TRANSFER_IN_PROGRESS, TRANSFER_STOPPED, TRANSFER_ERROR, TRANSFER_COMPLETED, TRANSFER_TERMINATED};
    }
};
