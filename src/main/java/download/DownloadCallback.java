package download;

/**
 * Told of an inbound download's progress; InboundFragment hands its own to the DownloadInfo it
 * shows.
 */
public interface DownloadCallback {
}
