/*
 * Function object that maps a regex MatchResult to the full matched text, for use when mapping a
 * sequence of matches.
 */
package app.support;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;

public final class FirstGroupSelector extends Lambda implements Function1 {
    public static final FirstGroupSelector INSTANCE = new FirstGroupSelector();

    public FirstGroupSelector() {
        super(1);
    }

    @Override
    public Object invoke(Object match) {
        return firstGroup((MatchResult) match);
    }

    public final String firstGroup(MatchResult it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Index 0 of groupValues is the entire match, not the first capture group.
        return (String) it.getGroupValues().get(0);
    }
}
