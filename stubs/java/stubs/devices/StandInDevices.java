/*
 * Stand-in devices on the loopback interface: a plain program, not a product. A TV can't be had
 * here, so this plays the devices that the service's UPnP control point talks to, at 127.0.0.2
 * (the service drops SSDP from its own address): a media renderer (MediaRenderer:1 with
 * AVTransport, RenderingControl and ConnectionManager, see Renderer), a screen-sharing device
 * (see ScreenSharing) and, when a folder is named, a media server serving it (MediaServer:1 with
 * ContentDirectory and ConnectionManager, see MediaServer). It answers SSDP (Ssdp), serves the
 * device and service descriptions over HTTP, takes SOAP actions and GENA subscriptions, and sends
 * events. Written from what the service's own code sends and reads.
 *
 * From a test: StandInDevices d = StandInDevices.start("127.0.0.2", 0, targets[, folder]); ...
 * d.stop(); As a program: java stubs.devices.StandInDevices [--host 127.0.0.2] [--port N]
 * [--notify 127.0.0.1:3942]... [--media DIR] runs until killed.
 */
package stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInDevices {
    public static final String SERVER = "Linux UPnP/1.0 StandInDevices/1.0";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final int TIMEOUT = 1800;

    /** An action's reply: the UPnP error code and description of a SOAP fault. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /** What a device does with one SOAP action: the output arguments in order. */
    interface Handler {
        Map<String, String> act(String service, String action, Map<String, String> in) throws Fault;
    }

    /** One service: its actions ("Name(in,..)out,.."), evented variables and subscribers. */
    static final class Service {
        final String name;
        final String type;
        final Map<String, String[][]> actions = new LinkedHashMap<>();
        final boolean lastChange;
        final Supplier<Map<String, String>> evented;
        final Map<String, String> sent = new HashMap<>();
        final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

        Service(String name, String type, boolean lastChange, Supplier<Map<String, String>> evented,
                String... specs) {
            this.name = name;
            this.type = type;
            this.lastChange = lastChange;
            this.evented = evented;
            for (String spec : specs) {
                int open = spec.indexOf('('), close = spec.indexOf(')');
                actions.put(spec.substring(0, open), new String[][]{
                        split(spec.substring(open + 1, close)), split(spec.substring(close + 1))});
            }
        }

        static String[] split(String list) {
            return list.isEmpty() ? new String[0] : list.split(",");
        }
    }

    /** One root device: the paths under prefix, its identity and services. */
    static final class Device {
        final String prefix;
        final String udn = "uuid:" + UUID.randomUUID();
        final String type;
        final String friendlyName;
        final String extra;
        final List<Service> services;
        final Handler handler;

        Device(String prefix, String type, String friendlyName, String extra, Handler handler,
               Service... services) {
            this.prefix = prefix;
            this.type = type;
            this.friendlyName = friendlyName;
            this.extra = extra;
            this.handler = handler;
            this.services = Arrays.asList(services);
        }

        /** The (NT or ST, USN) pairs that SSDP announces and answers for this device. */
        List<String[]> targets() {
            List<String[]> list = new ArrayList<>();
            list.add(new String[]{"upnp:rootdevice", udn + "::upnp:rootdevice"});
            list.add(new String[]{udn, udn});
            list.add(new String[]{type, udn + "::" + type});
            for (Service s : services) {
                list.add(new String[]{s.type, udn + "::" + s.type});
            }
            return list;
        }
    }

    static final class Subscription {
        final String sid = "uuid:" + UUID.randomUUID();
        final URI callback;
        volatile long expiresAt;
        int seq;

        Subscription(URI callback) {
            this.callback = callback;
        }
    }

    final String host;
    final HttpServer http;
    final ExecutorService workers = Executors.newCachedThreadPool(daemon("stand-in-http"));
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("stand-in-timer"));
    final List<InetSocketAddress> notifyTargets = new CopyOnWriteArrayList<>();
    final Renderer renderer;
    final ScreenSharing screenSharing;
    final Device rendererDevice;
    final Device screenSharingDevice;
    final MediaServer mediaServer;
    final Device mediaServerDevice;
    final List<Device> devices;
    Ssdp ssdp;

    StandInDevices(String host, int port, Path media) throws IOException {
        this.host = host;
        this.http = HttpServer.create(new InetSocketAddress(host, port), 16);
        this.renderer = new Renderer(this);
        this.screenSharing = new ScreenSharing();
        this.rendererDevice = renderer.device();
        this.screenSharingDevice = screenSharing.device();
        this.mediaServer = media == null ? null : new MediaServer(this, media);
        this.mediaServerDevice = media == null ? null : mediaServer.device();
        this.devices = media == null ? Arrays.asList(rendererDevice, screenSharingDevice)
                : Arrays.asList(rendererDevice, screenSharingDevice, mediaServerDevice);
    }

    /**
     * Starts the devices on host (use 127.0.0.2) with HTTP on port (0 = a free one), and sends
     * NOTIFY ssdp:alive to the group and to each notify target (such as 127.0.0.1:3942, the
     * service's unicast SSDP port), since multicast on lo may not reach the service. With a media
     * folder (an existing directory), a media server serving it is started too.
     */
    public static StandInDevices start(String host, int port, List<InetSocketAddress> notifyTargets, Path media)
            throws IOException {
        if (media != null && !Files.isDirectory(media)) {
            throw new IOException("not a folder: " + media);
        }
        StandInDevices d = new StandInDevices(host, port, media);
        d.notifyTargets.addAll(notifyTargets);
        d.publish();
        d.http.setExecutor(d.workers);
        d.http.createContext("/", d::handle);
        d.http.start();
        try {
            d.ssdp = new Ssdp(d);
        } catch (IOException e) {
            d.http.stop(0);
            throw e;
        }
        d.ssdp.announce(true);
        return d;
    }

    public static StandInDevices start(String host, int port, List<InetSocketAddress> notifyTargets)
            throws IOException {
        return start(host, port, notifyTargets, null);
    }

    public static StandInDevices start() throws IOException {
        return start("127.0.0.2", 0, List.of());
    }

    /** Sends NOTIFY ssdp:byebye for the devices and closes every socket and thread. */
    public void stop() {
        ssdp.announce(false);
        ssdp.close();
        http.stop(0);
        timer.shutdownNow();
        workers.shutdownNow();
        renderer.abort();
        if (mediaServer != null) {
            mediaServer.abort();
        }
    }

    /** Adds a unicast target for NOTIFY datagrams, then sends ssdp:alive again to everyone. */
    public void addNotifyTarget(InetSocketAddress target) {
        notifyTargets.add(target);
        announce();
    }

    /** Sends NOTIFY ssdp:alive for the devices again. */
    public void announce() {
        ssdp.announce(true);
    }

    public String host() {
        return host;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public String rendererUdn() {
        return rendererDevice.udn;
    }

    public String screenSharingUdn() {
        return screenSharingDevice.udn;
    }

    /** The media server's UDN, or null when no media folder was named. */
    public String mediaServerUdn() {
        return mediaServer == null ? null : mediaServerDevice.udn;
    }

    public String rendererLocation() {
        return location(rendererDevice);
    }

    public String screenSharingLocation() {
        return location(screenSharingDevice);
    }

    /** The renderer's state, for tests that check what the service made it do. */
    public Renderer renderer() {
        return renderer;
    }

    public ScreenSharing screenSharing() {
        return screenSharing;
    }

    /** The media server, or null when no media folder was named. */
    public MediaServer mediaServer() {
        return mediaServer;
    }

    String location(Device d) {
        return "http://" + host + ":" + httpPort() + d.prefix + "/desc.xml";
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.2";
        int port = 0;
        List<InetSocketAddress> targets = new ArrayList<>();
        Path media = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host":
                    host = args[i + 1];
                    break;
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--notify":
                    String[] hp = args[i + 1].split(":");
                    targets.add(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])));
                    break;
                case "--media":
                    media = Path.of(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInDevices d = start(host, port, targets, media);
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        System.out.println("renderer " + d.rendererUdn() + " at " + d.rendererLocation());
        System.out.println("screen sharing " + d.screenSharingUdn() + " at " + d.screenSharingLocation());
        if (media != null) {
            System.out.println("media server " + d.mediaServerUdn() + " at " + d.location(d.mediaServerDevice)
                    + " serving " + d.mediaServer.folder());
        }
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            for (Device d : devices) {
                if (path.equals(d.prefix + "/desc.xml") && method.equals("GET")) {
                    reply(ex, 200, description(d), null);
                    return;
                }
                for (Service s : d.services) {
                    String base = d.prefix + "/" + s.name;
                    if (path.equals(base + ".xml") && method.equals("GET")) {
                        reply(ex, 200, scpd(s), null);
                    } else if (path.equals(base + "/control") && method.equals("POST")) {
                        control(ex, d, s);
                    } else if (path.equals(base + "/event")
                            && (method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE"))) {
                        event(ex, s, method);
                    } else {
                        continue;
                    }
                    return;
                }
            }
            if (mediaServer == null || !mediaServer.serve(ex, path, method)) {
                reply(ex, 404, "", null);
            }
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, String body, Map<String, String> headers) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("SERVER", SERVER);
        if (bytes.length > 0) {
            ex.getResponseHeaders().set("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
        }
        if (headers != null) {
            headers.forEach(ex.getResponseHeaders()::set);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    String description(Device d) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
                .append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:sec=\"http://www.sec.co.kr/dlna\">")
                .append("<specVersion><major>1</major><minor>0</minor></specVersion><device>")
                .append("<deviceType>").append(d.type).append("</deviceType>")
                .append("<friendlyName>").append(d.friendlyName).append("</friendlyName>")
                .append("<manufacturer>Samsung Electronics</manufacturer>")
                .append("<modelName>Stand-in</modelName><modelDescription>Loopback stand-in device</modelDescription>")
                .append("<UDN>").append(d.udn).append("</UDN>").append(d.extra).append("<serviceList>");
        for (Service s : d.services) {
            String base = d.prefix + "/" + s.name;
            b.append("<service><serviceType>").append(s.type).append("</serviceType><serviceId>")
                    .append(s.type.replace(":service:", ":serviceId:").replaceAll(":\\d+$", ""))
                    .append("</serviceId><SCPDURL>").append(base).append(".xml</SCPDURL><controlURL>")
                    .append(base).append("/control</controlURL><eventSubURL>").append(base)
                    .append("/event</eventSubURL></service>");
        }
        return b.append("</serviceList></device></root>").toString();
    }

    // Argument names whose state variable is not A_ARG_TYPE_<name>.
    static final Map<String, String> RELATED = pairs(
            "CurrentURI", "AVTransportURI", "CurrentURIMetaData", "AVTransportURIMetaData",
            "NextURI", "NextAVTransportURI", "NextURIMetaData", "NextAVTransportURIMetaData",
            "Speed", "TransportPlaySpeed", "CurrentSpeed", "TransportPlaySpeed",
            "Unit", "A_ARG_TYPE_SeekMode", "Target", "A_ARG_TYPE_SeekTarget",
            "CurrentTransportState", "TransportState", "CurrentTransportStatus", "TransportStatus",
            "NrTracks", "NumberOfTracks", "MediaDuration", "CurrentMediaDuration",
            "PlayMedium", "PlaybackStorageMedium", "RecordMedium", "RecordStorageMedium",
            "WriteStatus", "RecordMediumWriteStatus", "Track", "CurrentTrack",
            "TrackDuration", "CurrentTrackDuration", "TrackMetaData", "CurrentTrackMetaData",
            "TrackURI", "CurrentTrackURI", "RelTime", "RelativeTimePosition",
            "AbsTime", "AbsoluteTimePosition", "RelCount", "RelativeCounterPosition",
            "AbsCount", "AbsoluteCounterPosition", "Actions", "CurrentTransportActions",
            "Channel", "A_ARG_TYPE_Channel", "DesiredVolume", "Volume", "CurrentVolume", "Volume",
            "DesiredMute", "Mute", "CurrentMute", "Mute", "Source", "SourceProtocolInfo",
            "Sink", "SinkProtocolInfo", "AspectRatio", "X_AspectRatio", "Captions", "X_Captions",
            "EnabledCaptions", "X_EnabledCaptions", "ContainerID", "A_ARG_TYPE_ObjectID",
            "StartingIndex", "A_ARG_TYPE_Index", "RequestedCount", "A_ARG_TYPE_Count",
            "NumberReturned", "A_ARG_TYPE_Count", "TotalMatches", "A_ARG_TYPE_Count",
            "SearchCaps", "SearchCapabilities", "SortCaps", "SortCapabilities", "Id", "SystemUpdateID",
            "Elements", "A_ARG_TYPE_Result", "SourceURI", "A_ARG_TYPE_URI", "DestinationURI", "A_ARG_TYPE_URI");

    // State variable, data type and allowed values ("a|b"), where not a plain string.
    static final String[] VARIABLES = {
            "A_ARG_TYPE_InstanceID:ui4:", "A_ARG_TYPE_SeekMode:string:TRACK_NR|REL_TIME|ABS_TIME",
            "A_ARG_TYPE_Channel:string:Master", "TransportPlaySpeed:string:1",
            "TransportState:string:STOPPED|PLAYING|TRANSITIONING|PAUSED_PLAYBACK|NO_MEDIA_PRESENT",
            "TransportStatus:string:OK|ERROR_OCCURRED", "NumberOfTracks:ui4:", "CurrentTrack:ui4:",
            "RelativeCounterPosition:i4:", "AbsoluteCounterPosition:i4:", "Volume:ui2:", "Mute:boolean:",
            "A_ARG_TYPE_BrowseFlag:string:BrowseMetadata|BrowseDirectChildren", "A_ARG_TYPE_Index:ui4:",
            "A_ARG_TYPE_Count:ui4:", "A_ARG_TYPE_UpdateID:ui4:", "SystemUpdateID:ui4:", "A_ARG_TYPE_URI:uri:",
            "A_ARG_TYPE_TransferID:ui4:", "A_ARG_TYPE_TransferStatus:string:COMPLETED|ERROR|IN_PROGRESS|STOPPED"};

    static Map<String, String> pairs(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    static String related(String argument) {
        return RELATED.getOrDefault(argument, "A_ARG_TYPE_" + argument);
    }

    String scpd(Service s) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
                .append("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">")
                .append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        Set<String> variables = new LinkedHashSet<>();
        s.actions.forEach((name, args) -> {
            b.append("<action><name>").append(name).append("</name><argumentList>");
            for (int dir = 0; dir < 2; dir++) {
                for (String arg : args[dir]) {
                    variables.add(related(arg));
                    b.append("<argument><name>").append(arg).append("</name><direction>")
                            .append(dir == 0 ? "in" : "out").append("</direction><relatedStateVariable>")
                            .append(related(arg)).append("</relatedStateVariable></argument>");
                }
            }
            b.append("</argumentList></action>");
        });
        b.append("</actionList><serviceStateTable>");
        Set<String> evented = s.evented.get().keySet();
        if (!s.lastChange) {
            variables.addAll(evented);
        }
        if (s.lastChange) {
            b.append("<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>");
        }
        for (String v : variables) {
            String type = "string", allowed = "";
            for (String row : VARIABLES) {
                String[] f = row.split(":", -1);
                if (f[0].equals(v)) {
                    type = f[1];
                    allowed = f[2];
                }
            }
            b.append("<stateVariable sendEvents=\"")
                    .append(!s.lastChange && evented.contains(v) ? "yes" : "no").append("\"><name>")
                    .append(v).append("</name><dataType>").append(type).append("</dataType>");
            if (!allowed.isEmpty()) {
                b.append("<allowedValueList>");
                for (String a : allowed.split("\\|")) {
                    b.append("<allowedValue>").append(a).append("</allowedValue>");
                }
                b.append("</allowedValueList>");
            }
            if (v.equals("Volume")) {
                b.append("<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange>");
            }
            b.append("</stateVariable>");
        }
        return b.append("</serviceStateTable></scpd>").toString();
    }

    // ---------------------------------------------------------------- SOAP

    void control(HttpExchange ex, Device d, Service s) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String header = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "").trim();
        int hash = header.indexOf('#');
        String action = hash < 0 ? "" : header.substring(hash + 1);
        try {
            String[][] spec = s.actions.get(action);
            if (spec == null || !header.substring(0, hash).equals(s.type)) {
                throw new Fault(401, "Invalid Action");
            }
            // Actions and arguments are found with regular expressions rather than an XML parser,
            // so CDATA sections and XML comments inside arguments are not understood as a SOAP
            // server would understand them.
            Matcher m = Pattern.compile("<(\\w+:)?Body[^>]*>.*<(\\w+:)?" + action
                    + "(\\s[^>]*)?(/>|>(.*)</(\\w+:)?" + action + ">)", Pattern.DOTALL).matcher(body);
            if (!m.find()) {
                throw new Fault(401, "Invalid Action");
            }
            Map<String, String> in = new HashMap<>();
            Matcher a = Pattern.compile("<([\\w.-]+)(\\s[^>]*)?(/>|>(.*?)</\\1>)", Pattern.DOTALL)
                    .matcher(m.group(5) == null ? "" : m.group(5));
            while (a.find()) {
                in.put(a.group(1), unescape(a.group(4) == null ? "" : a.group(4)));
            }
            for (String arg : spec[0]) {
                if (!in.containsKey(arg)) {
                    throw new Fault(402, "Invalid Args");
                }
            }
            if (in.containsKey("InstanceID") && !in.get("InstanceID").trim().equals("0")) {
                throw new Fault(718, "Invalid InstanceID");
            }
            Map<String, String> out = d.handler.act(s.name, action, in);
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<s:Envelope xmlns:s=\"")
                    .append(SOAP_NS).append("\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                    .append(action).append("Response xmlns:u=\"").append(s.type).append("\">");
            for (String arg : spec[1]) {
                b.append('<').append(arg).append('>').append(escape(out.getOrDefault(arg, "")))
                        .append("</").append(arg).append('>');
            }
            b.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
            reply(ex, 200, b.toString(), Map.of("EXT", ""));
            publish();
        } catch (Fault f) {
            reply(ex, 500, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<s:Envelope xmlns:s=\"" + SOAP_NS
                    + "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code
                    + "</errorCode><errorDescription>" + escape(f.getMessage())
                    + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>", Map.of("EXT", ""));
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Only five named entities are decoded; numeric character references such as &#38; stay as
     * written, where an XML parser would turn them into characters.
     */
    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** Only hosts on this machine are contacted: localhost, 127.x.x.x and ::1. */
    static boolean isLocal(String host) {
        return host != null && (host.equals("localhost") || host.matches("127(\\.\\d{1,3}){3}")
                || host.equals("[::1]") || host.equals("::1"));
    }

    // ---------------------------------------------------------------- GENA

    void event(HttpExchange ex, Service s, String method) throws IOException {
        String sid = ex.getRequestHeaders().getFirst("SID");
        String callback = ex.getRequestHeaders().getFirst("CALLBACK");
        Subscription sub = sid == null ? null : s.subscriptions.get(sid);
        if (method.equals("UNSUBSCRIBE")) {
            reply(ex, sub != null && s.subscriptions.remove(sid) != null ? 200 : 412, "", null);
            return;
        }
        if (sid != null && (callback != null || ex.getRequestHeaders().getFirst("NT") != null)) {
            reply(ex, 400, "", null);
            return;
        }
        boolean fresh = sid == null;
        if (fresh) {
            // Only the first <URL> in CALLBACK is kept; UPnP lets a control point list several
            // URLs, to be tried in turn when delivery fails.
            Matcher m = Pattern.compile("<([^>]+)>").matcher(String.valueOf(callback));
            URI uri = m.find() ? URI.create(m.group(1).trim()) : null;
            // Callbacks to hosts outside this machine are refused with 412, which a UPnP device
            // does not do.
            if (uri == null || !"upnp:event".equals(ex.getRequestHeaders().getFirst("NT"))
                    || !isLocal(uri.getHost())) {
                reply(ex, 412, "", null);
                return;
            }
            sub = new Subscription(uri);
            s.subscriptions.put(sub.sid, sub);
        } else if (sub == null) {
            reply(ex, 412, "", null);
            return;
        }
        int seconds = TIMEOUT;
        // A TIMEOUT of Second-infinite, or no TIMEOUT at all, gets 1800 seconds, and longer
        // requests are cut to 1800; UPnP 1.0 also lets a device grant Second-infinite.
        Matcher t = Pattern.compile("Second-(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("TIMEOUT")));
        if (t.find()) {
            seconds = (int) Math.min(TIMEOUT, Long.parseLong(t.group(1)));
        }
        sub.expiresAt = System.currentTimeMillis() + seconds * 1000L;
        reply(ex, 200, "", Map.of("SID", sub.sid, "TIMEOUT", "Second-" + seconds));
        if (fresh && !s.evented.get().isEmpty()) {
            // The initial event (SEQ 0) comes first and carries the values as they are when it goes out.
            Subscription first = sub;
            timer.schedule(() -> send(s, first, s.evented.get()), 200, TimeUnit.MILLISECONDS);
        }
    }

    /** Sends each service's changed evented variables to its subscribers. */
    void publish() {
        for (Device d : devices) {
            for (Service s : d.services) {
                Map<String, String> changed = new LinkedHashMap<>();
                synchronized (s) {
                    s.evented.get().forEach((k, v) -> {
                        if (!v.equals(s.sent.put(k, v))) {
                            changed.put(k, v);
                        }
                    });
                }
                if (!changed.isEmpty()) {
                    for (Subscription sub : s.subscriptions.values()) {
                        // Changes before a subscription's initial event are in that event.
                        timer.execute(() -> {
                            if (sub.seq > 0) {
                                send(s, sub, changed);
                            }
                        });
                    }
                }
            }
        }
    }

    void send(Service s, Subscription sub, Map<String, String> vars) {
        // An expired subscription is dropped only when an event for it comes due, so a renewal
        // that arrives after expiry but before any event still succeeds here, where a UPnP device
        // answers 412.
        if (sub.expiresAt < System.currentTimeMillis()) {
            s.subscriptions.remove(sub.sid);
            return;
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
                .append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        if (s.lastChange) {
            StringBuilder e = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/")
                    .append(s.name.equals("AVTransport") ? "AVT" : "RCS").append("/\"><InstanceID val=\"0\">");
            vars.forEach((k, v) -> e.append('<').append(k)
                    .append(k.equals("Volume") || k.equals("Mute") ? " channel=\"Master\"" : "")
                    .append(" val=\"").append(escape(v)).append("\"/>"));
            e.append("</InstanceID></Event>");
            b.append("<e:property><LastChange>").append(escape(e.toString())).append("</LastChange></e:property>");
        } else {
            vars.forEach((k, v) -> b.append("<e:property><").append(k).append('>').append(escape(v))
                    .append("</").append(k).append("></e:property>"));
        }
        byte[] body = b.append("</e:propertyset>").toString().getBytes(StandardCharsets.UTF_8);
        URI u = sub.callback;
        int port = u.getPort() < 0 ? 80 : u.getPort();
        String path = (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath())
                + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        String head = "NOTIFY " + path + " HTTP/1.1\r\nHOST: " + u.getHost() + ":" + port
                + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: "
                + sub.sid + "\r\nSEQ: " + sub.seq++ + "\r\nCONTENT-LENGTH: " + body.length
                + "\r\nCONNECTION: close\r\n\r\n";
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(host, 0));
            socket.connect(new InetSocketAddress(u.getHost(), port), 3000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            socket.getInputStream().read();
        } catch (IOException e) {
            System.err.println("StandInDevices: NOTIFY to " + u + " failed: " + e);
        }
    }

    static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
