/*
 * Abstract FrameLayout that inflates a subclass layout holding a hero container and a native ad
 * view, then alternates which of the two is shown. Construction reads attributes through the
 * subclass, inflates the layout, gives the ad view the ads model from the data store, lets the
 * subclass find its views and schedules creation of the switcher five seconds later. The
 * switcher's callbacks swap visibility on the main thread, and the lifecycle methods resume, pause
 * or clear it. The adAvailable flag gates ad requests, margin changes and the switcher itself.
 */
package com.sollavo.v2.view.hero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger
import com.sollavo.v2.utils.HeroAdSwitcher
import com.sollavo.v2.view.NativeAdView
import com.bralevio.v2.rc.R

abstract class RootHeroView: FrameLayout, LifecycleObserver {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Attributes are read before inflation, so the subclass's findViews can rely on them.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        makeFirstSetup(context, attrs)
        this.initView(context)
    }

    private var heroAd: NativeAdView? = null
    private var heroContainer: View? = null
    /**
     * Stays null until the delayed setup runs, and stays null if ads were unavailable then, so
     * every lifecycle method does nothing before that.
     */
    var switcher: HeroAdSwitcher? = null
    private var adAvailable: Boolean = false
    val isAdAvailable: Boolean
        get() = adAvailable

    abstract fun layoutID(): Int
    abstract fun dataFromAttributeSet(context: Context, attrs: AttributeSet?)
    abstract fun findViews(context: Context)

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(layoutID(), this, true)
        // In the layout editor only the layout is inflated, with no ad wiring and no switcher.
        if (isInEditMode) return

        heroAd = this.findViewById(R.id.heroAd)
        // The ads model is attached only when the data store has one.
        val adsComponent = SollavoDataStore.getInstance().clientFeatures?.featureAds
        if(adsComponent != null)
            heroAd?.attachAdsModel(adsComponent)

        heroContainer = this.findViewById(R.id.heroContainer)
        findViews(context)

        setupAdSwitcher()
    }

    private fun makeFirstSetup(context: Context, attrs: AttributeSet?) {
        // Starts as true; the switcher is still null here, so no timer or ad view is touched.
        setAdAvailable(true)
        dataFromAttributeSet(context, attrs)
    }

    //////////////////////////////////////////////////////////////////
    // API
    //////////////////////////////////////////////////////////////////

    fun setAllowAdRequest(allowAdRequest: Boolean) {
        val ad = heroAd
        if(ad != null) {
            // Requests stay blocked while the view's ads are off, whatever the caller passes, yet
            // fetchAd is still called.
            ad.setAllowAdRequest(allowAdRequest && this.isAdAvailable)
            ad.fetchAd()
        }
    }

    fun setAdAvailable(value: Boolean) {
        adAvailable = value
        // Clearing the timer and blocking requests only happen once the switcher exists; turning
        // the flag back on restarts nothing until the next resume.
        if(!adAvailable && switcher != null) {
            switcher?.clearTimer()
            heroAd!!.setAllowAdRequest(false)
        }
    }

    fun setTopMargin(margin: Int) {
        val ad = heroAd
        if(this.adAvailable && ad != null) {
            // The ad view's parent must be a RelativeLayout, or this cast throws.
            val params: RelativeLayout.LayoutParams = ad.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = margin
            ad.layoutParams = params
        }
    }

    fun removeCornerRadius() {
        // Only a CardView container has a radius to clear; any other container is left unchanged.
        if (heroContainer is CardView) {
            (heroContainer as CardView).radius = 0.0f
        }
    }

    //////////////////////////////////////////////////////////////////
    // LifecycleObserver
    //////////////////////////////////////////////////////////////////

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun startSwitchTimer() {
        // Re-enables ad requests and starts the switcher when the host resumes.
        if(isAdAvailable && switcher != null) {
            heroAd!!.setAllowAdRequest(true)
            switcher?.setup(true)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun stopSwitchTimer() {
        // Blocks ad requests and stops the switcher while paused; startSwitchTimer undoes this.
        if(isAdAvailable && switcher != null) {
            heroAd!!.setAllowAdRequest(false)
            switcher?.setup(false)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun clearSwitchTimer() {
        // On destroy the timer is cleared rather than only stopped.
        if(isAdAvailable && switcher != null) {
            heroAd!!.setAllowAdRequest(false)
            switcher?.clearTimer()
        }
    }

    // Ad Switcher

    private fun setupAdSwitcher() {
        // Runs 5000 ms after construction; the switcher is built only if both this view and the ad
        // view report an ad available at that moment.
        Handler().postDelayed({
            if(isAdAvailable && heroAd!!.isAdAvailable()) {
                switcher = HeroAdSwitcher(context) { topType ->
                    // The switcher may call back off the main thread
                    Handler(Looper.getMainLooper()).post {
                        when(topType) {
                            HeroAdSwitcher.TopContainerType.HEROVIEW -> {
                                Logger.logD("RootHeroView: switch to display an ad")
                                val ad = heroAd
                                // A failed ad is never shown, so the hero container stays visible.
                                if (ad != null && !ad.isAdFailed()) {
                                    ad.visibility = View.VISIBLE
                                    // INVISIBLE keeps the container's layout space while the ad
                                    // covers it.
                                    heroContainer?.visibility = View.INVISIBLE
                                }
                            }
                            HeroAdSwitcher.TopContainerType.AD -> {
                                Logger.logD("RootHeroView: switch to display a HeroView")
                                val ad = heroAd
                                if (ad != null) {
                                    // GONE drops the ad from layout, and a new ad is fetched for
                                    // the next switch.
                                    ad.visibility = View.GONE
                                    ad.fetchAd()
                                }
                                heroContainer?.visibility = View.VISIBLE
                            }
                            else -> {}
                        }
                    }
                }
            }
        }, 5000)
    }

}
