/*
 * The media-server control point of the native core's stand-in (see AllShareFrameworkCoreNativeAPI,
 * whose MSCP calls come here). It sends the standard UPnP ContentDirectory and ConnectionManager
 * actions through the program's own SOAP path (GenericCPManager, ControlApi), subscribes to a
 * server's ContentDirectory events through SubscriptionFacade, reads the DIDL-Lite results into
 * AllShareObject/AllShareResource, and posts a file or a URI's body to an importUri over HTTP with
 * progress. As the native core did, a call returns 0 once sent and fills the RequestID (the SOAP
 * session's ID; a post has an ID of its own) that its answer will carry; answers go to MSCPWrapper's
 * upcalls from one thread of their own, a failed action also to onErrorResponse with the
 * server's description.
 */
package com.samsung.android.allshare.framework.core.mediashare;

import android.text.TextUtils;
import android.util.Xml;

import com.samsung.android.allshare.framework.core.mediashare.api.mediasharing.MSCPWrapper;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DeviceActionArgument;
import com.samsung.android.allshare.framework.core.mediashare.data.common.RequestID;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareAttributes;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareObject;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareResource;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.AllShareThumbnailInfo;
import com.samsung.android.allshare.framework.core.mediashare.data.mediasharing.GetObjectsResponse;
import com.samsung.android.upnp.common.ErrorException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.support.CommonUtils;
import app.support.CpArgument;
import app.upnp.device.DeviceAbility;
import app.upnp.device.GenericCPManager;
import app.upnp.device.GenericCpInfo;
import app.upnp2.CpDeviceDescriptionInfo;
import app.upnp2.ServiceDescription;
import subscription.SubscribeCallback;
import subscription.SubscribeInfo;
import subscription.SubscriptionFacade;
import upnp.mediashare.UPnPManager;
import upnp.transport.IpInfo;
import upnp.transport.NetworkLayer;
import upnp.transport.OutgoingTcpSession;
import uri.UriParser;

final class MediaServerControlPoint implements DeviceAbility {
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory";
    static final String CM = "urn:schemas-upnp-org:service:ConnectionManager";
    static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    /** A post's transport states: in progress, completed, failed, stopped. */
    static final int SENDING = 2, SENT = 3, FAILED = 4, STOPPED = 5;

    /** What to do with an action's answer: its request ID, error code (0: success) and output. */
    interface Answer {
        void answer(MSCPWrapper wrapper, int requestId, int error, List results);
    }

    /** One post of a source to an importUri. */
    static final class Post {
        final int id;
        final String destination, source, contentType;
        volatile boolean stopped;
        volatile HttpURLConnection connection;

        Post(int id, String destination, String source, String contentType) {
            this.id = id;
            this.destination = destination;
            this.source = source;
            this.contentType = contentType;
        }
    }

