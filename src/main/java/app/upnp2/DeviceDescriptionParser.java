/*
 * Turns UPnP description XML into data objects with one forward-only pull parser that each helper
 * advances in place. parseDeviceDescription requires a root element, then walks device and
 * recurses through serviceList, iconList and deviceList, filling a CpDeviceDescriptionInfo
 * builder. parseServiceTables separately reads an SCPD document's actionList and serviceStateTable
 * into two HashMaps by counting tag depth. The device, list, service and icon parsers each start
 * on their own START_TAG and stop on the matching END_TAG, leaving the caller to step past it with
 * parser.next(). readText advances exactly one event, so callers must check whether it already
 * consumed an empty element's END_TAG.
 */
package app.upnp2;

import android.text.TextUtils;
import android.util.Xml;

import com.samsung.android.upnp.common.ErrorException;

import app.icon.IconInfo;
import app.support.Logger;
import uri.UriParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses UPnP device and service description Xml and builds up
 * a data object structure with the content.
 */
public abstract class DeviceDescriptionParser {
  public static final Logger logger = Logger.create2("CpDeviceDescriptionParser", "UPNP");

  /* Namespace is always null, the device description does not use one. */
  public static final String namespace = null;


  /**
   * Parses the xml for the action list and state table
   *
   * @param xmlString the string of the xml representing the root content of the Scpd of the service
   * @return the service maps (action map and state table)
   */
  public static ServiceMaps parseServiceTables(String xmlString) {

    XmlPullParser parser = Xml.newPullParser();
    try {
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      StringReader stringReader = new StringReader(xmlString);
      parser.setInput(stringReader);
    } catch (XmlPullParserException e) {
      logger.errorAndStore("getActionsOfService", "XmlParser init failed");
      // Returns null rather than empty maps when the reader cannot be attached.
      return null;
    }

    // Raw maps: actions map action name to ServiceGroup, and the state table maps variable name to
    // StateVariable; a repeated name replaces the earlier entry.
    HashMap actionMap = new HashMap();
    HashMap tableMap = new HashMap();

    try {
      // The flags are recomputed on every event, end tags included, but the loop only stops on a
      // START_TAG of one of the two sections, so the parser rests on whichever section appears
      // first.
      int postEvent = parser.next();
      String tag = parser.getName();
      boolean actionsFound =
              "actionList".equals(tag);
      boolean tableFound =
              "serviceStateTable".equals(tag);

      while (postEvent != XmlPullParser.END_DOCUMENT) {
        if (postEvent == XmlPullParser.START_TAG &&
                (actionsFound || tableFound)) {
          break;
        }
        postEvent = parser.next();
        tag = parser.getName();
        actionsFound =
                "actionList".equals(tag);
        tableFound =
                "serviceStateTable".equals(tag);
      }

      // The pull parser cannot rewind, so the section found first is parsed first and the second
      // parser then scans forward from there for its own start tag. If neither tag exists, both
      // maps stay empty and a ServiceMaps with empty maps is returned.
      if (actionsFound) {
        parseActionList(parser, actionMap);
        parseStateTable(parser, tableMap);
      } else if (tableFound) {
        parseStateTable(parser, tableMap);
        parseActionList(parser, actionMap);
      }

    } catch (XmlPullParserException | IOException e) {
      logger.errorWithThrowable("getActionsOfService", "Xml parsing failed", e);
      return null;
    }
    return new ServiceMaps(actionMap, tableMap);
  }

  /**
   * Used as parseDevice's stop condition; because nested devices are consumed by parseDeviceList,
   * the first device END_TAG that parseDevice sees is its own.
   */
  public static boolean isDeviceEnd(XmlPullParser parser) throws XmlPullParserException {
    return parser.getEventType() == XmlPullParser.END_TAG
            && parser.getName() != null
            && parser.getName().equals("device");
  }

