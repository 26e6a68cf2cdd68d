/*
 * Manages two GoogleInterstitial instances built from one AdsModel: one for interstitialUnitId,
 * shown when playback is stopped, and one for interstitialNoVideo, shown while playback runs.
 * setupWithAdsModel stores the model, creates each instance whose id is non-empty and loads it;
 * load() reloads whichever instances exist. Both instances get the AdLifecycleCallback held at
 * creation time. cancelAll destroys and clears both, so a later setupWithAdsModel builds new ones.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.interstitial.GoogleInterstitial
import com.sollavo.core.utils.Logger

class GoogleInterstitialAd(
    private val context: Context?,
    private var adLoadListener: AdLifecycleCallback
) : InterstitialAdInterface {

    private var mAdmobAd: GoogleInterstitial? = null
    private var mAdmobNoVideo: GoogleInterstitial? = null
    private var adsModel: AdsModel? = null

    companion object {
        const val TAG = "GOOGLE_INTERSTITIAL"
    }
    
    /**
     * Creates the instance only once and then loads it; an empty or null id does nothing, and a
     * null context leaves the field null, so the safe-call load is skipped.
     */
    private fun initAdWithNoVideo() {
        val adUnitId = adsModel?.interstitialNoVideo
        if (!adUnitId.isNullOrEmpty()) {
            if (mAdmobNoVideo == null) {
                if (context != null) {
                    mAdmobNoVideo = GoogleInterstitial(context, adUnitId, adLoadListener)
                    Logger.logD("$TAG: initAds(). Init AdMob interstitial ad no video")
                }
            }
            mAdmobNoVideo?.loadAd()
        }
    }

    /**
     * Same lazy create-then-load pattern as the no-video instance, driven by interstitialUnitId.
     */
    private fun initAdWithVideo() {
        val adUnitId = adsModel?.interstitialUnitId
        if (!adUnitId.isNullOrEmpty()) {
            if (mAdmobAd == null) {
                if (context != null) {
                    mAdmobAd = GoogleInterstitial(context, adUnitId, adLoadListener)
                    Logger.logD("$TAG: initAds(). Init AdMob interstitial ad")
                }
            }
            mAdmobAd?.loadAd()
        }
    }

    private fun requestAds() {
        mAdmobAd?.loadAd()
        mAdmobNoVideo?.loadAd()
    }

    /**
     * Clearing the fields lets setupWithAdsModel rebuild both instances afterwards.
     */
    override fun cancelAll() {
        mAdmobAd?.destroy()
        mAdmobAd = null
        mAdmobNoVideo?.destroy()
        mAdmobNoVideo = null
    }

    override fun getAdType(): InterstitialAdInterface.AdType = InterstitialAdInterface.AdType.GOOGLE

    override fun isAdLoaded(): Boolean {
        Logger.logD("$TAG:  Check Ad loaded")
        // True when either instance holds a loaded ad.
        return (mAdmobAd?.isLoaded == true) || (mAdmobNoVideo?.isLoaded == true)
    }

    /**
     * Reads only the first non-null instance, preferring mAdmobAd, so the no-video state counts
     * only when mAdmobAd is null; with neither instance it returns false.
     */
    override fun isAdLoading(): Boolean {
        Logger.logD("$TAG:  Check Ad is loading")
        val adData = mAdmobAd ?: mAdmobNoVideo ?: return false
        return adData.isLoading
    }

    /**
     * True if either instance is currently showing.
     */
    override fun isAdShowing(): Boolean {
        if (mAdmobAd != null) {
            if (mAdmobAd!!.isShowing) {
                return true
            }
        }
        if (mAdmobNoVideo != null) {
            if (mAdmobNoVideo!!.isShowing) {
                return true
            }
        }
        return false
    }

    override fun load() {
        requestAds()
    }

    /**
     * Calling this again reuses existing instances and only reloads them, because each one is
     * created only while its field is null.
     */
    override fun setupWithAdsModel(adsModel: AdsModel) {
        this.adsModel = adsModel
        initAdWithVideo()
        initAdWithNoVideo()
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    /**
     * For example, isPlaying true with only mAdmobAd loaded returns false.
     */
    override fun showWithRecycler(
        isPlaying: Boolean,
        activity: Activity,
        recycler: RecyclerView?
    ): Boolean {
        // While playback is running only the no-video ad is shown
        if (!isPlaying) {
            if (mAdmobAd?.isLoaded == true) {
                mAdmobAd!!.show(activity)
                Logger.logD("$TAG: showInterstitial(). Simple AdMob interstitial ad show")
                return true
            }
        } else if (mAdmobNoVideo?.isLoaded == true) {
            mAdmobNoVideo!!.show(activity)
            Logger.logD("$TAG: showInterstitial(). NoVideo AdMob interstitial ad show")
            return true
        }
        // False when the ad for the current playback state is missing or not loaded; the other ad
        // is not tried.
        return false
    }
}
