// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError error;

    public AdErrorEvent(AdError error) { this.error = error; }

    public AdError getError() { return error; }
}
