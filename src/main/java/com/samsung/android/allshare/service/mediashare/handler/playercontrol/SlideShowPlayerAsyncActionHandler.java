/*
 * Carries out slideshow control requests (start, stop, set image list, set background-music list,
 * set background-music volume) against a device looked up as an image viewer. Each incoming
 * message is handed to the executor, where its bundle is decoded, the device is looked up by UDN
 * and the action ID selects one request method. Each request method calls the MRCP wrapper,
 * registers an ActionResponseMonitor under the returned request ID in the shared actionMonitorMap,
 * blocks on waitResponse(30000L) and then answers with a bundle that echoes its inputs plus an
 * error enum. The response arrives through onAVTControlResponse, which finds that monitor by
 * request ID and wakes the waiting worker.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareAttributes;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;
import service.base.ActionContext;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.helper.ActionResponseMonitor;
import com.samsung.android.allshare.service.mediashare.helper.ContentsHelper;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.List;

public class SlideShowPlayerAsyncActionHandler extends AsyncActionHandler implements MRCPWrapper.IMRCPAVSControlListener {
    /**
     * Both singletons are static, so every handler instance talks to the same device list and the
     * same MRCP wrapper.
     */
    private static DeviceListManagerWrapper deviceListManager = DeviceListManagerWrapper.getInstance();
    private static MRCPWrapper mrcpWrapper = MRCPWrapper.getInstance();
    /**
     * Inclusive bounds that convertVolumeLevelForSPC clamps its scaled result to.
     */
    private static final int MIN_SPC_VOL = 0;
    private static final int MAX_SPC_VOL = 15;
    /**
     * Number of image entries sent in one setListSlideshow call; dividePageFromBundleList cuts the
     * SETLIST image list into chunks of this size.
     */
    private static final int MAX_COUNT_PER_PAGE = 10;
    /**
     * Static so the static getFilePathFromUri can reach a ContentResolver; each construction
     * overwrites it, and it stays null until a handler has been constructed.
     */
    private static Context context;

    public SlideShowPlayerAsyncActionHandler(Context appContext, ActionContext mgr) {
        super(mgr);
        // Writes the shared static field, not per-instance state.
        context = appContext;
    }

    @Override
    protected void defineHandler() {
        // The worker's dispatch compares against exactly these five strings.
        setActionID("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_START");
        setActionID("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_STOP");
        setActionID("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_SETLIST");
        setActionID("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_SETBGMLIST");
        setActionID("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_SETBGMVOLUME");
    }

    @Override
    protected void initHandler() {
        // Registers this handler with the MRCP wrapper when the handler starts; finiHandler
        // removes the same registration.
        mrcpWrapper.addMRCPAVTControlListener(this);
    }

    @Override
    protected void finiHandler() {
        mrcpWrapper.removeMRCPAVTControlListener(this);
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new SlideShowPlayerActionWorker();
    }

    /**
     * Nothing is cancelled here, so each request runs until its response arrives or its wait ends.
     */
    @Override
    protected void cancelRequest(long req_id) {
    }

    private class SlideShowPlayerActionWorker extends ActionWorker {

        @Override
        public void work(final CVMessage cvm) {
            // The work runs on the executor so the caller returns at once; each request then
            // blocks its own task for as long as it waits for the device.
            excutor.execute(new Runnable() {
                @Override
                public void run() {

                    if (cvm == null) {
                        DLog.e(mTAG, "run", "cvm is null");
                    } else {
                        Bundle bundle = cvm.getBundle();
                        String actionID = cvm.getActionID();

                        if (actionID == null || bundle == null) {
                            DLog.e(mTAG, "run", "bundle/action id is null");
                        } else {
                            // Set before the parcelable lists are read so their nested values are
                            // unmarshalled with this class's loader.
                            bundle.setClassLoader(SlideShowPlayerAsyncActionHandler.class.getClassLoader());
                            final String udn = bundle.getString("BUNDLE_STRING_ID");
                            
                            // For a missing key, getParcelableArrayList gives null and getInt
                            // below gives 0, so absent interval or volume values reach the device
                            // as 0.
                            ArrayList<Bundle> slideUriList = bundle.getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_IMAGE_CONTENT_URI");
                            ArrayList<Bundle> bgmUriList = bundle.getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_AUDIO_CONTENT_URI");

                            String albumTitle = bundle.getString("BUNDLE_STRING_SLIDESHOW_ALBUM_TITLE");
                            
                            int interval = bundle.getInt("BUNDLE_INT_SLIDESHOW_INTERVAL");
                            int level = bundle.getInt("BUNDLE_INT_SLIDESHOW_BGM_VOLUME");

                            // Only devices registered as TYPE_IMAGEVIEWER are found; a missing
                            // device, or one without a UDN, is answered with INVALID_DEVICE before
                            // any action is tried.
                            final Device deviceItem = deviceListManager.getDevice(Device.TYPE_IMAGEVIEWER, udn);

                            if (deviceItem == null || deviceItem.UDN == null) {
                                DLog.w(mTAG, "run", "deviceItem == null");
                                responseFail(ERROR.INVALID_DEVICE.enumToString());
                            } else if (actionID.equals("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_START")) {
                                requestShow(deviceItem.UDN, interval);
                            } else if (actionID.equals("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_STOP")) {
                                requestStop(deviceItem.UDN);
                            } else if (actionID.equals("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_SETLIST")) {
                                requestSetList(deviceItem.UDN, albumTitle, slideUriList);
                            } else if (actionID.equals("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_SETBGMLIST")) {
                                requestSetBGMList(deviceItem.UDN, bgmUriList);
                            } else if (actionID.equals("com.sec.android.allshare.action.ACTION_SLIDESHOW_PLAYER_SETBGMVOLUME")) {
                                // An action ID that matches none of the five branches gets no
                                // response.
                                requestSetBGMVolume(deviceItem.UDN, level);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Failure reply that carries only the error enum, with none of the request's inputs echoed
         * back.
         */
        private void responseFail(String errMsg) {
            DLog.w(mTAG, "responseFail", errMsg);

            Bundle b = new Bundle();
            b.putString("BUNDLE_ENUM_ERROR", errMsg);
            response(b);
        }

        /**
         * Converts the 0..100 style level to the device's 0..15 scale, but the reply echoes the
         * caller's original level, not the converted value.
         */
        private void requestSetBGMVolume(String dmrUDN, int level) {

	        RequestID requestID = new RequestID();
            Bundle bundle = new Bundle();
            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setActionName("X_SetBGMVolume");
            
            int volume = convertVolumeLevelForSPC(level);
            
			// The call returns a status and fills requestID.requestID, which becomes the key the
			// callback uses to find this request's monitor.
			int result = mrcpWrapper.setBGMVolumeSlideshow(dmrUDN, volume, requestID);
			
			// A non-zero status or a request ID of 0 or less means the request was not sent, so
			// FAIL is answered without waiting.
			if (!validateReturnValue(result, requestID.requestID)) {
				bundle.putString("BUNDLE_STRING_ID", dmrUDN);
				bundle.putInt("BUNDLE_INT_SLIDESHOW_BGM_VOLUME", level);
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
				response(bundle);
			} else {
				int key = requestID.requestID;
				// The listener is registered for this key and the monitor is put in the map before
				// the wait, so the callback can find the monitor and wake it.
				requestAddAVSListener(key);
                actionMonitorMap.put(key, monitor);

                // False means the wait ended without notifyResponse being called.
                boolean responsed = monitor.waitResponse(30000L);
                
                // Removed whether or not a reply came, so a late callback for this key finds no
                // monitor and is ignored.
                actionMonitorMap.remove(key);
                
                // A callback whose action name did not match marks the monitor as an unknown
                // error, which fails the request here even though a reply arrived.
                if (!responsed || monitor.hasWrongResponse()) {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putInt("BUNDLE_INT_SLIDESHOW_BGM_VOLUME", level);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                } else {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putInt("BUNDLE_INT_SLIDESHOW_BGM_VOLUME", level);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                }
                
                response(bundle);
            }
	
        }

        /**
         * Rejects the list with INVALID_ARGUMENT, without contacting the device, when no entry
         * survives conversion.
         */
        private void requestSetBGMList(String dmrUDN, ArrayList<Bundle> uriList) {

	        RequestID requestID = new RequestID();
            Bundle bundle = new Bundle();
            ActionResponseMonitor monitor = new ActionResponseMonitor();

            // Entries that cannot be converted are dropped, so bgmList can be shorter than
            // uriList; the reply still echoes the full uriList.
            ArrayList<AllShareObject> bgmList = createAllShareObjectList(uriList);

            if (bgmList == null || bgmList.size() <= 0) {
				bundle.putString("BUNDLE_STRING_ID", dmrUDN);
				bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_AUDIO_CONTENT_URI", uriList);
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.INVALID_ARGUMENT.enumToString());
				response(bundle);
                return;
            }
            
            monitor.setActionName("X_SetBGM");
            
			int result = mrcpWrapper.setBGMListSlideshow(dmrUDN, bgmList, requestID);
			
			if (!validateReturnValue(result, requestID.requestID)) {
				bundle.putString("BUNDLE_STRING_ID", dmrUDN);
				bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_AUDIO_CONTENT_URI", uriList);
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
				response(bundle);
			} else {
				int key = requestID.requestID;
				requestAddAVSListener(key);
                actionMonitorMap.put(key, monitor);

                boolean responsed = monitor.waitResponse(30000L);
                
                actionMonitorMap.remove(key);
                
                if (!responsed || monitor.hasWrongResponse()) {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_AUDIO_CONTENT_URI", uriList);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                } else {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_AUDIO_CONTENT_URI", uriList);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                }
                
                response(bundle);
            }
	
        }

        /**
         * Sends the images in pages of MAX_COUNT_PER_PAGE, one device call per page, each carrying
         * its 1-based page number and the page count.
         */
        private void requestSetList(String dmrUDN, String albumTitle, ArrayList<Bundle> uriList) {

	        RequestID requestID = new RequestID();
            Bundle bundle;
            ActionResponseMonitor monitor = new ActionResponseMonitor();

            // For example, 23 images give pages of 10, 10 and 3, sent as pages "1", "2" and "3" of
            // "3".
            ArrayList<ArrayList<Bundle>> pageList = dividePageFromBundleList(uriList);

            // A null or empty image list yields no pages and is answered with INVALID_ARGUMENT.
            if (pageList == null || pageList.size() <= 0) {
				bundle = new Bundle();
				bundle.putString("BUNDLE_STRING_ID", dmrUDN);
				bundle.putString("BUNDLE_STRING_SLIDESHOW_ALBUM_TITLE", albumTitle);
				bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_IMAGE_CONTENT_URI", uriList);
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.INVALID_ARGUMENT.enumToString());
				response(bundle);
                return;
            }

            int len = pageList.size();

            // Pages are sent one by one; only the first page's result is reported
            for (int i = 0; i < len; i++) {
                
                bundle = new Bundle();
                ArrayList<Bundle> pageUriList = pageList.get(i);
        
                ArrayList<AllShareObject> slideList = createAllShareObjectList(pageUriList);
    
                // A page whose entries all fail conversion ends the whole upload; the caller hears
                // of it only when it is the first page.
                if (slideList == null || slideList.size() <= 0) {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putString("BUNDLE_STRING_SLIDESHOW_ALBUM_TITLE", albumTitle);
					bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_IMAGE_CONTENT_URI", uriList);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.INVALID_ARGUMENT.enumToString());
					if (i == 0) {
						response(bundle);
					}
                    return;
                }

                // One monitor object and one RequestID object serve every page of the loop.
                monitor.setActionName("X_SetPlayList");
                
    			int result = mrcpWrapper.setListSlideshow(dmrUDN, albumTitle, slideList, String.valueOf(i+1), String.valueOf(len), requestID);
    			
    			if (!validateReturnValue(result, requestID.requestID)) {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putString("BUNDLE_STRING_SLIDESHOW_ALBUM_TITLE", albumTitle);
					bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_IMAGE_CONTENT_URI", uriList);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
					if (i == 0) {
						response(bundle);
					}
					// A page that could not be sent stops the loop, so no later pages are sent.
					break;
    			} else {
    				int key = requestID.requestID;
    				requestAddAVSListener(key);
                    actionMonitorMap.put(key, monitor);
    
                    boolean responsed = monitor.waitResponse(30000L);
                    
                    actionMonitorMap.remove(key);
                    
                    if (!responsed || monitor.hasWrongResponse()) {
    					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
    					bundle.putString("BUNDLE_STRING_SLIDESHOW_ALBUM_TITLE", albumTitle);
    					bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_IMAGE_CONTENT_URI", uriList);
    					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                    } else {
    					bundle.putString("BUNDLE_STRING_ID", dmrUDN);    
    					bundle.putString("BUNDLE_STRING_SLIDESHOW_ALBUM_TITLE", albumTitle);
    					bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_SLIDESHOW_IMAGE_CONTENT_URI", uriList);
    					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                    }
                    
                    // After the first page is answered, the loop still sends and waits for each
                    // later page, but their outcomes are not reported.
                    if (i == 0) {
                        response(bundle);
                     }
                }
            }
        }

        /**
         * Same send, register, wait and answer sequence as the other requests, with only the UDN
         * echoed.
         */
        private void requestStop(String dmrUDN) {

	        RequestID requestID = new RequestID();
            Bundle bundle = new Bundle();
            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setActionName("X_StopSlideShow");
            
			int result = mrcpWrapper.stopSlideshow(dmrUDN, requestID);
			
			if (!validateReturnValue(result, requestID.requestID)) {
				bundle.putString("BUNDLE_STRING_ID", dmrUDN);
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
				response(bundle);
			} else {
				int key = requestID.requestID;
				requestAddAVSListener(key);
                actionMonitorMap.put(key, monitor);

                boolean responsed = monitor.waitResponse(30000L);
                
                actionMonitorMap.remove(key);
                
                if (!responsed || monitor.hasWrongResponse()) {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                } else {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                }
                
                response(bundle);
            }
	
        }

        /**
         * The interval goes to the device unchanged and is echoed back in the reply.
         */
        private void requestShow(String dmrUDN, int interval) {

	        RequestID requestID = new RequestID();
            Bundle bundle = new Bundle();
            ActionResponseMonitor monitor = new ActionResponseMonitor();
            monitor.setActionName("X_StartSlideShow");
            
			int result = mrcpWrapper.startSlideshow(dmrUDN, interval, requestID);    			
			
			if (!validateReturnValue(result, requestID.requestID)) {
				bundle.putString("BUNDLE_STRING_ID", dmrUDN);
				bundle.putInt("BUNDLE_INT_SLIDESHOW_INTERVAL", interval);
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
				response(bundle);
			} else {
				int key = requestID.requestID;
				requestAddAVSListener(key);
                actionMonitorMap.put(key, monitor);

                boolean responsed = monitor.waitResponse(30000L);
                
                actionMonitorMap.remove(key);
                
                if (!responsed || monitor.hasWrongResponse()) {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putInt("BUNDLE_INT_SLIDESHOW_INTERVAL", interval);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
                } else {
					bundle.putString("BUNDLE_STRING_ID", dmrUDN);
					bundle.putInt("BUNDLE_INT_SLIDESHOW_INTERVAL", interval);
					bundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
                }
                
                response(bundle);
            }
	
        }

        /**
         * Registers this handler for the one request key, alongside the general registration done
         * in initHandler.
         */
        private void requestAddAVSListener(int key) {
            mrcpWrapper.addMRCPAVTControlListener(key, SlideShowPlayerAsyncActionHandler.this);
        }

    }

    /**
     * Runs on the thread that delivers MRCP responses and hands each reply to the worker blocked
     * on the matching monitor.
     */
    @Override
    public void onAVTControlResponse(int requestID, String actionName, int errorCode, AVSResponse response) {
        DLog.d(mTAG, "onAVTControlResponse", "requestID: " + requestID + " actionName: " + actionName + " errorCode: " + errorCode);

        // The lookup is passed 500L; when no monitor is found, for example after the worker's wait
        // has ended and removed it, the reply is dropped.
        ActionResponseMonitor monitor = actionMonitorMap.get(requestID, 500L);
        if (monitor != null) {
            // A matching action name stores the reply's ID, error code and payload and clears the
            // unknown-error flag; a mismatch only sets the flag. Either way the waiting worker is
            // woken.
            if (monitor.validateActionName(actionName)) {
                monitor.setRequestID(requestID);
                monitor.setErrorCode(errorCode);
                monitor.setResponse(response);
                monitor.setUnknowError(false);
                monitor.notifyResponse();
            } else {
                monitor.setUnknowError(true);
                monitor.notifyResponse();
            }
        }
    }

    
    /**
     * Scales a 0..100 level to 0..15 and rounds up: 50 gives 750 / 100.0 = 7.5, then 8; 1 gives
     * 0.15, then 1; 100 gives 15.
     */
    public int convertVolumeLevelForSPC(int volume) {
    	
    	double temp = volume * MAX_SPC_VOL/100.0;
    	
    	int result = (int)Math.ceil(temp);
    	
    	// Out-of-range input is clamped: 120 gives 18, then 15; -10 gives -1.5, which ceil makes
    	// -1, then 0.
    	if (result < MIN_SPC_VOL)
    		result = MIN_SPC_VOL;
    	else if (result > MAX_SPC_VOL)
    		result = MAX_SPC_VOL;
    	
    	return result;
    }

    private boolean validateReturnValue(int returnValue, int requestId) {
    	// The request counts as sent only when the status is 0 and the wrapper produced a positive
    	// request ID.
    	return (returnValue == 0 && requestId > 0);
    }
    
    /**
     * Copies each chunk into its own ArrayList because subList returns a view of uriList; a null
     * list gives an empty result.
     */
    private ArrayList<ArrayList<Bundle>> dividePageFromBundleList(ArrayList<Bundle> uriList) {
    	
    	ArrayList<ArrayList<Bundle>> result = new ArrayList();
    	
    	int len = (uriList == null) ? 0 : uriList.size();
    	
        // Chunks start at 0, 10, 20 and so on; for 23 entries the ranges are [0,10), [10,20) and
        // [20,23).
        for (int i = 0; i < len; i+=MAX_COUNT_PER_PAGE) {
            int start = i;
            int end = i + MAX_COUNT_PER_PAGE;

            // Trims the last chunk to the list end, so every chunk except possibly the last holds
            // exactly MAX_COUNT_PER_PAGE entries.
            if (end >= len) {
                end = len;
            }
            try {
                List<Bundle> temp = uriList.subList(start, end);
                ArrayList<Bundle> tempArrayList = new ArrayList<Bundle>();
                for (Bundle b : temp) {
                	tempArrayList.add(b);
                }
                result.add(tempArrayList);
            } catch (Exception e) {
            	
            }
        }
    	
    	return result;
    }
    
    /**
     * Turns each request bundle into an AllShareObject, skipping entries that cannot be built, so
     * the result may be empty but is never null.
     */
    @SuppressWarnings("boxing")
	private ArrayList<AllShareObject> createAllShareObjectList(ArrayList<Bundle> uriList) {
    	
    	ArrayList<AllShareObject> result = new ArrayList();
    	
		for (Bundle b : uriList) {
			
			String itemConstructorKey = b.getString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY");
			
			// Local content is described from the device's own media data plus its local file
			// path; any other entry is built only from the fields in its bundle.
			if ("LOCAL_CONTENT".equals(itemConstructorKey)) {
				
				Uri uri = b.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
				
				AllShareObject itemNode = ContentsHelper.convertUriToItemNode(context, uri);
				if (itemNode == null)
					continue;
				
				// The first resource's URI is cleared, leaving the sec:localFilePath attribute
				// added below as the way to locate the item.
				if (itemNode.resources != null && itemNode.resources.get(0).URI != null) {
					itemNode.resources.get(0).URI = null;
				}

				String filePath;
				// Content URIs are resolved through the resolver's "_data" column, which gives
				// null when no path is found.
				if (uri.getScheme().contains("content")) {
					filePath = getFilePathFromUri(uri);
				} else if (uri.getScheme().contains("file")) {
					filePath = uri.toString().substring(7);
				} else {
					filePath = uri.toString();
				}					
				
				if (itemNode.attributes == null) {
					itemNode.attributes = new ArrayList();
				}
				AllShareAttributes attr = new AllShareAttributes();
				attr.name = "sec:localFilePath";
				attr.value = filePath;
				
				itemNode.attributes.add(attr);
				result.add(itemNode);
	
			} else {
				
				// The fields are filled in before the mime type and URI checks, so an entry that
				// lacks either is dropped after being partly built.
				AllShareObject simpleObject = new AllShareObject();
				simpleObject.resources = new ArrayList();
				simpleObject.attributes = new ArrayList();
				String title = b.getString("BUNDLE_STRING_ITEM_TITLE");
				if (title == null || title.length() <= 0)
					title = "title";
				simpleObject.objectName = title;
				String date = b.getString("BUNDLE_STRING_ITEM_DATE");
				if (date == null || date.length() <= 0) {
					date = "0000-00-00_00:00:00"; 
				}
				simpleObject.date = date;
				
				AllShareResource resource = new AllShareResource();
				// Bundle.getLong gives 0 when the size key is absent.
				long size = b.getLong("BUNDLE_LONG_ITEM_FILE_SIZE");
				resource.size = size;
	
				String mimeType = b.getString("BUNDLE_STRING_ITEM_MIMETYPE");
				if (mimeType == null) {
					continue;
				}
				resource.mimeType = mimeType;
				
				Uri uri = b.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
				
				if (uri == null)
					continue;
				resource.URI = uri.toString();
				
				resource.bitrate = "";
				resource.duration = "0:00:00";
				resource.extension = "";
				// For mime type image/jpeg this gives the UPnP protocolInfo
				// "http-get:*:image/jpeg:*".
				resource.protocolInfo = "http-get:*:" + mimeType + ":*";
				resource.resolution = "  x  ";
				resource.transport = "http";
				
				simpleObject.resources.add(resource);
				
				// if exist, add additional resource data (album name, artist)
				
				String albumTitle = b.getString("BUNDLE_STRING_AUDIO_ITEM_ALBUM_TITLE");
				// Album and artist are added as upnp:album and upnp:artist attributes only when
				// they are present and non-empty.
				if (albumTitle != null && albumTitle.length() > 0) {
					AllShareAttributes abt = new AllShareAttributes();
					abt.name = "upnp:album";
					abt.value = albumTitle;
					simpleObject.attributes.add(abt);
				}
				
				String artist = b.getString("BUNDLE_STRING_AUDIO_ITEM_ARTIST");
				if (artist != null && artist.length() > 0) {
					AllShareAttributes at = new AllShareAttributes();
					at.name = "upnp:artist";
					at.value = artist;
					simpleObject.attributes.add(at);
				}
				
				result.add(simpleObject);
			}
    	}

    	return result;
    }
    
    /**
     * Returns the "_data" column of the first row that the resolver gives for the URI. Returns null
     * when the URI, the resolver or the cursor is null, or the column is missing.
     */
    public static String getFilePathFromUri(Uri uri) {
		String filePath = null;

		if (uri != null) {
			// Uses the static context, so a handler must have been constructed before this is
			// called.
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				Cursor cursor = cr.query(uri, null, null, null, null);
				if (cursor != null) {
					int dataIndex = cursor.getColumnIndex("_data");
					// An empty result makes moveToFirst false, so the path stays null; the cursor
					// is closed either way.
					if (dataIndex >= 0 && cursor.moveToFirst()) {
						filePath = cursor.getString(dataIndex);
					}
					cursor.close();
				}
			}
		}

		return filePath;
	}

}