  /**
   * Parses the Xml body from the description url and creates a structured data object.
   *
   * @param descriptionBody  Xml-string representation of the device description
   * @param ip               The ip address of the discovered device.
   * @param port             The port address the device accepts new connections.
   * @param detectedIp       The interface local address of the device is bound to.
   * @param interfaceName    The interface name of detectedIp.
   * @param locationHeader   The raw location uri.
   * @param descriptionUrl   The url the description was fetched from.
   * @param finalLocation    The value stored as the description body of the built object.
   * @return the wrapped xml body as a data object or null if an error occurs.
   */
  public static CpDeviceDescriptionInfo parseDeviceDescription(String descriptionBody, final String ip, final int port,
                                                        final String detectedIp, final String interfaceName,
                                                        final String locationHeader, final String descriptionUrl,
                                                        final String finalLocation) {

    XmlPullParser parser = Xml.newPullParser();
    if (parser == null) {
      logError("XmlParser init failed");
      return null;
    }

    try {
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      StringReader stringReader = new StringReader(descriptionBody);
      parser.setInput(stringReader);
    } catch (XmlPullParserException e) {
      logError("XmlParser init failed");
      return null;
    }

    CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder rootDevice;

    try {
      // The first next() moves off START_DOCUMENT onto the first element, which parseRootDevice
      // requires to be root; anything else throws and yields null.
      parser.next();
      rootDevice = DeviceDescriptionParser.parseRootDevice(parser,
              ip, port, detectedIp, interfaceName, locationHeader, descriptionUrl, finalLocation);
    } catch (XmlPullParserException | IOException | NumberFormatException e) {
      logError("Xml parsing failed " + e.getMessage());
      return null;
    }

    // The connection fields are written onto the root builder here; parseDevice only sets them
    // itself for embedded devices, which start from a null builder. finalLocation is what is
    // stored as the description body.
    return rootDevice
            .withIp(ip)
            .withPort(port)
            .withDetectedInterfaceIp(detectedIp)
            .withInterfaceName(interfaceName)
            .withLocationUrl(locationHeader)
            .withDescriptionUrl(descriptionUrl)
            .withDescriptionBody(finalLocation)
            .build();
  }

  public static void logError(String message) {
    logger.errorAndStore("makeDeviceDescriptionInfo", message);
  }

  /**
   * Called with the parser on an action's name start tag at depth 3. readText takes the action
   * name, then parseArguments consumes the rest of the action and returns depth 1 once the
   * action's END_TAG passes, which is the value parseActionList resumes counting from.
   */
  public static int parseAction(XmlPullParser parser, HashMap actionMap, int tagcount) throws IOException, XmlPullParserException {

    String parsed = readText(parser);
    ServiceGroup actionItem = new ServiceGroup(parsed);
    tagcount = parseArguments(parser, tagcount, actionItem, null);
    actionMap.put(parsed, actionItem);

    return tagcount;
  }

  /**
   * tagcount starts at 1 for actionList itself, so action is depth 2 and its name child depth 3.
   * The loop ends when the actionList END_TAG brings the count back to 0, or at END_DOCUMENT if
   * the section is cut off.
   */
  public static void parseActionList(XmlPullParser parser, HashMap actionMap) throws IOException, XmlPullParserException {

    int eventId = parser.getEventType();

    while (eventId != XmlPullParser.END_DOCUMENT) {
      if (eventId == XmlPullParser.START_TAG && "actionList".equals(parser.getName())) {
        break;
      }
      eventId = parser.next();
    }

    int tagcount = 1;
    while (tagcount > 0) {
      int postEvent = parser.next();
      if (postEvent == XmlPullParser.START_TAG) {
        tagcount++;
        // Only a name directly under action (depth 3) starts a new action; name tags inside
        // arguments are read by parseArguments instead.
        if (tagcount == 3 && parser.getName().equals("name")) {
          tagcount = parseAction(parser, actionMap, tagcount);
        }
      } else if (postEvent == XmlPullParser.END_TAG) {
        tagcount--;
      } else if (postEvent == XmlPullParser.END_DOCUMENT) {
        break;
      }
    }
  }

  /**
   * Entered on an allowedValueList start tag at depth 3 and returns 2 after that list's END_TAG,
   * so the state-table loop continues as if inside the stateVariable. Trace: an allowedValue
   * element with text goes 3 to 4, readText leaves the parser on TEXT, and the following END_TAG
   * brings it back to 3.
   */
  public static int parseAllowedValues(XmlPullParser parser, int tagcount, StateVariable stateVariable) throws IOException, XmlPullParserException {

    int allowedDepth = tagcount;
    while (allowedDepth > 2) {
      int postEvent = parser.next();
      if (postEvent == XmlPullParser.START_TAG) {
        allowedDepth++;

        if (parser.getName().equals("allowedValue")) {
          stateVariable.allowedValues.add(readText(parser));
          // For an empty allowedValue element readText consumed its END_TAG and returned an empty
          // string, so the depth is lowered here because the loop will never see that END_TAG.
          if (parser.getEventType() == XmlPullParser.END_TAG) {
            allowedDepth--;
          }
        }
      } else if (postEvent == XmlPullParser.END_TAG) {
        allowedDepth--;
      }
    }
    return allowedDepth;
  }