    final Map<Integer, Answer> pending = new HashMap<>();
    final Map<String, SubscribeInfo> subscriptions = new ConcurrentHashMap<>();
    final Map<Integer, Post> posts = new ConcurrentHashMap<>();
    final AtomicInteger postIds = new AtomicInteger();
    final ExecutorService delivery = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "mscp-answers");
        thread.setDaemon(true);
        return thread;
    });
    GenericCpInfo handle;
    /** Device notifications go to the wrapper between startMSCP and stopMSCP. */
    volatile boolean started;

    synchronized GenericCpInfo handle() {
        if (handle == null) {
            handle = GenericCPManager.getInstance().registerHandle(new ArrayList<>(List.of(MEDIA_SERVER)), this);
        }
        return handle;
    }

    int start() {
        handle();
        started = true;
        return AllShareFrameworkCoreNativeAPI.SUCCESS;
    }

    int stop() {
        started = false;
        for (String udn : subscriptions.keySet()) {
            unsubscribe(udn);
        }
        for (Post post : posts.values()) {
            stopPost(post.id);
        }
        synchronized (this) {
            if (handle != null) {
                GenericCPManager.getInstance().unregisterHandle(handle);
                handle = null;
            }
            pending.clear();
        }
        return AllShareFrameworkCoreNativeAPI.SUCCESS;
    }

    static CpDeviceDescriptionInfo device(String udn) {
        return udn == null || UPnPManager.cpDiscovery == null ? null : UPnPManager.getDeviceInfo(udn);
    }

    /** Sends an action (arguments as name, value pairs, values written as given) to a server. */
    synchronized int send(String udn, String service, String action, RequestID requestID, Answer answer,
            String... arguments) {
        CpDeviceDescriptionInfo device = device(udn);
        if (device == null) {
            return AllShareFrameworkCoreNativeAPI.FAILURE;
        }
        List<CpArgument> args = new ArrayList<>();
        for (int i = 0; i < arguments.length; i += 2) {
            args.add(new CpArgument(arguments[i], arguments[i + 1]));
        }
        try {
            OutgoingTcpSession session = GenericCPManager.getInstance().sendAction(handle(), device, service, action, args);
            pending.put(session.getId(), answer);
            if (requestID != null) {
                requestID.requestID = session.getId();
            }
            return AllShareFrameworkCoreNativeAPI.SUCCESS;
        } catch (ErrorException e) {
            return AllShareFrameworkCoreNativeAPI.FAILURE;
        }
    }

    @Override
    public synchronized void onResult(OutgoingTcpSession session, ErrorCode errorCode, List results, String detail) {
        int id = session.getId();
        Answer answer = pending.remove(id);
        if (answer == null) {
            return;
        }
        int error = AllShareFrameworkCoreNativeAPI.code(errorCode);
        delivery.execute(() -> {
            MSCPWrapper wrapper = MSCPWrapper.getInstance();
            answer.answer(wrapper, id, error, results);
            if (error != 0) {
                wrapper.onErrorResponse(id, error, detail);
            }
        });
    }

    @Override
    public void onDeviceChanged(CpDeviceDescriptionInfo device, ActionError event) {
        if (started) {
            String name = device.getFriendlyName() == null ? "" : device.getFriendlyName();
            delivery.execute(() -> MSCPWrapper.getInstance().onDeviceNotify(
                    event == ActionError.DEVICE_ADDED ? 0 : 1, device.getUdnWithInterface(), name));
        }
    }

    static String value(List results, String name) {
        return results == null ? null : CommonUtils.findArgValue(results, name);
    }

    static int number(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- answers

    /** GetSearchCapabilities, GetSortCapabilities, GetSystemUpdateID: their one output. */
    static Answer info(String action, String output) {
        return (wrapper, id, error, results) -> wrapper.onGetDMSInfoResponse(id, action, error, value(results, output));
    }

    /** Browse and Search: the objects of the Result, with the counts. */
    static Answer objects(String action) {
        return (wrapper, id, error, results) -> {
            GetObjectsResponse response = new GetObjectsResponse();
            response.objects = new ArrayList<>();
            if (error == 0) {
                response.objects = didl(value(results, "Result"));
                response.returnedCount = number(value(results, "NumberReturned"));
                response.matchedCount = number(value(results, "TotalMatches"));
            }
            wrapper.onGetObjectListResponse(id, action, error, response);
        };
    }

    /** CreateObject: the importUri of the object made; ImportResource, ExportResource: the TransferID. */
    static Answer operation(String action) {
        return (wrapper, id, error, results) -> {
            String info = null;
            if (error == 0 && action.equals("CreateObject")) {
                for (AllShareObject object : didl(value(results, "Result"))) {
                    for (AllShareResource resource : object.resources) {
                        for (AllShareAttributes attribute : resource.resource_attributes) {
                            info = attribute.name.equals("importUri") ? attribute.value : info;
                        }
                    }
                }
            } else if (error == 0) {
                info = value(results, "TransferID");
            }
            wrapper.onObjectOperationResponse(id, action, error, info);
        };
    }

    static final Answer COMMON = (wrapper, id, error, results) -> wrapper.onCommonResponse(id, error);

    static final Answer PROGRESS = (wrapper, id, error, results) -> {
        if (error == 0) {
            wrapper.onGetTransferProgressResponse(id, error, value(results, "TransferStatus"),
                    number(value(results, "TransferLength")), number(value(results, "TransferTotal")));
        }
    };

    static final Answer PROTOCOL_INFO = (wrapper, id, error, results) ->
            wrapper.onGetProtocolInfoResponse(id, error, value(results, "Source"), value(results, "Sink"));

    // ---------------------------------------------------------------- DIDL-Lite

    /** The objects of a DIDL-Lite document: types 0 image, 1 audio, 2 video, 3 container, 4 other. */
    static ArrayList<AllShareObject> didl(String text) {
        ArrayList<AllShareObject> objects = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return objects;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(text));
            AllShareObject object = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("item") || name.equals("container")) {
                    object = new AllShareObject();
                    object.objectID = parser.getAttributeValue(null, "id");
                    object.parentID = parser.getAttributeValue(null, "parentID");
                    object.type = name.equals("container") ? 3 : 4;
                    object.resources = new ArrayList<>();
                    object.attributes = new ArrayList<>();
                    objects.add(object);
                } else if (name.equals("res") && object != null) {
                    object.resources.add(resource(parser));
                } else if (object != null) {
                    String value = parser.nextText().trim();
                    if (name.equals("dc:title")) {
                        object.objectName = value;
                    } else if (name.equals("upnp:class")) {
                        object.upnpClass = value;
                        object.type = value.startsWith("object.container") ? 3
                                : value.startsWith("object.item.imageItem") ? 0
                                : value.startsWith("object.item.audioItem") ? 1
                                : value.startsWith("object.item.videoItem") ? 2 : 4;
                    } else if (name.equals("dc:date")) {
                        object.date = value;
                    } else if (name.equals("upnp:albumArtURI")) {
                        object.thumbnail = new AllShareThumbnailInfo();
                        object.thumbnail.uri = value;
                    } else {
                        object.attributes.add(attribute(name, value));
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // What was read before the fault is kept.
        }
        return objects;
    }

    static AllShareAttributes attribute(String name, String value) {
        AllShareAttributes attribute = new AllShareAttributes();
        attribute.name = name;
        attribute.value = value;
        return attribute;
    }

    /** A res element: its attributes, and its URI text. */
    static AllShareResource resource(XmlPullParser parser) throws XmlPullParserException, IOException {
        AllShareResource resource = new AllShareResource();
        resource.resource_attributes = new ArrayList<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            resource.resource_attributes.add(attribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
        }
        resource.protocolInfo = String.valueOf(parser.getAttributeValue(null, "protocolInfo"));
        String[] protocol = resource.protocolInfo.split(":");
        resource.transport = protocol[0];
        resource.mimeType = protocol.length > 2 ? protocol[2] : null;
        resource.size = number(parser.getAttributeValue(null, "size"));
        resource.duration = parser.getAttributeValue(null, "duration");
        resource.bitrate = parser.getAttributeValue(null, "bitrate");
        resource.resolution = parser.getAttributeValue(null, "resolution");
        resource.URI = parser.nextText().trim();
        String path = resource.URI.replaceFirst("[?#].*", "");
        int dot = path.lastIndexOf('.');
        resource.extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase() : null;
        return resource;
    }

    /** CreateObject's Elements: the object as a DIDL-Lite item (or container) in that container. */
    static String elements(String container, AllShareObject object) {
        boolean folder = object.type == 3;
        String upnpClass = object.upnpClass != null ? object.upnpClass
                : object.type == 0 ? "object.item.imageItem" : object.type == 1 ? "object.item.audioItem"
                : object.type == 2 ? "object.item.videoItem" : folder ? "object.container" : "object.item";
        AllShareResource resource = object.resources == null || object.resources.isEmpty() ? null : object.resources.get(0);
        StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">")
                .append(folder ? "<container" : "<item").append(" id=\"\" parentID=\"")
                .append(TextUtils.htmlEncode(container)).append("\" restricted=\"0\"><dc:title>")
                .append(TextUtils.htmlEncode(String.valueOf(object.objectName))).append("</dc:title><upnp:class>")
                .append(upnpClass).append("</upnp:class>");
        if (!folder) {
            b.append("<res protocolInfo=\"").append(TextUtils.htmlEncode(resource == null || resource.protocolInfo == null
                    ? "*:*:*:*" : resource.protocolInfo)).append('"');
            if (resource != null && resource.size > 0) {
                b.append(" size=\"").append(resource.size).append('"');
            }
            b.append("/>");
        }
        return b.append(folder ? "</container>" : "</item>").append("</DIDL-Lite>").toString();
    }

    // ---------------------------------------------------------------- events

    /** Subscribes to a server's ContentDirectory; its events go to onEventNotify. */
    int subscribe(String udn) {
        CpDeviceDescriptionInfo device = device(udn);
        if (subscriptions.containsKey(String.valueOf(udn))) {
            return AllShareFrameworkCoreNativeAPI.SUCCESS;
        }
        if (device == null || device.serviceList == null) {
            return AllShareFrameworkCoreNativeAPI.FAILURE;
        }
        String delivery = null;
        for (Object port : NetworkLayer.getConfiguredTcpPorts()) {
            IpInfo info = (IpInfo) port;
            if (info.getIpAddress().equals(device.getDetectedInterfaceIp())) {
                delivery = "http://" + info.getIpAddress() + ":" + info.getRunningPort();
            }
        }
        for (ServiceDescription service : device.serviceList) {
            if (delivery != null && service.serviceType != null && service.serviceType.startsWith(CDS)) {
                String eventUrl = UriParser.toAbsoluteUrl(service.getEventSubUrl(), device.getUrlBase(), device.getIp(),
                        device.getPort(), device.getLocationUrl());
                try {
                    subscriptions.put(udn, SubscriptionFacade.subscribe(udn, host(device), null, delivery, eventUrl,
                            events(udn)));
                    return AllShareFrameworkCoreNativeAPI.SUCCESS;
                } catch (ErrorException e) {
                    return AllShareFrameworkCoreNativeAPI.FAILURE;
                }
            }
        }
        return AllShareFrameworkCoreNativeAPI.FAILURE;
    }

    static String host(CpDeviceDescriptionInfo device) {
        return "HOST:" + device.getIp() + ":" + device.getPort();
    }

    int unsubscribe(String udn) {
        SubscribeInfo info = udn == null ? null : subscriptions.remove(udn);
        CpDeviceDescriptionInfo device = device(udn);
        if (info == null) {
            return AllShareFrameworkCoreNativeAPI.FAILURE;
        }
        return AllShareFrameworkCoreNativeAPI.code(SubscriptionFacade.unsubscribe(info,
                device == null ? null : host(device)));
    }

    /** A GENA event's variables (SystemUpdateID, ContainerUpdateIDs, ...) to onEventNotify. */
    SubscribeCallback events(String udn) {
        return new SubscribeCallback() {
            @Override
            public void onSubscribeResult(SubscribeInfo info, ErrorCode errorCode, String message) {
                if (errorCode != ErrorCode.AS_SUCCESS) {
                    subscriptions.remove(udn, info);
                }
            }

            @Override
            public void onEventReceived(String body) {
                ArrayList<DeviceActionArgument> variables = new ArrayList<>();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(body));
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
                            variables.add(new DeviceActionArgument(parser.getName(), parser.nextText()));
                        }
                    }
                } catch (XmlPullParserException | IOException e) {
                    return;
                }
                delivery.execute(() -> MSCPWrapper.getInstance().onEventNotify(udn, variables));
            }
        };
    }

    // ---------------------------------------------------------------- HTTP POST upload

    /** Posts a local file (path or file: URI) or an http URI's body to an importUri, from a thread. */
    int post(String destination, String source, String contentType, RequestID requestID) {
        File file = new File(source.startsWith("file://") ? source.substring(7) : source);
        if (destination == null || !(source.startsWith("http://") || source.startsWith("https://") || file.isFile())) {
            return AllShareFrameworkCoreNativeAPI.FAILURE;
        }
        Post post = new Post(postIds.incrementAndGet(), destination, source, contentType);
        requestID.requestID = post.id;
        posts.put(post.id, post);
        Thread thread = new Thread(() -> upload(post), "mscp-post");
        thread.setDaemon(true);
        thread.start();
        return AllShareFrameworkCoreNativeAPI.SUCCESS;
    }

    void upload(Post post) {
        long total = -1, sent = 0;
        int status = FAILED;
        String name = post.source.substring(post.source.lastIndexOf('/') + 1);
        InputStream in = null;
        try {
            if (post.source.startsWith("http")) {
                HttpURLConnection get = (HttpURLConnection) new URL(post.source).openConnection();
                get.setReadTimeout(30000);
                in = get.getInputStream();
                total = get.getContentLengthLong();
            } else {
                File file = new File(post.source.startsWith("file://") ? post.source.substring(7) : post.source);
                in = new FileInputStream(file);
                total = file.length();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(post.destination).openConnection();
            post.connection = connection;
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", TextUtils.isEmpty(post.contentType)
                    ? "application/octet-stream" : post.contentType);
            String userAgent = AllShareFrameworkCoreNativeAPI.getDefaultUserAgent();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (total >= 0) {
                connection.setFixedLengthStreamingMode(total);
            } else {
                connection.setChunkedStreamingMode(0);
            }
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[65536];
                for (int n = in.read(buffer); n >= 0 && !post.stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    sent += n;
                    if (sent < total) {
                        MSCPWrapper.getInstance().onGetTransportStatusResponse(post.id, name, SENDING, total, sent);
                    }
                }
            }
            if (!post.stopped && connection.getResponseCode() / 100 == 2) {
                status = SENT;
            }
        } catch (IOException | RuntimeException e) {
            // A failed or stopped post.
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                // Closed already.
            }
            if (post.connection != null) {
                post.connection.disconnect();
            }
        }
        posts.remove(post.id);
        MSCPWrapper.getInstance().onGetTransportStatusResponse(post.id, name, post.stopped ? STOPPED : status,
                Math.max(total, sent), sent);
    }

    /** Stops a running post: the server drops what it got. */
    int stopPost(int id) {
        Post post = posts.get(id);
        if (post == null) {
            return AllShareFrameworkCoreNativeAPI.FAILURE;
        }
        post.stopped = true;
        HttpURLConnection connection = post.connection;
        if (connection != null) {
            connection.disconnect();
        }
        return AllShareFrameworkCoreNativeAPI.SUCCESS;
    }
}
