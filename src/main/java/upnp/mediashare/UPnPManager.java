package upnp.mediashare;

import com.samsung.android.upnp.common.ErrorException;

import app.control.ControlApi;

import app.device.ControlPointHandle;
import app.device.CpDiscovery;
import app.device.DeviceInfoCache;
import app.device.DeviceListCache;

import app.discovery.CdDiscovery;

import app.subscribe.CdEventApi;

import app.support.Logger;

import app.upnp.device.DeviceListManager;
import app.upnp.device.DeviceManager;

import app.upnp2.CpDeviceDescriptionInfo;

import dalteto.DalteToApi;

import subscription.SubscriptionFacade;

import allshare.error.ControlTypes;
import allshare.error.ErrorCode;
import allshare.error.UpnpDevice;
import allshare.error.UpnpDevice.DeviceType;

import upnp.transport.NetworkInterfaceManager;
import upnp.transport.NetworkLayer;

import handler.ActionHandler;

import scheduler.TaskScheduler;

import x1.Protocol;

import java.util.List;

/**
 * This class is a implementation of UPnP functionality that relates to MediaShare
 */
public abstract class UPnPManager
{
    /**
     * {@link DeviceManager} instance
     */
    public static DeviceManager deviceManager;

    /**
     * Log object
     */
    public static final Logger logger = Logger.create2("UPnPManager", "UPNP");

    /**
     * {@link Object} instance
     */
    public static final Object lock = new Object();

    /**
     * The flag to indicate what has been initialized
     */
    public static int initializedProfiles = 0;

    /**
     * {@link CpDiscovery} instance
     */
    public static CpDiscovery cpDiscovery = null;

    /**
     * {@link CdDiscovery} instance
     */
    public static CdDiscovery cdDiscovery = null;

    /**
     * Configures the auto rescan feature of the CP discovery
     *
     * @param flag - If true, the auto rescan is enabled, otherwise this feature will be disabled
     *
     * @return error code
     */
    public static ErrorCode configureAutoRescan(boolean flag)
    {
        // Both checks are needed. initializeUPnP sets bit 1 before cpDiscovery exists, so the bit
        // alone does not prove the object is there. The AS_FC_UNINITIALIZED returned otherwise
        // becomes initializeUPnP's result for the control point.
        ErrorCode ret;

        // profile 1 is the control point
        if (cpDiscovery != null && (initializedProfiles & 1) != 0)
        {
            cpDiscovery.setAutoRescan(flag);
            ret = ErrorCode.AS_SUCCESS;
        }
        else
        {
            ret = ErrorCode.AS_FC_UNINITIALIZED;
            logger.errorAndStore("configureAutoRescanFeature", "CP discovery not initialized");
        }

        return ret;
    }

