/*
 * Stand-in for the client SDK's SECVideoCaption, which can't be had here: the caption of a video on
 * a media server. The server names it in the "CaptionInfo.sec" header of its answer to a request
 * carrying "getCaptionInfo.sec: 1" (the pair the stream server answers in app/relay/UpnpHttpUtils).
 */
package com.samsung.android.allshare.extension;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class SECVideoCaption {
    /** The caption's URL, or null when the server names none or can't be reached. */
    public String getSubTitleURL(String videoUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(videoUrl).openConnection(Proxy.NO_PROXY);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("getCaptionInfo.sec", "1");
            return conn.getHeaderField("CaptionInfo.sec");
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
