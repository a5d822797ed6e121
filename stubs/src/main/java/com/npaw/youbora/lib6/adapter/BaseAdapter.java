// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.flags.BaseFlags;
import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Turns what the player does into analytics events: each fire call keeps the flags and reaches the listeners only
 * when the flags allow it. Events of ads alone reach only the listeners that are ad listeners.
 */
public class BaseAdapter<T> {
    public interface AdapterEventListener {
        void onStart(Map<String, String> params);
        void onJoin(Map<String, String> params);
        void onPause(Map<String, String> params);
        void onResume(Map<String, String> params);
        void onStop(Map<String, String> params);
        void onBufferBegin(boolean convertFromSeek, Map<String, String> params);
        void onBufferEnd(Map<String, String> params);
        void onError(Map<String, String> params);
    }

    private final List<AdapterEventListener> eventListeners = new ArrayList<>();
    private T player;
    private Plugin plugin;
    private BaseFlags flags = new BaseFlags();
    private PlaybackChronos chronos = new PlaybackChronos();
    private PlayheadMonitor monitor;

    public BaseAdapter(T player) { setPlayer(player); }

    public T getPlayer() { return player; }

    /** The old player's listeners go, then the new one's are registered. */
    public void setPlayer(T player) {
        if (this.player != null) unregisterListeners();
        this.player = player;
        if (player != null) registerListeners();
    }

    public Plugin getPlugin() { return plugin; }
    public void setPlugin(Plugin plugin) { this.plugin = plugin; }
    public BaseFlags getFlags() { return flags; }
    public void setFlags(BaseFlags flags) { this.flags = flags; }
    public PlaybackChronos getChronos() { return chronos; }
    public void setChronos(PlaybackChronos chronos) { this.chronos = chronos; }
    public PlayheadMonitor getMonitor() { return monitor; }
    public void setMonitor(PlayheadMonitor monitor) { this.monitor = monitor; }

    /**
     * This stub ignores all three arguments and sets a monitor that watches nothing, whereas the
     * library's monitor checks the playhead at that interval to detect buffering and seeks.
     */
    public void monitorPlayhead(boolean monitorBuffers, boolean monitorSeeks, int interval) {
        setMonitor(new PlayheadMonitor());
    }

    public void registerListeners() {}
    public void unregisterListeners() {}
    public void dispose() { unregisterListeners(); }
    public void addEventListener(AdapterEventListener eventListener) { eventListeners.add(eventListener); }

    public Double getPlayhead() { return null; }
    public Double getDuration() { return null; }
    public String getTitle() { return null; }
    public String getPlayerName() { return null; }
    public String getVersion() { return null; }
    public Integer getGivenAds() { return null; }
    public Integer getGivenBreaks() { return null; }
    public List<?> getBreaksTime() { return null; }
    public String getAdProvider() { return null; }
    public String getAdCreativeId() { return null; }
    public Boolean getIsAdSkippable() { return null; }

    /** An ad's start opens its break when none is open, so that the break's stop is heard. */
    public void fireStart() {
        if (getFlags().isStarted()) return;
        if (!getFlags().isAdBreakStarted()) fireAdBreakStart(params());
        getFlags().setStarted(true);
        Map<String, String> params = params("givenAds", String.valueOf(getGivenAds()));
        each(listener -> listener.onStart(params));
    }

    public void fireJoin() {
        if (!getFlags().isStarted() || getFlags().isJoined()) return;
        getFlags().setJoined(true);
        each(listener -> listener.onJoin(params()));
    }

    public void firePause() {
        if (!getFlags().isJoined() || getFlags().isPaused()) return;
        getFlags().setPaused(true);
        each(listener -> listener.onPause(params()));
    }

    public void fireResume() {
        if (!getFlags().isJoined() || !getFlags().isPaused()) return;
        getFlags().setPaused(false);
        each(listener -> listener.onResume(params()));
    }

    public void fireBufferBegin() {
        if (!getFlags().isJoined() || getFlags().isBuffering()) return;
        getFlags().setBuffering(true);
        each(listener -> listener.onBufferBegin(false, params()));
    }

    public void fireBufferEnd() {
        if (!getFlags().isBuffering()) return;
        getFlags().setBuffering(false);
        each(listener -> listener.onBufferEnd(params()));
    }

    public void fireStop(Map<String, String> params) {
        if (!getFlags().isStarted()) return;
        getFlags().reset();
        each(listener -> listener.onStop(params));
    }

    public void fireSkip() { fireStop(params("skipped", "true")); }

    protected void fireError(Map<String, String> params) { each(listener -> listener.onError(params)); }

    public void fireAdInit(Map<String, String> params) { eachAd(listener -> listener.onAdInit(params)); }
    public void fireManifest(Map<String, String> params) { eachAd(listener -> listener.onManifest(params)); }
    public void fireClick(String adUrl) { fireClick(params("adUrl", adUrl)); }
    public void fireClick(Map<String, String> params) { eachAd(listener -> listener.onClick(params)); }

    public void fireQuartile(int quartile) {
        if (getFlags().isJoined()) eachAd(listener -> listener.onQuartile(params("quartile", String.valueOf(quartile))));
    }

    public void fireAdBreakStart(Map<String, String> params) {
        if (getFlags().isAdBreakStarted()) return;
        getFlags().setAdBreakStarted(true);
        eachAd(listener -> listener.onAdBreakStart(params));
    }

    public void fireAdBreakStop() { fireAdBreakStop(params()); }

    public void fireAdBreakStop(Map<String, String> params) {
        if (!getFlags().isAdBreakStarted()) return;
        getFlags().setAdBreakStarted(false);
        eachAd(listener -> listener.onAdBreakStop(params));
    }

    /** Params from pairs of key and value. */
    protected static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    private void each(Consumer<AdapterEventListener> call) { new ArrayList<>(eventListeners).forEach(call); }

    private void eachAd(Consumer<AdAdapter.AdAdapterEventListener> call) {
        each(listener -> {
            if (listener instanceof AdAdapter.AdAdapterEventListener) call.accept((AdAdapter.AdAdapterEventListener) listener);
        });
    }
}
