// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

/** The manager of client-side ads. */
public class AdsManager extends BaseManager {
    private final List<Float> adCuePoints;

    /** adCuePoints: the breaks' start times in seconds, 0 for the pre-roll and -1 for the post-roll. */
    public AdsManager(List<Float> adCuePoints) { this.adCuePoints = adCuePoints; }

    public List<Float> getAdCuePoints() { return adCuePoints; }
}