    /**
     * Configures UPnP network servers
     *
     * @param ipAddr - IP address for servers to bind on
     * @param nodeType - type of node to configure (1: CP, 2: CD)
     * @param urlPort - TCP port for http requests
     * @param ssdpUnicastPort - UDP port for unicast SSDP messages
     * @param ssdpMulticastPort - UDP port for multicast SSDP messages
     * @param loadBalancingMulticasting - multicast ssdp requests to extra multicast address
     *
     * @return error code
     */
    public static ErrorCode configureServers(String ipAddr, int nodeType, int urlPort, int ssdpUnicastPort,
                                             int ssdpMulticastPort, boolean loadBalancingMulticasting)
    {
        // 0 selects no node type, so it is rejected before NetworkLayer.start runs.
        if (nodeType == 0)
        {
            return ErrorCode.AS_INVALID_INPUT;
        }

        NetworkLayer.startNetworkLayer();

        ErrorCode status = ErrorCode.AS_SUCCESS;
        // Servers bind to the wildcard address of the same family as ipAddr, not to ipAddr itself.
        // ipAddr only decides between IPv4 and IPv6.
        String inetAddr = NetworkLayer.isIpv6(ipAddr) ? "in6addr_any" : "INADDR_ANY";

        // A port of 0 skips that server. Servers are created in the order TCP, multicast, unicast,
        // and a failed status skips the later steps.
        if (urlPort != 0)
        {
            status = NetworkLayer.createServer(nodeType, Protocol.TCP, inetAddr, urlPort);
        }

        if (status == ErrorCode.AS_SUCCESS && ssdpMulticastPort != 0)
        {
            status = NetworkLayer.createServer(nodeType, Protocol.UDP_MULTICAST,
                                               "239.255.255.250",
                                               ssdpMulticastPort);

            if (status == ErrorCode.AS_SUCCESS)
            {
                status = NetworkLayer.createServer(nodeType, Protocol.UDP_MULTICAST,
                                                   "FF05::C",
                                                   ssdpMulticastPort);
            }

            // The extra groups are added only when this flag is set. initializeUPnP passes
            // isFileShare here.
            if (status == ErrorCode.AS_SUCCESS && loadBalancingMulticasting)
            {
                status = NetworkLayer.createServer(nodeType, Protocol.UDP_MULTICAST,
                                                   "239.255.255.177",
                                                   ssdpMulticastPort);

                if (status == ErrorCode.AS_SUCCESS)
                {
                    status = NetworkLayer.createServer(nodeType, Protocol.UDP_MULTICAST,
                                                       "FF05::D",
                                                       ssdpMulticastPort);
                }
            }
        }

        if (status == ErrorCode.AS_SUCCESS && ssdpUnicastPort != 0)
        {
            status = NetworkLayer.createServer(nodeType, Protocol.UDP, inetAddr, ssdpUnicastPort);
        }

        // On failure this only logs. Servers created before the failure stay in place.
        if (status != ErrorCode.AS_SUCCESS)
        {
            logger.errorAndStore("configureServers", "Couldn't configure servers [" + status + "]");
        }

        return status;
    }

    /**
     * Retrieves device (DMS, DMR, DMC) from device list
     *
     * @param deviceType Device type (DMS, DMR, DMC)
     * @param udn UDN of device
     *
     * @return Device object
     */
    public static UpnpDevice getDevice(DeviceType deviceType, String udn)
    {
        // null is returned when initializeDeviceManager has not run or terminateUPnP has cleared
        // the manager.
        UpnpDevice device = null;

        if (deviceManager != null)
        {
            device = deviceManager.getDevice(deviceType, udn);
        }
        else
        {
            logger.errorAndStore("getDevice", "UPnPManager NOT INITIALIZED!");
        }

        return device;
    }

    /**
     * Retrieves a detailed information on a UPnP device
     *
     * @param deviceUdn - UDN of requested device
     *
     * @return device info (null if not available)
     */
    public static CpDeviceDescriptionInfo getDeviceInfo(String deviceUdn)
    {
        // This requires cpDiscovery, which exists only while the control point profile is
        // initialized. Otherwise the call throws NullPointerException.
        return cpDiscovery.getDeviceDetailInfo(deviceUdn);
    }

    /**
     * Returns the current state of control point component
     *
     * @return A map of the devices which have been discovered so far
     */
    public static DeviceInfoCache getCpStatus()
    {
        // This has the same precondition as getDeviceInfo.
        return cpDiscovery.getRegistry();
    }

    /**
     * Returns the list of devices with the specified device type
     *
     * @param deviceType Device type
     *
     * @return list of devices
     * @see DeviceType
     */
    public static List getDeviceList(DeviceType deviceType)
    {
        // This has the same precondition as getDeviceInfo.
        return cpDiscovery.getDevicesByType(deviceType);
    }

    /**
     * Initialize device manager
     */
    public static ErrorCode initializeDeviceManager()
    {
        ErrorCode err;

        // The field is assigned before initialize runs. Any later call therefore returns
        // AS_FC_ALREADY_INITIALIZED until terminateUPnP with bit 1 clears it, whatever this
        // initialize returned.
        if (deviceManager == null)
        {
            deviceManager = new DeviceManager();
            err = deviceManager.initialize();
        }
        else
        {
            err = ErrorCode.AS_FC_ALREADY_INITIALIZED;
        }

        return err;
    }

