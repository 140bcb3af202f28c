/*
 * An Android service that keeps the process in the foreground with a notification while downloads
 * run, and holds a partial wake lock and a Wi-Fi lock during that time. onCreate asks
 * ServiceConnector for a service provider, which arrives asynchronously, then takes both locks and
 * calls startForeground; onDestroy undoes these steps in reverse order. Clients bind to get a
 * DownloadServiceBinder, whose getService returns this instance, and START_STICKY asks the system
 * to recreate the service if it is killed.
 */
package com.samsung.android.allshare.service.mediashare.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.samsung.android.allshare.ServiceConnector;
import com.samsung.android.allshare.ServiceProvider;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.R;

public class DownloadService extends Service {

    public class DownloadServiceBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    private String mTag = this.getClass().getSimpleName();
    /**
     * Set after startForeground in onCreate and cleared in onDestroy, so the service starts the
     * foreground state only once per lifetime.
     */
    private boolean mbForeground = false;
    /**
     * Null until the onCreated callback delivers the provider; onDestroy passes on whatever is
     * held at that moment.
     */
    private ServiceProvider mServiceProvider = null;
    private final IBinder mBinder = new DownloadServiceBinder();
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;

    @Override
    public void onCreate() {
        DLog.i(mTag, "onCreate", null);
        super.onCreate();

        ServiceConnector.createServiceProvider(this, new ServiceConnector.IServiceConnectEventListener() {
            public void onCreated(ServiceProvider sprovider, ServiceConnector.ServiceState state) {
                DLog.i(mTag, "onCreate", "ServiceConnector.onCreated");
                mServiceProvider = sprovider;
            }

            // Only logs; the stored provider field is left as it is.
            public void onDeleted(ServiceProvider sprovider) {
                DLog.i(mTag, "onCreate", "ServiceConnector.onDeleted");
            }
        }, "com.samsung.android.allshare.media");

        // acquireLock catches its own exceptions, so a lock failure does not stop the foreground
        // start below.
        acquireLock();

        if (!mbForeground) {
            DLog.d(mTag, "onCreate", "startForeground Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

            // The activity manager's setProcessForeground is gone; startForeground needs a
            // notification on a channel. The notification id must not be 0.
            startForeground(109236, new Notification.Builder(this, createChannel(this))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.downloads)).build());
            mbForeground = true;
            DLog.i(mTag, "onCreate", "startForeground EXEC");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that the system restarts receives a null intent, so the action is
        // logged only when an intent is present.
        if (intent == null) {
            DLog.v(mTag, "onStartCommand", "null intent");
        } else {
            DLog.v(mTag, "onStartCommand", intent.getAction());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DLog.v(mTag, "onBind", intent.getAction());
        return mBinder;
    }

    @Override
    public void onDestroy() {
        DLog.i(mTag, "onDestroy", "EXEC");
        DLog.d(mTag, "onDestroy", "stopForeground Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        stopForeground(STOP_FOREGROUND_REMOVE);
        mbForeground = false;

        ServiceConnector.deleteServiceProvider(mServiceProvider);
        releaseLock();
        super.onDestroy();
    }

    /**
     * Each lock is created on the first call and reused afterwards, so repeated calls never make
     * new locks. If creating the wake lock throws, the exception is logged and the Wi-Fi lock is
     * not taken either.
     */
    public void acquireLock() {
        try {
            if (mPowerManager == null) {
                mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "ASF_DOWNLOAD_WAKE_LOCK");
            }

            acquireWakeLock();

            if (mWifiManager == null) {
                mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio active while the screen is off.
                mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "ASF_DOWNLOAD_WIFI_LOCK");
            }
            acquireWifiLock();
        } catch (Exception ex) {
            DLog.w(mTag, "startInboundForeground", "Exception " + ex);
        }
    }

    /**
     * Each release checks isHeld first, so calling this when nothing is held, or calling it twice,
     * does nothing.
     */
    public void releaseLock() {
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * Releasing a held lock before acquiring it keeps the hold count at one. Wake locks are
     * reference-counted by default, so without this each extra acquire would need its own release.
     */
    private void acquireWakeLock() {
        DLog.i(mTag, "acquireWakeLock", "EXEC");

        try {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld())
                    mWakeLock.release();
                mWakeLock.acquire();
            }
        } catch (Exception ex) {
            DLog.w(mTag, "acquireWakeLock", "Exception " + ex);
        }
    }

    private void releaseWakeLock() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                DLog.i(mTag, "releaseWakeLock", "EXEC");
                mWakeLock.release();
            }
        } catch (Exception ex) {
            DLog.w(mTag, "releaseWakeLock", "Exception " + ex);
        }
    }

    /**
     * Skips the acquire when the lock is already held, so calling this again does nothing.
     */
    private void acquireWifiLock() {
        try {
            if (mWifiLock != null && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
                DLog.i(mTag, "acquireWifiLock", "EXEC");
            }
        } catch (Exception ex) {
            DLog.w(mTag, "acquireWifiLock", "Exception " + ex);
        }
    }

    private void releaseWifiLock() {
        try {
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
                DLog.i(mTag, "releaseWifiLock", "EXEC");
            }
        } catch (Exception ex) {
            DLog.w(mTag, "releaseWifiLock", "Exception " + ex);
        }
    }

    /** The download notifications' channel, made if missing; returns its id. */
    static String createChannel(Context context) {
        // Creating a channel whose id already exists does not add a second channel, so this can
        // run on every service start; an existing channel keeps the importance it was first
        // created with.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "ASFDownload", context.getString(R.string.downloads), NotificationManager.IMPORTANCE_DEFAULT));
        return "ASFDownload";
    }
}
