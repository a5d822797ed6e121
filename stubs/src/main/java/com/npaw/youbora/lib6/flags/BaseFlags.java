// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6.flags;

/** The state that the fire calls keep, so that each event is sent only when it makes sense. */
public class BaseFlags {
    private boolean started, joined, paused, buffering, adBreakStarted;

    public boolean isStarted() { return started; }
    public void setStarted(boolean started) { this.started = started; }
    public boolean isJoined() { return joined; }
    public void setJoined(boolean joined) { this.joined = joined; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isBuffering() { return buffering; }
    public void setBuffering(boolean buffering) { this.buffering = buffering; }
    public boolean isAdBreakStarted() { return adBreakStarted; }
    public void setAdBreakStarted(boolean adBreakStarted) { this.adBreakStarted = adBreakStarted; }

    /** After a stop: the view is over, the ad break goes on. */
    public void reset() { started = joined = paused = buffering = false; }
}
