/*
 * Stand-in for the client SDK's ServiceProvider, which can't be had here: a client's connection to
 * the media share service, made by ServiceConnector.
 */
package com.samsung.android.allshare;

import android.content.Context;
import android.content.ServiceConnection;

public class ServiceProvider {
    final Context context;
    ServiceConnection connection;

    ServiceProvider(Context context) {
        this.context = context;
    }
}
