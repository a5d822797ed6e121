// ima-builder as an app runs it: the builder joins two ad sources into one adapter; the stand-ins play the ads.
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ext.ima.ImaServerSideAdInsertionMediaSource
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.plugin.Plugin
import java.lang.reflect.Proxy

/**
 * Builds one adapter over a client-side and a server-side ad source, then plays one ad from each
 * and prints what the adapter reports.
 */
fun main() {
    val clientSide = ImaAdsLoader.Builder()
    val serverSide = ImaServerSideAdInsertionMediaSource.AdsLoader.Builder()
    // With two sources the builder returns a handler that acts as one adapter; the printed class
    // name shows which type came back.
    val adapter = ImaAdapterBuilder().addArg(clientSide).addArg(serverSide).build()
    println("built: ${adapter.javaClass.simpleName}, version ${adapter.version}")

    // A plugin holding a content adapter with no player is set before the listener is added and
    // before any ad event.
    adapter.plugin = Plugin().apply { setAdapter(PlayerAdapter<Any>(null)) }
    // A proxy for the listener interface prints each call's method name and its last argument, the
    // event's parameters, and returns null.
    adapter.addEventListener(Proxy.newProxyInstance(
        AdAdapter::class.java.classLoader, arrayOf(AdAdapter.AdAdapterEventListener::class.java)
    ) { _, method, args -> println("  analytics: ${method.name} ${args.last()}"); null } as AdAdapter.AdAdapterEventListener)

    val breaks = listOf(
        clientSide to Ad("Pre-roll", 15.0, "creative-1", true, AdPodInfo(1, 0, 0.0), "https://ads.example/pre"),
        serverSide to Ad("Mid-roll", 20.0, "creative-2", false, AdPodInfo(1, 1, 300.0), "https://ads.example/mid"))
    for ((source, ad) in breaks) {
        println("ad break from the ${if (source === clientSide) "client" else "server"}-side source:")
        // Events are sent to the listener the builder installed on that source, which is how a
        // source reaches the adapter.
        val play = { type: AdEventType -> source.adEventListener.onAdEvent(AdEvent(type, ad, emptyMap())) }
        listOf(AdEventType.LOADED, AdEventType.STARTED, AdEventType.FIRST_QUARTILE, AdEventType.CLICKED).forEach(play)
        // Title and insertion type follow the source that sent the last event: the pre-roll and
        // csai for the first break, then the mid-roll and ssai for the second.
        println("handler: title ${adapter.title}, position ${adapter.position}, insertion type ${adapter.adInsertionType}")
        listOf(AdEventType.COMPLETED, AdEventType.AD_BREAK_ENDED).forEach(play)
    }
}
