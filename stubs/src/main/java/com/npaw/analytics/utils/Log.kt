// Stand-in for the newer analytics library (the maker's own, not served here): only what ima-analytics calls.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val analyticsCategory = SharedLog.Category("analytics")

    val SharedLog.analytics: SharedLog.Category
        get() = analyticsCategory
}
