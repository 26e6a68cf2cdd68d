/*
 * Loads one native ad at a time from either the Google AdLoader or the Facebook NativeAd SDK and
 * passes usable ads to registered listeners. attachAdsModel must run first: it picks the network
 * and the unit ids, and without them every fetch only reports failures. prefetchAd registers a
 * listener and calls fetchAd. fetchAd takes lockFetch and starts a Google or a main-thread
 * Facebook load. The SDK callbacks check the ad, clear the lock and notify listeners. Google
 * failures fall back to Facebook or to a delayed retry, and mFetchFailCount stops these retries
 * once it reaches 6.
 */
package com.clockbyte.admobadapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class AdmobFetcherV2(context: Context?) {
    private val TAG = AdmobFetcherV2::class.java.simpleName
    /**
     * Shared failure counter, reset to zero by any loaded ad. The Facebook fallback, delayed
     * retries and Google reloads after a Facebook error happen only while it is below 6.
     */
    private var mFetchFailCount = 0
    var testDeviceId: String? = null
    /**
     * Used as the Google unit id, and also as the Facebook placement id while Google has not
     * failed and it is non-empty.
     */
    private var admobReleaseUnitId: String? = null
    private var facebookDefaultAd: String? = null
    private var isGoogleAd = false
    /**
     * Set on a Google failure and cleared when a Google ad arrives. It picks the Facebook
     * placement id and decides whether a Facebook error retries Google.
     */
    private var googleAdFailed = false
    private val mAdNativeListeners: MutableSet<AdmobListener> = HashSet()
    private var facebookAdLoader: NativeAd? = null
    private lateinit var loadAdConfig: NativeAdBase.NativeLoadAdConfig
    /**
     * Message 1 runs loadFacebookAd on the main looper; fetchAd sends it when called from another
     * thread.
     */
    private val facebookHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                loadFacebookAd()
            }
        }
    }

    interface AdmobListener {
        fun onGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd?)

        fun onFacebookAdFetched(ad: Ad?)

        fun onLoadAdFailed(isGoogle: Boolean)
    }

    companion object {
        private const val MAX_FETCH_ATTEMPT = 3
    }

    private lateinit var mContext: WeakReference<Context>
    private var adLoader: AdLoader? = null
    lateinit var lockFetch: AtomicBoolean
    /**
     * Listeners get two callbacks, Google (true) first, then Facebook (false).
     */
    private fun adFailed() {
        notifyLoadAdFailed(true)
        notifyLoadAdFailed(false)
    }

    private fun canUseThisFacebookAd(adNative: Ad): Boolean {
        var isContainNativeAd = false
        // Any Ad that is not a NativeAd is rejected.
        if (adNative is NativeAd) {
            // Headline and body must both be non-empty. Otherwise the ad is dropped as a failed
            // load.
            if (!TextUtils.isEmpty(adNative.adHeadline)
                && !TextUtils.isEmpty(
                    adNative.adBodyText
                )
            ) {
                isContainNativeAd = true
            }
        }
        return isContainNativeAd
    }

    private fun canUseThisGoogleAd(adNative: com.google.android.gms.ads.nativead.NativeAd?): Boolean {
        var isContainNativeAd = false
        // A null ad is rejected.
        if (adNative != null) {
            if (!TextUtils.isEmpty(adNative.headline) && !TextUtils.isEmpty(adNative.body)) {
                isContainNativeAd = true
            }
        }
        return isContainNativeAd
    }

    @Synchronized
    private fun fetchAd() {
        // With neither id set, both failures are reported, and nothing is counted or retried.
        if (!isAdExists()) {
            adFailed()
            Logger.logD("$TAG: Ad doesn't exists. Skip ad request")
            return
        }
        if (mContext.get() != null) {
            Logger.logD("$TAG: Fetching Ad now")
            // Only one request runs at a time. The flag is cleared when an ad arrives, when
            // Google fails, or when Facebook reports an error. A call made while it is set returns
            // without any callback.
            if (lockFetch.getAndSet(true)) {
                return
            }
            if (isGoogleAd) {
                loadSingleGoogleAd()
            } else {
                // load the Facebook ad on the main thread
                if (Looper.getMainLooper().thread === Thread.currentThread()) {
                    loadFacebookAd()
                } else facebookHandler.obtainMessage(1).sendToTarget()
            }
        } else {
            // A collected context counts as a failure but schedules no retry.
            mFetchFailCount++
            adFailed()
            Logger.logD("$TAG: Context is null, not fetching Ad")
        }
    }

    /**
     * Example: the count goes from 0 to 1. With a Facebook id, listeners get onLoadAdFailed(true)
     * and a Facebook load starts. Without one, both failures are reported and fetchAd runs again
     * after 5000 ms. The lock is cleared first because the Facebook fallback does not take it.
     */
    private fun googleAdFailed() {
        lockFetch.set(false)
        mFetchFailCount++
        if (!TextUtils.isEmpty(facebookDefaultAd)) {
            googleAdFailed = true
            notifyLoadAdFailed(true)
            if (mFetchFailCount < 6) loadFacebookAd()
        } else {
            googleAdFailed = true
            adFailed()
            prefetchAdWithDelay(5000)
        }
    }

    private fun loadFacebookAd() {
        // A fresh NativeAd and load config are built when none exists or the previous one is
        // already loaded or invalidated. Otherwise the existing instance and loadAdConfig are
        // reused.
        if (facebookAdLoader == null || facebookAdLoader!!.isAdLoaded || facebookAdLoader!!.isAdInvalidated) {
            registerFacebookAd()
            Logger.logD("$TAG: Init facebook Ad")
        }
        Logger.logD("$TAG: Load facebook Ad")
        try {
            facebookAdLoader!!.loadAd(loadAdConfig)
        } catch (e: Exception) {
            Logger.logE("$TAG: Cannot load the facebook Ad", e)
        }
    }

    private fun loadSingleGoogleAd() {
        if (isGoogleAd) {
            Logger.logD("$TAG: Load Single google ad")
            // Built here when none exists yet, for example when isGoogleAd became true after
            // attachAdsModel.
            if (adLoader == null) {
                setupGoogleAds()
            }
            adLoader?.loadAd(adRequest)
        }
    }

    private fun notifyFacebookAdFetched(ad: Ad) {
        // With no listeners the ad is destroyed at once. Otherwise every listener receives the
        // same instance.
        if (mAdNativeListeners.size == 0) {
            ad.destroy()
            return
        }
        for (listener in mAdNativeListeners) {
            listener.onFacebookAdFetched(ad)
        }
    }

    private fun notifyGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd) {
        if (mAdNativeListeners.size == 0) {
            ad.destroy()
            return
        }
        for (listener in mAdNativeListeners) {
            listener.onGoogleAdFetched(ad)
        }
    }

    /**
     * Does nothing when the set is empty.
     */
    private fun notifyLoadAdFailed(isGoogle: Boolean) {
        for (listener in mAdNativeListeners) {
            listener.onLoadAdFailed(isGoogle)
        }
    }

    /**
     * The lock is cleared in both branches. A rejected ad is destroyed and reported as a Facebook
     * failure without adding to mFetchFailCount.
     */
    @Synchronized
    private fun onFacebookAdFetched(adNative: Ad) {
        if (canUseThisFacebookAd(adNative)) {
            Logger.logD("$TAG: Facebook onAdFetched")
            lockFetch.set(false)
            notifyFacebookAdFetched(adNative)
        } else {
            lockFetch.set(false)
            adNative.destroy()
            notifyLoadAdFailed(false)
        }
    }

    /**
     * Same flow as the Facebook path, reporting a rejected ad as a Google failure.
     */
    @Synchronized
    private fun onGoogleAdFetched(adNative: com.google.android.gms.ads.nativead.NativeAd) {
        if (canUseThisGoogleAd(adNative)) {
            Logger.logD("$TAG: Google onAdFetched")
            lockFetch.set(false)
            notifyGoogleAdFetched(adNative)
        } else {
            lockFetch.set(false)
            adNative.destroy()
            notifyLoadAdFailed(true)
        }
    }

    private fun prefetchAdWithDelay(delay: Long) {
        if (mFetchFailCount < 6) {
            Logger.logD("$TAG: fetch ad from prefetchAds() with delay of $delay milliseconds")
            // Each call posts on a new main-looper Handler, so the delayed fetchAd runs on the
            // main thread.
            Handler(Looper.getMainLooper()).postDelayed({ fetchAd() }, delay)
        } else {
            Logger.logD("$TAG: Reached the limit of ad load fails. Do nothing")
        }
    }

    @Synchronized
    private fun registerFacebookAd() {
        // After a Google failure the Facebook default id is always used. Otherwise
        // admobReleaseUnitId is used when non-empty, else the Facebook default.
        val facebookReleaseUnitId = if (googleAdFailed) {
            facebookDefaultAd
        } else if (TextUtils.isEmpty(admobReleaseUnitId)) {
            facebookDefaultAd
        } else {
            admobReleaseUnitId
        }
        facebookAdLoader = NativeAd(mContext.get(), facebookReleaseUnitId)
        val nativeAdListener: NativeAdListener = object : NativeAdListener {
            override fun onError(ad: Ad, error: AdError) {
                Logger.logD("$TAG: Facebook onAdFailedToLoad ${error.errorMessage}")
                // Clears the lock and counts the failure. Google is retried only when Google is
                // the chosen network and has already failed. Each Google failure and each Facebook
                // error adds one, so a Google, Facebook, Google chain stops once the count reaches
                // 6.
                lockFetch.set(false)
                mFetchFailCount++
                notifyLoadAdFailed(false)
                if (mFetchFailCount < 6) {
                    if (isGoogleAd && googleAdFailed) {
                        loadSingleGoogleAd()
                    }
                }
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdLoaded")
                // The count resets before the ad is checked, so even a rejected ad resets it.
                mFetchFailCount = 0
                onFacebookAdFetched(ad)
            }

            override fun onAdClicked(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdClicked")
            }

            override fun onLoggingImpression(ad: Ad) {
                Logger.logD("$TAG: Facebook onLoggingImpression")
            }

            override fun onMediaDownloaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onMediaDownloaded")
            }
        }
        // Binds the listener to this NativeAd instance; loadFacebookAd passes this config to
        // loadAd.
        loadAdConfig =
            facebookAdLoader!!.buildLoadAdConfig().withAdListener(nativeAdListener).build()
    }

    @Synchronized
    private fun setupGoogleAds() {
        if (isGoogleAd) {
            // An empty string is passed when no Google id is set.
            val googleID = if (TextUtils.isEmpty(admobReleaseUnitId)) {
                ""
            } else {
                admobReleaseUnitId!!
            }
            val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .build()
            adLoader = AdLoader.Builder(mContext.get(), googleID)
                .forNativeAd { ad: com.google.android.gms.ads.nativead.NativeAd ->
                    googleAdFailed = false
                    mFetchFailCount = 0
                    onGoogleAdFetched(ad)
                }
                .withAdListener(object : AdListener() {
                    // Every Google failure is routed through googleAdFailed for the fallback and
                    // retry logic.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        Logger.logD("$TAG: Google onAdFailedToLoad " + loadAdError.code)
                        googleAdFailed()
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build()
                )
                .build()
        }
    }

    /**
     * The set ignores duplicates, and listeners stay registered until removeListener.
     */
    @Synchronized
    fun addListener(listener: AdmobListener) {
        mAdNativeListeners.add(listener)
    }

    fun attachAdsModel(adsModel: AdsModel) {
        // Exact, case-sensitive match; a null network selects Facebook.
        isGoogleAd = TextUtils.equals("adMob", adsModel.adNetwork)
        admobReleaseUnitId = adsModel.advancedNativeAd
        facebookDefaultAd = adsModel.facebookNativeAd
        setupGoogleAds()
    }

    /**
     * Holds the instance lock while fetchAd runs, so concurrent prefetch calls start in turn, and
     * the lock flag drops any that overlap a running load.
     */
    @Synchronized
    fun prefetchAd(listener: AdmobListener) {
        Logger.logD("$TAG: fetch ad from prefetchAds() method")
        addListener(listener)
        fetchAd()
    }

    @Synchronized
    fun removeListener(listener: AdmobListener) {
        mAdNativeListeners.remove(listener)
    }

    /**
     * Each request is built fresh, with no extras.
     */
    @get:Synchronized
    private val adRequest: AdRequest
        get() {
            return AdRequest.Builder().build()
        }

    /**
     * True when either id is non-empty.
     */
    fun isAdExists(): Boolean {
        return !admobReleaseUnitId.isNullOrEmpty() || !facebookDefaultAd.isNullOrEmpty()
    }

    /**
     * Does not rebuild the Google loader; loadSingleGoogleAd builds it when it is missing.
     */
    @Deprecated("")
    fun setGoogleAd(isGoogleAd: Boolean) {
        this.isGoogleAd = isGoogleAd
    }

    init {
        // Holds the context weakly, so fetches can find it gone and take the failure path.
        mContext = WeakReference(context)
        lockFetch = AtomicBoolean()
        AdsManager.muteMobileAd(true)
    }
}
