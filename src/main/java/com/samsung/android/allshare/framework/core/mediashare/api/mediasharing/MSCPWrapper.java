package com.samsung.android.allshare.framework.core.mediashare.api.mediasharing;

import com.samsung.android.allshare.framework.core.mediashare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.ProfileID;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.GetObjectsResponse;

import java.util.ArrayList;

/**
 * Thin Java layer over the MSCP functions of AllShareFrameworkCoreNativeAPI, plus fan-out of
 * callbacks to registered listeners. Each request method returns the native result code unchanged
 * (0 means success) and only logs when it is nonzero. Nothing here throws on a failed code or
 * retries.
 */
public class MSCPWrapper {

    private static final String LOG_TAG = "MSCPWrapper";

    /**
     * Created lazily by getInstance on first use and never reset here afterwards.
     */
    private static MSCPWrapper instance = null;

    /**
     * Each listener list is guarded by its own monitor: add, remove and dispatch all synchronize
     * on the list object itself. A slow listener of one kind therefore does not hold up dispatch
     * of another kind. The lists belong to the instance, so callbacks reach only listeners
     * registered on the same wrapper object.
     */
    private ArrayList<IMSCPNetworkExceptionListener> mscpNetworkExceptionListeners = new ArrayList<>();

    private ArrayList<IMSCPEventNotifyListener> mscpEventNotifyListeners = new ArrayList<>();

    private ArrayList<IMSCPGetInfoListener> mscpGetInfoListeners = new ArrayList<>();

    private ArrayList<IMSCPGetObjectListListener> mscpGetObjListListeners = new ArrayList<>();

    private ArrayList<IMSCPObjectOperationListener> mscpObjOPerationListeners = new ArrayList<>();

    private ArrayList<IMSCPGetTransferProgressListener> mscpGetTransferProgressListeners = new ArrayList<>();

    private ArrayList<IMSCPGetProtocolInfoListener> mscpGetProtocolInfoListeners = new ArrayList<>();

    private ArrayList<IMSCPGetTransportStatusListener> mscpGetTransportStatusListeners = new ArrayList<>();

    private ArrayList<IMSCPErrorResponseListener> mscpErrorResponseListeners = new ArrayList<>();

    private ArrayList<IMSCPResponseListener> mscpResponseListeners = new ArrayList<>();

    private ArrayList<IMSCPDeviceNotifyListener> mscpDeviceNotifyListeners = new ArrayList<>();

    /**
     * Synchronized on the class so concurrent first calls create only one instance. Later calls
     * still take the lock.
     */
    public static synchronized MSCPWrapper getInstance() {
        if (instance == null) {
            instance = new MSCPWrapper();
        }
        return instance;
    }

    /**
     * Starts the media server control point module.
     *
     * @param profileID the profileID
     * @return 0 for success, other values for failure
     */
    public int startMscp(ProfileID profileID) {

        // The code is returned as is. Logging does not change it, and callers have to check it
        // themselves.
        int result = AllShareFrameworkCoreNativeAPI.startMSCP(profileID);
        if (result != 0) {
            DLog.e(LOG_TAG, "startMscp",
                    "MRCP start failed!!! Error code = " + result);
        }

        return result;
    }

    /**
     * Stops the media server control point module.
     *
     * @param profileID the profileID
     * @return 0 for success, other values for failure
     */
    public int stopMscp(ProfileID profileID) {

        int result = AllShareFrameworkCoreNativeAPI.stopMSCP(profileID);
        if (result != 0) {
            DLog.e(LOG_TAG, "startMscp",
                    "MRCP stop failed!!! Error code = " + result);
        }

        return result;
    }

    /**
     * To get the search capabilities supported from the DMS (Remote Device).
     *
     * @param dmsUDN    the UDN of the DMS (remote device)
     * @param requestID the requestID
     * @return 0 for success, other values for failure
     */
    public int getSearchCapabilities(String dmsUDN, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.getSearchCapabilities(dmsUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getSearchCapabilities",
                    "MSCP get DMS[" + dmsUDN + "] search capabilites failed!!!");
        }

