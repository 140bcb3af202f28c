/*
 * Runs the media-share background service by filling in the lifecycle callbacks of
 * ActionServiceBase. onCreate builds the DeviceSubscriber helper and the static DownloadManager.
 * initActionHandlers brings up the network layer, UPnP and the device manager, guarded by the
 * static initialized flag. onServiceReady starts the MRCP, MSCP and screen-sharing control points,
 * and onServiceStopping stops them again; onServiceFinalized terminates UPnP and finalizes the
 * download manager. As a SystemEventListener, screen on and off events arriving in onEvent refresh
 * the UPnP network with the new screen state.
 */
package com.samsung.android.allshare.service.mediashare;

import actions.DeviceSubscriber;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.samsung.android.upnp.common.ErrorException;

import app.network.MediaDeviceNameChangedReceiver;
import app.events.SystemEventMonitor;

import app.network.NetworkStatusListener;

import upnp.mediashare.MediaShareCoreApi;
import upnp.mediashare.UPnPManager;

import allshare.error.ErrorCode;

import upnp.transport.NetworkLayer;

import app.support.Logger;

import app.ipc.ActionServiceBase;

import listener.SystemEventListener;

import app.allshare.handler.AVPlayerAsyncActionHandler;
import app.allshare.handler.AVPlayerSyncActionHandler;
import app.allshare.handler.ImageViewerAsyncActionHandler;
import app.allshare.handler.ImageViewerSyncActionHandler;
import app.allshare.handler.UriPlayerActionHandler;
import app.allshare.handler.ViewControllerActionHandler;

import app.beltador.BeltaDorHandler;

import screensharing.ScreenSharingActionHandler;

import com.samsung.android.allshare.service.mediashare.handler.playercontrol.PlaylistPlayerAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.playercontrol.PlaylistPlayerSyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.playercontrol.SlideShowPlayerAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.upnpdevice.KiesAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.server.ProviderAsyncActionHandler;
import com.samsung.android.allshare.service.mediashare.handler.server.ReceiverAsyncActionHandler;
import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MSCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.ProfileID;

import com.samsung.android.allshare.service.mediashare.download.DownloadManager;
import com.samsung.android.allshare.service.mediashare.handler.download.DownloadSyncActionHandler;

import service.base.BaseAction;

