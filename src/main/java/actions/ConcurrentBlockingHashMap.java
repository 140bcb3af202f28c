/*
 * A concurrent map whose blockingGet polls for a key in short sleeps until the value appears, the
 * timeout is spent or the thread is interrupted.
 */
package actions;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.support.Logger;

public class ConcurrentBlockingHashMap<K, V> {
  public static final Logger LOG = Logger.getLogger(
      "ConcurrentBlockingHashMap", "MEDIASHARE");

  public ConcurrentHashMap<K, V> map = 
      new ConcurrentHashMap<>();

  public Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public V blockingGet(K key, long timeout) {
    V ret = map.get(key);
    while ((ret == null) && (timeout > 0) && !Thread.currentThread().isInterrupted()) {
      long t = unitSleep(timeout);
      ret = map.get(key);
      // Subtracting the slice just slept; e.g. timeout 120 polls after 50, 50 and 20 ms, then
      // returns null if the key is still absent.
      timeout -= t;
    }
    return ret;
  }

  public V put(K key, V value) {
    return map.put(key, value);
  }

  public V remove(K key) {
    return map.remove(key);
  }

  // sleeps at most 50 ms and returns the time slept
  public long unitSleep(long timeout) {
    long t = Math.min(timeout, 50);
    try {
      Thread.sleep(t);
    } catch (InterruptedException e) {
      LOG.errorAndStore("unitSleep", "exception : " + e); 
      // Restoring the interrupt flag lets the loop condition in blockingGet see it and stop
      // polling.
      Thread.currentThread().interrupt();
    }
    return t;
  }
}
