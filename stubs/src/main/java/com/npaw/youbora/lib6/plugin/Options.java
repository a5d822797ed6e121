// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6.plugin;

public class Options {
    private int adsAfterStop;

    public int getAdsAfterStop() { return adsAfterStop; }
    public void setAdsAfterStop(int adsAfterStop) { this.adsAfterStop = adsAfterStop; }
}
