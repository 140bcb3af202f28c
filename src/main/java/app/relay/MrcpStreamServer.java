package app.relay;

import android.text.TextUtils;

import allshare.error.ErrorCode;
import app.mediarenderer.MediaRendererController;
import app.model.Caption2;
import app.model.ContentSource;
import app.model.ItemInfo.ItemType;
import app.model.ItemInfo.MediaItemInfo;
import app.support.Logger;
import app.support.PrivacyMasker;

import com.samsung.android.upnp.common.ErrorException;

import http.message.HTTPMessage;

import mime.MimeTypes;

import streaming.SessionError;
import streaming.SessionListener;
import streaming.StreamingManager;
import streaming.StreamingManagerHolder;
import streaming.StreamingSession;
import streaming.StreamingTCPServer;

import upnp.mediashare.UPnPManager;
import uri.UriParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered with the streaming manager as its SessionListener, so requests, write notifications
 * and session failures for the started server all arrive here.
 */
public class MrcpStreamServer implements SessionListener {

    public static final Logger LOG = Logger.create2("MrcpStreamingServer", "UPNP");
    public final StreamingManager transport;
    public boolean running;
    /**
     * Shared by all instances and guarded by synchronizing on the map itself. Keys are resource
     * names exactly as extractPhysicalPath returns them: hash-code strings, generated subtitle
     * names, caption names or relay ids. Values are MrcpContentInfo, or RelayContentInfo for relay
     * entries.
     */
    public static final Map contentMap = new HashMap();
    /**
     * Maps a streaming session id to the MrcpSession serving it, and every access locks on this
     * array. A later request on the same session id replaces the earlier entry.
     */
    public final android.util.SparseArray activeSessions = new android.util.SparseArray();
    /**
     * Stays -1 until startMrcpServer or updateServerInfo assigns it, and is only logged in this
     * class.
     */
    public int serverId = -1;
    public String mrcpServerIp;
    public int mrcpServerPort;
    /**
     * Set by startMrcpServer and onServerStopped, and set back to null only after stopServers
     * succeeds, so while it is null stopMrcpServer only logs.
     */
    public StreamingManager.ConfigurationServerInfo mrcpConfig;
    public final MediaRendererController controller;
    /**
     * Numbers generated subtitle names and is incremented under the contentMap lock. reset leaves
     * it alone, so names stay distinct across resets.
     */
    public static int subtitleCounter = 0;
    public String interfaceName;

    public MrcpStreamServer(final StreamingManager manager, final MediaRendererController controller) {
        transport = manager;
        this.controller = controller;
    }

    /**
     * Looks for files sharing the media file's base name with each known subtitle extension and
     * stores each one found by its extension. For /m/a.mp4 the base becomes /m/a., and if /m/a.srt
     * exists it is stored as srt -> /m/a.srt. A path without a dot adds nothing. If only /m/a.SRT
     * exists, the entry still holds the lower-case path /m/a.srt.
     */
    public static void findSubtitleFiles(String path, final Map subtitles) {
        final int fileExtensionPosition = path.lastIndexOf('.');
        if (fileExtensionPosition == -1) {
            return;
        }
        // The dot is kept so the extension can be appended directly.
        path = path.substring(0, fileExtensionPosition + 1);

        //locate subtitles
        for (final String extension : new String[]{"srt", "msi", "sub", "idx", "txt", "ttxt"}) {
            if (checkSubtitleExistence(extension, path)) {
                subtitles.put(extension, path + extension);
            }
        }

    }

    /**
     * Locks on the map so callers on other threads can add entries while requests read it.
     */
    public static void putContent(final String id, final MrcpContentInfo info) {
        synchronized (contentMap) {
            contentMap.put(id, info);
        }
    }

    public static void removeContent(String id) {
        synchronized (contentMap) {
            contentMap.remove(id);
        }
    }

    /**
     * @param id   resource URI
     * @param path path of resource
     */

    public static void setContentPath(final String id, final String path) {
        // Only an entry that already exists is updated. An unknown id or a null path changes
        // nothing and creates nothing.
        final RelayContentInfo info = (RelayContentInfo) getContent(id);
        if (info != null && path != null) {
            info.setUri(path);
        }
    }

