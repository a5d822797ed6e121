// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

public class CuePoint {
    private final double startTime;

    /** startTime: seconds into the stream. */
    public CuePoint(double startTime) { this.startTime = startTime; }

    public double getStartTime() { return startTime; }
    public long getStartTimeMs() { return Math.round(startTime * 1000); }
}
