/*
 * Drives playlist playback on a remote renderer. Client actions arrive as messages and run on the
 * worker's executor. Each is matched to a device by UDN and turned into one MRCPWrapper call,
 * whose integer result (0 means success) goes back as an ERROR string in a response bundle. A play
 * request stores the URI list, index and device UDN under the handler's lock, stops the renderer
 * and starts the chosen item. The listener registered in initHandler then watches that UDN's
 * LastChange events and, once the item has reported PLAYING, calls playNextItem on a later
 * STOPPED; a stop request sets isForceStop so this advance halts until the next play.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol;

import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.framework.core.mediashare.api.common.DeviceListManagerWrapper;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MRCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.Device;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AlbumDetails;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.Metadata;
import service.base.ActionContext;
import com.samsung.android.allshare.service.mediashare.handler.AsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;

public class PlaylistPlayerAsyncActionHandler extends AsyncActionHandler {
    
    /**
     * Holds the URIs of the latest play request with a non-null list and an in-range index. It
     * stays null until such a request arrives, and each one replaces it entirely.
     */
    private ArrayList<Uri> uriList = null;
    /**
     * Position in uriList of the item last started; -1 until a play request passes validation.
     * playNextItem increments it and stops advancing once it reaches the last index.
     */
    private int currentIndex = -1;
    /**
     * Set by a stop request and cleared by the next play request; while true the event listener
     * drops every event, so the playlist does not advance. It is written by request work on the
     * executor and read by the event listener.
     */
    private volatile boolean isForceStop = false;
    /**
     * Set by each play request until its item reports PLAYING, so the STOPPED event of the stop it
     * sends does not move on to the next item.
     */
    private volatile boolean isStarting = false;
    /**
     * UDN of the device the latest valid play request targeted; events whose service ID differs
     * are ignored, and playNextItem sends the next item to this device.
     */
    private volatile String currentUDN = null;
    
    public PlaylistPlayerAsyncActionHandler(ActionContext manager) {
        super(manager);
    }

    @Override
    protected void defineHandler() {
        // Each ID registered here is routed to PlaylistPlayerActionWorker.work, which compares
        // exact strings, so the spelling PERVIOUS must match there.
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PLAY");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PAUSE");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_RESUME");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_STOP");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SEEK");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_NEXT");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PERVIOUS");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_REQUEST_PLAY_POSITION");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_AUTO_FLIP_MODE");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_QUICK_NAVIGATE");        
    }

    @Override
    protected void initHandler() {
        // Registration here and removal in finiHandler bound the period in which renderer events
        // can advance the playlist.
        MRCPWrapper.getInstance().addMRCPEventNotifyListener(eventListener);
    }

    @Override
    protected void finiHandler() {
        MRCPWrapper.getInstance().removeMRCPEventNotifyListener(eventListener);

    }
    
    // Advances to the next playlist item when the current renderer reports it has stopped.
    private MRCPWrapper.IMRCPEventNotifyListener eventListener = new MRCPWrapper.IMRCPEventNotifyListener() {

        @Override
        public void onMRCPEventNotify(String serviceID, ArrayList<DeviceActionArgument> eventlist) {
            // Events with no service ID, from a device other than the one last played to, or
            // arriving after an explicit stop are dropped before the event list is scanned.
            if (serviceID == null || !serviceID.equals(currentUDN) || isForceStop == true ) {
                return;
            }

            DeviceActionArgument currentDa = null;
            // Only the first argument whose action name contains LastChange is examined; later
            // ones are ignored, and if none matches nothing happens.
            for (DeviceActionArgument da : eventlist) {
                if (da.actionName != null) {
                    if (da.actionName.contains("LastChange")) {
                        currentDa = da;
                        break;
                    }
                }
            }
            
            if (currentDa != null) {
                if (currentDa.actionValue != null) {
                    // This is a substring match: any LastChange text containing STOPPED counts once
                    // the item a play request started has reported PLAYING.
                    if (currentDa.actionValue.contains("PLAYING")) {
                        // Clearing the flag arms auto-advance: from now on a STOPPED report for
                        // this device triggers playNextItem.
                        isStarting = false;
                    } else if (currentDa.actionValue.contains("STOPPED") && !isStarting) {
                        playNextItem();
                    }
                }
            }
        }
        
    };
    
    /**
     * Requests cannot be cancelled; the request ID is ignored.
     */
    @Override
    protected void cancelRequest(long reqId) {
    }

    private class PlaylistPlayerActionWorker extends ActionWorker {
        
        @Override
        public void work(final CVMessage cvm) {

            // All request handling runs on the executor, so work returns before the device call
            // finishes and the reply is sent later through response.
            excutor.execute(new Runnable() {
                
                @Override
                public void run() {                    
                    Bundle bundle = cvm.getBundle();
                    // The class loader is set before reading the parcelable list so the nested
                    // parcelables in the playlist are unmarshalled with this class's loader.
                    bundle.setClassLoader(PlaylistPlayerAsyncActionHandler.class.getClassLoader());
                    String UDN = bundle.getString("BUNDLE_STRING_ID");                
                    ArrayList<Bundle> playList = bundle.getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI");
                    // Defaults to 0 when absent; play uses it as the starting index and seek only
                    // echoes it back as the track number.
                    int trackNum = bundle.getInt("BUNDLE_INT_PLAYLIST_TRACKNUMBER", 0);
                    // Devices are looked up as image viewers by UDN; a missing device fails every
                    // action with INVALID_DEVICE before the action ID is checked.
                    Device deviceItem = DeviceListManagerWrapper.getInstance().getDevice(Device.TYPE_IMAGEVIEWER, UDN);
                    if (deviceItem == null) {
                        responseFailMsg(ERROR.INVALID_DEVICE.enumToString());
                    } else {
                        // An action ID that matches none of the branches below gets no response.
                        if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PLAY")) {
                            String mimetype = bundle.getString("BUNDLE_STRING_MIME_TYPE");
                            playPlaylistPlayer(playList, mimetype, deviceItem, trackNum);
                        } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SEEK")) {
                            seekPlaylistPlayer(deviceItem, trackNum);
                        } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_NEXT")) {
                            playNextPlaylistPlayer(deviceItem);
                        } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PERVIOUS")) {
                            playPerviousPlaylistPlayer(deviceItem);
                        }   else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PAUSE")) {
                            pausePlaylistPlayer(deviceItem);
                        }  else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_RESUME")) {
                            resumePlaylistPlayer(deviceItem);
                        }  else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_STOP")) {
                            stopPlaylistPlayer(deviceItem);
                        }  else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_REQUEST_PLAY_POSITION")) {
                            getPlaylistPosition(deviceItem);
                        }  else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_AUTO_FLIP_MODE")) {
                            boolean onoff = bundle.getBoolean("BUNDLE_BOOLEAN_AUTO_SLIDE_SHOW");
                            setAutoFlipMode(deviceItem, onoff);
                        } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_QUICK_NAVIGATE")) {
                            boolean onoff = bundle.getBoolean("BUNDLE_BOOLEAN_NAVIGATE_IN_PAUSE");
                            setQuickNavigate(deviceItem, onoff);
                        }                        
                    }
                }
                
            });
        }
        
        /**
         * Validates the list and index, replaces the shared playlist state, then stops the device
         * and starts the chosen item. Null entries in playList are skipped, so the index counts
         * only non-null items: for bundles [A, null, B] and index 1, newList is [A, B] and B is
         * played. The string sent to the device is the URI query parameter of the item's Uri, not
         * the Uri itself.
         */
        private void playPlaylistPlayer(ArrayList<Bundle> playList, String mimeType, Device deviceItem, int index) {
            if (playList == null) {
                responsePlayFail(playList, index, ERROR.INVALID_ARGUMENT.enumToString());
                return;
            }
            
            ArrayList<Uri> newList = new ArrayList<Uri>();
            
            for(Bundle item : playList) {
                if (item != null) {
                    newList.add((Uri)item.getParcelable("BUNDLE_PARCELABLE_ITEM_URI"));
                }
            }
            
            // An empty list also fails here, since no index satisfies 0 <= index < 0.
            if (index < 0 || index >= newList.size()) {
                responsePlayFail(playList, index, ERROR.ITEM_NOT_EXIST.enumToString());
                return;
            }
            
            Uri uri = newList.get(index);
            
            String strUri = uri.getQueryParameter( "URI" );

            AlbumDetails albumDetails = new AlbumDetails();

            // Uses the same lock as playNextItem, so an advance cannot read a half-replaced list,
            // index and UDN.
            synchronized (PlaylistPlayerAsyncActionHandler.this) {
                uriList = newList;
                currentIndex = index;
                isForceStop = false;
                // isStarting is set before the stop below so the STOPPED event that stop produces
                // is not taken as the end of the new item.
                isStarting = true;
                currentUDN = deviceItem.UDN;
            }
            // The stop result is not checked; only playWebContent's result decides SUCCESS or
            // FAIL.
            MRCPWrapper.getInstance().stop(deviceItem.UDN, new RequestID());
            int result = MRCPWrapper.getInstance().playWebContent(deviceItem.UDN, strUri, new Metadata(), 0L, new RequestID(), albumDetails);
            
            Bundle bundleReponse = new Bundle();
            ArrayList<String> list = new ArrayList<String>();
            list.add(strUri);
            // The reply echoes the client's original bundles and index along with the single
            // played URI string and the MIME type.
            bundleReponse.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI", playList);
            bundleReponse.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST", list);
            bundleReponse.putString("BUNDLE_STRING_MIME_TYPE", mimeType);
            bundleReponse.putInt("BUNDLE_INT_PLAYLIST_TRACKNUMBER", index);
            if (result == 0) {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            }
            response(bundleReponse);
        }
        
        
        private void pausePlaylistPlayer(Device deviceItem) {
            int result = MRCPWrapper.getInstance().pause(deviceItem.UDN, new RequestID());
            Bundle bundleReponse = new Bundle();
            if (result == 0) {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            }
            
            response(bundleReponse);
        }
        
        
        private void resumePlaylistPlayer(Device deviceItem) {
            int result = MRCPWrapper.getInstance().resume(deviceItem.UDN, new RequestID());
            Bundle bundleReponse = new Bundle();
            if (result == 0) {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            }
            response(bundleReponse);
        } 
        
        
        private void stopPlaylistPlayer(Device deviceItem) {
            int result = MRCPWrapper.getInstance().stop(deviceItem.UDN, new RequestID());
            // The flag is set whatever stop returned, so auto-advance halts even when the device
            // call reports failure.
            isForceStop = true;
            Bundle bundleReponse = new Bundle();
            if (result == 0) {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            }
            response(bundleReponse);
        }
        
        
        private void seekPlaylistPlayer(Device deviceItem, int index) {
            // The device receives an empty target and 0 here; the requested track number is only
            // echoed back in the reply as BUNDLE_INT_TRACKNUM.
            int result = MRCPWrapper.getInstance().seek(deviceItem.UDN, "", 0, new RequestID());
            Bundle bundleReponse = new Bundle();
            bundleReponse.putInt("BUNDLE_INT_TRACKNUM", index);
            if (result == 0) {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            }
            response(bundleReponse);
        }
        
        
        private void playPerviousPlaylistPlayer(Device deviceItem) {
            // Previous and next differ only in the third seek argument, -1 versus 1; neither
            // changes currentIndex.
            int result = MRCPWrapper.getInstance().seek(deviceItem.UDN, "", -1, new RequestID());
            responseBundle(result);
        }
        
        
        private void playNextPlaylistPlayer(Device deviceItem) {
            int result = MRCPWrapper.getInstance().seek(deviceItem.UDN, "", 1, new RequestID());
            responseBundle(result);
        }
        
        
        private void getPlaylistPosition(Device deviceItem) {
            // The reply carries only whether the request was issued, not a position value.
            int result = MRCPWrapper.getInstance().getPlayPositionInfo(deviceItem.UDN, new RequestID());
            responseBundle(result);
        }
        
        
        private void setAutoFlipMode(Device deviceItem, boolean onoff) {
        }
        
        
        private void setQuickNavigate(Device deviceItem, boolean onoff) {
        }
               
        /**
         * Maps an MRCPWrapper result to the reply: 0 gives SUCCESS, any other value FAIL.
         */
        private void responseBundle(int result) {
            Bundle bundleReponse = new Bundle();
            if (result == 0) {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.enumToString());
            } else {
                bundleReponse.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.enumToString());
            }
            response(bundleReponse);
        }
        
        /**
         * Failure reply for play requests; the track number goes under BUNDLE_INT_TRACKNUM,
         * whereas a successful play reply uses BUNDLE_INT_PLAYLIST_TRACKNUMBER.
         */
        private void responsePlayFail(ArrayList<Bundle> playList, int index, String errMsg) {
            Bundle b = new Bundle();
            b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI", playList);            
            b.putInt("BUNDLE_INT_TRACKNUM", index);
            b.putString("BUNDLE_ENUM_ERROR", errMsg);
            response(b);
        }
    }
    
    

    @Override
    protected ActionWorker createActionWorker() {
        return new PlaylistPlayerActionWorker();
    }
    
    
    
    
    
    /**
     * Starts the item after currentIndex on currentUDN and is called from the event listener. It
     * returns unchanged when no list is stored, the list is empty, or the last item was already
     * started: with 3 items and currentIndex 2, the test 2 >= 2 returns. Otherwise the index is
     * advanced before playing. The waits below hold the handler's lock, so a play request's state
     * update blocks until they end.
     */
    private synchronized void playNextItem() {
        if (uriList == null) {
            return;
        }
        if (uriList.size() == 0) {
            return;
        }
        
        if (currentIndex >= uriList.size() - 1) {
            return;
        }
        
        currentIndex++;
        Uri uri = uriList.get(currentIndex);
        String strUri = uri.getQueryParameter( "URI" );
        AlbumDetails albumDetails = new AlbumDetails();
        
        try {
            // Waits 1500 ms and then 100 ms more, about 1.6 seconds in all, before the next item
            // starts; an interruption is only logged and playback still proceeds.
            Thread.sleep(1500);
        } catch (Exception e) {
            DLog.e(mTAG, "playNextItem", "exception is :" + e);
        }
        
             
        
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            DLog.e(mTAG, "playNextItem",  "exception is :" + e);
        }
        
        // The result of this call is not reported; no client request waits on an automatic
        // advance.
        MRCPWrapper.getInstance().playWebContent(currentUDN, strUri, new Metadata(), 0L, new RequestID(), albumDetails);
    }
    
}
