/*
 * Holds discovery's device list; getDevices copies it while holding the list's lock, so callers
 * iterate a snapshot without needing the lock.
 */
package app.discovery;

import java.util.ArrayList;
import java.util.List;

public class SearchSession {
    public final List devices;
    public int generation;

    public SearchSession() {
        devices = new ArrayList<>();
        generation = 1;
    }

    public List getDevices() {
        synchronized (this.devices) {
            return new ArrayList(this.devices);
        }
    }
}
