package com.samsung.android.allshare.service.mediashare.helper;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps a ConcurrentHashMap so that get can wait for a key to appear, for up to a timeout, by
 * polling in 50 ms steps. put, remove and entrySet pass straight through to the map.
 */
public class ConcurrentBlockingHashMap<K, V> {

    private static final String TAG = "ConcurrentBlockingHashMap";

    private static final long BLOCKING_UNIT_TIME = 50L;

    private ConcurrentHashMap<K, V> concurrentMap;

    public ConcurrentBlockingHashMap() {
        this.concurrentMap = new ConcurrentHashMap<K, V>();
    }

    public V get(K key, long timeout) {
        V value = null;
        // try to get a value from concurrentMap
        while (((value = concurrentMap.get(key)) == null) && timeout > 0
                && !Thread.currentThread().isInterrupted()) {
            // fail to get the value of 'key' -> 'timeout' remained
            long sleptTime = unitSleep(timeout);
            // A 120 ms timeout sleeps 50, 50, then 20 ms, checking the map after each sleep.
            timeout -= sleptTime;
        }

        return value;
    }

    public V put(K key, V value) {
        return this.concurrentMap.put(key, value);
    }

    public V remove(K key) {
        return this.concurrentMap.remove(key);
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return this.concurrentMap.entrySet();
    }

    private long unitSleep(long remainingTime) {
        long sleepTime;
        if (remainingTime <= BLOCKING_UNIT_TIME) {
            sleepTime = remainingTime;
        } else {
            sleepTime = BLOCKING_UNIT_TIME;
        }

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            DLog.e(TAG, "unitSleep", "exception : " + e);
            // Re-setting the interrupt flag makes the loop in get stop before the next sleep.
            Thread.currentThread().interrupt();
        }
        return sleepTime;
    }
}
