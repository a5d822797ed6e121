/*
 * Bridges Google IMA ad playback to the Youbora ad analytics adapter. The adapter starts either
 * from an AdsLoader or directly from an AdsManager. With a loader, its loaded listener makes the
 * AdsManager or StreamManager the player once ads load. Listeners registered on that player route
 * IMA ad events through onAdEvent into the adapter's fire calls. Ad errors go to fireError, or,
 * before any player is set, to fireManifest. Metadata getters read the ad from the latest event
 * and the stored ad count, both reset on each stop, while break counts and times come from the
 * manager's cue points.
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.BaseManager
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.AdError.AdErrorCode
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.AdAdapter.AdPosition
import com.npaw.youbora.lib6.adapter.AdAdapter.ManifestError

/**
 * The base adapter is built without a player. A given loader only receives the loaded and error
 * listeners, and the player is supplied later through setPlayer.
 */
open class ImaAdapter  constructor(loader: AdsLoader? = null):  AdAdapter<BaseManager>(null), AdEventListener, AdErrorListener {
    private var adsLoader: AdsLoader? = null
    private var currentAd: Ad? = null
    private var lastPosition: AdPosition? = null
    /**
     * Holds the base class's ad count until a LOADED event replaces it with the pod's total;
     * resetValues restores the base value after each stop.
     */
    private var totalAds: Int? = null
    private val adsLoadedListener: AdsLoadedListener
    private val adErrorListener: AdErrorListener

    init {
        this.adsLoader = loader
        // Calls super because the getGivenAds override returns totalAds, which is still null at
        // this point.
        totalAds = super.getGivenAds()
        adsLoadedListener = object : AdsLoadedListener {
            override fun onAdsManagerLoaded(event: AdsManagerLoadedEvent) {
                YouboraLog.debug("adsLoader triggered")
                val adsManager = event.adsManager
                // An AdsManager takes precedence, and a StreamManager is used only when there is
                // none; if the event carries neither, the player is left as it was.
                if (adsManager!=null){
                    YouboraLog.debug("event is adsManager")
                    setPlayer(adsManager)
                }else{
                    val streamManager = event.streamManager
                    if (streamManager!=null){
                        YouboraLog.debug("event is streamManager")
                        setPlayer(streamManager)
                    }
                }
                YouboraLog.debug("adsLoader end")
            }
        }
        adErrorListener = object : AdErrorListener {

            override fun onAdError(adErrorEvent: AdErrorEvent) {
                YouboraLog.debug("adError triggered")
                val message = adErrorEvent.error.message
                val code = adErrorEvent.error.errorCode.errorNumber
                // With a player set, the error is reported as a playback error with its numeric
                // code as a string. Without one, the error came from the ad request, so only the
                // listed codes become manifest errors and all other codes are ignored.
                if (player != null) {
                    YouboraLog.debug("Loader not null when adError triggered")
                    fireError(code.toString(), message, null)
                } else {
                    when (adErrorEvent.error.errorCode) {
                        AdErrorCode.ADS_REQUEST_NETWORK_ERROR, AdErrorCode.VAST_LOAD_TIMEOUT -> fireManifest(ManifestError.NO_RESPONSE,message)
                        AdErrorCode.VAST_EMPTY_RESPONSE -> fireManifest(ManifestError.EMPTY_RESPONSE,message)
                        AdErrorCode.VAST_MALFORMED_RESPONSE, AdErrorCode.UNKNOWN_AD_RESPONSE -> fireManifest(ManifestError.WRONG_RESPONSE,message)
                        else -> {}
                    }
                }
                YouboraLog.debug("adError end")
            }
        }
        YouboraLog.debug("Adapter inited")
        // With no loader, the loaded listener is never attached, so the player must come from the
        // AdsManager constructor or a direct setPlayer call.
        loader?.let{
            it.addAdsLoadedListener(adsLoadedListener)
            YouboraLog.debug("AdsLoadedListener added successfully")
            it.addAdErrorListener(adErrorListener)
            YouboraLog.debug("AdErrorListener added successfully")
        }

    }

    /**
     * No loader is kept here, so unregisterListeners only detaches from the manager.
     */
    constructor(adsManager: AdsManager) : this(null) {
        YouboraLog.debug("Adapter inited with AdsManager")
        setPlayer(adsManager)
    }

