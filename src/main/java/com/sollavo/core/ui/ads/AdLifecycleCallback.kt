package com.sollavo.core.ui.ads

/**
 * Events of an interstitial ad, passed on by the Google and Facebook wrappers.
 */
interface AdLifecycleCallback {
    fun onAdLoaded()
    fun onAdClicked()
    fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, code: Int, message: String?)
    fun onAdClosed()
    fun onAdDisplayed()
    fun onAdImpression()
}
