// ima-lib6-player as an app runs it: an ImaAdapter on the ads loader, given to the analytics plugin; the stand-ins play
// one ad break.
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.plugin.Plugin
import java.lang.reflect.Proxy

/**
 * Plays one pre-roll break through an ImaAdapter that follows its loader, printing every analytics
 * call and, halfway through, the adapter's view of the ad.
 */
fun main() {
    val loader = AdsLoader()
    val adapter = ImaAdapter(loader)
    // The plugin holds a content adapter with no player, and the ad adapter is joined to it before
    // any event.
    adapter.plugin = Plugin().apply { setAdapter(PlayerAdapter<Any>(null)) }
    // A proxy for the listener interface prints each call's method name and its last argument, the
    // event's parameters.
    adapter.addEventListener(Proxy.newProxyInstance(
        AdAdapter::class.java.classLoader, arrayOf(AdAdapter.AdAdapterEventListener::class.java)
    ) { _, method, args -> println("  analytics: ${method.name} ${args.last()}"); null } as AdAdapter.AdAdapterEventListener)

    // Cue points at 0 and 600 s give two breaks, printed as givenBreaks and breaksTime.
    val manager = AdsManager(listOf(0f, 600f))
    // Announcing the manager through the loader is how the adapter comes to follow it and receive
    // its events.
    loader.loaded(AdsManagerLoadedEvent(manager, null))
    val ad = Ad("Pre-roll", 15.0, "creative-1", true, AdPodInfo(1, 0, 0.0), "https://ads.example/pre")
    val play = { type: AdEvent.AdEventType -> manager.dispatch(AdEvent(type, ad, emptyMap())) }
    println("ad break:")
    listOf(LOADED, CONTENT_PAUSE_REQUESTED, STARTED, FIRST_QUARTILE, MIDPOINT).forEach(play)
    // The reported progress, 7.5 s, is printed as the playhead.
    manager.progress(7.5)
    println("adapter: title ${adapter.title}, position ${adapter.position}, breaks ${adapter.givenBreaks} at " +
        "${adapter.breaksTime}, playhead ${adapter.playhead}")
    // COMPLETED stops the ad, and CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED close the break.
    listOf(THIRD_QUARTILE, CLICKED, COMPLETED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED).forEach(play)
}
