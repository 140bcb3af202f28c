/*
 * Turns the name the user set in system settings into a display name and hands it to a subclass. A
 * broadcast with the settings name-change action reaches onReceive, which calls refreshDeviceName.
 * That method reads the name, cleans it with sanitizeDeviceName and, when useDlnaPrefix is set,
 * wraps it with formatDlnaName before calling the abstract onDeviceNameChanged. createFilter gives
 * the matching filter, which the caller uses to register the receiver.
 */
package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import app.support.DeviceUtils;
import app.support.Logger;

public abstract class DeviceNameReceiver extends BroadcastReceiver {

    public final static Logger log = Logger.create2("DeviceNameChangedReceiver", "ServiceCommon");
    /**
     * Set once at construction; decides whether refreshDeviceName passes on the wrapped name or
     * the plain one.
     */
    public final boolean useDlnaPrefix;

    public DeviceNameReceiver(boolean useDlnaPrefix) {

        this.useDlnaPrefix = useDlnaPrefix;
    }

    public abstract void onDeviceNameChanged(String name);

    public String formatDlnaName(String deviceName) {
        // Wrapping happens after truncation, so the result can be longer than 54 characters.
        return "DLNADOC/1.51 SEC_HHP_" + deviceName + "/1.0";
    }

    /**
     * Builds the device name from the name defined by the user in the settings:
     * slashes are removed, line separators become spaces, the device category is
     * put in front and the result is limited to 54 characters.
     * Without a user-defined name the device model is used.
     * @return sanitized name
     */
    public final String sanitizeDeviceName(String name) {
        // A missing name returns the model unchanged, with no category and no length limit.
        if (name == null) {
            final String model = Build.MODEL;
            log.info("checkDeviceName", "Device name is '" + model + "'");
            return model;
        }

        String formatname = name.replaceAll("/", "");
        // replaceAll takes a regular expression, so the separator is used as a pattern.
        formatname = formatname.replaceAll(System.getProperty("line.separator"), " ");
        final String category = DeviceUtils.getFloatingCategory();
        // Example: category "C" and name "a/b" give "C ab".
        formatname = category + " " + formatname;

        if (formatname.length() >= 55) {
            formatname = formatname.substring(0, 54);
        }

        log.info("checkDeviceName", "Device name is '" + formatname + "'");

        return formatname;
    }

    public IntentFilter createFilter() {
        return new IntentFilter("com.android.settings.DEVICE_NAME_CHANGED");
    }

    public void refreshDeviceName(Context context) {
        String deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
        if (deviceName == null) {
            // Falls back to the global settings table when the system table has no entry.
            deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        }

        deviceName = sanitizeDeviceName(deviceName);

        onDeviceNameChanged(useDlnaPrefix ? formatDlnaName(deviceName) : deviceName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                log.debug("onReceive", action);
                if ("com.android.settings.DEVICE_NAME_CHANGED".equals(action)) {
                    this.refreshDeviceName(context);
                }
            }
        }
    }
}
