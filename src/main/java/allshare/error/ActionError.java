package allshare.error;

/**
 * Kind of a device event.
 */
public enum ActionError {
    DEVICE_ADDED,
    DEVICE_REMOVED
}
