/*
 * Drives an ImaAdapter through an ads loader and the managers it announces, then checks the
 * analytics events it records and the ad details it reports. Every adapter a test makes listens on
 * the shared loader and writes each event as "name params" into events, so the expected lists
 * compare whole event sequences. Managers reach an adapter only through loader.loaded. After that,
 * ad events go in through dispatch, and errors go in through failed on the loader or on the
 * manager. The content is a 600.4 s video adapter, and the stream position rule depends on that
 * duration.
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
import com.npaw.analytics.video.PlayerAdapter
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.ads.AdAdapter.AdPosition
import com.npaw.analytics.video.ads.AdAdapter.InsertionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ImaAdapterTest {
    private val loader = AdsLoader()
    private val content = PlayerAdapter().apply { duration = 600.4 }
    private val events = mutableListOf<String>()
    /**
     * Declared after content and events because Kotlin runs property initializers in order, and
     * adapter() reads content while it builds the adapter.
     */
    private val adapter = adapter()

    /**
     * Every adapter made here shares the one loader and the one events list, so a second adapter's
     * events land in the same record.
     */
    private fun adapter(insertionType: InsertionType? = null) = ImaAdapter(insertionType, loader).apply {
        videoAdapter = VideoAdapter(content)
        addEventListener { event, params -> events.add("$event $params") }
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

    /**
     * Cue points at 0, 300 and -1 give three breaks, and announcing the manager through the loader
     * is how the adapter comes to follow it.
     */
    private fun loadManager() = AdsManager(listOf(0f, 300f, -1f)).also { loader.loaded(AdsManagerLoadedEvent(it, null)) }

    @Test
    fun `follows the loader to its manager and reports the manager's ad events`() {
        // The content starts out paused; the test still expects playingAd to be set during the ads
        // and cleared after the break.
        content.flagsState.isPaused = true
        val manager = loadManager()
        // The first ad's COMPLETED reports adPlayhead=30.2, the ad's duration. The second ad gets
        // LOADED, AD_PROGRESS and SKIPPED with no STARTED, yet the expected list still has adStart
        // and adJoin before its skipped stop.
        listOf(LOADED, CONTENT_PAUSE_REQUESTED, STARTED, RESUMED, AD_PROGRESS, PAUSED, RESUMED, FIRST_QUARTILE,
            MIDPOINT, THIRD_QUARTILE, CLICKED, COMPLETED, LOADED, AD_PROGRESS, SKIPPED).forEach { manager.play(it) }
        // Between ads of one break, the content is marked as playing an ad.
        assertTrue(content.playingAd)
        // The second break records only adBreakStart, adStart and adBreakStop in the expected
        // list.
        listOf(CONTENT_RESUME_REQUESTED, AD_BREAK_STARTED, LOADED, ALL_ADS_COMPLETED).forEach { manager.play(it) }
        // A LOG event with an errorCode but no errorMessage records nothing; the next one, with
        // both, becomes adError with errorMetadata=null.
        manager.play(LOG, null, mapOf("errorCode" to "1009"))
        manager.play(LOG, null, mapOf("errorCode" to "400", "errorMessage" to "Playback failed"))

        // After ALL_ADS_COMPLETED the content is no longer playing an ad, and givenAds is cleared.
        assertEquals(listOf(false, null), listOf(content.playingAd, adapter.givenAds))
        assertEquals(listOf("adBreakStart {}", "adStart {givenAds=2}", "adJoin {}", "adPause {}", "adResume {}",
            "adPause {}", "adResume {}", "adQuartile {quartile=1}", "adQuartile {quartile=2}", "adQuartile {quartile=3}",
            "adClick {adUrl=https://click}", "adStop {adPlayhead=30.2}", "adStart {givenAds=2}", "adJoin {}",
            "adStop {skipped=true}", "adBreakStop {}", "adBreakStart {}", "adStart {givenAds=2}", "adBreakStop {}",
            "adError {errorCode=400, errorMsg=Playback failed, errorMetadata=null}"), events)
    }

    @Test
    fun `quartiles go only in order, after a start and join when none was seen`() {
        // Each quartile goes to a freshly announced manager. MIDPOINT comes first: it opens the
        // break, the start and the join, but it is not reported as quartile 2. FIRST_QUARTILE then
        // gives 1, THIRD_QUARTILE is dropped as out of order, MIDPOINT gives 2, and the repeated
        // FIRST_QUARTILE is dropped. With no LOADED before it, the start has givenAds=null.
        listOf(MIDPOINT, FIRST_QUARTILE, THIRD_QUARTILE, MIDPOINT, FIRST_QUARTILE).forEach { loadManager().play(it) }
        assertEquals(listOf("adBreakStart {}", "adStart {givenAds=null}", "adJoin {}", "adQuartile {quartile=1}",
            "adQuartile {quartile=2}"), events)
    }

    @Test
    fun `errors before the ad starts become manifest errors by code, afterwards ad errors`() {
        // Before any ad starts, loader errors map by code. The network error and the load timeout
        // become NO_RESPONSE, the empty response becomes EMPTY_RESPONSE, and the malformed and
        // unknown responses become WRONG_RESPONSE.
        listOf(AdErrorCode.ADS_REQUEST_NETWORK_ERROR, AdErrorCode.VAST_LOAD_TIMEOUT, AdErrorCode.VAST_EMPTY_RESPONSE,
            AdErrorCode.VAST_MALFORMED_RESPONSE, AdErrorCode.UNKNOWN_AD_RESPONSE).forEach { loader.failed(error(it)) }
        val manager = loadManager()
        // A code outside that mapping gives an adError, even before the start.
        manager.failed(error(AdErrorCode.VIDEO_PLAY_ERROR))
        // This starts the break and the ad. From here on, errors from the manager and from the
        // loader are expected as adError, even for codes that mapped to manifest errors before.
        manager.play(CONTENT_PAUSE_REQUESTED)
        manager.failed(error(AdErrorCode.VAST_EMPTY_RESPONSE))
        loader.failed(error(AdErrorCode.VAST_LOAD_TIMEOUT))

        fun adError(code: Int) = "adError {errorCode=$code, errorMsg=failed, errorMetadata=null}"
        assertEquals(listOf("NO_RESPONSE", "NO_RESPONSE", "EMPTY_RESPONSE", "WRONG_RESPONSE", "WRONG_RESPONSE")
            .map { "adManifest {errorType=$it, errorMsg=failed}" }
                + listOf(adError(400), "adBreakStart {}", "adStart {givenAds=null}", adError(1009), adError(301)), events)
    }

    @Test
    fun `describes the current ad from its manager`() {
        // Pod index 1 makes a mid-roll, and an ads manager given no type reports csai. givenAds
        // comes from the pod, the break count 3 from the three cue points, and the playhead from
        // the reported progress.
        val manager = loadManager()
        manager.play(LOADED, ad(podIndex = 1))
        manager.progress(12.5)
        assertEquals(listOf("Ad", 30.2, "creative", true, AdPosition.MID, "csai", 2, 3, listOf(0f, 300f, -1f), 12.5),
            with(adapter) { listOf(title, duration, adCreativeId, getIsAdSkippable(), position, adInsertionType, givenAds,
                getGivenBreaks(), getBreaksTime(), playhead) })
        // Each AD_PROGRESS replaces the current ad, so the position follows its pod index: 0 is
        // PRE, -1 is POST, and -2, neither, is UNKNOWN.
        assertEquals(listOf(AdPosition.PRE, AdPosition.POST, AdPosition.UNKNOWN), listOf(0, -1, -2).map {
            manager.play(AD_PROGRESS, ad(podIndex = it))
            adapter.position
        })
    }

    @Test
    fun `without progress the playhead is the ad's view time, never below 0`() {
        val manager = loadManager()
        // With no ad started, the playhead is 0.
        assertEquals(0.0, adapter.playhead, 0.0)
        manager.play(CONTENT_PAUSE_REQUESTED)
        manager.play(STARTED)
        // With no progress reported, the playhead grows with the time since STARTED, so 20 ms of
        // sleep must read as at least 0.02 s and stay under 1.0.
        Thread.sleep(20)
        assertTrue(adapter.playhead in 0.02..1.0)
    }

    @Test
    fun `a stream from the loader starts on LOADED, is server-side unless told otherwise and positions its ads by the DAI rule`() {
        // A stream with cue points at 0 and 570 s, announced with no ads manager.
        val stream = StreamManager(listOf(CuePoint(0.0), CuePoint(570.0)))
        loader.loaded(AdsManagerLoadedEvent(null, stream))
        // A second adapter on the same loader, told it is client-side and handed the stream
        // directly as its player.
        val given = adapter(InsertionType.CLIENT_SIDE).apply { player = stream }
        // 600.4 s of content and a 30.2 s ad make 600 - 30 = 570 the post-roll's offset.
        val positions = listOf(0.0, 300.0, 570.0).map {
            stream.play(LOADED, ad(podIndex = 1, timeOffset = it))
            adapter.position
        }
        // Once the content is live, the expected position is MID, even at the 570 s offset.
        content.isLive = true
        stream.play(AD_BREAK_ENDED)

        // Offsets 0, 300 and 570 give PRE, MID and POST; the live content then gives MID.
        assertEquals(listOf(AdPosition.PRE, AdPosition.MID, AdPosition.POST, AdPosition.MID), positions + adapter.position)
        // The stream makes the untyped adapter ssai, while the adapter given a type keeps csai;
        // the breaks and their times come from the cue points, as doubles.
        assertEquals(listOf("ssai", "csai", 2, listOf(0.0, 570.0)),
            listOf(adapter.adInsertionType, given.adInsertionType, adapter.getGivenBreaks(), adapter.getBreaksTime()))
        // Before its cue points are available, a stream has no breaks to give.
        given.player = StreamManager(null)
        assertEquals(null to null, given.getGivenBreaks() to given.getBreaksTime())
        // Across both adapters, three LOADED events and the break end record one break start, one
        // ad start and one break stop.
        assertEquals(listOf("adBreakStart {}", "adStart {givenAds=2}", "adBreakStop {}"), events)
    }
}
