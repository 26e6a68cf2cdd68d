/*
 * Contract for interstitial wrappers: set up from an AdsModel, load, query state, show for the
 * current playback state, and report events through an AdLifecycleCallback.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel

interface InterstitialAdInterface {
    fun load()
    fun cancelAll()
    fun isAdLoaded(): Boolean
    fun isAdLoading(): Boolean
    fun isAdShowing(): Boolean
    fun setupWithAdsModel(adsModel: AdsModel)
    /**
     * recycler defaults to null so callers may omit it.
     */
    fun showWithRecycler(isPlaying: Boolean, activity: Activity, recycler: RecyclerView? = null): Boolean
    fun setListener(adLoadListener: AdLifecycleCallback)
    fun getAdType(): AdType
    enum class AdType {
        GOOGLE, FACEBOOK
    }
}
