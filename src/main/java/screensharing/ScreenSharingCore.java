/*
 * Sends the connect actions to a screen-sharing device and routes each outcome back by request ID.
 * start registers a handle with GenericCPManager, and send requires it. send looks up the device,
 * sends the action, and records the session ID with the action name in pendingActions. onResult
 * takes that entry back out. A fault fans out to every event listener. A success becomes an
 * AvsResponse, which goes to the action listener already waiting or is parked until
 * addActionListener claims it. The three maps are touched only under this object's lock, and
 * listener calls run on the delivery thread.
 */
package screensharing;

import com.samsung.android.upnp.common.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.model.AvsResponse;
import app.support.CommonUtils;
import app.support.CpArgument;
import app.support.Logger;
import app.upnp.device.DeviceAbility;
import app.upnp.device.GenericCPManager;
import app.upnp.device.GenericCpInfo;
import app.upnp2.CpDeviceDescriptionInfo;
import sharinglisteners.ScreensharingActionListener;
import sharinglisteners.ScreensharingEventListener;
import upnp.mediashare.UPnPManager;
import upnp.transport.OutgoingTcpSession;

/**
 * The screen-sharing control point. It sends the connect actions to a found screen-sharing device
 * (urn:samsung.com:device:ScreenSharing:1) through GenericCPManager and ControlApi, and answers
 * each request by its ID (the action's session ID): the device's reply goes to the action listener
 * added for that ID, a fault to the event listeners. Replies are handed on from one thread of their
 * own; one that comes before its listener waits for it.
 */
public class ScreenSharingCore implements DeviceAbility {
    public static final Logger LOG = Logger.create("ScreenSharingCore", "UPNP");
    public static final String SERVICE_TYPE = "urn:samsung.com:service:ScreenSharingService";

    /**
     * Request ID to action name, filled by send and emptied by onResult; a result whose ID is not
     * here is dropped.
     */
    public final Map<Integer, String> pendingActions = new HashMap<>();
    /**
     * Listeners added before their reply came; each entry is removed when its reply is delivered
     * or its request fails.
     */
    public final Map<Integer, ScreensharingActionListener> actionListeners = new HashMap<>();
    /**
     * Successful replies that came before a listener for their ID; kept until addActionListener
     * claims them or stop clears them.
     */
    public final Map<Integer, AvsResponse> unclaimedResponses = new HashMap<>();
    /**
     * A copy-on-write list, because addEventListener and removeEventListener change it without the
     * lock while onResult iterates it under the lock.
     */
    public final List<ScreensharingEventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * One thread, so queued replies and failures reach listeners in the order they were handed
     * over, and listener code runs outside this object's lock.
     */
    public final ExecutorService delivery = Executors.newSingleThreadExecutor();
    /**
     * Null until start and again after stop; send refuses to run while it is null.
     */
    public GenericCpInfo handle;

    /** Returns 0; a second start keeps the first registration. */
    public synchronized int start() {
        // A second start keeps the first handle, so the same callbacks are not registered twice.
        if (handle == null) {
            handle = GenericCPManager.getInstance().registerHandle(new ArrayList(), this);
        }
        return 0;
    }

    /**
     * Clearing pendingActions means a result for a request sent before stop is dropped by
     * onResult. Tasks already queued on delivery still run.
     */
    public synchronized void stop() {
        if (handle != null) {
            GenericCPManager.getInstance().unregisterHandle(handle);
            handle = null;
        }
        pendingActions.clear();
        actionListeners.clear();
        unclaimedResponses.clear();
    }

    /**
     * Sends the three mobile addresses followed by WFDSourcePort. A port of 7236, for example,
     * goes as the string "7236".
     */
    public int connectScreenSharingM2Tv(String udn, String wlanMacAddress, String p2pDeviceAddress,
                                        String bluetoothMacAddress, int wfdSourcePort) throws ErrorException {
        List<CpArgument> args = mobileArguments(wlanMacAddress, p2pDeviceAddress, bluetoothMacAddress);
        args.add(new CpArgument("WFDSourcePort", String.valueOf(wfdSourcePort)));
        return send(udn, "X_ConnectScreenSharingM2TV", args);
    }

    public int connectScreenSharingTv2M(String udn, String wlanMacAddress, String p2pDeviceAddress,
                                        String bluetoothMacAddress) throws ErrorException {
        return send(udn, "X_ConnectScreenSharingTV2M", mobileArguments(wlanMacAddress, p2pDeviceAddress, bluetoothMacAddress));
    }

    /**
     * Builds the argument list in a fixed order: WLAN MAC, P2P device address, Bluetooth MAC. The
     * list is new and mutable, so connectScreenSharingM2Tv can append to it.
     */
    public static List<CpArgument> mobileArguments(String wlanMacAddress, String p2pDeviceAddress, String bluetoothMacAddress) {
        List<CpArgument> args = new ArrayList<>();
        args.add(new CpArgument("MobileWlanMacAddress", wlanMacAddress));
        args.add(new CpArgument("MobileP2PDeviceAddress", p2pDeviceAddress));
        args.add(new CpArgument("MobileBluetoothMacAddress", bluetoothMacAddress));
        return args;
    }