  /**
   * Depth trace from an action name at 3: the name's END_TAG gives 2, argumentList 3, argument 4
   * (a fresh ServiceItem is created on entering it), and a name or relatedStateVariable child is
   * read at depth 4 before the increment. relatedStateVariable text is stored as the item's value;
   * other children such as direction are passed over. The action's END_TAG gives 1 and ends the
   * loop.
   */
  public static int parseArguments(XmlPullParser parser, int tagcount, ServiceGroup actionItem, ServiceGroup.ServiceItem actionField) throws IOException, XmlPullParserException {

    int argumentDepth = tagcount;
    while (argumentDepth > 1) {
      int postEvent = parser.next();
      if (postEvent == XmlPullParser.START_TAG) {
        if (argumentDepth == 3) {
          actionField = new ServiceGroup.ServiceItem();
        }
        if (argumentDepth == 4 && actionField != null) {
          if (parser.getName().equals("name")) {
            actionField.name = readText(parser);
          } else if (parser.getName().equals("relatedStateVariable")) {
            actionField.value = readText(parser);
          }
        }
        argumentDepth++;

      } else if (postEvent == XmlPullParser.END_TAG) {
        argumentDepth--;
        // Depth 3 after a decrement means an argument element just closed; the item is added and
        // cleared so the next argument starts fresh.
        if (argumentDepth == 3) {
          if (actionField != null) {
            actionItem.addItem(actionField);
            actionField = null;
          }
        }
      }
    }
    return argumentDepth;
  }

