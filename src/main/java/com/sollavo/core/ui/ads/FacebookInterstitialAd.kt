/*
 * Wraps one Facebook Audience Network interstitial behind InterstitialAdInterface and acts as the
 * SDK's own listener, passing each SDK event on to the AdLifecycleCallback. setupWithAdsModel must
 * run first: it picks the unit id, creates the ad and a load config that has this object as
 * listener, and starts a load. load() and the reload after a dismissal reuse that config.
 * isLoading and isShowing are flags kept here from calls and callbacks, while the loaded state is
 * always read from the SDK object.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger

class FacebookInterstitialAd(
    private val context: Context?,
    private var adLoadListener: AdLifecycleCallback,
    private val isFallback: Boolean = false
) : InterstitialAdInterface, InterstitialAdListener {

    /**
     * Null until setupWithAdsModel runs with a non-null context, so the other methods check it
     * before use.
     */
    private var mFacebookAd: InterstitialAd? = null
    private var isLoading = false
    private var isShowing = false
    /**
     * Built once for each ad instance and reused for every reload, so every load reports back to
     * this object.
     */
    private var loadAdConfig: InterstitialAd.InterstitialLoadAdConfig? = null

    /**
     * If setupWithAdsModel has not created the ad yet, the !! throws and the catch prints the
     * trace instead of letting the exception escape.
     */
    private fun requestFacebookInterstitial() {
        try {
            AdSettings.addTestDevice("TEST_DEVICE_HASH")
            mFacebookAd!!.loadAd(loadAdConfig)
            Logger.logD("AdsManager: requestFacebookInterstitial(). Load Facebook ad")
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun cancelAll() {
        if (mFacebookAd != null) {
            mFacebookAd!!.destroy()
            Logger.logD("AdsManager.destroy(). Destroy facebook ad")
        }
    }

    /**
     * Requests only when an ad exists and is either not loaded or invalidated; in every other
     * case, including no ad yet, isLoading ends up false.
     */
    override fun load() {
        var loading = false
        if (mFacebookAd != null) {
            if (!mFacebookAd!!.isAdLoaded || mFacebookAd!!.isAdInvalidated) {
                requestFacebookInterstitial()
                loading = true
            }
        }
        isLoading = loading
    }

    override fun onAdLoaded(ad: Ad?) {
        isLoading = false
        adLoadListener.onAdLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        adLoadListener.onAdClicked()
    }

    /**
     * Clears both flags so callers see the ad as neither loading nor showing, then reports the
     * failure tagged as FACEBOOK.
     */
    override fun onError(ad: Ad?, error: AdError?) {
        isShowing = false
        isLoading = false
        adLoadListener.onAdFailedToLoad(InterstitialAdInterface.AdType.FACEBOOK, error!!.errorCode, error.errorMessage)
    }

    /**
     * Reloads at once after close so a fresh ad can be ready for the next show.
     */
    override fun onInterstitialDismissed(ad: Ad?) {
        isShowing = false
        adLoadListener.onAdClosed()
        requestFacebookInterstitial()
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        isShowing = true
        adLoadListener.onAdDisplayed()
    }

    override fun onLoggingImpression(ad: Ad?) {
        adLoadListener.onAdImpression()
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {
        // As a fallback the dedicated Facebook unit id is used instead of the main interstitial id
        val adId: String? = if (isFallback) {
            adsModel.facebookInterstitialAd
        } else {
            adsModel.interstitialUnitId
        }
        // A loaded ad is kept across repeated setup calls; for example, a second call while the ad
        // is loaded changes nothing, even if the unit id differs.
        if (mFacebookAd == null || !mFacebookAd!!.isAdLoaded) {
            if (context != null) {
                // Releases the previous, unloaded instance before it is replaced.
                mFacebookAd?.destroy()
                mFacebookAd = InterstitialAd(context, adId)
                loadAdConfig = mFacebookAd!!.buildLoadAdConfig().withAdListener(this).build()
                Logger.logD("AdsManager.initAds(). Init Facebook interstitial ad")
                if (!mFacebookAd!!.isAdLoaded) {
                    requestFacebookInterstitial()
                }
            }
        }
    }

    /**
     * Attempts a show only for a loaded, non-invalidated ad and stores the SDK's show result as
     * isShowing.
     */
    override fun showWithRecycler(isPlaying: Boolean, activity: Activity, recycler: RecyclerView?): Boolean {
        var isShowingAd = false
        if (mFacebookAd != null) {
            if (mFacebookAd!!.isAdLoaded && !mFacebookAd!!.isAdInvalidated) {
                isShowingAd = mFacebookAd!!.show()
            }
        }
        isShowing = isShowingAd
        return isShowingAd
    }

    override fun getAdType(): InterstitialAdInterface.AdType {
        return InterstitialAdInterface.AdType.FACEBOOK
    }

    /**
     * Uses the same test as showWithRecycler, so true here means a show will be attempted.
     */
    override fun isAdLoaded(): Boolean {
        return if (mFacebookAd != null) {
            mFacebookAd!!.isAdLoaded && !mFacebookAd!!.isAdInvalidated
        } else {
            false
        }
    }

    override fun isAdLoading(): Boolean {
        return isLoading
    }

    override fun isAdShowing(): Boolean {
        return isShowing
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

}
