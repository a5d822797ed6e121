// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

/** The manager of ads stitched into a stream on the server side. */
public class StreamManager extends BaseManager {
    private final List<CuePoint> cuePoints;

    public StreamManager(List<CuePoint> cuePoints) { this.cuePoints = cuePoints; }

    public List<CuePoint> getCuePoints() { return cuePoints; }
}
