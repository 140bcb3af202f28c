/*
 * Replaces identifying parts of text with asterisks: IP addresses, UUIDs, file paths, URIs, and
 * Name or TargetURL values inside escaped XML. obscureMessage finds candidates with the
 * NetworkUtils patterns and swaps each for a partly starred form. Path and URI masking split the
 * text at slashes and star each segment through maskSegment, which builds on maskRange. The
 * IfNeeded variants and uriToText skip masking when DeviceUtils.isProductDev() is true, and
 * obscureMessage skips it when the debug flag is set.
 */
package app.support;

import android.net.Uri;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.DebugConfig;

public final class PrivacyMasker {
    public static final PrivacyMasker INSTANCE = new PrivacyMasker();

    public static final String obscureIfAddress(String ip) {
        if (NetworkUtils.isIpv4(ip)) {
            ip = maskIpv4(ip);
        } else if (NetworkUtils.isIpv6(ip)) {
            ip = maskIpv6(ip);
        }
        return ip;
    }

    public static final String maskIpv4(String ipv4) {
        return "***.***.***." + StringsKt.substringAfterLast(ipv4, ".", ipv4);
    }

    /**
     * Stars every letter and digit before the last colon but keeps the colons and the last group,
     * e.g. "fe80:0:0:0:1a2b" becomes "****:*:*:*:1a2b". Without a colon, "abc" becomes "***:abc".
     */
    public static final String maskIpv6(String ipv6) {
        String lastGroup = StringsKt.substringAfterLast(ipv6, ":", ipv6);
        String leadingGroups = StringsKt.substringBeforeLast(ipv6, ":", ipv6);
        String maskedGroups = (new Regex("[0-9a-zA-Z]")).replace(leadingGroups, "*");
        return maskedGroups + ":" + lastGroup;
    }

    /**
     * All three patterns run against the original message first; the matches are then replaced one
     * after another in the growing result.
     */
    public static final String obscureMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        if (DebugConfig.INSTANCE.getDebugFlag()) {
            return message;
        } else {
            NetworkUtils networkUtils = NetworkUtils.INSTANCE;
            Sequence ipv4Matches = networkUtils.getIpv4Pattern().findAll(message, 0);
            Sequence ipv6Matches = networkUtils.getIpv6Pattern().findAll(message, 0);
            Sequence uuidMatches = networkUtils.getUuidPattern().findAll(message, 0);
            Sequence allMatches = SequencesKt.plus(SequencesKt.plus(ipv4Matches, ipv6Matches), uuidMatches);
            // The selector maps each match to its full matched text.
            Function1 selector = FirstGroupSelector.INSTANCE;
            Sequence matchedTexts = SequencesKt.map(allMatches, selector);
            Iterator itr = SequencesKt.toList(matchedTexts).iterator();

            boolean addressLike;
            while(itr.hasNext()) {
                Object it = itr.next();
                CharSequence text = (CharSequence) it;

                // As an example of the filter below, a UUID match passes through its dashes and an
                // IPv4 match through its dots.
                int count = 0;
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == ':') {
                        count++;
                    }
                }

                // Only matches with several colons, a dash or a dot are masked
                if (count > 1 || StringsKt.contains(text, "-", false) || StringsKt.contains(text, ".", false)) {
                    addressLike = true;
                } else {
                    addressLike = false;
                }

