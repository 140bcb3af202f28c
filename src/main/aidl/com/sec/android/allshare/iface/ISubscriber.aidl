package com.sec.android.allshare.iface;

import com.sec.android.allshare.iface.CVMessage;

/** What a client app gets when it binds the service: requests, replies and event subscriptions. */
interface ISubscriber {
    String getServiceVersion();
    boolean requestCVAsync(String version, in CVMessage message);
    CVMessage requestCVSync(String version, in CVMessage message);
    boolean subscribeEvent(String version, in CVMessage message);
    void unsubscribeEvent(String version, in CVMessage message);
    String getCaptionFilePathFromURI(String uri);
}
