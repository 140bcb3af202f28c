/*
 * Drives SSDP discovery for control points: it multicasts M-SEARCH bursts over IPv4 and IPv6,
 * tracks outstanding description requests and rescan tasks so overlapping searches and duplicate
 * requests are refused, and fans device events out to registered ControlPointHandles by type and
 * version. start hooks the network listener and SSDP handler and schedules an initial ssdp:all
 * search; terminate unhooks both, and cleanup cancels timers, tasks and requests, stops the
 * executor and empties the lists, deviceCache and registry. Each list is guarded by synchronizing
 * on itself, autoRescanTask by autoRescanLock.
 */
package app.device;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;
import http.message.HTTPHeaderKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import scheduler.TaskScheduler;
import upnp.description.DeviceDescriptionRequest;
import upnp.description.ServiceDescriptionRequest;
import upnp.transport.DeviceFilter;
import upnp.transport.NetworkInterfaceManager;
import upnp.transport.NetworkLayer;

public class CpDiscoveryManager {
   public static final Logger LOGGER = Logger.forModule("CpDiscoveryManager", "UPNP");
   /**
    * Static and shared by all instances; setUserAgent(null) restores this literal, and
    * getUserAgentByDeviceType falls back to it.
    */
   public static String defaultUserAgent = "DLNADOC/1.50 EXAMPLE_HHP_Example Mobile/1.0 UPnP/1.0";
   /**
    * Pending DescriptionRequest objects; addRequest checks for a duplicate and adds under this
    * list's lock, and every removal path cancels the request's timeout first.
    */
   public final List requests = new ArrayList();
   /**
    * Runs RescanTask instances; cleanup calls shutdownNow, after which the executor rejects new
    * tasks.
    */
   public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
   /**
    * RescanTasks still in flight; isRescanAllowed scans this list to refuse overlapping searches,
    * and tasks leave it through removeDevicesAndListener or cancelSearchTasks.
    */
   public final List pendingRescans = new ArrayList();
   /**
    * Delayed ScheduledRescanTasks; entries are dropped only by cancelScheduledScans, which cancels
    * each one first.
    */
   public final List scheduledScans = new ArrayList();
   public final Object autoRescanLock = new Object();
   public final List controlPoints = new ArrayList();
   /**
    * Keyed by event type, so it keeps at most one undelivered device per event kind and a later
    * one overwrites the earlier.
    */
   public final HashMap deviceCache = new HashMap();
   public final NetworkStateListener networkListener = new NetworkStateListener(this);
   public final DeviceListCache registry;
   public final DiscoveryListener ssdpHandler;
   public NetworkInterfaceManager controller;
   public TimerTask autoRescanTask;
   public boolean useAltMulticast;
   public int searchMx = 3;

   /**
    * The first filter names the headers and start-line tokens of a search response, the second
    * those of a NOTIFY message with an extra 1900 value; both go to the DiscoveryListener that
    * start registers with NetworkLayer.
    */
   public CpDiscoveryManager(DeviceListCache registry, boolean useAltMulticast) {
      this.registry = registry;
      this.useAltMulticast = useAltMulticast;
      List documentsToWatch = new ArrayList();
      documentsToWatch.add(new DeviceFilter(new HTTPHeaderKey[]{HTTPHeaderKey.LOCATION, HTTPHeaderKey.SERVER, HTTPHeaderKey.USN, HTTPHeaderKey.ST}, null, new String[]{"HTTP/1.1", "200", "OK"}));
      documentsToWatch.add(new DeviceFilter(new HTTPHeaderKey[]{HTTPHeaderKey.HOST, HTTPHeaderKey.NTS, HTTPHeaderKey.NT, HTTPHeaderKey.USN}, new String[]{"1900"}, new String[]{"NOTIFY"}));
      this.ssdpHandler = new DiscoveryListener(this, documentsToWatch);
   }

   public static void setUserAgent(String userAgent) {
      if (userAgent == null) {
         defaultUserAgent = "DLNADOC/1.50 EXAMPLE_HHP_Example Mobile/1.0 UPnP/1.0";
      } else {
         defaultUserAgent = userAgent;
      }

   }

   public static Logger getLogger() {
      return LOGGER;
   }

   public static String getUserAgent() {
      return defaultUserAgent;
   }

   /**
    * True when any pending request of either kind has the same UDN, so a second device-description
    * request for that UDN is refused whatever its URL.
    */
   private boolean matchesTypeRequest(DeviceDescriptionRequest request) {
      return this.hasUdnRequest(request.getDeviceUdn());
   }

