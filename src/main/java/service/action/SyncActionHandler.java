/*
 * Base for actions that answer inline. dispatch runs processRequest on the caller's thread and
 * returns its reply directly. createMessage builds the type-3 reply for a given action id, using
 * an empty Bundle in place of null. That is the same message type that
 * AsyncActionHandler.sendResponse uses.
 */
package service.action;

import android.os.Bundle;

import com.sec.android.allshare.iface.CVMessage;

import service.base.ActionContext;
import service.base.BaseAction;

public abstract class SyncActionHandler extends BaseAction {
    public SyncActionHandler(ActionContext context) {
        super(context);
        this.name = this.getClass().getName();
        this.actionType = "ACTION_TYPE_SYNC";
    }

    @Override
    public CVMessage dispatch(CVMessage requestMsg) {
        return this.processRequest(requestMsg);
    }

    public abstract CVMessage processRequest(CVMessage requestMsg);

    public CVMessage createMessage(String actionId, Bundle bundle) {
        CVMessage msgResponse = new CVMessage(3, actionId);
        if (bundle == null) {
            bundle = new Bundle();
        }

        msgResponse.setBundle(bundle);
        return msgResponse;
    }
}
