// Stand-in for the AppLovin MAX banner, an ad service: a placeholder view with the word "Ad". loadAd
// reports a loaded ad, on the main looper, to the listener set by then.
package com.applovin.mediation.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener

class MaxAdView(val adUnitId: String, context: Context) : TextView(context) {
    var listener: MaxAdViewAdListener? = null
        private set

    init {
        text = "Ad"
    }

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(object : MaxAd {}) }
    }

    /**
     * Does nothing here, whereas the real banner resumes periodic reloading.
     */
    fun startAutoRefresh() {}

    fun stopAutoRefresh() {}

    fun destroy() {}
}
