/*
 * Reports Google IMA ad playback to the Youbora plugin. The AdsLoader passed in gets a loaded
 * listener and an error listener. When a manager arrives, the AdsManager, or else the DAI
 * StreamManager, becomes the adapter's player, and registerListeners attaches the error and event
 * listeners to it. onAdEvent stores the ad carried by each event and turns each IMA event type
 * into fire calls. The getters read from that stored ad or from the player and fall back to the
 * superclass, and fireStop clears the ad and the ad count.
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.BaseManager
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.adapter.PlayerAdapter.AdPosition
import com.npaw.youbora.lib6.adapter.PlayerAdapter.ManifestError

/**
 * The adapter is itself the IMA AdEventListener. Its player type is BaseManager, so it can hold
 * either an AdsManager for client-side ads or a StreamManager for DAI streams.
 */
open class ImaAdapter
/*
 * This constructor passes **null** to the super.
 * We use AdsLoader to register all the listeners and get the AdsManager.
 */
(loader: AdsLoader?) : PlayerAdapter<BaseManager?>(null), AdEvent.AdEventListener {
    // Replaced on every ad event and cleared by resetValues after a stop. Most getters prefer it
    // over the superclass values.
    private var currentAd: Ad? = null
    // Starts as the superclass's given ads, becomes the pod's total on LOADED, and goes back to
    // the superclass value on every stop.
    private var totalAds: Int?
    private var lastPosition: AdPosition? = null
    private var adsLoader: AdsLoader?

    private val adErrorListener: AdErrorEvent.AdErrorListener = object : AdErrorEvent.AdErrorListener {
        // With no player set yet, no manager has been loaded, so the error is reported as a
        // manifest error. Only the five codes below are mapped, and any other code is dropped.
        // Once a player exists, every error is reported as an ad error with its numeric code as a
        // string.
        override fun onAdError(adErrorEvent: AdErrorEvent) {
            val msg = adErrorEvent.getError().getMessage()
            val code = adErrorEvent.getError().getErrorCode().getErrorNumber()

            if (this@ImaAdapter.getPlayer() == null) {
                when (adErrorEvent.getError().getErrorCode()) {
                    // A network failure and a VAST timeout both count as no response.
                    AdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR, AdError.AdErrorCode.VAST_LOAD_TIMEOUT -> fireManifest(
                        ManifestError.NO_RESPONSE.toString(), msg
                    )

                    AdError.AdErrorCode.VAST_EMPTY_RESPONSE -> fireManifest(
                        ManifestError.EMPTY_RESPONSE.toString(), msg
                    )

                    AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, AdError.AdErrorCode.UNKNOWN_AD_RESPONSE -> fireManifest(
                        ManifestError.WRONG_RESPONSE.toString(), msg
                    )

                    else -> {}
                }
            } else {
                fireError(msg, code.toString(), null)
            }
        }
    }

    private val adsLoadedListener: AdsLoader.AdsLoadedListener = object : AdsLoader.AdsLoadedListener {
        // The AdsManager takes priority. The StreamManager is checked only when there is no
        // AdsManager, and if neither exists the player stays unchanged.
        override fun onAdsManagerLoaded(event: AdsManagerLoadedEvent) {
            val manager = event.getAdsManager()

            if (manager != null) {
                this@ImaAdapter.setPlayer(event.getAdsManager())
            } else {
                val streamManager = event.getStreamManager()
                if (streamManager != null) {
                    this@ImaAdapter.setPlayer(event.getStreamManager())
                }
            }
        }
    }

    @Deprecated(message = "Use ImaAdapter(AdsLoader) constructor instead")
    constructor(player: AdsManager) : this(null) {
        setPlayer(player)
    }

    init {
        // This reads the superclass count directly, because the getGivenAds override returns this
        // same field.
        totalAds = super.getGivenAds()
        this.adsLoader = loader
        if (adsLoader != null) {
            adsLoader!!.addAdsLoadedListener(adsLoadedListener)
            adsLoader!!.addAdErrorListener(adErrorListener)
        }
    }

    // Mirrors unregisterListeners, which removes these same two listeners from the player.
    override fun registerListeners() {
        super.registerListeners()
        if (player != null) {
            player!!.addAdErrorListener(adErrorListener)
            player!!.addAdEventListener(this)
        }
    }

    /*
     * Translates IMA ad events into the adapter's fire calls.
     */
    override fun onAdEvent(adEvent: AdEvent?) {
        if (adEvent != null) {
            currentAd = adEvent.getAd()
            when (adEvent.getType()) {
                AdEvent.AdEventType.CLICKED -> fireClick(getUrl())
                // Both events report the stop with adPlayhead set to the current ad's duration, or
                // 0.0 when there is no ad. For example, a 15.0 s ad sends "15.0". The fireStop
                // override then resets the ad state.
                AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, AdEvent.AdEventType.COMPLETED -> {
                    if (lastPosition != AdPosition.POST) {
                        lastPosition = getPosition()
                    }

                    fireStop(hashMapOf("adPlayhead" to (duration ?: 0.0).toString()))
                }

                // Pauses the plugin's content adapter rather than this ad adapter, since the
                // content is being paused for the ad.
                AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                    if (plugin != null) {
                        @Suppress("DEPRECATION")
                        if (plugin!!.adapter != null) plugin!!.adapter.firePause()
                    }
                }

                AdEvent.AdEventType.PAUSED -> firePause()
                AdEvent.AdEventType.RESUMED -> fireResume()
                AdEvent.AdEventType.SKIPPED -> fireSkip()
                AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                    fireAdBreakStop()
                }

                // Closes any buffer already running before opening a new one, so repeated
                // buffering events restart the buffer timing.
                AdEvent.AdEventType.AD_BUFFERING -> {
                    fireBufferEnd()
                    fireBufferBegin()
                }

                AdEvent.AdEventType.AD_BREAK_ENDED -> fireAdBreakStop()
                // LOG events are reported as errors only when they carry an errorCode other than
                // that of an empty VAST response. After such an error, ads-after-stop is set to 0.
                AdEvent.AdEventType.LOG -> if (adEvent.getAdData().get("errorCode") != null && adEvent.getAdData()
                        .get("errorCode") != AdError.AdErrorCode.VAST_EMPTY_RESPONSE.errorNumber.toString()
                ) {
                    val code = adEvent.getAdData().get("errorCode")
                    val msg = adEvent.getAdData().get("errorMessage")
                    fireError(msg, code, null)
                    // Requires the plugin to be set here. The option tells the plugin to expect no
                    // more ads after the content stops.
                    val options = plugin!!.getOptions()
                    options.setAdsAfterStop(0)
                }

                AdEvent.AdEventType.LOADED -> {
                    if (currentAd != null) {
                        val adPodInfo = currentAd!!.getAdPodInfo()
                        // The pod total is stored before fireStart, so getGivenAds already returns
                        // the new count when the start is fired.
                        totalAds = adPodInfo.getTotalAds()
                    }
                    fireStart()
                }

                AdEvent.AdEventType.STARTED -> fireJoin()
                AdEvent.AdEventType.FIRST_QUARTILE -> fireQuartile(1)
                AdEvent.AdEventType.MIDPOINT -> fireQuartile(2)
                AdEvent.AdEventType.THIRD_QUARTILE -> fireQuartile(3)
                else -> {}
            }
        }
    }

    // Reads the ad's private clickThroughUrl field by reflection on its runtime class. Returns
    // null when there is no current ad, and any exception is logged and also gives null.
    private fun getUrl(): String? {
        var url: String? = null
        if (currentAd != null) {
            try {
                val f = currentAd!!.javaClass.getDeclaredField("clickThroughUrl")
                f.setAccessible(true)
                url = f[currentAd].toString()
            } catch (e: Exception) {
                YouboraLog.error(e)
            }
        }
        return url
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        if (player != null) {
            player!!.removeAdErrorListener(adErrorListener)
            player!!.removeAdEventListener(this)
        }

        if (adsLoader != null) {
            adsLoader!!.removeAdErrorListener(adErrorListener)
            adsLoader!!.removeAdsLoadedListener(adsLoadedListener)
        }
    }

    override fun getPlayhead(): Double? {
        return if (player != null) {
            // The playhead comes from the player's ad progress, converted to Double.
            player!!.getAdProgress().getCurrentTime().toDouble()
        } else {
            super.getPlayhead()
        }
    }

    override fun getDuration(): Double? {
        return if (currentAd != null) {
            currentAd!!.getDuration()
        } else {
            super.getDuration()
        }
    }

    override fun getTitle(): String? {
        return if (currentAd != null) {
            currentAd!!.getTitle()
        } else {
            super.getTitle()
        }
    }

    // Counts cue points, trying the AdsManager first. For example, three ad cue points give 3
    // breaks. If neither manager type provides cue points, the superclass value is kept.
    override fun getGivenBreaks(): Int? {
        var givenBreaks = super.getGivenBreaks()
        if (player != null) {
            val adsManager = player as? AdsManager
            if (adsManager != null && adsManager.getAdCuePoints() != null) givenBreaks =
                adsManager.getAdCuePoints().size
            else {
                val streamManager = player as? StreamManager
                if (streamManager != null && streamManager.getCuePoints() != null) givenBreaks =
                    streamManager.getCuePoints().size
            }
        }
        return givenBreaks
    }

    override fun getBreaksTime(): List<Any?>? {
        var breaksTime = super.getBreaksTime()
        if (player != null) {
            val adsManager = player as? AdsManager
            if (adsManager != null) {
                // An AdsManager's cue points are returned as they are. For streams, only the start
                // time of each cue point is collected, once the cue points are available.
                breaksTime = adsManager.getAdCuePoints()
            } else {
                val streamManager = player as? StreamManager
                if (streamManager != null && streamManager.getCuePoints() != null) {
                    val times: MutableList<Any?> = ArrayList()
                    // The list is assigned before it is filled, and because it is the same object,
                    // the start times added below are part of the returned value.
                    breaksTime = times

                    for (cp: CuePoint in streamManager.getCuePoints()) {
                        times.add(cp.getStartTime())
                    }
                }
            }
        }
        return breaksTime
    }

    override fun getGivenAds(): Int? {
        // The stored count is returned instead of the superclass value. The superclass is only
        // read at construction and when values are reset.
        return this.totalAds
    }

    override fun getIsAdSkippable(): Boolean? {
        return if (currentAd != null) {
            currentAd!!.isSkippable()
        } else {
            super.getIsAdSkippable()
        }
    }

    // Pod index 0 means a pre-roll, -1 a post-roll and any positive index a mid-roll, so podIndex
    // 2 gives MID. Other negative values leave UNKNOWN. For a StreamManager player, the DAI rule
    // replaces this result even when no ad is set.
    override fun getPosition(): AdPosition {
        var position = AdPosition.UNKNOWN
        if (currentAd != null) {
            if (currentAd!!.getAdPodInfo() != null) {
                val pos = currentAd!!.getAdPodInfo().getPodIndex()
                if (pos == 0) {
                    position = AdPosition.PRE
                } else if (pos == -1) {
                    position = AdPosition.POST
                } else if (pos > 0) {
                    position = AdPosition.MID
                }
            }
        }

        if (player != null && player is StreamManager) {
            position = daiPosition
        }

        return position
    }

    /*
     * This operation is valid for DAI.
     */
    private val daiPosition: AdPosition
        get() {
            var position = AdPosition.UNKNOWN

            // Every ad in live content counts as a mid-roll.
            if (plugin != null && plugin!!.getIsLive() != null && plugin!!.getIsLive() == true) {
                return AdPosition.MID
            }

            if (currentAd != null) {
                val offset = currentAd!!.getAdPodInfo().getTimeOffset()
                // An offset of 0.0 means a pre-roll. Deciding between a post-roll and a mid-roll
                // needs both the ad duration and the content duration, and if either is missing
                // the result stays UNKNOWN.
                if (offset == 0.0) {
                    position = AdPosition.PRE
                } else if (this.duration != null && this.hasPluginAndAdapter) {
                    if (this@ImaAdapter.plugin!!.getAdapter().getDuration() != null) {
                        // Both durations are rounded before comparing. For example, content of
                        // 600.4 s rounds to 600 and an ad of 29.6 s rounds to 30. An offset of
                        // 570.0 then marks a post-roll, and any other offset a mid-roll.
                        if (offset == (Math.round(plugin!!.getAdapter().getDuration()!!) - Math.round(
                                this.duration!!
                            )).toDouble()
                        ) {
                            position = AdPosition.POST
                        } else {
                            position = AdPosition.MID
                        }
                    }
                }
            }

            return position
        }

    // True only when the plugin exists and has a content adapter attached.
    private val hasPluginAndAdapter: Boolean
        get() = plugin != null && plugin!!.getAdapter() != null

    override fun getAdCreativeId(): String? {
        return if (currentAd != null) {
            currentAd!!.getCreativeId()
        } else {
            super.getAdCreativeId()
        }
    }

    override fun getAdProvider(): String {
        return "DFP"
    }

    override fun getPlayerName(): String {
        return "IMA"
    }

    override fun getVersion(): String {
        // Combines the fixed version with the player name, giving "6.5.0-IMA".
        return "6.5.0-" + getPlayerName()
    }

    override fun fireStop(params: Map<String, String>?) {
        // The stop is reported first, while the current ad and count are still set, and only then
        // are they reset.
        super.fireStop(params)
        resetValues()
    }

    private fun resetValues() {
        // The ad count goes back to the superclass value, and clearing the ad makes the getters
        // fall back to the superclass until the next ad event.
        totalAds = super.getGivenAds()
        this.currentAd = null
    }
}