    /**
     * Initializes the UPnP stack for the given node type
     */
    public static ErrorCode initializeUPnP(String ipAddr, int nodeType, int urlPort, int ssdpUnicastPort,
                                           int ssdpMulticastPort, boolean isFileShare)
    {
        ErrorCode status;

        logger.info("initializeUPnP",
                    "enter Type " + ControlTypes.typeName(nodeType) + ", [tcp]" + urlPort + ", [udp]" + ssdpUnicastPort +
                            ", [multicast]" + ssdpMulticastPort + ", upnpModule " + initializedProfiles +
                            ", isFileShare : " + isFileShare);

        // nodeType is a bitmask (1 control point, 2 CD). A call is refused if any requested bit is
        // already set.
        if (nodeType != 0 && (initializedProfiles & nodeType) == 0)
        {
            // The bit is set before the servers are configured so that terminateUPnP, called below
            // on a hard error, treats the profile as initialized and releases it. Every other
            // failure path clears the bit again.
            initializedProfiles |= nodeType;

            status = configureServers(ipAddr, nodeType, urlPort, ssdpUnicastPort, ssdpMulticastPort,
                                      isFileShare);
            logger.info("initializeUPnP", "createServers status " + status);

            if (status == ErrorCode.AS_SUCCESS)
            {
                if (NetworkLayer.isInitialized())
                {
                    NetworkInterfaceManager interfaceManager = NetworkLayer.getInterfaceManager();

                    try
                    {
                        // Only the exact values 1 and 2 create components. A combined mask
                        // configures servers but creates neither here.
                        if (nodeType == 1)
                        {
                            cpDiscovery = new CpDiscovery();
                            cpDiscovery.initialize(interfaceManager, isFileShare);

                            ControlApi.initialize();
                            SubscriptionFacade.initialize();
                        }
                        else if (nodeType == 2)
                        {
                            cdDiscovery = new CdDiscovery();
                            cdDiscovery.start(interfaceManager);

                            DalteToApi.initialize();
                            CdEventApi.initialize();
                        }
                    }
                    catch (ErrorException err)
                    {
                        // An already-initialized error from a component is accepted and startup
                        // continues. Any other error tears the profile down and returns that code.
                        if (err.getErrorCode() != ErrorCode.AS_CPC_ALREADY_INITIALIZED &&
                            err.getErrorCode() != ErrorCode.AS_CDC_ALREADY_INITIALIZED)
                        {
                            terminateUPnP(nodeType);
                            return err.getErrorCode();
                        }
                    }

                    logger.info("initializeUPnP", "result profile : " + initializedProfiles);

                    // For the control point, auto rescan is switched off and its code becomes the
                    // result. That code is AS_FC_UNINITIALIZED if cpDiscovery was not created.
                    if ((nodeType & 1) == 0)
                    {
                        status =  ErrorCode.AS_SUCCESS;
                    }
                    else
                    {
                        status =  configureAutoRescan(false);
                    }
                }
                else
                {
                    status = ErrorCode.AS_FC_UNINITIALIZED;
                    // The bit is rolled back so a later call can retry.
                    initializedProfiles &= ~nodeType;
                }
            }
            else
            {
                initializedProfiles &= ~nodeType;
            }
        }
        else
        {
            status = ErrorCode.AS_FC_ALREADY_INITIALIZED;
        }

        return status;
    }

    /**
     * Tells the network layer that an interface is up
     */
    public static ErrorCode notifyNicAdded(String interfaceName, String ipAddress, String subnetMask)
    {
        return NetworkLayer.notifyNicAdded(interfaceName, ipAddress, subnetMask);
    }

    /**
     * Tells the network layer that an interface is down
     */
    public static ErrorCode notifyNicRemoved(String interfaceName)
    {
        return NetworkLayer.notifyNicRemoved(interfaceName);
    }

    /**
     * Registers an application
     *
     * @param appID - application identifier
     * @param searchTarget - search target for receiving SSDP notifications
     * @param eventListener - application callback
     *
     * @return control point handle
     */
    public static ControlPointHandle registerCP(String appID, String searchTarget, ActionHandler eventListener)
        throws ErrorException
    {
        // An exception is thrown rather than null returned, so the caller cannot continue without
        // a handle.
        if (cpDiscovery != null)
        {
            return cpDiscovery.registerControlPoint(appID, searchTarget, eventListener);
        }
        else
        {
            throw new ErrorException(ErrorCode.AS_CPD_NOT_INITIALIZED, "registerCP",
                                     "mCpDiscovery is null!!");
        }
    }

