/*
 * The media renderer of the stand-in devices (see StandInDevices): a MediaRenderer:1 that behaves
 * like a TV for the actions the service sends. The URI set is the URI reported; Play fetches that
 * URI over HTTP from the device address (TRANSITIONING until the reply comes, then PLAYING); the
 * position advances while playing and the item finishes at the duration its metadata gives; a
 * volume or mute set is the one read back. No media is decoded.
 */
package stubs.devices;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each AVTransport, RenderingControl and ConnectionManager action from fields held in
 * memory, and uses a generation counter so that fetch threads and finish timers left over from an
 * earlier item can tell they are stale and do nothing. The InstanceID argument is never read, so
 * any instance number is taken as the one instance, unlike a UPnP renderer, which faults on an
 * instance it does not have.
 */
public final class Renderer implements StandInDevices.Handler {
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    static final String SINK = "http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/gif:*,"
            + "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/x-wav:*,http-get:*:video/mp4:*,"
            + "http-get:*:video/x-matroska:*,http-get:*:video/mpeg:*,http-get:*:text/srt:*,"
            + "http-get:*:image/jpeg:SEC.COM_DIDL_S_IMAGE=1,http-get:*:video/mp4:SEC.COM_DIDL_S_VIDEO=1";

    final StandInDevices devices;
    final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    String uri = "", metaData = "", nextUri = "", nextMetaData = "", prefetchUri = "";
    String state = "NO_MEDIA_PRESENT", status = "OK", stoppedReason = "", stoppedReasonData = "";
    long positionMs, playingSince = -1, durationMs;
    int generation;
    ScheduledFuture<?> finish;
    int volume = 20;
    boolean mute;
    String aspectRatio = "DEFAULT", captions = "", enabledCaptions = "", zoom = "", mobileToTv = "";
    float latitude, longitude, scale = 1;

    Renderer(StandInDevices devices) {
        this.devices = devices;
    }

    StandInDevices.Device device() {
        return new StandInDevices.Device("/mr", "urn:schemas-upnp-org:device:MediaRenderer:1", "Stand-in TV",
                "<sec:ProductCap>vdProductType=TV,SeekTRACK_nr,NavigateInPause,DynamicBuffer</sec:ProductCap>", this,
                new StandInDevices.Service("AVTransport", AVT, true, this::avtVariables,
                        "SetAVTransportURI(InstanceID,CurrentURI,CurrentURIMetaData)",
                        "SetNextAVTransportURI(InstanceID,NextURI,NextURIMetaData)",
                        "Play(InstanceID,Speed)", "Pause(InstanceID)", "Stop(InstanceID)",
                        "Seek(InstanceID,Unit,Target)", "Next(InstanceID)",
                        "GetTransportInfo(InstanceID)CurrentTransportState,CurrentTransportStatus,CurrentSpeed",
                        "GetPositionInfo(InstanceID)Track,TrackDuration,TrackMetaData,TrackURI,RelTime,AbsTime,RelCount,AbsCount",
                        "GetMediaInfo(InstanceID)NrTracks,MediaDuration,CurrentURI,CurrentURIMetaData,NextURI,"
                                + "NextURIMetaData,PlayMedium,RecordMedium,WriteStatus",
                        "GetCurrentTransportActions(InstanceID)Actions", "X_SkipDynamicBuffer()",
                        "X_GetStoppedReason(InstanceID)StoppedReason,StoppedReasonData",
                        "X_PrefetchURI(InstanceID,PrefetchURI,PrefetchURIMetaData)",
                        "X_RequestMobiletoTV(DeviceName,WFDSourceIPAddress,WFDSourcePort)",
                        "X_GetZoomPort(InstanceID)Port,AdditionalInfo"),
                new StandInDevices.Service("RenderingControl", RCS, true, this::rcsVariables,
                        "GetVolume(InstanceID,Channel)CurrentVolume", "SetVolume(InstanceID,Channel,DesiredVolume)",
                        "GetMute(InstanceID,Channel)CurrentMute", "SetMute(InstanceID,Channel,DesiredMute)",
                        "X_SetZoom(InstanceID,x,y,w,h)", "X_SetAspectRatio(InstanceID,AspectRatio)",
                        "X_GetAspectRatio(InstanceID)AspectRatio",
                        "X_Move360View(InstanceID,LatitudeOffset,LongitudeOffset)",
                        "X_Zoom360View(InstanceID,ScaleFactorOffset)", "X_Origin360View(InstanceID)",
                        "X_ControlCaption(InstanceID,Operation,Name,ResourceURI,CaptionURI,CaptionType,Language,Encoding)",
                        "X_GetCaptionState(InstanceID)Captions,EnabledCaptions"),
                new StandInDevices.Service("ConnectionManager", CM, false, this::cmVariables,
                        "GetProtocolInfo()Source,Sink"));
    }

