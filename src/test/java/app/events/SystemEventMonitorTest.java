/*
 * Robolectric tests that send system broadcasts through the application context and check what a
 * SystemEventMonitor makes of them. The first test enables the WIFI and SCREEN sources and has a
 * listener queue each event name with its bound-interface extra. The second enables only P2P and
 * asks the monitor whether an interface is available. Each test starts the monitor before
 * broadcasting, idles the main looper so the receivers run, and stops the monitor at the end.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import listener.SystemEventListener;

@RunWith(RobolectricTestRunner.class)
public class SystemEventMonitorTest {
    @Test
    public void screenAndWifiBroadcastsReachTheListenersAsNamedEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SystemEventMonitor monitor = new SystemEventMonitor(context,
                EnumSet.of(SystemEventMonitor.EventSource.WIFI, SystemEventMonitor.EventSource.SCREEN));
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Joins the event name and the "BUNDLE_STRING_BOUND_INTERFACE" extra with a space, so an
        // event without that extra shows as "null".
        SystemEventListener listener = (event, extras) ->
                events.add(event + " " + extras.getString("BUNDLE_STRING_BOUND_INTERFACE"));
        monitor.addListeners(List.of(listener));
        monitor.start();

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // The broadcasts wait on the main looper until it is idled; without this step both polls
        // would time out after five seconds.
        shadowOf(Looper.getMainLooper()).idle();

        // Events arrive in broadcast order. Screen-off carries no interface, and the Wi-Fi event
        // reports wlan0.
        assertEquals("com.sec.android.allshare.event.EVENT_SCREEN_OFF null", events.poll(5, TimeUnit.SECONDS));
        assertEquals("com.sec.android.allshare.event.EVENT_WIFI_DISABLED wlan0", events.poll(5, TimeUnit.SECONDS));
        monitor.stop();
    }

    @Test
    public void aConnectedP2pGroupMakesTheP2pInterfaceAvailable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SystemEventMonitor monitor = new SystemEventMonitor(context, EnumSet.of(SystemEventMonitor.EventSource.P2P));
        monitor.start();

        context.sendBroadcast(new Intent("android.net.wifi.p2p.CONNECTION_STATE_CHANGE").putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0,
                        true, NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();

        // The CONNECTED NetworkInfo of type TYPE_WIFI_P2P is expected to mark p2p-wlan0-0
        // available.
        assertTrue(monitor.isNetworkAvailable("p2p-wlan0-0"));
        monitor.stop();
    }
}
