/*
 * The media server of the stand-in devices (see StandInDevices): a MediaServer:1 with
 * ContentDirectory:1 and ConnectionManager:1 that serves one folder of this machine, written
 * from the UPnP ContentDirectory standard and the actions the service's code sends. Object "0" is
 * the folder; every other object is "0/" + its path relative to the folder ("0/photos/a.jpg"),
 * a directory being a container and a file an item. Browse and Search read the folder as it is
 * (hidden files left out); files are served over HTTP with Range. CreateObject makes an empty file
 * (or a directory) and hands out an importUri; an HTTP POST to it, or ImportResource from a URI on
 * this machine, stores the upload in that file. Each change raises SystemUpdateID and the parent's
 * ContainerUpdateIDs, which go to GENA subscribers.
 */
package stubs.devices;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MediaServer implements StandInDevices.Handler {
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String ANY_CONTAINER = "DLNA.ORG_AnyContainer";
    static final String[] TYPES = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/x-wav", "mp4", "video/mp4",
            "mkv", "video/x-matroska", "mpg", "video/mpeg", "srt", "text/srt", "txt", "text/plain"};

    /** One ImportResource: TransferStatus, TransferLength, TransferTotal, and its connection. */
    static final class Transfer {
        volatile String status = "IN_PROGRESS";
        volatile long length, total;
        volatile Socket socket;
    }

    final StandInDevices devices;
    final Path root;
    final Set<String> pendingImports = new HashSet<>();
    final Map<Integer, Transfer> transfers = new LinkedHashMap<>();
    final Map<String, Integer> containerUpdateIds = new HashMap<>();
    String lastContainerUpdate = "";
    int systemUpdateId, nextTransferId = 1;

    MediaServer(StandInDevices devices, Path root) {
        this.devices = devices;
        this.root = root.toAbsolutePath().normalize();
    }

    StandInDevices.Device device() {
        return new StandInDevices.Device("/ms", "urn:schemas-upnp-org:device:MediaServer:1", "Stand-in Media Server",
                "", this,
                new StandInDevices.Service("ContentDirectory", CDS, false, this::cdsVariables,
                        "GetSearchCapabilities()SearchCaps", "GetSortCapabilities()SortCaps", "GetSystemUpdateID()Id",
                        "Browse(ObjectID,BrowseFlag,Filter,StartingIndex,RequestedCount,SortCriteria)"
                                + "Result,NumberReturned,TotalMatches,UpdateID",
                        "Search(ContainerID,SearchCriteria,Filter,StartingIndex,RequestedCount,SortCriteria)"
                                + "Result,NumberReturned,TotalMatches,UpdateID",
                        "CreateObject(ContainerID,Elements)ObjectID,Result", "DestroyObject(ObjectID)",
                        "ImportResource(SourceURI,DestinationURI)TransferID",
                        "GetTransferProgress(TransferID)TransferStatus,TransferLength,TransferTotal",
                        "StopTransferResource(TransferID)"),
                new StandInDevices.Service("ConnectionManager", Renderer.CM, false, this::cmVariables,
                        "GetProtocolInfo()Source,Sink"));
    }

    /** The folder served. */
    public Path folder() {
        return root;
    }

    public synchronized int systemUpdateId() {
        return systemUpdateId;
    }

    synchronized Map<String, String> cdsVariables() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("SystemUpdateID", String.valueOf(systemUpdateId));
        m.put("ContainerUpdateIDs", lastContainerUpdate);
        m.put("TransferIDs", transfers.entrySet().stream().filter(e -> e.getValue().status.equals("IN_PROGRESS"))
                .map(e -> String.valueOf(e.getKey())).collect(Collectors.joining(",")));
        return m;
    }

    Map<String, String> cmVariables() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("SourceProtocolInfo", source());
        m.put("SinkProtocolInfo", "");
        m.put("CurrentConnectionIDs", "0");
        return m;
    }

    static String source() {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < TYPES.length; i += 2) {
            if (b.indexOf(TYPES[i] + ":") < 0) {
                b.append(b.length() == 0 ? "" : ",").append("http-get:*:").append(TYPES[i]).append(":*");
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- actions

    @Override
    public synchronized Map<String, String> act(String service, String action, Map<String, String> in)
            throws StandInDevices.Fault {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            switch (action) {
                case "GetSearchCapabilities":
                    // @refID is announced among the search capabilities, but property() has no
                    // value for it, so "@refID exists true" matches nothing and any comparison on
                    // @refID is false for every object.
                    out.put("SearchCaps", "dc:title,upnp:class,@id,@parentID,@refID");
                    break;
                case "GetSortCapabilities":
                    out.put("SortCaps", "dc:title");
                    break;
                case "GetSystemUpdateID":
                    out.put("Id", String.valueOf(systemUpdateId));
                    break;
                case "GetProtocolInfo":
                    out.put("Source", source());
                    out.put("Sink", "");
                    break;
                case "Browse":
                case "Search":
                    list(action.equals("Browse"), in, out);
                    break;
                case "CreateObject":
                    create(in.get("ContainerID").trim(), in.get("Elements"), out);
                    break;
                case "DestroyObject":
                    destroy(in.get("ObjectID").trim());
                    break;
                case "ImportResource":
                    out.put("TransferID", String.valueOf(importResource(in.get("SourceURI").trim(),
                            in.get("DestinationURI").trim())));
                    break;
                case "GetTransferProgress":
                    Transfer t = transfer(in.get("TransferID"));
                    out.put("TransferStatus", t.status);
                    out.put("TransferLength", String.valueOf(t.length));
                    out.put("TransferTotal", String.valueOf(t.total));
                    break;
                case "StopTransferResource":
                    stop(transfer(in.get("TransferID")));
                    break;
                default:
                    throw new StandInDevices.Fault(401, "Invalid Action");
            }
        } catch (IOException e) {
            throw new StandInDevices.Fault(720, "Cannot process the request");
        }
        return out;
    }

    void list(boolean browse, Map<String, String> in, Map<String, String> out)
            throws StandInDevices.Fault, IOException {
        String id = in.get(browse ? "ObjectID" : "ContainerID").trim();
        Path path = path(id);
        long start = (long) Renderer.number(in.get("StartingIndex"));
        long requested = (long) Renderer.number(in.get("RequestedCount"));
        if (start < 0 || requested < 0) {
            throw new StandInDevices.Fault(402, "Invalid Args");
        }
        List<Path> found;
        if (!browse || !in.get("BrowseFlag").trim().equals("BrowseMetadata")) {
            if (browse && !in.get("BrowseFlag").trim().equals("BrowseDirectChildren")) {
                throw new StandInDevices.Fault(402, "Invalid Args");
            }
            if (!Files.isDirectory(path)) {
                throw new StandInDevices.Fault(710, "No such container");
            }
            Predicate<Path> test = browse ? p -> true : criteria(in.get("SearchCriteria"));
            try (Stream<Path> s = browse ? Files.list(path) : Files.walk(path)) {
                found = s.filter(p -> !p.equals(path) && !hidden(p) && test.test(p))
                        .sorted(Comparator.comparing((Path p) -> title(p).toLowerCase()).thenComparing(this::id))
                        .collect(Collectors.toList());
            }
            // Only a leading "-" is read from SortCriteria. The list stays ordered by lowercase
            // title, then object ID, and the whole list is reversed, so "-dc:title,+dc:date" gives
            // titles descending. A ContentDirectory server instead applies each signed property of
            // the list in turn.
            if (in.get("SortCriteria").trim().startsWith("-")) {
                java.util.Collections.reverse(found);
            }
        } else if (start != 0) {
            throw new StandInDevices.Fault(402, "Invalid Args");
        } else {
            found = List.of(path);
        }
        int from = (int) Math.min(start, found.size());
        List<Path> page = found.subList(from, requested == 0 ? found.size() : (int) Math.min(found.size(), from + requested));
        out.put("Result", didl(page));
        out.put("NumberReturned", String.valueOf(page.size()));
        out.put("TotalMatches", String.valueOf(found.size()));
        out.put("UpdateID", String.valueOf(Files.isDirectory(path) ? containerUpdateIds.getOrDefault(id, 0) : systemUpdateId));
    }

    void create(String container, String elements, Map<String, String> out) throws StandInDevices.Fault, IOException {
        Path dir = path(container.equals(ANY_CONTAINER) ? "0" : container);
        if (!Files.isDirectory(dir)) {
            throw new StandInDevices.Fault(710, "No such container");
        }
        String title = tag(elements, "dc:title"), upnpClass = tag(elements, "upnp:class");
        if (title == null || title.isBlank() || upnpClass == null) {
            throw new StandInDevices.Fault(712, "Bad metadata");
        }
        boolean isContainer = upnpClass.trim().startsWith("object.container");
        String name = title.trim().replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_").replaceFirst("^\\.", "_");
        Matcher mime = Pattern.compile("protocolInfo=\"[^:\"]*:[^:\"]*:([^:\"]+)").matcher(elements);
        String extension = mime.find() ? extension(mime.group(1)) : null;
        if (isContainer || extension == null || mime(name).equals(mime.group(1))) {
            extension = "";
        }
        Path p = dir.resolve(name + extension);
        for (int n = 2; Files.exists(p); n++) {
            p = dir.resolve(name + "-" + n + extension);
        }
        if (isContainer) {
            Files.createDirectory(p);
        } else {
            Files.createFile(p);
            pendingImports.add(id(p));
        }
        changed(id(dir));
        out.put("ObjectID", id(p));
        out.put("Result", didl(List.of(p)));
    }

    void destroy(String id) throws StandInDevices.Fault, IOException {
        Path path = path(id);
        if (path.equals(root)) {
            throw new StandInDevices.Fault(711, "Restricted object");
        }
        try (Stream<Path> s = Files.walk(path)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
        pendingImports.removeIf(pending -> pending.equals(id) || pending.startsWith(id + "/"));
        changed(parent(id));
    }

    int importResource(String source, String destination) throws StandInDevices.Fault {
        String id = importId(destination);
        if (id == null || !pendingImports.contains(id)) {
            throw new StandInDevices.Fault(718, "No such destination resource");
        }
        URI u;
        try {
            u = URI.create(source);
        } catch (IllegalArgumentException e) {
            u = null;
        }
        if (u == null || !"http".equals(u.getScheme()) || !StandInDevices.isLocal(u.getHost())) {
            throw new StandInDevices.Fault(714, "No such source resource");
        }
        pendingImports.remove(id);
        Transfer t = new Transfer();
        int transferId = nextTransferId++;
        transfers.put(transferId, t);
        URI from = u;
        Thread thread = new Thread(() -> fetch(from, id, t), "stand-in-import");
        thread.setDaemon(true);
        thread.start();
        return transferId;
    }

    Transfer transfer(String id) throws StandInDevices.Fault {
        Transfer t = id.trim().matches("\\d{1,9}") ? transfers.get(Integer.parseInt(id.trim())) : null;
        if (t == null) {
            throw new StandInDevices.Fault(717, "No such file transfer");
        }
        return t;
    }

    static void stop(Transfer t) {
        if (t.status.equals("IN_PROGRESS")) {
            t.status = "STOPPED";
            try {
                if (t.socket != null) {
                    t.socket.close();
                }
            } catch (IOException ignored) {
                // Closed already.
            }
        }
    }

    synchronized void abort() {
        transfers.values().forEach(MediaServer::stop);
    }

    /** A change in a container: SystemUpdateID goes up and the container takes that value. */
    void changed(String container) {
        systemUpdateId++;
        containerUpdateIds.put(container, systemUpdateId);
        // Only the last change is kept. Two changes to different containers before an event carry
        // just the second "container,value" pair, whereas ContentDirectory's evented
        // ContainerUpdateIDs lists a pair for each container changed since the last event.
        lastContainerUpdate = container + "," + systemUpdateId;
    }

    // ---------------------------------------------------------------- objects

    /** The file of an object ID; fault 701 unless it is the folder or a visible path under it. */
    Path path(String id) throws StandInDevices.Fault {
        Path p = id.equals("0") ? root : id.startsWith("0/") ? root.resolve(id.substring(2)).normalize() : null;
        if (p == null || !p.startsWith(root) || !Files.exists(p) || (!p.equals(root) && hidden(p))
                || !id.equals(id(p))) {
            throw new StandInDevices.Fault(701, "No such object");
        }
        return p;
    }

    String id(Path p) {
        return p.equals(root) ? "0" : "0/" + root.relativize(p).toString().replace('\\', '/');
    }

    static String parent(String id) {
        return id.equals("0") ? "-1" : id.substring(0, id.lastIndexOf('/'));
    }

    boolean hidden(Path p) {
        for (Path part : root.relativize(p)) {
            if (part.toString().startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    String title(Path p) {
        String name = p.equals(root) ? String.valueOf(root.getFileName()) : p.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return Files.isDirectory(p) || dot <= 0 ? name : name.substring(0, dot);
    }

    static String mime(String name) {
        String lower = name.toLowerCase();
        for (int i = 0; i < TYPES.length; i += 2) {
            if (lower.endsWith("." + TYPES[i])) {
                return TYPES[i + 1];
            }
        }
        String guess = URLConnection.guessContentTypeFromName(lower);
        return guess == null ? "application/octet-stream" : guess;
    }

    static String extension(String mime) {
        for (int i = 0; i < TYPES.length; i += 2) {
            if (TYPES[i + 1].equalsIgnoreCase(mime.trim())) {
                return "." + TYPES[i];
            }
        }
        return null;
    }

    String upnpClass(Path p) {
        if (Files.isDirectory(p)) {
            return "object.container.storageFolder";
        }
        String mime = mime(p.getFileName().toString());
        return mime.startsWith("image/") ? "object.item.imageItem.photo"
                : mime.startsWith("audio/") ? "object.item.audioItem.musicTrack"
                : mime.startsWith("video/") ? "object.item.videoItem" : "object.item";
    }

    /** A property of an object for search criteria; null where the object has none. */
    String property(Path p, String name) {
        switch (name) {
            case "dc:title":
                return title(p);
            case "upnp:class":
                return upnpClass(p);
            case "@id":
                return id(p);
            case "@parentID":
                return parent(id(p));
            default:
                return null;
        }
    }

    String url(String kind, Path p) {
        StringBuilder b = new StringBuilder("http://" + devices.host + ":" + devices.httpPort() + "/ms/" + kind);
        for (Path part : root.relativize(p)) {
            b.append('/').append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return b.toString();
    }

    /** The object ID that an importUri of this server names, or null. */
    static String importId(String uri) {
        try {
            String path = URI.create(uri).getPath();
            return path != null && path.startsWith("/ms/import/") ? "0/" + path.substring(11) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Every property is written whatever the Filter argument of Browse or Search asks for. A
     * ContentDirectory server leaves out the optional properties that the Filter does not name.
     */
    String didl(List<Path> paths) throws IOException {
        StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Path p : paths) {
            String id = id(p);
            boolean isContainer = Files.isDirectory(p);
            String tag = isContainer ? "container" : "item";
            b.append('<').append(tag).append(" id=\"").append(StandInDevices.escape(id)).append("\" parentID=\"")
                    .append(StandInDevices.escape(parent(id))).append("\" restricted=\"0\"");
            if (isContainer) {
                try (Stream<Path> s = Files.list(p)) {
                    b.append(" childCount=\"").append(s.filter(c -> !hidden(c)).count()).append("\" searchable=\"1\"");
                }
            }
            b.append("><dc:title>").append(StandInDevices.escape(title(p))).append("</dc:title><upnp:class>")
                    .append(upnpClass(p)).append("</upnp:class><dc:date>")
                    .append(LocalDate.ofInstant(Files.getLastModifiedTime(p).toInstant(), ZoneOffset.UTC))
                    .append("</dc:date>");
            if (!isContainer) {
                b.append("<res protocolInfo=\"http-get:*:").append(mime(p.getFileName().toString()))
                        .append(":DLNA.ORG_OP=01\" size=\"").append(Files.size(p)).append('"');
                if (pendingImports.contains(id)) {
                    b.append(" importUri=\"").append(StandInDevices.escape(url("import", p))).append('"');
                }
                b.append('>').append(StandInDevices.escape(url("content", p))).append("</res>");
            }
            b.append("</").append(tag).append('>');
        }
        return b.append("</DIDL-Lite>").toString();
    }

    /** The text of the first element of that name in a DIDL-Lite fragment, unescaped, or null. */
    static String tag(String didl, String name) {
        Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(didl);
        return m.find() ? StandInDevices.unescape(m.group(2)) : null;
    }

    // ---------------------------------------------------------------- search criteria

    /**
     * The SearchCriteria grammar of ContentDirectory:1: "*", or relational expressions
     * (property op "value", property exists true|false) joined by and/or with parentheses, and
     * binding tighter than or. The service writes its quotes as "&quot;", taken as '"'.
     */
    Predicate<Path> criteria(String text) throws StandInDevices.Fault {
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("\\(|\\)|\"(\\\\.|[^\"\\\\])*\"|[^\\s()\"]+").matcher(text.replace("&quot;", "\""));
        while (m.find()) {
            tokens.add(m.group());
        }
        if (tokens.equals(List.of("*"))) {
            return p -> true;
        }
        int[] at = {0};
        Predicate<Path> test = expression(tokens, at, "or");
        if (at[0] != tokens.size()) {
            throw new StandInDevices.Fault(708, "Unsupported or invalid search criteria");
        }
        return test;
    }

    Predicate<Path> expression(List<String> tokens, int[] at, String op) throws StandInDevices.Fault {
        Predicate<Path> test = op.equals("or") ? expression(tokens, at, "and") : relation(tokens, at);
        while (at[0] < tokens.size() && tokens.get(at[0]).equals(op)) {
            at[0]++;
            test = op.equals("or") ? test.or(expression(tokens, at, "and")) : test.and(relation(tokens, at));
        }
        return test;
    }

    Predicate<Path> relation(List<String> tokens, int[] at) throws StandInDevices.Fault {
        StandInDevices.Fault bad = new StandInDevices.Fault(708, "Unsupported or invalid search criteria");
        if (at[0] < tokens.size() && tokens.get(at[0]).equals("(")) {
            at[0]++;
            Predicate<Path> test = expression(tokens, at, "or");
            if (at[0] >= tokens.size() || !tokens.get(at[0]++).equals(")")) {
                throw bad;
            }
            return test;
        }
        if (at[0] + 3 > tokens.size()) {
            throw bad;
        }
        String property = tokens.get(at[0]), op = tokens.get(at[0] + 1), value = tokens.get(at[0] + 2);
        at[0] += 3;
        if (op.equals("exists") && value.matches("true|false")) {
            boolean wanted = value.equals("true");
            return p -> (property(p, property) != null) == wanted;
        }
        if (!value.startsWith("\"") || value.length() < 2) {
            throw bad;
        }
        String v = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1").toLowerCase();
        Predicate<String> check;
        switch (op) {
            case "=": check = s -> s.equals(v); break;
            case "!=": check = s -> !s.equals(v); break;
            case "<": check = s -> s.compareTo(v) < 0; break;
            case "<=": check = s -> s.compareTo(v) <= 0; break;
            case ">": check = s -> s.compareTo(v) > 0; break;
            case ">=": check = s -> s.compareTo(v) >= 0; break;
            case "contains": check = s -> s.contains(v); break;
            case "doesNotContain": check = s -> !s.contains(v); break;
            case "derivedfrom": check = s -> s.equals(v) || s.startsWith(v + "."); break;
            default: throw bad;
        }
        return p -> {
            String s = property(p, property);
            return s != null && check.test(s.toLowerCase());
        };
    }

    // ---------------------------------------------------------------- HTTP: files and uploads

    /** Serves GET/HEAD of /ms/content/... and POST of /ms/import/...; false for other paths. */
    boolean serve(HttpExchange ex, String path, String method) throws IOException {
        if (path.startsWith("/ms/content/") && (method.equals("GET") || method.equals("HEAD"))) {
            content(ex, "0/" + path.substring(12), method.equals("HEAD"));
        } else if (path.startsWith("/ms/import/") && method.equals("POST")) {
            String id = "0/" + path.substring(11);
            synchronized (this) {
                if (!pendingImports.remove(id)) {
                    StandInDevices.reply(ex, 404, "", null);
                    return true;
                }
            }
            String length = ex.getRequestHeaders().getFirst("Content-Length");
            try (InputStream in = ex.getRequestBody()) {
                receive(in, length == null ? -1 : Long.parseLong(length.trim()), id, null);
                StandInDevices.reply(ex, 200, "", null);
            } catch (IOException | NumberFormatException e) {
                StandInDevices.reply(ex, 400, "", null);
            }
        } else {
            return false;
        }
        return true;
    }

    void content(HttpExchange ex, String id, boolean head) throws IOException {
        Path p;
        try {
            p = path(id);
        } catch (StandInDevices.Fault f) {
            p = null;
        }
        if (p == null || Files.isDirectory(p)) {
            StandInDevices.reply(ex, 404, "", null);
            return;
        }
        long size = Files.size(p), from = 0, to = size - 1;
        int code = 200;
        var headers = ex.getResponseHeaders();
        headers.set("SERVER", StandInDevices.SERVER);
        // find() takes the first range only, so "bytes=0-9,20-29" is answered 206 with bytes 0-9
        // alone. HTTP answers a request for several ranges with a multipart/byteranges body or
        // with the whole file.
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (r.find() && !(r.group(1).isEmpty() && r.group(2).isEmpty())) {
            if (r.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(r.group(2)));
            } else {
                from = Long.parseLong(r.group(1));
                to = r.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(r.group(2)));
            }
            if (from >= size || from > to) {
                headers.set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        headers.set("Content-Type", mime(p.getFileName().toString()));
        headers.set("Accept-Ranges", "bytes");
        headers.set("contentFeatures.dlna.org", "DLNA.ORG_OP=01");
        if (head || length == 0) {
            headers.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (InputStream in = Files.newInputStream(p); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buffer = new byte[65536];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /** ImportResource's side: GET the source from the device address and store the body. */
    void fetch(URI u, String id, Transfer t) {
        try (Socket socket = new Socket()) {
            t.socket = socket;
            if (!t.status.equals("IN_PROGRESS")) {
                return;
            }
            int port = u.getPort() < 0 ? 80 : u.getPort();
            socket.bind(new InetSocketAddress(devices.host, 0));
            socket.connect(new InetSocketAddress(u.getHost(), port), 5000);
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(("GET " + (u.getRawPath().isEmpty() ? "/" : u.getRawPath())
                    + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()) + " HTTP/1.0\r\nHOST: " + u.getHost()
                    + ":" + port + "\r\nUSER-AGENT: " + StandInDevices.SERVER + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String status = line(in);
            long length = -1;
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Long.parseLong(header.substring(15).trim());
                }
            }
            if (!status.matches("HTTP/\\S+ 2\\d\\d.*")) {
                throw new IOException(status);
            }
            t.total = Math.max(0, length);
            receive(in, length, id, t);
            t.status = "COMPLETED";
        } catch (IOException | RuntimeException e) {
            if (t.status.equals("IN_PROGRESS")) {
                t.status = "ERROR";
            }
        }
        devices.publish();
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            b.append((char) c);
        }
        return b.toString().trim();
    }

    /**
     * Stores an upload for a pending object (already taken out of pendingImports): the body goes
     * to a hidden part file that replaces the object's file once all length bytes (or all, for
     * length -1) came; on a failure the part file is dropped and the object waits again.
     */
    void receive(InputStream in, long length, String id, Transfer t) throws IOException {
        Path target = root.resolve(id.substring(2)).normalize();
        Path part = target.resolveSibling("." + target.getFileName() + ".part");
        try {
            try (OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                while (length < 0 || done < length) {
                    int n = in.read(buffer, 0, (int) (length < 0 ? buffer.length : Math.min(buffer.length, length - done)));
                    if (n < 0 || (t != null && !t.status.equals("IN_PROGRESS"))) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (t != null) {
                        t.length = done;
                    }
                }
                if ((length >= 0 && done < length) || (t != null && !t.status.equals("IN_PROGRESS"))) {
                    throw new IOException("upload cut short at " + done + " bytes");
                }
            }
            synchronized (this) {
                if (!Files.isRegularFile(target)) {
                    throw new IOException("object destroyed");
                }
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                changed(parent(id));
            }
            devices.publish();
        } catch (IOException e) {
            Files.deleteIfExists(part);
            synchronized (this) {
                if (Files.isRegularFile(target)) {
                    pendingImports.add(id);
                }
            }
            throw e;
        }
    }
}