    /**
     * Creates or refreshes the relay entry for id. An empty mime type stops here with nothing
     * stored. An unrecognised one is logged but the entry is still stored, with ITEM_UNKNOWN as
     * its type. A null captionUrl leaves any caption already set in place.
     */
    public static void updateRelaySessionInfo(final String id, final String mimeType, final long length, final String captionUrl) {
        if (TextUtils.isEmpty(mimeType)) {
            LOG.errorAndStore("updateRelaySessionInfo", "Error: Mime type not found!");
            return;
        }
        //Handle some legacy mime types
        final String ext = MimeTypes.fixLegacyMime(mimeType);
        ItemType type = MimeTypes.getMediaItemType(ext);
        if (ItemType.ITEM_UNKNOWN == type) {
            LOG.errorAndStore("updateRelaySessionInfo", "Error: Unknown Mime type [" + ext + "] !");
        }
        RelayContentInfo content = (RelayContentInfo) getContent(id);
        if (content == null) {
            // The source is RELAY, so onRequest will serve this entry through a RelayServerSession
            // and findRelayKey will consider it.
            content = new RelayContentInfo(ext, ContentSource.RELAY, type);
            content.setContentLength(length);
            if (captionUrl != null) {
                content.setCaptionUrl(captionUrl);
            }
            putContent(id, content);
        } else {
            // For an existing entry with a content type, the type is recomputed from that content
            // type and replaces the one derived from the mime type.
            if (TextUtils.isEmpty(content.getContentType())) {
                content.setContentType(ext);
            } else {
                type = MimeTypes.getMediaItemType(content.getContentType());
            }
            // Length, source and type are overwritten on every call, even when the entry came from
            // another path.
            content.setContentLength(length);
            content.setSource(ContentSource.RELAY);
            content.setType(type);
            if (captionUrl != null) {
                content.setCaptionUrl(captionUrl);
            }
        }
    }

    /**
     * Only touches an entry that already exists, so it has to follow updateRelaySessionInfo. Each
     * call installs a new RelayCache for the id, replacing any earlier one.
     */
    public static void initRelaySession(final String id, final String webUri) {
        final RelayContentInfo content = (RelayContentInfo) getContent(id);

        if (content != null) {
            if (webUri != null) {
                content.setWebUri(webUri);
            }
            content.setCache(new RelayCache(id));
        }
    }

    /**
     * Merges into the entry's existing headers, so a key passed again takes the new value. A null
     * or empty map, or an unknown id, is ignored.
     */
    public static void addHeaders(final String id, final Map headers) {
        final RelayContentInfo content = (RelayContentInfo) getContent(id);
        if (content != null && headers != null && !headers.isEmpty()) {
            content.getHeaders().putAll(headers);
        }
    }

    /**
     * True only when the path names a readable file. An empty string is logged and returns false.
     */
    public static boolean checkCaptionExistence(final String fileUri) {
        if (fileUri.isEmpty()) {
            LOG.errorAndStore("checkCaptionExistence", "Invalid path!");
            return false;
        }
        File f = new File(fileUri);
        return f.canRead();

    }

    /**
     * Tries the extension as given and then in upper case. With path /m/a. and ext srt it checks
     * /m/a.srt and then /m/a.SRT, so a mixed-case name such as /m/a.Srt is not found.
     */
    public static boolean checkSubtitleExistence(final String ext, final String path) {
        if (ext.isEmpty() || path.isEmpty()) {
            LOG.errorAndStore("checkSubtitleExistence", "Invalid path!");
            return false;
        }

        File f = new File(path + ext);
        if (!f.exists()) {
            f = new File(path + ext.toUpperCase());
            return f.exists();
        }

        return true;
    }

    /**
     * Returns the text from the last dot on, including the dot, but only when the file is
     * readable. For a readable /m/a.srt it returns .srt. A missing or unreadable file, or a name
     * without a dot, gives an empty string.
     */
    public static String getCaptionFileExtension(String captionUri) {
        LOG.info("getCaptionFileExtension", PrivacyMasker.obscureFilePathIfNeeded(captionUri));
        String fileExtension = "";
        final int startExtensionPos = captionUri.lastIndexOf('.');

        if (startExtensionPos != -1) {
            fileExtension = captionUri.substring(startExtensionPos);

            if (!checkCaptionExistence(captionUri)) {
                fileExtension = "";
            }

        }
        return fileExtension;
    }

