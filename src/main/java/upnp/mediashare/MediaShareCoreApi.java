package upnp.mediashare;

import android.os.Bundle;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;

import app.upnp2.ServiceMaps;

import app.model.ContentItem;
import app.model.ItemInfo.BrowseResult;
import app.model.ItemInfo.MediaItem;
import app.model.ItemInfo.ResourceInfo;
import app.model.Metadata;

import app.mediarenderer.ActionErrorListener;
import app.mediarenderer.ActionFailureListener;
import app.mediarenderer.AvsResponseListener;
import app.mediarenderer.LastChangeListener;
import app.mediarenderer.MrcpManager;
import app.mediarenderer.Packet;
import app.mediarenderer.RcsResponseListener;

import app.support.Logger;

import dalvafen.PlayerState;

import screensharing.ScreenSharingCore;

import sharinglisteners.ScreensharingActionListener;
import sharinglisteners.ScreensharingEventListener;

/**
 * This class is a implementation of UPnP functionality that relates to MediaShare
 */
public abstract class MediaShareCoreApi
{

    /**
     * Log object
     */
    public static final Logger logger = Logger.create2("MediaShareCoreApi", "UPNP");

    /**
     * {@link MrcpManager} instance
     */
    public static MrcpManager mrcpCore;

    /**
     * {@link ScreenSharingCore} instance
     */
    public static ScreenSharingCore screenSharingCore;

    /**
     * Both cores are created once, when the class loads, before any static method here can run, so
     * every method shares the same two instances. Starting them is a separate step done by
     * startMrcp and startScreensharingCP.
     */
    static
    {
        // The fields are public and not final. Every method reads the field on each call, so it
        // follows any replacement a caller makes.
        mrcpCore = new MrcpManager();
        screenSharingCore = new ScreenSharingCore();
    }

    /**
     * Set X and Y offset of the zoom area and Scale
     *
     * @param udn The udn of recipient DMR
     * @param offsetX The offset X
     * @param offsetY The offset Y
     * @param scaleX The scale X
     * @param scaleY The scale Y
     *
     * @return value
     * @throws ErrorException
     */
    public static int setZoom(String udn, int offsetX, int offsetY, int scaleX, int scaleY) throws ErrorException
    {
        // This wrapper only adds logging. The core's result is returned unchanged. On failure the
        // same ErrorException is rethrown after its code is logged, so callers still see the
        // original error code.
        int result;

        try
        {
            result = mrcpCore.setZoom(udn, offsetX, offsetY, scaleX, scaleY);
            logger.info("mrcpXSetZoom", "success");
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("mrcpXSetZoom", "mrcpXSetZoom fail, result = " + e.getErrorCode());
            throw e;
        }

        return result;
    }

    /**
     * This function is to support the zooming 360 view function.<br>
     * It zooms the DMR 360 view with the zooming ratio of 'zoomRatio'.
     *
     * @param udn The udn of recipient DMR
     * @param zoomRatio The ratio of the zoom subject to be transformed
     *
     * @return value
     * @throws ErrorException
     */
    public static int zoom360View(String udn, float zoomRatio) throws ErrorException
    {
        int result;

        try
        {
            // zoomRatio is passed as given with no range check here, so any limits are left to the
            // core.
            result = mrcpCore.zoomView360(udn, zoomRatio);
            logger.info("mrcpXZoom360View", "success");
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("mrcpXZoom360View", "mrcpXZoom360View failed = " + e.getErrorCode());
            throw e;
        }

        return result;
    }

    /**
     * Stops playing current contents and plays next playable contents
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'nextPlay' operation
     * @throws ErrorException
     */
    public static int playNext(String udn) throws ErrorException
    {
        logger.info("nextPlay", "enter");
        // This is a plain pass-through. Errors from the core propagate unchanged, and, unlike
        // setZoom, nothing is logged on failure.
        return mrcpCore.next(udn);
    }

    /**
     * Stops playing playing content temporarily.
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'pause' operation
     * @throws ErrorException
     */
    public static int pause(String udn) throws ErrorException
    {
        logger.info("pause", "enter");
        return mrcpCore.pause(udn);
    }

