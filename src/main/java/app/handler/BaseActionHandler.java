package app.handler;

import android.os.Bundle;

import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;

import service.action.SyncActionHandler;
import service.base.ActionContext;

/**
 * The device finder's side of the service: its nine action IDs, answered at once, each by one
 * method a subclass writes; every reply echoes the request's BUNDLE_STRING_NAME. Discovery events
 * go to the subscribers through sendEvent, while register() has the subclass listening.
 */
public abstract class BaseActionHandler extends SyncActionHandler {
    public static final String PREFIX = "com.sec.android.allshare.action.ACTION_DEVICE_FINDER_";

    public BaseActionHandler(ActionContext context) {
        super(context);
    }

    /** Rescans for the devices of one application ID, or all of them for null. */
    public abstract boolean refresh(String appId);

    /** Rescans for the devices of one type. */
    public abstract boolean refreshTarget(String deviceType);

    public abstract boolean registerSearchTarget(String appId, ArrayList deviceTypes);

    public abstract boolean unregisterSearchTarget(String appId, ArrayList deviceTypes);

    /** The device of the type whose ID contains deviceId; an empty Bundle if none. */
    public abstract Bundle getDeviceById(String deviceId, String deviceType);

    /** The device of the type at the IP address; an empty Bundle if none. */
    public abstract Bundle getDeviceByAddress(String ipAddress, String deviceType);

    public abstract ArrayList getDeviceList(String domain, String type, String ifaceAddress);

    public abstract void register();

    public abstract void unregister();

    public void sendEvent(String event, Bundle bundle) {
        actionContext.publishEvent(event, bundle);
    }

    @Override
    public void addActions() {
        for (String action : new String[]{"REFRESH", "REFRESH_TARGET", "GET_DEVICE_BY_ID_SYNC",
                "GET_DEVICES_BY_DOMAIN_SYNC", "GET_DEVICES_BY_TYPE_IFACE_SYNC", "GET_DEVICES_SYNC",
                "GET_DEVICE_BY_SOURCE_SYNC", "REGISTER_SEARCH_TARGET_SYNC", "UNREGISTER_SEARCH_TARGET_SYNC"}) {
            addActionName(PREFIX + action);
        }
    }

    @Override
    public void registerListeners() {
        register();
    }

    @Override
    public void unregisterListeners() {
        unregister();
    }

    @Override
    public CVMessage processRequest(CVMessage request) {
        Bundle in = request.getBundle();
        String type = in.getString("BUNDLE_ENUM_DEVICE_TYPE");
        Bundle out = new Bundle();
        out.putString("BUNDLE_STRING_NAME", in.getString("BUNDLE_STRING_NAME"));
        switch (request.getActionID().substring(PREFIX.length())) {
            case "REFRESH":
                out.putBoolean("BUNDLE_BOOLEAN_RESULT", refresh(in.getString("BUNDLE_STRING_ID")));
                break;
            case "REFRESH_TARGET":
                out.putBoolean("BUNDLE_BOOLEAN_RESULT", refreshTarget(type));
                break;
            case "GET_DEVICES_SYNC":
                // "0" is no domain, so no device is left out by domain.
                out.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE", getDeviceList("0", type, null));
                break;
            case "GET_DEVICES_BY_TYPE_IFACE_SYNC":
                out.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE",
                        getDeviceList("0", type, in.getString("BUNDLE_STRING_BOUND_INTERFACE")));
                break;
            case "GET_DEVICES_BY_DOMAIN_SYNC":
                out.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE",
                        getDeviceList(in.getString("BUNDLE_ENUM_DEVICE_DOMAIN"), type, null));
                break;
            case "GET_DEVICE_BY_ID_SYNC":
                out.putParcelable("BUNDLE_PARCELABLE_DEVICE", getDeviceById(in.getString("BUNDLE_STRING_ID"), type));
                break;
            case "GET_DEVICE_BY_SOURCE_SYNC":
                out.putParcelable("BUNDLE_PARCELABLE_DEVICE",
                        getDeviceByAddress(in.getString("BUNDLE_STRING_DEVICE_IP_ADDRESS"), type));
                break;
            case "REGISTER_SEARCH_TARGET_SYNC":
                out.putBoolean("BUNDLE_BOOLEAN_RESULT", registerSearchTarget(in.getString("BUNDLE_STRING_ID"),
                        in.getStringArrayList("BUNDLE_STRINGARRAYLIST_DEVICE_TYPE_LIST")));
                break;
            case "UNREGISTER_SEARCH_TARGET_SYNC":
                out.putBoolean("BUNDLE_BOOLEAN_RESULT", unregisterSearchTarget(in.getString("BUNDLE_STRING_ID"),
                        in.getStringArrayList("BUNDLE_STRINGARRAYLIST_DEVICE_TYPE_LIST")));
                break;
            default:
                break;
        }
        return createMessage(request.getActionID(), out);
    }
}