   /**
    * Only ServiceDescriptionRequests count here, and both the UDN and the description URL must
    * match.
    */
   private boolean matchesDeviceRequest(ServiceDescriptionRequest request) {
      return this.hasUdnAndTypeRequest(request.getDeviceUdn(), request.getDescriptionUrl());
   }

   /**
    * Failures are logged at info level and not returned, so rescanAllTypes carries on with the
    * remaining types.
    */
   private void rescanRegisteredType(String type) {
      ErrorCode error = this.rescan(type);
      if (error != ErrorCode.AS_SUCCESS) {
         LOGGER.info("rescanForRegisteredCP", "Auto rescan failed for device type: " + type);
      }

   }

   /**
    * Depth first: cancels pending requests for this device's interface-qualified UDN, reports
    * DEVICE_REMOVED, then recurses into embedded devices, so a parent is announced before its
    * children. The registry is not touched here; callers remove those entries themselves.
    */
   public void removeDeviceTree(CpDeviceDescriptionInfo rootDevice) {
      this.cancelRequestsForUdn(rootDevice.getUdnWithInterface());
      this.notifyDeviceEvent(ActionError.DEVICE_REMOVED, rootDevice);
      List embeddedDevices = rootDevice.getEmbeddedDevices();
      if (embeddedDevices != null && !embeddedDevices.isEmpty()) {
         Iterator childIt = embeddedDevices.iterator();

         while(childIt.hasNext()) {
            CpDeviceDescriptionInfo childDevice = (CpDeviceDescriptionInfo)childIt.next();
            this.removeDeviceTree(childDevice);
         }
      }

   }

   /**
    * The device version is the text after the last colon of its type, or 0 when no colon sits past
    * index 0 or the text is not a number; a type ending in MediaRenderer:2 gives 2. Targets are
    * collected under the controlPoints lock and called only after it is released, so a callback
    * that adds or removes a control point does not disturb the iteration.
    */
   public void notifyDeviceEvent(ActionError eventType, CpDeviceDescriptionInfo device) {
      int deviceVersion = 0;

      try {
         int index = device.getDeviceType().lastIndexOf(":");
         if (index > 0) {
            deviceVersion = Integer.parseInt(device.getDeviceType().substring(index + 1));
         }
      } catch (NumberFormatException e) {
         deviceVersion = 0;
      }

      List deliveryTargets = new ArrayList();
      synchronized(this.controlPoints) {
         Iterator controlPointIt = this.controlPoints.iterator();

         while(controlPointIt.hasNext()) {
            ControlPointHandle controlPoint = (ControlPointHandle)controlPointIt.next();
            String requestedType = controlPoint.getDeviceType();
            // A registration for upnp:rootdevice receives every event regardless of type or
            // version.
            if (requestedType.equals("upnp:rootdevice")) {
               deliveryTargets.add(controlPoint);
            } else {
               int separator = requestedType.lastIndexOf(":");
               int requestedVersion;

               // A registered type whose suffix is not numeric, such as ssdp:all, gets requested
               // version 0.
               try {
                  requestedVersion = Integer.parseInt(requestedType.substring(separator + 1));
               } catch (NumberFormatException e) {
                  requestedVersion = 0;
               }

               // The device type must start with the registered type minus its version, and a
               // device version of 0 matches any request. Example: a MediaRenderer:1 registration
               // and a MediaRenderer:2 device give 2 >= 1, so it is delivered; a MediaRenderer:1
               // device does not reach a MediaRenderer:2 registration.
               if (device.getDeviceType().startsWith(requestedType.substring(0, separator)) && (deviceVersion == 0 || deviceVersion >= requestedVersion)) {
                  deliveryTargets.add(controlPoint);
               }
            }
         }
      }

      boolean notified = false;
      Iterator targetIt = deliveryTargets.iterator();

      while(targetIt.hasNext()) {
         ControlPointHandle controlPoint = (ControlPointHandle)targetIt.next();
         controlPoint.onDeviceChanged(eventType, device);
         notified = true;
      }

      // Remember events that no control point received
      if (!notified) {
         synchronized(this.deviceCache) {
            this.deviceCache.put(eventType, device);
         }
      }

   }

