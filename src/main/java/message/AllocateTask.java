/*
 * Consumes queued request messages on its own thread and dispatches each one to the BaseAction
 * that the ActionHost returns for its action id.
 */
package message;

import com.sec.android.allshare.iface.CVMessage;

import app.support.Logger;
import service.base.ActionHost;
import service.base.BaseAction;

public class AllocateTask extends MessageTask {
    public static final Logger logger = Logger.create2("MessageAllocateTask", "ServiceCommon");

    public final ActionHost actionRegistry;
    public AllocateTask(ActionHost actionRegistry){
        this.actionRegistry = actionRegistry;
    }
    @Override
    public boolean handleMessage(CVMessage message) {
        // Type 2 is dispatched. Type 1 is logged and still counts as handled. Any other type,
        // including the finalize message, is logged and returns false, a value that run ignores.
        int type = message.getMsgType();
        if (type != 2) {
            if (type == 1) {
                this.logger.warn("handleAllocateMessage", "Undefined Context Variable type...");
            } else {
               String info = (message.getActionID()).equals("com.samsung.android.allshare.framework.io.ACTION_FINI") ? "Received finalize message..." : "Invalid Context Variable type...";
               this.logger.info("handleAllocateMessage", info);
               return false;
            }
        } else {
            handleRequest(message);
        }

        return true;
    }

    public final void handleRequest(CVMessage message) {
        String actionId = message.getActionID();
        // For an unknown action id, the message is logged and dropped, and no reply is sent from
        // here.
        BaseAction action = this.actionRegistry.getAsyncHandler(actionId);
        if (action == null){
            this.logger.warn("handleRequestMessage", " No such action handler :" +actionId);
            return;
        }
        action.runRequest(message);

    }

}
