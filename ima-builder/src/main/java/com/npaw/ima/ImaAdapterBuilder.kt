/*
 * Turns IMA-related objects passed to addArg into ImaAdapter instances, and build then returns one
 * ad adapter covering all of them. Each accepted argument and each adapter made from it is
 * recorded, so passing the same object again is rejected. build chooses the result by how many
 * adapters were collected, then empties both lists so the builder can be reused.
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ext.ima.ImaServerSideAdInsertionMediaSource
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter

class ImaAdapterBuilder {
    /**
     * Holds every argument seen and every adapter created from one, compared with equals.
     * Unrecognised arguments are stored too, so a second attempt with them is logged as a
     * duplicate.
     */
    private val _previousArgs: MutableList<Any> = mutableListOf()

    private val _adsImaAdapterList: MutableList<ImaAdapter> = mutableListOf()
    val adsImaAdapterList: List<ImaAdapter>
        get() = _adsImaAdapterList.toList()

    fun addArg(data: Any): ImaAdapterBuilder {

        if (_previousArgs.contains(data)) {
            YouboraLog.error("Argument already added in ImaAdapterBuilder")
        } else {
            // ImaAdapter just add it
            if (data is ImaAdapter) {
                registerNewAdapter(data, data)
            }
            // SSAI Ad Loader
            try {
                // The type check is inside try because the IMA extension classes may be missing at
                // runtime. The errors are swallowed so the remaining checks still run.
                if (data is ImaServerSideAdInsertionMediaSource.AdsLoader.Builder) {
                    val adapter = ImaAdapter().apply {
                        data.setAdErrorListener(this)
                        data.setAdEventListener(this)
                        setAdInsertionType("ssai")
                    }

                    registerNewAdapter(data, adapter)
                }
            } catch (e: ClassNotFoundException) {}
              catch (e: NoClassDefFoundError) {}

            // CSAI Ad Loader
            try {
                if (data is ImaAdsLoader.Builder) {
                    val adapter = ImaAdapter().apply {
                        data.setAdErrorListener(this)
                        data.setAdEventListener(this)
                        setAdInsertionType("csai")
                    }
                    registerNewAdapter(data, adapter)
                }
            } catch (e: ClassNotFoundException) {}
              catch (e: NoClassDefFoundError) {}

            // Ads Manager
            if (data is AdsManager) {
                val adapter = ImaAdapter(data)
                registerNewAdapter(data, adapter)
            }

            // If data is still unrecorded here, no branch above matched it.
            if (!_previousArgs.contains(data)) {
                _previousArgs.add(data)
                YouboraLog.error("Argument " + data + " not compatible with ImaAdapterBuilder")
            }
        }

        return this
    }

    /**
     * For a plain ImaAdapter, data and newAdapter are the same object, and the contains check
     * keeps it from being stored twice.
     */
    private fun registerNewAdapter(data: Any, newAdapter: ImaAdapter) {
        _previousArgs.add(newAdapter)
        if (!_previousArgs.contains(data)) {
            _previousArgs.add(data)
        }
        _adsImaAdapterList.add(newAdapter)
    }

    fun build(): AdAdapter<*> {
        // Example: one SSAI builder plus one AdsManager give two adapters, which are wrapped in an
        // ImaAdapterHandler. With no adapters, an adapter with a null manager is returned.
        val instanceAdapter = when (_adsImaAdapterList.size) {
            0 -> ImaAdapter(null)
            1 -> _adsImaAdapterList[0]
            else -> ImaAdapterHandler(_adsImaAdapterList)
        }

        // The chosen adapter is already held in instanceAdapter, so clearing the lists leaves it
        // untouched.
        _adsImaAdapterList.clear()
        _previousArgs.clear()

        return instanceAdapter
    }
}
