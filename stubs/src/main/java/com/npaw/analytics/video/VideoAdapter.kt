// Stand-in for the newer analytics library (the maker's own, not served here): only what ima-analytics calls.
package com.npaw.analytics.video

/** What the fire calls keep, for an ad adapter and for the content's adapters alike. */
class FlagsState {
    var isInitialized = false
    var isStarted = false
    var isJoined = false
    var isPaused = false
    var isAdBreakStarted = false
}

/** The content's side: the host gives it to the ad adapter, which reads and marks it. */
class VideoAdapter(val playerAdapter: PlayerAdapter? = null) {
    val flagsState = FlagsState()
}

class PlayerAdapter {
    val flagsState = FlagsState()
    var isLive: Boolean? = false
    var duration: Double? = null
    var playingAd = false
        private set

    fun setIsPlayingAd(isPlayingAd: Boolean) {
        playingAd = isPlayingAd
    }
}
