/*
 * Contract for reading and updating cached devices keyed by UDN plus interface name: readiness,
 * search and protocol capabilities, a change listener, and lookup of the cached entry.
 */
package app.device;

public interface DeviceInfoCache {
	public void setListener(DeviceListener listener);

	public void markReady(String deviceUdnWithInterfaceName, String searchCaps);
	
	public void markNotReady(String deviceUdnWithInterfaceName);
	
	public void updateProtocolInfo(String deviceUdnWithInterfaceName,
							boolean showJpegLargeSource, boolean isDMR,
							boolean supportFeatureList, boolean supportGuide, 
							boolean supportBackup, boolean supportPremium);
	
	public DeviceListCache.DeviceEntry getDeviceInfo(String deviceUdnWithInterfaceName);
	
}
