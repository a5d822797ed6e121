// Stand-in for the video player's ads extension (not served by any registry here): only what the adapters call.
package com.google.android.exoplayer2.ext.ima;

/** The loader of client-side ads. */
public class ImaAdsLoader {
    /**
     * ExoPlayer's Builder needs a Context; this one takes none.
     */
    public static class Builder extends AdListenerBuilder<Builder> {
    }
}
