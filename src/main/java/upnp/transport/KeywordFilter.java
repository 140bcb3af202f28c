/*
 * Decides from an HTTP start line whether a message passes. A message passes when every keyword of
 * at least one group occurs in the line, and a null group list lets everything pass. Equality
 * follows the group contents.
 */
package upnp.transport;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import http.message.HTTPMessage;

public class KeywordFilter {
    /**
     * Each array is one group whose keywords must all appear; a null list turns filtering off.
     */
    public final List<String[]> keywords;

    public KeywordFilter(List<String[]> keywords) {
        this.keywords = keywords;
    }

    /** Matches when the start line contains every keyword of at least one group. */
    public boolean matches(HTTPMessage message) {
        if (this.keywords == null) {
            return true;
        }

        String startLine = message.getStartLine();
        // An empty or null start line fails even a group with no keywords, which would otherwise
        // match anything.
        if (TextUtils.isEmpty(startLine)) {
            return false;
        }

        // For example, groups [["M-SEARCH", "*"]] pass "M-SEARCH * HTTP/1.1" but reject "NOTIFY *
        // HTTP/1.1", and an empty group list rejects everything.
        for (String[] keyword : keywords) {
            boolean hasAll = true;
            for (String k : keyword) {
                if (!startLine.contains(k)) {
                    hasAll = false;
                    break;
                }
            }

            if (hasAll) {
                return true;
            }
        }

        return false;
    }

    /** Equal groups make equal filters, so a filter built again for a path removes the first. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KeywordFilter)) {
            return false;
        }
        List<String[]> otherKeywords = ((KeywordFilter) other).keywords;
        if (keywords == null || otherKeywords == null) {
            return keywords == otherKeywords;
        }
        // toArray yields an Object array of String arrays, so deepEquals compares the keywords
        // themselves; List.equals would compare the arrays by identity.
        return Arrays.deepEquals(keywords.toArray(), otherKeywords.toArray());
    }

    @Override
    public int hashCode() {
        return keywords == null ? 0 : Arrays.deepHashCode(keywords.toArray());
    }
}