    /**
     * Delegates to the shared listener object so that the same instance is added and later
     * removed.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) = adErrorListener.onAdError(adErrorEvent)

    override fun registerListeners() {
        super.registerListeners()
        YouboraLog.debug("Registering listeners")
        // Without a player nothing is attached, and no ad events or ad errors reach this adapter
        // until one is set and listeners are registered again.
        player?.let {
            YouboraLog.debug("Registering listeners loader not null")
            it.addAdErrorListener(adErrorListener)
            YouboraLog.debug("Registering listeners adError listener added")
            it.addAdEventListener(this)
            YouboraLog.debug("Registering listeners adEvent listener added")
        }?:kotlin.run {
            YouboraLog.debug("Registering listeners loader null")
        }
        YouboraLog.debug("Listeners registered")
    }

    override fun onAdEvent(adEvent: AdEvent?) {
        adEvent?.let {
            YouboraLog.debug(adEvent.toString())
            // Replaced on every event, possibly with null, so the metadata getters always describe
            // the ad of the most recent event.
            currentAd = it.ad
            when (it.type) {
                AdEventType.LOADED -> {
                    // The pod total is stored before fireStart so that the start event reports it.
                    currentAd?.let { ad ->
                        totalAds = ad.adPodInfo.totalAds
                    }
                    fireStart()
                }
                AdEventType.CONTENT_PAUSE_REQUESTED -> {
                    // Pauses the content adapter held by the plugin, not this ad adapter, because
                    // the ad is taking over playback.
                    plugin?.adapter?.firePause()
                }
                AdEventType.STARTED -> {
                    fireJoin()
                }
                AdEventType.AD_PROGRESS -> {
                    fireJoin()
                }
                AdEventType.PAUSED -> {
                    firePause()
                }
                AdEventType.RESUMED -> {
                    fireResume()
                }
                AdEventType.CLICKED -> {
                    fireClick(url)
                }
                AdEventType.CONTENT_RESUME_REQUESTED, AdEventType.COMPLETED -> {
                    // Once a post-roll has been recorded, later stops keep that position instead
                    // of recomputing it.
                    if (lastPosition != AdPosition.POST) {
                        lastPosition = getPosition()
                    }
                    // The playhead is reported as the full ad duration, so a 30.0 s ad sends
                    // "30.0" and a missing duration sends "0.0". The fireStop override then clears
                    // the current ad and the ad count.
                    fireStop(mapOf("adPlayhead" to (getDuration() ?:0.0).toString()))
                }
                AdEventType.SKIPPED -> {
                    fireSkip()
                }
                AdEventType.ALL_ADS_COMPLETED -> {
                    fireAdBreakStop()
                }
                AdEventType.FIRST_QUARTILE -> {
                    fireQuartile(1)
                }
                AdEventType.MIDPOINT -> {
                    fireQuartile(2)
                }
                AdEventType.THIRD_QUARTILE -> {
                    fireQuartile(3)
                }
                AdEventType.AD_BREAK_ENDED -> {
                    fireAdBreakStop()
                }
                AdEventType.AD_BUFFERING -> {
                    // Each buffering event closes any open buffer and immediately opens a new one.
                    fireBufferEnd()
                    fireBufferBegin()
                }
                AdEventType.LOG -> {
                    // LOG events carrying the error code of an empty VAST response are dropped. Any
                    // other error code is reported with the message from the same ad data.
                    adEvent.adData["errorCode"]?.let { error ->
                        if (error!=AdErrorCode.VAST_EMPTY_RESPONSE.errorNumber.toString()){
                            // The code from the ad data is passed through as a string without
                            // being mapped.
                            fireError(adEvent.adData["errorCode"], adEvent.adData["errorMessage"], null)
                        }
                    }
                }
                else -> null
            }
        }?:kotlin.run {
            YouboraLog.debug("adEvent null")
        }
    }

    // The click-through URL is read from the ad's private field
    private val url: String?
        get() {
            // Returns null when there is no current ad. getDeclaredField throws if the ad's class
            // has no field with this name.
            var url: String? = null
            currentAd?.let {
                val f = it.javaClass.getDeclaredField("clickThroughUrl")
                f.isAccessible = true
                url = f[it].toString()
            }
            return url
        }

    override fun unregisterListeners() {
        super.unregisterListeners()
        YouboraLog.debug("Unregistering listeners")
        player?.let { p ->
            p.removeAdErrorListener(adErrorListener)
            p.removeAdEventListener(this)
        }
        // Detaching from the loader stops further ads-loaded callbacks from calling setPlayer
        // again.
        adsLoader?.let{ l ->
            l.removeAdErrorListener(adErrorListener)
            l.removeAdsLoadedListener(adsLoadedListener)
        }
        YouboraLog.debug("Listeners unregistered")
    }

    /**
     * Counts the AdsManager's cue points, or a StreamManager's when it has any; otherwise the base
     * class value is returned.
     */
    override fun getGivenBreaks(): Int? {
        var breaks = super.getGivenBreaks()
        player?. let {
            if(it is AdsManager) {
                breaks = it.adCuePoints.size
            }else if (it is StreamManager && it.cuePoints != null){
                breaks = it.cuePoints.size
            }
        }
        return breaks
    }

