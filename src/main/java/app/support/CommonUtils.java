/*
 * Shared helpers; findArgValue scans a list of CpArgument entries for the first one whose name
 * equals argName and returns its value.
 */
package app.support;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CommonUtils {

    public static final Logger LOG = Logger.Companion.create("CommonUtils", "UTILS");

    public static final CommonUtils INSTANCE = new CommonUtils();

    public static final Set entries = new HashSet();

    /**
     * Returns null when the list is null or has no matching entry, or when the matching value is
     * null. Only the first match counts, and an element that is not a CpArgument throws
     * ClassCastException.
     */
    public static final String findArgValue(List list, String argName) {
        String result = null;
        Intrinsics.checkNotNullParameter(argName, "argName");

        if (list != null) {
            Iterator itr = list.iterator();
            while (true) {
                Object t = null;
                if (!itr.hasNext()) break;
                t = itr.next();
                // areEqual compares null-safely, so entries with a null name are skipped rather
                // than failing.
                if (Intrinsics.areEqual(((CpArgument) t).getName(), argName)) {
                    CpArgument regval = (CpArgument) t;
                    result = regval != null ? regval.getValue() : null;
                    break;
                }
            }
        }
        return result;
    }
}