    // ---------------------------------------------------------------- what tests may read

    public synchronized String transportState() {
        return state;
    }

    public synchronized String currentUri() {
        return uri;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized boolean muted() {
        return mute;
    }

    /** Each URI the renderer fetched, with the HTTP status it got ("uri 200"). */
    public List<String> fetchedUris() {
        return new ArrayList<>(fetched);
    }

    // ---------------------------------------------------------------- evented state

    synchronized Map<String, String> avtVariables() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("TransportState", state);
        m.put("TransportStatus", status);
        m.put("AVTransportURI", uri);
        m.put("CurrentTrackURI", uri);
        m.put("NextAVTransportURI", nextUri);
        m.put("CurrentMediaDuration", format(durationMs));
        m.put("CurrentTransportActions", actions());
        return m;
    }

    synchronized Map<String, String> rcsVariables() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Volume", String.valueOf(volume));
        m.put("Mute", mute ? "1" : "0");
        m.put("X_AspectRatio", aspectRatio);
        m.put("X_Captions", captions);
        m.put("X_EnabledCaptions", enabledCaptions);
        return m;
    }

    Map<String, String> cmVariables() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("SourceProtocolInfo", "");
        m.put("SinkProtocolInfo", SINK);
        m.put("CurrentConnectionIDs", "0");
        return m;
    }

    String actions() {
        switch (state) {
            case "PLAYING":
                return nextUri.isEmpty() ? "Stop,Pause,Seek" : "Stop,Pause,Seek,Next";
            case "PAUSED_PLAYBACK":
                return "Play,Stop,Seek";
            case "STOPPED":
                return "Play,Seek";
            case "TRANSITIONING":
                return "Stop";
            default:
                return "";
        }
    }

    // ---------------------------------------------------------------- actions

    @Override
    public synchronized Map<String, String> act(String service, String action, Map<String, String> in)
            throws StandInDevices.Fault {
        Map<String, String> out = new LinkedHashMap<>();
        switch (action) {
            case "SetAVTransportURI":
                uri = in.get("CurrentURI").trim();
                metaData = in.get("CurrentURIMetaData");
                load(uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED");
                break;
            case "SetNextAVTransportURI":
                nextUri = in.get("NextURI").trim();
                nextMetaData = in.get("NextURIMetaData");
                break;
            case "Play":
                if (!"1".equals(in.get("Speed").trim())) {
                    throw new StandInDevices.Fault(717, "Play speed not supported");
                }
                requireMedia();
                if (state.equals("PAUSED_PLAYBACK")) {
                    transition("PLAYING");
                } else if (state.equals("STOPPED")) {
                    play();
                }
                break;
            case "Pause":
                if (!state.equals("PLAYING") && !state.equals("PAUSED_PLAYBACK")) {
                    throw new StandInDevices.Fault(701, "Transition not available");
                }
                transition("PAUSED_PLAYBACK");
                break;
            case "Stop":
                if (!state.equals("NO_MEDIA_PRESENT") && !state.equals("STOPPED")) {
                    stoppedReason = "STOPPED_BY_USER";
                    stoppedReasonData = "";
                }
                load(uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED");
                break;
            case "Seek":
                seek(in.get("Unit").trim(), in.get("Target").trim());
                break;
            case "Next":
                if (nextUri.isEmpty()) {
                    throw new StandInDevices.Fault(701, "Transition not available");
                }
                boolean playing = !state.equals("STOPPED") && !state.equals("NO_MEDIA_PRESENT");
                uri = nextUri;
                metaData = nextMetaData;
                nextUri = nextMetaData = "";
                load("STOPPED");
                if (playing) {
                    play();
                }
                break;
            case "GetTransportInfo":
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", status);
                out.put("CurrentSpeed", "1");
                break;
            case "GetPositionInfo":
                String position = format(position());
                out.put("Track", uri.isEmpty() ? "0" : "1");
                out.put("TrackDuration", format(durationMs));
                out.put("TrackMetaData", metaData);
                out.put("TrackURI", uri);
                out.put("RelTime", position);
                out.put("AbsTime", position);
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                break;
            case "GetMediaInfo":
                out.put("NrTracks", uri.isEmpty() ? "0" : "1");
                out.put("MediaDuration", durationMs > 0 ? format(durationMs) : "NOT_IMPLEMENTED");
                out.put("CurrentURI", uri);
                out.put("CurrentURIMetaData", metaData);
                out.put("NextURI", nextUri);
                out.put("NextURIMetaData", nextMetaData);
                out.put("PlayMedium", uri.isEmpty() ? "NONE" : "NETWORK");
                out.put("RecordMedium", "NOT_IMPLEMENTED");
                out.put("WriteStatus", "NOT_IMPLEMENTED");
                break;
            case "GetCurrentTransportActions":
                out.put("Actions", actions());
                break;
            case "X_SkipDynamicBuffer":
                if (state.equals("TRANSITIONING")) {
                    transition("PLAYING");
                }
                break;
            case "X_GetStoppedReason":
                out.put("StoppedReason", stoppedReason);
                out.put("StoppedReasonData", stoppedReasonData);
                break;
            case "X_PrefetchURI":
                prefetchUri = in.get("PrefetchURI").trim();
                fetchInBackground(prefetchUri, -1);
                break;
            case "X_RequestMobiletoTV":
                number(in.get("WFDSourcePort"));
                mobileToTv = in.get("DeviceName") + "@" + in.get("WFDSourceIPAddress") + ":"
                        + in.get("WFDSourcePort");
                break;
            case "X_GetZoomPort":
                out.put("Port", String.valueOf(devices.httpPort()));
                out.put("AdditionalInfo", devices.host);
                break;
            case "GetVolume":
                master(in);
                out.put("CurrentVolume", String.valueOf(volume));
                break;
            case "SetVolume":
                master(in);
                int desired = (int) number(in.get("DesiredVolume"));
                if (desired < 0 || desired > 100) {
                    throw new StandInDevices.Fault(601, "Argument Value Out of Range");
                }
                volume = desired;
                break;
            case "GetMute":
                master(in);
                out.put("CurrentMute", mute ? "1" : "0");
                break;
            case "SetMute":
                master(in);
                String m = in.get("DesiredMute").trim();
                if (!m.matches("0|1|true|false")) {
                    throw new StandInDevices.Fault(600, "Argument Value Invalid");
                }
                mute = m.equals("1") || m.equals("true");
                break;
            case "X_SetZoom":
                zoom = number(in.get("x")) + "," + number(in.get("y")) + "," + number(in.get("w")) + ","
                        + number(in.get("h"));
                break;
            case "X_SetAspectRatio":
                aspectRatio = in.get("AspectRatio").trim();
                break;
            case "X_GetAspectRatio":
                out.put("AspectRatio", aspectRatio);
                break;
            case "X_Move360View":
                latitude += (float) number(in.get("LatitudeOffset"));
                longitude += (float) number(in.get("LongitudeOffset"));
                break;
            case "X_Zoom360View":
                scale += (float) number(in.get("ScaleFactorOffset"));
                break;
            case "X_Origin360View":
                latitude = longitude = 0;
                scale = 1;
                break;
            case "X_ControlCaption":
                String name = in.get("Name").trim();
                if (!name.isEmpty() && !("," + captions + ",").contains("," + name + ",")) {
                    captions = captions.isEmpty() ? name : captions + "," + name;
                }
                String operation = in.get("Operation").toLowerCase();
                enabledCaptions = operation.contains("disable") || operation.contains("off") ? "" : name;
                fetchInBackground(in.get("CaptionURI").trim(), -1);
                break;
            case "X_GetCaptionState":
                out.put("Captions", captions);
                out.put("EnabledCaptions", enabledCaptions);
                break;
            case "GetProtocolInfo":
                out.put("Source", "");
                out.put("Sink", SINK);
                break;
            default:
                throw new StandInDevices.Fault(401, "Invalid Action");
        }
        return out;
    }

    void requireMedia() throws StandInDevices.Fault {
        if (uri.isEmpty()) {
            throw new StandInDevices.Fault(701, "Transition not available");
        }
    }

    static void master(Map<String, String> in) throws StandInDevices.Fault {
        if (!"Master".equals(in.get("Channel").trim())) {
            throw new StandInDevices.Fault(600, "Argument Value Invalid");
        }
    }

    static double number(String value) throws StandInDevices.Fault {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new StandInDevices.Fault(600, "Argument Value Invalid");
        }
    }

    void seek(String unit, String target) throws StandInDevices.Fault {
        requireMedia();
        if (unit.equals("TRACK_NR")) {
            if (!target.matches("[01]")) {
                throw new StandInDevices.Fault(711, "Illegal seek target");
            }
            return;
        }
        if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME")) {
            throw new StandInDevices.Fault(710, "Seek mode not supported");
        }
        long ms = parse(target);
        if (ms < 0 || (durationMs > 0 && ms > durationMs)) {
            throw new StandInDevices.Fault(711, "Illegal seek target");
        }
        boolean playing = state.equals("PLAYING");
        playingSince = -1;
        positionMs = ms;
        if (playing) {
            transition("PLAYING");
        }
    }

    // ---------------------------------------------------------------- transport

    /** A new item or a stop: playback is dropped and the position goes back to 0. */
    void load(String next) {
        generation++;
        transition(next);
        positionMs = 0;
        status = "OK";
        Matcher m = Pattern.compile("duration=(\"|&quot;)([^\"&]+)").matcher(metaData);
        durationMs = m.find() ? Math.max(0, parse(m.group(2))) : 0;
    }

    /** As a TV does: TRANSITIONING while it fetches the URI, PLAYING once the reply comes. */
    void play() {
        transition("TRANSITIONING");
        fetchInBackground(uri, ++generation);
    }

    void transition(String next) {
        if (state.equals("PLAYING")) {
            positionMs = position();
            playingSince = -1;
        }
        if (finish != null) {
            finish.cancel(false);
            finish = null;
        }
        state = next;
        if (next.equals("PLAYING")) {
            playingSince = System.nanoTime();
            if (durationMs > 0) {
                int g = generation;
                finish = devices.timer.schedule(() -> finished(g), Math.max(0, durationMs - positionMs),
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    void finished(int g) {
        synchronized (this) {
            if (g != generation || !state.equals("PLAYING")) {
                return;
            }
            stoppedReason = "STOPPED_FINISHED";
            stoppedReasonData = "";
            load("STOPPED");
        }
        devices.publish();
    }

    long position() {
        long ms = positionMs + (playingSince < 0 ? 0 : (System.nanoTime() - playingSince) / 1_000_000);
        return durationMs > 0 ? Math.min(ms, durationMs) : ms;
    }

    /** Fetches a URI from the device address; g >= 0 is the playback it belongs to. */
    void fetchInBackground(String target, int g) {
        Thread t = new Thread(() -> fetch(target, g), "stand-in-fetch");
        t.setDaemon(true);
        t.start();
    }

    void fetch(String target, int g) {
        int code = -1;
        try {
            URI u = URI.create(target);
            if (!"http".equals(u.getScheme()) || !StandInDevices.isLocal(u.getHost())) {
                throw new java.io.IOException("not a URI on this machine");
            }
            int port = u.getPort() < 0 ? 80 : u.getPort();
            try (Socket socket = new Socket()) {
                socket.bind(new InetSocketAddress(devices.host, 0));
                socket.connect(new InetSocketAddress(u.getHost(), port), 5000);
                socket.setSoTimeout(30000);
                OutputStream out = socket.getOutputStream();
                out.write(("GET " + (u.getRawPath().isEmpty() ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery())
                        + " HTTP/1.1\r\nHOST: " + u.getHost() + ":" + port + "\r\nUSER-AGENT: "
                        + StandInDevices.SERVER + "\r\nRANGE: bytes=0-\r\ngetcontentFeatures.dlna.org: 1\r\n"
                        + "CONNECTION: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                StringBuilder line = new StringBuilder();
                for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                    line.append((char) c);
                }
                String[] words = line.toString().trim().split(" ");
                code = words.length > 1 && words[1].matches("\\d+") ? Integer.parseInt(words[1]) : -1;
                fetched.add(target + " " + code);
                if (g >= 0 && (code == 200 || code == 206)) {
                    started(g);
                    byte[] buffer = new byte[65536];
                    while (isCurrent(g) && in.read(buffer) >= 0) {
                        // The body is taken as a TV takes it, and dropped.
                    }
                    return;
                }
            }
        } catch (Exception e) {
            fetched.add(target + " " + e.getClass().getSimpleName());
        }
        if (g >= 0) {
            failed(g, code);
        }
    }

    synchronized boolean isCurrent(int g) {
        return g == generation && !state.equals("STOPPED");
    }

    void started(int g) {
        synchronized (this) {
            if (g != generation || !state.equals("TRANSITIONING")) {
                return;
            }
            transition("PLAYING");
        }
        devices.publish();
    }

    void failed(int g, int code) {
        synchronized (this) {
            if (g != generation) {
                return;
            }
            stoppedReason = "STOPPED_ERROR";
            stoppedReasonData = code < 0 ? "ERR_NETWORK" : "ERR_HTTP_" + code;
            load("STOPPED");
            status = "ERROR_OCCURRED";
        }
        devices.publish();
    }

    synchronized void abort() {
        generation++;
        if (finish != null) {
            finish.cancel(false);
        }
    }

    static String format(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** "H:MM:SS" or "H:MM:SS.fff" in ms, or -1. */
    static long parse(String time) {
        Matcher m = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(\\.\\d+)?").matcher(time.trim());
        if (!m.matches()) {
            return -1;
        }
        long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Long.parseLong(m.group(3))) * 1000;
        return m.group(4) == null ? ms : ms + Math.round(Double.parseDouble("0" + m.group(4)) * 1000);
    }
}