import service.ServiceInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ServiceManager extends ActionServiceBase implements SystemEventListener {
    public static final Logger log = Logger.create("ServiceManager", "MEDIASHARE");

    /**
     * The flag is static, so it outlives a single service instance. It becomes true only when both
     * UPnP and the device manager report success or already-initialized, and onServiceFinalized
     * resets it.
     */
    public static boolean initialized = false;
    /**
     * This stays null until onCreate; getActionHandlers, getDiscoveryFilters and onServiceStopping
     * pass it on or use it, so they depend on onCreate having run.
     */
    public DeviceSubscriber helper = null;

    /** The download job's queue: made in onCreate, finalized in onServiceFinalized. */
    private static DownloadManager downloadManager = null;

    /**
     * The getter keeps its name as spelled. It returns null before onCreate and again after
     * onServiceFinalized.
     */
    public static DownloadManager getDownlaodManager() {
        return downloadManager;
    }

    @Override
    public String getServiceName() {
        return ServiceInfo.getVersion();
    }

    @Override
    public MediaDeviceNameChangedReceiver createStateReceiver() {
        return new MediaDeviceNameChangedReceiver();
    }

    /**
     * Each call builds a new array of new handler instances. Several receive the application
     * context and helper, and BeltaDorHandler gets the inherited systemEventMonitor.
     */
    @Override
    public BaseAction[] getActionHandlers() {
        return new BaseAction[]{
                new BeltaDorHandler(getApplicationContext(), this, systemEventMonitor),
                new AVPlayerAsyncActionHandler(getApplicationContext(), this, helper),
                new AVPlayerSyncActionHandler(this),
                new ImageViewerAsyncActionHandler(getApplicationContext(), this, helper),
                new ImageViewerSyncActionHandler(this),
                new UriPlayerActionHandler(getApplicationContext(), this, helper),
                new ViewControllerActionHandler(this),
                new ScreenSharingActionHandler(this),
                new PlaylistPlayerAsyncActionHandler(this),
                new PlaylistPlayerSyncActionHandler(this),
                new SlideShowPlayerAsyncActionHandler(getApplicationContext(), this),
                new KiesAsyncActionHandler(this),
                new ProviderAsyncActionHandler(this),
                new ReceiverAsyncActionHandler(this),
                new DownloadSyncActionHandler(this),
        };
    }

    @Override
    public List getDiscoveryFilters() {
        // The capacity of 3 matches the three entries added: this service, a network status
        // listener and the subscriber helper.
        List listeners = new ArrayList<>(3);
        listeners.add(this);
        listeners.add(new NetworkStatusListener(getApplicationContext()));
        listeners.add(helper);
        return listeners;
    }

    @Override
    public void initActionHandlers() {
        // Once init succeeds, later calls do nothing. After a failure the flag stays false, so the
        // next call repeats every step, including startNetworkLayer.
        if (!initialized) {
            NetworkLayer.startNetworkLayer();
            try {
                // A failure here is only logged; UPnP initialization still goes ahead.
                NetworkLayer.configureOnAllNetworkInterfaces(true);
            } catch (ErrorException e) {
                log.errorAndStore("initializeAllShareFrameworkCore", "Failed to configure network interfaces! errCode = " + e.getErrorCode());
            }

            ErrorCode status = UPnPManager.initializeUPnP("p2p-wlan0-0", 1, 8187, 3942, 1900, false);

            // AS_FC_ALREADY_INITIALIZED counts as success, so UPnP already being up in this
            // process still leads on to the device manager.
            if (status == ErrorCode.AS_SUCCESS || status == ErrorCode.AS_FC_ALREADY_INITIALIZED) {
                status = UPnPManager.initializeDeviceManager();
            }

            // If the first step failed, status still holds the UPnP result, otherwise the
            // device-manager result, so this one test covers both steps.
            if (status == ErrorCode.AS_SUCCESS || status == ErrorCode.AS_FC_ALREADY_INITIALIZED) {
                initialized = true;
            } else {
                log.errorAndStore("initializeAllShareFrameworkCore", "failed!");
            }
        }
    }

    @Override
    public void onServiceStateChanged(boolean status) {

    }

    @Override
    public void onServiceStarted() {
        // set screen status
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // If the power service is unavailable, the start-up network refresh is skipped entirely.
        if (powerManager != null) {
            boolean isScreenOn = powerManager.isInteractive();

            if (!isScreenOn) {
                log.debug("startServiceManager", "screen is off, turn off MCAST");
            } else {
                log.debug("startServiceManager", "screen is on, turn on MCAST");
            }

            // This is the same call setScreenStatus makes, so the service starts out matching the
            // current screen state without waiting for a screen event.
            UPnPManager.refreshNetwork(isScreenOn);
        }
    }

    @Override
    public void onServiceReady() {
        startMrcpServices();
    }

    public void startMrcpServices() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A missing connection info yields a null address, which the check below handles.
        String macAddr = (wifiInfo == null) ? null : wifiInfo.getMacAddress();

        // TextUtils.isEmpty covers both null and "", so startMrcp always receives a non-empty
        // address string.
        if (TextUtils.isEmpty(macAddr)) {
            macAddr = "00:00:00:00:00:00";
        }

        // An MRCP start failure is only logged; MSCP and screen sharing are still started after
        // it.
        try {
            MediaShareCoreApi.startMrcp(macAddr);
            log.info("startServiceManager", "start MRCP successfully!");
        } catch (ErrorException e) {
            log.errorAndStore("startServiceManager", "start mrcp failed");
        }
        // The older media-server control point, which the provider and receiver handlers use.
        MSCPWrapper.getInstance().startMscp(new ProfileID());
        // Start ScreenSharing Service
        if (MediaShareCoreApi.startScreensharingCP() != -1) {
            log.info("startServiceManager", "start ScreensharingCP successfully!");
        } else {
            log.errorAndStore("startServiceManager", "start ScreensharingCP failed!");
        }
    }

    @Override
    public void onServiceStopping() {
        // The helper is cleared before any control point is stopped.
        helper.clear();

        try {
            MediaShareCoreApi.stopMrcp();
            log.info("stopServiceManager", "stop mrcp successfully!");
        } catch (ErrorException e) {
            log.errorAndStore("stopServiceManager", "MRCP stop failed!!! Error code = " + e.getErrorCode());
        }

        // A fresh ProfileID is passed, just as in startMrcpServices.
        MSCPWrapper.getInstance().stopMscp(new ProfileID());
        MediaShareCoreApi.stopScreensharingCP();
    }

    @Override
    public void onServiceFinalized() {
        // initialized is cleared after UPnP is terminated, so a later initActionHandlers repeats
        // the full start-up.
        UPnPManager.terminateUPnP(1);
        initialized = false;
        // After fini the field is nulled, so getDownlaodManager returns null from here on until
        // the next onCreate.
        downloadManager.fini();
        downloadManager = null;
        log.info("terminateAllShareFrameworkCore", "exit");
    }


    public void setScreenStatus(boolean isScreenOn) {
        // The returned code is only logged; a failed refresh is not retried.
        ErrorCode ret = UPnPManager.refreshNetwork(isScreenOn);
        log.debug("setScreenStatus", "Handling screen " + isScreenOn + " : " + ret);
    }

    @Override
    public void onEvent(String event, Bundle bundle) {
        // A null event and any event other than the two screen events are ignored.
        if (event != null) {
            if (event.equals("com.sec.android.allshare.event.EVENT_SCREEN_ON")) {
                setScreenStatus(true);
            } else if (event.equals("com.sec.android.allshare.event.EVENT_SCREEN_OFF")) {
                setScreenStatus(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new DeviceSubscriber();
        // The manager is stored in a static field, so a later onCreate replaces whatever instance
        // was there.
        downloadManager = new DownloadManager(this);
        setSubscribeAction(ServiceManager.class.getPackage().getName());
        setStopDelay(3000);
    }

    @Override
    public EnumSet getActionTypes() {
        // The service subscribes to every EventSource value, not a chosen subset.
        return EnumSet.allOf(SystemEventMonitor.EventSource.class);
    }

    @Override
    public String getCaptionFilePath(String uri) {
        return MediaShareCoreApi.getCaptionFilePathFromUri(uri);
    }
}
