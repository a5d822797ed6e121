// Stand-in for the video player's ads extension (not served by any registry here): only what the adapters call.
package com.google.android.exoplayer2.ext.ima;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

/** What both loader builders share: they keep the listeners that the built loader passes the SDK's events to. */
public class AdListenerBuilder<B extends AdListenerBuilder<B>> {
    private AdErrorEvent.AdErrorListener adErrorListener;
    private AdEvent.AdEventListener adEventListener;

    @SuppressWarnings("unchecked")
    public B setAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListener = listener;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B setAdEventListener(AdEvent.AdEventListener listener) {
        adEventListener = listener;
        return (B) this;
    }

    /**
     * ExoPlayer's builders have no such public getters.
     */
    public AdErrorEvent.AdErrorListener getAdErrorListener() { return adErrorListener; }
    public AdEvent.AdEventListener getAdEventListener() { return adEventListener; }
}
