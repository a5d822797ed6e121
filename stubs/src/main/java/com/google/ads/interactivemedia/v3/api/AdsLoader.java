// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

/**
 * AdsLoader is an interface in the IMA SDK; here it is a class.
 */
public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdsLoadedListener> adsLoadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();

    public void addAdsLoadedListener(AdsLoadedListener listener) { adsLoadedListeners.add(listener); }
    public void removeAdsLoadedListener(AdsLoadedListener listener) { adsLoadedListeners.remove(listener); }
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { adErrorListeners.add(listener); }
    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) { adErrorListeners.remove(listener); }

    /** What the SDK does when an ad request succeeds: hands the loaded manager to the listeners. */
    public void loaded(AdsManagerLoadedEvent event) {
        for (AdsLoadedListener listener : new ArrayList<>(adsLoadedListeners)) listener.onAdsManagerLoaded(event);
    }

    /** What the SDK does when an ad request fails. */
    public void failed(AdErrorEvent event) {
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(adErrorListeners)) listener.onAdError(event);
    }
}
