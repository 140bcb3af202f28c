package upnp.transport;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;

/** This interface has a basic information of Transport layer */
public interface TransportSource {

    /**
     * Gets the address
     *
     * @return Ip
     */
    String getAddress();

    /**
     * Get the TransportSource status, error code or not
     *
     * @return the status code
     * @throws ErrorException on error
     */
    int getStatusCode() throws ErrorException;

    /**
     * Gets the result code.
     *
     * @return the error code
     */
    ErrorCode getResult();
}