  /**
   * Visits every START_TAG after root until END_DOCUMENT: URLBase is stored directly, and a device
   * subtree goes to parseDevice with the same builder, which consumes everything up to that
   * device's END_TAG so its children are not seen by this loop.
   */
  public static CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder parseRootDevice(XmlPullParser parser, final String ip, final int port,
                                                                final String detectedIp, final String interfaceName,
                                                                final String locationHeader, final String descriptionUrl,
                                                                final String finalLocation) throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace, "root");

    CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder = new CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder();

    int eventId = 0;

    while (eventId != XmlPullParser.END_DOCUMENT) {
      eventId = parser.next();
      if (eventId != XmlPullParser.START_TAG) {
        /* If this is not a start tag, skip it */
        continue;
      }

      String name = parser.getName();
      if (name.equals("URLBase")) {
        String value = readText(parser);
        if (value == null) {
          continue;
        }
        builder.withUrlBase(value);
      } else if (name.equals("device")) {
        builder = parseDevice(parser, builder, ip, port, detectedIp, interfaceName, locationHeader,
                descriptionUrl, finalLocation);
      }
    }
    return builder;
  }

  /**
   * Maps one device child element onto the builder; the four human-readable fields are run through
   * UriParser.decode while identifiers and URLs are stored as read. Unknown names fall to default
   * and are kept only in the raw description map built by parseDevice.
   */
  public static void applyDeviceProperty(
          CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder, String name, String value) {
    switch (name) {
      case "UDN":
        builder.withUdn(value);
        break;
      case "friendlyName":
        builder.withFriendlyName(UriParser.decode(value));
        break;
      case "manufacturer":
        builder.withManufacturer(UriParser.decode(value));
        break;
      case "modelName":
        builder.withModelName(UriParser.decode(value));
        break;
      case "modelDescription":
        builder.withModelDescription(UriParser.decode(value));
        break;
      case "deviceType":
        builder.withDeviceType(value);
        break;
      case "URLBase":
        builder.withUrlBase(value);
        break;
      case "X_MaxAge":
        parseMaxAge(builder, value);
        break;
      case "sec:ProductCap":
        parseProductCap(builder, value);
        break;
      case "sec:FsaCap":
        try {
          // Invalid JSON prints a stack trace and leaves the FSA capability unset; parsing of the
          // device continues.
          builder.withSecFsaCap(new JSONObject(value));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case "sec:X_ScreenSharing":
        builder.withScreenSharing(value);
        break;
      default:
        // ignore other properties
        break;
    }
  }

  /**
   * With a null builder, as for embedded devices, a fresh builder is seeded with the connection
   * data so each built embedded device carries it; for the root device the caller's builder is
   * filled in. Leaf child elements are recorded raw in deviceMap and applied through
   * applyDeviceProperty, while the three list elements go to their own parsers, each stopping on
   * its closing tag.
   */
  public static CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder parseDevice(XmlPullParser parser, CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder,
                                                            final String ip, final int port,
                                                            final String detectedIp, final String interfaceName,
                                                            final String locationHeader, final String descriptionUrl,
                                                            final String finalLocation) throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace,
            "device");
    parser.next();

    CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder rootDeviceBuilder = builder;

    if (rootDeviceBuilder == null) {
      rootDeviceBuilder =
              new CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder()
                      .withIp(ip)
                      .withPort(port)
                      .withDetectedInterfaceIp(detectedIp)
                      .withInterfaceName(interfaceName)
                      .withLocationUrl(locationHeader)
                      .withDescriptionUrl(descriptionUrl)
                      .withDescriptionBody(finalLocation);
    }

    HashMap<String, String> deviceMap = new HashMap<>();

    while (true) {
      // END_DOCUMENT also ends the loop, so a truncated document yields whatever was read so far
      // instead of looping forever.
      if (parser.getEventType() == XmlPullParser.END_DOCUMENT || isDeviceEnd(parser)) {
        break;
      }

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        parser.next();
        continue;
      }

      String name = parser.getName();
      switch (name) {
        case "serviceList":
          parseServiceList(parser, rootDeviceBuilder);
          break;
        case "deviceList":
          parseDeviceList(parser, rootDeviceBuilder, ip, port, detectedIp, interfaceName, locationHeader, descriptionUrl, finalLocation);
          break;
        case "iconList":
          parseIconList(parser, rootDeviceBuilder);
          break;
        default:
          // For a leaf such as UDN with text, readText leaves the parser on TEXT and the next()
          // below reaches its END_TAG; for an empty element readText already consumed the END_TAG
          // and the stored value is an empty string.
          String value = readText(parser);
          deviceMap.put(name, value);
          if (value == null) {
            continue;
          }
          applyDeviceProperty(rootDeviceBuilder, name, value);
          break;
      }
      // Steps past the current event, which after a list parser is that list's END_TAG; without it
      // the loop would dispatch the same tag again.
      parser.next();
    }

    // deviceMap holds the undecoded text of every leaf child; a tag that repeats keeps its last
    // value.
    rootDeviceBuilder.withDescriptionMap(deviceMap);
    return rootDeviceBuilder;
  }

  /**
   * Each device child is parsed with a null builder and built at once, so embedded devices become
   * separate objects with their own nested lists; the list is set on the builder even when empty.
   */
  public static void parseDeviceList(final XmlPullParser parser, final CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder,
                                      final String ip, final int port,
                                      final String detectedIp, final String interfaceName,
                                      final String locationHeader, final String descriptionUrl, final String finalLocation)

          throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace,
            "deviceList");

    parser.next();

    ArrayList<CpDeviceDescriptionInfo> embeddedDevices = new ArrayList<>();

    while ((parser.getEventType() != XmlPullParser.END_DOCUMENT)
            && !(parser.getEventType() == XmlPullParser.END_TAG
            && parser.getName() != null
            && parser.getName().equals("deviceList"))) {

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        parser.next();
        continue;
      }

      String name = parser.getName();
      if (name.equals("device")) {
        embeddedDevices.add(parseDevice(parser, null, ip, port, detectedIp, interfaceName,
                locationHeader, descriptionUrl, finalLocation).build());
      }

      parser.next();
    }
    builder.withEmbeddedList(embeddedDevices);
  }

  /**
   * Reads one icon's fields until its END_TAG; unknown children are skipped and fields that never
   * appear are left unset by this method.
   */
  public static IconInfo parseIcon(final XmlPullParser parser)
          throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace,
            "icon");

    parser.next();
    IconInfo icon = new IconInfo();

    while ((parser.getEventType() != XmlPullParser.END_DOCUMENT)
            && !(parser.getEventType() == XmlPullParser.END_TAG
            && parser.getName() != null
            && parser.getName().equals("icon"))) {

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        parser.next();
        continue;
      }

      if (parser.getName().equals("mimetype")) {
        icon.setMimeType(readText(parser));
      } else if (parser.getName().equals("width")) {
        // A non-numeric width, height or depth throws NumberFormatException.
        // parseDeviceDescription catches this exception and returns null.
        icon.setWidth(Integer.parseInt(readText(parser)));
      } else if (parser.getName().equals("height")) {
        icon.setHeight(Integer.parseInt(readText(parser)));
      } else if (parser.getName().equals("depth")) {
        icon.setDepth(Integer.parseInt(readText(parser)));
      } else if (parser.getName().equals("url")) {
        icon.setUri(readText(parser));
      }

      parser.next();
    }
    return icon;
  }

  /**
   * Collects the icon children in document order and sets the list on the builder, even when it is
   * empty.
   */
  public static void parseIconList(XmlPullParser parser, CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder)
          throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace,
            "iconList");

    parser.next();
    ArrayList<IconInfo> icons = new ArrayList<>();

    while ((parser.getEventType() != XmlPullParser.END_DOCUMENT)
            && !(parser.getEventType() == XmlPullParser.END_TAG
            && parser.getName() != null
            && parser.getName().equals("iconList"))) {

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        parser.next();
        continue;
      }

      if (parser.getName().equals("icon")) {
        icons.add(parseIcon(parser));
      }

      parser.next();
    }
    builder.withIconList(icons);
  }

  /**
   * Stores the X_MaxAge value, given in seconds, as milliseconds.
   *
   * @param builder the device description builder
   * @param value   of the X-Max-Age
   */
  public static void parseMaxAge(CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder, String value) {
    try {
      // Example: "1800" seconds becomes 1800000 ms; empty or non-numeric text is logged and the
      // max age is left unset.
      builder.withMaxAge(Integer.parseInt(value) * 1000);
    } catch (NumberFormatException e) {
      logger.errorAndStore("parseDevice", "Error in getting the max-age value " + e.getMessage());
    }
  }

  /**
   * Stores the product capability and extracts the vdProductType value from it.
   */
  public static void parseProductCap(CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder, String value) {

    // The raw capability string is stored before any checks, even when it has no vdProductType
    // entry.
    builder.withProductCap(value);
    try {
      if (!TextUtils.isEmpty(value)) {
        // 14 is the length of "vdProductType=", so the substring starts right after the equals
        // sign; e.g. "a=1,vdProductType=TV,b=2" yields "TV", and the key at the very end of the
        // string yields an empty string.
        int vdIndex = value.indexOf("vdProductType=");
        if (vdIndex > -1) {
          int endIndex = value.indexOf(",", vdIndex);
          if (endIndex == -1) {
            // The product type runs to the end of the capability string
            String vendorCap = value.substring(vdIndex + 14);
            builder.withVdProductCap(vendorCap);
          } else {
            // More capabilities follow, so cut the product type at the next comma
            String vendorCap = value.substring(vdIndex + 14, endIndex);
            builder.withVdProductCap(vendorCap);
          }
        }
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
  }

  /**
   * Each of the five fields is read from its child tag; build() throws when any is missing, which
   * is logged and turned into null for parseServiceList to drop. An empty element counts as
   * present because readText returns an empty string.
   */
  public static ServiceDescription parseService(XmlPullParser parser) throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace,
            "service");

    parser.next();

    ServiceDescription.Builder service = new ServiceDescription.Builder();

    while ((parser.getEventType() != XmlPullParser.END_DOCUMENT)
            && !(parser.getEventType() == XmlPullParser.END_TAG
            && parser.getName() != null
            && parser.getName().equals("service"))) {

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        parser.next();
        continue;
      }

      if (parser.getName().equals("serviceType")) {
        String value = readText(parser);
        if (value != null) {
          service.setServiceType(value);
        }
      } else if (parser.getName().equals("serviceId")) {
        String value = readText(parser);
        if (value != null) {
          service.setServiceId(value);
        }
      } else if (parser.getName().equals("SCPDURL")) {
        String value = readText(parser);
        if (value != null) {
          service.setScpdUrl(value);
        }
      } else if (parser.getName().equals("controlURL")) {
        String value = readText(parser);
        if (value != null) {
          service.setControlUrl(value);
        }
      } else if (parser.getName().equals("eventSubURL")) {
        String value = readText(parser);
        if (value != null) {
          service.setEventSubUrl(value);
        }
      }
      parser.next();
    }

    try {
      return service.build();
    } catch (ErrorException e) {
      logger.errorAndStore("parseService", "Failed to create a service description!");
      return null;
    }
  }


  /**
   * Only services that built successfully enter the list, so one incomplete service does not fail
   * the whole device.
   */
  public static void parseServiceList(XmlPullParser parser, CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder builder)
          throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace,
            "serviceList");

    parser.next();

    ArrayList<ServiceDescription> services = new ArrayList<>();

    while ((parser.getEventType() != XmlPullParser.END_DOCUMENT)
            && !(parser.getEventType() == XmlPullParser.END_TAG
            && parser.getName() != null
            && parser.getName().equals("serviceList"))) {

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        parser.next();
        continue;
      }

      if (parser.getName().equals("service")) {
        ServiceDescription service = parseService(parser);
        if (service != null) {
          services.add(service);
        }
      }
      parser.next();
    }
    builder.withServiceList(services);
  }

  /**
   * Only depth-3 children of a stateVariable are read. After readText the parser is on TEXT for a
   * filled element but on the END_TAG for an empty one; then the count is lowered here because the
   * caller's loop will not see that END_TAG. parseAllowedValues returns 2, so the final check is
   * skipped for allowedValueList.
   */
  public static int parseStateVariableField(XmlPullParser parser, int tagcount, StateVariable stateVariable, String tagname) throws IOException, XmlPullParserException {

    if (tagcount == 3 && tagname.equals("name")) {
      stateVariable.name = readText(parser);
    } else if (tagcount == 3 && tagname.equals("dataType")) {
      stateVariable.dataType = readText(parser);
    } else if (tagcount == 3 && tagname.equals("allowedValueList")) {
      tagcount = parseAllowedValues(parser, tagcount, stateVariable);
    } else if (tagcount == 3 && tagname.equals("defaultValue")) {
      stateVariable.defaultValue = readText(parser);
    }
    if (tagcount == 3 && parser.getEventType() == XmlPullParser.END_TAG) {
      tagcount--;
    }
    return tagcount;
  }

  /**
   * tagcount starts at 1 for serviceStateTable, so each stateVariable is depth 2 and its fields
   * depth 3. A variable is stored when its END_TAG arrives at depth 2, keyed by its name; one
   * without a name tag is stored under the empty string, and a later duplicate name replaces the
   * earlier entry.
   */
  public static void parseStateTable(XmlPullParser parser, HashMap tableMap) throws IOException, XmlPullParserException {

    int eventId = parser.getEventType();

    while (eventId != XmlPullParser.END_DOCUMENT) {
      if (eventId == XmlPullParser.START_TAG && "serviceStateTable".equals(parser.getName())) {
        break;
      }
      eventId = parser.next();
    }

    StateVariable stateVariable = null;
    int tagcount = 1;
    while (tagcount > 0) {
      int postEvent = parser.next();
      if (postEvent == XmlPullParser.START_TAG) {
        tagcount++;
        String tagname = parser.getName();
        if (tagcount == 2 && tagname.equals("stateVariable")) {
          stateVariable = new StateVariable();
          if (parser.getAttributeCount() > 0) {
            // With namespace processing off, the null namespace matches the plain sendEvents
            // attribute; only the exact value "yes" sets true, and an element without attributes
            // keeps the default false.
            stateVariable.sendEvents = "yes".equals(parser.getAttributeValue(null, "sendEvents"));
          }
        } else {
          tagcount = parseStateVariableField(parser, tagcount, stateVariable, tagname);
        }

      } else if (postEvent == XmlPullParser.END_TAG) {
        if (tagcount == 2) {
          if (stateVariable != null) {
            tableMap.put(stateVariable.name, stateVariable);
          }
          stateVariable = null;
        }
        tagcount--;
      } else if (postEvent == XmlPullParser.END_DOCUMENT) {
        break;
      }
    }
  }

  /**
   * Advances exactly one event: for an element holding text it returns that text and leaves the
   * parser on TEXT; for an empty element, or one whose first child is a tag with no text before
   * it, it returns an empty string and the parser sits on that END_TAG or START_TAG.
   */
  public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {

    String result = "";
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
    }
    return result;
  }
}