   /**
    * Each root's hierarchy leaves the registry before its tree is announced as removed; a null
    * list skips that part. The task is cancelled and taken out of pendingRescans in every case,
    * which lets isRescanAllowed accept a new search for its target.
    */
   public void removeDevicesAndListener(List rootDevices, RescanTask task) {
      if (rootDevices != null) {
         Iterator rootIt = rootDevices.iterator();

         while(rootIt.hasNext()) {
            CpDeviceDescriptionInfo rootDevice = (CpDeviceDescriptionInfo)rootIt.next();
            this.registry.removeDeviceHierarchy(rootDevice);
            this.removeDeviceTree(rootDevice);
         }
      }

      synchronized(this.pendingRescans) {
         task.cancel();
         this.pendingRescans.remove(task);
      }
   }

   public void cancelAllRequests() {
      synchronized(this.requests) {
         Iterator requestIt = this.requests.iterator();

         while(requestIt.hasNext()) {
            DescriptionRequest request = (DescriptionRequest)requestIt.next();
            request.cancelTimeout();
         }

         this.requests.clear();
      }
   }

   public void removeControlPoint(ControlPointHandle controlPoint) {
      synchronized(this.controlPoints) {
         this.controlPoints.remove(controlPoint);
      }
   }

   /**
    * The timeout is cancelled even when the request is no longer in the list.
    */
   public void removeRequest(DescriptionRequest request) {
      synchronized(this.requests) {
         request.cancelTimeout();
         this.requests.remove(request);
         LOGGER.debug("removeRequest", "Still processing " + this.requests.size() + " requests");
      }
   }

   /**
    * The argument is compared with each request's address; NetworkStateListener passes an
    * interface name.
    */
   public void cancelRequestsForAddress(String address) {
      synchronized(this.requests) {
         Iterator requestIt = this.requests.iterator();

         // Removal goes through the iterator so entries can be dropped mid-walk without a
         // ConcurrentModificationException.
         while(requestIt.hasNext()) {
            DescriptionRequest request = (DescriptionRequest)requestIt.next();
            if (address.equals(request.getAddress())) {
               request.cancelTimeout();
               requestIt.remove();
            }
         }

      }
   }

   /**
    * Plain string equality against each request's UDN, so callers must pass the same form the
    * requests hold; removeDeviceTree passes the interface-qualified UDN.
    */
   public void cancelRequestsForUdn(String deviceUdn) {
      synchronized(this.requests) {
         Iterator cancelIt = this.requests.iterator();

         while(cancelIt.hasNext()) {
            DescriptionRequest request = (DescriptionRequest)cancelIt.next();
            if (deviceUdn.equals(request.getDeviceUdn())) {
               request.cancelTimeout();
               cancelIt.remove();
            }
         }

      }
   }

   /**
    * An overlapping search is refused first, packets go out next, and only when sending succeeds
    * is the registry validity for the target reset and a RescanTask started; on a send failure the
    * registry is left as it was and no task is tracked.
    */
   public ErrorCode rescan(String searchTarget) {
      if (!this.isRescanAllowed(searchTarget)) {
         return ErrorCode.AS_FAILURE;
      } else {
         LOGGER.info("rescan", "Sending Rescan.");
         ErrorCode error = this.sendRescanPackets(searchTarget);
         if (error != ErrorCode.AS_SUCCESS) {
            return error;
         } else {
            this.registry.resetValidity(searchTarget);
            this.startSearchTask(searchTarget);
            return ErrorCode.AS_SUCCESS;
         }
      }
   }

   /**
    * Types are copied into a set under the lock, so two control points on one type cause a single
    * search and the two wildcard registrations are skipped; the searches run after the lock is
    * released.
    */
   public void rescanAllTypes() {
      Set registeredTypes;
      synchronized(this.controlPoints) {
         registeredTypes = new HashSet(this.controlPoints.size());
         Iterator controlPointIt = this.controlPoints.iterator();

         while(controlPointIt.hasNext()) {
            ControlPointHandle controlPoint = (ControlPointHandle)controlPointIt.next();
            String registeredType = controlPoint.getDeviceType();
            if (!registeredType.equals("upnp:rootdevice") && !registeredType.equals("ssdp:all")) {
               registeredTypes.add(registeredType);
            }
         }
      }

      registeredTypes.iterator().forEachRemaining((Consumer<String>) this::rescanRegisteredType);
   }

