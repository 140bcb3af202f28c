/*
 * Static entry points over one shared PendingRequests list and one ActionSender. initialize must
 * run first and only once until shutdown, and the other methods except shutdown throw while the
 * shared state is missing. sendAction hands work to the ActionSender, and cancelAction finds a
 * pending request by its session id and releases it. shutdown releases the pending requests and
 * drops both objects, so a later initialize can succeed.
 */
package app.control;

import allshare.error.ErrorCode;
import app.upnp.EventCallback;
import com.samsung.android.upnp.common.ErrorException;
import upnp.transport.OutgoingTcpSession;

/**
 * Entry class that provides functions related to CpControl.
 */  
public abstract class ControlApi {
    public static PendingRequests pendingRequests ;
    public static ActionSender requestor;    
    
    /**
     * An unknown or already finished session is ignored. A request that is found is released
     * without its callback being called.
     */
    public static void cancelAction(OutgoingTcpSession resp) throws ErrorException {
        PendingRequests pending = pendingRequests;
        if (pending == null) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "cancelAction", "used before initialization!");
        }
        
        ActionRequest req = pending.removeByActionId(resp.getId());
        if (req != null) {
            req.release();
        }
    }

    public static synchronized void initialize() throws ErrorException {
        // Either field still being set means an earlier initialize without a shutdown, and that is
        // rejected.
        if (pendingRequests != null || requestor != null) {
            throw new ErrorException(ErrorCode.AS_CPC_ALREADY_INITIALIZED, "initialize",
                    " CpControlApi ALREADY INITIALIZED");
        }

        pendingRequests = new PendingRequests();
        requestor = new ActionSender(pendingRequests);
    }

    public static OutgoingTcpSession sendAction(String headers, String action, String destUri, String body,
            String userAgent, EventCallback callback, Object userData) throws ErrorException {
        // Read once into a local, so a concurrent shutdown between the check and the call cannot
        // cause a null dereference.
        ActionSender sender = requestor;
        if (sender == null) {
            throw new ErrorException(ErrorCode.AS_CPC_NOT_INITIALIZED, "sendAction", "used before initialization!");
        }

        return sender.sendAction(headers, action, destUri, body, userAgent, callback, userData);
    }

    public static void setDefaultUserAgent(String defaultUserAgent) throws ErrorException {
        if (requestor == null) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "setDefaultUserAgent", "used before initialization!");
        }
        
        requestor.setDefaultUserAgent(defaultUserAgent);
    }

    public static void setMrcpId(String mrcpId) throws ErrorException {
        if (requestor == null) {
            throw new ErrorException(ErrorCode.AS_CPC_NOT_INITIALIZED, "setMrcpID", "mControlRequestor == null");
        }
        
        requestor.setMrcpId(mrcpId);
    }

    /**
     * Synchronized with initialize, so the two cannot interleave. Afterwards every call except
     * initialize and shutdown throws as uninitialized.
     */
    public static synchronized void shutdown() {
        if (pendingRequests != null) {
            pendingRequests.releaseAll();
            pendingRequests.releaseAndClear();
            pendingRequests = null;
        }

        requestor = null;
    }


    
}
