package download;

import java.io.File;
import java.util.List;

/**
 * One inbound download as InboundFragment shows it: its state (1000 to 1006), sizes in bytes,
 * file counts, the sending device and the received files.
 */
public interface DownloadInfo {
    int getState();

    long getReceivedSize();

    long getTotalSize();

    String getDeviceName();

    int getCurrentCount();

    int getTotalCount();

    String getDetail();

    int getDownloadedCount();

    int getFailedCount();

    List<File> getFiles();

    void setListener(DownloadCallback listener);
}
