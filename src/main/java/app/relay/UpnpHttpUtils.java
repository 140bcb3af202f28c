/*
 * Parses HTTP Range headers into ByteRange lists, picks how to serve them, and fills the seek
 * window and 206 headers; it also builds caption and DLNA content-features headers and pulls hosts
 * and paths out of URLs. The range path runs getRangeList, then getRangeResponseType, then
 * nonOverlappedRangeHandling or overlappedRangeHandling, the latter using getRangeBounds and
 * getContentRangeValue. Both handlers write into the caller's ByteRange2. All members are static
 * and share only the logger and two patterns.
 */
package app.relay;

import android.text.TextUtils;
import android.util.Pair;

import allshare.error.ErrorCode;
import app.model.ContentSource;
import app.model.ItemInfo;
import app.support.Logger;
import app.support.PrivacyMasker;
import http.message.HTTPMessage;
import http.protocol.HttpVersion;
import uri.UriParser;
import streaming.StreamingSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UpnpHttpUtils {
  public static final Logger LOG = Logger.create2("MrcpStreamingUtils", "UPNP");

  public static boolean addCaptionInfo(String networkAddress, int tcpPort, MrcpContentInfo mrcpContentInfo, HTTPMessage receivedMsg, HTTPMessage responseMsg) {
    if (null == receivedMsg || null == responseMsg) {
      LOG.errorAndStore("addCaptionInfoInResponseHeader", "Header info is empty.");
      return false;
    } else if (ItemInfo.ItemType.ITEM_VIDEO != mrcpContentInfo.getType()) {
      return true;
    }
    if (!checkCaptionInfo(receivedMsg)) {
      return false;
    }

    if (mrcpContentInfo.getCaptionInfos() == null || mrcpContentInfo.getCaptionInfos().isEmpty()) {
      return true;
    }
    String captionUrl = null;
    List<String> relativeUrl = mrcpContentInfo.getCaptionInfos();
    captionUrl = relativeUrl.get(0);
    for (String url : relativeUrl) {
      if (url.endsWith(".smi")) {
        captionUrl = url;
        break;
      }
    }

    if (captionUrl == null) {
      return true;
    }

    // Dropping one leading slash avoids a double slash after the port.
    String captionInfoValue = "http://" + networkAddress + ":" + tcpPort + "/" + (captionUrl.charAt(0) == '/' ? captionUrl.substring(1) : captionUrl);
    responseMsg.setHeader("CaptionInfo.sec", captionInfoValue);
    LOG.log("addCaptionInfoInResponseHeader", "Caption URI " + PrivacyMasker.obscureUriIfNeeded(captionInfoValue));

    return true;
  }

  /**
   * Same header as addCaptionInfo for RelayContentInfo, but it logs a failed caption check and the
   * loop keeps overwriting captionUrl, so without a .smi entry the last URL is used rather than
   * the first. Only receivedMsg is null-checked.
   */
  public static boolean addCaptionInfoWithLogging(String networkAddress, int tcpPort, RelayContentInfo clientContentInfo, HTTPMessage receivedMsg, HTTPMessage responseMsg) {
    if (null == receivedMsg) {
      LOG.errorAndStore("addCaptionInfoInResponseHeader", "Header info is empty.");
      return false;
    }

    if (ItemInfo.ItemType.ITEM_VIDEO != clientContentInfo.getType()) {
      return true;
    }
    if (!checkCaptionInfo(receivedMsg)) {
      LOG.errorAndStore("addCaptionInfoInResponseHeader", "CheckCaptionInfo failed.");
      return false;
    }

    if (clientContentInfo.getCaptionInfos() == null || clientContentInfo.getCaptionInfos().isEmpty()) {
      return true;
    }
    String captionUrl = null;

    for (String url : (List<String>) clientContentInfo.getCaptionInfos()) {
      captionUrl = url;
      if (captionUrl.endsWith(".smi")) {
        break;
      }
    }

    if (TextUtils.isEmpty(captionUrl)) {
      return true;
    }

    String captionInfoValue = "http://" + networkAddress + ":" + tcpPort + "/" + (captionUrl.startsWith("/") ? captionUrl.substring(1) : captionUrl);
    responseMsg.setHeader("CaptionInfo.sec", captionInfoValue);
    LOG.log("addCaptionInfoInResponseHeader", "Caption URI " + captionInfoValue);

    return true;
  }

  /**
   * The header is set only for video, audio and image types, where getDlnaContentFeatures is
   * non-null.
   */
  public static void addContentFeaturesHeader(MrcpContentInfo mrcpContentInfo, ItemInfo.ItemType itemType, HTTPMessage responseMsg) {
    String contentFeatures = getDlnaContentFeatures(mrcpContentInfo, itemType);
    if (contentFeatures != null) {
      responseMsg.setHeader("contentFeatures.dlna.org", contentFeatures);
    }
  }

  /**
   * An absent getCaptionInfo.sec header passes; a present one must parse as a long, so 1 passes
   * and yes fails.
   */
  public static boolean checkCaptionInfo(HTTPMessage receivedMsg) {
    String validCaptionInfo = receivedMsg.getHeader("getCaptionInfo.sec");
    if (null != validCaptionInfo) {
      try {
        Long.parseLong(validCaptionInfo);
      } catch (NumberFormatException e) {
        LOG.errorWithThrowable("checkCaptionInfo", "Invalid Val, can not convert to int", e);
        return false;
      }
    }
    return true;
  }

  /**
   * A request without Host fails unless it is HTTP 1.0.
   */
  public static boolean checkHostField(HTTPMessage receivedMsg) {
    if ((receivedMsg.getHost() == null) && (receivedMsg.getVersion() != HttpVersion.HTTP_1_0)) {
      LOG.errorAndStore("checkHostField", "There is no HOST field, even if it isn't HTTP 1.0 request");
      return false;
    }

    return true;
  }

  /**
   * The first range is never checked. A later range that is an END_RANGE or has start above end
   * gives NON_OVERLAPPED_RANGE_RESPONSE; otherwise, including a single range,
   * OVERLAPPED_RANGE_RESPONSE. Since a START_RANGE keeps end 0, bytes=0-99,200-299 is overlapped,
   * bytes=0-99,-50 is not, and bytes=0-,100- is not because 100 exceeds 0.
   */
  public static RangeResponseType getRangeResponseType(List rangeList) {
    if (rangeList == null || rangeList.isEmpty()) {
      return RangeResponseType.NORMAL_RESPONSE;
    }

    Iterator itrRange = rangeList.iterator();
    ByteRange byteRange = null;
    boolean firstRangeFound = true;
    while (itrRange.hasNext()) {
      byteRange = (ByteRange) itrRange.next();
      long start = byteRange.getStart();
      long end = byteRange.getEnd();
      if (firstRangeFound) {
        firstRangeFound = false;
        continue;
      }

      if (byteRange.getType() != ByteRange.RangeType.END_RANGE) {
        if (start <= end) {
          continue;
        }
      }
      return RangeResponseType.NON_OVERLAPPED_RANGE_RESPONSE;
    }
    return RangeResponseType.OVERLAPPED_RANGE_RESPONSE;
  }

  /**
   * Offset and limit are inclusive: offset 100, limit 199, total 1000 give bytes 100-199/1000.
   */
  public static String getContentRangeValue(ByteRange2 ranges) {
    long offset = ranges.getOffset();
    long limit = ranges.getLimit();
    long totalSize = ranges.getTotalLength();

    return "bytes " + offset + "-" + limit + "/" + totalSize;
  }

  /**
   * The text after the last ':' in the caption URL becomes the whole header value. A RELAY source
   * with no ':' uses the full URL. A content type containing "text/xml" selects the SEC DIDL
   * profile, so getContentType must be non-null. Other item types return null, and addContentFeaturesHeader then
   * sends no header.
   */
  public static String getDlnaContentFeatures(MrcpContentInfo mrcpContentInfo, ItemInfo.ItemType itemType) {
    String captionExt = null;
    if (mrcpContentInfo != null && !TextUtils.isEmpty(mrcpContentInfo.getCaptionUrl())) {
      int index = mrcpContentInfo.getCaptionUrl().lastIndexOf(':');
      if (index != -1) {
        captionExt = mrcpContentInfo.getCaptionUrl().substring(index + 1);
      } else if (mrcpContentInfo.getSource() == ContentSource.RELAY) {
        captionExt = mrcpContentInfo.getCaptionUrl();
      }
    }
    // itemType must be non-null, since a switch on null throws.
    switch (itemType) {
      case ITEM_VIDEO:
        if (mrcpContentInfo != null && mrcpContentInfo.getContentType().contains("text/xml")) {
          return "DLNA.ORG_OP=01;SEC.COM_PN=SEC_DIDL_S_VIDEO;SEC.COM_DIDL_S_VIDEO=1;SEC.COM_DIDLSVIDEO=1";
        }
        if (TextUtils.isEmpty(captionExt)) {
          return "DLNA.ORG_OP=01";
        }
        return captionExt;
      case ITEM_AUDIO:
        if (mrcpContentInfo != null && mrcpContentInfo.getContentType().contains("text/xml")) {
          return "DLNA.ORG_OP=01;SEC.COM_PN=SEC_DIDL_S_AUDIO;SEC.COM_DIDL_S_AUDIO=1;SEC.COM_DIDLSAUDIO=1";
        }
        if (TextUtils.isEmpty(captionExt)) {
          return "DLNA.ORG_OP=01";
        }
        return captionExt;
      case ITEM_IMAGE:
        if (mrcpContentInfo != null && mrcpContentInfo.getContentType().contains("text/xml")) {
          return "SEC.COM_PN=SEC_DIDL_S_IMAGE;SEC.COM_DIDL_S_IMAGE=1;SEC.COM_DIDLSIMAGE=1";
        }
        if (TextUtils.isEmpty(captionExt)) {
          return "*";
        }
        return captionExt;
      default:
        return null;
    }
  }

  public static HostEndpoint getDnsFromWebUri(String webUri) {
    if (webUri == null || webUri.isEmpty()) {
      return null;
    }
    HostEndpoint tcpEndpoint = new HostEndpoint();
    int index = webUri.indexOf("http://");
    if (index == -1) {
      index = webUri.indexOf("https://");
      if (index == -1) {
        LOG.errorAndStore("getDnsFromWebUri", "protocol scheme not found...");
        return null;
      }
      index += 8;
      tcpEndpoint.setPort(443);

    } else {
      index += 7;
      tcpEndpoint.setPort(80);
    }

    String urlRemainder = webUri.substring(index);
    if (urlRemainder.isEmpty()) {
      return null;
    }
    int nextPos = urlRemainder.indexOf('/');
    if (nextPos != -1) {
      urlRemainder = urlRemainder.substring(0, nextPos);
    }
    nextPos = urlRemainder.indexOf(':');
    if (nextPos == -1) {
      tcpEndpoint.setHost(urlRemainder);
    } else {
      tcpEndpoint.setHost(urlRemainder.substring(0, nextPos));
      try {
        nextPos++;
        tcpEndpoint.setPort(Integer.parseInt(urlRemainder.substring(nextPos)));
      } catch (NumberFormatException e) {
        LOG.errorAndStore("getDnsFromWebUri", "parsing domain port failed");
        return null;
      }
    }
    LOG.logWithDetail("getDnsFromWebUri", " Port: " + tcpEndpoint.getPort(), ", DNS: " + tcpEndpoint.getHost());
    return tcpEndpoint;
  }

  /**
   * mime must be non-null. Matching is by prefix, so video/mp4 and application/octet-stream are
   * video and text/plain is unknown.
   */
  public static ItemInfo.ItemType getItemTypeFromMime(String mime) {
    if (mime.isEmpty()) {
      return ItemInfo.ItemType.ITEM_UNKNOWN;
    } else if (mime.startsWith("image")) {
      return ItemInfo.ItemType.ITEM_IMAGE;
    } else if (mime.startsWith("audio")) {
      return ItemInfo.ItemType.ITEM_AUDIO;
    } else if (mime.startsWith("video")
            || mime.startsWith("application/octet-stream")
            || mime.startsWith("application/x-shockwave-flash")
            || mime.startsWith("flv-application/octet-stream")) {
      return ItemInfo.ItemType.ITEM_VIDEO;
    }

    return ItemInfo.ItemType.ITEM_UNKNOWN;
  }

  /**
   * Returns boxed Long bounds, (0, 0) for null or empty input. The start is the smallest start
   * among non-END ranges, but stays -1 when the first range is an END_RANGE, since no start lies
   * below it. The end resets to -1 whenever a range is a START_RANGE or does not raise it. So 0-99
   * gives (0, 99), -500 gives (-1, 500), 100- gives (100, -1) and 0-99,50-60 gives (0, -1).
   */
  public static Pair getRangeBounds(List<ByteRange> br) {
    long rangeStart = 0L;
    long rangeEnd = 0L;
    Pair rangeBounds = new Pair(rangeStart, rangeEnd);

    if (br == null || br.isEmpty()) {
      return rangeBounds;
    }

    // -1 tells overlappedRangeHandling there was no explicit start, so it treats the end as a
    // suffix length.
    rangeStart = -1L;

    // First one is for traversing the list from front.
    if (br.get(0).getType() != ByteRange.RangeType.END_RANGE) {
      rangeStart = br.get(0).getStart();
    }

    for (ByteRange range : br) {
      if (rangeStart > range.getStart() &&
              range.getType() != ByteRange.RangeType.END_RANGE) {
        rangeStart = range.getStart();
      }

      if (rangeEnd < range.getEnd() &&
              range.getType() != ByteRange.RangeType.START_RANGE) {
        rangeEnd = range.getEnd();
      } else {
        rangeEnd = -1L;
      }
    }

    return new Pair(rangeStart, rangeEnd);
  }

  public static String getPhysicalPath(String url) {
    String emptyResult = null;

    if (TextUtils.isEmpty(url)) {
      return emptyResult;
    }

    int NEXT_PATH = -1;
    if (url.startsWith("/")) {
      url = url.substring(1);
    } else if (url.startsWith("http://")) {
      url = url.substring(7);
    } else if (url.startsWith("https://")) {
      url = url.substring(8);
    }

    NEXT_PATH = url.indexOf('/');
    if (-1 == NEXT_PATH) {
      return emptyResult;
    }

    url = url.substring(NEXT_PATH + 1);
    if (url.isEmpty()) {
      return emptyResult;
    }

    return url;
  }

  /**
   * rangeFld must be non-null. Each comma-separated part is typed by where its first dash sits,
   * and one bad part makes the whole result null. bytes=0-99, 500-, -200 gives INCLUSIVE 0 to 99,
   * START with start 500 and end 0, and END with start 0 and end 200, that end being a suffix
   * length.
   */
  public static List getRangeList(String rangeFld) {
    int BYTE_POS = -1;
    String rangeLimits = "bytes=";

    BYTE_POS = rangeFld.indexOf(rangeLimits);
    if (BYTE_POS == -1) {
      LOG.errorAndStore("getRangeList", "Invalid Range unit");
      return null;
    }

    List rangeList = new ArrayList<>();
    String startString = "";
    String endString = "";

    String goodRangeFld = rangeFld.substring(BYTE_POS + rangeLimits.length()).trim();

    String[] parts = goodRangeFld.split(",");

    for (String part : parts) {
      part = part.trim();

      ByteRange byteRange = new ByteRange();
      ByteRange.RangeType rangeType;

      BYTE_POS = part.indexOf('-');
      if (BYTE_POS == -1) {
        LOG.errorAndStore("getRangeList", "Invalid Range value");
        return null;
      }

      int partLength = part.length();
      if (BYTE_POS == 0) {
        // left item is empty (-x)
        rangeType = ByteRange.RangeType.END_RANGE;
        byteRange.setType(rangeType);
        byteRange.setStart(0L);
        endString = part.substring(1);
      } else if (partLength - 1 == BYTE_POS) {
        // right item is empty (x-)
        rangeType = ByteRange.RangeType.START_RANGE;
        byteRange.setType(rangeType);
        byteRange.setEnd(0L);
        startString = part.substring(0, BYTE_POS);
      } else {
        rangeType = ByteRange.RangeType.INCLUSIVE_RANGE;
        byteRange.setType(rangeType);
        startString = part.substring(0, BYTE_POS);
        endString = part.substring(BYTE_POS + 1);
      }

      try {
        switch (byteRange.getType()) {
          case END_RANGE:
            byteRange.setEnd(Long.parseLong(endString));
            break;
          case START_RANGE:
            byteRange.setStart(Long.parseLong(startString));
            break;
          case INCLUSIVE_RANGE:
            byteRange.setStart(Long.parseLong(startString));
            byteRange.setEnd(Long.parseLong(endString));
            break;
          // The type becomes SINGLE_BYTE_RANGE only after this switch, so the branches above never
          // lead here.
          case SINGLE_BYTE_RANGE:
            LOG.errorAndStore("getRangeList", "It should not come here ..");
            break;
        }
      } catch (NumberFormatException e) {
        LOG.errorWithThrowable("getRangeList", "Invalid Val, can not convert to int", e);
        return null;
      }

      if (ByteRange.RangeType.INCLUSIVE_RANGE == byteRange.getType()) {
        if (byteRange.getEnd() < byteRange.getStart()) {
          LOG.errorAndStore("getRangeList", "Invalid Range limits, Start = ["
                  + byteRange.getStart() + "], End = [" + byteRange.getEnd() + "] \n");
          return null;
        }
      }

      // Equal bounds also catch the open forms 0- and -0, whose placeholder bound is 0.
      if (byteRange.getEnd() == byteRange.getStart()) {
        byteRange.setType(ByteRange.RangeType.SINGLE_BYTE_RANGE);
      }

      rangeList.add(byteRange);
    }

    return rangeList;
  }

  public static String getRelativePath(String relativeUri) {
    if (relativeUri == null) {
      return null;
    }

    String resultUri = QUERY_STRIP_PATTERN.matcher(relativeUri).replaceFirst("");
    resultUri = UriParser.decode(resultUri);
    if (resultUri != null && !resultUri.isEmpty()) {
      if (resultUri.startsWith("/")) {
        resultUri = resultUri.substring(1);
      } else {
        Matcher matcher = URI_PATH_PATTERN.matcher(resultUri);
        if (matcher.find()) {
          resultUri = matcher.group(1);
        }
      }
    }

    return resultUri;
  }

  /**
   * Uses only the first range and sets status 206 but no Content-Length, Content-Range or total
   * length. With totalSize 1000, -200 gives 800 to 999, 500- gives 500 to 999, and 0-99 keeps its
   * bounds. An empty list leaves seekRange untouched.
   */
  public static void nonOverlappedRangeHandling(List byteRanges, long totalSize, HTTPMessage responseMsg, ByteRange2 seekRange) {
    LOG.debug("nonOverlappedRangeHandling", "");

    responseMsg.setStatusCode(206);
    responseMsg.setVersion(HttpVersion.HTTP_1_1);

    if (byteRanges != null && !byteRanges.isEmpty()) {
      ByteRange by = (ByteRange) byteRanges.get(0);
      if (ByteRange.RangeType.END_RANGE == by.getType()) {
        seekRange.setOffset(totalSize - by.getEnd());
        seekRange.setLimit(totalSize - 1L);
      } else if (ByteRange.RangeType.START_RANGE == by.getType()) {
        seekRange.setOffset(by.getStart());
        seekRange.setLimit(totalSize - 1L);
      } else {
        seekRange.setOffset(by.getStart());
        seekRange.setLimit(by.getEnd());
      }
    }
  }

  /**
   * Merges all ranges through getRangeBounds, resolves the -1 markers against totalSize and checks
   * the window before touching seekRange or responseMsg. With totalSize 1000, bytes=-200 gives
   * bounds (-1, 200), window 800 to 999, Content-Length headerSize plus 200 and Content-Range
   * bytes 800-999/1000.
   */
  public static boolean overlappedRangeHandling(List byteRanges, long totalSize, long headerSize, HTTPMessage responseMsg, ByteRange2 seekRange) {

    Pair rangePair = getRangeBounds(byteRanges);

    long rangeStart = ((Long) rangePair.first).longValue();
    long rangeEnd = ((Long) rangePair.second).longValue();

    if (-1L != rangeEnd) {
      // first -> start.
      if (-1L == rangeStart) {
        // rangeEnd is a suffix length here, so the window is the last rangeEnd bytes.
        rangeStart = totalSize - rangeEnd;
        rangeEnd = totalSize - 1L;
      }
    } else {
      rangeEnd = totalSize - 1L;
    }

    if (rangeStart < 0L || totalSize <= rangeStart || totalSize <= rangeEnd) {
      LOG.errorAndStore("overlappedRangeHandling", "Invalid Seek Range! startRange" +
              " : "
              + rangeStart + " ,endRange : " + rangeEnd + " , totalSize : " + totalSize);

      return false;
    }

    // While updating the seek offset it should be included
    long contentSize = (rangeEnd - rangeStart) + 1L;

    long fileSize = headerSize + contentSize;

    seekRange.setOffset(rangeStart);
    seekRange.setLimit(rangeEnd);
    seekRange.setTotalLength(totalSize);

    responseMsg.setStatusCode(206);

    // A window covering the whole resource reports totalSize without headerSize.
    if (rangeStart == 0L && rangeEnd == totalSize - 1L) {
      responseMsg.setContentLength(totalSize);
      seekRange.setOffset(0L);
    } else {
      responseMsg.setContentLength(fileSize);
    }

    responseMsg.setHeader("Content-Range", getContentRangeValue(seekRange));
    responseMsg.setVersion(HttpVersion.HTTP_1_1);

    return true;
  }

  /**
   * A failed registerWrite is only logged, never thrown.
   */
  public static void sendErrorResponse(StreamingSession sess, int code) {
    HTTPMessage respMsg = new HTTPMessage();
    respMsg.setStatusCode(code);
    respMsg.setConnection("close");
    respMsg.setVersion(HttpVersion.HTTP_1_1);

    if (sess.registerWrite(respMsg, true) != ErrorCode.AS_SUCCESS) {
      LOG.errorAndStore("sendErrorResponse", "Response Sending Failed");
    }
  }

  public static boolean isRequestValid(HTTPMessage httpRequest) {
    if (null == httpRequest.getUri()) {
      return false;
    }
    if (!checkHostField(httpRequest)) {
      return false;
    }
    return true;
  }

  /**
   * Matches from the first ? or # to the end, so replaceFirst strips query and fragment.
   */
  public static final Pattern QUERY_STRIP_PATTERN = Pattern.compile("[?#].*");
  /**
   * The lazy .*? stops at the first / after the scheme, so group 1 is the path without its leading
   * slash.
   */
  public static final Pattern URI_PATH_PATTERN = Pattern.compile("https?://.*?/(.*)");
}