    /**
     * Requests the playback of the local content
     *
     * @param udn The udn of recipient DMR
     * @param path The path of the local content
     * @param metadata The metadata of the local content
     * @param position The transmit position of the local content
     *
     * @return Result of 'set transport' operation
     * @throws ErrorException
     */
    public static Bundle playLocalContent(String udn, String path, Metadata metadata, long position)
        throws ErrorException
    {
        // The result is a Bundle rather than an int code. It holds whatever the core returns for
        // the transport request.
        Bundle result;

        // Request local play to DMR core
        try
        {
            result = mrcpCore.playLocalContent(udn, path, metadata, position);
            logger.info("playLocalContent", "MrcpPlayLocalContent success!");
        }
        catch (ErrorException e)
        {
            // This failure is logged at debug level only, not stored as in the other wrappers,
            // before the same exception is rethrown.
            logger.debug("playLocalContent",
                         "MrcpPlayLocalContent failed! error code: " + e.getErrorCode());
            throw e;
        }

        return result;
    }

    /**
     * Requests the playback of the package of a local content
     *
     * @param udn The udn of recipient DMR
     * @param path The path of the local content
     * @param metadata The metadata of the local content
     * @param fileInfo The information of file to play
     * @param position A position to start
     *
     * @return Result of 'set transport' operation
     * @throws ErrorException
     */
    public static Bundle playLocalContentEx(String udn, String path, Metadata metadata,
                                            ContentItem fileInfo, long position) throws ErrorException
    {
        Bundle result;

        // fileInfo is checked before any request is built. When the check fails, the core is never
        // called and the caller gets AS_MRCP_INVALID_PARAM instead of a core error.
        if (Packet.isValid(fileInfo))
        {
            // The single file is wrapped as a MediaItem and becomes the only entry in the
            // containers list of a new BrowseResult. That result is passed to the core as package
            // information.
            MediaItem mediaItem = new MediaItem(fileInfo);
            BrowseResult packageInfo = new BrowseResult();
            packageInfo.getContainers().add(mediaItem);

            try
            {
                result = mrcpCore.playLocalContentEx(udn, path, metadata, position, packageInfo);
                logger.info("playLocalContentEx", "MrcpPlayLocalContentEx success!");
            }
            catch (ErrorException e)
            {
                logger.errorAndStore("playLocalContentEx", "MrcpPlayLocalContentEx failed! " +
                        e.getErrorCode());
                throw e;
            }
        }
        else
        {
            // This is thrown directly rather than through the logging catch above, so this case is
            // not stored in the log.
            throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM, "playLocalContentEx",
                                     "MrcpPlayLocalContentEx failed! AS_MRCP_INVALID_PARAM");
        }

