/*
 * Sets up process-wide state when the app starts. In onCreate it turns on StrictMode VM checks
 * that log leaks, configures the shared Logger with the package version name, and installs
 * handleRxError as RxJava's global error handler. handleRxError first unwraps an
 * UndeliverableException to its cause, then drops I/O and interrupt errors. It hands
 * NullPointerException, IllegalArgumentException and IllegalStateException to the current thread's
 * uncaught-exception handler, and only logs anything else as a warning.
 */
package com.samsung.android.allshare.service.mediashare;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import io.reactivex.rxjava3.exceptions.UndeliverableException;

import java.io.IOException;
import java.net.SocketException;

import app.support.Logger;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public class MsApplication extends Application {
    public static final Logger log = Logger.create("MsApplication", "MEDIASHARE");

    // Global RxJava error handler: ignores network and interrupt errors, rethrows likely bugs.
    public static void handleRxError(Throwable e) {
        // RxJava wraps errors it could not deliver to a subscriber in UndeliverableException, so
        // the wrapper is peeled off and the checks below test the real cause; a wrapper without a
        // cause is tested as is.
        if (e instanceof UndeliverableException) {
            Throwable cause = e.getCause();
            if (cause != null) {
                e = cause;
            }
        }
        // I/O failures, SocketException included, return silently and leave no log entry.
        if (e instanceof IOException || e instanceof SocketException) {
            return;
        }
        if (e instanceof InterruptedException) {
            return;
        }
        if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
            // This sends the error down the same path as an exception thrown and not caught on
            // this thread, instead of swallowing it.
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            return;
        }
        if (e instanceof IllegalStateException) {
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            return;
        }

        log.warn("onCreate", "RxJava Error : Undeliverable exception received, not sure what to do" + e.getMessage());
    }

    /**
     * The version comes from this package's PackageInfo; if the lookup fails it returns "Unknown"
     * instead of throwing, so onCreate always has a string to pass to Logger.configure.
     */
    public String getVersionName() {
        String versionName;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "Unknown";
        }
        return versionName;
    }

    /**
     * penaltyLog only writes violations to the log, so leaked activities, closables or
     * registrations and exposed file URIs never stop the process.
     */
    public void enableStrictMode() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectFileUriExposure()
                .detectLeakedClosableObjects()
                .detectLeakedRegistrationObjects()
                .penaltyLog()
                .build());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("onCreate", "");
        enableStrictMode();
        Logger.configure(getVersionName());
        // The handler is installed last in onCreate, so RxJava errors raised during the steps
        // above do not go through it.
        RxJavaPlugins.setErrorHandler(MsApplication::handleRxError);
    }
}