    /** The request ID is known here before any reply is looked up, both being under this lock. */
    public synchronized int send(String udn, String action, List<CpArgument> args) throws ErrorException {
        if (handle == null) {
            throw new ErrorException(ErrorCode.AS_SSCP_NOT_STARTED, action, "screen sharing CP not started");
        }
        // A null udn skips the lookup and fails with the same DEVICE_NOT_FOUND code as an unknown
        // one.
        CpDeviceDescriptionInfo device = udn == null ? null : UPnPManager.getDeviceInfo(udn);
        if (device == null) {
            throw new ErrorException(ErrorCode.AS_SSCP_DEVICE_NOT_FOUND, action, "no device " + udn);
        }
        OutgoingTcpSession session = GenericCPManager.getInstance().sendAction(handle, device, SERVICE_TYPE, action, args);
        // Without this entry onResult would treat the reply as unknown and drop it.
        pendingActions.put(session.getId(), action);
        LOG.info(action, "request " + session.getId() + " to " + udn);
        return session.getId();
    }

    @Override
    public synchronized void onResult(OutgoingTcpSession session, ErrorCode errorCode, List results, String detail) {
        int requestId = session.getId();
        // Removing the entry means a second result for the same session finds nothing and is
        // ignored.
        String action = pendingActions.remove(requestId);
        if (action == null) {
            return;
        }
        // Any code other than AS_SUCCESS counts as a failure. A listener already added for this ID
        // is discarded without a call, and only the event listeners hear of it.
        if (errorCode != ErrorCode.AS_SUCCESS) {
            LOG.errorAndStore("onResult", action + " failed: " + detail);
            actionListeners.remove(requestId);
            for (ScreensharingEventListener listener : eventListeners) {
                // Each event listener gets its own task on the delivery thread, with the request
                // ID, code and action captured from this call.
                delivery.execute(() -> listener.onScreenSharingFailed(requestId, errorCode, action));
            }
            return;
        }
        // Maps the reply arguments onto the response: TVBSSID to tbssid, TVWlanFreq to
        // description, TVListenFreq to statusText and TVWFDSourcePort to extra.
        AvsResponse response = new AvsResponse();
        response.setRequestId(requestId);
        response.setAction(action);
        response.setErrorCode(errorCode);
        response.setTbssid(CommonUtils.findArgValue(results, "TVBSSID"));
        response.setDescription(CommonUtils.findArgValue(results, "TVWlanFreq"));
        response.setStatusText(CommonUtils.findArgValue(results, "TVListenFreq"));
        response.setExtra(CommonUtils.findArgValue(results, "TVWFDSourcePort"));
        // Removing the listener delivers each reply to at most one listener, once.
        ScreensharingActionListener listener = actionListeners.remove(requestId);
        if (listener == null) {
            // Parked under its ID until addActionListener is called with the same ID.
            unclaimedResponses.put(requestId, response);
        } else {
            deliver(listener, response);
        }
    }

    /**
     * Only queues the call, so callers holding the lock (onResult, addActionListener) return at
     * once and the listener runs on the delivery thread.
     */
    public void deliver(ScreensharingActionListener listener, AvsResponse response) {
        delivery.execute(() -> listener.onScreenSharingResponse(response.getRequestId(), response.getAction(),
                response.getErrorCode(), response));
    }

    /** Devices are looked up in UPnPManager's lists when a request is sent. */
    @Override
    public void onDeviceChanged(CpDeviceDescriptionInfo device, ActionError event) {
    }

    /**
     * Either claims a reply that arrived first and queues it at once, or waits for one. A second
     * listener for the same ID replaces the first. A listener for a request that failed is never
     * called.
     */
    public synchronized void addActionListener(int requestId, ScreensharingActionListener listener) throws ErrorException {
        if (listener == null) {
            throw new ErrorException(ErrorCode.AS_SSCP_INVALID_INPUT, "addActionListener", "null listener");
        }
        AvsResponse response = unclaimedResponses.remove(requestId);
        if (response == null) {
            actionListeners.put(requestId, listener);
        } else {
            deliver(listener, response);
        }
    }

    /**
     * A listener added twice is kept twice and hears each failure twice.
     */
    public void addEventListener(ScreensharingEventListener listener) throws ErrorException {
        if (listener == null) {
            throw new ErrorException(ErrorCode.AS_SSCP_INVALID_INPUT, "addEventListener", "null listener");
        }
        eventListeners.add(listener);
    }

    /**
     * Removes one matching entry; a listener that was never added leaves the list unchanged.
     */
    public void removeEventListener(ScreensharingEventListener listener) throws ErrorException {
        eventListeners.remove(listener);
    }
}
