// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6.plugin;

import com.npaw.youbora.lib6.adapter.PlayerAdapter;

/** Joins the content adapter that the host's part gives it with the ad adapters that reach it. */
public class Plugin {
    private final Options options = new Options();
    private PlayerAdapter<?> adapter;

    public Options getOptions() { return options; }
    public PlayerAdapter<?> getAdapter() { return adapter; }
    public void setAdapter(PlayerAdapter<?> adapter) { this.adapter = adapter; }

    /** Whether the content is live, as its adapter says; false without one. */
    public Boolean getIsLive() { return adapter != null && Boolean.TRUE.equals(adapter.getIsLive()); }
}
