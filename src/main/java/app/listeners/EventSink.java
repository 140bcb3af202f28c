package app.listeners;

import dalvafen.PlayerState;
import allshare.error.ErrorCode;
import app.model2.DeviceInfo;

/**
 * Every callback carries an ErrorCode. All take an int level except reportLabel, which takes a
 * name, a code and an extra string instead.
 */
public interface EventSink {
    void reportText(String event, ErrorCode errors, int level);

    void reportAction(String event, String action, ErrorCode errors, int level);

    void reportFlag(String event, ErrorCode errors, int level);

    void reportPair(String event, String value, String info, ErrorCode errors, int level);

    void reportCount(String event, ErrorCode errors, int level);

    void reportRate(String event, ErrorCode errors, int level);

    void reportRecord(String event, DeviceInfo payload, ErrorCode errors, int level);

    void reportLabel(String event, String name, int code, ErrorCode errors, String extra);

    void reportSize(String event, ErrorCode errors, int level);

    void reportOffset(String event, ErrorCode errors, int level);

    void reportDelay(String event, ErrorCode errors, int level);

    void reportStatus(String event, ErrorCode errors, int level);

    /**
     * Only reportDetail and reportRecord carry a state or device payload.
     */
    void reportDetail(String event, ErrorCode errors, int level, PlayerState payload);

    void reportRange(String event, ErrorCode errors, int level, String value, String info);

    void reportState(String event, ErrorCode errors, int level);

    void reportIndex(String event, int id, ErrorCode errors, int level);
}
