// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

public class AdPodInfo {
    private final int totalAds;
    private final int podIndex;
    private final double timeOffset;

    /** podIndex: 0 for a pre-roll, -1 for a post-roll; timeOffset: seconds into the content. */
    public AdPodInfo(int totalAds, int podIndex, double timeOffset) {
        this.totalAds = totalAds;
        this.podIndex = podIndex;
        this.timeOffset = timeOffset;
    }

    public int getTotalAds() { return totalAds; }
    public int getPodIndex() { return podIndex; }
    public double getTimeOffset() { return timeOffset; }
}