   /**
    * The address is used only for logging and resetValidityForType; sendRescanPackets still
    * multicasts on each address family that has an interface.
    */
   public ErrorCode rescanInterface(String deviceType, String address) {
      if (!this.isRescanAllowed(deviceType)) {
         return ErrorCode.AS_FAILURE;
      } else {
         LOGGER.info("rescanInterface", "Sending Rescan on interface: " + address);
         ErrorCode error = this.sendRescanPackets(deviceType);
         if (error != ErrorCode.AS_SUCCESS) {
            return error;
         } else {
            this.registry.resetValidityForType(deviceType, address);
            this.startSearchTask(deviceType);
            return ErrorCode.AS_SUCCESS;
         }
      }
   }

   /**
    * A null result from RescanTask.schedule leaves nothing tracked, so isRescanAllowed will not
    * block later searches for this target.
    */
   public final void startSearchTask(String searchTarget) {
      RescanTask task = RescanTask.schedule(this.scheduler, 2, searchTarget, this, this.registry);
      if (task != null) {
         synchronized(this.pendingRescans) {
            this.pendingRescans.add(task);
         }
      }

   }

   /**
    * Stored before scheduling so cancelScheduledScans can reach it; when it runs, a null
    * interfaceAddress means a plain rescan, otherwise rescanInterface.
    */
   public void scheduleScan(String searchTarget, String interfaceAddress) {
      LOGGER.info("scheduleScan", "schedule scan for " + searchTarget + " on interface " + interfaceAddress + " in 500 ms");
      ScheduledRescanTask task = new ScheduledRescanTask(searchTarget, interfaceAddress);
      synchronized(this.scheduledScans) {
         this.scheduledScans.add(task);
      }

      TaskScheduler.getInstance().schedule(500, task);
   }

   /**
    * useAltMulticast picks the standard or alternate group for each family. With no interfaces
    * nothing is sent and AS_SUCCESS is still returned. Example: IPv4 succeeds and IPv6 fails, so
    * the IPv6 error comes back.
    */
   public final ErrorCode sendRescanPackets(String searchTarget) {
      LOGGER.debug("sendMultiCastRescanPackets", "deviceType: " + searchTarget);
      ErrorCode success = ErrorCode.AS_SUCCESS;
      boolean ipv4Network = NetworkLayer.hasIpv4Interface();
      ErrorCode ipv4Error = success;
      if (ipv4Network) {
         ipv4Error = this.sendMulticastPackets(searchTarget, "0.0.0.0", this.useAltMulticast ? "239.255.255.177" : "239.255.255.250");
      }

      boolean ipv6Network = NetworkLayer.hasIpv6Interface();
      ErrorCode ipv6Error = success;
      if (ipv6Network) {
         ipv6Error = this.sendMulticastPackets(searchTarget, "::", this.useAltMulticast ? "FF05::D" : "FF05::C");
      }

      if (!ipv4Network && !ipv6Network) {
         LOGGER.errorAndStore("sendMultiCastRescanPackets", "No interfaces available!");
      }

      // An IPv4 failure takes precedence over the IPv6 result
      return ipv4Error == success ? ipv6Error : ipv4Error;
   }

   public final ErrorCode sendMulticastPackets(String searchTarget, String bindAddress, String groupAddress) {
      // A group containing a colon is an IPv6 literal and is wrapped in brackets before the :1900
      // port in the HOST header.
      String requestString = "M-SEARCH * HTTP/1.1\r\nST: " + searchTarget + "\r\nMX: 1\r\nMAN: \"ssdp:discover\"\r\nHOST: " + (groupAddress.indexOf(':') >= 0 ? "[" + groupAddress + "]" : groupAddress) + ":1900\r\n\r\n";
      ErrorCode error = ErrorCode.AS_SUCCESS;

      // The same request goes out up to five times; the first failure stops the loop and is
      // returned.
      for(int i = 0; i < 5; ++i) {
         error = NetworkLayer.sendMulticastPacket(groupAddress, bindAddress, requestString);
         if (error != ErrorCode.AS_SUCCESS) {
            LOGGER.errorAndStore("sendMultiCastRescanPackets", "Failed with error " + error);
            break;
         }
      }

      return error;
   }

   /**
    * Unhooks both listeners before cleanup empties the lists; controller must have been set by
    * start.
    */
   public synchronized void terminate() {
      LOGGER.info("terminate", "enter");
      NetworkLayer.unregisterUdpRequestListener(this.ssdpHandler);
      this.controller.removeListener(this.networkListener);
      this.controller = null;
      this.cleanup();
   }

   /**
    * The new control point gets a search for its own type about 500 ms later, on all interfaces.
    */
   public void addControlPoint(ControlPointHandle cp) {
      LOGGER.info("addDeviceChangeListener", "Registering device change listeners for " + cp.getDeviceType());
      synchronized(this.controlPoints) {
         this.controlPoints.add(cp);
      }

      this.scheduleScan(cp.getDeviceType(), null);
   }

