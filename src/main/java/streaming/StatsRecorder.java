package streaming;

/*

traffic 로깅을 위한

request
sent /received 등 을 간단히 기록하기 위한

 */

public interface StatsRecorder {
    void startLogging();

    void stopLogging();

    /**
     * Also called when a read fails, so it counts read attempts.
     */
    void countRequest();

    void addReceived(long bytesRead);

    void setName(String name);

    void addSent(long bytesWritten);
}
