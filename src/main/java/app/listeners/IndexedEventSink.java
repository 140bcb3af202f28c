package app.listeners;

import allshare.error.ErrorCode;

/**
 * Each callback carries an ErrorCode. reportName takes an extra string where the others take a
 * level.
 */
public interface IndexedEventSink {
    void reportSlot(String event, int id, ErrorCode errors, int level);

    void reportEntry(String event, ErrorCode errors, int level);

    void reportName(String event, String name, int code, ErrorCode errors, String extra);

    void reportRank(String event, int id, ErrorCode errors, int level);

    void reportCode(String event, ErrorCode errors, int level);

    /**
     * The boolean arrives in the parameter named id, as in reportToggle.
     */
    void reportFlagged(String event, boolean id, ErrorCode errors, int level);

    void reportTag(String event, ErrorCode errors, int level);

    void reportHint(String event, ErrorCode errors, int level);

    void reportSummary(String event, String value, String info, ErrorCode errors, int level);

    void reportItem(String event, ErrorCode errors, int level);

    void reportPath(String event, String value, ErrorCode errors, int level);

    void reportBadge(String event, ErrorCode errors, int level);

    void reportToggle(String event, boolean id, ErrorCode errors, int level);
}
