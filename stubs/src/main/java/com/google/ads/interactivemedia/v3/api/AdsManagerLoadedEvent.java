// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager adsManager;
    private final StreamManager streamManager;

    public AdsManagerLoadedEvent(AdsManager adsManager, StreamManager streamManager) {
        this.adsManager = adsManager;
        this.streamManager = streamManager;
    }

    public AdsManager getAdsManager() { return adsManager; }
    public StreamManager getStreamManager() { return streamManager; }
}
