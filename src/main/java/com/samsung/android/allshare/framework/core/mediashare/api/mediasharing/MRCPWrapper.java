/*
 * Bridges app code and the native media-renderer control layer in AllShareFrameworkCoreNativeAPI,
 * sending commands out and fanning results back to listeners. Most public methods forward one call
 * to the native API, log when the returned int is nonzero, and return that int unchanged, so the
 * caller sees the native status code as is. Results come back through onAVSControlResponse,
 * onRCSControlResponse and onWHAControlResponse. These stamp the response and post it to a
 * main-looper-style Handler, which hands it to the one listener stored under its request ID.
 * Event, device and error notifications skip the Handler and go straight to per-instance listener
 * lists on the calling thread.
 */
package com.samsung.android.allshare.framework.core.mediashare.api.mediasharing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.allshare.framework.core.mediashare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AVSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AlbumDetails;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.Metadata;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.PlayerState;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.RCSResponse;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.WHAResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Clients reach one shared instance through getInstance; the per-request listener maps are static,
 * so they are shared regardless of how many instances exist.
 */
public class MRCPWrapper {

    private static final String LOG_TAG = "MRCPWrapper";

    /**
     * Message.what codes that tell mResponseHandler which response type and which listener map a
     * posted message belongs to; the three values must stay distinct.
     */
    private static final int AVTRESPONSE = 0;

    private static final int RCSRESPONSE = 1;

    private static final int WHARESPONSE = 2;

    /**
     * Created lazily by getInstance and then kept for the life of the process; no shown code
     * clears it.
     */
    private static MRCPWrapper instance = null;

    /**
     * One-shot listeners keyed by the int request ID, autoboxed to Integer. The map itself is used
     * as the lock by both the register methods and the Handler, so any new access must also
     * synchronize on it.
     */
    private static HashMap<Integer, IMRCPAVSControlListener> sAVSListener = new HashMap<Integer, MRCPWrapper.IMRCPAVSControlListener>();

    /**
     * Same contract as sAVSListener, but for RCS responses; registered by
     * addMRCPRCSControlListener(int, ...) and drained by the RCSRESPONSE case.
     */
    private static HashMap<Integer, IMRCPRCSControlListener> sRCSListener = new HashMap<Integer, MRCPWrapper.IMRCPRCSControlListener>();

    /**
     * Same contract again for WHA responses; addMRCPWHAControlListener is the only register path
     * shown.
     */
    private static HashMap<Integer, IMRCPWHAControlListener> sWHAListener = new HashMap<Integer, MRCPWrapper.IMRCPWHAControlListener>();


