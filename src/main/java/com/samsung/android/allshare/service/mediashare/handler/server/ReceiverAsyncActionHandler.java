/*
 * Pushes media items onto a receiver device and cancels those pushes. Each message is handled on a
 * shared executor: the receiver is looked up by UDN, and the item is either browsed from a source
 * server by object ID or built from a content URI and MIME type. An upload creates an object on
 * the receiver to get an import URI, then tries postObject and, if that returns nonzero, falls
 * back to importResource with progress tracking. Each started transfer's handler is stored in a
 * map under the source object ID or the original URI string. A cancel request removes the handler
 * from that map and stops it, and every result goes back through response or responseFailMsg.
 */
package com.samsung.android.allshare.service.mediashare.handler.server;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;
import service.base.ActionContext;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.BundleCreator;
import com.sec.android.allshare.iface.CVMessage;

import java.util.HashMap;

public class ReceiverAsyncActionHandler extends AsyncActionHandler {
    // Running transfers, keyed by source object ID or source content URI
    private HashMap<String, TransferHandler> mUploadThreadlList = null;
    boolean mIsCancel;

    /**
     * The transfer map is created once per handler and is shared by every worker and Runnable this
     * handler creates, so a cancel can find a transfer that an earlier request started.
     */
    public ReceiverAsyncActionHandler(ActionContext serviceManager) {
        super(serviceManager);
        mUploadThreadlList = new HashMap<String, TransferHandler>();
        mServiceManager = serviceManager;
    }

    @Override
    protected void cancelRequest(long requestID) {
    }

    @Override
    protected void defineHandler() {
        // Registers the four action IDs this handler answers to.
        setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_ITEM");
        setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_URI");
        setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_ITEM");
        setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_URI");
    }

    @Override
    protected void initHandler() {
    }

    @Override
    protected void finiHandler() {
    }

    @Override
    protected ActionWorker createActionWorker() {
        // Each call makes a new worker, but all workers use the outer instance's transfer map and
        // service manager.
        return new ReceiverActionWorker();
    }

