/*
 * Checks ImaAdapter against the lib6 AdAdapter API: it follows the managers its loader announces,
 * reports their ad events, maps errors, describes the current ad and detaches on dispose. The
 * content comes from the plugin's player adapter, a 600.4 s video whose live flag the tests switch
 * through live. The recorder function turns a listener interface into a proxy that writes each
 * call into a list, both for ad events and for the content's own events.
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdError.AdErrorCode
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.BaseManager
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.AdAdapter.AdPosition
import com.npaw.youbora.lib6.adapter.BaseAdapter
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

/** A listener that records each analytics event as "name params". */
fun recorder(events: MutableList<String>, type: Class<*> = AdAdapter.AdAdapterEventListener::class.java) =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        events.add("${method.name} ${args.last()}"); null
    } as BaseAdapter.AdapterEventListener

class ImaAdapterTest {
    private val loader = AdsLoader()
    private val adapter = ImaAdapter(loader)
    private val events = mutableListOf<String>()
    /**
     * Read on each getIsLive call, so switching it changes the content's live state without a new
     * content adapter.
     */
    private var live = false
    private val content = object : PlayerAdapter<Any>(null) {
        override fun getDuration() = 600.4
        override fun getIsLive() = live
    }

    /**
     * The plugin gets the content adapter before it is given to the ad adapter; the position tests
     * depend on the content's 600.4 s and its live flag.
     */
    init {
        adapter.plugin = Plugin().apply { setAdapter(content) }
        adapter.addEventListener(recorder(events))
    }

    /**
     * A pod of 2 skippable ads, each 30.2 s long, with a click URL; the tests expect that 2 as
     * givenAds.
     */
    private fun ad(podIndex: Int = 0, timeOffset: Double = 0.0) =
        Ad("Ad", 30.2, "creative", true, AdPodInfo(2, podIndex, timeOffset), "https://click")

    private fun BaseManager.play(type: AdEvent.AdEventType, ad: Ad? = ad(), data: Map<String, String> = emptyMap()) =
        dispatch(AdEvent(type, ad, data))

    private fun error(code: AdErrorCode) = AdErrorEvent(AdError(code, "failed"))

    @Test
    fun `follows the loader to its manager and reports the manager's ad events`() {
        val contentEvents = mutableListOf<String>()
        // Records the content's own events, to see what the ad break does to it.
        content.addEventListener(recorder(contentEvents, BaseAdapter.AdapterEventListener::class.java))
        // The content is started and joined first, so it is playing when the ads begin.
        content.fireStart()
        content.fireJoin()
        val manager = AdsManager(listOf(0f))
        // The loaded event carries both an ads manager and a stream; the events here come from the
        // manager.
        loader.loaded(AdsManagerLoadedEvent(manager, StreamManager(emptyList())))
        // Two AD_BUFFERING events in a row are expected as buffer begin, end and begin. The second
        // ad, with no STARTED, still gets a start and a join before its skipped stop. The third ad
        // gets no COMPLETED, and its stop with adPlayhead=30.2 comes before the break stop.
        listOf(LOADED, CONTENT_PAUSE_REQUESTED, STARTED, AD_BUFFERING, AD_BUFFERING, PAUSED, RESUMED, FIRST_QUARTILE,
            MIDPOINT, THIRD_QUARTILE, CLICKED, COMPLETED, LOADED, AD_PROGRESS, SKIPPED, LOADED, STARTED,
            CONTENT_RESUME_REQUESTED, AD_BREAK_ENDED, LOADED, ALL_ADS_COMPLETED).forEach { manager.play(it) }
        // A LOG event with a code but no message records nothing; with both, it becomes onError.
        manager.play(LOG, null, mapOf("errorCode" to "1009"))
        manager.play(LOG, null, mapOf("errorCode" to "400", "errorMessage" to "Playback failed"))

        // The break leaves the content paused.
        assertEquals("onPause {}", contentEvents.last())
        assertEquals(listOf(
            "onAdBreakStart {}", "onStart {givenAds=2}", "onJoin {}", "onBufferBegin {}", "onBufferEnd {}",
            "onBufferBegin {}", "onPause {}", "onResume {}", "onQuartile {quartile=1}", "onQuartile {quartile=2}",
            "onQuartile {quartile=3}", "onClick {adUrl=https://click}", "onStop {adPlayhead=30.2}",
            "onStart {givenAds=2}", "onJoin {}", "onStop {skipped=true}", "onStart {givenAds=2}", "onJoin {}",
            "onStop {adPlayhead=30.2}", "onAdBreakStop {}", "onAdBreakStart {}", "onStart {givenAds=2}",
            "onAdBreakStop {}", "onError {errorCode=400, errorMsg=Playback failed, errorMetadata=null}"), events)
    }

