/*
 * Checks that ImaAdapterBuilder turns its arguments into ImaAdapters and that build joins several
 * of them into one handler. An ImaAdapter argument is taken as it is, and an ads manager becomes a
 * new adapter's player. For each of the two loader builders, a new adapter is installed as its
 * event and error listener. Through the handler, ad details come from the source that sent the
 * last event. A proxy listener records each analytics call as "method params".
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ext.ima.ImaServerSideAdInsertionMediaSource
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.AdAdapter.AdPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import java.lang.reflect.Proxy

class ImaAdapterBuilderTest {
    private val events = mutableListOf<String>()
    /**
     * A proxy for the listener interface: every call records its method name and its last
     * argument, the event's parameters, and returns null.
     */
    private val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdAdapter.AdAdapterEventListener::class.java)) {
        _, method, args -> events.add("${method.name} ${args.last()}"); null
    } as AdAdapter.AdAdapterEventListener
    private val clientSide = ImaAdsLoader.Builder()
    private val serverSide = ImaServerSideAdInsertionMediaSource.AdsLoader.Builder()

    /**
     * A 10 s unskippable ad in a pod of 1 with no click URL; the pod index sets its position.
     */
    private fun ad(title: String, podIndex: Int) = Ad(title, 10.0, "creative", false, AdPodInfo(1, podIndex, 0.0), null)

    @Test
    fun `builds one adapter from an adapter, a manager and both loader builders, skipping repeats and other types`() {
        val given = ImaAdapter()
        val manager = AdsManager(emptyList())
        // A repeated source, a repeated adapter and a string are skipped, leaving four adapters in
        // argument order.
        val builder = ImaAdapterBuilder().addArg(given).addArg(manager).addArg(clientSide).addArg(serverSide)
            .addArg(clientSide).addArg(given).addArg("an ad tag")
        val adapters = builder.adsImaAdapterList

        assertEquals(4, adapters.size)
        assertSame(given, adapters[0])
        // The adapter made for a manager has that manager as its player.
        assertSame(manager, adapters[1].player)
        assertEquals(listOf(adapters[2], adapters[2], adapters[3], adapters[3]),
            listOf(clientSide.adEventListener, clientSide.adErrorListener, serverSide.adEventListener, serverSide.adErrorListener))
        // Only the loader builders give an insertion type: csai for the client-side one, ssai for
        // the server-side one.
        assertEquals(listOf(null, null, "csai", "ssai"), adapters.map { it.adInsertionType })
        adapters[2].addEventListener(recorder)
        // An error that reaches the client-side builder's listener is reported by its adapter as a
        // manifest error.
        clientSide.adErrorListener.onAdError(AdErrorEvent(AdError(AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "empty")))
        assertEquals(listOf("onManifest {errorType=EMPTY_RESPONSE, errorMsg=empty}"), events)

        // Several adapters build into a handler over the same list. After that, a build with no
        // new arguments gives a fresh ImaAdapter, and a build from a single adapter returns that
        // adapter itself.
        assertEquals(adapters, (builder.build() as ImaAdapterHandler).adAdapterList)
        val none = builder.build() as ImaAdapter
        assertNotSame(given, none)
        assertSame(given, builder.addArg(given).build())
    }

    @Test
    fun `several sources act as one adapter, current being the one that sent the last event`() {
        val handler = ImaAdapterBuilder().addArg(clientSide).addArg(serverSide).build()
        handler.addEventListener(recorder)
        // Before any event the handler has no title and no type, its position is UNKNOWN, and a
        // quartile fired now records nothing.
        assertEquals(listOf(null, null, AdPosition.UNKNOWN), listOf(handler.title, handler.adInsertionType, handler.position))
        handler.fireQuartile(1)

        // Pod index 0 from the client-side source makes the handler report a pre-roll, csai.
        listOf(LOADED, STARTED).forEach { clientSide.adEventListener.onAdEvent(AdEvent(it, ad("Pre-roll", 0), emptyMap())) }
        assertEquals(listOf("Pre-roll", "csai", AdPosition.PRE), listOf(handler.title, handler.adInsertionType, handler.position))
        // Pod index -1 from the server-side source takes over as current: a post-roll, ssai.
        listOf(LOADED, STARTED).forEach { serverSide.adEventListener.onAdEvent(AdEvent(it, ad("Post-roll", -1), emptyMap())) }
        assertEquals(listOf("Post-roll", "ssai", AdPosition.POST), listOf(handler.title, handler.adInsertionType, handler.position))
        handler.fireQuartile(1)
        // Each source's LOADED and STARTED record a break start, a start with givenAds=1 and a
        // join; after that, the expected list holds one quartile but two stops.
        handler.fireStop(emptyMap())

        assertEquals("6.8.1-IMA", handler.version)
        assertEquals(listOf("onAdBreakStart {}", "onStart {givenAds=1}", "onJoin {}").let { it + it } +
            listOf("onQuartile {quartile=1}", "onStop {}", "onStop {}"), events)
    }
}
