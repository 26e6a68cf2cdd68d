/*
 * A FrameLayout that hosts one native ad fetched through AdmobFetcherV2, using a Google or
 * Facebook layout in a small or large form. Construction reads isLarge and optimalHeight from XML
 * attributes, inflates the Google layout and creates the fetcher. attachAdsModel passes the ad
 * configuration to the fetcher and may switch to the Facebook layouts. fetchAd and
 * fetchAdForPosition limit repeat requests to once per 30 seconds, and the fetcher's callbacks
 * rebind the layout, resize the view and notify adFetcherListener. Once both networks have
 * reported a failure, the view collapses to zero height.
 */
package com.sollavo.v2.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.clockbyte.admobadapter.AdViewHelper
import com.clockbyte.admobadapter.AdmobFetcherV2
import com.facebook.ads.Ad
import com.facebook.ads.NativeAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R

class NativeAdView : FrameLayout, AdmobFetcherV2.AdmobListener {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, isLarge: Boolean = false) : this(context, null, isLarge)
    constructor(context: Context, attributeSet: AttributeSet?, isLarge: Boolean) : this(
        context,
        attributeSet,
        0,
        isLarge
    )

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attributeSet,
        defStyleAttr,
        false
    )

    /**
     * Every constructor ends here. setupAdView runs after the attributes are read because the
     * layout it inflates depends on isLarge.
     */
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, isLarge: Boolean) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        val typedArray = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.NativeAdView,
            defStyleAttr, 0
        )
        // The isLarge argument is only a default; the adIsDetail attribute overrides it when
        // present.
        this.isLarge = typedArray.getBoolean(R.styleable.NativeAdView_adIsDetail, isLarge)
        // Without an adHeight attribute this falls back to the playlist_install_ad_height
        // dimension. setupViewHeight uses the value only for large ads.
        optimalHeight = typedArray.getDimensionPixelOffset(
            R.styleable.NativeAdView_adHeight, context.resources
                .getDimensionPixelSize(R.dimen.playlist_install_ad_height)
        )
        typedArray.recycle()
        setupAdView()
        // adMobFetcher is lateinit and is assigned only here.
        configureAdView()
    }

    private var optimalHeight = 0
    private lateinit var adMobFetcher: AdmobFetcherV2
    private lateinit var adView: View

    private var adSource: Int = 0

    private var adRequestTime = 0L
    private var position: Int = 0

    private var isLarge = true
    /**
     * Each flag records one network's failure. This class never sets them back to false, so once
     * both are true isAdFailed stays true.
     */
    var googleAdfailed = false
    var facebookAdFailed = false

    var adsModelAttached = false
    /**
     * When this is false, both fetch methods only log and make no request.
     */
    private var allowAdRequest = true

    fun setAllowAdRequest(allowAdRequest: Boolean) {
        this.allowAdRequest = allowAdRequest
    }

    /**
     * Becomes true when a callback delivers a non-null ad. onLoadAdFailed clears it, which lets
     * the next fetch run regardless of the 30-second window.
     */
    private var adFetched: Boolean = false
    private val TAG = "NativeAdView"

    var adFetcherListener: AdFetcherListener? = null

    fun setOptimalHeight(optimalHeight: Int) {
        this.optimalHeight = optimalHeight
    }

    private fun configureAdView() {
        Logger.logD("$TAG: Setup AdView fetcher")
        adMobFetcher = AdmobFetcherV2(context)
    }

    private fun setupAdView(isGoogle: Boolean = true) {
        Logger.logD("$TAG: Setup ad view. Is Google ad: $isGoogle")
        //Determine UI building block depending on what kind of ad we're going to load
        if (childCount > 0) {
            Logger.logD("$TAG: remove previously added views")
            // Removing the old children keeps exactly one inflated ad layout in the frame when
            // switching between the Google and Facebook layouts.
            removeAllViews()
        }
        adSource = if (isGoogle) {
            if (isLarge) R.layout.ad_unified_view_item_large else R.layout.ad_unified_view_item
        } else {
            if (isLarge) R.layout.facebook_ad_view_item_large else R.layout.facebook_ad_view_item
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot false, inflate returns the layout root itself. That root is then given
        // full-size params and added as the only child.
        adView = inflater.inflate(adSource, this,false)

        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        adView.layoutParams = params
        addView(adView)
    }

    private fun setupViewHeight(isAdSuccess: Boolean = true) {
        Logger.logD("$TAG: Setup view height. Is ad success: $isAdSuccess")
        // A failure collapses the view to 0. A success uses optimalHeight for large ads and
        // WRAP_CONTENT otherwise.
        layoutParams.height = if (isAdSuccess) {
            if (isLarge) optimalHeight else LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            0
        }
        requestLayout()
    }

    //Attach SSP model from data and set the same model to adMobFetcher to make ad request using it
    fun attachAdsModel(adsModel: AdsModel) {
        Logger.logD("$TAG: Attach AdsModel")
        adMobFetcher.attachAdsModel(adsModel)
        adsModelAttached = true
        // Only the exact network string facebook switches layouts. Any other network keeps the
        // Google layout inflated at construction.
        if (TextUtils.equals(adsModel.adNetwork, "facebook")) {
            Logger.logD("$TAG: It's a facebook ad. Re-setup view with facebook layouts")
            setupAdView(isGoogle = false)
        }
    }

    //Make ad request only if user is near to the view.
    //We protect the call with 30sec logic to prevent unnecessary work with ad request.
    fun fetchAd() {
        if (allowAdRequest) {
            // Example: after a request at 10,000 ms, a call at 35,000 ms gives 25,000 < 30,000, so
            // it is skipped if an ad is already fetched. A call at 40,000 ms fires again. While
            // adRequestTime is still 0, the first call is always due.
            val isTimeToFetch = System.currentTimeMillis() - adRequestTime >= 30000L
            if (!adFetched or isTimeToFetch) {
                Logger.logD("$TAG: Make ad request")
                adMobFetcher.prefetchAd(this)
                adRequestTime = System.currentTimeMillis()
            }
        } else {
            Logger.logD("$TAG: View is invisible to user. No need to request a SINGLE ad")
        }
    }

    fun fetchAdForPosition(position: Int) {
        if (allowAdRequest) {
            val isTimeToFetch =
                System.currentTimeMillis() - adRequestTime >= 30000L
            //FETCH only if: 1.Ad is not fetched 2.Position changed on the new one 3.Time interval is greater than 30 sec
            if (adFetched && !isTimeToFetch && this.position == position) {
                Logger.logD("$TAG: No need to request an ad, because of one of the reasons: Ad already fetched - $adFetched" +
                        " OR is early - ${!isTimeToFetch} OR Same position")
            } else {
                Logger.logD("$TAG: Make ad request for position: $position")
                adMobFetcher.prefetchAd(this)
                adRequestTime = System.currentTimeMillis()
                this.position = position
            }
        } else {
            Logger.logD("$TAG: View is invisible to user. No need to request an ad for position: $position")
        }
    }

    override fun onFacebookAdFetched(ad: Ad?) {
        // Re-inflating on every delivery replaces whatever layout was shown, even when a Facebook
        // layout was already in place.
        setupAdView(isGoogle = false)
        adFetched = ad != null
        // ad must be a non-null NativeAd; the cast throws otherwise.
        AdViewHelper.bindFacebookNativeAdView(adView, ad as NativeAd, isLarge)
        Logger.logD("$TAG: Facebook ad fetched")

        setupViewHeight()
        adFetcherListener?.onAdFetched()
    }

    override fun onGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd?) {
        setupAdView(isGoogle = true)
        adFetched = ad != null
        // The cast relies on setupAdView having just inflated a Google layout, whose root is a
        // Google NativeAdView. This local name shadows the field.
        val adView = adView as com.google.android.gms.ads.nativead.NativeAdView
        AdViewHelper.bindUnifiedView(adView, ad, isLarge)
        Logger.logD("$TAG: Google ad fetched")

        // The success height is applied and the listener called even when ad was null; only
        // adFetched records the null.
        setupViewHeight()
        adFetcherListener?.onAdFetched()
    }

    override fun onLoadAdFailed(isGoogle: Boolean) {
        adFetched = false
        Logger.logD("$TAG: Failed to fetch " + (if (isGoogle) "Google" else "Facebook") + " ad")
        if (isGoogle) {
            googleAdfailed = true
        } else {
            facebookAdFailed = true
        }

        // The view collapses only after both networks have failed. A single failure leaves the
        // current height as it is.
        if (googleAdfailed && facebookAdFailed) {
            setupViewHeight(false)
        }
    }

    /**
     * This reports the fetcher's state, not this view's adFetched flag.
     */
    fun isAdAvailable() = adMobFetcher.isAdExists()
    fun isAdFailed() = googleAdfailed && facebookAdFailed

    interface AdFetcherListener {
        fun onAdFetched()
    }
}
