/*
 * Receives streaming events; StreamingSession reports parsed requests through onRequest, partial
 * writes through onWritten, abnormal closes through onClosed and socket failures through
 * onSessionFailed.
 */
package streaming;

import http.message.HTTPMessage;

/*

스트리밍 세션 이벤트를 전달받는 리스너

 */

public interface SessionListener {
    void onRequest(StreamingSession session, HTTPMessage message, String data, int contentLength, boolean success);

    void onMessage(String reason);

    void onServerStopped(StreamingManager.ConfigurationServerInfo serverInfo);

    void onWritten(StreamingSession session, int byteWritten);

    void onClosed(StreamingSession session);

    void onSessionFailed(StreamingTCPServer server, StreamingSession incomingSession, SessionError reason);
}
