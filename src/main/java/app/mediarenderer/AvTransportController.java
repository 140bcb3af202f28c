/*
 * Sends UPnP AVTransport control actions to the one renderer described by config.
 * setAvTransportUri and setAvTransportUriWithMetaData take a given URI, while sendAction first
 * generates one through buildUri. All three build the URI metadata through Packet, start from the
 * instance arguments of MediaRendererImpl.createInstanceArgs and hand off to invokeAction.
 * invokeAction resolves the control endpoint, builds the SOAP request, sends it through ControlApi
 * and registers the returned session with the renderer as pending. Each send method returns that
 * session's id, and failures before sending surface as ErrorException.
 */
package app.mediarenderer;

import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;
import app.control.ControlApi;
import app.model.ContentSource;
import app.model.ItemInfo.BrowseResult;
import app.model.ItemInfo.ItemDetails;
import app.model.ItemInfo.MediaItem;
import app.model.ItemInfo.MediaItemInfo;
import app.model.ItemInfo.ResourceInfo;
import app.relay.ResponseInfo;
import app.support.CpArgument;
import app.support.Logger;
import app.upnp.CpUtils;
import app.upnp2.CpDeviceDescriptionInfo;
import upnp.transport.OutgoingTcpSession;

import java.util.List;
import java.util.Map;

public class AvTransportController {
    public static final Logger log = Logger.create2(AvTransportController.class.getSimpleName(), "UPNP");

    /**
     * Device description of the target renderer; it supplies the interface IP for URI generation,
     * the device IP for metadata and the UDN used as the request target.
     */
    public final CpDeviceDescriptionInfo config;
    /**
     * Renderer controller that generates URIs, supplies the user agent and tracks pending
     * sessions; it is also passed to Packet and ControlApi.
     */
    public final MediaRendererController renderer;

    public AvTransportController(CpDeviceDescriptionInfo config, MediaRendererController renderer) {
        this.config = config;
        this.renderer = renderer;
    }

