// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

/**
 * The SDK's AdEvent is an interface that apps never build; this stub is a class with a public
 * constructor.
 */
public class AdEvent {
    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    public enum AdEventType {
        LOADED, AD_BREAK_STARTED, CONTENT_PAUSE_REQUESTED, STARTED, AD_PROGRESS, AD_BUFFERING, PAUSED, RESUMED,
        FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, TAPPED, CLICKED, SKIPPED, COMPLETED, CONTENT_RESUME_REQUESTED,
        AD_BREAK_ENDED, ALL_ADS_COMPLETED, LOG
    }

    private final AdEventType type;
    private final Ad ad;
    private final Map<String, String> adData;

    public AdEvent(AdEventType type, Ad ad, Map<String, String> adData) {
        this.type = type;
        this.ad = ad;
        this.adData = adData;
    }

    public AdEventType getType() { return type; }
    public Ad getAd() { return ad; }
    public Map<String, String> getAdData() { return adData; }
}
