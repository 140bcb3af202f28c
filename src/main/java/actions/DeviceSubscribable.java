/*
 * Single-method contract for subscribing to a device by its UDN.
 */
package actions;

public interface DeviceSubscribable {
    void subscribe(String deviceUdn);
}