        return result;
    }

    /**
     * This is used to get the sort capabilities supported from the DMS (Remote
     * Device).
     *
     * @param dmsUDN    the UDN of the DMS (remote device)
     * @param requestID the requestID
     * @return 0 for success, other values for failure
     */
    public int getSortCapabilities(String dmsUDN, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.getSortCapabilities(dmsUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getSortCapabilities",
                    "MSCP get DMS[" + dmsUDN + "] sort capabilites failed!!!");
        }

        return result;
    }

    /**
     * This is used to get the update ID supported from the DMS (Remote Device).
     *
     * @param dmsUDN    the UDN of the DMS (remote device)
     * @param requestID the requestID
     * @return 0 for success, other values for failure
     */
    public int getSystemUpdateID(String dmsUDN, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.getSystemUpdateID(dmsUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getSystemUpdateID",
                    "MSCP get DMS[" + dmsUDN + "] update ID failed!!!");
        }

        return result;
    }

    /**
     * This is used to browse items/containers within the target container
     * indicated by the object ID.
     *
     * @param dmsUDN       the UDN of the DMS (remote device)
     * @param objectID     the object ID specifying target container
     * @param startIndex   the requested starting index
     * @param requestCount the requested count
     * @param browseFlag   the browse flag
     * @param requestID    the requestID
     * @return 0 for success, other values for failure
     */
    public int browse(String dmsUDN, String objectID, int startIndex, int requestCount,
                      int browseFlag, RequestID requestID) {

        // startIndex, requestCount and browseFlag are handed to native code without any range
        // check at this level.
        int result = AllShareFrameworkCoreNativeAPI.browse(dmsUDN, objectID, startIndex, requestCount, browseFlag, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "browse", "MSCP request to browse DMS[" + dmsUDN
                    + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to search items from remote DMS (Remote Device).
     *
     * @param dmsUDN        the UDN of the DMS (remote device)
     * @param containerID   the container ID specifying target container
     * @param searchCriteria  the criteria used for searching objects
     * @param startIndex    the requested starting index
     * @param requestedCount the number of objects requested starting from
     *                      requestIndex
     * @param requestID     the requestID
     * @return 0 for success, other values for failure
     */
    public int search(String dmsUDN, String containerID, String searchCriteria,
                      int startIndex, int requestedCount, RequestID requestID) {

        // containerID, searchCriteria and the paging values are passed through unchanged, with no
        // checks at this level.
        int result = AllShareFrameworkCoreNativeAPI.search(dmsUDN, containerID, searchCriteria, startIndex, requestedCount, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "search",
                    "MSCP request to search items from remote DMS[" + dmsUDN
                            + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to create object in target container on a remote DMS
     * (Remote Device).
     *
     * @param dmsUDN      the UDN of the DMS (remote device)
     * @param containerID the container ID specifying target container on remote DMS
     * @param object      the object to be created
     * @param requestID   the requestID
     * @return 0 for success, other values for failure
     */
    public int creatObject(String dmsUDN, String containerID, AllShareObject object,
                           RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.creatObject(dmsUDN, containerID, object,
                requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "creatObject",
                    "MSCP request to create object on a remote DMS[" + dmsUDN
                            + "] failed!!!");
        }

        return result;

    }

    /**
     * This is used to destroy the object indicated by the object ID on a
     * remote DMS (Remote Device).
     *
     * @param dmsUDN     the UDN of the DMS (remote device)
     * @param objectID   the object ID of the object that is about to be destroyed
     * @param requestID  the requestID
     * @return 0 for success, other values for failure
     */
    public int destroyObject(String dmsUDN, String objectID, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.destroyObject(dmsUDN, objectID, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "destroyObject",
                    "MSCP request to destroy an object on a remote DMS["
                            + dmsUDN + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to import a resource on a remote DMS (Remote Device).
     *
     * @param dmsUDN     the UDN of the DMS (remote device)
     * @param sourceURI  the import URI of the resource
     * @param destURI    the source URI of the resource
     * @param requestID  the requestID
     * @return 0 for success, other values for failure
     */
    public int importResource(String dmsUDN, String sourceURI, String destURI,
                              RequestID requestID) {

        // The parameter order here is source then destination, while exportResource takes
        // destination then source. Both methods forward their parameters in the order received, so
        // arguments swapped at a call site are not detected here.
        int result = AllShareFrameworkCoreNativeAPI.importResource(dmsUDN, sourceURI, destURI, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "importResource",
                    "MSCP request to import a resource[" + sourceURI
                            + "] from DMS[" + dmsUDN + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to post a resource specified by the source URI to the
     * given destination URI.
     *
     * @param desUri     the URI indicating destination
     * @param srcUri     the URI of the resource, which will be posted
     * @param contentType  the content type
     * @param requestID  the requestID
     * @return 0 for success, other values for failure
     */
    public int postObject(String desUri, String srcUri, String contentType,
                          RequestID requestID) {

        // Logged at debug level before the call, so every attempt is recorded. The error line
        // below is added only for a nonzero result.
        DLog.d(LOG_TAG, "postObject",
                "MSCP request to post a resource[" + srcUri
                        + "] to [" + desUri + "] ");

        // Unlike the other requests, this one takes no DMS UDN. The target is given only by
        // desUri.
        int result = AllShareFrameworkCoreNativeAPI.postObject(desUri, srcUri, contentType, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "postObject",
                    "MSCP request to post a resource[" + srcUri
                            + "] to [" + desUri + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to export a resource to a remote DMS (Remote Device).
     *
     * @param dmsUDN     the UDN of the DMS (remote device)
     * @param destURI    the export URI of the resource
     * @param sourceURI  the source URI of the resource
     * @param requestID  the requestID
     * @return 0 for success, other values for failure
     */
    public int exportResource(String dmsUDN, String destURI, String sourceURI,
                              RequestID requestID) {

        // Destination comes before source here, the reverse of importResource. The failure message
        // names destURI as the resource being exported.
        int result = AllShareFrameworkCoreNativeAPI.exportResource(dmsUDN, destURI, sourceURI,
                requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "exportResource",
                    "MSCP request to export a resource[" + destURI
                            + "] to DMS[" + dmsUDN + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to delete a resource specified by the resource URI from a
     * remote DMS (Remote Device).
     *
     * @param dmsUDN      the UDN of the DMS (remote device)
     * @param resourceURI the URI of a resource, which is about to be deleted
     * @param requestID   the requestID
     * @return 0 for success, other values for failure
     */
    public int deleteResource(String dmsUDN, String resourceURI,
                              RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.deleteResource(dmsUDN, resourceURI, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "deleteResource",
                    "MSCP request to delete a resource[" + resourceURI
                            + "] on target DMS[" + dmsUDN + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to stop a resource transfer on a remote DMS.
     *
     * @param dmsUDN     the UDN of the DMS (remote device)
     * @param transferID the TransferID
     * @param requestID  the requestID
     * @return 0 for success, other values for failure
     */
    public int stopTransResource(String dmsUDN, String transferID, RequestID requestID) {

        // transferID is passed as a String here. postObjectStopTransfer takes an int instead.
        int result = AllShareFrameworkCoreNativeAPI.stopTransResource(dmsUDN, transferID, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "stopTransResource",
                    "MSCP request to stop a transfer[ID ="
                            + transferID + "] process on target DMS[" + dmsUDN
                            + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to stop the transfer process from the sender side.
     *
     * @param transferID transfer id
     * @return 0 for success, other values for failure
     */
    public int postObjectStopTransfer(int transferID) {

        // Takes a numeric transfer ID and no device UDN, unlike stopTransResource, which takes a
        // String transfer ID and a DMS UDN.
        int result = AllShareFrameworkCoreNativeAPI.postObjectStopTransfer(transferID);
        if (result != 0) {
            DLog.e(LOG_TAG, "postObjectStopTransfer",
                    "MSCP request to stop a transfer[ID ="
                            + transferID + "] process failed!!!");
        }

        return result;
    }

    /**
     * This is used to get transfer progress.
     *
     * @param dmsUDN     the UDN of the DMS (remote device)
     * @param transferID the transferID
     * @param requestID  the requestID
     * @return 0 for success, other values for failure
     */
    public int getTransferProgress(String dmsUDN, String transferID, RequestID requestID) {

        // The failure log omits the device and transfer ID. Only the returned code tells callers
        // which request failed.
        int result = AllShareFrameworkCoreNativeAPI.getTransferProgress(dmsUDN, transferID, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getTransferProgress",
                    "MSCP request to get transfer progress failed!!!");
        }

        return result;
    }

    /**
     * This is used to get the Protocol Info information from the target DMS
     * (Remote Device).
     *
     * @param dmsUDN    the UDN of the DMS (remote device)
     * @param requestID the requestID
     * @return 0 for success, other values for failure
     */
    public int getProtocolInfo(String dmsUDN, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.getProtocolInfo(dmsUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getProtocolInfo",
                    "MSCP request to get protocol info failed!!!");
        }

        return result;
    }

    /**
     * This is used to subscribe a target DMS (Remote Device). After
     * subscription the MSCP will receive events from the DMS.
     *
     * @param dmsUDN the UDN of the DMS (remote device)
     * @return 0 for success, other values for failure
     */
    public int subscribeDMS(String dmsUDN) {

        // Failures of subscribe and unsubscribe are logged at warning level rather than error, but
        // the code is still returned for the caller to act on.
        int result = AllShareFrameworkCoreNativeAPI.subscribeDMS(dmsUDN);
        if (result != 0) {
            DLog.w(LOG_TAG, "subscribeDMS",
                    "MSCP request to subscribe a target DMS[" + dmsUDN
                            + "] failed!!!");
        }

        return result;
    }

    /**
     * This is used to unsubscribe a target DMS (Remote Device). After cancel
     * subscription the MSCP will not receive events from the DMS.
     *
     * @param dmsUDN the UDN of the DMS (remote device)
     * @return 0 for success, other values for failure
     */
    public int unSubscribeDMS(String dmsUDN) {

        // Same warning-level logging as subscribeDMS.
        int result = AllShareFrameworkCoreNativeAPI.unSubscribeDMS(dmsUDN);
        if (result != 0) {
            DLog.w(LOG_TAG, "unSubscribeDMS",
                    "MSCP request to unsubscribe a target DMS[" + dmsUDN + "] failed!!!");
        }

        return result;
    }

    public void mscpSetUserAgent(String strUserAgent) {
        // The user agent string is written to the debug log before it is handed to native code.
        DLog.d(LOG_TAG, "mscpSetUserAgent", "MSCP request to set user agent ["
                + strUserAgent + "]");
        AllShareFrameworkCoreNativeAPI.mscpSetUserAgent(strUserAgent);
    }

    /**
     * Returns whatever the native layer currently holds. Nothing is cached in this class.
     */
    public String mscpGetUserAgent() {
        return AllShareFrameworkCoreNativeAPI.mscpGetUserAgent();
    }

    /**
     * You can use information from GetInfoListener.
     *
     * @param listener the listener
     * @return true if adding listener is successful; otherwise false.
     */
    public boolean addMSCPGetInfoListener(IMSCPGetInfoListener listener) {
        synchronized (mscpGetInfoListeners) {
            // ArrayList.add always returns true, so this method never reports false. Adding the
            // same listener twice registers it twice, and it is then called twice per event. Pass
            // a non-null listener: dispatch calls each entry with no null check.
            return mscpGetInfoListeners.add(listener);
        }
    }

    /**
     * You can remove information from GetInfoListener.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPGetInfoListener(IMSCPGetInfoListener listener) {
        synchronized (mscpGetInfoListeners) {
            // Removes only the first entry equal to the listener. A listener that was added twice
            // needs two removals. Returns false if it was not registered.
            return mscpGetInfoListeners.remove(listener);
        }
    }

    /**
     * You can use object list information from GetObjectListListener.
     *
     * @param listener listener
     * @return true if adding listener is successful; otherwise false.
     */
    public boolean addMSCPGetObjectListListener(IMSCPGetObjectListListener listener) {
        synchronized (mscpGetObjListListeners) {
            // Same duplicate and null rules as addMSCPGetInfoListener.
            return mscpGetObjListListeners.add(listener);
        }
    }

    /**
     * You can remove Object List Information from GetObjectListListener.
     *
     * @param listener the listener
     * @return true if removal listener is successful; otherwise false.
     */
    public boolean removeMSCPGetObjectListListener(IMSCPGetObjectListListener listener) {
        synchronized (mscpGetObjListListeners) {
            // Same first-match removal rule as removeMSCPGetInfoListener.
            return mscpGetObjListListeners.remove(listener);
        }
    }

    /**
     * You can use information from the ObjectOPerationListener.
     *
     * @param listener the listener
     * @return true: if adding the listener is successful, false otherwise.
     */
    public boolean addMSCPObjectOperationListener(IMSCPObjectOperationListener listener) {
        synchronized (mscpObjOPerationListeners) {
            return mscpObjOPerationListeners.add(listener);
        }
    }

    /**
     * You can remove information from the ObjectOPerationListener.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPObjectOperationListener(IMSCPObjectOperationListener listener) {
        synchronized (mscpObjOPerationListeners) {
            return mscpObjOPerationListeners.remove(listener);
        }
    }

    /**
     * You can use information from GetTransferProgressListener.
     *
     * @param listener the listener
     * @return true: if adding the listener is successful, false: otherwise
     */
    public boolean addMSCPGetTransferProgressListener(IMSCPGetTransferProgressListener listener) {
        synchronized (mscpGetTransferProgressListeners) {
            return mscpGetTransferProgressListeners.add(listener);
        }
    }

    /**
     * You can remove information from GetTransferProgressListener.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPGetTransferProgressListener(IMSCPGetTransferProgressListener listener) {
        synchronized (mscpGetTransferProgressListeners) {
            return mscpGetTransferProgressListeners.remove(listener);
        }
    }

    /**
     * You can use information from GetProtocolInfoListener.
     *
     * @param listener the listener
     * @return true: if adding the listener is successful, false: otherwise
     */
    public boolean addMSCPGetProtocolInfoListener(IMSCPGetProtocolInfoListener listener) {
        synchronized (mscpGetProtocolInfoListeners) {
            return mscpGetProtocolInfoListeners.add(listener);
        }
    }

    /**
     * You can remove information from GetProtocolInfoListener.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPGetProtocolInfoListener(IMSCPGetProtocolInfoListener listener) {
        synchronized (mscpGetProtocolInfoListeners) {
            return mscpGetProtocolInfoListeners.remove(listener);
        }
    }

    /**
     * You can use information from {@link IMSCPGetTransportStatusListener}.
     *
     * @param listener the listener
     * @return true: if adding the listener is successful, false: otherwise
     */
    public boolean addMSCPGetTransportStatusListener(IMSCPGetTransportStatusListener listener) {
        synchronized (mscpGetTransportStatusListeners) {
            // Same duplicate and null rules as addMSCPGetInfoListener. Listeners of this kind may
            // remove themselves during their callback, because dispatch iterates by index from the
            // end.
            return mscpGetTransportStatusListeners.add(listener);
        }
    }

    /**
     * You can remove information from {@link IMSCPGetTransportStatusListener}.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPGetTransportStatusListener(IMSCPGetTransportStatusListener listener) {
        synchronized (mscpGetTransportStatusListeners) {
            return mscpGetTransportStatusListeners.remove(listener);
        }
    }

    /**
     * You can receive device notify event.
     *
     * @param listener the listener
     * @return true if adding the listener is successful; otherwise false.
     */
    public boolean addMSCPEventNotifyListener(IMSCPEventNotifyListener listener) {
        synchronized (mscpEventNotifyListeners) {
            return mscpEventNotifyListeners.add(listener);
        }
    }

    /**
     * You can remove information from the EventNotifyListener.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPEventNotifyListener(IMSCPEventNotifyListener listener) {
        synchronized (mscpEventNotifyListeners) {
            return mscpEventNotifyListeners.remove(listener);
        }
    }

    /**
     * You can receive network exception notify event.
     *
     * @param listener the listener
     * @return true if adding the listener is successful; otherwise false.
     */
    public boolean addMSCPNetworkExceptionListener(IMSCPNetworkExceptionListener listener) {
        synchronized (mscpNetworkExceptionListeners) {
            return mscpNetworkExceptionListeners.add(listener);
        }
    }

    /**
     * You can remove network exception notify event.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPNetworkExceptionListener(IMSCPNetworkExceptionListener listener) {
        synchronized (mscpNetworkExceptionListeners) {
            return mscpNetworkExceptionListeners.remove(listener);
        }
    }

    /**
     * You can receive Error Response.
     *
     * @param listener the listener
     * @return true if adding the listener is successful; otherwise false.
     */
    public boolean addMSCPErrorResponseListener(IMSCPErrorResponseListener listener) {
        synchronized (mscpErrorResponseListeners) {
            return mscpErrorResponseListeners.add(listener);
        }
    }

    /**
     * You can remove information from the ErrorResponseListener.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPErrorResponseListener(IMSCPErrorResponseListener listener) {
        synchronized (mscpErrorResponseListeners) {
            return mscpErrorResponseListeners.remove(listener);
        }
    }

    /**
     * You can receive Common Response.
     *
     * @param listener the listener
     * @return true if adding the listener is successful; otherwise false.
     */
    public boolean addMSCPResponseListener(IMSCPResponseListener listener) {
        synchronized (mscpResponseListeners) {
            return mscpResponseListeners.add(listener);
        }
    }

    /**
     * You can remove information from the CommonResponseListener.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPResponseListener(IMSCPResponseListener listener) {
        synchronized (mscpResponseListeners) {
            return mscpResponseListeners.remove(listener);
        }
    }

    /**
     * You can receive Device Notify event.
     *
     * @param listener the listener
     * @return true if adding the listener is successful; otherwise false
     */
    public boolean addMSCPDeviceNotifyListener(IMSCPDeviceNotifyListener listener) {
        synchronized (mscpDeviceNotifyListeners) {
            return mscpDeviceNotifyListeners.add(listener);
        }
    }

    /**
     * You can remove Device Notify event.
     *
     * @param listener the listener
     * @return true if removal of listener is successful; otherwise false.
     */
    public boolean removeMSCPDeviceNotifyListener(IMSCPDeviceNotifyListener listener) {
        synchronized (mscpDeviceNotifyListeners) {
            return mscpDeviceNotifyListeners.remove(listener);
        }
    }

    public void onNetworkExceptionNotify(String exceptionType, String exceptionMsg, String deviceUDN) {
        synchronized (mscpNetworkExceptionListeners) {
            // Callbacks run while this list's monitor is held. Another thread calling add or
            // remove on the same list waits until every listener has returned, so a callback must
            // not block waiting on such a thread. A callback must also not add or remove on this
            // list from the same thread: the monitor is reentrant, so the change goes through and
            // the for-each iterator then throws ConcurrentModificationException.
            for (IMSCPNetworkExceptionListener listener : mscpNetworkExceptionListeners) {
                listener.onNetworkExceptionNotify(exceptionType, exceptionMsg, deviceUDN);
            }
        }
    }

    public void onEventNotify(String deviceUDN, ArrayList<DeviceActionArgument> argumentList) {
        synchronized (mscpEventNotifyListeners) {
            // Same locking rules as onNetworkExceptionNotify. Every listener receives the same
            // argumentList object, so a change one listener makes to it is seen by the listeners
            // called after it.
            for (IMSCPEventNotifyListener listener : mscpEventNotifyListeners) {
                listener.onEventNotify(deviceUDN, argumentList);
            }
        }
    }

    public void onGetDMSInfoResponse(int requestID, String actionName, int errorCode,
                                     String info) {

        synchronized (mscpGetInfoListeners) {
            // Same locking rules as onNetworkExceptionNotify. actionName and errorCode reach the
            // listener unchanged, so the listener tells the capability and update ID replies
            // apart.
            for (IMSCPGetInfoListener listener : mscpGetInfoListeners) {
                listener.onGetDMSInfoResponse(requestID, actionName, errorCode, info);
            }
        }

    }

    public void onGetObjectListResponse(int requestID, String actionName, int errorCode,
                                        GetObjectsResponse response) {

        synchronized (mscpGetObjListListeners) {
            for (IMSCPGetObjectListListener listener : mscpGetObjListListeners) {
                // Every listener receives the same response object. Changes made by one listener
                // are visible to the listeners that follow.
                listener.onGetObjectListResponse(requestID, actionName, errorCode, response);
            }
        }

    }

    public void onGetTransferProgressResponse(int requestID, int errorCode, String status,
                                              int transferLength, int totalLength) {

        synchronized (mscpGetTransferProgressListeners) {
            // status and both lengths are passed on exactly as received. No progress value is
            // derived here.
            for (IMSCPGetTransferProgressListener listener : mscpGetTransferProgressListeners) {
                listener.onGetTransferProgressResponse(requestID, errorCode, status, transferLength, totalLength);
            }
        }

    }

    public void onGetProtocolInfoResponse(int requestID, int errorCode, String source, String sink) {

        synchronized (mscpGetProtocolInfoListeners) {
            for (IMSCPGetProtocolInfoListener listener : mscpGetProtocolInfoListeners) {
                listener.onGetProtocolInfoResponse(requestID, errorCode, source, sink);
            }
        }

    }

    public void onGetTransportStatusResponse(final int transportId, final String name,
                                             final int status, final long size, final long sentSize) {

        synchronized (mscpGetTransportStatusListeners) {
            // Walks the list backwards by index instead of with an iterator. A listener that
            // removes itself during its own callback therefore neither makes the loop skip another
            // listener nor causes a ConcurrentModificationException. A listener added during
            // dispatch is appended at the end and is first called on the next event.
            for (int i = mscpGetTransportStatusListeners.size() - 1; i >= 0; i--) {
                IMSCPGetTransportStatusListener listener = mscpGetTransportStatusListeners.get(i);
                // Listeners are called from the last one added to the first, the reverse of the
                // order used by the other dispatch methods.
                listener.onGetTransportStatusResponse(transportId, name, status, size, sentSize);
            }
        }

    }

    public void onObjectOperationResponse(int requestID, String actionName, int errorCode, String info) {

        synchronized (mscpObjOPerationListeners) {
            // Same locking rules as onNetworkExceptionNotify. A listener registered twice is
            // called twice here.
            for (IMSCPObjectOperationListener listener : mscpObjOPerationListeners) {
                listener.onObjectOperationResponse(requestID, actionName, errorCode, info);
            }
        }

    }

    public void onCommonResponse(int requestID, int errorCode) {

        synchronized (mscpResponseListeners) {
            // Same locking rules as onNetworkExceptionNotify. Every registered listener receives
            // each response; filtering by requestID is left to the listener.
            for (IMSCPResponseListener listener : mscpResponseListeners) {
                listener.onCommonResponse(requestID, errorCode);
            }
        }

    }

    public void onDeviceNotify(int state, String deviceUDN, String deviceName) {
        // Logged before any listener runs, so the entry appears even if a listener throws.
        DLog.i(LOG_TAG, "onDeviceNotify", deviceName + "(" + deviceUDN + ") state=" + state);
        synchronized (mscpDeviceNotifyListeners) {
            // Same locking rules as onNetworkExceptionNotify. The protocol info query below runs
            // only after every listener has returned and after this list's lock is released.
            for (IMSCPDeviceNotifyListener listener : mscpDeviceNotifyListeners) {
                listener.onDeviceNotify(state, deviceUDN, deviceName);
            }
        }

        // Query protocol info from these devices right after they are notified
        if (deviceName.equals("MS-AVCP-MS:1-CM:1-1.1")
                || deviceName.equals("UPnP Forum")) {
            // Each follow-up query gets its own new RequestID. The result code is dropped here, so
            // a failed query shows up only in the log written by getProtocolInfo. The names are
            // matched exactly and case-sensitively.
            RequestID requestID = new RequestID();
            getProtocolInfo(deviceUDN, requestID);
        }
    }

    public void onErrorResponse(int requestID, int errorCode, String description) {
        synchronized (mscpErrorResponseListeners) {
            // Same locking rules as onNetworkExceptionNotify. Every listener sees every error,
            // regardless of which request it belongs to.
            for (IMSCPErrorResponseListener listener : mscpErrorResponseListeners) {
                listener.onErrorResponse(requestID, errorCode, description);
            }
        }
    }

    /**
     * These callbacks are invoked on whichever thread calls the matching on* method of the
     * wrapper. They run while the wrapper holds that listener kind's list lock.
     */
    public interface IMSCPGetInfoListener {
        void onGetDMSInfoResponse(int requestID, String actionName,
                                  int errorCode, String info);
    }

    public interface IMSCPEventNotifyListener {
        void onEventNotify(String deviceUDN, ArrayList<DeviceActionArgument> argumentList);
    }

    public interface IMSCPNetworkExceptionListener {
        void onNetworkExceptionNotify(String exceptionType, String exceptionMsg, String deviceUDN);
    }

    public interface IMSCPGetObjectListListener {
        void onGetObjectListResponse(int requestID, String actionName,
                                     int errorCode, GetObjectsResponse response);
    }

    public interface IMSCPGetTransferProgressListener {
        void onGetTransferProgressResponse(int requestID, int errorCode,
                                           String status, int transferLength, int totalLength);
    }

    public interface IMSCPGetProtocolInfoListener {
        void onGetProtocolInfoResponse(int requestID, int errorCode,
                                       String source, String sink);
    }

    public interface IMSCPObjectOperationListener {
        void onObjectOperationResponse(int requestID, String actionName,
                                       int errorCode, String info);
    }

    public interface IMSCPResponseListener {
        void onCommonResponse(int requestID, int errorCode);
    }

    public interface IMSCPErrorResponseListener {
        void onErrorResponse(int requestID, int errorCode, String description);
    }

    public interface IMSCPDeviceNotifyListener {
        void onDeviceNotify(int state, String deviceUDN, String deviceName);
    }

    public interface IMSCPGetTransportStatusListener {
        void onGetTransportStatusResponse(final int transportId, final String name,
                                          final int status, final long size, final long sentSize);
    }

}
