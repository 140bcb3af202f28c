/*
 * Predicate that EventSubscriber uses to decide whether an argument list reaches its listener.
 */
package app.mediarenderer;

import app.support.CpArgument;

import java.util.List;

public interface ListFilter {
    boolean accept(List<CpArgument> arguments);
}
