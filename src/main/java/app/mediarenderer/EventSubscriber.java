/*
 * Subscribes to the event URL of every service of one renderer and filters the notifications it
 * receives. onEventReceived extracts the LastChange variable and parses it into CpArgument pairs.
 * It forwards them to the ItemsListener when the ListFilter accepts them, when a CurrentTrackURI
 * is present or when TransportStatus is ERROR_OCCURRED. Before forwarding, CurrentTrackURI values
 * are mapped back to file paths where the controller can do so. lock guards reads and writes of
 * listener and filter. unsubscribeAll only acts after a subscribe call has succeeded.
 */
package app.mediarenderer;

import android.util.Xml;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;
import app.listeners.ItemsListener;
import app.support.CommonUtils;
import app.support.CpArgument;
import app.support.Logger;
import app.upnp.CpUtils;
import app.upnp2.CpDeviceDescriptionInfo;
import app.upnp2.ServiceDescription;
import subscription.SubscribeCallback;
import subscription.SubscribeInfo;
import subscription.SubscriptionFacade;
import upnp.transport.IpInfo;
import upnp.transport.NetworkLayer;
import uri.UriParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EventSubscriber implements SubscribeCallback {
    public static final Logger LOG = Logger.create2("EventHandler", "UPNP");
    public final MediaRendererController controller;
    public final CpDeviceDescriptionInfo config;
    /**
     * One SubscribeInfo per subscribed service; unsubscribeAll empties it.
     */
    public final List<SubscribeInfo> subscriptions;
    public final Object lock;
    public ListFilter filter;
    public ItemsListener listener;

    /**
     * Set once any service subscription succeeds; it blocks repeated subscribe calls and gates
     * unsubscribeAll.
     */
    public boolean subscribed;

    public EventSubscriber(MediaRendererController controller, CpDeviceDescriptionInfo config, ListFilter filter) {
        this.subscriptions = new ArrayList<SubscribeInfo>();
        this.lock = new Object();
        this.controller = controller;
        this.config = config;
        this.filter = filter;
        this.listener = null;
        this.subscribed = false;
    }

    @Override
    public void onSubscribeResult(SubscribeInfo subscribeInfo, ErrorCode errorCode, String s) {

    }

    @Override
    public void onEventReceived(String input) {
        // Each failed step (an unparsable notification, a missing LastChange, an unparsable
        // LastChange) logs and drops the event without notifying.
        List<CpArgument> parameters = CpUtils.parseEventXml(input);
        if (parameters == null) {
            LOG.errorAndStore("onEventReceived", "error in parsing the event notify message");
            return;
        }
        boolean currentTrackUriFound = false;
        String result = CommonUtils.findArgValue(parameters, "LastChange");
        if (result == null) {
            LOG.info("onEventReceived", "LastChange event not found in onEventReceived !!");
            return;
        }
        List<CpArgument> lastChangeParameters = parseLastChange(result);
        if (lastChangeParameters == null) {
            LOG.errorAndStore("onEventReceived", "_ParseLastChange failed!!");
            return;
        }
        boolean notify;
        synchronized (lock) {
            // Without a filter, only the two built-in triggers below can forward an event. For
            // example, with filter null a LastChange holding only a Volume value is dropped, while
            // one with TransportStatus ERROR_OCCURRED is forwarded.
            notify = (this.filter != null) ? this.filter.accept(lastChangeParameters) : false;
        }

        if (CommonUtils.findArgValue(lastChangeParameters, "CurrentTrackURI") != null)
            currentTrackUriFound = true;

        boolean transportError = false;
        String status = CommonUtils.findArgValue(lastChangeParameters, "TransportStatus");
        if ("ERROR_OCCURRED".equals(status))
            transportError = true;

        if (notify || currentTrackUriFound || transportError) {
            notifyListener(lastChangeParameters);
        }
    }

    public void notifyListener(List<CpArgument> parameters) {
        synchronized (lock) {
            // This early check skips building the copy when no listener is set. It is repeated
            // below because the lock is released while copying.
            if (listener == null) {
                LOG.errorAndStore("eventNotificationReceived", "event listener is not set!");
                return;
            }
        }
        // The listener receives new CpArgument copies, never the parsed instances.
        List<CpArgument> parametersCopy = new ArrayList<CpArgument>();
        for (CpArgument p : parameters) {
            if (p.getName().equals("CurrentTrackURI")) {
                // report the local file path instead of the served URI when it can be resolved
                String filePath = controller.getFilePathFromUri(config.getDetectedInterfaceIp(), p.getValue());
                // A null lookup keeps the served URI as the value.
                if (filePath != null) {
                    CpArgument parameterClone = new CpArgument(p.getName(), filePath);
                    parametersCopy.add(parameterClone);
                } else {
                    CpArgument parameterClone = new CpArgument(p);
                    parametersCopy.add(parameterClone);
                }
            } else {
                CpArgument parameterClone = new CpArgument(p);
                parametersCopy.add(parameterClone);
            }
        }

        final String udnWithInterface = config.getUdnWithInterface();
        synchronized (lock) {
            // The callback runs while lock is held, so setListener, clearListener and clearFilter
            // wait until it returns.
            if (listener != null)
                this.listener.onItemsLoaded(udnWithInterface, parametersCopy);
        }
    }

    /**
     * Returns null on any setup or parse error, which onEventReceived treats as failure. Namespace
     * processing is off, so tag names keep their prefixes.
     */
    public List<CpArgument> parseLastChange(String lastChangeString) {
        XmlPullParser xmlParser = Xml.newPullParser();
        List<CpArgument> parameters = null;
        try {
            xmlParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            xmlParser.setInput(new StringReader(lastChangeString));
        } catch (XmlPullParserException e) {
            LOG.errorAndStore("parseLastChange", "XmlParser init failed");
            return null;
        }
        try {
            // This next() moves from the document start to the root element, and the first next()
            // in parseEvents steps past it, so the root is never parsed as an argument.
            xmlParser.next();
            parameters = parseEvents(xmlParser);
        } catch (XmlPullParserException | IOException e) {
            LOG.errorAndStore("parseLastChange", "Xml parsing failed");
            return null;
        }
        return parameters;
    }

    /**
     * Collects the non-null results of CpUtils.parseArgument for start tags until END_DOCUMENT;
     * input with no further start tags yields an empty list.
     */
    public static List<CpArgument> parseEvents(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        List<CpArgument> arguments = new ArrayList<CpArgument>();
        int eventType = xmlParser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_TAG) {
                eventType = xmlParser.next();
                continue;
            }
            CpArgument arg = CpUtils.parseArgument(xmlParser);
            if (arg != null)
                arguments.add(arg);
            // The event is read here, not advanced, so parseArgument must leave the parser past
            // the tag it consumed, or the loop repeats on that tag.
            eventType = xmlParser.getEventType();
        }
        return arguments;
    }

    public void setListener(ItemsListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Returns AS_SUCCESS only when every service in the device's list was subscribed.
     */
    public ErrorCode subscribe() {
        if (this.subscribed) {
            return ErrorCode.AS_MRCP_SUBSCRIBE_ALREADY_STARTED;
        }

        String deviceIp = config.getIp();
        int devicePort = config.getPort();
        String udnInterface = config.getUdnWithInterface();
        // The host string has the form HOST:<deviceIp>:<devicePort>.
        String host = "HOST" + ":" + deviceIp + ":" + devicePort;
        List<IpInfo> configuredSockInfoList = NetworkLayer.getConfiguredTcpPorts();
        // An empty port list is only logged; the search below then finds nothing and
        // AS_MRCP_PLAYER_NOT_FOUND is returned.
        if (configuredSockInfoList.isEmpty()) {
            LOG.debug("subscribe", "Get Configured Tcp Ports failed.");
        }
        // events are delivered to the local port on the interface the device was found on
        String interfaceIp = config.getDetectedInterfaceIp();
        String deliveryUrl = null;
        for (IpInfo sockInfo : configuredSockInfoList) {
            if (sockInfo.getIpAddress().equals(interfaceIp)) {
                deliveryUrl = "http" + "://" + sockInfo.getIpAddress() + ":" + sockInfo.getRunningPort();
                break;
            }
        }
        if (deliveryUrl == null || deliveryUrl.isEmpty()) {
            return ErrorCode.AS_MRCP_PLAYER_NOT_FOUND;
        }
        // Services are subscribed in list order and the method returns at the first failure;
        // subscriptions already made stay in the list, and subscribed stays true.
        for (ServiceDescription service : config.getServiceList()) {
            String subscribeUrl = null;
            subscribeUrl = UriParser.toAbsoluteUrl(service.getEventSubUrl(),
                    config.getUrlBase(),
                    config.getIp(),
                    config.getPort(),
                    config.getLocationUrl());
            if (subscribeUrl == null || subscribeUrl.isEmpty())
                return ErrorCode.AS_FAILURE;

            SubscribeInfo subscribeInfo = null;
            try {
                // This instance is passed as the callback, so notifications arrive in
                // onEventReceived.
                subscribeInfo = SubscriptionFacade.subscribe(
                        udnInterface, host, this.controller.getUserAgent(),
                        deliveryUrl, subscribeUrl, this);
                this.subscriptions.add(subscribeInfo);
                this.subscribed = true;
            } catch (ErrorException e) {
                LOG.debug("subscribe", "Subscription to the device " + udnInterface + " failed.");
                return ErrorCode.AS_MRCP_SUBSCRIBE_FAILURE;
            }
        }
        return ErrorCode.AS_SUCCESS;
    }

    public void clearListener() {
        synchronized (lock) {
            listener = null;
        }
    }

    public void clearFilter() {
        synchronized (lock) {
            this.filter = null;
        }
    }

    public ErrorCode unsubscribeAll() {
        if (!this.subscribed) {
            return ErrorCode.AS_MRCP_DEVICE_NOT_SUBSCRIBED;
        }

        String deviceIp = null;
        int devicePort;
        synchronized (lock) {
            deviceIp = config.getIp();
            devicePort = config.getPort();
        }
        String host = "HOST" + ":" + deviceIp + ":" + devicePort;
        // Each subscription is released with the same host form that subscribe uses. Failures are
        // only logged, so the result is AS_SUCCESS whenever subscribed was set.
        this.subscriptions.iterator().forEachRemaining(sub -> unsubscribe(host, sub));
        this.subscribed = false;
        this.subscriptions.clear();
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Logs the outcome by subscription index instead of returning it.
     */
    public static void unsubscribe(String host, SubscribeInfo sub) {
        ErrorCode error = SubscriptionFacade.unsubscribe(sub, host);
        if (error != ErrorCode.AS_SUCCESS) {
            LOG.errorAndStore("unsubscribe", "Error in unsubscribing from index = " + sub.getIndex());
        } else {
            LOG.info("unsubscribe", "unsubscribed from index = " + sub.getIndex());
        }
    }
}