    private class ReceiverActionWorker extends ActionWorker {
        @Override
        public void work(final CVMessage cvm) {
            // work returns at once; the request is decoded, carried out and answered from the
            // executor thread.
            AsyncActionHandler.excutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Stays FAIL unless one of the uploadContent calls overwrites it.
                    ERROR result = ERROR.FAIL;
                    Bundle bundle = cvm.getBundle();
                    // The class loader is set before any getParcelable so the nested item bundle
                    // and Uri values can be unparceled.
                    bundle.setClassLoader(ReceiverAsyncActionHandler.class.getClassLoader());
                    String targetDeviceUDN = bundle.getString("BUNDLE_STRING_ID");
                    // The receiver is looked up by the UDN in BUNDLE_STRING_ID among receiver-type
                    // devices; a cancel for an unknown receiver also ends here with
                    // INVALID_DEVICE, before the transfer map is touched.
                    Device targetDevice = DeviceListManagerWrapper.getInstance().getDevice(Device.TYPE_RECEIVER, targetDeviceUDN);
                    if (targetDevice == null) {
                        responseFailMsg(ERROR.INVALID_DEVICE.enumToString());
                        DLog.w(mTAG, "run", "The targetDevice is NULL!");
                        return;
                    }
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_ITEM");
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_URI");
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_ITEM");
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_URI");
                    // Only the receive-by-item and cancel-by-item actions are dispatched; any
                    // other action ID is answered with FAIL.
                    if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_ITEM")) {
                        ERROR error = ERROR.SUCCESS;
                        // The item bundle carries either a source server UDN plus object ID, or a
                        // content URI with MIME type, title and item type.
                        Bundle itemBundle = (Bundle) bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
                        if (itemBundle == null) {
                            responseFailMsg(ERROR.ITEM_NOT_EXIST.enumToString());
                            DLog.w(mTAG, "run", "The itemBundle is NULL!");
                            return;
                        }
                        String sourceDeviceUDN = itemBundle.getString("BUNDLE_STRING_ID");
                        // Whether the item bundle has a source UDN picks the path: a server-hosted
                        // object browsed by ID, or local content named by URI.
                        if (sourceDeviceUDN != null) {
                            String sourceObjectID = itemBundle.getString("BUNDLE_STRING_OBJECT_ID");
                            SyncBrowseHandler browseHandler = new SyncBrowseHandler();
                            // Blocks for up to 30 seconds; null comes back when the browse call
                            // fails, times out or returns no objects.
                            AllShareObject sourceObject = browseHandler.browseMetadata(sourceDeviceUDN, sourceObjectID);
                            // Unregistering right after the browse, before the null check, removes
                            // the temporary listener on both the success and failure paths.
                            browseHandler.discard();

                            if (sourceObject == null) {
                                responseFailMsg(ERROR.ITEM_NOT_EXIST.enumToString());
                                DLog.w(mTAG, "run", "The sourceObject is NULL!");
                                return;
                            }

                            result = uploadContent(targetDevice, sourceObject);
                            // A fresh reply bundle replaces the request bundle and echoes the item
                            // bundle, so the caller can match the result to its item.
                            bundle = new Bundle();
                            bundle.putString("BUNDLE_ENUM_ERROR", result.enumToString());
                            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                            response(bundle);
                        } else {
                            Uri srouceContentPath = (Uri) itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                            String mimeType = itemBundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
                            if (srouceContentPath == null) {
                                responseFailMsg(ERROR.ITEM_NOT_EXIST.enumToString());
                                DLog.e(mTAG, "run", "The Url is NULL!");
                                return;
                            } else {
                                // Returns null when the item bundle has no MIME type; otherwise an
                                // object holding only a title and a numeric media type.
                                AllShareObject contentItem = createItemByFilePath(itemBundle);
                                // The URI is passed as its toString value, which uploadContent
                                // uses as the map key, the same form the cancel branch below looks
                                // up.
                                result = uploadContent(targetDevice, srouceContentPath.toString(), mimeType, contentItem);
                                bundle = new Bundle();
                                bundle.putString("BUNDLE_ENUM_ERROR", result.enumToString());
                                bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                                response(bundle);
                            }
                        }
                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_ITEM")) {
                        Bundle itemBundle = (Bundle) bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
                        if (itemBundle == null) {
                            responseFailMsg(ERROR.ITEM_NOT_EXIST.enumToString());
                            DLog.w(mTAG, "run", "The itemBundle is NULL!");
                            return;
                        }
                        // Reply used only when no transfer handler is found; it still reports
                        // SUCCESS.
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                        bundle1.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                        TransferHandler transfer_handler = null;
                        String sourceDMSUDN = itemBundle.getString("BUNDLE_STRING_ID");
                        if (sourceDMSUDN != null) {
                            String objectID = itemBundle.getString("BUNDLE_STRING_OBJECT_ID");
                            DLog.d(mTAG, "run", "cancel receive by item,objectID = " + objectID);
                            // The key must match what uploadContent stored, the browsed object's
                            // objectID; the entry is removed before stopping, so it is gone even
                            // if stopTransfer later fails.
                            transfer_handler = mUploadThreadlList.get(objectID);
                            mUploadThreadlList.remove(objectID);
                        } else {
                            Uri contentUrl = (Uri) itemBundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                            if (contentUrl == null) {
                                responseFailMsg(ERROR.ITEM_NOT_EXIST.enumToString());
                                DLog.e(mTAG, "run", "The Url is NULL!");
                                return;
                            }
                            transfer_handler = mUploadThreadlList.get(contentUrl.toString());
                            mUploadThreadlList.remove(contentUrl.toString());
                        }
                        if (transfer_handler == null) {
                            DLog.d(mTAG, "run",
                                    "transfer_handler is null.possible case:1.createObject failed. 2.time issue of getting transfer_handler from mUploadThreadList");
                            response(bundle1);
                        } else {
                            // stopTransfer's boolean maps to SUCCESS or FAIL; because the entry is
                            // already removed, a second cancel for the same item gets the SUCCESS
                            // reply from bundle1.
                            boolean is_success = transfer_handler.stopTransfer();
                            Bundle b = new Bundle();
                            if (is_success) {
                                b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                            } else {
                                b.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                            }
                            b.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
                            response(b);
                        }
                    } else {
                        responseFailMsg(ERROR.FAIL.enumToString());
                        DLog.w(mTAG, "run", "Unhandled action: " + cvm.getActionID());
                    }
                }
            });
        }

        /**
         * Uploads local content named by a URI string. Returns ITEM_NOT_EXIST for a null URI, FAIL
         * when createObject or importResource returns null or anything throws, and SUCCESS once a
         * transfer has been started by either postObject or importResource.
         */
        private ERROR uploadContent(Device targetDevice, String sourceObjectUrl, String mimeType, AllShareObject contentItem) {
            if (sourceObjectUrl == null) {
                DLog.e(mTAG, "uploadContent", "[ReceiverActionWorker][uploadContent] There is no resource in object!");
                return ERROR.ITEM_NOT_EXIST;
            } else {
                // The untouched string is kept as the map key, since sourceObjectUrl may be
                // trimmed just below.
                String originSourceObjectUri = sourceObjectUrl;
                if (sourceObjectUrl.startsWith("file://")) {
                    sourceObjectUrl = sourceObjectUrl.substring(7);
                }
                try {
                    SyncCreateHandler createHandler = new SyncCreateHandler(mServiceManager, contentItem, targetDevice.UDN);
                    String import_uri = createHandler.createObject(targetDevice.UDN, contentItem);
                    if (import_uri == null) {
                        DLog.e(mTAG, "uploadContent", " create object failed!");
                        return ERROR.FAIL;
                    }
                    RequestID requestID = new RequestID();
                    // postObject fills requestID; a return of 0 means the post was accepted and no
                    // fallback is needed.
                    int error = createHandler.postObject(import_uri, sourceObjectUrl, mimeType, requestID);
                    // One handler is made for both paths; on the post path it only records the
                    // request ID as its transfer ID and no progress polling is started.
                    TransferHandler transferHandler = new TransferHandler(mServiceManager, contentItem);
                    if (error == 0) {
                        DLog.d(mTAG, "uploadContent", " postObject object successful!");
                        transferHandler.setSupportPostObject(true);
                        transferHandler.setTransfer_id(String.valueOf(requestID.requestID));
                        mUploadThreadlList.put(originSourceObjectUri, transferHandler);
                        return ERROR.SUCCESS;
                    } else {
                        DLog.d(mTAG, "uploadContent", " postObject failed,try to importResource !");
                        transferHandler.setSupportPostObject(false);
                        // Fallback path: importResource asks the receiver to import from the
                        // source path and returns a transfer ID, or null on failure.
                        String transfer_id = createHandler.importResource(targetDevice.UDN, import_uri, sourceObjectUrl);
                        if (transfer_id == null) {
                            DLog.e(mTAG, "uploadContent", " import resource failed!");
                            return ERROR.FAIL;
                        }

                        // Progress polling is started for the import's transfer ID before the
                        // handler is stored and the completed event is published.
                        transferHandler.getTransferProgress(targetDevice, transfer_id, true);
                        mUploadThreadlList.put(originSourceObjectUri, transferHandler);
                        notifyEvent(targetDevice, contentItem, ERROR.SUCCESS);
                    }
                    return ERROR.SUCCESS;
                } catch (Exception e) {
                    // Any exception, including one from building the create handler, is logged and
                    // reported as FAIL.
                    DLog.w(mTAG, "uploadContent", "uploadContent Exception: ", e);
                }
                return ERROR.FAIL;
            }
        }

        /**
         * Uploads an object browsed from a source server, using only its first resource's URI and
         * MIME type; null or empty resources give ITEM_NOT_EXIST. The flow otherwise mirrors the
         * URI variant, but the map key is contentItem.objectID.
         */
        private ERROR uploadContent(Device targetDevice, AllShareObject contentItem) {
            AllShareResource resource = null;
            if (contentItem.resources != null && contentItem.resources.size() > 0) {
                resource = contentItem.resources.get(0);
            }
            if (resource == null) {
                DLog.e(mTAG, "uploadContent", "There is no resource in object!");
                return ERROR.ITEM_NOT_EXIST;
            } else {
                try {
                    SyncCreateHandler createHandler = new SyncCreateHandler(mServiceManager, contentItem, targetDevice.UDN);
                    String import_uri = createHandler.createObject(targetDevice.UDN, contentItem);
                    if (import_uri == null) {
                        DLog.e(mTAG, "uploadContent", " create object failed!");
                        return ERROR.FAIL;
                    }

                    RequestID requestID = new RequestID();
                    int error = createHandler.postObject(import_uri, resource.URI, resource.mimeType, requestID);
                    TransferHandler transferHandler = new TransferHandler(mServiceManager, contentItem);
                    if (error == 0) {
                        transferHandler.setSupportPostObject(true);
                        transferHandler.setTransfer_id(String.valueOf(requestID.requestID));
                        // Stored under the browsed object's objectID, which cancel-by-item looks
                        // up with the object ID from its request bundle.
                        mUploadThreadlList.put(contentItem.objectID, transferHandler);
                        DLog.d(mTAG, "uploadContent", " postObject object successful! objectID = " + contentItem.objectID);
                        return ERROR.SUCCESS;
                    } else {
                        DLog.d(mTAG, "uploadContent", " postObject failed,try to importResource !");
                        transferHandler.setSupportPostObject(false);
                        String transfer_id = createHandler.importResource(targetDevice.UDN, import_uri, resource.URI);
                        if (transfer_id == null) {
                            DLog.e(mTAG, "uploadContent", " import resource failed!");
                            return ERROR.FAIL;
                        }

                        transferHandler.getTransferProgress(targetDevice, transfer_id, true);
                        mUploadThreadlList.put(contentItem.objectID, transferHandler);
                        DLog.d(mTAG, "uploadContent", " import resource successful! objectID = " + contentItem.objectID);
                        notifyEvent(targetDevice, contentItem, ERROR.SUCCESS);
                        return ERROR.SUCCESS;
                    }
                } catch (Exception e) {
                    DLog.w(mTAG, "uploadContent", "uploadContent Exception: ", e);
                }
                return ERROR.FAIL;
            }
        }

        /**
         * Builds a minimal object for local content, or returns null when there is no MIME type.
         * Example: MIME type "video/mp4" with no title and no item type gives objectName equal to
         * ITEM_UNKNOWN's string and type 2; a MIME type with none of the three words keeps type
         * -1.
         */
        private AllShareObject createItemByFilePath(Bundle itemBundle) {
            AllShareObject contentItem = null;
            String mimeType = itemBundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
            if (mimeType == null) {
                return contentItem;
            } else {
                String itemType = itemBundle.getString("BUNDLE_STRING_ITEM_TYPE");
                String title = itemBundle.getString("BUNDLE_STRING_ITEM_TITLE");
                Item.MediaType mediaType = Item.MediaType.ITEM_UNKNOWN;
                int type = -1;
                if (itemType != null) {
                    // Without an item type string the media type stays ITEM_UNKNOWN, and only then
                    // does it supply the default title.
                    mediaType = Item.MediaType.stringToEnum(itemType);
                }
                if (title == null) {
                    title = mediaType.enumToString();
                }
                // 1: music, 0: photo, 2: video
                if (mimeType.contains("audio")) {
                    // Checks run in this order, so a MIME type containing both "audio" and "video"
                    // is typed as music.
                    type = 1;
                }
                else if (mimeType.contains("image")) {
                    type = 0;
                }
                else if (mimeType.contains("video")) {
                    type = 2;
                }

                contentItem = new AllShareObject();
                contentItem.objectName = title;
                contentItem.type = type;
            }
            return contentItem;
        }

        /**
         * Publishes EVENT_RECEIVER_COMPLETED_BY_ITEM with progress and total size both 0, the
         * completed flag set, the device category, and the receiver's ID rather than its UDN.
         */
        private void notifyEvent(Device targetDevice, AllShareObject contentItem, ERROR result) {
            Bundle bundle = new Bundle();
            bundle.putLong("BUNDLE_LONG_PROGRESS", 0);
            bundle.putLong("BUNDLE_LONG_TOTAL_SIZE", 0);
            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", BundleCreator.createAllShareObjectBundle(contentItem));
            bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", true);
            bundle.putString("BUNDLE_ENUM_ERROR", result.enumToString());
            bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            bundle.putString("BUNDLE_STRING_ID", targetDevice.ID);
            mServiceManager.publishEvent("com.sec.android.allshare.event.EVENT_RECEIVER_COMPLETED_BY_ITEM", bundle);
        }
    }

}
