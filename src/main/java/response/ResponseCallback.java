package response;

/**
 * The reply target of a search or subscription answer on the controlled-device side, which is
 * never started; only passed along there.
 */
public interface ResponseCallback {
}
