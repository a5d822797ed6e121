// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

public class BaseManager {
    private final List<AdEvent.AdEventListener> adEventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    private Double currentTime;

    public void addAdEventListener(AdEvent.AdEventListener listener) { adEventListeners.add(listener); }
    public void removeAdEventListener(AdEvent.AdEventListener listener) { adEventListeners.remove(listener); }
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { adErrorListeners.add(listener); }
    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) { adErrorListeners.remove(listener); }

    /** Null until the playing ad reports its progress. */
    public AdProgress getAdProgress() { return currentTime == null ? null : new AdProgress(currentTime.floatValue()); }
    public AdProgressInfo getAdProgressInfo() { return currentTime == null ? null : new AdProgressInfo(currentTime); }

    /** What the SDK does while an ad plays: the seconds played so far. */
    public void progress(double seconds) { currentTime = seconds; }

    /** What the SDK does as an ad goes on: hands the event to the listeners. */
    public void dispatch(AdEvent event) {
        for (AdEvent.AdEventListener listener : new ArrayList<>(adEventListeners)) listener.onAdEvent(event);
    }

    /** What the SDK does when an ad fails while it plays. */
    public void failed(AdErrorEvent event) {
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(adErrorListeners)) listener.onAdError(event);
    }
}
