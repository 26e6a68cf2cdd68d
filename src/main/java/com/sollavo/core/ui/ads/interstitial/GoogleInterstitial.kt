/*
 * Wraps one Google Mobile Ads interstitial. loadAd requests an ad, and the load callback stores it
 * and registers this object as its full-screen callback, so show events land in the overrides
 * below. The adDisplayed flag gates loadAd: it is cleared when a request starts and set back on
 * load failure, show failure, display and dismissal. Dismissal clears the stored ad and starts the
 * next load at once, so callers load once and then only call show. Every event is forwarded to the
 * AdLifecycleCallback.
 */
package com.sollavo.core.ui.ads.interstitial

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sollavo.core.ui.ads.AdLifecycleCallback
import com.sollavo.core.ui.ads.InterstitialAdInterface
import com.sollavo.core.utils.Logger

class GoogleInterstitial(
    private val context: Context,
    private val adId: String,
    private val adLoadListener: AdLifecycleCallback,
) : FullScreenContentCallback() {

    private var mAdmobAd: InterstitialAd? = null
    /**
     * Starts true so the first loadAd call goes through.
     */
    private var adDisplayed = true
    var isShowing = false
    var isLoading = false
    val isLoaded: Boolean
        get() = mAdmobAd != null


    fun loadAd() {
        // While a request is pending, or a loaded ad has not yet been shown, further calls are
        // ignored.
        if (adDisplayed) {
            adDisplayed = false
            isLoading = true
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                context,
                adId,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        isShowing = false
                        isLoading = false
                        adDisplayed = true
                        mAdmobAd = null
                        Logger.logD(
                            "GOOGLE_INTERSTITIAL: Ad Failed to load with error code " +
                                    loadAdError
                        )
                        adLoadListener.onAdFailedToLoad(
                            InterstitialAdInterface.AdType.GOOGLE, loadAdError.code,
                            "Ad failed to load"
                        )
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        super.onAdLoaded(interstitialAd)
                        isLoading = false
                        mAdmobAd = interstitialAd
                        // Without this the show, impression and dismissal events of this ad would
                        // never reach the overrides below.
                        mAdmobAd?.fullScreenContentCallback = this@GoogleInterstitial
                        adLoadListener.onAdLoaded()
                        Logger.logD("GOOGLE_INTERSTITIAL: requestAdmobInterstitial(). Ad requested")
                    }
                })
        }
    }

    fun show(activity: Activity) {
        // Does nothing when no ad is stored, such as before loading finishes or after a failure.
        mAdmobAd?.show(activity)
    }


    fun destroy() {
        mAdmobAd = null
    }

    override fun onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent()
        Logger.logD("Ad dismissed full screen content")
        mAdmobAd = null
        isShowing = false
        adDisplayed = true
        adLoadListener.onAdClosed()
        // adDisplayed was set true just above, so this reload is not skipped, and the next show
        // call has a fresh ad ready.
        loadAd()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        super.onAdFailedToShowFullScreenContent(adError)
        Logger.logE("Error displaying the full screen ad")
        // Reopens the gate so a later loadAd can request a replacement for the ad that could not
        // be shown.
        adDisplayed = true
        mAdmobAd = null
        isShowing = false
        adLoadListener.onAdFailedToLoad(
            InterstitialAdInterface.AdType.GOOGLE, adError.code,
            "Ad failed to show"
        )
    }

    override fun onAdImpression() {
        super.onAdImpression()
        Logger.logD("Ad impression")
        adLoadListener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent()
        Logger.logD("Ad showed full screen content")
        adDisplayed = true
        isShowing = true
        adLoadListener.onAdDisplayed()
    }

}
