// Stand-in for the AppLovin MAX listener types, an ad service.
package com.applovin.mediation

interface MaxAd

/**
 * Empty here; AppLovin's MaxError has getCode and getMessage.
 */
interface MaxError

interface MaxAdViewAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onAdCollapsed(ad: MaxAd)
    fun onAdExpanded(ad: MaxAd)
}