    /**
     * This function sets DmrDeviceListener for callback device add/remove.
     *
     * @param eventListener - listener of event
     */
    public static void registerDeviceDiscoveryListener(ActionHandler eventListener)
    {
        if (deviceManager != null)
        {
            deviceManager.addDiscoveryListener(eventListener);
        }
        else
        {
            logger.errorAndStore("registerDeviceDiscoveryListener",
                                 "UPnPManager NOT INITIALIZED!");
        }
    }

    /**
     * Receives SSDP NOTIFY messages when a device that matches to the pattern is found in the
     * network
     *
     * @param appID - application identifier or search target device in case of list device search
     * @param matching - list of filter strings
     *
     * @return error code
     */
    public static ErrorCode registerSearchTarget(String appID, List matching)
    {
        // DeviceListManager takes matching before appID, the reverse of this method's order.
        ErrorCode ret = DeviceListManager.registerSearchTarget(matching, appID);

        if (ret != ErrorCode.AS_SUCCESS)
        {
            logger.errorAndStore("registerSearchTarget",
                                 "register applicationID with search target failed");
        }

        return ret;
    }

    /**
     * Resends msearch for one search target
     *
     * @param searchTarget Search target to rescan
     */
    public static void rescanSearchTarget(String searchTarget)
    {
        if (cpDiscovery != null)
        {
            cpDiscovery.rescan(searchTarget);
        }
    }

    /**
     * resends msearch
     */
    public static ErrorCode rescanDevice()
    {
        ErrorCode err = ErrorCode.AS_SUCCESS;

        if (deviceManager != null)
        {
            err = deviceManager.rescan();
        }
        else
        {
            err = ErrorCode.AS_FAILURE;
            logger.errorAndStore("rescanDevice", "UPnPManager NOT INITIALIZED!");
        }

        return err;
    }

    /**
     * Resends msearch for specific devices with applicationID
     */
    public static ErrorCode rescanDeviceByAppId(String applicationID)
    {
        ErrorCode err = ErrorCode.AS_SUCCESS;

        if (deviceManager != null)
        {
            err = DeviceListManager.rescanDeviceByAppId(deviceManager, applicationID);
        }
        else
        {
            err = ErrorCode.AS_FAILURE;
            logger.errorAndStore("rescanDeviceByAppID", "NOT INITIALIZED!");
        }

        return err;
    }

    /**
     * Resends msearch for specific devices
     */
    public static ErrorCode rescanDeviceByType(DeviceType type)
    {
        ErrorCode err = ErrorCode.AS_SUCCESS;

        if (deviceManager != null)
        {
            err = deviceManager.rescanByType(type);
        }
        else
        {
            err = ErrorCode.AS_FAILURE;
            logger.errorAndStore("rescanDeviceByType", "UPnPManager NOT INITIALIZED!");
        }

        return err;
    }

    /**
     * Sets the user agent of the control point component
     *
     * @param userAgent - user agent for discovery, control and subscriptions
     *
     * @throws ErrorException
     */
    public static void setDefaultUserAgent(String userAgent) throws ErrorException
    {
        // Nothing happens unless the control point profile bit is set.
        if ((initializedProfiles & 1) != 0)
        {
            CpDiscovery.setUserAgent(userAgent);
            ControlApi.setDefaultUserAgent(userAgent);
            SubscriptionFacade.setDefaultUserAgent(userAgent);
        }
    }

    /**
     * Sets the exclude provider of the CP device list
     *
     * @param excludeProvider - supplier of what the device list leaves out
     */
    public static void setExcludeProvider(DeviceListCache.ExcludeProvider excludeProvider)
    {
        if (cpDiscovery != null)
        {
            cpDiscovery.addListener(excludeProvider);
        }
    }

