// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6.adapter;

/** An adapter's timers; the parts only hand it on. */
public class PlaybackChronos {
}
