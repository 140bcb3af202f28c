/*
 * Static helpers over java.util.regex. a and c search from a position with Matcher.find, which
 * resets the matcher first, and wrap a hit together with the input in a g_2. b and d pass a
 * group's start and end offsets to i3.e_2.e.
 */
package l3;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class i_2 {

    public static final i3.c_2 b(MatchResult result, int group) {
        return d(result, group);
    }

    public static final f_2 a(Matcher matcher, int index, CharSequence input) {
        return c(matcher, index, input);
    }

    // returns null when no further match is found from the given position
    public static final f_2 c(Matcher matcher, int from, CharSequence input) {
        return !matcher.find(from) ? null : new g_2(matcher, input);
    }

    public static final i3.c_2 d(MatchResult result, int groupIndex) {
        return i3.e_2.e(result.start(groupIndex), result.end(groupIndex));
    }
}
