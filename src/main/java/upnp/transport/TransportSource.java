package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;

/** A server of the transport layer, listening on one network interface. */
public interface TransportSource {

    /**
     * Gets the name of the interface the server listens on
     *
     * @return the interface name
     */
    String getInterfaceName();

    /**
     * Opens the socket and starts receiving
     *
     * @return the port bound
     * @throws ErrorException on error
     */
    int start() throws ErrorException;

    /**
     * Stops receiving and closes the socket
     *
     * @return the error code
     */
    ErrorCode stop();
}
