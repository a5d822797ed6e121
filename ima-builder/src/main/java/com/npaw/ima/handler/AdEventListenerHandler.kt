/*
 * Relays an ad adapter's lifecycle events to a listener by marking that adapter as the current
 * one. Every overridden callback makes the same single call, so whichever adapter fired an event
 * most recently becomes current. Event parameters are never read.
 */
package com.npaw.ima.handler

import com.npaw.youbora.lib6.adapter.AdAdapter

/**
 * Each instance is tied to one adapter for its lifetime, so a shared listener learns which of
 * several adapters was last active.
 */
class AdEventListenerHandler(val adsAdapter: AdAdapter<*>, val onChangeListener: IOnChangeAdsAdapter):
    AdAdapter.AdAdapterEventListener{


    override fun onJoin(params: Map<String, String?>) {
       onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onStart(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onPause(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onResume(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onAdInit(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onManifest(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onQuartile(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onClick(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onStop(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    /**
     * The seek-conversion flag has no effect here.
     */
    override fun onBufferBegin(convertFromSeek: Boolean, params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onBufferEnd(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onError(params: Map<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    /**
     * The mutable map is not modified here.
     */
    override fun onAdBreakStart(params: MutableMap<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }

    override fun onAdBreakStop(params: MutableMap<String, String?>) {
        onChangeListener.setCurrentAdsAdapter(adsAdapter)
    }


}