    /**
     * Activates/de-activates multicasting support and refreshes the devices when connected.
     *
     * @return error code
     */
    public static ErrorCode refreshNetwork(boolean connected)
    {
        ErrorCode status;

        if (NetworkLayer.isInitialized())
        {
            // Multicast support is switched on or off first. Devices are rescanned and refreshed
            // only when connecting and that step succeeded.
            status = NetworkLayer.configureMulticastSupport(connected);

            if (status == ErrorCode.AS_SUCCESS)
            {
                if (connected)
                {
                    if (cpDiscovery != null)
                    {
                        cpDiscovery.rescanAll();
                        cpDiscovery.refreshDevices();
                    }
                }
            }

            // This runs whatever the multicast status was, keeping auto rescan off. Its code is
            // ignored and does not change the result.
            configureAutoRescan(false);
        }
        else
        {
            status = ErrorCode.AS_FC_UNINITIALIZED;
        }

        return status;
    }

    /**
     * Release all the UPnP resources
     *
     * @param nodeType - the node types to terminate (1: CP, 2: CD)
     */
    public static void terminateUPnP(int nodeType)
    {
        ErrorCode err;

        /**
         * Release DeviceManager
         */
        if ((nodeType & 1) != 0)
        {
            // The device manager is released whenever bit 1 is requested, even if that profile was
            // never initialized, because this runs before the profile check.
            DeviceListManager.clearAll();

            // Holders of lock never see a manager that has been terminated but not yet cleared.
            synchronized (lock)
            {
                if (deviceManager != null)
                {
                    err = deviceManager.terminate();
                    if (err != ErrorCode.AS_SUCCESS)
                    {
                        logger.errorAndStore("terminateAllShareFrameworkCore",
                                             "Couldn't terminate UPnPDeviceListMgr");
                    }
                    deviceManager = null;
                }
            }
        }

        logger.info("terminateUPnP", "[enter]" + ControlTypes.typeName(nodeType));

        // This block is entered when any requested bit is initialized. Inside, each branch tests
        // only nodeType, so a requested but uninitialized profile is also shut down when another
        // requested profile is set.
        if ((initializedProfiles & nodeType) != 0)
        {
            if ((nodeType & 1) != 0)
            {
                if (cpDiscovery != null)
                {
                    cpDiscovery.terminate();
                    cpDiscovery = null;
                }

                ControlApi.shutdown();
                SubscriptionFacade.close();

                initializedProfiles &= ~1;
            }

            if ((nodeType & 2) != 0)
            {
                if (cdDiscovery != null)
                {
                    cdDiscovery.stop();
                    cdDiscovery = null;
                }

                DalteToApi.terminate();
                CdEventApi.terminate();

                initializedProfiles &= ~2;
            }
        }

        // The network layer and the scheduler are shared by both profiles. They are stopped only
        // once no profile bit remains, which includes a call made when nothing was initialized.
        if (initializedProfiles == 0)
        {
            NetworkLayer.stopNetworkLayer();
            TaskScheduler.shutdown();
        }
    }

    /**
     * Unregisters a control point
     *
     * @param controlPoint - control point to destroy
     */
    public static void unregisterCP(ControlPointHandle controlPoint)
    {
        if (cpDiscovery != null)
        {
            cpDiscovery.unregisterControlPoint(controlPoint);
        }
    }

    /**
     * This function unsets DmrDeviceListener for callback device add/remove.
     *
     * @param eventListener - listener of event
     */
    public static void unregisterDeviceDiscoveryListener(ActionHandler eventListener)
    {
        if (deviceManager != null)
        {
            deviceManager.removeDiscoveryListener(eventListener);
        }
        else
        {
            logger.errorAndStore("unregisterDeviceDiscoveryListener",
                                 "UPnPManager NOT INITIALIZED!");
        }
    }

    /**
     * Removes the filter of SSDP NOTIFY messages when a device that matches to the
     * pattern is found.
     *
     * @param appID - application identifier
     *
     * @return error code
     */
    public static ErrorCode unregisterSearchTarget(String appID)
    {
        ErrorCode ret = DeviceListManager.unregisterSearchTarget(appID);

        if (ret != ErrorCode.AS_SUCCESS)
        {
            logger.errorAndStore("unregisterSearchTarget",
                                 "unregister applicationID with search target failed");
        }

        return ret;
    }
}