    /**
     * Returns null when nothing is stored under the key. onRequest relies on that to answer 400.
     */
    public static MrcpContentInfo getContent(final String path) {
        MrcpContentInfo info = null;
        synchronized (contentMap) {
            info = (MrcpContentInfo) contentMap.get(path);
        }
        return info;
    }

    public static MrcpStreamServer create(final StreamingManager manager, final MediaRendererController controller) {
        return new MrcpStreamServer(manager, controller);
    }

    public static String extractPhysicalPath(final String uri) {
        if (uri == null || uri.isEmpty()) {
            logPathError("Invalid uri");
            return null;
        }

        final int iqm = uri.indexOf('?');
        final int iho = uri.indexOf('#');

        int end = -1;
        // end stays -1 when neither ? nor # is present, and then the whole URI is used.
        if ((iqm != -1) || (iho != -1)) {
            if (iqm != -1) {
                end = iho != -1 ? Math.min(iqm, iho) : iqm;
            } else {
                end = iho;
            }
        }

        String path = end != -1 ? uri.substring(0, end) : uri;

        //normalize path
        path = UriParser.normalize(path);

        if (TextUtils.isEmpty(path)) {
            logPathError("Path is empty.");
            return null;
        }

        //strip the leading slash
        if ('/' == path.charAt(0)) {
            path = path.substring(1);
        } else if (path.startsWith("http://")) {//get the relative part of url
            final String paths = path.substring(7);

            int index = paths.indexOf('/');
            // A URL with no slash after the host has no resource name, and it returns null without
            // logging, unlike the other empty cases.
            if (-1 == index) {
                return null;
            }
            path = paths.substring(index + 1);
        } else if (path.startsWith("https://")) {//get the relative part of url
            final String paths = path.substring(8);
            int index = paths.indexOf('/');
            if (-1 == index) {
                return null;
            }
            path = paths.substring(index + 1);
        }

        if (path.isEmpty()) {
            logPathError("Path is empty.");
            return null;
        }

        return path;
    }


    public static void logPathError(final String errorText) {
        LOG.errorAndStore("getPath", errorText);
    }

