// Stand-in for AdMob banners, an ad service: a placeholder view with the word "Ad". loadAd reports a
// loaded ad, on the main looper, to the listener set by then.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    init {
        text = "Ad"
    }

    /**
     * Ignored here, whereas AdMob sizes the banner by it.
     */
    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class LoadAdError

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int) {
    companion object {
        /**
         * Ignores context; AdMob's version also computes a height.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width)
    }
}
