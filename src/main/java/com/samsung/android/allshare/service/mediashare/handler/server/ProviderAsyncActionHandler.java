/*
 * Serves browse and search requests against media servers and returns their results as bundles.
 * Each incoming message runs on the base class executor inside a ProviderWorker, which either
 * builds a search criteria string (cached in a static map) or asks for a folder's children through
 * the shared MSCPWrapper. It then stores a RequestArgument under the request id. The wrapper's
 * asynchronous callbacks look that entry up, build the reply bundle, send it through the worker
 * that issued the request and remove the entry. Apart from requests, the handler publishes a
 * contents-updated event when a server reports SystemUpdateID and subscribes to each newly added
 * server.
 */
package com.samsung.android.allshare.service.mediashare.handler.server;

import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MSCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceNotifyStatus;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.GetObjectsResponse;
import service.base.ActionContext;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.BundleCreator;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProviderAsyncActionHandler extends AsyncActionHandler
        implements MSCPWrapper.IMSCPGetObjectListListener, MSCPWrapper.IMSCPEventNotifyListener,
        MSCPWrapper.IMSCPGetInfoListener, MSCPWrapper.IMSCPErrorResponseListener,
        MSCPWrapper.IMSCPDeviceNotifyListener {

    /**
     * Singleton wrapper shared by every instance; all browse, search and subscribe calls and all
     * listener registration go through it.
     */
    private static MSCPWrapper mscpWrapper = MSCPWrapper.getInstance();
    /**
     * Cache from a key (UDN, capability string, search text and item types joined without
     * separators) to the criteria built for it. It is static, so all instances share it, but each
     * constructor call replaces it with an empty map.
     */
    private static HashMap<String, String> mSearchCriteriaMap = null;
    /**
     * Pending requests keyed by the integer request id. Entries are added by searchItems and
     * browseItems and removed by onGetObjectListResponse or onErrorResponse.
     */
    private Map<Integer, RequestArgument> requestArgumentMap;
    private static DeviceListManagerWrapper deviceListManager = DeviceListManagerWrapper.getInstance();

    /**
     * BROWSE and SEARCH are stored as RequestArgument.actionHandle, and SEARCH is also compared
     * with the callback's action name to filter result objects.
     */
    public static final String BROWSE = "Browse";
    public static final String SEARCH = "Search";
    public static final String SEARCHCAPA = "GetSearchCapabilities";
    /**
     * Property names looked for in a server's search capability string; each one found becomes a
     * "contains" clause for the search text.
     */
    public static final String TITLE = "dc:title";
    public static final String ARTIST = "upnp:artist";
    public static final String ALBUM = "upnp:album";
    /**
     * UPnP class names that item types are mapped to in upnp:class derivedfrom clauses.
     */
    public static final String OBJECT_CONTAINER = "object.container";
    public static final String OBJECT_ITEM_VIDEOITEM = "object.item.videoItem";
    public static final String OBJECT_ITEM_AUDIOITEM = "object.item.audioItem";
    public static final String OBJECT_ITEM_IMAGEITEM = "object.item.imageItem";

    public ProviderAsyncActionHandler(ActionContext serviceManager) {
        super(serviceManager);
        this.requestArgumentMap = new HashMap<Integer, RequestArgument>();
        mServiceManager = serviceManager;
        // Replaces the shared criteria cache, so entries cached by an earlier instance are
        // dropped.
        ProviderAsyncActionHandler.mSearchCriteriaMap = new HashMap<String, String>();
    }

    @Override
    protected void defineHandler() {
        // Six action ids are registered, but ProviderWorker.run has branches only for
        // REQUEST_SEARCH, REQUEST_ITEMS and REQUEST_SEARCHCRITERIA_ITEMS; messages with the other
        // ids start no request there.
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_SEARCH");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_ITEMS");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_SEARCHCRITERIA_ITEMS");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_ADD_EVENT_LISTENER");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_SET_BROWSE_ITEMS_RESPONSE_LISTENER");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_SET_SEARCH_ITEMS_RESPONSE_LISTENER");
    }

    @Override
    protected void initHandler() {
        // Registers this handler for all five callback kinds; finiHandler removes the same five,
        // so the two must stay in step.
        mscpWrapper.addMSCPGetObjectListListener(this);
        mscpWrapper.addMSCPEventNotifyListener(this);
        mscpWrapper.addMSCPGetInfoListener(this);
        mscpWrapper.addMSCPErrorResponseListener(this);
        mscpWrapper.addMSCPDeviceNotifyListener(this);
    }

    @Override
    protected void finiHandler() {
        mscpWrapper.removeMSCPGetObjectListListener(this);
        mscpWrapper.removeMSCPEventNotifyListener(this);
        mscpWrapper.removeMSCPGetInfoListener(this);
        mscpWrapper.removeMSCPErrorResponseListener(this);
        mscpWrapper.removeMSCPDeviceNotifyListener(this);
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new ProviderWorker();
    }

    /**
     * mUDN and mFolderItem are rewritten on each run from the message bundle; the folder bundle is
     * copied into RequestArgument so the reply can echo it later.
     */
    private class ProviderWorker extends ActionWorker {
        String mUDN;
        Bundle mFolderItem;

        @Override
        public void work(final CVMessage cvm) {
            // With no executor the message is dropped and no reply is sent.
            if (null == excutor) {
                DLog.w(mTAG, "ProviderWorker", "excutor is null");
                return;
            }

            excutor.execute(new Runnable() {

                @Override
                public void run() {
                    Bundle bundle = cvm.getBundle();

                    // Bundle.getInt gives 0 for a missing start index or count, so absent paging
                    // values become 0.
                    mUDN = bundle.getString("BUNDLE_STRING_ID");
                    int startIndex = bundle.getInt("BUNDLE_INT_STARTINDEX");
                    int requestCount = bundle.getInt("BUNDLE_INT_REQUESTCOUNT");
                    // May be null when the message carries no folder; the REQUEST_ITEMS branch
                    // reads the object id to browse from it.
                    mFolderItem = (Bundle) bundle.getParcelable("BUNDLE_PARCELABLE_FOLDERITEM");

                    if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_SEARCH")) {
                        String searchCriteria = bundle.getString("BUNDLE_STRING_SEARCHSTRING");
                        // A plain search passes an empty type list, so its criteria can hold only
                        // the text clauses and the @refID clause.
                        ArrayList<String> itemTypeList = new ArrayList<String>();
                        searchItems(mUDN, searchCriteria, itemTypeList, startIndex, requestCount);
                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_ITEMS")) {
                        browseItems(mUDN, mFolderItem.getString("BUNDLE_STRING_OBJECT_ID"),
                                startIndex, requestCount);
                    } else if (cvm.getActionID()
                            .equals("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_SEARCHCRITERIA_ITEMS")) {
                        String searchCriteria = bundle.getString("BUNDLE_STRING_SEARCHSTRING");
                        ArrayList<String> itemTypeList = bundle
                                .getStringArrayList("BUNDLE_STRING_ITEM_TYPE_ARRAYLIST");
                        searchItems(mUDN, searchCriteria, itemTypeList, startIndex, requestCount);
                    }
                }
            });
        }

        /**
         * Looks up the server, checks that it can search, builds the criteria, starts the search
         * from container "0" and records the request. The map key is requestId.requestID, read
         * after the search call.
         */
        private void searchItems(String dmsUDN, String searchString, ArrayList<String> itemTypeList, int startIndex,
                int requestCount) {
            RequestID requestId = new RequestID();

            Device dms = deviceListManager.getDevice(Device.TYPE_PROVIDER, dmsUDN);
            if (null == dms) {
                // Failure replies carry only the error and the echoed paging values and search
                // text, with no item list or end-of-item flag.
                responseFailForSearch(ERROR.INVALID_DEVICE, searchString, startIndex, requestCount);
                return;
            }

            // An empty or null capability string fails the request unless the device is flagged
            // searchable, in which case "*" stands for every property.
            String searchCapa = dms.searchCapability;
            if (null == searchCapa || searchCapa.length() == 0) {
                if (dms.isSearchable == false) {
                    responseFailForSearch(ERROR.FEATURE_NOT_SUPPORTED, searchString, startIndex, requestCount);
                    return;
                } else {
                    // Searchable device without reported capabilities: treat every property as searchable
                    searchCapa = "*";
                }
            }

            // Returns null only when the capability string names none of title, artist or album
            // and is not "*".
            String searchCriteria = convertSearchCriteriaFromSearchString(dmsUDN, searchCapa, searchString, itemTypeList);

            if (searchCriteria != null) {
                mscpWrapper.search(dmsUDN, "0", searchCriteria, startIndex, requestCount, requestId);
                requestArgumentMap.put(requestId.requestID,
                        new RequestArgument(dmsUDN, SEARCH, startIndex, requestCount, searchString, itemTypeList,
                                this.mFolderItem, this));
            } else {
                // With no usable criteria the search still goes out with "*" and is recorded as
                // usual; the error is logged after it is issued.
                mscpWrapper.search(dmsUDN, "0", "*", startIndex, requestCount, requestId);
                requestArgumentMap.put(requestId.requestID,
                        new RequestArgument(dmsUDN, SEARCH, startIndex, requestCount, searchString, itemTypeList,
                                this.mFolderItem, this));

                DLog.e(mTAG, "searchItems", "failed for SearchCapility");
            }
        }

        /**
         * Builds the synchronous failure reply for searchItems and sends it through
         * responseAction.
         */
        private void responseFailForSearch(ERROR err, String searchString, int startIndex, int requestCount) {
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_ENUM_ERROR", err.enumToString());

            bundle.putInt("BUNDLE_INT_STARTINDEX", startIndex);
            bundle.putInt("BUNDLE_INT_REQUESTCOUNT", requestCount);
            bundle.putString("BUNDLE_STRING_SEARCHSTRING", searchString);
            this.responseAction(bundle);
        }

        private String convertSearchCriteriaFromSearchString(String udn, String searchCap, String searchString,
                ArrayList<String> itemTypeList) {
            String searchCriteriaStr = null;

            if (searchCap != null
                    && (searchCap.contains(TITLE) || searchCap.contains(ARTIST) || searchCap.contains(ALBUM) || "*"
                    .equals(searchCap))) {
                // Work is needed only if there is search text or at least one item type; otherwise
                // the else branch returns the @refID clause alone, without caching it.
                if ((searchString != null && !searchString.isEmpty()) || (!(itemTypeList == null) && !(itemTypeList.size() == 0))) {
                    StringBuilder searchCriteriaKey = new StringBuilder();
                    // A null search string is appended as the text "null", so null and "null" give
                    // the same key.
                    searchCriteriaKey = searchCriteriaKey.append(udn).append(searchCap).append(searchString);
                    if (itemTypeList != null) {
                        for (String itemType : itemTypeList) {
                            searchCriteriaKey = searchCriteriaKey.append(itemType);
                        }
                    }
                    String searchCriteriaKeyString = searchCriteriaKey.toString();
                    // On a cache hit the stored criteria are returned and nothing is rebuilt or
                    // logged.
                    if (mSearchCriteriaMap.containsKey(searchCriteriaKeyString)) {
                        searchCriteriaStr = mSearchCriteriaMap.get(searchCriteriaKeyString);
                    } else {
                        StringBuilder searchCriteria = new StringBuilder();
                        // refID works as a flag: it stays empty unless the capability allows
                        // @refID, and only then is the "@refID exists false" clause added.
                        String refID = "";
                        StringBuilder upnpClass = new StringBuilder();
                        if (searchString != null && !searchString.isEmpty()) {
                            searchCriteria.append('(');
                            if (searchCap.contains(TITLE) || "*".equals(searchCap)) {
                                // Quotes are written as the &quot; entity inside the criteria
                                // string.
                                searchCriteria = searchCriteria.append(TITLE).append(" contains &quot;").append(searchString)
                                        .append("&quot; or ");
                            }
                            if (searchCap.contains(ARTIST) || "*".equals(searchCap)) {
                                searchCriteria = searchCriteria.append(ARTIST).append(" contains &quot;").append(searchString)
                                        .append("&quot; or ");
                            }
                            if (searchCap.contains(ALBUM) || "*".equals(searchCap)) {
                                searchCriteria = searchCriteria.append(ALBUM).append(" contains &quot;").append(searchString)
                                        .append("&quot; or ");
                            }
                            int length = searchCriteria.length();
                            // Drops the trailing " or " (4 characters) left by the last clause. At
                            // least one clause is always added here, because the outer check only
                            // lets a capability through if it names the title, artist or album, or
                            // is "*". For example, capability "dc:title" and text "abc" give
                            // "(dc:title contains &quot;abc&quot;)".
                            searchCriteria.delete(length - 4, length);
                            searchCriteria.append(')');
                        }
                        // The capability must mention "@refID" or be "*" for the @refID clause to
                        // be added.
                        if (searchCap.contains("@refID") || "*".equals(searchCap)) {
                            refID = "false";
                        }
                        // The class clause needs the capability to list upnp:class (or be "*") and
                        // at least one item type.
                        if ((searchCap.contains("upnp:class") || "*".equals(searchCap)) && itemTypeList != null
                                && itemTypeList.size() > 0) {
                            upnpClass = createUPnPClassString(upnpClass, itemTypeList);
                        }
                        // createUPnPClassString returns an empty builder when every type is
                        // unknown, so this check skips the class clause in that case.
                        if (upnpClass.length() > 1) {
                            if (searchString != null && !searchString.isEmpty()) {
                                // " and " is used only when a text clause came before; with no
                                // text the class clause starts the criteria.
                                searchCriteria = searchCriteria.append(" and ").append(upnpClass);
                            } else {
                                searchCriteria = searchCriteria.append(upnpClass);
                            }
                        }
                        if (refID.length() > 1) {
                            // The join word is added only if there is an earlier clause, so a
                            // type-only or bare request does not start with " and ".
                            if (searchCriteria.length() > 0) {
                                searchCriteria = searchCriteria.append(" and ");
                            }
                            searchCriteria = searchCriteria.append("@refID exists false");
                        }
                        searchCriteriaStr = searchCriteria.toString();

                        // The size check runs before each insert, so the cache grows to at most
                        // 101 entries and is emptied on the next miss after that.
                        if (mSearchCriteriaMap.size() > 100) {
                            mSearchCriteriaMap.clear();
                        }
                        mSearchCriteriaMap.put(searchCriteriaKeyString, searchCriteriaStr);
                        DLog.d(mTAG, "convertSearchCriteriaFromSearchString", "searchCriteriaStr is " + searchCriteriaStr);
                    }
                } else {
                    // With neither text nor types the criteria only exclude objects that have a
                    // refID.
                    searchCriteriaStr = "@refID exists false";
                    DLog.e(mTAG, "convertSearchCriteriaFromSearchString",
                            "convertSearchCriteriaFromSearchString filed! searchString is " + searchString);
                }
            } else {
                DLog.e(mTAG, "convertSearchCriteriaFromSearchString",
                        "convertSearchCriteriaFromSearchString filed! searchCap is " + searchCap);
            }
            return searchCriteriaStr;
        }

        /**
         * Builds the upnp:class part for the given types, skipping ITEM_UNKNOWN entries. For
         * [video, audio] the result is (upnp:class derivedfrom "object.item.videoItem" or
         * upnp:class derivedfrom "object.item.audioItem" ).
         */
        private StringBuilder createUPnPClassString(StringBuilder upnpClass, ArrayList<String> itemTypeList) {
            if (itemTypeList != null && itemTypeList.size() > 1) {
                upnpClass = upnpClass.append("(");
                for (String itemType : itemTypeList) {
                    if (itemType.equals(Item.MediaType.ITEM_UNKNOWN.enumToString())) {
                        continue;
                    } else {
                        upnpClass = upnpClass.append("upnp:class derivedfrom \"");
                        upnpClass = upnpClass.append(convertUPnPClassFromItemType(itemType)).append('\"').append(" or ");
                    }
                }
                // If every type was unknown only "(" was written, so an empty builder signals that
                // no class clause applies.
                if (upnpClass.charAt(upnpClass.length() - 1) == '(') {
                    return new StringBuilder();
                }
                // Deletes the last three characters, which removes the final "or " and leaves its
                // leading space before the closing parenthesis.
                upnpClass = upnpClass.delete(upnpClass.length() - 3, upnpClass.length()).append(")");
            } else if (itemTypeList != null && itemTypeList.size() == 1
                    && itemTypeList.get(0).equals(Item.MediaType.ITEM_UNKNOWN.enumToString())) {
                // A single unknown type also yields an empty builder, so no class clause is added.
                return new StringBuilder();
            } else {
                // A single known type becomes one clause without parentheses.
                if (itemTypeList != null && itemTypeList.size() == 1) {
                    upnpClass = upnpClass.append("upnp:class derivedfrom \"");
                    for (String itemType : itemTypeList) {
                        upnpClass = upnpClass.append(convertUPnPClassFromItemType(itemType)).append('\"');
                    }
                }
            }

            return upnpClass;
        }

        /**
         * Maps the VIDEO, AUDIO, IMAGE and FOLDER media types to their UPnP classes and returns
         * null for any other string.
         */
        private String convertUPnPClassFromItemType(String itemType) {
            return itemType.equals(Item.MediaType.ITEM_VIDEO.enumToString()) ? OBJECT_ITEM_VIDEOITEM
                    : itemType.equals(Item.MediaType.ITEM_AUDIO.enumToString()) ? OBJECT_ITEM_AUDIOITEM : itemType
                    .equals(Item.MediaType.ITEM_IMAGE.enumToString()) ? OBJECT_ITEM_IMAGEITEM : itemType
                    .equals(Item.MediaType.ITEM_FOLDER.enumToString()) ? OBJECT_CONTAINER : null;
        }

        /**
         * Asks for the children of objectID; the entry records an empty search string and a null
         * type list, which the reply bundles echo for browse results.
         */
        private void browseItems(String dmsUDN, String objectID, int startIndex, int requestCount) {
            DLog.d(mTAG, "browseItems", " objectID: " + objectID);
            RequestID requestId = new RequestID();
            mscpWrapper.browse(dmsUDN, objectID, startIndex, requestCount, 1, requestId);
            requestArgumentMap.put(requestId.requestID, new RequestArgument(dmsUDN, BROWSE, startIndex, requestCount,
                    "", null, this.mFolderItem, this));
        }

        /**
         * Sends the bundle through the base class response path; the callbacks call it on the
         * worker that issued the request.
         */
        public void responseAction(Bundle bundle) {
            this.response(bundle);
        }

    }

    @Override
    protected void cancelRequest(long req_id) {

    }

    /**
     * Per-request data that the callbacks need to build a reply and reach the worker that issued
     * the request. searchCriteria holds the caller's search text, not the built criteria string.
     */
    private static class RequestArgument {
        public RequestArgument(String dmsUDN, String actionHandle, int startIndex, int requestCount, String searchCriteria,
                ArrayList<String> itemTypeList, Bundle bundle, ProviderWorker providerWorker) {
            this.startIndex = startIndex;
            this.requestCount = requestCount;
            this.searchCriteria = searchCriteria;
            this.providerWorker = providerWorker;
            this.folderItem = bundle;
            this.dmsUDN = dmsUDN;
            this.itemTypeList = itemTypeList;
            this.actionHandle = actionHandle;
        }

        public String dmsUDN;
        public int startIndex;
        public int requestCount;
        public String searchCriteria;
        public ArrayList<String> itemTypeList;
        public ProviderWorker providerWorker;
        public String actionHandle;
        public Bundle folderItem;
    }

    @Override
    public void onGetObjectListResponse(int requestID, String actionName, int err, GetObjectsResponse response) {
        // Callbacks for ids not in the map, or with a null response, are logged and produce no
        // reply.
        RequestArgument requestArgument = this.requestArgumentMap.get(requestID);
        if (requestArgument == null || response == null) {
            DLog.d(mTAG, "onGetObjectListResponse", " There is no requestID = " + requestID);
            return;
        }
        Bundle bundle = new Bundle();

        boolean endOfItem = false;
        ArrayList<Bundle> itemList = new ArrayList<Bundle>();
        ArrayList<String> typeList = new ArrayList<String>();
        boolean imageItemType = false;
        boolean audioItemType = false;
        boolean videoItemType = false;
        boolean containerItemType = false;

        if (response.objects != null) {
            for (int i = 0; i < response.objects.size(); i++) {
                AllShareObject allsharenMSCPObject = response.objects.get(i);
                Bundle allsharenMSCPObjectBundle;

                // object types: 0 image, 1 audio, 2 video, 3 container, 4 unknown, 5 not supported
                if (SEARCH.equals(actionName)) {
                    // Only search results drop UNKNOWN and NOT SUPPORTED objects; browse results
                    // keep them.
                    if (allsharenMSCPObject.type == 4
                            || allsharenMSCPObject.type == 5) {
                        DLog.e(mTAG, "onGetObjectListResponse", "There is UNKNOWN or NOTSUPPORTED object!");
                        continue;
                    }
                }
                // The flags let each media type be added to typeList once, in the order it is
                // first seen.
                if (0 == allsharenMSCPObject.type && false == imageItemType) {
                    typeList.add(Item.MediaType.ITEM_IMAGE.enumToString());
                    imageItemType = true;
                } else if (1 == allsharenMSCPObject.type && false == audioItemType) {
                    typeList.add(Item.MediaType.ITEM_AUDIO.enumToString());
                    audioItemType = true;
                } else if (2 == allsharenMSCPObject.type && false == videoItemType) {
                    typeList.add(Item.MediaType.ITEM_VIDEO.enumToString());
                    videoItemType = true;
                } else if (3 == allsharenMSCPObject.type && false == containerItemType) {
                    typeList.add(Item.MediaType.ITEM_FOLDER.enumToString());
                    containerItemType = true;
                }
                allsharenMSCPObjectBundle = BundleCreator.createAllShareObjectBundle(allsharenMSCPObject);

                // Tags each item bundle with the UDN of the server it came from.
                allsharenMSCPObjectBundle.putString("BUNDLE_STRING_ID", requestArgument.dmsUDN);

                itemList.add(allsharenMSCPObjectBundle);
            }
        }

        // Any nonzero err maps to FAIL, but the items already collected are still sent.
        ERROR error = (err == 0) ? ERROR.SUCCESS : ERROR.FAIL;

        // End of items when this page reaches the match total or returns nothing. For example,
        // start 20 with 10 returned is the end if 30 matched, but not if 50 matched.
        if (response.returnedCount != 0) {
            if (response.returnedCount + requestArgument.startIndex >= response.matchedCount) {
                endOfItem = true;
            } else {
                endOfItem = false;
            }
        } else {
            endOfItem = true;
        }

        bundle.putInt("BUNDLE_INT_STARTINDEX", requestArgument.startIndex);
        bundle.putInt("BUNDLE_INT_REQUESTCOUNT", requestArgument.requestCount);
        // Echoes the caller's request values so the reply can be matched to the query that
        // produced it.
        bundle.putString("BUNDLE_STRING_SEARCHSTRING", requestArgument.searchCriteria);

        bundle.putBoolean("BUNDLE_BOOLEAN_ENDOFITEM", endOfItem);
        bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());
        bundle.putParcelableArrayList("BUNDLE_PARCELABLE_CONTENT_BUNDLE_ARRAYLIST", itemList);
        // Echoes the request's type list: null for browse and empty for a plain search.
        bundle.putStringArrayList("BUNDLE_STRING_ITEM_TYPE_ARRAYLIST", requestArgument.itemTypeList);
        if (requestArgument.folderItem != null) {
            bundle.putParcelable("BUNDLE_PARCELABLE_FOLDERITEM", requestArgument.folderItem);
        }
        requestArgument.providerWorker.responseAction(bundle);

        // The entry is removed only after the reply, so a second callback for the same id is
        // ignored.
        this.requestArgumentMap.remove(requestID);
    }

    @Override
    public void onGetDMSInfoResponse(int requestID, String actionName, int err, String result) {
    }

    /**
     * Entries are created only by searchItems and browseItems with SEARCH or BROWSE, so any known
     * id gets a failure reply marked as the end of items; the entry is removed either way.
     */
    @Override
    public void onErrorResponse(int requestID, int err, String descr) {
        DLog.w(mTAG, "[onErrorResponse]: ", " received,error code is " + err + " descriptopn is " + descr);
        ERROR error = ERROR.FAIL;
        Bundle bundle = new Bundle();
        RequestArgument requestArgument;

        requestArgument = this.requestArgumentMap.get(requestID);
        if (requestArgument == null) {
            DLog.d(mTAG, "[onErrorResponse]: ", " There is no requestID = " + requestID);
            return;
        } else if (requestArgument.actionHandle != null
                && (BROWSE.equals(requestArgument.actionHandle) || SEARCH.equals(requestArgument.actionHandle))) {

            bundle.putBoolean("BUNDLE_BOOLEAN_ENDOFITEM", true);
            bundle.putString("BUNDLE_ENUM_ERROR", error.enumToString());

            bundle.putInt("BUNDLE_INT_STARTINDEX", requestArgument.startIndex);
            bundle.putInt("BUNDLE_INT_REQUESTCOUNT", requestArgument.requestCount);
            bundle.putString("BUNDLE_STRING_SEARCHSTRING", requestArgument.searchCriteria);
            // The item list key is present but null, unlike a successful reply.
            bundle.putParcelableArrayList("BUNDLE_PARCELABLE_CONTENT_BUNDLE_ARRAYLIST", null);
            bundle.putStringArrayList("BUNDLE_STRING_ITEM_TYPE_ARRAYLIST",
                    requestArgument.itemTypeList);
            if (requestArgument.folderItem != null) {
                bundle.putParcelable("BUNDLE_PARCELABLE_FOLDERITEM", requestArgument.folderItem);
            }

            requestArgument.providerWorker.responseAction(bundle);
        }

        this.requestArgumentMap.remove(requestID);
    }

    /**
     * Publishes one contents-updated event for each SystemUpdateID argument in the notification;
     * other arguments are ignored.
     */
    @Override
    public void onEventNotify(String udn, ArrayList<DeviceActionArgument> response) {

        // One bundle is reused for every matching argument, and each publish sends the same
        // values.
        Bundle bundle = new Bundle();
        if (response == null) {
            DLog.e(mTAG, "onEventNotify", "get response filed!");
            return;
        }
        for (DeviceActionArgument event : response) {
            if ("SystemUpdateID".equals(event.actionName)) {
                if (udn == null) {
                    DLog.d(mTAG, "onEventNotify", "deviceUDN is null ");
                    // A null UDN is sent as an empty id so the key is always present.
                    bundle.putString("BUNDLE_STRING_ID", "");
                } else {
                    DLog.d(mTAG, "onEventNotify", "deviceUDN is " + udn);
                    bundle.putString("BUNDLE_STRING_ID", udn);
                }
                bundle.putString("BUNDLE_STRING_CATEGORY",
                        "com.sec.android.allshare.event.DEVICE");
                bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());

                // With no service manager the event is not published.
                if (mServiceManager != null) {
                    mServiceManager.publishEvent(
                            "com.sec.android.allshare.event.EVENT_PROVIDER_CONTENTS_UPDATED", bundle);
                }
            }
        }
    }

    @Override
    public void onDeviceNotify(int state, String udn, String deviceName) {
        // Only DEVICE_ADDED triggers subscribeDMS; other states are ignored.
        if (DeviceNotifyStatus.DEVICE_ADDED == state) {
            mscpWrapper.subscribeDMS(udn);
            DLog.d(mTAG, "onDeviceNotify", "subscribeDMS : " + deviceName + "(" + udn + ")" + " - DEVICE_ADDED");
        }
    }
}