    @Test
    fun `loader errors before a manager become manifest errors by code, afterwards ad errors`() {
        // Before a manager is loaded, loader errors map by code to manifest errors. The network
        // error and the load timeout become NO_RESPONSE, the empty response becomes
        // EMPTY_RESPONSE, and the malformed and unknown responses become WRONG_RESPONSE.
        // VIDEO_PLAY_ERROR, outside that mapping, records nothing.
        listOf(AdErrorCode.ADS_REQUEST_NETWORK_ERROR, AdErrorCode.VAST_LOAD_TIMEOUT, AdErrorCode.VAST_EMPTY_RESPONSE,
            AdErrorCode.VAST_MALFORMED_RESPONSE, AdErrorCode.UNKNOWN_AD_RESPONSE, AdErrorCode.VIDEO_PLAY_ERROR)
            .forEach { loader.failed(error(it)) }
        val manager = AdsManager(emptyList())
        loader.loaded(AdsManagerLoadedEvent(manager, null))
        // Once the manager is loaded, its error becomes onError, even for a code that mapped to a
        // manifest error before.
        manager.failed(error(AdErrorCode.VAST_EMPTY_RESPONSE))

        assertEquals(listOf("NO_RESPONSE", "NO_RESPONSE", "EMPTY_RESPONSE", "WRONG_RESPONSE", "WRONG_RESPONSE")
            .map { "onManifest {errorType=$it, errorMsg=failed}" }
                + "onError {errorCode=1009, errorMsg=failed, errorMetadata=null}", events)
    }

    @Test
    fun `describes the current ad from its manager until the ad stops`() {
        val manager = AdsManager(listOf(0f, 300f, -1f))
        loader.loaded(AdsManagerLoadedEvent(manager, null))
        // Pod index 1 makes a mid-roll. givenAds 2 comes from the pod, givenBreaks 3 and
        // breaksTime from the manager's cue points, and the playhead from the reported progress.
        manager.play(LOADED, ad(podIndex = 1))
        manager.progress(12.5)
        assertEquals(listOf("Ad", 30.2, "creative", true, AdPosition.MID, 2, 3, listOf(0f, 300f, -1f), 12.5),
            with(adapter) { listOf(title, duration, adCreativeId, isAdSkippable, position, givenAds, givenBreaks, breaksTime, playhead) })

        // COMPLETED clears the current ad: its fields read null and the position reads UNKNOWN.
        manager.play(COMPLETED, ad(podIndex = 1))
        assertEquals(listOf(null, null, null, null, AdPosition.UNKNOWN, null),
            with(adapter) { listOf(title, duration, adCreativeId, isAdSkippable, position, givenAds) })
    }

    @Test
    fun `the position follows the pod index`() {
        val manager = AdsManager(emptyList())
        loader.loaded(AdsManagerLoadedEvent(manager, null))
        // Each AD_PROGRESS sets the current ad with no start: pod index 0 is PRE, 2 is MID, -1 is
        // POST and -2 is UNKNOWN.
        assertEquals(listOf(AdPosition.PRE, AdPosition.MID, AdPosition.POST, AdPosition.UNKNOWN), listOf(0, 2, -1, -2).map {
            manager.play(AD_PROGRESS, ad(podIndex = it))
            adapter.position
        })
    }

    @Test
    fun `a stream manager is followed without an ads manager and positions its ads by the DAI rule`() {
        val stream = StreamManager(listOf(CuePoint(0.0), CuePoint(570.0)))
        loader.loaded(AdsManagerLoadedEvent(null, stream))
        // Breaks and their times come from the stream's cue points as soon as it is loaded, before
        // any ad event.
        assertEquals(2 to listOf(0.0, 570.0), adapter.givenBreaks to adapter.breaksTime)

        // 600.4 s of content and a 30.2 s ad make 600 - 30 = 570 the post-roll's offset.
        val positions = listOf(0.0, 300.0, 570.0).map {
            // STARTED alone sets the current ad, and its time offset picks the position.
            stream.play(STARTED, ad(podIndex = 1, timeOffset = it))
            adapter.position
        }
        // No event follows this change, yet the expected position turns MID, so the position is
        // worked out from the live flag when it is read.
        live = true
        assertEquals(listOf(AdPosition.PRE, AdPosition.MID, AdPosition.POST, AdPosition.MID), positions + adapter.position)
        // Before its cue points are available, a stream has no breaks to give.
        adapter.player = StreamManager(null)
        assertEquals(null to null, adapter.givenBreaks to adapter.breaksTime)
    }

    @Test
    fun `dispose removes the listeners from the manager and the loader`() {
        val manager = AdsManager(emptyList())
        loader.loaded(AdsManagerLoadedEvent(manager, null))
        // After dispose, announcing the same manager again does not reattach the adapter, and
        // nothing is recorded from the manager's events or from either error source.
        adapter.dispose()
        loader.loaded(AdsManagerLoadedEvent(manager, null))
        manager.play(LOADED)
        manager.failed(error(AdErrorCode.VIDEO_PLAY_ERROR))
        loader.failed(error(AdErrorCode.VAST_EMPTY_RESPONSE))
        assertEquals(emptyList<String>(), events)
    }
}
