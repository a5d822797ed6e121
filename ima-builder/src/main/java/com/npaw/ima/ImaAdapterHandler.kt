/*
 * Presents several ad adapters to the library as a single AdAdapter. setCurrentAdsAdapter picks
 * the current one, and most getters and fire calls are forwarded to it. Until an adapter is
 * picked, getters return null, UNKNOWN, or the handler's own monitor, flags and chronos, and fire
 * calls only log an error. fireStop and addEventListener go to every wrapped adapter, whichever
 * one is current.
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.BaseManager
import com.npaw.ima.handler.AdEventListenerHandler
import com.npaw.ima.handler.IOnChangeAdsAdapter
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.BaseAdapter
import com.npaw.youbora.lib6.adapter.PlaybackChronos
import com.npaw.youbora.lib6.adapter.PlayheadMonitor
import com.npaw.youbora.lib6.flags.BaseFlags

class ImaAdapterHandler(adAdapterList: List<AdAdapter<*>>):
        AdAdapter<BaseManager>(null), IOnChangeAdsAdapter {
    private val _adAdapterList = adAdapterList.toMutableList()
    /**
     * A snapshot taken at construction; the loops in addEventListener and fireStop iterate this
     * copy.
     */
    val adAdapterList = _adAdapterList.toList()

    /**
     * Null until setCurrentAdsAdapter accepts an adapter. Only adapters in the constructor list
     * are accepted, and anything else is logged and ignored.
     */
    private var _currentAdsAdapter: AdAdapter<*>? = null

    private var monitor: PlayheadMonitor? = null
    private var flags: BaseFlags
    private var chronos: PlaybackChronos

    init {
        // Each wrapped adapter gets an AdEventListenerHandler holding both that adapter and this
        // handler as its IOnChangeAdsAdapter.
        adAdapterList.forEach { adAdapter ->
            adAdapter.plugin = plugin
            adAdapter.addEventListener(AdEventListenerHandler(adAdapter, this))
        }

        // Fallback state, returned by the getters only while no adapter is current.
        flags = BaseFlags()
        chronos = PlaybackChronos()
    }

    override fun setCurrentAdsAdapter(adsAdapter: AdAdapter<*>) {
        if (!_adAdapterList.contains(adsAdapter)) {
            YouboraLog.error("AdsAdapter not registered.")
            return
        }

        _currentAdsAdapter = adsAdapter
    }

    override fun getMonitor(): PlayheadMonitor? {
        return _currentAdsAdapter?.monitor ?: monitor
    }

    /**
     * These setters change only the handler's fallback fields. While an adapter is current, the
     * matching getter keeps returning that adapter's value instead.
     */
    override fun setMonitor(monitor: PlayheadMonitor?) {
        this.monitor = monitor
    }

    override fun getFlags(): BaseFlags {
        return _currentAdsAdapter?.flags ?: flags
    }

    override fun setFlags(flags: BaseFlags) {
        this.flags = flags
    }

    override fun getChronos(): PlaybackChronos {
        return _currentAdsAdapter?.chronos ?: chronos
    }

    override fun setChronos(chronos: PlaybackChronos) {
        this.chronos = chronos
    }

    /**
     * Does nothing when no adapter is current.
     */
    override fun monitorPlayhead(monitorBuffers: Boolean, monitorSeeks: Boolean, interval: Int) {
        _currentAdsAdapter?.monitorPlayhead(monitorBuffers, monitorSeeks, interval)
    }

    override fun getGivenBreaks(): Int? {
        return _currentAdsAdapter?.givenBreaks
    }

    /**
     * The handler's plugin is copied onto each adapter before the listener is added, so every
     * wrapped adapter reports through the same plugin.
     */
    override fun addEventListener(eventListener: BaseAdapter.AdapterEventListener) {
        adAdapterList.forEach {
            it.plugin = plugin
            it.addEventListener(eventListener)
        }
    }

    override fun getBreaksTime(): List<*>? {
        return _currentAdsAdapter?.breaksTime
    }

    override fun getPosition(): AdAdapter.AdPosition {
        return _currentAdsAdapter?.position ?: AdAdapter.AdPosition.UNKNOWN
    }

    override fun getAdInsertionType(): String? {
        return _currentAdsAdapter?.adInsertionType
    }

    override fun getGivenAds(): Int? {
        return _currentAdsAdapter?.givenAds
    }

    override fun getAdProvider(): String? {
        return _currentAdsAdapter?.adProvider
    }

    override fun getPlayerName(): String? {
        return "IMA"
    }

    override fun getTitle(): String? {
        return _currentAdsAdapter?.title
    }

    override fun getDuration(): Double? {
        return _currentAdsAdapter?.duration
    }

    override fun getAdCreativeId(): String? {
        return _currentAdsAdapter?.adCreativeId
    }

    override fun getIsAdSkippable(): Boolean? {
        return _currentAdsAdapter?.isAdSkippable
    }

    /**
     * Built from getPlayerName, so it yields "6.8.1-IMA".
     */
    override fun getVersion(): String {
        return "6.8.1-${playerName}"
    }

    override fun getPlayhead(): Double? {
        return _currentAdsAdapter?.playhead
    }

    /**
     * Sent to every wrapped adapter, even when none is current.
     */
    override fun fireStop(params: Map<String, String>) {
        adAdapterList.forEach {
            it.fireStop(params)
        }
    }

    /**
     * The forwarded call returns Unit, which is not null, so the elvis branch runs only when no
     * adapter is current. The fire methods below follow the same rule.
     */
    override fun fireAdInit(params: Map<String, String>) {
        _currentAdsAdapter?.fireAdInit(params) ?:
            YouboraLog.error("fireAdInit has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }

    override fun fireClick(params: Map<String, String>) {
        _currentAdsAdapter?.fireClick(params) ?:
            YouboraLog.error("fireClick has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }

    /**
     * This overload takes the ad URL instead of a parameter map and forwards it the same way.
     */
    override fun fireClick(adUrl: String?) {
        _currentAdsAdapter?.fireClick(adUrl) ?:
            YouboraLog.error("fireClick has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }

    override fun fireSkip() {
        _currentAdsAdapter?.fireSkip() ?:
            YouboraLog.error("fireSkip has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }

    override fun fireQuartile(quartile: Int) {
        _currentAdsAdapter?.fireQuartile(quartile) ?:
            YouboraLog.error("fireQuartile has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }

    override fun fireManifest(params: Map<String, String>) {
        _currentAdsAdapter?.fireManifest(params) ?:
            YouboraLog.error("fireManifest has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }

    override fun fireAdBreakStart(params: Map<String, String>) {
        _currentAdsAdapter?.fireAdBreakStart(params) ?:
            YouboraLog.error("fireAdBreakStart has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }

    /**
     * A break stop that arrives before any adapter is current is only logged; it is not sent to
     * any wrapped adapter.
     */
    override fun fireAdBreakStop(params: Map<String, String>) {
        _currentAdsAdapter?.fireAdBreakStop(params) ?:
            YouboraLog.error("fireAdBreakStop has been called in the ImaAdapterHandler " +
                    "before setCurrentAdsAdapter")
    }
}
