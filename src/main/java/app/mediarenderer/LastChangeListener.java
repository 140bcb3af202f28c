/*
 * Callback receiving a renderer id and a list of CpArgument name-value pairs.
 */
package app.mediarenderer;

import app.support.CpArgument;

import java.util.List;

public interface LastChangeListener {
    void onLastChange(String DMRID, List<CpArgument> parameters);
}