    /**
     * Reverse lookup from a web URI to the content key, checking only relay entries. HashMap order
     * is unspecified, so if several entries share the URI, any one of them may be returned. No
     * match gives an empty string, not null.
     */
    public static String findRelayKey(final String uri) {
        synchronized (contentMap) {
            for (final Map.Entry entry : (Set<Map.Entry>) contentMap.entrySet()) {
                // The cast runs only for RELAY entries because && short-circuits. The stored web
                // URI is compared with the given URI.
                if ((((MrcpContentInfo) entry.getValue()).getSource() == ContentSource.RELAY) && ((RelayContentInfo) entry.getValue()).getWebUri().equals(uri)) {
                    return (String) entry.getKey();
                }
            }
        }
        return "";
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Starts the servers through the streaming manager and takes the first TCP server in the
     * returned list as the one whose id, address, port and interface are used. An empty address
     * fails before anything starts. If startServers throws ErrorException, the method returns
     * AS_FAILURE and running is not set.
     */
    public ErrorCode startMrcpServer(final String ipAddr, final int port) {
        if (ipAddr.isEmpty()) {
            LOG.errorAndStore("startMRCPServer", "IP address is empty.");
            return ErrorCode.AS_FAILURE;
        }
        try {
            mrcpConfig = transport.startServers(this, ipAddr, port, true);

            final StreamingTCPServer server = (StreamingTCPServer) mrcpConfig.mServerList.get(0);
            serverId = server.getServerId();
            mrcpServerIp = server.getAddress();
            mrcpServerPort = server.getPort();
            running = true;
            interfaceName = server.getInterfaceName();
            UPnPManager.setExcludeProvider(StreamingManagerHolder.sessionIpsProvider);
        } catch (final ErrorException e) {
            return ErrorCode.AS_FAILURE;
        }
        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Each session is reset and its request cleared before the array is emptied. The server itself
     * keeps running.
     */
    public void stopAllActiveSessions() {
        final int nActiveSessions;
        synchronized (activeSessions) {
            if ((nActiveSessions = activeSessions.size()) != 0) {
                for (int ind = 0; ind < nActiveSessions; ++ind) {
                    final MrcpSession activeSession = (MrcpSession) activeSessions.valueAt(ind);
                    activeSession.reset();
                    activeSession.clearRequest();
                }
            }
            activeSessions.clear();
        }
        LOG.log("stopAllActiveSessions", "Stopped all sessions, Server [" + serverId + "]");
    }


    /**
     * Unknown ids are ignored. A found session is reset and cleared before it is removed, so its
     * resources are released rather than simply dropped from the array.
     */
    public void removeSession(final StreamingSession session) {
        synchronized (activeSessions) {
            final MrcpSession foundSession = (MrcpSession) activeSessions.get(session.getSessionId());
            if (foundSession == null) {
                return;
            }
            foundSession.reset();
            foundSession.clearRequest();
            activeSessions.remove(session.getSessionId());
        }
    }

    /**
     * Asks the holder to stop the servers in mrcpConfig. running is not changed here. If stopping
     * throws, mrcpConfig keeps its value, so a later call tries again.
     */
    public void stopMrcpServer() {
        if (mrcpConfig == null) {
            LOG.errorAndStore("stopMrcpServer", "Mrcp server configuration is null!");
            return;
        }
        LOG.log("stopMrcpServer", "Stopping mrcp server on interface " + mrcpConfig.mRequestedInterfaceName + ", port " + mrcpConfig.mRequestedPort);
        try {
            StreamingManagerHolder.stopServers(mrcpConfig);
            mrcpConfig = null;
            UPnPManager.setExcludeProvider(StreamingManagerHolder.sessionIpsProvider);
        } catch (ErrorException e) {
            LOG.debug("stopMrcpServer", "Stopping MRCP server failed! " + e.getErrorCode());
        }
    }

    /**
     * Only affects URIs generated after the call. URIs handed out earlier still point at the old
     * address and port.
     */
    public void updateServerInfo(final String ipAddr, final int port, final int serverId) {
        LOG.logWithDetail("updateServerInfo", "Updating server info. old data: " + this.serverId + " " + mrcpServerPort + " new data: " + serverId + " " + port + " @759", ", mrcpServerIp : " + mrcpServerIp + ", newIpAddr : " + ipAddr);
        this.serverId = serverId;
        mrcpServerIp = ipAddr;
        mrcpServerPort = port;
    }

    //implement SessionListener
    @Override
    public void onMessage(final String message) {

    }

    /**
     * Keeps the configuration reported for the stopped server, which makes a later stopMrcpServer
     * call act on it.
     */
    @Override
    public void onServerStopped(final StreamingManager.ConfigurationServerInfo configurationServerInfo) {
        mrcpConfig = configurationServerInfo;
    }

    /**
     * Answers 400 when the path cannot be extracted or has no content entry. LOCAL entries get an
     * MrcpGetSession over the stored file path, and RELAY entries get a RelayServerSession. Any
     * other source is not handled here.
     */
    @Override
    public void onRequest(final StreamingSession session, final HTTPMessage request, final String localIP, final int localPort, final boolean useTLS) {
        LOG.info("onRequest", "HTTPRequestReceived for " + request.getHttpMethod() + " " + request.getUri());

        //extract the physical path from request
        final String path = extractPhysicalPath(request.getUri());
        if (path == null) {
            LOG.errorAndStore("onRequest", "Extracting physical path failed!");
            UpnpHttpUtils.sendErrorResponse(session, 400);
            return;
        }

        final MrcpContentInfo info = getContent(path);
        if (info == null) {
            LOG.errorAndStore("onRequest", "Retrieving content info failed for path " + path + "!");
            UpnpHttpUtils.sendErrorResponse(session, 400);
            return;
        }

        MrcpSession newSession = null;
        final StreamingTCPServer manager = session.getManager();

        switch (info.getSource()) {
            case LOCAL:
                newSession = new MrcpGetSession(session, manager.getAddress(), manager.getPort(), info.getPath(), info);
                break;
            case RELAY:
                newSession = new RelayServerSession(session, manager.getAddress(), manager.getPort(), (RelayContentInfo) info);
                break;
            default:
                return;
        }

        // Any session already stored for this id is reset and cleared before the new one replaces
        // it.
        removeSession(session);

        synchronized (activeSessions) {
            //insert new session to the session list
            activeSessions.put(session.getSessionId(), newSession);
        }

        // Runs outside the activeSessions lock. A non-success result is only logged, because
        // sending the response is left to the session.
        final ErrorCode result = newSession.handleRequest(request);

        if (ErrorCode.AS_SUCCESS != result) {
            LOG.info("onRequest", "HandleHeader result : " + result);
        }


    }

    @Override
    public void onWritten(final StreamingSession session, final int length) {
        // Only checks the session and logs a failure. Nothing is removed here.
        MrcpSession foundSession;
        synchronized (activeSessions) {
            foundSession = (MrcpSession) activeSessions.get(session.getSessionId());
        }

        if (foundSession == null || !foundSession.isReady()) {
            LOG.errorAndStore("onPayloadSent", "Send response failed!");
        }


    }

    @Override
    public void onClosed(final StreamingSession session) {

    }

    @Override
    public void onSessionFailed(final StreamingTCPServer server, final StreamingSession session, final SessionError error) {

        // session can be null for server-level events, and 0 is then logged as its id.
        final int sessionId = session == null ? 0 : session.getSessionId();
        LOG.info("onException", error.name() + " For serverId = " + server.getServerId() + ", sessionId = " + sessionId);

        switch (error) {
            case SOCKET_CLOSED:
                if (session != null) {
                    removeSession(session);
                }
                break;
            case NETWORK_DISABLED:
                // Sessions are stopped and running is cleared, but mrcpConfig and the address
                // fields are kept.
                stopAllActiveSessions();
                running = false;
                break;
            case NETWORK_ENABLED:
                // Passes the server's current interface, address, port and id to the controller.
                controller.updateServerNetwork(server.getInterfaceName(), server.getAddress(), server.getPort(), server.getServerId());
                break;
            default:
                break;
        }
    }

    /**
     * Applies only when the mime type contains audio, such as audio/mpeg, and the album art path
     * is not empty. The art is stored under the decimal hash code of its path, which can be
     * negative, for example -1234, and is always typed image/jpg.
     */
    public void addImageResource(final ResponseInfo info, final MediaItemInfo mediaInfo, final ContentSource source, final String uriPrefix) {
        String resourceUri = null;

        if (mediaInfo.getMimeType().indexOf("audio") != -1) {
            if (!TextUtils.isEmpty(mediaInfo.getAlbumArtPath())) {

                // The image is keyed by the decimal hashCode of the album art path. The value only
                // gets set for audio types with a non-empty album art path.
                resourceUri = String.valueOf(mediaInfo.getAlbumArtPath().hashCode());
                info.setAlbumArtUri(uriPrefix + resourceUri);

                final MrcpContentInfo content = new MrcpContentInfo("image/jpg", source, ItemType.ITEM_IMAGE);
                content.setPath(mediaInfo.getAlbumArtPath());
                synchronized (contentMap) {
                    contentMap.put(resourceUri, content);
                }
            }
        }
    }

    /**
     * For each caption resource of the item, links the caption to the media URI, replaces its
     * caption URI with a server URL built from its name, and stores the original path under that
     * name so the file can be served. The name is also recorded in the item's subtitle list and
     * the caption is added to the response.
     */
    public final void addSubtitleResources(final ResponseInfo info, final MediaItemInfo mediaInfo, final ContentSource source, final MrcpContentInfo mrcpInfo, final String uriPrefix) {
        String resourceUri = null;
        //add resources
        if (mediaInfo.getResources() != null && !mediaInfo.getResources().isEmpty()) {
            for (final Caption2 c : (List<Caption2>) mediaInfo.getResources()) {
                c.setResourceUri(info.getUri());
                resourceUri = uriPrefix + c.getName();
                // The original path is read before setCaptionUri overwrites it, so the file
                // location survives in cinfo.
                final String path = c.getCaptionUri();
                c.setCaptionUri(resourceUri);

                final MrcpContentInfo cinfo = new MrcpContentInfo("text/plain", source, ItemType.ITEM_UNKNOWN);
                cinfo.setPath(path);
                synchronized (contentMap) {
                    contentMap.put(c.getName(), cinfo);
                }

                mrcpInfo.getSubtitles().add(c.getName());

                info.getCaptions().add(c);
            }

        }
    }

    /**
     * Registers each subtitle file under a name and adds name -> file entries to the content map.
     * For local sessions the controller's existing mapping for the file is reused, so the same
     * file keeps the same name across calls; otherwise a new numbered name is made every time.
     */
    public final void addSubtitleEntries(final ResponseInfo info, final Map subtitles, final ContentSource source, final MrcpContentInfo mrcpInfo, final String uriPrefix, final boolean isLocalSessions) {
        String resourceURI;
        String path, name;
        //add subtitle entries
        for (final Map.Entry entry : ((Set<Map.Entry>) subtitles.entrySet())) {
            path = (String) entry.getValue();

            if (isLocalSessions) {
                name = controller.getCaptionUriFromFilePath(path);
                if (TextUtils.isEmpty(name)) {
                    name = generateSubtitleName((String) entry.getKey());
                    controller.addCaptionMapping(path, name);
                }
            } else {
                name = generateSubtitleName((String) entry.getKey());
            }

            resourceURI = uriPrefix + name;
            // The response's subtitle map is keyed by extension, so a later file with the same
            // extension replaces the earlier one there.
            info.getSubtitles().put((String) entry.getKey(), resourceURI);

            final MrcpContentInfo cinfo = new MrcpContentInfo("text/plain", source, ItemType.ITEM_UNKNOWN);

            cinfo.setPath(path);

            synchronized (contentMap) {
                contentMap.put(name, cinfo);
            }

            mrcpInfo.getCaptionInfos().add(name);
        }
    }

    /**
     * Empties the content map and the session array. Unlike stopAllActiveSessions, sessions only
     * get clearRequest and not reset. The counter and server address fields are left as they are.
     */
    public void reset() {
        synchronized (contentMap) {
            contentMap.clear();
        }
        synchronized (activeSessions) {
            final int nActiveSessions = activeSessions.size();
            if (nActiveSessions != 0) {
                for (int ind = 0; ind < nActiveSessions; ++ind) {
                    final MrcpSession activeSession = (MrcpSession) activeSessions.valueAt(ind);
                    activeSession.clearRequest();
                }
            }
            activeSessions.clear();
        }
    }

    public String generateCaptionURI(final ContentSource source, final String captionUri) {
        if (captionUri == null || captionUri.isEmpty()) {
            return "";
        }

        final String captionExtension = getCaptionFileExtension(captionUri);
        String captionName = controller.getCaptionUriFromFilePath(captionUri);

        if (captionName == null || captionName.isEmpty()) {
            synchronized (contentMap) {
                // Incremented under the same lock as generateSubtitleName, so both share one
                // sequence.
                captionName = "subtitle_" + ++subtitleCounter + captionExtension;
            }
            controller.addCaptionMapping(captionUri, captionName);
            LOG.info("generateCaptionURI", "[GenerateCaptionURI] create new Caption path " + captionUri + " " + captionName);
        }

        final String resourceUri = "http://" + mrcpServerIp + ":" + mrcpServerPort + '/' + captionName;

        LOG.log("generateCaptionURI", "Caption path is " + PrivacyMasker.obscureUriIfNeeded(resourceUri));

        final MrcpContentInfo cinfo = new MrcpContentInfo("text/plain", source, ItemType.ITEM_UNKNOWN);
        cinfo.setPath(captionUri);

        synchronized (contentMap) {
            contentMap.put(captionName, cinfo);
        }

        return resourceUri;
    }

    /**
     * Registers a local item under the decimal hash code of its id, so two ids with equal hash
     * codes end up on the same key. It also registers album art and, for video, caption resources
     * and subtitle files.
     */
    public ResponseInfo prepareLocalContent(final MediaItemInfo mediaInfo, final ContentSource source, final String captionUri, final String uriPrefix) {
        ResponseInfo info = null;

        final String path = String.valueOf(mediaInfo.getId().hashCode());

        info = new ResponseInfo();
        info.setUri(uriPrefix + path);

        final ItemType type = UpnpHttpUtils.getItemTypeFromMime(mediaInfo.getMimeType());

        final MrcpContentInfo mrcpInfo = new MrcpContentInfo(mediaInfo.getMimeType(), source, type);
        mrcpInfo.setPath(mediaInfo.getId());
        mrcpInfo.setCaptionUrl(captionUri);

        if (type == ItemType.ITEM_IMAGE) {
            mrcpInfo.startRstCheck();
        }

        // The controller is told the media URI before the caption and subtitle entries are built.
        controller.setResourceUri(info.getUri());
        logLocalUri("Resource Uri set for caption");

        addImageResource(info, mediaInfo, source, uriPrefix);

        //creates subtitle info
        final Map subtitles = new HashMap();

        //check if we have passed the subtitle
        if (!TextUtils.isEmpty(mediaInfo.getSubtitlePath())) {
            logLocalUri("generateURI: Subtitle path " + PrivacyMasker.obscureFilePathIfNeeded(mediaInfo.getSubtitlePath()));
            final int end = mediaInfo.getSubtitlePath().lastIndexOf('.');
            if (end != -1) {
                subtitles.put(mediaInfo.getSubtitlePath().substring(end + 1), mediaInfo.getSubtitlePath());
            }
        } else if (type == ItemType.ITEM_VIDEO) {
            //search subtitle by extension
            findSubtitleFiles(mediaInfo.getId(), subtitles);
        }

        //add resources
        if (type == ItemType.ITEM_VIDEO) {
            addSubtitleResources(info, mediaInfo, source, mrcpInfo, uriPrefix);
        }

        //add subtitle entries
        if (type == ItemType.ITEM_VIDEO && !subtitles.isEmpty()) {

            addSubtitleEntries(info, subtitles, source, mrcpInfo, uriPrefix, true);

            synchronized (contentMap) {
                contentMap.put(path, mrcpInfo);
            }

        } else {
            synchronized (contentMap) {
                contentMap.put(path, mrcpInfo);
            }
        }
        return info;
    }

    public final void logLocalUri(String message) {
        LOG.info("generateLocalURI", message);
    }

    /**
     * Requires a relay entry stored under the item id, such as one from updateRelaySessionInfo,
     * and uses the id as the URI path directly. Without that entry, only the URI is returned.
     */
    public ResponseInfo generateRelayURI(final MediaItemInfo mediaInfo, final ContentSource source, final String uriPrefix) {
        ResponseInfo info = new ResponseInfo();
        info.setUri(uriPrefix + mediaInfo.getId());

        final MrcpContentInfo mrcpInfo = getContent(mediaInfo.getId());
        if (mrcpInfo == null) {
            LOG.info("generateRelayURI", "Retrieving content info failed for path " + mediaInfo.getId() + " !");
            return info;
        }

        // getSubtitlePath must not be null. Without a content entry or an extension, only the URI is
        // returned.
        int end = mediaInfo.getSubtitlePath().lastIndexOf('.');
        if (end == -1) {
            LOG.errorAndStore("generateRelayURI", "Subtitle path is empty or without extension!");
            return info;
        }

        //creates subtitle info
        final Map subtitles = new HashMap();

        subtitles.put(mediaInfo.getSubtitlePath().substring(end + 1), mediaInfo.getSubtitlePath());

        // false means a new subtitle name is generated on each call, even for the same file.
        addSubtitleEntries(info, subtitles, source, mrcpInfo, uriPrefix, false);

        addSubtitleResources(info, mediaInfo, source, mrcpInfo, uriPrefix);

        return info;
    }

    /**
     * The prefix comes from the current server ip and port, so startMrcpServer or updateServerInfo
     * must have set them. Sources other than LOCAL and RELAY get an empty ResponseInfo.
     */
    public ResponseInfo generateURI(final MediaItemInfo mediaInfo, final ContentSource source, final String captionUri) {

        ResponseInfo info = null;

        final String uriPrefix = "http://" + mrcpServerIp + ":" + mrcpServerPort + '/';


        if (source == ContentSource.LOCAL) {
            info = prepareLocalContent(mediaInfo, source, captionUri, uriPrefix);
        } else if (source == ContentSource.RELAY) {
            info = generateRelayURI(mediaInfo, source, uriPrefix);
        } else {
            info = new ResponseInfo();
        }

        return info;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * With the counter at 2 and extension srt, this returns subtitle_3.srt.
     */
    public String generateSubtitleName(String extension) {
        synchronized (contentMap) {
            return "subtitle_" + ++subtitleCounter + "." + extension;
        }
    }
}
