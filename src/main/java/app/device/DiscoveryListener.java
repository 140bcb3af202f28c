/*
 * Handles incoming SSDP messages for the discovery manager. canHandle admits only messages with a
 * start line, a location that is not https and a match in at least one configured filter.
 * handleRequest then keys the sender by UDN and network interface and sorts the message into
 * alive, search response or byebye. New, outdated or moved devices get a description request that
 * is registered with the controller and sent with one immediate retry; known but invalid devices
 * are revalidated and announced; a byebye removes a device tree unless it predates the discovery.
 * The controller's registry is the shared state read and changed throughout.
 */
package app.device;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ActionError;
import allshare.error.ErrorCode;

import app.support.Logger;

import app.upnp2.CpDeviceDescriptionInfo;

import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;

import java.util.List;

import upnp.description.DeviceDescriptionRequest;
import handler.SsdpRequestHandler;
import upnp.transport.DeviceFilter;
import upnp.transport.NetworkLayer;
import upnp.util.DateParser;
import uri.UriParser;

public class DiscoveryListener
  implements SsdpRequestHandler
{
  public static final Logger LOG = Logger.create2("DiscoveryListener", "UPNP");
  
  public final CpDiscoveryManager controller;
  
  public final List<DeviceFilter> ssdpFilters;
  
  public DiscoveryListener(CpDiscoveryManager controller, List<DeviceFilter> ssdpFilters)
  {
    this.controller = controller;
    this.ssdpFilters = ssdpFilters;
  }
  
  /**
   * An empty filter list rejects every message, and https locations are refused before any filter
   * is tried.
   */
  @Override
  public boolean canHandle(HTTPMessage httpMessage)
  {
    if (httpMessage == null) {
      return false;
    }
    if (httpMessage.getStartLine() == null) {
      return false;
    }
    String location = httpMessage.getLocation();
    if ((location != null) && (location.startsWith("https"))) {
      return false;
    }
    for (DeviceFilter filter : this.ssdpFilters) {
      if (filter.matches(httpMessage)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void handleRequest(HTTPMessage httpMessage)
  {
    String localAddress = httpMessage.getResourcePath();
    String sourceAddress = httpMessage.getPath();
    
    // When the two addresses taken from the message are equal, the message is treated as local and
    // dropped.
    if (localAddress.equals(sourceAddress))
    {
      LOG.info("onUDPRequestReceived", "ignore, local discovery is disabled");
      return;
    }
    String USN = httpMessage.getKnownHeader(HTTPHeaderKey.USN);
    if (USN == null)
    {
      logError("Header Value USN not found.");
      return;
    }
    String deviceUdn = UriParser.extractUdn(USN);
    if (deviceUdn == null)
    {
      logError("RetrieveUDN failed");
      return;
    }
    // Loopback senders get the fixed name "localhost". Any other sender must map to a local
    // interface, or the message is dropped.
    String networkInterfaceName;
    if ((sourceAddress.startsWith("127.")) || (sourceAddress.startsWith("::1")) || (sourceAddress.startsWith("0:0:0:0:0:0:0:1"))) {
      networkInterfaceName = "localhost";
    } else {
      try
      {
        networkInterfaceName = NetworkLayer.getNetworkInterfaceNameByClientIp(sourceAddress);
      }
      catch (ErrorException ex)
      {
        logError("Interface Name Not found for: " + sourceAddress);
        return;
      }
    }
    long timeStamp = DateParser.parseDate(httpMessage.getDate());
    // The interface suffix makes the same device seen on two interfaces into two cache keys; for
    // example, UDN u on interface i becomes "u+i". An empty interface name leaves the UDN
    // unchanged.
    if (!networkInterfaceName.isEmpty()) {
      deviceUdn = deviceUdn + "+" + networkInterfaceName;
    }
    SsdpType ssdpType = getSsdpType(httpMessage);
    switch (ssdpType)
    {
    case ALIVE: 
    case MSEARCH_RESPONSE: 
    {
      CpDeviceDescriptionInfo knownDevice = this.controller.getRegistry().getDevice(deviceUdn);
      // A description is fetched when the device is unknown, is marked outdated, or answers from a
      // different IP than the cached one, compared ignoring case.
      if ((knownDevice == null) || (knownDevice.isOutdated()) || (!knownDevice.getIp().equalsIgnoreCase(sourceAddress)))
      {
        String userAgent = null;
        // For M-SEARCH responses the user agent comes from ST. For ALIVE it comes from NT, and
        // only when NT does not start with "uuid". Otherwise the default user agent is used.
        if (ssdpType != SsdpType.ALIVE)
        {
          String ST = httpMessage.getKnownHeader(HTTPHeaderKey.ST);
          if (ST != null) {
            userAgent = this.controller.getUserAgentByDeviceType(ST);
          }
        }
        else
        {
          String nts = httpMessage.getKnownHeader(HTTPHeaderKey.NT);
          if ((nts != null) && (!nts.startsWith("uuid"))) {
            userAgent = this.controller.getUserAgentByDeviceType(nts);
          }
        }
        if ((userAgent == null) || (userAgent.isEmpty())) {
          userAgent = CpDiscoveryManager.getUserAgent();
        }
        ErrorCode result = sendDescriptionRequest(httpMessage, deviceUdn, networkInterfaceName, userAgent);
        if (result == ErrorCode.AS_SUCCESS)
        {
          LOG.info("onUDPRequestReceived", "[" + ssdpType + "][NEW]" + ", [" + USN + "] clientIp = [" + sourceAddress + "]");
        }
        else if (result == ErrorCode.AS_CPD_REQUEST_EXISTS)
        {
          LOG.info("onUDPRequestReceived", "[" + ssdpType + "][WAITING] [" + USN + "] clientIp = [" + sourceAddress + "]");
        }
        else
        {
          LOG.warn("onUDPRequestReceived", "[" + ssdpType + "] Failed to send description request to [" + USN + "] clientIp = [" + sourceAddress + "] " + result + " [Handled]");
        }
        return;
      }
      // A known device at the same address is reactivated only if it is invalid: it takes this
      // message's timestamp, becomes valid and is reported as added. An already valid device
      // produces no event.
      if (!knownDevice.isDeviceValid())
      {
        LOG.info("onUDPRequestReceived", "[" + ssdpType + "]" + "[EXISTING]" + "[" + knownDevice.getFriendlyName() + "]" + " clientIp [" + sourceAddress + "] Existing Device Ip [" + knownDevice.getIp() + "] [" + knownDevice.getDeviceType() + "] [" + deviceUdn + "] ");
        
        knownDevice.setDiscoveryTimestamp(timeStamp);
        
        knownDevice.setDeviceValid(true);
        this.controller.notifyDeviceEvent(ActionError.DEVICE_ADDED, knownDevice);
      }
      return;
    }
    case BYEBYE: 
    {
      CpDeviceDescriptionInfo knownDevice = this.controller.getRegistry().getDevice(deviceUdn);
      if (knownDevice != null)
      {
        LOG.info("onUDPRequestReceived", "[Type]" + ssdpType + "[KNOWN]" + " [" + knownDevice.getFriendlyName() + "] [" + USN + "] clientIp = [" + sourceAddress + "]");
        
        // A byebye older than or equal to the discovery is ignored, so a late byebye cannot remove
        // a device rediscovered after it. With discovery at 1000, a byebye at 900 or 1000 is
        // ignored, while one at 1100 removes the device and its embedded devices from the registry
        // and the controller. A timestamp of 0 always removes.
        long discoveryTimestamp = knownDevice.getDiscoveryTimestamp();
        if ((timeStamp == 0L) || (timeStamp > discoveryTimestamp))
        {
          this.controller.getRegistry().removeDeviceHierarchy(knownDevice);
          this.controller.removeDeviceTree(knownDevice);
        }
        else
        {
          LOG.warn("onUDPRequestReceived", "ignore BYEBYE packet, byebye timestamp = " + timeStamp + ", discovery timestamp = " + discoveryTimestamp);
        }
      }
      else
      {
        LOG.info("onUDPRequestReceived", "[Type]" + ssdpType + "[OTHER] [" + USN + "] clientIp = [" + sourceAddress + "]");
      }
      return;
    }
    default: 
      logError("Unknown SSDPType");
    }
  }
  
  /**
   * A present NTS decides the type on its own: alive, byebye, or UNKNOWN for any other value, even
   * when USN is set. Without NTS, a nonempty USN marks a search response.
   */
  public SsdpType getSsdpType(HTTPMessage httpMessage)
  {
    String nts = httpMessage.getKnownHeader(HTTPHeaderKey.NTS);
    if (nts != null)
    {
      if (nts.equals("ssdp:alive")) {
        return SsdpType.ALIVE;
      }
      if (nts.equals("ssdp:byebye")) {
        return SsdpType.BYEBYE;
      }
    }
    else
    {
      String USN = httpMessage.getKnownHeader(HTTPHeaderKey.USN);
      if ((USN != null) && (!USN.isEmpty())) {
        return SsdpType.MSEARCH_RESPONSE;
      }
    }
    return SsdpType.UNKNOWN;
  }
  
  public final void logError(String msg)
  {
    LOG.errorAndStore("onUDPRequestReceived", msg);
  }
  
  /**
   * Keeps everything before the last slash, so "a/b/c.xml" gives "a/b"; a URL with no slash gives
   * null.
   */
  public final String getBaseUrl(String url)
  {
    int index = url.lastIndexOf("/");
    if (index == -1)
    {
      LOG.errorAndStore("parseLocationURL", "Invalid uri");
      return null;
    }
    return url.substring(0, index);
  }
  
  /**
   * Returns AS_CPD_REQUEST_EXISTS when a request for this UDN is already pending, so repeated
   * announcements during a fetch start no duplicates. Parsing errors return a failure code before
   * anything is registered.
   */
  public ErrorCode sendDescriptionRequest(HTTPMessage ssdpMessage, String udn, String networkInterfaceName, String ua)
  {
    if (this.controller.hasUdnRequest(udn)) {
      return ErrorCode.AS_CPD_REQUEST_EXISTS;
    }
    String locationHeader = ssdpMessage.getKnownHeader(HTTPHeaderKey.LOCATION);
    if (locationHeader == null)
    {
      logDescriptionError("Header value LOCATION not found.");
      return ErrorCode.AS_FAILURE;
    }
    if (locationHeader.isEmpty())
    {
      logDescriptionError("Description Url is empty");
      return ErrorCode.AS_FAILURE;
    }
    UriParser.ParsedUri parsedUri = UriParser.parse(locationHeader);
    if (!parsedUri.valid)
    {
      logDescriptionError("ParseURI failed");
      return ErrorCode.AS_CPD_PARSING_ERROR;
    }
    String base = getBaseUrl(locationHeader);
    if (base == null)
    {
      logDescriptionError("parseLocationURL failed");
      return ErrorCode.AS_CPD_PARSING_ERROR;
    }
    long timeStamp = DateParser.parseDate(ssdpMessage.getDate());
    
    DeviceDescriptionRequest descriptionRequest = new DeviceDescriptionRequest(this.controller, udn, networkInterfaceName, parsedUri.path, parsedUri.host, parsedUri.port, ua, base, timeStamp);
    
    // The request is registered before sending, so hasUdnRequest sees it at once. Any code other
    // than success from the controller is passed back, and nothing is sent.
    ErrorCode errorCode = this.controller.addTypeRequest(descriptionRequest);
    if (errorCode != ErrorCode.AS_SUCCESS) {
      return errorCode;
    }
    try
    {
      int sessionId = descriptionRequest.sendRequest();
      logDescriptionInfo("[" + sessionId + "]Sent description request for [" + udn + "]");
    }
    catch (ErrorException exception)
    {
      logDescriptionInfo("Retry for description request for [" + udn + "] code = [" + exception.getErrorCode() + "]");
      // Retries once, immediately; if this attempt also fails, the request is unregistered so a
      // later announcement can start a new one.
      try
      {
        int sessionId = descriptionRequest.sendRequest();
        logDescriptionInfo("[" + sessionId + "]Sent description request for [" + udn + "]");
      }
      catch (ErrorException e)
      {
        LOG.debug("sendDeviceDescriptionRequest", "[Handled]Failed sending description request for [" + udn + "] code = [" + e.getErrorCode() + "]");
        this.controller.removeRequest(descriptionRequest);
        return ErrorCode.AS_FAILURE;
      }
    }
    return ErrorCode.AS_SUCCESS;
  }
  
  public final void logDescriptionError(String msg)
  {
    LOG.errorAndStore("sendDeviceDescriptionRequest", msg);
  }
  
  public final void logDescriptionInfo(String msg)
  {
    LOG.info("sendDeviceDescriptionRequest", msg);
  }
  
  public static enum SsdpType
  {
    ALIVE,  BYEBYE,  MSEARCH_RESPONSE,  UNKNOWN;
    
    private SsdpType() {}
  }
}
