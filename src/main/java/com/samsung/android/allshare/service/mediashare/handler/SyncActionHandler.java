package com.samsung.android.allshare.service.mediashare.handler;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;

import service.base.BaseAction;

/**
 * This class encapsulates specific information about synchronous action handler and type. The
 * service starts it as a BaseAction: addActions runs defineHandler, the listener hooks initHandler
 * and finiHandler, and dispatch responseSync.
 */
public abstract class SyncActionHandler extends BaseAction {

    /**
     * Uses the runtime subclass name, not SyncActionHandler.
     */
    protected final String mTAG = this.getClass().getSimpleName();

    private ServiceManager mServiceManager = null;
    private Context mContext = null;
    private String mHandlerID = null;
    private String mActionType = null;
    private ArrayList<String> mActionList = null;

    /**
     * mHandlerID defaults to the subclass's full class name unless setHandlerID overrides it.
     * manager must be non-null here, because getApplicationContext is called on it.
     */
    public SyncActionHandler(ServiceManager manager) {
        super(manager);
        actionType = "ACTION_TYPE_SYNC";
        mServiceManager = manager;
        mContext = mServiceManager.getApplicationContext();
        mHandlerID = name = this.getClass().getName();
    }

    @Override
    public void addActions() {
        mActionList = new ArrayList<String>();
        defineHandler();
    }

    @Override
    public void registerListeners() {
        initHandler();
    }

    @Override
    public void unregisterListeners() {
        finiHandler();
    }

    @Override
    public CVMessage dispatch(CVMessage cvm) {
        return responseSync(cvm);
    }
    
    protected ServiceManager getManager() {
        return mServiceManager;
    }
    protected Context getContext() {
        return mContext;
    }

    protected void setHandlerID(String id) {
        mHandlerID = id;
    }

    /**
     * Only valid after initActionHandler has created the list, which in practice means from
     * defineHandler. Duplicate ids are ignored.
     */
    protected void setActionID(String id) {
        if(mActionList.contains(id) == false) {
            mActionList.add(id);
            addActionName(id);
        }
    }

    /**
     * The list must exist before defineHandler adds to it. initHandler runs before registration,
     * so the handler is ready before the manager routes actions to it.
     */
    public void initActionHandler() {
        mActionType = "ACTION_TYPE_SYNC";
        mActionList = new ArrayList<String>();

        defineHandler();
        initHandler();
        registerHandler();
    }

    /**
     * Resources are released before unregistering, so the manager may still route to the handler
     * while finiHandler runs.
     */
    public void finiActionHandler() {
        finiHandler();
        unregisterHandler();
    }

    public String getHandlerID() {
        return mHandlerID;
    }

    public ArrayList<String> getActionList() {
        return mActionList;
    }

    public String getActionType() {
        return mActionType;
    }

    /**
     * {@inheritDoc}
     */
    public CVMessage responseSyncActionRequest(CVMessage cvm) {
        return responseSync(cvm);
    }

    /**
     * Register your own action handler.
     */
    private void registerHandler() {
        if (mServiceManager != null)
            mServiceManager.registerActionHandler(this);
    }

    /**
     * Unregister this action handler.
     */
    private void unregisterHandler() {
        if (mServiceManager != null)
            mServiceManager.unregisterHandler(this);
    }

    /**
     * Define the actions handled by this handler.
     */
    protected abstract void defineHandler();
    
    /**
     * Process the work when enabling a synchronous handler, such as allocating resources.
     */
    protected abstract void initHandler();
    
    /**
     * Process the work when disabling a synchronous handler, such as deallocating resources.
     */
    protected abstract void finiHandler();

    protected abstract CVMessage responseSync(CVMessage cvm);

    protected CVMessage response(String actionID, Bundle bundle) {
        CVMessage cvm = new CVMessage(3, actionID);
        // Callers always get a bundle, empty if none was given.
        if (null == bundle) {
            bundle = new Bundle();
        }
        cvm.setBundle(bundle);
        return cvm;
    }
}