   /**
    * The duplicate test and the add share one lock, so two threads cannot both pass the check; a
    * duplicate returns AS_CPD_REQUEST_EXISTS and is not stored.
    */
   public final ErrorCode addRequest(DescriptionRequest request, BooleanSupplier duplicateCheck) {
      synchronized(this.requests) {
         if (duplicateCheck.getAsBoolean()) {
            return ErrorCode.AS_CPD_REQUEST_EXISTS;
         } else {
            this.requests.add(request);
            return ErrorCode.AS_SUCCESS;
         }
      }
   }

   public ErrorCode addTypeRequest(DeviceDescriptionRequest request) {
      return this.addRequest(request, () -> {
         return this.matchesTypeRequest(request);
      });
   }

   public ErrorCode addUdnRequest(ServiceDescriptionRequest request) {
      return this.addRequest(request, () -> {
         return this.matchesDeviceRequest(request);
      });
   }

   public void cancelAutoRescan() {
      synchronized(this.autoRescanLock) {
         if (this.autoRescanTask != null) {
            this.autoRescanTask.cancel();
            this.autoRescanTask = null;
         }

      }
   }

   public void cancelSearchTasks() {
      synchronized(this.pendingRescans) {
         Iterator taskIt = this.pendingRescans.iterator();

         while(taskIt.hasNext()) {
            RescanTask task = (RescanTask)taskIt.next();
            task.cancel();
         }

         this.pendingRescans.clear();
      }
   }

   public void cancelScheduledScans() {
      synchronized(this.scheduledScans) {
         this.scheduledScans.forEach((Consumer<ScheduledRescanTask>) TimerTask::cancel);
         this.scheduledScans.clear();
      }
   }

   /**
    * Refuses when any pending task targets ssdp:all or upnp:rootdevice, or the same target.
    * Example: with a pending ssdp:all task every rescan returns false; with a pending task for
    * type A, type B is still allowed.
    */
   public final boolean isRescanAllowed(String searchTarget) {
      synchronized(this.pendingRescans) {
         Iterator taskIt = this.pendingRescans.iterator();

         RescanTask task;
         do {
            if (!taskIt.hasNext()) {
               return true;
            }

            task = (RescanTask)taskIt.next();
         } while(!task.getSearchTarget().equals("ssdp:all") && !task.getSearchTarget().equals("upnp:rootdevice") && !task.getSearchTarget().equals(searchTarget));

         LOGGER.errorAndStore("rescan", "Rescan already in progress for [" + searchTarget + "]");
         return false;
      }
   }

   /**
    * Timers, search tasks and the executor are stopped before requests, control points,
    * deviceCache and the registry are emptied.
    */
   public void cleanup() {
      this.cancelAutoRescan();
      this.cancelScheduledScans();
      this.cancelSearchTasks();
      this.scheduler.shutdownNow();
      this.cancelAllRequests();
      synchronized(this.controlPoints) {
         this.controlPoints.clear();
      }

      synchronized(this.deviceCache) {
         this.deviceCache.clear();
      }

      this.registry.clear();
      LOGGER.info("cleanup", "done");
   }

   /**
    * cancelAutoRescan takes autoRescanLock again; Java monitors are reentrant, so this thread does
    * not block on itself.
    */
   public void disableAutoRescan() {
      synchronized(this.autoRescanLock) {
         if (this.autoRescanTask != null) {
            this.cancelAutoRescan();
            LOGGER.info("disableAutoRescan", "Auto rescan stopped");
         } else {
            LOGGER.info("disableAutoRescan", "Auto rescan already stopped");
         }

      }
   }

   /**
    * Runs one search round at once while holding autoRescanLock, then hands an AutoRescanTask to
    * TaskScheduler with 60000; a second call while a task is stored only logs.
    */
   public void enableAutoRescan() {
      synchronized(this.autoRescanLock) {
         if (this.autoRescanTask == null) {
            this.rescanAllTypes();
            this.autoRescanTask = TaskScheduler.getInstance().schedule(60000, new AutoRescanTask());
            LOGGER.info("enableAutoRescan", "Auto rescan started");
         } else {
            LOGGER.info("enableAutoRescan", "Auto rescan already enabled");
         }

      }
   }

   public DeviceListCache getRegistry() {
      return this.registry;
   }