    // Delivers each response to the one-shot listener registered for its request ID, then drops that listener.
    private static final Handler mResponseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Dispatch is on msg.what as set by Message.obtain in the three on...Response methods;
            // msg.obj carries the response object whose fields they already filled.
            switch(msg.what) {
            case AVTRESPONSE: {
                AVSResponse avsresponse = (AVSResponse)msg.obj;

                // A null obj means nothing to deliver and nothing to remove, so the message is
                // dropped.
                if (avsresponse == null) {
                    break;
                }

                int avsrequestID = avsresponse.requestID;
                IMRCPAVSControlListener ls;
                // The lock is held only for the lookup, so the listener callback below runs
                // without holding the map lock and may itself register other requests.
                synchronized (sAVSListener) {
                    ls = sAVSListener.get(avsrequestID);
                }

                // With no listener for this ID, the response is dropped and the map is left
                // unchanged. The listener is removed only after its callback returns, so a
                // listener put under the same ID from inside the callback is removed as well.
                // Example: a response with requestID 7 calls the listener stored at key 7 once,
                // then deletes key 7; a second response with ID 7 finds nothing.
                if (ls != null) {
                    ls.onAVTControlResponse(avsrequestID, avsresponse.actionName, avsresponse.errorCode, avsresponse);
                    synchronized (sAVSListener) {
                        sAVSListener.remove(avsrequestID);
                    }
                }
                break;
            }
            // Same look-up, call, remove sequence as the AVS case, against sRCSListener.
            case RCSRESPONSE: {
                RCSResponse rcsresponse = (RCSResponse)msg.obj;
                if (rcsresponse == null) {
                    break;
                }
                int rcsrequestID = rcsresponse.requestID;
                IMRCPRCSControlListener l;
                synchronized (sRCSListener) {
                    l = sRCSListener.get(rcsrequestID);
                }
                if (l != null) {
                    l.onRCSControlResponse(rcsrequestID, rcsresponse.actionName, rcsresponse.errorCode,rcsresponse);
                    synchronized (sRCSListener) {
                        sRCSListener.remove(rcsrequestID);
                    }
                }
                break;
            }
            // Same sequence against sWHAListener.
            case WHARESPONSE: {
                WHAResponse wharesponse = (WHAResponse)msg.obj;
                if (wharesponse == null) {
                    break;
                }
                int wharequestID = wharesponse.requestID;
                IMRCPWHAControlListener lw;
                synchronized (sWHAListener) {
                    lw = sWHAListener.get(wharequestID);
                }
                if (lw != null) {
                    lw.onWHAControlResponse(wharequestID, wharesponse.actionName, wharesponse.errorCode,wharesponse);
                    synchronized (sWHAListener) {
                        sWHAListener.remove(wharequestID);
                    }
                }
                break;
            }
            // Any other what value is ignored; only the three response codes are ever posted by
            // this class.
            default: {
                break;
            }
            }

        }
    };

    /**
     * Per-instance registration lists filled and emptied by the add/remove methods; ArrayList
     * allows the same listener to appear more than once.
     */
    private ArrayList<IMRCPRCSControlListener> mrcpRCSControlListeners = new ArrayList<IMRCPRCSControlListener>();

    private ArrayList<IMRCPAVSControlListener> mrcpAVSControlListeners = new ArrayList<IMRCPAVSControlListener>();

    /**
     * These three notify lists are iterated under their own lock by onEventNotify, onDeviceNotify
     * and onErrorNotify.
     */
    private ArrayList<IMRCPEventNotifyListener> mrcpEventNotifyListeners = new ArrayList<IMRCPEventNotifyListener>();

    private ArrayList<IMRCPDeviceNotifyListener> mrcpDeviceNotifyListeners = new ArrayList<IMRCPDeviceNotifyListener>();

    private ArrayList<IMRCPErrorNotifyListener> mrcpErrorNotifyListeners = new ArrayList<IMRCPErrorNotifyListener>();

    /**
     * Class-level synchronized makes the null check and creation atomic, so concurrent first
     * callers get the same object.
     */
    public static synchronized MRCPWrapper getInstance() {
        if (instance == null) {
            instance = new MRCPWrapper();
        }

        return instance;
    }

    /**
     * A return of 0 means success; any other value is the native error code, logged with its
     * number and passed back to the caller.
     */
    public int startMRCP(String macAddress) {
        int result = AllShareFrameworkCoreNativeAPI.startMrcp(macAddress);
        if (result != 0) {
            DLog.e(LOG_TAG, "startMRCP", "MRCP start failed!!! Error code = "+result);
        }
        return result;
    }

    /**
     * Returns the native stop status unchanged, 0 on success.
     */
    public int stopMRCP() {
        int result = AllShareFrameworkCoreNativeAPI.stopMrcp();
        if (result != 0) {
            DLog.e(LOG_TAG, "startMRCP", "MRCP stop failed!!! Error code = "+result);
        }
        return result;
    }

    /**
     * The RequestID is handed to the native call as is; the matching result arrives later through
     * one of the on...Response callbacks.
     */
    public int startSlideshow(String dmrUDN, int delay, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.startSlideshow(dmrUDN, delay, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "startSlideshow", "MRCP request to start slide show from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int skipDynamicBuffer(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.mrcpSkipDynamicBuffer(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "skipDynamicBuffer", "MRCP request to skip dynamic buffer from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int getStoppedReason(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.mrcpGetStoppedReason(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getStoppedReason", "MRCP request to stopped reason from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }


    public int stopSlideshow(String dmrUDN, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.stopSlideshow(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "stopSlideshow", "MRCP request to stop slide show from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }


    /**
     * Differs from setListSlideshow only in the boolean passed to the native call, true here and
     * false there; all other arguments are forwarded in the same order.
     */
    public int setListSlideshowLocal(String dmrUDN, String name, ArrayList<AllShareObject> contentList, String initialAlbumIndex, String totalAlbum ,RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setListSlideshow(dmrUDN, name, contentList,initialAlbumIndex,totalAlbum,true ,requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setListSlideshow", "MRCP request to set list slide show from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }



    /**
     * Passes false as the native flag; see setListSlideshowLocal for the true variant.
     */
    public int setListSlideshow(String dmrUDN, String name, ArrayList<AllShareObject> contentList, String initialAlbumIndex, String totalAlbum ,RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setListSlideshow(dmrUDN, name, contentList,initialAlbumIndex,totalAlbum,false ,requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setListSlideshow", "MRCP request to set list slide show from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Forwards the content list unchanged to the native layer with the request ID.
     */
    public int setBGMListSlideshow(String dmrUDN, ArrayList<AllShareObject> contentList, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setBGMListSlideshow(dmrUDN, contentList,requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setBGMListSlideshow", "MRCP request to set BGM list slide show from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int setBGMVolumeSlideshow(String dmrUDN, int volume, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setBGMVolumeSlideshow(dmrUDN, volume, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setBGMVolumeSlideshow", "MRCP request to set BGM volume slide show from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Like the other getters here, the int returned is only the native request status; the value
     * asked for is not returned by this method.
     */
    public int getZoomPort(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getZoomPort(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getZoomPort", "MRCP request to get Zoom Port from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int getMute(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getMute(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getMute", "MRCP request to get Mute from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * The mute flag is forwarded as a Java boolean; 0 from the native call means the request was
     * accepted.
     */
    public int setMute(String dmrUDN, boolean mute, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setMute(dmrUDN, mute, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setMute", "MRCP request to set Mute on target DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int getVolume(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getVolume(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getVolume", "MRCP request to get Volume from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * The volume int is passed through without any range check in this class.
     */
    public int setVolume(String dmrUDN, int volume, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setVolume(dmrUDN, volume, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setVolume", "MRCP request to set Volume to DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Sends the item, album title, start timestamp and file name to the native play call in that
     * order; a nonzero result is logged and returned.
     */
    public int play(String dmrUDN, AllShareObject itemNode, String albumTitle, long startTimeStamp, RequestID requestID, String fileName) {

        int result = AllShareFrameworkCoreNativeAPI.play(dmrUDN, itemNode, albumTitle, startTimeStamp, requestID, fileName);
        if (result != 0) {
            DLog.e(LOG_TAG, "play", "MRCP request to play DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }


    /**
     * Unlike play, this takes no RequestID and forwards a session Bundle instead.
     */
    public int playLocalContent(String dmrUDN, String resourceUri, Metadata metadata, Bundle sessionInfo) {

        int result = AllShareFrameworkCoreNativeAPI.playLocalContent(dmrUDN, resourceUri, metadata, sessionInfo);
        if (result != 0) {
            DLog.e(LOG_TAG, "playLocalContent", "MRCP request to playLocalContent DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Combines the local URI and metadata with an item node and start timestamp, plus the session
     * Bundle, in one native call.
     */
    public int playLocalContentEx(String dmrUDN, String resourceUri, Metadata metadata, AllShareObject itemNode, long startTimeStamp, Bundle sessionInfo) {

        int result = AllShareFrameworkCoreNativeAPI.playLocalContentEx(dmrUDN, resourceUri, metadata, itemNode, startTimeStamp, sessionInfo);
        if (result != 0) {
            DLog.e(LOG_TAG, "playLocalContentEx", "MRCP request to playLocalContentEx DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Takes a RequestID and album details alongside the URI and metadata; no session Bundle is
     * passed.
     */
    public int playWebContent(String dmrUDN, String resourceUri, Metadata metadata, long startTimeStamp, RequestID requestID, AlbumDetails albumDetails) {

        int result = AllShareFrameworkCoreNativeAPI.playWebContent(dmrUDN, resourceUri, metadata, startTimeStamp, requestID, albumDetails);
        if (result != 0) {
            DLog.e(LOG_TAG, "playWebContent", "MRCP request to playWebContent DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Takes both a session Bundle and album details but no RequestID.
     */
    public int playRelayContent(String dmrUDN, String resourceUri, Metadata metadata, long startTimeStamp, Bundle sessionInfo, AlbumDetails albumDetails) {

        int result = AllShareFrameworkCoreNativeAPI.playRelayContent(dmrUDN, resourceUri, metadata, startTimeStamp, sessionInfo, albumDetails);
        if (result != 0) {
            DLog.e(LOG_TAG, "playRelayContent", "MRCP request to playRelayContent DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int pause(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.pause(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "pause", "MRCP request to pause DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int resume(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.resume(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "resume", "MRCP request to resume DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int stop(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.stop(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "stop", "MRCP request to stop DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * The time-base string and position int are forwarded as given; their format is left to the
     * native layer.
     */
    public int seek(String dmrUDN, String timeBasePos, int position, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.seek(dmrUDN, timeBasePos, position, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "seek", "MRCP request to seek DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int nextPlay(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.nextPlay(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "nextPlay", "MRCP request to nextPlay DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Queues the next item on the renderer through the native call; the log text reuses the word
     * seek, but the call made is setNextTranportUri.
     */
    public int setNextTranportUri(String dmrUdn,AllShareObject itemNode, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setNextTranportUri(dmrUdn, itemNode, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setNextTranportUri", "MRCP request to seek DMR["+dmrUdn+"] failed!!!");
        }
        return result;
    }

    /**
     * Local-content variant of setNextTranportUri that passes a URI, metadata and two extra
     * strings instead of an item node.
     */
    public int setNextLocalTranportUri(String dmrUdn,String resourceUri, Metadata metadata, String cat, String currentUriMetaData, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.setNextLocalTranportUri(dmrUdn, resourceUri, metadata, cat, currentUriMetaData, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setNextLocalTranportUri", "MRCP request to seek DMR["+dmrUdn+"] failed!!!");
        }
        return result;
    }

    public int getPlayPositionInfo(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getPlayPositionInfo(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getPlayPositionInfo", "MRCP request to get play position from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * The PlayerState object is passed into the native call along with the request ID; the method
     * still returns only the status int.
     */
    public int getPlayState(String dmrUDN, PlayerState state, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getPlayState(dmrUDN, state, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getPlayState", "MRCP request to get play state from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * No RequestID here; the Bundle is passed to the native call together with the service type
     * string.
     */
    public int mrcpGetServiceDescription(String dmrUDN, String serviceType, Bundle bundle) {
        int result = AllShareFrameworkCoreNativeAPI.mrcpGetServiceDescription(dmrUDN, serviceType, bundle);
        if (result != 0) {
            DLog.e(LOG_TAG, "mrcpGetServiceDescription", "MRCP request to get service description from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    public int getMediaInfo(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getMediaInfo(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getMediaInfo", "MRCP request to get play state from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Delegates to the native getTransportInfo; the method name's spelling must stay as is for
     * existing callers.
     */
    public int getTrnasportInfo(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getTransportInfo(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getTrnasportInfo", "MRCP get trnasport info from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Forwards the nickname and play-time int with the request ID to the native call.
     */
    public int mrcpXRequestMobiletoTV(String dmrUDN, RequestID requestId, String nickName , int nPlayTime) {
        int result = AllShareFrameworkCoreNativeAPI.mrcpXRequestMobiletoTV(dmrUDN, requestId, nickName, nPlayTime);
        if (result != 0) {
            DLog.e(LOG_TAG, "mrcpXRequestMobiletoTV", "mrcp X_RequestMobiletoTV from DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Passes the centre point, ratio and duration as four ints in that order; the log tag reads
     * setZoom rather than the method name.
     */
    public int mrcpXSetZoom(String dmrUDN, int centerX, int centerY, int ratio, int duration, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.mrcpXSetZoom(dmrUDN, centerX, centerY, ratio, duration, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "setZoom", "MRCP request to set Zoom to DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Prefetch variant taking an item node; compare mrcpLocalXPrefetchURI for the URI plus
     * metadata form.
     */
    public int mrcpXPrefetchURI(String dmrUdn, AllShareObject itemNode, RequestID requestId) {
        int result = AllShareFrameworkCoreNativeAPI.mrcpXPrefetchURI(dmrUdn, itemNode, requestId);
        if (result != 0) {
            DLog.e(LOG_TAG, "mrcpXPrefetchURI", "MRCP request to PrefetchURI DMR["+dmrUdn+"] failed!!!");
        }
        return result;
    }

    /**
     * Same argument shape as setNextLocalTranportUri, routed to the native prefetch call instead.
     */
    public int mrcpLocalXPrefetchURI(String dmrUdn,String resourceUri, Metadata metadata, String cat, String currentUriMetaData, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.mrcpLocalXPrefetchURI(dmrUdn, resourceUri, metadata, cat, currentUriMetaData, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "mrcpLocalXPrefetchURI", "MRCP request to LocalXPrefetchURI DMR["+dmrUdn+"] failed!!!");
        }
        return result;
    }

    /**
     * Failure is logged at warning level rather than error, then returned like the other calls.
     */
    public int subscribeDMR(String dmrUDN) {
        int result = AllShareFrameworkCoreNativeAPI.subscribeDMR(dmrUDN);
        if (result != 0) {
            DLog.w(LOG_TAG, "subscribeDMR", "MRCP request to subscribe DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Logs at warning on a nonzero result and at info on success; in both cases the native status
     * is returned.
     */
    public int unSubscribeDMR(String dmrUDN) {
        int result = AllShareFrameworkCoreNativeAPI.unSubscribeDMR(dmrUDN);
        if (result != 0) {
            DLog.w(LOG_TAG, "unSubscribeDMR", "MRCP request to cancel subscribe DMR["+dmrUDN+"] failed!!!");
        } else {
            DLog.i(LOG_TAG, "unSubscribeDMR", "MRCP request to remove this dms info from listener!");
        }
        return result;
    }

    /**
     * Returns nothing, so the caller gets no status for this call; the value is only logged at
     * debug level before being sent.
     */
    public void mrcpSetUserAgent(String userAgent) {
        DLog.d(LOG_TAG, "mrcpSetUserAgent", "MRCP request to set user agent ["+userAgent+"]");
        AllShareFrameworkCoreNativeAPI.mrcpSetUserAgent(userAgent);
    }

    /**
     * Returns whatever string the native layer reports, with no logging or checks.
     */
    public String mrcpGetUserAgent() {
        return AllShareFrameworkCoreNativeAPI.mrcpGetUserAgent();
    }

    /**
     * ArrayList.add always returns true, so this returns true even for a listener already in the
     * list.
     */
    public boolean addMRCPRCSControlListener(IMRCPRCSControlListener l) {
        synchronized (mrcpRCSControlListeners) {
            return mrcpRCSControlListeners.add(l);
        }
    }

    /**
     * Registers a listener for one response only; put replaces any listener already stored under
     * the same ID, so two requests sharing an ID leave just the later listener.
     */
    public void addMRCPRCSControlListener(int requestID, IMRCPRCSControlListener l) {
        synchronized (sRCSListener) {
            sRCSListener.put(requestID, l);
        }
    }

    /**
     * Same one-shot contract as the RCS overload; the entry is removed by the Handler after its
     * first WHA response.
     */
    public void addMRCPWHAControlListener(int requestID, IMRCPWHAControlListener l) {
        synchronized (sWHAListener) {
            sWHAListener.put(requestID, l);
        }
    }

    /**
     * Removes the first matching entry only and returns false when the listener is absent.
     */
    public boolean removeMRCPRCSControlListener(IMRCPRCSControlListener l) {
        synchronized (mrcpRCSControlListeners) {
            return mrcpRCSControlListeners.remove(l);
        }
    }

    /**
     * Adds to the instance list, not the per-request map; the result is always true from
     * ArrayList.add.
     */
    public boolean addMRCPAVTControlListener(IMRCPAVSControlListener l) {
        synchronized (mrcpAVSControlListeners) {
            return mrcpAVSControlListeners.add(l);
        }
    }

    /**
     * Registers the one-shot AVS listener that the AVTRESPONSE case calls and then removes.
     */
    public void addMRCPAVTControlListener(int requestID, IMRCPAVSControlListener l) {
        synchronized (sAVSListener) {
            sAVSListener.put(requestID, l);
        }
    }

    /**
     * Returns false if the listener was never added; a listener added twice needs two calls to
     * remove fully.
     */
    public boolean removeMRCPAVTControlListener(IMRCPAVSControlListener l) {
        synchronized (mrcpAVSControlListeners) {
            return mrcpAVSControlListeners.remove(l);
        }
    }

    public boolean addMRCPEventNotifyListener(IMRCPEventNotifyListener l) {
        synchronized (mrcpEventNotifyListeners) {
            return mrcpEventNotifyListeners.add(l);
        }
    }

    public boolean removeMRCPEventNotifyListener(IMRCPEventNotifyListener l) {
        synchronized (mrcpEventNotifyListeners) {
            return mrcpEventNotifyListeners.remove(l);
        }
    }

    public boolean addMRCPDeviceNotifyListener(IMRCPDeviceNotifyListener l) {
        synchronized (mrcpDeviceNotifyListeners) {
            return mrcpDeviceNotifyListeners.add(l);
        }
    }

    public boolean removeMRCPDeviceNotifyListener(IMRCPDeviceNotifyListener l) {
        synchronized (mrcpDeviceNotifyListeners) {
            return mrcpDeviceNotifyListeners.remove(l);
        }
    }

    public boolean addMRCPErrorNotifyListener(IMRCPErrorNotifyListener l) {
        synchronized (mrcpErrorNotifyListeners) {
            return mrcpErrorNotifyListeners.add(l);
        }
    }

    public boolean removeMRCPErrorNotifyListener(IMRCPErrorNotifyListener l) {
        synchronized (mrcpErrorNotifyListeners) {
            return mrcpErrorNotifyListeners.remove(l);
        }
    }

    /**
     * Called on the Handler's thread once per matching response, with the request ID, action name
     * and error code copied from the response fields.
     */
    public interface IMRCPAVSControlListener {
        public void onAVTControlResponse(int requestID, String actionName, int errorCode, AVSResponse response);
    }

    public interface IMRCPRCSControlListener {
        public void onRCSControlResponse(int requestID, String requestMethodName, int errorCode, RCSResponse response);
    }

    public interface IMRCPWHAControlListener {
        public void onWHAControlResponse(int requestID, String requestMethodName, int errorCode, WHAResponse response);
    }

    /**
     * Receives each event notification together with the device UDN and its argument list.
     */
    public interface IMRCPEventNotifyListener {
        public void onMRCPEventNotify(String deviceUDN, ArrayList<DeviceActionArgument> eventArguments);
    }

    public interface IMRCPDeviceNotifyListener {
        public void onDeviceNotify(int requestID, String deviceUDN, String friendlyName);
    }

    public interface IMRCPErrorNotifyListener {
        public void onErrorNotify(int requestID, String deviceUDN, int errorCode, String friendlyName);
    }

    /**
     * The response must be non-null, since its fields are written before posting. The 20 ms delay
     * defers delivery to the Handler's looper. Example: onAVSControlResponse(7, "Play", 0, r) sets
     * r's fields, then posts what=0 with obj=r; about 20 ms later the listener at key 7 gets (7,
     * "Play", 0, r).
     */
    public void onAVSControlResponse(int requestID, String actionName, int errorCode, AVSResponse response) {
        response.actionName = actionName;
        response.errorCode = errorCode;
        response.requestID = requestID;
        // Message.obtain binds the message to mResponseHandler, so it is dispatched on that
        // Handler's looper thread rather than on the caller's thread.
        Message msg = Message.obtain(mResponseHandler, AVTRESPONSE, response);
        mResponseHandler.sendMessageDelayed(msg, 20L);
    }

    /**
     * Same stamping and delayed post as the AVS path, tagged RCSRESPONSE.
     */
    public void onRCSControlResponse(int requestID, String actionName, int errorCode, RCSResponse response) {
        response.actionName = actionName;
        response.errorCode = errorCode;
        response.requestID = requestID;
        Message msg = Message.obtain(mResponseHandler, RCSRESPONSE, response);
        mResponseHandler.sendMessageDelayed(msg, 20L);
    }

    /**
     * Same again, tagged WHARESPONSE so the Handler looks in sWHAListener.
     */
    public void onWHAControlResponse(int requestID, String actionName, int errorCode, WHAResponse response) {
        response.actionName = actionName;
        response.errorCode = errorCode;
        response.requestID = requestID;
        Message msg = Message.obtain(mResponseHandler, WHARESPONSE, response);
        mResponseHandler.sendMessageDelayed(msg, 20L);
    }

    /**
     * Listeners run on the caller's thread while the list lock is held; a listener that adds or
     * removes from this same list inside its callback changes the list during the for-each loop,
     * which throws ConcurrentModificationException.
     */
    public void onEventNotify(String deviceUDN, ArrayList<DeviceActionArgument> argumentL) {
        synchronized (mrcpEventNotifyListeners) {
            for (IMRCPEventNotifyListener l : mrcpEventNotifyListeners) {
                l.onMRCPEventNotify(deviceUDN, argumentL);
            }
        }
    }

    /**
     * Logs the int argument as the state, then forwards all three arguments in the same order to
     * each registered device listener under the list lock.
     */
    public void onDeviceNotify(int requestID, String deviceUDN, String friendlyName) {
        DLog.i(LOG_TAG, "onDeviceNotify", friendlyName + "(" + deviceUDN + ") state=" + requestID);
        synchronized (mrcpDeviceNotifyListeners) {
            for (IMRCPDeviceNotifyListener l : mrcpDeviceNotifyListeners) {
                l.onDeviceNotify(requestID, deviceUDN, friendlyName);
            }
        }
    }


    /**
     * The arguments are passed on in the same positions, so the second argument lands in the
     * listener's deviceUDN parameter; listeners are called under the list lock, like
     * onEventNotify.
     */
    public void onErrorNotify(int requestID, String actionName, int errorCode, String friendlyName) {
        synchronized (mrcpErrorNotifyListeners) {
            for (IMRCPErrorNotifyListener l : mrcpErrorNotifyListeners) {
                l.onErrorNotify(requestID, actionName, errorCode, friendlyName);
            }
        }
    }

    /**
     * Another pass-through; the returned int is the native request status, and 0 means it was
     * accepted.
     */
    public int getDeviceStatusInfo(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.getDeviceStatusInfo(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "getDeviceStatusInfo", "MRCP request to getDeviceStatusInfo DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }


    /**
     * Sends the request to the native createParty call; the outcome arrives through the response
     * callbacks keyed by the RequestID.
     */
    public int createParty(String dmrUDN, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.createParty(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "createParty", "MRCP request to createParty DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Forwards the party ID string unchanged along with the target UDN and RequestID.
     */
    public int joinParty(String dmrUDN, String partyID, RequestID requestID) {

        int result = AllShareFrameworkCoreNativeAPI.joinParty(dmrUDN, partyID, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "joinParty", "MRCP request to joinParty DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

    /**
     * Same pattern as createParty; a nonzero native result is logged and returned to the caller.
     */
    public int leaveParty(String dmrUDN, RequestID requestID) {
        int result = AllShareFrameworkCoreNativeAPI.leaveParty(dmrUDN, requestID);
        if (result != 0) {
            DLog.e(LOG_TAG, "leaveParty", "MRCP request to leaveParty DMR["+dmrUDN+"] failed!!!");
        }
        return result;
    }

}