    /**
     * Asks the renderer for a URI reachable through the interface on which the device was found. A
     * null response or an empty URI becomes an AS_FAILURE ErrorException, so callers can rely on
     * getUri() being non-empty.
     */
    public ResponseInfo buildUri(MediaItemInfo mediaItemInfo, ContentSource uriType, final String baseUri) throws ErrorException {

        final ResponseInfo renderPlayerRes = renderer.generateUri(config.getDetectedInterfaceIp(), mediaItemInfo, uriType, baseUri);
        if (renderPlayerRes == null || TextUtils.isEmpty(renderPlayerRes.getUri())) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "generateUri", "Generate uri failed");
        }
        return renderPlayerRes;
    }

    /**
     * Requires at least one container and uses only the first one. The container is changed in
     * place: its display name and its first tag's parent id are set to uri, and a tag of size 0 is
     * added when it has none.
     */
    public int setAvTransportUri(String uri, BrowseResult result, Map subtitles, List captions) throws ErrorException {
        if (result.getContainers().isEmpty()) {
            throw new ErrorException(ErrorCode.AS_FAILURE);
        }
        MediaItem container = result.getContainers().get(0);
        container.setDisplayName(uri);
        ItemDetails tag = null;
        if (!container.getTags().isEmpty()) {
            tag = container.getTags().get(0);
        } else {
            tag = new ItemDetails();
            tag.setSize(0L);
            container.getTags().add(tag);
        }
        tag.setParentId(uri);
        // The metadata is built after the container edits above, so they are part of the result it
        // reads.
        final String metaDataValue = Packet.buildBrowseMetaData(renderer, result, subtitles, captions);
        List<CpArgument> inArgs = MediaRendererImpl.createInstanceArgs();
        inArgs.add(new CpArgument("CurrentURI", uri));
        inArgs.add(new CpArgument("CurrentURIMetaData", metaDataValue));
        return invokeAction("SetAVTransportURI", "urn:schemas-upnp-org:service:AVTransport:", inArgs);
    }

    /**
     * Builds CurrentURIMetaData from the given fields, deriving the UPnP class from mimeType
     * through MediaItemInfo.toUpnpClass, then issues SetAVTransportURI with uri unchanged.
     */
    public int setAvTransportUriWithMetaData(String uri,
                                             String filePath,
                                             String mimeType,
                                             String title,
                                             ResourceInfo resourceInfo,
                                             Map subtitles,
                                             List captions,
                                             String artist,
                                             String album,
                                             ContentSource uriType) throws ErrorException {
        String metaDataValue;

        metaDataValue = Packet.buildItemMetaData(uri, filePath, mimeType, title, MediaItemInfo.toUpnpClass(mimeType), resourceInfo, subtitles, captions, artist, album, uriType, config.getIp());
        log.info("invokeSetAVT", "Invoking SetAVT for URI=" + uri + ", filePath=" + filePath + ", metaDataValue=" + metaDataValue);

        List<CpArgument> inArgs = MediaRendererImpl.createInstanceArgs();
        inArgs.add(new CpArgument("CurrentURI", uri));
        inArgs.add(new CpArgument("CurrentURIMetaData", metaDataValue));
        return invokeAction("SetAVTransportURI", "urn:schemas-upnp-org:service:AVTransport:", inArgs);
    }

    /**
     * uriPara and metaPara name the two arguments, so the same path serves any action that takes a
     * URI and its metadata, as setAvTransportUri does with CurrentURI and CurrentURIMetaData.
     */
    public int sendAction(MediaItemInfo mediaItemInfo, Bundle metaData, final String actionName, final String uriPara, final String metaPara, ContentSource contentSource) throws ErrorException {
        log.info("sendAction", "Invoking " + actionName + " for file_path = " + mediaItemInfo.getId());

        // The MIME type is resolved from the id first because both buildUri and the metadata read
        // it from mediaItemInfo.
        mediaItemInfo.setMimeType(Packet.resolveMimeType(mediaItemInfo.getId(), mediaItemInfo.getMimeType()));
        // The URI is always generated as ContentSource.LOCAL with an empty base URI; contentSource
        // goes only into the metadata.
        final ResponseInfo responseInfo = buildUri(mediaItemInfo, ContentSource.LOCAL, "");

        final String uri = responseInfo.getUri();

        final String title = mediaItemInfo.getTitle();
        final String upnpClass = mediaItemInfo.getUpnpClass();
        // Resource info, subtitles, captions, artist and album are passed as null here.
        final String metaDataValue = Packet.buildItemMetaData(uri, mediaItemInfo.getId(), mediaItemInfo.getMimeType(), title, upnpClass, null, null, null, null, null, contentSource, config.getIp());

        // When a Bundle is given, the generated URI is written into it under
        // BUNDLE_STRING_PLAYING_URI, so the caller can read what was sent.
        if (metaData != null) {
            metaData.putString("BUNDLE_STRING_PLAYING_URI", uri);
        }

        final List<CpArgument> inArgs = MediaRendererImpl.createInstanceArgs();
        inArgs.add(new CpArgument(uriPara, uri));
        inArgs.add(new CpArgument(metaPara, metaDataValue));
        return invokeAction(actionName, "urn:schemas-upnp-org:service:AVTransport:", inArgs);
    }

    /**
     * targetService has no version suffix; the service type actually sent comes from
     * control.serviceType, which CpUtils resolves from config.
     */
    public int invokeAction(String actionName, String targetService, List<CpArgument> inArgs) throws ErrorException {
        String targetDmr = config.getUdnWithInterface();

        final CpUtils.ControlInfo control = CpUtils.buildHostAndControlInfo(this.config, targetService);
        // Without matching host and control info nothing is sent, and the error is
        // AS_MRCP_PLAYER_NOT_FOUND.
        if (control == null) {
            throw new ErrorException(ErrorCode.AS_MRCP_PLAYER_NOT_FOUND, "sendAction", "AS_MRCP_PLAYER_NOT_FOUND");
        }

        String soapBody = CpUtils.buildSoapRequest(actionName, control.serviceType, inArgs);
        // An empty SOAP body counts as a build failure and stops the send.
        if (soapBody.isEmpty()) {
            throw new ErrorException(ErrorCode.AS_FAILURE, "sendAction", "Sending Action [" + actionName + "] failed: Generating of soap body failed.. ");
        }

        // The header takes the form SOAPACTION: "<serviceType>#<actionName>", with the quotes
        // included.
        String header = "SOAPACTION: \"" + control.serviceType + "#" + actionName + "\"";
        // The context goes with the request into ControlApi.sendAction and carries the DMR UDN and
        // the action name.
        ActionContext ac = new ActionContext(targetDmr, actionName);
        log.logWithDetail("sendAction", "Sending Action [" + actionName, ", DMR [" + targetDmr + "]");

        final String userAgent = renderer.getUserAgent();
        final OutgoingTcpSession session = ControlApi.sendAction(control.host, header, control.controlUri, soapBody, userAgent, renderer, ac);
        // The session is registered as pending with the renderer before its id is returned.
        renderer.addPendingAction(session);
        // the returned id identifies the request in later callbacks
        return session.getId();
    }

}
