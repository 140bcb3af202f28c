/*
 * Checked exception that carries an ErrorCode for callers to read. The two longer constructors log
 * the given message under the given method name at construction time, one with the throwable
 * attached, so the entry is written even if the exception is later caught and ignored.
 */
package com.samsung.android.upnp.common;

import app.support.Logger;

import allshare.error.ErrorCode;

public class ErrorException extends Exception {
    public static final Logger log = Logger.create("ErrorException", "UTILS");
    public ErrorCode errorCode;

    public ErrorException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorException(ErrorCode errorCode, String methodName, String message) {
        log.errorAndStore(methodName, message);
        this.errorCode = errorCode;
    }

    public ErrorException(ErrorCode errorCode, String methodName, String message, Throwable e) {
        log.errorWithThrowable(methodName, message, e);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
