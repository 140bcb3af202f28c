package listener;

import android.os.Bundle;

/** Gets the named system events (EVENT_WIFI_ENABLED, EVENT_SCREEN_OFF, ...) of the SystemEventMonitor. */
public interface SystemEventListener {
    void onEvent(String event, Bundle extras);
}
