// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

/**
 * Built directly here, while the SDK's Ad is an interface.
 */
public class Ad {
    private final String title;
    private final double duration;
    private final String creativeId;
    private final boolean skippable;
    private final AdPodInfo adPodInfo;
    // Not exposed by a getter: the adapters read it by reflection, under this name.
    private final String clickThroughUrl;

    public Ad(String title, double duration, String creativeId, boolean skippable, AdPodInfo adPodInfo,
              String clickThroughUrl) {
        this.title = title;
        this.duration = duration;
        this.creativeId = creativeId;
        this.skippable = skippable;
        this.adPodInfo = adPodInfo;
        this.clickThroughUrl = clickThroughUrl;
    }

    public String getTitle() { return title; }
    public double getDuration() { return duration; }
    public String getCreativeId() { return creativeId; }
    public boolean isSkippable() { return skippable; }
    public AdPodInfo getAdPodInfo() { return adPodInfo; }
}
