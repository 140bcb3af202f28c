/*
 * Stand-in for the client SDK's ServiceConnector, which can't be had here: binds a client to the
 * media share service (this app's ServiceManager, by its SUBSCRIBE_SERVICE action) and hands the
 * connection over as a ServiceProvider.
 */
package com.samsung.android.allshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ServiceConnector {
    public enum ServiceState {
        ENABLED, DISABLED
    }

    public interface IServiceConnectEventListener {
        void onCreated(ServiceProvider provider, ServiceState state);

        void onDeleted(ServiceProvider provider);
    }

    private ServiceConnector() {
    }

    /** The service type names which service is meant; this app serves the media one. */
    public static boolean createServiceProvider(Context context,
            final IServiceConnectEventListener listener, String serviceType) {
        final ServiceProvider provider = new ServiceProvider(context);
        provider.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                listener.onCreated(provider, ServiceState.ENABLED);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                listener.onDeleted(provider);
            }
        };
        Intent intent = new Intent("com.samsung.android.allshare.service.mediashare.SUBSCRIBE_SERVICE")
                .setPackage(context.getPackageName());
        return context.bindService(intent, provider.connection, Context.BIND_AUTO_CREATE);
    }

    public static void deleteServiceProvider(ServiceProvider provider) {
        if (provider != null && provider.connection != null) {
            provider.context.unbindService(provider.connection);
            provider.connection = null;
        }
    }
}
