// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

public class AdProgress {
    private final float currentTime;

    public AdProgress(float currentTime) { this.currentTime = currentTime; }

    public float getCurrentTime() { return currentTime; }
}