    override fun getBreaksTime(): List<*>? {
        // The base value is kept when the player is absent, is neither manager type, or has null
        // stream cue points.
        var breaksTimes: List<*>? = super.getBreaksTime()
        player?.let {
            if (it is AdsManager) {
                breaksTimes = it.adCuePoints
            } else if (it is StreamManager && it.cuePoints != null){
                // Stream cue points are reduced to their start times once they are available.
                // AdsManager cue points are returned unchanged.
                val adBreaks = arrayListOf<Double>()
                it.cuePoints.forEach{ point -> adBreaks.add(point.startTime)
                }
                breaksTimes = adBreaks
            }
        }
        return breaksTimes
    }

    /**
     * Pod index 0 gives PRE, -1 gives POST, and any positive index gives MID. Other negative
     * values, or a missing pod, give UNKNOWN.
     */
    override fun getPosition(): AdPosition {
        var pos = AdPosition.UNKNOWN
        currentAd?.let {
            val adPodInfo = it.adPodInfo
            if (adPodInfo != null) {
                val podIndex = adPodInfo.podIndex
                if (podIndex == 0) {
                    pos = AdPosition.PRE
                } else if (podIndex == -1) {
                    pos =AdPosition.POST
                } else if (podIndex > 0) {
                    pos = AdPosition.MID
                }
            }
        }
        player?.let {
            // For a StreamManager, the position comes from daiPosition and replaces any pod-index
            // result.
            if (it is StreamManager){
                pos = daiPosition
            }
        }

        return pos
    }

    /**
     * Live content always yields MID. Otherwise a time offset of exactly 0.0 yields PRE, and other
     * offsets are compared against the content duration.
     */
    private val daiPosition: AdPosition get() {
        var pos = AdPosition.UNKNOWN
        plugin?.let {
            if (it.getIsLive()) {
                return AdPosition.MID
            }
        }
        currentAd?.let { ad ->
            val adPodInfo = ad.adPodInfo
            val contentTimeOffset = adPodInfo.timeOffset
            if (contentTimeOffset == 0.0) {
                pos = AdPosition.PRE
            } else {
                // A post-roll is assumed when the offset equals rounded content duration minus
                // rounded ad duration. For example, 600.4 s content and a 30.2 s ad give 600 - 30
                // = 570, so an offset of exactly 570.0 is POST. Any other offset is MID; without
                // both durations the position stays UNKNOWN.
                plugin?.adapter?.getDuration()?.let { adapterDuration ->
                    getDuration()?.let { adDuration ->
                        if (contentTimeOffset == (Math.round(adapterDuration) - Math.round(adDuration)).toDouble()) {
                            pos = AdPosition.POST
                        } else {
                            pos = AdPosition.MID
                        }
                    }
                }
            }
        }
        return pos
    }
    override fun getGivenAds(): Int? {
        // Returns the pod total captured on LOADED, or the base class value after a reset.
        return totalAds
    }
    override fun getAdProvider(): String {
        return "DFP"
    }
    override fun getPlayerName(): String {
        return "IMA"
    }
    override fun getTitle(): String? {
        return currentAd?.title
    }
    override fun getDuration(): Double? {
        return currentAd?.duration
    }
    override fun getAdCreativeId(): String? {
        return currentAd?.creativeId
    }
    override fun getIsAdSkippable(): Boolean? {
        return currentAd?.isSkippable
    }

    /**
     * Reads the live progress from the player's adProgress, giving null when there is no player or
     * no progress yet.
     */
    override fun getPlayhead(): Double? {
        player?.let{
            it.adProgress?.let{ prog -> return prog.currentTime.toDouble() }
        }?: kotlin.run {
            return null
        }
        return null
    }

    override fun getVersion(): String {
        // Appends the player name, giving "6.7.5-IMA".
        return "6.7.5-" + getPlayerName()
    }

    override fun fireStop(params: Map<String, String>) {
        // The reset runs after super, so the stop event is still sent with the current ad's
        // metadata.
        super.fireStop(params)
        YouboraLog.debug("adAdapter's fireStop triggered")
        resetValues()
    }

    override fun fireAdBreakStop(params: Map<String, String>) {
        super.fireAdBreakStop(params)
        YouboraLog.debug("adAdapter's fireAdBreakStop triggered")
    }

    override fun dispose() {
        super.dispose()
        YouboraLog.debug("adAdapter disposed")
    }

    private fun resetValues() {
        // Calls super for the same reason as the constructor: the override would return the value
        // being reset.
        totalAds = super.getGivenAds()
        currentAd = null
    }
}
