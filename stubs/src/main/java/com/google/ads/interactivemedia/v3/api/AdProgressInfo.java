// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

public class AdProgressInfo {
    private final double currentTime;

    public AdProgressInfo(double currentTime) { this.currentTime = currentTime; }

    public double getCurrentTime() { return currentTime; }
}