                if (addressLike) {

                    String found = (String) it;

                    if (networkUtils.getUuidPattern().containsMatchIn(found)) {
                        // String.replace swaps every occurrence, so a repeated address is masked
                        // in one step, and a later identical match then finds nothing left to
                        // replace.
                        message = message.replace(found, maskUuid(found));
                    } else if (networkUtils.getIpv6Pattern().containsMatchIn(found)) {
                        message = message.replace(found, obscureIfAddress(found));
                    } else if (networkUtils.getIpv4Pattern().containsMatchIn(found)) {
                        message = message.replace(found, obscureIfAddress(found));
                    }
                }
            }

            return message;
        }
    }

    /**
     * Keeps only the last dash group, e.g. "123e4567-e89b-12d3-a456-426614174000" becomes
     * "********-****-****-****-426614174000".
     */
    public static final String maskUuid(String uuid) {
        return "********-****-****-****-" + StringsKt.substringAfterLast(uuid, "-", uuid);
    }

    /**
     * Replaces the characters from startPos up to endPos-1 with the same number of stars, so the
     * length is kept; e.g. ("abcdef", 1, 4) gives "a***ef". Throws StringIndexOutOfBoundsException
     * for a negative start, an end past the text or an end before the start. Equal bounds return
     * the text unchanged.
     */
    public static final String maskRange(String text, int startPos, int endPos) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (startPos < 0) {
            throw new StringIndexOutOfBoundsException(startPos);
        } else if (endPos > text.length()) {
            throw new StringIndexOutOfBoundsException(endPos);
        } else {
            int diff = endPos - startPos;
            if (diff < 0) {
                throw new StringIndexOutOfBoundsException(diff);
            } else {
                StringBuilder builder = new StringBuilder();
                String part = text.substring(0, startPos);
                Intrinsics.checkNotNullExpressionValue(part, "this as java.lang.String…ing(startIndex, endIndex)");
                builder.append(part);

                for(int i = 0; i < diff; ++i) {
                    builder.append("*");
                }

                part = text.substring(endPos);
                Intrinsics.checkNotNullExpressionValue(part, "this as java.lang.String).substring(startIndex)");
                builder.append(part);
                String result = builder.toString();
                Intrinsics.checkNotNullExpressionValue(result, "stringBuilder.toString()");
                return result;
            }
        }
    }

    /**
     * Everything from the first dot onward is kept unmasked as the extension, so "dir.v2/file.txt"
     * keeps ".v2/file.txt" as it is. As a full trace, "/music/song.mp3" gives "/m**ic/s*ng.mp3".
     * Null or empty input gives "".
     */
    public static final String obscureFilePath(String filePath) {
        boolean isEmpty;
        if (filePath != null && filePath.length() != 0) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }

        if (isEmpty) {
            return "";
        } else {
            int dotPos = StringsKt.indexOf(filePath, ".", 0, false);

            String extension;
            if (dotPos != -1) {
                extension = filePath.substring(dotPos);
                Intrinsics.checkNotNullExpressionValue(extension, "this as java.lang.String).substring(startIndex)");
            } else {
                extension = "";
            }

            if (dotPos != -1) {
                filePath = filePath.substring(0, dotPos);
                Intrinsics.checkNotNullExpressionValue(filePath, "this as java.lang.String…ing(startIndex, endIndex)");
            }

            // Mask every directory segment, then the last segment
            StringBuffer obscuredFilePathBuffer = new StringBuffer();
            int lastEnd = 0;
            // The lazy (.*?)/ stops at each slash, so each match is one segment; lastEnd records
            // where the text after the final slash begins.
            Matcher objMatcher = Pattern.compile("(.*?)/").matcher(filePath);

            while(objMatcher.find()) {
                String matchedFilenameSegment = objMatcher.group(1);
                // group(1) is always set after a successful find, because the group takes part in
                // every match.
                if (matchedFilenameSegment != null) {
                    objMatcher.appendReplacement(obscuredFilePathBuffer, Matcher.quoteReplacement(maskSegment(matchedFilenameSegment) + "/"));
                    lastEnd = objMatcher.end();
                }
            }

            // appendTail is not used here: the text after the last slash is masked on its own and
            // appended, and regionEnd equals the path length.
            String lastSegment = filePath.substring(lastEnd, objMatcher.regionEnd());
            Intrinsics.checkNotNullExpressionValue(lastSegment, "this as java.lang.String…ing(startIndex, endIndex)");
            String result = obscuredFilePathBuffer.append(maskSegment(lastSegment)).append(extension).toString();
            Intrinsics.checkNotNullExpressionValue(result, "obscuredFilePathBuffer.toString()");
            return result;
        }
    }

    // Keeps the first character and, for longer segments, the last one or two
    public static final String maskSegment(String segment) {
        // Examples: "document" gives "d*****nt", "abc" gives "a*c", "ab" gives "a*", "a" gives
        // "*", and "" stays "".
        String result;
        if (segment.length() > 3) {
            result = maskRange(segment, 1, segment.length() - 2);
        } else if (segment.length() == 3) {
            result = maskRange(segment, 1, segment.length() - 1);
        } else if (segment.length() == 2) {
            result = maskRange(segment, 1, segment.length());
        } else if (segment.length() == 1) {
            result = "*";
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Works on escaped markup. Only text between &lt;Name&gt; or &lt;TargetURL&gt; tag pairs is
     * masked, each through obscureFilePath. Null or empty input gives "".
     */
    public static final String obscureXmlNames(String xmlData) {
        boolean isEmpty;
        if (xmlData != null && xmlData.length() != 0) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }

        if (isEmpty) {
            return "";
        } else {
            // The lazy group stops at the first closing tag, so each pair is masked on its own;
            // '.' does not cross line breaks, so a value that spans lines is left unmasked.
            Pattern objNamePattern = Pattern.compile("&lt;Name&gt;(.*?)&lt;/Name&gt;");
            Matcher objNameMatcher = objNamePattern.matcher(xmlData);
            StringBuffer retvalNameBuffer = new StringBuffer();

            while(objNameMatcher.find()) {
                String matchedName = objNameMatcher.group(1);
                if (matchedName != null) {
                    String obscuredName = "&lt;Name&gt;" + obscureFilePath(matchedName) + "&lt;/Name&gt;";
                    // quoteReplacement stops a '$' or '\' in the masked value from being read as a
                    // group reference.
                    objNameMatcher.appendReplacement(retvalNameBuffer, Matcher.quoteReplacement(obscuredName));
                }
            }
            // appendTail copies the text after the last match; without it, everything after the
            // final Name element would be lost.
            objNameMatcher.appendTail(retvalNameBuffer);

            String namesObscured = retvalNameBuffer.toString();
            // The second pass runs on the output of the first, so both kinds of element are masked
            // in one result.
            Pattern objUrlPattern = Pattern.compile("&lt;TargetURL&gt;(.*?)&lt;/TargetURL&gt;");
            Matcher objUrlMatcher = objUrlPattern.matcher(namesObscured);
            StringBuffer retvalUrlBuffer = new StringBuffer();

            while(objUrlMatcher.find()) {
                String matchedDataURL = objUrlMatcher.group(1);
                if (matchedDataURL != null) {
                    String obscuredUrl = "&lt;TargetURL&gt;" + obscureFilePath(matchedDataURL) + "&lt;/TargetURL&gt;";
                    objUrlMatcher.appendReplacement(retvalUrlBuffer, Matcher.quoteReplacement(obscuredUrl));
                }
            }
            objUrlMatcher.appendTail(retvalUrlBuffer);
            return retvalUrlBuffer.toString();
        }
    }

    /**
     * On a dev product build the path is returned as is, null included; otherwise null or empty
     * becomes "".
     */
    public static final String obscureFilePathIfNeeded(String filePath) {
        if (!DeviceUtils.isProductDev()) {
            filePath = obscureFilePath(filePath);
        }
        return filePath;
    }

    /**
     * Same rule as for file paths: returned as is on a dev product build, masked otherwise.
     */
    public static final String obscureXmlIfNeeded(String xmlData) {
        if (!DeviceUtils.isProductDev()) {
            xmlData = obscureXmlNames(xmlData);
        }
        return xmlData;
    }

    /**
     * Null gives "" in both modes; otherwise dev product builds get the full URI and all others
     * the masked text.
     */
    public static final String uriToText(Uri uri){

        if(uri == null){
            return "";
        } else if(DeviceUtils.isProductDev()){
            return uri.toString();
        } else{
            return obscureUri(uri);
        }

    }

    /**
     * Masks only when not on a dev product build; there, null or empty becomes "".
     */
    public static final String obscureUriIfNeeded(String uri) {
        if (!DeviceUtils.isProductDev()) {
            uri = obscureUriText(uri);
        }

        return uri;
    }

    public static final String obscureUri(Uri uri) {
        String obscuredUri;
        if(uri == null){
            obscuredUri = "";
        } else{
            obscuredUri = obscureUriText(uri.toString());
        }
        return obscuredUri;
    }

    // Content URIs are returned unchanged
    public static final String obscureUriText(String urlDataStr) {

        boolean isEmpty;
        if (urlDataStr != null && urlDataStr.length() != 0) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }

        if (isEmpty) {
            return "";
        } else if(StringsKt.startsWith(urlDataStr, "content://", false)) {
            return urlDataStr;
        } else {
            String requireOriginalSuffix;
            // The "?requireOriginal=" query and everything after it are kept unmasked and appended
            // last.
            int reqOriginalMarker = StringsKt.indexOf(urlDataStr, "?requireOriginal=", 0, false);
            if (reqOriginalMarker != -1) {
                requireOriginalSuffix = urlDataStr.substring(reqOriginalMarker);
                Intrinsics.checkNotNullExpressionValue(requireOriginalSuffix, "this as java.lang.String).substring(startIndex)");
            } else {
                requireOriginalSuffix = "";
            }

            if (reqOriginalMarker != -1) {
                urlDataStr = urlDataStr.substring(0, reqOriginalMarker);
                Intrinsics.checkNotNullExpressionValue(urlDataStr, "this as java.lang.String…ing(startIndex, endIndex)");
            }

            StringBuffer obscuredUriBuffer = new StringBuffer();
            int lastEnd = 0;
            Matcher objMatcher = Pattern.compile("(.*?)/").matcher(urlDataStr);

            while(objMatcher.find()) {
                String matchedFilenameSegment = objMatcher.group(1);
                if (matchedFilenameSegment != null) {
                    objMatcher.appendReplacement(obscuredUriBuffer, Matcher.quoteReplacement(maskSegment(matchedFilenameSegment) + "/"));
                    lastEnd = objMatcher.end();
                }
            }

            String lastSegment = urlDataStr.substring(lastEnd, objMatcher.regionEnd());
            Intrinsics.checkNotNullExpressionValue(lastSegment, "this as java.lang.String…ing(startIndex, endIndex)");
            String result = obscuredUriBuffer.append(maskSegment(lastSegment)).append(requireOriginalSuffix).toString();
            Intrinsics.checkNotNullExpressionValue(result, "obscuredUriBuffer.toString()");
            return result;
        }
    }

}
