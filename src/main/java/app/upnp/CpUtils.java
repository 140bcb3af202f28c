/*
 * Helpers for a UPnP control point that build SOAP action requests and parse SOAP bodies, faults
 * and event notifications. Each parser is an Android XmlPullParser with namespace processing
 * switched off, so element names are matched with their prefixes exactly as written, such as
 * "e:property". extractSoapBody cuts the payload out of an envelope and prepends an XML
 * declaration. That produces a standalone document for the string-taking parsers, which log
 * failures and return null instead of throwing. The shared readers readText and parseArgument move
 * the parser forward, and the loops that call them rely on where the parser is left.
 */
package app.upnp;

import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.samsung.android.upnp.common.ErrorException;

import app.upnp2.CpDeviceDescriptionInfo;
import app.upnp2.ServiceDescription;

import app.support.CpArgument;
import app.support.Logger;

import allshare.error.ErrorCode;

import uri.UriParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CpUtils {

    public static final Logger LOG = Logger.create("CpUtils","UPNP");

    /**
     * Tag and attribute names used in media metadata, kept as a raw List of strings.
     */
    public static final List knownTags = new ArrayList<String>(Arrays.asList(new String[]{"xmlns", "xmlns:dc", "xmlns:upnp", "xmlns:dlna", "dc:creator", "creator", "dc:date", "dc:title", "res", "colorDepth", "bitrate", "duration", "size", "resolution", "importUri", "protocolInfo", "childCount", "id", "includeDerived", "parentID", "searchable", "refID", "restricted", "upnp:album", "upnp:albumArtURI", "upnp:artist", "artist", "upnp:author", "upnp:class", "upnp:channelName", "upnp:channelNr", "upnp:genre", "upnp:writeStatus", "role", "upnp:storageMedium", "dlna:importIfoFileURI", "dlna:resumeUpload", "dlna:dlnaManaged", "none"}));


    /**
     * Filled by buildHostAndControlInfo; serviceType stays null when no service in the description
     * matches.
     */
    public static class ControlInfo {

        public String serviceType;
        public String host;

        public String controlUri;

    }

    /**
     * Scans to the end of the document, so a later errorCode or errorDescription overwrites an
     * earlier one; returns null unless both were found, and -1 marks a code that was not seen.
     */
    public static Pair parseErrorCodeAndDescription(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        int errorCode = -1;
        String errorDescription = null;
        while (true) {
            int next = xmlPullParser.next();
            if (next != XmlPullParser.END_DOCUMENT) {
                if (next == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    // Prefixed names are accepted because namespaces are not processed, so a tag
                    // like "s:errorCode" keeps its prefix.
                    if (name.equals("errorCode") || name.endsWith(":errorCode")) {
                        errorCode = Integer.parseInt(readText(xmlPullParser));
                    } else if (name.equals("errorDescription") || name.endsWith(":errorDescription")) {
                        errorDescription = readText(xmlPullParser);
                    }
                }
            } else if (errorCode == -1 || errorDescription == null) {
                return null;
            } else {
                return new Pair(errorCode, errorDescription);
            }
        }
    }

    /**
     * Example: action "Play" with argument InstanceID=0 yields "<u:Play
     * xmlns:u=serviceType>\r\n<InstanceID>0</InstanceID></u:Play>\r\n" inside the body, and
     * argument elements are joined with no line breaks between them.
     */
    public static String buildSoapRequest(String actionName, String serviceType, List<CpArgument> args) {

        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n<s:Body>\r\n");
        xmlBuilder.append("<u:").append(actionName).append(" xmlns:u=\"").append(serviceType).append("\">\r\n");

        if(args != null) {
            for (CpArgument arg : args) {
                // Arguments with an empty name are skipped, and an empty value produces a
                // self-closing element.
                if (TextUtils.isEmpty(arg.getName()))
                    continue;

                if (TextUtils.isEmpty(arg.getValue()))
                    xmlBuilder.append("<").append(arg.getName()).append("/>");
                else
                    xmlBuilder.append("<").append(arg.getName()).append(">")
                            .append(arg.getValue()).append("</").append(arg.getName()).append(">");
            }
        }

        xmlBuilder.append("</u:").append(actionName).append(">\r\n");
        xmlBuilder.append("</s:Body>\r\n</s:Envelope>");

        return xmlBuilder.toString();
    }


    /**
     * Returns the attribute from the first element whose name equals elementTag; returns null if
     * there is no such element, the attribute is absent, or parsing fails.
     */
    public static String getElementAttribute(String xmlFragment, String elementTag, String elementAttr) {
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(xmlFragment));
        } catch (XmlPullParserException e) {
            LOG.errorWithThrowable("getElementAttributeFromXml", "XmlParser initialization failed", e);
            return null;
        }

        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(elementTag)) {
                    return parser.getAttributeValue(null, elementAttr);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            LOG.errorWithThrowable("getElementAttributeFromXml", "Xml parsing failed", e);
        }

        return null;
    }

    public static Pair parseErrorResponse(String errorResponse) {
        if(errorResponse == null || errorResponse.isEmpty()) {
            LOG.errorAndStore("getErrCodeDescription", "xmldata is empty");
            return null;
        }

        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            xmlPullParser.setInput(new StringReader(errorResponse));
        } catch (XmlPullParserException e) {
            LOG.errorAndStore("getErrCodeDescription", "XmlParser init failed");
            return null;
        }

        try {
            // Moves past the first event before the scan, which then starts looking from the event
            // after it.
            xmlPullParser.next();
            return CpUtils.parseErrorCodeAndDescription(xmlPullParser);
        } catch (XmlPullParserException | IOException e) {
            LOG.errorWithThrowable("getErrCodeDescription", "Xml parsing failed", e);
            return null;
        }

    }

    /**
     * Picks the first service whose type contains serviceType as a substring, so a short name can
     * match a longer full type string.
     */
    public static ControlInfo buildHostAndControlInfo(CpDeviceDescriptionInfo dd, String serviceType) {
        if (dd.getIp().isEmpty()) {
            LOG.errorAndStore("getHostAndControlUri", "ip address empty!");
            return null;
        }

        ControlInfo controlInfo = new ControlInfo();
        // Produces a header line of the form "HOST:<ip>:<port>".
        controlInfo.host = "HOST:" + dd.getIp() + ":" +dd.getPort();

        String controlUrl = null;

        for (ServiceDescription sd : dd.getServiceList()) {
            String sType = sd.getServiceType();
            if (sType.contains(serviceType)) {
                controlUrl = sd.getControlUrl();
                controlInfo.serviceType = sType;
                break;
            }
        }

        // Resolves the control URL against the URL base, the device address or the location URL; a
        // null result is reported as failure.
        controlInfo.controlUri = UriParser.toAbsoluteUrl(controlUrl, dd.getUrlBase(),
                dd.getIp(), dd.getPort(), dd.getLocationUrl());


        if(controlInfo.controlUri == null) {
            LOG.errorAndStore("getHostAndControlUri", "Error in Forming control URI");
            return null;
        }

        return controlInfo;
    }


    public static String extractIpFromUri(String sourceUri) throws ErrorException {
        if(sourceUri == null || sourceUri.isEmpty() || !sourceUri.startsWith("http://"))
            throw new ErrorException(ErrorCode.AS_FAILURE, "getIPFromResource", "URI empty!!!");

        String ipAndPort = sourceUri.substring("http://".length());

        int colonIndex = ipAndPort.indexOf(':');
        if (-1 == colonIndex)
            throw new ErrorException(ErrorCode.AS_FAILURE, "getIPFromResource", "Error in the URL");

        return ipAndPort.substring(0, colonIndex);
    }


    /**
     * Every start tag becomes an argument, including wrappers. readText leaves the parser on a
     * child's start tag when there is no text, so a wrapper gets an empty value and its children
     * are read on the next passes.
     */
    public static List parseOutputArgs(String outputDataStr) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(outputDataStr));
        } catch (XmlPullParserException e) {
            LOG.errorAndStore("getOutputArgList", "XmlParser init failed");
            return null;
        }

        List args = new ArrayList();

        try {
            parser.next();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    parser.next();
                } else {
                    String name = parser.getName();
                    String value = readText(parser);

                    args.add(new CpArgument(name, value));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            LOG.errorWithThrowable("getOutputArgList", "Xml parsing failed", e);
            return null;
        }

        return args;


    }

    /**
     * Uses the first body start tag and the last body end tag, with "s:" tried before "SOAP-ENV:"
     * for each. Example: "<s:Body><a/></s:Body>" gives start 0+8=8 and end 12, so the payload is
     * "<a/>".
     */
    public static String extractSoapBody(String rawSoap) {
        // Offsets skip the length of the matched body start tag
        int startIndex = rawSoap.indexOf("<s:Body>");
        if (startIndex >= 0)
            startIndex += 8;
        else {
            startIndex = rawSoap.indexOf("<SOAP-ENV:Body>");
            if (startIndex < 0) {
                logSoapError("Soap body start tag is not present!");
                return null;
            }

            // 15 is the length of "<SOAP-ENV:Body>", just as 8 is the length of "<s:Body>".
            startIndex += 15;
        }

        int endIndex = rawSoap.lastIndexOf("</s:Body>");
        if (-1 == endIndex) {
            endIndex = rawSoap.lastIndexOf("</SOAP-ENV:Body>");
            if (-1 == endIndex) {
                logSoapError("Soap body end tag is not present!");
                return null;
            }
        }

        if (startIndex > endIndex) {
            logSoapError("Invalid Soap tags");
            return null;
        }

        String payload = rawSoap.substring(startIndex, endIndex);
        // An empty body gives null, the same result as a missing tag.
        if (payload.isEmpty()) {
            return null;
        }

        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + payload;
    }

    public static void logSoapError(String data) {
        LOG.errorAndStore("getXmlFromSoap",data);
    }




    /**
     * A "val" attribute, once decoded, takes the place of the element text; the parser is then
     * moved one event on, so both branches leave it past the start tag.
     */
    public static CpArgument parseArgument(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            String val = UriParser.decodeValue(parser.getAttributeValue(null,  "val"));

            String value;
            if (val == null) {
                value = readText(parser);
            } else {
                value = val;
                parser.next();
            }
            return new CpArgument(name, value);
        }

        // Reached when the element after a property is not a start tag, for example an empty
        // property followed by its end tag; the caller drops the null.
        LOG.warn("parseCPArgument", parser.getName() + " empty property! " + "current text: '" + parser.getText() + "' " + "current event: " + parser.getEventType());
        return null;
    }


    public static List parseEventXml(String eventXml) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(eventXml));
        } catch (XmlPullParserException e) {
            LOG.errorAndStore("parseEventNotification", "XmlParser init failed");
            return null;
        }

        try {
            return parseEventProperties(parser);
        } catch (XmlPullParserException | IOException e) {
            LOG.errorWithThrowable("parseEventNotification", "Xml parsing failed", e);
            return null;
        }

    }

    /**
     * Only children of "e:property" elements become arguments, and other start tags are stepped
     * over.
     */
    public static List parseEventProperties(XmlPullParser parser) throws IOException, XmlPullParserException {
        List properties = new ArrayList();
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_TAG) {
                parser.next();
            } else if (parser.getName().equals("e:property")) {
                // Skips whitespace text between the property tag and its child so that
                // parseArgument sees the child's start tag.
                do {
                    parser.next();
                } while (parser.getEventType() == XmlPullParser.TEXT);

                CpArgument arg = parseArgument(parser);
                if (arg != null) {
                    properties.add(arg);
                }
            } else {
                parser.next();
            }
            eventType = parser.getEventType();
        }

        return properties;
    }

    /**
     * Moves the parser one event forward and returns its text only when that event is text;
     * returns an empty string for a child tag or an end tag.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
        }

        return result;
    }

}
