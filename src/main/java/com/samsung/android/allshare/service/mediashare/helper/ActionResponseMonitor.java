/*
 * Tracks one outgoing action request so that a caller thread can block until a response arrives.
 * Another thread fills in the response, error code and flags, then calls notifyResponse to wake
 * the waiter. The waiter then uses hasWrongResponse to judge the result. validateActionName and
 * validateDevice let a response be matched to this monitor. An optional Timer and a separately
 * polled notified flag are kept alongside.
 */
package com.samsung.android.allshare.service.mediashare.helper;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;

import java.util.Timer;

public class ActionResponseMonitor {

    private static final String TAG = "ActionResponseMonitor";

    /**
     * Lock and wait/notify object shared by waitResponse and notifyResponse.
     */
    private Object signal = new Object();

    private Object response = null;

    private String actionName = null;

    private String deviceUdn = null;

    private int requestID = 0;

    /**
     * Starts at -1, so hasWrongResponse reports an error until a caller sets 0.
     */
    private int errorCode = -1;

    private boolean isUnknowError = false;

    /**
     * Set only under the signal lock, and never reset once true.
     */
    private boolean received = false;

    private boolean notified = false;

    private Timer timer = null;

    public boolean isUnknowError() {
        return isUnknowError;
    }

    public void setUnknowError(boolean isUnknowError) {
        this.isUnknowError = isUnknowError;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setDeviceUdn(String udn) {
        deviceUdn = udn;
    }

    public boolean hasWrongResponse() {
        boolean hasError = true;
        // Checks run in order: a nonzero error code wins over a null response, which wins over the
        // unknown-error flag.
        if (errorCode != 0) {
            DLog.w(TAG, "hasWrongResponse", this.toString());
        } else if (response == null) {
            DLog.w(TAG, "hasWrongResponse", "response is null");
        } else if (isUnknowError) {
            DLog.w(TAG, "hasWrongResponse", "isUnknowError");
        } else {
            hasError = false;
        }
        return hasError;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public boolean isNotified() {
        return notified;
    }

    public void notifyResponse() {
        synchronized (signal) {
            // Setting the flag before notify lets a waiter that has not yet entered wait() see it
            // and return without blocking.
            received = true;
            signal.notify();
        }
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // purge() removes the cancelled tasks from the timer's queue after cancel().
            timer.purge();
        }
    }

    public boolean waitResponse(long timeout) {
        if (received) {
            return received;
        } else {
            synchronized (signal) {
                long deadline = System.currentTimeMillis() + timeout;
                try {
                    while (!received) {
                        // A timeout of 0 means wait(0), which waits with no limit. Otherwise the
                        // remaining time is recomputed after each wakeup: with a 1000 ms timeout
                        // and an early wakeup at 300 ms, the next wait is about 700 ms.
                        long remaining = (timeout == 0) ? 0 : deadline - System.currentTimeMillis();
                        if (timeout != 0 && remaining <= 0) {
                            break;
                        }
                        signal.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    // On interrupt the wait ends and the current value of received, normally
                    // false, is returned.
                    DLog.w(TAG, "waitResponse", "InterruptedException : ", e);
                }
            }
            return received;
        }

    }

    public boolean waitNotified(long timeout) {
        if (notified) {
            return notified;
        } else {
            // Rounds up to whole 50 ms sleeps: a 120 ms timeout gives 3 sleeps (150 ms), and 0
            // gives no sleep. The flag is read only after the last sleep.
            long waitCount = ((timeout + 49) / 50);
            for (long i = 0; i < waitCount; i++) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    DLog.e(TAG, "waitNotified", "exception : " + e);

                }
            }
            return notified;
        }
    }

    public boolean validateActionName(String actionName) {
        if (this.actionName == null || actionName == null) {
            return false;
        }

        // A monitor for Play also accepts a SetAVTransportURI response.
        if (this.actionName.equals("Play") && actionName.equals("SetAVTransportURI")) {
            return true;
        }
        return this.actionName.equals(actionName);
    }

    public boolean validateDevice(String udn) {
        if (deviceUdn == null || udn == null) {
            return false;
        }

        return deviceUdn.equals(udn);
    }

    @Override
    public String toString() {
        return "ActionResponseMonitor action[" + actionName + "] requestID[" + requestID + "] errorCode[" + errorCode + "]";
    }
}
