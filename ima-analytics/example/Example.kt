// ima-analytics as an app runs it: an ImaAdapter on the ads loader, joined with the content's video adapter; the
// stand-ins play one ad break.
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.npaw.analytics.video.PlayerAdapter
import com.npaw.analytics.video.VideoAdapter

/**
 * Plays one pre-roll break end to end, printing each analytics event the adapter reports and,
 * halfway through, the adapter's view of the ad.
 */
fun main() {
    val loader = AdsLoader()
    // The adapter gets only the loader here; it comes to follow the ads manager through the
    // loader's loaded event below.
    val adapter = ImaAdapter(loader = loader)
    // The content's video adapter, with its 600 s duration, is joined to the ad adapter before any
    // ad event arrives.
    adapter.videoAdapter = VideoAdapter(PlayerAdapter().apply { duration = 600.0 })
    adapter.addEventListener { event, params -> println("  analytics: $event $params") }

    // A single cue point at 0 means one break, before the content.
    val manager = AdsManager(listOf(0f))
    loader.loaded(AdsManagerLoadedEvent(manager, null))
    // Pod index 0 in a pod of one ad places this ad as a pre-roll.
    val ad = Ad("Pre-roll", 15.0, "creative-1", true, AdPodInfo(1, 0, 0.0), "https://ads.example/pre")
    val play = { type: AdEvent.AdEventType -> manager.dispatch(AdEvent(type, ad, emptyMap())) }
    println("ad break:")
    listOf(LOADED, CONTENT_PAUSE_REQUESTED, STARTED, FIRST_QUARTILE, MIDPOINT).forEach(play)
    // The reported progress of 7.5 s becomes the adapter's playhead in the line printed next.
    manager.progress(7.5)
    println("adapter: title ${adapter.title}, position ${adapter.position}, insertion type ${adapter.adInsertionType}, " +
        "playhead ${adapter.playhead}")
    // These events close the ad and then the break, so the adapter goes on to report a quartile, a
    // click, the stop and the break stop.
    listOf(THIRD_QUARTILE, CLICKED, COMPLETED, CONTENT_RESUME_REQUESTED).forEach(play)
}