   public int getSearchMx() {
      return this.searchMx;
   }

   /**
    * The first control point with exactly this type and a non-empty user agent wins; an empty
    * type, no control points or no match fall back to defaultUserAgent, the first two also logging
    * an error.
    */
   public String getUserAgentByDeviceType(String deviceType) {
      if (deviceType.isEmpty()) {
         LOGGER.errorAndStore("getUserAgentByDeviceType", "Invalid param!");
         return defaultUserAgent;
      } else {
         synchronized(this.controlPoints) {
            if (this.controlPoints.isEmpty()) {
               LOGGER.errorAndStore("getUserAgentByDeviceType", "No control points!");
               return defaultUserAgent;
            } else {
               Iterator handleIt = this.controlPoints.iterator();

               while(handleIt.hasNext()) {
                  ControlPointHandle handle = (ControlPointHandle)handleIt.next();
                  String type = handle.getDeviceType();
                  if (type != null && type.equals(deviceType)) {
                     String userAgent = handle.getUserAgent();
                     if (userAgent != null && !userAgent.isEmpty()) {
                        return userAgent;
                     }
                  }
               }

               return defaultUserAgent;
            }
         }
      }
   }

   /**
    * Stores controller for terminate, subscribes to network changes and SSDP traffic, then
    * schedules an ssdp:all search for 500 ms later.
    */
   public void start(NetworkInterfaceManager controller) {
      this.controller = controller;
      controller.addListener(this.networkListener);
      NetworkLayer.registerUdpRequestListener(this.ssdpHandler);
      this.scheduleScan("ssdp:all", null);
   }

   public boolean hasUdnRequest(String deviceUdn) {
      synchronized(this.requests) {
         Iterator requestIt = this.requests.iterator();

         while(requestIt.hasNext()) {
            DescriptionRequest request = (DescriptionRequest)requestIt.next();
            if (deviceUdn.equals(request.getDeviceUdn())) {
               return true;
            }
         }

         return false;
      }
   }

   public boolean hasUdnAndTypeRequest(String deviceUdn, String descriptionUrl) {
      synchronized(this.requests) {
         Iterator requestIt = this.requests.iterator();

         while(requestIt.hasNext()) {
            DescriptionRequest request = (DescriptionRequest)requestIt.next();
            if (request instanceof ServiceDescriptionRequest && deviceUdn.equals(request.getDeviceUdn()) && descriptionUrl.equals(request.getDescriptionUrl())) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Sends no packets: each distinct registered type, wildcards excluded, is only marked outdated
    * in the registry.
    */
   public void rescanRegisteredTypes() {
      HashSet registeredTypes;
      synchronized(this.controlPoints) {
         registeredTypes = new HashSet(this.controlPoints.size());
         Iterator controlPointIt = this.controlPoints.iterator();

         while(controlPointIt.hasNext()) {
            ControlPointHandle controlPoint = (ControlPointHandle)controlPointIt.next();
            String registeredType = controlPoint.getDeviceType();
            if (!registeredType.equals("upnp:rootdevice") && !registeredType.equals("ssdp:all")) {
               registeredTypes.add(registeredType);
            }
         }
      }

      registeredTypes.forEach((Consumer<String>) this.registry::markOutdated);
   }

   /**
    * Timer body used by enableAutoRescan; each run searches again for every registered type
    * through the enclosing manager.
    */
   public class AutoRescanTask extends TimerTask {
      public AutoRescanTask() {
      }

      @Override
      public void run() {
         CpDiscoveryManager.getLogger().info("onTimerCallback", "Auto refreshing device list");
         CpDiscoveryManager.this.rescanAllTypes();
      }
   }

   /**
    * Delayed search created by scheduleScan; a null deviceType is refused with
    * NullPointerException, while a null interfaceAddress selects a search on all interfaces.
    */
   public class ScheduledRescanTask extends TimerTask {
      public final String deviceType;
      public final String interfaceAddress;

      public ScheduledRescanTask(String deviceType, String interfaceAddress) {
         if (deviceType == null) {
            throw new NullPointerException("mDeviceType is marked non-null but is null");
         } else {
            this.deviceType = deviceType;
            this.interfaceAddress = interfaceAddress;
         }
      }

      @Override
      public void run() {
         if (this.interfaceAddress != null) {
            CpDiscoveryManager.this.rescanInterface(this.deviceType, this.interfaceAddress);
         } else {
            CpDiscoveryManager.this.rescan(this.deviceType);
         }

      }
   }
}
