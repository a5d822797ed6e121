// Stand-in for the newer analytics library (the maker's own, not served here): only what ima-analytics calls.
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.FlagsState
import com.npaw.analytics.video.VideoAdapter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns what an ads player does into analytics events: each fire call keeps the flags and reaches the listeners,
 * with its params, only when the flags allow it.
 */
open class AdAdapter<T>(var player: T?) {
    enum class AdPosition { PRE, MID, POST, UNKNOWN }

    enum class InsertionType(val value: String) { SERVER_SIDE("ssai"), CLIENT_SIDE("csai") }

    enum class ManifestError { NO_RESPONSE, EMPTY_RESPONSE, WRONG_RESPONSE }

    fun interface EventListener {
        fun onEvent(event: String, params: Map<String, String?>)
    }

    class AdFlags {
        val shouldDelayAdBreakStart = AtomicBoolean(false)
    }

    /** Counts from the moment an ad begins to show. */
    class Chrono {
        private var startTime: Long? = null
        private var stopTime: Long? = null

        fun start() {
            startTime = System.currentTimeMillis()
            stopTime = null
        }

        /** Milliseconds since the start, -1 before it; with stop, the count ends there. */
        fun getDeltaTime(stop: Boolean): Long {
            val start = startTime ?: return -1
            val now = stopTime ?: System.currentTimeMillis()
            if (stop) stopTime = now
            return now - start
        }
    }

    class AdChronos {
        val adViewability = Chrono()
    }

    val adapterId: String = Integer.toHexString(System.identityHashCode(this))
    val flagsState = FlagsState()
    val adFlags = AdFlags()
    val adChronos = AdChronos()
    var videoAdapter: VideoAdapter? = null
    private val eventListeners = mutableListOf<EventListener>()
    private var adBreakStartDelayed = false

    open val givenAds: Int? = null
    open val adProvider: String? = null
    open val playerName: String? = null
    open val adapterVersion: String? = null
    open val title: String? = null
    open val duration: Double? = null
    open val adCreativeId: String? = null
    open val playhead: Double? = null
    open val position: AdPosition = AdPosition.UNKNOWN
    open val adInsertionType: String? = null

    open fun getIsAdSkippable(): Boolean? = null
    open fun getGivenBreaks(): Int? = null
    open fun getBreaksTime(): List<*>? = null
    open fun registerListeners() {}
    open fun unregisterListeners() {}

    fun addEventListener(listener: EventListener) {
        eventListeners.add(listener)
    }

    /** Marks the content's break too; while the break start is delayed, its event waits for the ad's start. */
    fun fireAdBreakStart() {
        if (flagsState.isInitialized) return
        flagsState.isInitialized = true
        videoAdapter?.flagsState?.isAdBreakStarted = true
        if (adFlags.shouldDelayAdBreakStart.get()) adBreakStartDelayed = true else emit("adBreakStart")
    }

    /** An ad's start opens its break when none is open. */
    fun fireStart() {
        if (flagsState.isStarted) return
        fireAdBreakStart()
        if (adBreakStartDelayed) {
            adBreakStartDelayed = false
            emit("adBreakStart")
        }
        flagsState.isStarted = true
        emit("adStart", mapOf("givenAds" to givenAds?.toString()))
    }

    fun fireJoin() {
        if (!flagsState.isStarted || flagsState.isJoined) return
        flagsState.isJoined = true
        adChronos.adViewability.start()
        emit("adJoin")
    }

    fun firePause() {
        if (!flagsState.isJoined || flagsState.isPaused) return
        flagsState.isPaused = true
        emit("adPause")
    }

    fun fireResume() {
        if (!flagsState.isPaused) return
        flagsState.isPaused = false
        emit("adResume")
    }

    fun fireClick(url: String?) = emit("adClick", mapOf("adUrl" to url))

    fun fireSkip() = fireStop(mapOf("skipped" to "true"))

    open fun fireQuartile(quartile: Int?) {
        if (flagsState.isJoined && quartile != null) emit("adQuartile", mapOf("quartile" to quartile.toString()))
    }

    open fun fireStop(params: Map<String, String>? = null) {
        if (!flagsState.isStarted) return
        flagsState.isStarted = false
        flagsState.isJoined = false
        flagsState.isPaused = false
        adChronos.adViewability.getDeltaTime(true)
        emit("adStop", params.orEmpty())
    }

    fun fireError(code: String?, message: String?, metadata: String? = null) =
        emit("adError", mapOf("errorCode" to code, "errorMsg" to message, "errorMetadata" to metadata))

    fun fireManifest(error: ManifestError, message: String?) =
        emit("adManifest", mapOf("errorType" to error.name, "errorMsg" to message))

    /** Clears the content's break too; a break whose start was never sent ends unheard. */
    open fun fireAdBreakStop(params: Map<String, String>? = null) {
        if (!flagsState.isInitialized) return
        flagsState.isInitialized = false
        videoAdapter?.flagsState?.isAdBreakStarted = false
        if (adBreakStartDelayed) adBreakStartDelayed = false else emit("adBreakStop", params.orEmpty())
    }

    private fun emit(event: String, params: Map<String, String?> = emptyMap()) =
        eventListeners.toList().forEach { it.onEvent(event, params) }
}
