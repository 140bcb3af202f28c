/*
 * Gives discovery a start and stop lifecycle around one DiscoveryManager. start rebuilds the
 * manager if a previous stop dropped it, then starts it. stop shuts the manager down and, in a
 * finally block, closes and drops it. A failing shutdown therefore still leaves nothing running,
 * and the next start begins fresh.
 */
package app.discovery;

import com.samsung.android.upnp.common.ErrorException;

import app.support.Logger;

import upnp.transport.NetworkInterfaceManager;

import allshare.error.ErrorCode;

public class CdDiscovery {
    public static final Logger LOG = Logger.create2("CdDiscovery", "UPNP");
    public DiscoveryManager manager;

    public CdDiscovery() {
        this.manager = new DiscoveryManager();
    }

    public void start(NetworkInterfaceManager networkInterfaceManager) {
        if (this.manager == null) {
            this.manager = new DiscoveryManager();
        }
        this.manager.start(networkInterfaceManager);
        LOG.info("initialize", "CD Discovery Initialization Successful");
    }

    /**
     * Returns AS_FAILURE and changes nothing when the manager was never started or is already
     * stopped.
     */
    public ErrorCode stop() {
        if (this.manager == null || this.manager.getSearchSession() == null) {
            return ErrorCode.AS_FAILURE;
        }
        try {
            try {
                this.manager.shutdown();
            } catch (ErrorException e) {
                return ErrorCode.AS_FAILURE;
            }
            return ErrorCode.AS_SUCCESS;
        } finally {
            this.manager.close();
            this.manager = null;
        }
    }
}
