/*
 * Translates Google IMA SDK callbacks into the ad lifecycle calls of an analytics ad adapter:
 * break start and stop, ad start, join, pause, resume, quartiles, stop, clicks, errors and
 * manifest errors. The loader listener adopts the delivered ads or stream manager as the player
 * and subscribes to its events, after which onAdEvent drives the lifecycle. Each ad event of the
 * listed types refreshes the current Ad, which supplies title, duration, creative id,
 * skippability, position and click URL. Break counts and break times come from the manager's cue
 * points, and whether the player is a StreamManager decides the insertion type and how position is
 * worked out. A break stop restores the total ad count and clears the current ad, and every stop
 * restarts the quartile order.
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.BaseManager
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.ads.AdAdapter.AdPosition
import com.npaw.analytics.video.ads.AdAdapter.InsertionType
import com.npaw.shared.extensions.Log
import java.lang.reflect.Field
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.roundToInt

/**
 * Passes a null player to the base adapter; the player is set later from the loader callback. The
 * adapter registers itself both as the ad event listener and as the ad error listener of that
 * player.
 */
open class ImaAdapter  @JvmOverloads constructor(adsInsertionType: InsertionType? = null, loader: AdsLoader? = null): AdAdapter<BaseManager>(null), AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    /**
     * Replaced only by events whose type is in updateAdEvents, and cleared by resetValues when a
     * break stops.
     */
    protected open var currentAd: Ad? = null
    protected open var adsLoader: AdsLoader? = null
    /**
     * An explicit insertion type from the constructor; when it is null, adInsertionType falls back
     * to checking the player type.
     */
    private val adsInsertionType: InsertionType?
    protected open var lastPosition: AdPosition? = null
    /**
     * Starts from the base adapter's count, becomes the pod's total on LOADED, and is restored
     * from the base after each break stop.
     */
    protected open var totalAds: Int? = null
    /**
     * Set when a break starts while the content player is paused; STARTED consumes it by firing a
     * pause and clearing it.
     */
    protected open var fireBreakStartWhenIsPause = false
    /**
     * Quartiles are reported only in the order 1, 2, 3. For example, if MIDPOINT arrives while
     * this is still 1, quartile 2 is dropped and this stays at 1.
     */
    private var nextQuartileToFire = 1

    /**
     * Registered on the loader in init and removed in unregisterListeners.
     */
    protected open val adsLoadedListener: AdsLoadedListener = AdsLoadedListener { event ->
        val manager = event.adsManager ?: event.streamManager
        // The manager delivered by the loader (its stream manager when it has no ads manager)
        // becomes the player, so later ad events and cue points come from it.
        this@ImaAdapter.player = manager

        // Subscribing here lets onAdEvent and onAdError receive the events of the manager that was
        // just adopted.
        manager.addAdErrorListener(this@ImaAdapter)
        manager.addAdEventListener(this@ImaAdapter)
    }

    /**
     * Handles errors raised by the loader and maps them exactly as onAdError does.
     */
    protected open val adsErrorListener: AdErrorEvent.AdErrorListener = AdErrorEvent.AdErrorListener { event ->
        val adError = event.getError()
        Log.analytics.verbose(String.format("[%s] AdErrorEvent (ads error listener): %s", this@ImaAdapter.adapterId, event.getError().getMessage()))

        // Once an ad has started, every error is reported as a playback error with its numeric
        // code. Before that, load failures become manifest errors and any other code is still
        // reported as a playback error.
        if (flagsState.isStarted) {
            this@ImaAdapter.fireError(adError.getErrorCode().getErrorNumber().toString(), adError.getMessage())
        } else {
            when (adError.getErrorCode()) {
                AdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR,
                AdError.AdErrorCode.VAST_LOAD_TIMEOUT -> this@ImaAdapter.fireManifest(AdAdapter.ManifestError.NO_RESPONSE, adError.getMessage())
                AdError.AdErrorCode.VAST_EMPTY_RESPONSE -> this@ImaAdapter.fireManifest(AdAdapter.ManifestError.EMPTY_RESPONSE, adError.getMessage())
                AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, AdError.AdErrorCode.UNKNOWN_AD_RESPONSE -> this@ImaAdapter.fireManifest(AdAdapter.ManifestError.WRONG_RESPONSE, adError.getMessage())
                else -> this@ImaAdapter.fireError(adError.getErrorCode().getErrorNumber().toString(), adError.getMessage())
            }
        }
    }

    /**
     * Event types that carry the ad to track; other types, such as AD_BREAK_STARTED or
     * CONTENT_RESUME_REQUESTED, leave currentAd unchanged.
     */
    private var updateAdEvents = listOf(AdEventType.LOADED,
        AdEventType.STARTED, AdEventType.RESUMED, AdEventType.FIRST_QUARTILE,
        AdEventType.MIDPOINT, AdEventType.THIRD_QUARTILE, AdEventType.PAUSED,
        AdEventType.AD_PROGRESS, AdEventType.AD_BUFFERING, AdEventType.COMPLETED,
        AdEventType.TAPPED, AdEventType.CLICKED, AdEventType.SKIPPED)

    init {
        this.adsLoader = loader
        // Reads super.givenAds because this class overrides givenAds to return totalAds, which is
        // still null at this point.
        totalAds = super.givenAds
        this.adsInsertionType = adsInsertionType
        adsLoader?.apply {
            addAdsLoadedListener(adsLoadedListener)
            addAdErrorListener(adsErrorListener)
        }
        adFlags.shouldDelayAdBreakStart.set(true)
    }

    /**
     * Returns the pod's total once a LOADED event has been seen, and the base adapter's value
     * otherwise.
     */
    override val givenAds: Int?
        get() = totalAds

    override val adProvider: String
        get() = "DFP"

    override val playerName: String
        get() = "IMA"

    override val adapterVersion: String
        get() = "7.3.9"

    override val title: String?
        get() {
            if (currentAd != null) {
                return currentAd!!.title
            }
            return null
        }

    override val duration: Double?
        get() {
            if (currentAd != null) {
                return currentAd!!.duration
            }
            return null
        }

    override val adCreativeId: String?
        get() {
            if (currentAd != null) {
                return currentAd!!.creativeId
            }
            return null
        }

    override fun getIsAdSkippable(): Boolean? {
        if (currentAd != null) {
            return currentAd!!.isSkippable
        }
        return null
    }

    /**
     * Prefers the manager's reported current time in seconds. When the player or its progress info
     * is missing, it uses the viewability delta in milliseconds divided by 1000, so 2500 ms gives
     * 2.5. Zero or negative results become 0.0.
     */
    override val playhead: Double
        get() {
            val timeProgress = player?.adProgressInfo?.currentTime
                ?: adChronos.adViewability.getDeltaTime(false) / 1000.0

            return if (timeProgress > 0.0) timeProgress else 0.0
        }

    /**
     * The listeners added here are removed again in unregisterListeners.
     */
    override fun registerListeners() {
        super.registerListeners()

        val player = this.player
        if (player != null) {
            player.addAdErrorListener(this@ImaAdapter)
            player.addAdEventListener(this@ImaAdapter)
        }
    }

    /**
     * This method is called when an event  is fired. [AdEventType]
     * @param event: AdEventType
     */
    override fun onAdEvent(event: AdEvent) {
        // AD_PROGRESS is left out of the verbose log.
        if (event.getType() != AdEventType.AD_PROGRESS) {
            Log.analytics.verbose(String.format("[%s] AdEvent: %s", this@ImaAdapter.adapterId, event.getType()))
        }

        // currentAd is updated before the dispatch below, so every handler sees the ad carried by
        // this event.
        if (updateAdEvents.contains(event.getType())) {
            this.currentAd = event.getAd()
        }

        when (event.getType()) {
            // LOADED starts the ad right away for a stream manager or when the video adapter
            // already reports a started break. Otherwise the start waits for
            // CONTENT_PAUSE_REQUESTED.
            AdEventType.LOADED -> {
                if (currentAd != null) {
                    totalAds = currentAd!!.getAdPodInfo().getTotalAds()
                }

                val isAdBreakStarted = videoAdapter?.flagsState?.isAdBreakStarted ?: false

                if (player is StreamManager || isAdBreakStarted) {
                    this@ImaAdapter.fireStart()
                }
            }
            // A break is opened when this adapter is not yet initialized or when the video adapter
            // has no started break. If the video adapter is null and this adapter is initialized,
            // the comparison with false fails and no break is opened.
            AdEventType.AD_BREAK_STARTED ->
                if (!flagsState.isInitialized || videoAdapter?.flagsState?.isAdBreakStarted == false) {
                    fireAdBreakStartIMA()
                }

            AdEventType.CONTENT_PAUSE_REQUESTED -> {
                if (!flagsState.isInitialized || videoAdapter?.flagsState?.isAdBreakStarted == false) {
                    fireAdBreakStartIMA()
                    videoAdapter?.playerAdapter?.setIsPlayingAd(true)
                }

                // The ad is started when the player is null, an AdsManager or a StreamManager.
                if (player == null || player is AdsManager || player is StreamManager) {
                    fireStart()
                }
            }
            AdEventType.AD_PROGRESS -> {
                // Progress on an ad that has started but not joined completes the join and then
                // fires a resume.
                if (flagsState.isStarted && !flagsState.isJoined) {
                    this@ImaAdapter.fireJoin()
                    this@ImaAdapter.fireResume()
                }
            }
            AdEventType.STARTED -> {
                this@ImaAdapter.fireJoin()

                // Fires the pause that was deferred by fireAdBreakStartIMA because the content was
                // paused when the break began.
                if (this@ImaAdapter.fireBreakStartWhenIsPause) {
                    this@ImaAdapter.firePause()
                    this@ImaAdapter.fireBreakStartWhenIsPause = false
                }
            }

            AdEventType.PAUSED -> this@ImaAdapter.firePause()
            AdEventType.RESUMED -> {
                this@ImaAdapter.fireStart()
                this@ImaAdapter.fireResume()
            }
            AdEventType.CLICKED -> this@ImaAdapter.fireClick(this.url)
            // Content resuming ends the current ad, closes the break and clears the content
            // player's playing-ad state, in that order.
            AdEventType.CONTENT_RESUME_REQUESTED -> {
                this@ImaAdapter.completed()
                this@ImaAdapter.fireAdBreakStop()
                videoAdapter?.playerAdapter?.setIsPlayingAd(false)
            }

            AdEventType.COMPLETED -> this@ImaAdapter.completed()
            AdEventType.SKIPPED -> this@ImaAdapter.fireSkip()
            // AD_BREAK_ENDED, ALL_ADS_COMPLETED and CONTENT_RESUME_REQUESTED all reach the
            // overridden fireAdBreakStop, so each one also runs resetValues.
            AdEventType.AD_BREAK_ENDED -> this@ImaAdapter.fireAdBreakStop()
            AdEventType.ALL_ADS_COMPLETED -> this@ImaAdapter.fireAdBreakStop()
            AdEventType.FIRST_QUARTILE -> this@ImaAdapter.fireQuartile(1)
            AdEventType.MIDPOINT -> this@ImaAdapter.fireQuartile(2)
            AdEventType.THIRD_QUARTILE -> this@ImaAdapter.fireQuartile(3)
            // LOG events that carry an errorCode in their ad data are reported as errors, with the
            // errorMessage entry as the message.
            AdEventType.LOG -> {
                val errorCode = event.adData["errorCode"]
                // An empty VAST response is not reported
                if (errorCode != null && errorCode != AdError.AdErrorCode.VAST_EMPTY_RESPONSE.errorNumber.toString()) {
                    this@ImaAdapter.fireError(errorCode, event.getAdData().get("errorMessage"), null)
                }
            }
            else -> {}
        }
    }

    /**
     * Records whether the content player is paused at the moment the break starts, before the
     * break start is fired.
     */
    protected open fun fireAdBreakStartIMA() {
        this.fireBreakStartWhenIsPause = videoAdapter?.playerAdapter?.flagsState?.isPaused ?: false
        this.fireAdBreakStart()
    }

    protected open fun completed() {
        // Once a post-roll has been recorded, lastPosition keeps POST and later ads do not
        // overwrite it.
        if (lastPosition != AdPosition.POST) {
            this.lastPosition = position
        }

        val params = HashMap<String, String>()
        // Reports the full ad duration as the final playhead, so an ad of 15.0 s gives "15.0". A
        // missing duration gives "0.0".
        params["adPlayhead"] = (duration ?: 0.0).toString()
        this.fireStop(params)
    }

    /**
     * This method is called when an error is encountered while loading or playing ads
     * @param adErrorEvent of kind AdErrorEvent
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        val adError = adErrorEvent.getError()
        Log.analytics.debug(String.format("[%s] AdErrorEvent (ad error event): %s", this@ImaAdapter.adapterId, adErrorEvent.getError().getMessage()))

        if (flagsState.isStarted) {
            this@ImaAdapter.fireError(adError.getErrorCode().getErrorNumber().toString(), adError.getMessage())
        } else {
            when (adError.getErrorCode()) {
                AdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR,
                AdError.AdErrorCode.VAST_LOAD_TIMEOUT -> this@ImaAdapter.fireManifest(AdAdapter.ManifestError.NO_RESPONSE, adError.getMessage())
                AdError.AdErrorCode.VAST_EMPTY_RESPONSE -> this@ImaAdapter.fireManifest(AdAdapter.ManifestError.EMPTY_RESPONSE, adError.getMessage())
                AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, AdError.AdErrorCode.UNKNOWN_AD_RESPONSE -> this@ImaAdapter.fireManifest(AdAdapter.ManifestError.WRONG_RESPONSE, adError.getMessage())
                else -> this@ImaAdapter.fireError(adError.getErrorCode().getErrorNumber().toString(), adError.getMessage())
            }
        }
    }

    // The click-through URL is not exposed by the Ad interface, so it is read through reflection
    protected open val url: String?
        get() {
            if (currentAd != null) {
                val cls: Class<*> = currentAd!!.javaClass
                val clzField: Field = cls.getDeclaredField("clickThroughUrl")
                clzField.isAccessible = true
                // The field's value is converted with toString, and a null value gives a null URL.
                return  clzField.get(currentAd)?.toString()
            }
            return  null
        }

    /**
     * Removes this adapter's listeners from the player and from the ads loader
     */
    override fun unregisterListeners() {
        super.unregisterListeners()
        val player = this.player
        if (player != null) {
            player.removeAdErrorListener(this@ImaAdapter)
            player.removeAdEventListener(this@ImaAdapter)
        }

        // The loader listeners are removed too, so after this the adapter gets neither loader
        // callbacks nor manager events.
        adsLoader?.apply {
            removeAdErrorListener(adsErrorListener)
            removeAdsLoadedListener(adsLoadedListener)
        }
    }

    /**
     * Counts the AdsManager's cue points, or the StreamManager's cue points when it has any.
     * Otherwise the base adapter's value is kept.
     */
    override fun getGivenBreaks(): Int? {
        val player = this.player
        var cuePointsSize = super.getGivenBreaks()
        if (player != null) {
            if (player is AdsManager) {
                cuePointsSize = player.adCuePoints.size
            } else if (player is StreamManager && player.cuePoints != null) {
                cuePointsSize = player.cuePoints.size
            }
        }

        return cuePointsSize
    }

    /**
     * AdsManager cue points are returned as they are. StreamManager start times are turned from
     * milliseconds into seconds, so 90000 ms gives 90.0.
     */
    override fun getBreaksTime(): List<*>? {
        val player = this.player
        var breaksTimeArray = super.getBreaksTime()
        if (player != null) {
            if (player is AdsManager) {
                breaksTimeArray = player.adCuePoints
            } else {
                if (player is StreamManager && player.cuePoints != null) {
                    val cuePointTimes = ArrayList<Double>()
                    for (cuePoint: CuePoint in player.cuePoints) {
                        cuePointTimes.add(cuePoint.startTimeMs / 1000.0)
                    }
                    breaksTimeArray = cuePointTimes
                }
            }
        }

        return breaksTimeArray
    }

    /**
     * Pod index 0 means PRE, -1 means POST and any positive index means MID. Any other negative
     * index, or a missing ad or pod info, gives UNKNOWN. With a StreamManager the result is always
     * replaced by daiPosition.
     */
    override val position: AdPosition
        get() {
            var position = AdPosition.UNKNOWN
            if (currentAd != null && currentAd!!.getAdPodInfo() != null) {
                val pos = currentAd!!.getAdPodInfo().getPodIndex()
                if (pos == 0) {
                    position = AdPosition.PRE
                } else if (pos == -1) {
                    position = AdPosition.POST
                } else if (pos > 0) {
                    position = AdPosition.MID
                }
            }

            if (player is StreamManager) {
                position = daiPosition
            }

            return position
        }

    /**
     * Live content always gives MID. Otherwise an offset of 0.0 gives PRE, while a missing current
     * ad, or unknown content or ad durations, give UNKNOWN.
     */
    protected open val daiPosition: AdPosition
        get() {
            var position = AdPosition.UNKNOWN
            val isLive = videoAdapter?.playerAdapter?.isLive ?: false

            if (isLive) {
                return AdPosition.MID
            }

            if (currentAd != null) {
                val timeOffset = currentAd!!.getAdPodInfo().getTimeOffset()

                if (timeOffset == 0.0) {
                    position = AdPosition.PRE
                } else {
                    val playerAdapterDuration = videoAdapter?.playerAdapter?.duration
                    val adDuration = duration

                    // A stream ad counts as a post-roll only when its offset equals the content
                    // duration minus the ad duration, both rounded to whole seconds; for example,
                    // content of 600.4 s and an ad of 29.6 s give 600 - 30 = 570, so only an
                    // offset of exactly 570.0 matches. With both durations known, any other offset
                    // is a mid-roll.
                    if (playerAdapterDuration != null && adDuration != null) {
                        if (timeOffset == (playerAdapterDuration.roundToInt() - adDuration.roundToInt()).toDouble()) {
                            position = AdPosition.POST
                        } else {
                            position = AdPosition.MID
                        }
                    }
                }
            }

            return position
        }

    /**
     * An insertion type passed to the constructor wins. Without one, a StreamManager player means
     * server-side insertion and anything else, including a null player, means client-side.
     */
    override val adInsertionType: String
        get() {

            return this.adsInsertionType?.value ?:
                    if (this.player is StreamManager) {
                        InsertionType.SERVER_SIDE.value
                    } else {
                        InsertionType.CLIENT_SIDE.value
                    }
        }

    override fun fireAdBreakStop(params: Map<String, String>?) {
        super.fireAdBreakStop(params)
        // Runs after the base stop, so every closed break starts the next one with the base ad
        // count and no current ad.
        resetValues()
    }

    override fun fireQuartile(quartile: Int?) {
        // A quartile arriving before the ad has started first fires start and join, so quartiles
        // are never reported for an ad that has not started.
        if (!flagsState.isStarted) {
            fireStart()
            fireJoin()
        }
        if (quartile != null && quartile == nextQuartileToFire) {
            nextQuartileToFire++
            super.fireQuartile(quartile)
        }
    }

    override fun fireStop(params: Map<String, String>?) {
        // Each ad's stop restarts the quartile order at 1 before the base stop is fired.
        nextQuartileToFire = 1
        super.fireStop(params)
    }

    /**
     * Shared by every break stop: it restores the base adapter's ad count and drops the tracked
     * ad.
     */
    protected open fun resetValues() {
        totalAds = super.givenAds
        currentAd = null
    }
}
