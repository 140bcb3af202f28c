/*
 * Static logging entry points that look up a Logger under the FRAMEWORK category on every call and
 * pass tag, method and message through String.valueOf, so a null tag or method also arrives as the
 * text "null".
 */
package com.samsung.android.allshare.framework.core.mediashare.data.common;

import app.support.Logger;

/**
 * The older version's static logger: tag, method, message, handed on to the program's Logger. A
 * null message is logged as "null".
 */
public final class DLog {
    private DLog() {
    }

    /**
     * The factory is consulted on each call; no logger is kept in this class.
     */
    private static Logger of(String tag) {
        return Logger.factory.create(String.valueOf(tag), "FRAMEWORK");
    }

    public static void d(String tag, String method, String msg) {
        of(tag).debug(String.valueOf(method), String.valueOf(msg));
    }

    public static void i(String tag, String method, String msg) {
        of(tag).info(String.valueOf(method), String.valueOf(msg));
    }

    public static void v(String tag, String method, String msg) {
        of(tag).verbose(String.valueOf(method), String.valueOf(msg));
    }

    public static void w(String tag, String method, String msg) {
        of(tag).warn(String.valueOf(method), String.valueOf(msg));
    }

    public static void w(String tag, String method, String msg, Throwable t) {
        // The throwable is folded into the message through its toString, so this warning carries
        // no stack trace; a null throwable appends "null".
        w(tag, method, msg + " " + t);
    }

    public static void e(String tag, String method, String msg) {
        // Plain errors go through errorAndStore, while the other levels use their plain logging
        // methods.
        of(tag).errorAndStore(String.valueOf(method), String.valueOf(msg));
    }

    public static void e(String tag, String method, String msg, Throwable t) {
        // Here the throwable is handed on as its own argument instead of being joined into the
        // text as in the four-argument warning.
        of(tag).errorWithThrowable(String.valueOf(method), String.valueOf(msg), t);
    }
}