        return result;
    }

    /**
     * This function will deliver request to the recipient DMR to play a relayed content.
     *
     * @param udn The udn of recipient DMR
     * @param path The path of relayed content to play
     * @param metadata The metadata of the relayed content
     * @param position A position to start
     * @param dataSet The relay information sent to recipient DMR
     * @param resInfo The information of relayed content to play
     *
     * @return value
     * @throws ErrorException
     */
    public static int playRelayContent(String udn, String path, Metadata metadata, long position,
                                       Bundle dataSet, ResourceInfo resInfo) throws ErrorException
    {
        logger.log("playRelayContent", "DMR " + udn);
        // The core takes resInfo before dataSet, the reverse of this method's parameter order.
        return mrcpCore.playRelayContentEx(udn, path, metadata, position, resInfo, dataSet);
    }

    /**
     * This function will deliver request to the recipient DMR to play a web content.
     *
     * @param udn The udn of recipient DMR
     * @param path The path of relayed content to play
     * @param metadata The metadata of the relayed content
     * @param position A position to start
     * @param resInfo The information of relayed content to play
     *
     * @return value
     * @throws ErrorException
     */
    public static int playWebContent(String udn, String path, Metadata metadata, long position,
                                     ResourceInfo resInfo) throws ErrorException
    {
        logger.log("playWebContent", "DMR " + udn);
        // This works like playRelayContent but without relay data. The core's return code is
        // passed back unchanged.
        return mrcpCore.playWebContentEx(udn, path, metadata, position, resInfo);
    }

    /**
     * Unregisters the recipient IEvent Listener
     */
    public static void removeEventListener(ActionErrorListener listener)
    {
        // This undoes addPlaybackListener. Both use the core's device-state listener list,
        // whatever the method name suggests.
        mrcpCore.removeDeviceStateListener(listener);
    }

    /**
     * Unregisters the recipient IEvent Listener
     *
     */
    public static void removeStateListener(ActionFailureListener listener)
    {
        // This undoes addRendererListener. Both use the core's event listener list.
        mrcpCore.removeEventListener(listener);
    }

    /**
     * Unregisters the recipient IEvent Listener
     */
    public static void removeNotificationListener(LastChangeListener listener)
    {
        // This undoes addStateListener. Both use the core's device-list listener list.
        mrcpCore.removeDeviceListListener(listener);
    }

    /**
     * Unregisters a recipient Screen Sharing event listener.
     *
     * @param eventListener Screen Sharing Event listener
     */
    public static void removeScreensharingEventListener(ScreensharingEventListener eventListener)
    {
        try
        {
            // An ErrorException here is logged and dropped, so the caller cannot tell whether the
            // listener was removed.
            screenSharingCore.removeEventListener(eventListener);
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("removeScreensharingActionListener",
                                 "Error code: " + e.getErrorCode());
        }
    }

    /**
     * Requests resume the playback of media contents
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'resumePlay' operation
     * @throws ErrorException
     */
    public static int resume(String udn) throws ErrorException
    {
        logger.info("resume", "enter");
        return mrcpCore.resume(udn);
    }

    /**
     * Requests changing the position during playback operation to the DMR
     *
     * @param udn The udn of recipient DMR
     * @param seekMode The unit of seek position in contents
     * @param position The position where user wants to move
     *
     * @return Result of 'seek' operation
     * @throws ErrorException
     */
    public static int seek(String udn, String seekMode, long position) throws ErrorException
    {
        logger.info("seek", "enter");
        return mrcpCore.seek(udn, seekMode, position);
    }

    /**
     * Requests muting the volume of the DMR
     *
     * @param udn The udn of recipient DMR
     * @param isMute muting mode (on/off)
     *
     * @return Result of 'setMute' operation
     * @throws ErrorException
     */
    public static int setMute(String udn, boolean isMute) throws ErrorException
    {
        logger.info("setMute", "enter");
        return mrcpCore.setMute(udn, isMute);
    }

    /**
     * Queues the next local content to DMR
     *
     * @param udn The udn of recipient DMR
     * @param path The path of the local content
     * @param metadata The metadata of the local content
     * @param fileInfo The information of file
     *
     * @return Result of 'set next transport' operation
     * @throws ErrorException
     */
    public static int setNextLocalTransportUri(String udn, String path, Metadata metadata, Bundle fileInfo)
        throws ErrorException
    {
        int result;

        try
        {
            // On failure the code is stored in the log and the original exception is rethrown.
            result = mrcpCore.setNextTransportUri(udn, path, metadata, fileInfo);
            logger.info("setNextLocalTranportUri", "setNextLocalTranportUri success!");
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("setNextLocalTranportUri", "setNextLocalTranportUri failed! " +
                    e.getErrorCode());
            throw e;
        }

        return result;
    }

    /**
     * Requests changing the volume of the DMR
     *
     * @param udn The udn of recipient DMR
     * @param volume The target volume value to apply
     *
     * @return Result of 'setVolume' operation
     * @throws ErrorException
     */
    public static int setVolume(String udn, int volume) throws ErrorException
    {
        logger.info("setVolume", "enter");
        return mrcpCore.setVolume(udn, volume);
    }


    /**
     * Start screen sharing between DMR and local screen sharing core.
     *
     * @param udn The udn of the screen sharing device
     * @param wlanMacAddress The Wi-Fi MAC address of this mobile
     * @param p2pDeviceAddress The Wi-Fi Direct device address of this mobile
     * @param bluetoothMacAddress The Bluetooth MAC address of this mobile
     * @param wfdSourcePort The Wi-Fi Display source port of this mobile
     *
     * @return value
     * @throws ErrorException
     */
    public static int connectScreenSharingM2Tv(String udn, String wlanMacAddress, String p2pDeviceAddress,
                                               String bluetoothMacAddress, int wfdSourcePort) throws ErrorException
    {
        logger.info("sscpXConnectScreenSharingM2TV", "enter");
        // wfdSourcePort is passed straight to the core without a range check.
        return screenSharingCore.connectScreenSharingM2Tv(udn, wlanMacAddress, p2pDeviceAddress, bluetoothMacAddress,
                                                   wfdSourcePort);
    }

    /**
     * Start screen sharing between DMR and local screen sharing core.
     *
     * @param udn The udn of the screen sharing device
     * @param wlanMacAddress The Wi-Fi MAC address of this mobile
     * @param p2pDeviceAddress The Wi-Fi Direct device address of this mobile
     * @param bluetoothMacAddress The Bluetooth MAC address of this mobile
     *
     * @return value
     * @throws ErrorException
     */
    public static int connectScreenSharingTv2M(String udn, String wlanMacAddress, String p2pDeviceAddress,
                                               String bluetoothMacAddress) throws ErrorException
    {
        logger.info("sscpXConnectScreenSharingTV2M", "enter");
        return screenSharingCore
            .connectScreenSharingTv2M(udn, wlanMacAddress, p2pDeviceAddress, bluetoothMacAddress);
    }

    /**
     * Initializes the DMP module
     *
     * @throws ErrorException
     */
    public static void startMrcp(String caption) throws ErrorException
    {
        // The core reports failure with a return code rather than an exception. Any code other
        // than AS_SUCCESS is turned into an ErrorException carrying that code, so callers only
        // need the catch path.
        ErrorCode errCode = mrcpCore.start(caption);
        logger.info("startMrcp", "errCode : " + errCode);

        if (errCode != ErrorCode.AS_SUCCESS)
        {
            throw new ErrorException(errCode, "startMrcp", "failed to start MRCP");
        }
    }

    /**
     * Start Screen Sharing core.
     *
     * @return Result code, -1 on error
     */
    public static int startScreensharingCP()
    {
        // Unlike startMrcp, nothing is thrown here. -1 is returned to the caller, who must check
        // for it.
        int result = screenSharingCore.start();

        logger.errorAndStore("startScreensharingCP",
                             (result == -1) ? "Error occured: AS_SL_INVALID_PARAM" : "success");

        return result;
    }

    /**
     * Requests stopping the playback of media contents
     *
     * @param udn the udn of recipient DMR
     *
     * @return Result of 'stop play' operation
     * @throws ErrorException
     */
    public static int stop(String udn) throws ErrorException
    {
        logger.info("stop", "enter");
        return mrcpCore.stopPlayback(udn);
    }

    /**
     * Shuts down the DMP module
     *
     * @throws ErrorException
     */
    public static void stopMrcp() throws ErrorException
    {
        logger.info("stopMrcp", "enter");
        mrcpCore.shutdown();
    }

    /**
     * Stop screen sharing between DMR and local screen sharing core.
     */
    public static void stopScreensharingCP()
    {
        logger.info("stopScreensharingCP", "enter");
        screenSharingCore.stop();
    }

    /**
     * Sends the request to subscribe recipient DMR
     *
     * @param udn the udn of device which will be processed
     *
     * @return Result of 'Subscribe DMR' operation
     */
    public static ErrorCode subscribeDmr(String udn)
    {
        ErrorCode errorCode;

        // The error code is returned rather than thrown, so the caller must check the code to
        // detect a failed subscription.
        errorCode = mrcpCore.subscribe(udn);
        logger.logWithDetail("subscribeDMR", "SubsribeDMR : " + errorCode, " , UDN : " + udn);

        return errorCode;
    }

    /**
     * Registers specific event listener to DMR
     *
     * @param requestId the request whose response the listener gets
     * @param eventListener actual listener function
     */
    public static void addEventListener(int requestId, AvsResponseListener eventListener)
    {
        mrcpCore.registerResponseCallback(requestId, eventListener);
    }

    /**
     * Registers playback state listener to DMR
     *
     * @param eventListener actual listener function
     */
    public static void addPlaybackListener(ActionErrorListener eventListener)
    {
        // This is undone by removeEventListener, which targets the same device-state list.
        mrcpCore.addDeviceStateListener(eventListener);
    }

    /**
     * Registers Renderer state listener to DMR
     *
     */
    public static void addRendererListener(ActionFailureListener eventListener)
    {
        // This is undone by removeStateListener.
        mrcpCore.addEventListener(eventListener);
    }

    /**
     * Registers the recipient IEvent Listener
     */
    public static void addStateListener(LastChangeListener eventListener)
    {
        // This is undone by removeNotificationListener.
        mrcpCore.addDeviceListListener(eventListener);
    }

    /**
     * Registers event listener to DMR
     *
     * @param requestId the request whose response the listener gets
     * @param eventListener actual listener function
     */
    public static void addNotificationListener(int requestId, RcsResponseListener eventListener)
    {
        mrcpCore.registerEventCallback(requestId, eventListener);
    }

    /**
     * Sets the screen sharing action listener.
     */
    public static void addScreensharingActionListener(int requestId, ScreensharingActionListener actionListener)
    {
        try
        {
            // Registration errors are logged and swallowed. The caller gets no signal that the
            // listener was not added.
            screenSharingCore.addActionListener(requestId, actionListener);
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("addScreensharingActionListener",
                                 "Error code: " + e.getErrorCode());
        }
    }

    /**
     * Set a screen sharing event receiver.
     *
     * @param eventListener Screen Sharing Event listener
     */
    public static void addScreensharingEventListener(ScreensharingEventListener eventListener)
    {
        try
        {
            screenSharingCore.addEventListener(eventListener);
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("addScreensharingActionListener",
                                 "Error code: " + e.getErrorCode());
        }
    }

    /**
     * Requests the info for playing media to DMR
     *
     * @see {@link #getPlayPositionInfo(String)} {@link #getTransportInfo(String)}
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getMediaInfo' operation
     * @throws ErrorException
     */
    public static int getMediaInfo(String udn) throws ErrorException
    {
        logger.info("getMediaInfo", "enter");

        try
        {
            // The value is returned from inside the try. Only the failure path adds logging, then
            // rethrows the original exception.
            return mrcpCore.getMediaInfo(udn);
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("getMediaInfo", "getMediaInfo failed = " + e.getErrorCode());
            throw e;
        }
    }

    /**
     * Requests the current mute state to the DMR
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getMute' operation
     * @throws ErrorException
     */
    public static int getMute(String udn) throws ErrorException
    {
        logger.info("getMute", "enter");
        return mrcpCore.getMute(udn);
    }

    /**
     * Requests the current media position information to the DMR
     *
     * @see {@link #getMediaInfo(String)} {@link #getTransportInfo(String)}
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getPlayPositionInfo' operation
     * @throws ErrorException
     */
    public static int getPlayPositionInfo(String udn) throws ErrorException
    {
        // -1 from the core marks failure. Here it is only logged and returned unchanged, not
        // turned into an exception.
        int result = mrcpCore.getPlayPosition(udn);
        logger.info("getPlayPositionInfo",
                    ((result == -1) ? "GetPlayPositionInfo failed" : "GetPlayPositionInfo success"));

        return result;
    }

    /**
     * Requests the current play status to the DMR
     *
     * @see {@link #getMediaInfo(String)} {@link #getTransportInfo(String)}
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getPlayState' operation
     */
    public static PlayerState getPlayState(String udn)
    {
        logger.info("getPlayState", "enter");
        return mrcpCore.getPlayerState(udn);
    }

    /**
     * Requests the current state variables to the DMR
     *
     * @see {@link #getMediaInfo(String)}, {@link #getPlayPositionInfo(String)}
     *
     * @param udn the udn of recipient DMR
     *
     * @return Result of 'getTransportInfo' operation
     */
    public static int getTransportInfo(String udn) throws ErrorException
    {
        // As with getPlayPositionInfo, -1 means failure and is returned to the caller rather than
        // thrown.
        int result = mrcpCore.getTransportInfo(udn);
        logger.errorAndStore("getTransportInfo",
                             (result == -1) ? "getTransportInfo fail" : "getTransportInfo success");

        return result;
    }

    /**
     * Requests the current main volume to DMR
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getVolume' operation
     * @throws ErrorException
     */
    public static int getVolume(String udn) throws ErrorException
    {
        logger.info("getVolume", "enter");
        return mrcpCore.getVolume(udn);
    }

    /**
     * Requests the zoom port of the DMR
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getZoomPort' operation
     * @throws ErrorException
     */
    public static int getZoomPort(String udn) throws ErrorException
    {
        logger.info("getZoomPort", "enter");
        return mrcpCore.getZoomPort(udn);
    }

    /**
     * Requests the current caption file path to the DMR
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getCaptionFilePathFromURI' operation
     */
    public static String getCaptionFilePathFromUri(String udn)
    {
        logger.info("mrcpGetCaptionFilePathFromURI", "enter");
        return mrcpCore.getCaptionFilePath(udn);
    }

    /**
     * Requests service description of corresponding device
     *
     * @param udn The udn of recipient DMR
     * @param serviceId The id of the service
     *
     * @return Result of 'getServiceDescription' operation
     */
    public static ServiceMaps getServiceDescription(String udn, String serviceId)
    {
        ServiceMaps map;

        map = mrcpCore.getServiceDescription(udn, serviceId);
        // A null map and an empty action list are both logged as failure, but the map is returned
        // either way. Callers must check for null themselves.
        if (map == null || map.getActions().isEmpty())
        {
            logger.errorAndStore("mrcpGetServiceDescription", "mrcpGetServiceDescription failed!");
        }
        else
        {
            logger.info("mrcpGetServiceDescription", "mrcpGetServiceDescription succeeded!");
        }

        return map;
    }

    /**
     * Prefetch resource of local content
     *
     * @param udn The udn of recipient DMR
     * @param path The path of the local content
     * @param resInfo Additional resource information
     * @param metadata The metadata of the local content
     *
     * @return Result of 'prefetchLocalUri' operation
     * @throws ErrorException
     */
    public static int prefetchLocalUri(String udn, String path, Metadata metadata, Bundle resInfo)
        throws ErrorException
    {
        logger.info("mrcpLocalXPrefetchURI", "enter");
        return mrcpCore.prefetchLocalContent(udn, path, metadata, resInfo);
    }

    /**
     * Requests the DMR to skip its dynamic buffer
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'skipDynamicBuffer' operation
     * @throws ErrorException
     */
    public static int skipDynamicBuffer(String udn) throws ErrorException
    {
        logger.info("mrcpSkipDynamicBuffer", "enter");
        return mrcpCore.skipDynamicBuffer(udn);
    }

    /**
     * Configure caption state, path, style to the DMR
     *
     * @param udn The udn of recipient DMR
     * @param larguage The caption language
     * @param path The caption file path
     * @param extType Type of external caption file
     * @param intType Type of internal caption file
     * @param option Type of option
     * @param charEncoding Encoding of caption string
     * @param state 'on' or 'off'
     *
     * @return Result of 'controlCaption' operation
     * @throws ErrorException
     */
    public static int controlCaption(String udn, String larguage, String path, String extType,
                                     String intType, String option, String charEncoding, String state)
        throws ErrorException
    {
        logger.info("mrcpXControlCaption", "enter");

        try
        {
            // All eight strings, including state, are passed as given with no validation here.
            // Failures are logged and the original exception is rethrown.
            return mrcpCore.controlCaption(udn, larguage, path, extType, intType, option,
                                           charEncoding, state);
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("mrcpXControlCaption",
                         "mrcpXControlCaption fail, result = " + e.getErrorCode());
            throw e;
        }
    }

    /**
     * Requests aspect ratio state to the DMR
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getAspectRatio' operation
     * @throws ErrorException
     */
    public static int getAspectRatio(String udn) throws ErrorException
    {
        int result;

        try
        {
            // The failure message does not include the error code. The original exception, which
            // carries it, is rethrown.
            result = mrcpCore.getAspectRatio(udn);
            logger.info("mrcpXGetAspectRatio", "success");
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("mrcpXGetAspectRatio", "Failed to get aspect ratio");
            throw e;
        }

        return result;
    }

    /**
     * Requests current caption state to the DMR
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'mrcpXGetCaptionState' operation
     * @throws ErrorException
     */
    public static int getCaptionState(String udn) throws ErrorException
    {
        logger.info("mrcpXGetCaptionState", "enter");
        return mrcpCore.getCaptionState(udn);
    }

    /**
     * Requests the reason of the last stop to the DMR
     *
     * @param udn The udn of recipient DMR
     *
     * @return Result of 'getStoppedReason' operation
     * @throws ErrorException
     */
    public static int getStoppedReason(String udn) throws ErrorException
    {
        logger.info("mrcpXGetStoppedReason", "enter");
        return mrcpCore.getStoppedReason(udn);
    }

    /**
     * This function is to support the moving 360 view function. It moves the DMR 360 view
     * to the direction of ('verticalAngle', 'horizontalAngle')
     *
     * @param udn The udn of recipient DMR
     * @param verticalAngle The destination vertical angle to be transformed
     * @param horizontalAngle The destination horizontal angle to be transformed
     *
     * @return Result of operation
     * @throws ErrorException
     */
    public static int move360View(String udn, float verticalAngle, float horizontalAngle)
        throws ErrorException
    {
        int result;

        try
        {
            // The angles are passed as given. No range check or wrap-around is applied here.
            result = mrcpCore.moveView360(udn, verticalAngle, horizontalAngle);
            logger.info("mrcpXMove360View", "success");
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("mrcpXMove360View", "mrcpXMove360View failed = " + e.getErrorCode());
            throw e;
        }

        return result;
    }

    /**
     * This function is to support the setting the 360 view position function. It moves
     * the DMR 360 view to the original position.
     *
     * @param udn The udn of recipient DMR
     *
     * @return value
     * @throws ErrorException
     */
    public static int origin360View(String udn) throws ErrorException
    {
        int result;

        try
        {
            result = mrcpCore.originView360(udn);
            logger.info("mrcpXOrigin360View", "success");
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("mrcpXOrigin360View", "mrcpXMove360View failed = " + e.getErrorCode());
            throw e;
        }

        return result;
    }

    /**
     * This function is to support the requesting mobile to TV function.
     * It will deliver the request with the given uri to the TV.
     *
     * @param udn The udn of recipient DMR
     * @param uri The uri of relayed content to play
     * @param directMode Device mode for UI displaying
     *
     * @return Result of operation
     * @throws ErrorException
     */
    public static int requestMobileToTv(String udn, String uri, int directMode) throws ErrorException
    {
        logger.info("mrcpXRequestMobiletoTV", "enter");
        // directMode is passed straight through to the core.
        return mrcpCore.requestMobileToTv(udn, uri, directMode);
    }

    /**
     * This function is to support a aspect ratio change function.
     *
     * @param udn The udn of recipient DMR
     * @param ratioTag The aspect ratio to set
     *
     * @return Result of operation
     * @throws ErrorException
     */
    public static int setAspectRatio(String udn, String ratioTag) throws ErrorException
    {
        int result;

        try
        {
            // ratioTag is passed as given. It is not checked against any list of ratios here.
            result = mrcpCore.setAspectRatio(udn, ratioTag);
            logger.info("mrcpXSetAspectRatio", "success");
        }
        catch (ErrorException e)
        {
            logger.errorAndStore("mrcpXSetAspectRatio", "mrcpXSetAspectRatio failed");
            throw e;
        }

        return result;
    }
}
