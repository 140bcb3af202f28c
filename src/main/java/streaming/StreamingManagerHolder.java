/*
 * Keeps one shared StreamingManager alive under a reference count. acquire creates it on the first
 * call and registers a provider that gives UPnPManager the IPs of running sessions as an exclusion
 * list; release tears both down when the count returns to zero. The other static methods forward
 * to the current manager and throw AS_SL_NOT_INITIALIZED when none exists. acquire and release
 * must be paired, because an extra release throws instead of letting the count go negative.
 */
package streaming;

import app.device.DeviceListCache;
import app.support.Logger;
import allshare.error.ErrorCode;
import com.samsung.android.upnp.common.ErrorException;
import upnp.mediashare.UPnPManager;
import upnp.transport.IdentifiedSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class StreamingManagerHolder {

    public static final Logger logger = Logger.create2("StreamingApi", "UPNP");

    public static StreamingManager manager = null;
    public static int refCount = 0;

    /**
     * Yields null rather than an exception while no manager exists.
     */
    public static DeviceListCache.ExcludeProvider sessionIpsProvider = () -> {
        return safeSessionIps();
    };

    /**
     * Reads the manager once into a local, so a release on another thread cannot null it between
     * the check and the use; the IPs are the keys of the incoming-session map, copied into a new
     * list.
     */
    public static List<String> getRunningSessionIps() throws ErrorException {
        StreamingManager current = manager;
        if (null == current) {
            throw new ErrorException(ErrorCode.AS_SL_NOT_INITIALIZED, "getRunningSessionInfoIP", "sStreamingManager si null");
        } else {
            Map sessions = current.getIncomingSessions();
            return new ArrayList<>(sessions.keySet());
        }
    }

    public static synchronized StreamingManager acquire() {
        if (manager == null) {
            manager = new StreamingManager();
            UPnPManager.setExcludeProvider(sessionIpsProvider);
        }
        refCount++;
        return manager;
    }

    public static List<String> safeSessionIps() {
        try {
            return getRunningSessionIps();
        } catch (ErrorException e) {
            return null;
        }
    }

    public static StreamingOutgoingSyncSession startSyncClient() throws ErrorException {
        StreamingOutgoingSyncSession session;
        if (null == manager) {
            throw new ErrorException(ErrorCode.AS_SL_NOT_INITIALIZED, "startSyncClient", "sStreamingManager si null");
        } else {
            session = manager.createOutgoingSession();
        }
        return session;
    }

    public static void stopClientTransfer(IdentifiedSession session) throws ErrorException {
        if (manager == null) {
            throw new ErrorException(ErrorCode.AS_SL_NOT_INITIALIZED, "stopClientTransfer", "sStreamingManager is null");
        } else {
            manager.stopClientTransfer(session);
        }
    }

    public static void stopServers(StreamingManager.ConfigurationServerInfo serverInfo) throws ErrorException {
        if (manager == null) {
            throw new ErrorException(ErrorCode.AS_SL_NOT_INITIALIZED, "stopServers", "sStreamingManager si null");
        } else {
            manager.stopServers(serverInfo);
        }
    }

    public static synchronized void release() throws ErrorException {
        logger.debug("terminateStreamingManager", "");
        if (refCount == 0) {
            throw new ErrorException(ErrorCode.AS_SL_NOT_INITIALIZED, "terminateStreamingManager", "FAIL");
        }
        refCount--;
        // The provider is unregistered before terminate, so UPnPManager stops asking a manager
        // that is shutting down for session IPs.
        if (refCount == 0 && manager != null) {
            UPnPManager.setExcludeProvider(null);
            manager.terminate();
            manager = null;
        }
    }
}
