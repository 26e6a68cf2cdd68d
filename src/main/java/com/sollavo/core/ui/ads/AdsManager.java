package com.sollavo.core.ui.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Owns the app's interstitial ad: Google's when the client features name "adMob" as the ad
 * network, Facebook's otherwise, with Facebook's own unit as the fallback when Google has no ad.
 * Also sets the pace of ads: with a limited ads count, one ad (interstitial or preroll) per
 * interval.
 */
public class AdsManager implements AdLifecycleCallback {

    private static final long AD_TIME_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    private static AdsManager instance;

    private final Context context;
    private InterstitialAdInterface interstitial;
    private AdsModel adsModel;
    private long lastShownTime;

    private AdsManager(Context context) {
        this.context = context.getApplicationContext();
        MobileAds.initialize(this.context);
    }

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * The least time in ms between two ads: none when the client features don't limit the ads
     * count.
     */
    public static long getAdTimeInterval() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        return features != null && features.isLimitedAdsCount() ? AD_TIME_INTERVAL : 0;
    }

    public static void muteMobileAd(boolean mute) {
        MobileAds.setAppMuted(mute);
    }

    /**
     * Sets up and loads the interstitial of the client features' ad network. Nothing without an
     * interstitial unit (as for subscribers, whose ads are cleared).
     */
    public void initAds() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        adsModel = features != null ? features.getFeatureAds() : null;
        if (adsModel == null || (TextUtils.isEmpty(adsModel.getInterstitialUnitId())
                && TextUtils.isEmpty(adsModel.getInterstitialNoVideo()))) {
            return;
        }
        if (interstitial == null) {
            if (TextUtils.equals("adMob", adsModel.getAdNetwork())) {
                interstitial = new GoogleInterstitialAd(context, this);
            } else {
                interstitial = new FacebookInterstitialAd(context, this, false);
            }
        }
        interstitial.setupWithAdsModel(adsModel);
    }

    /**
     * Shows the loaded interstitial unless one was shown less than the ad interval ago. Returns
     * whether it was shown.
     */
    public boolean showInterstitial(Activity activity, boolean isPlaying) {
        long now = System.currentTimeMillis();
        if (interstitial == null || interstitial.isAdShowing() || !interstitial.isAdLoaded()
                || now - lastShownTime < getAdTimeInterval()) {
            return false;
        }
        boolean shown = interstitial.showWithRecycler(isPlaying, activity, null);
        if (shown) {
            lastShownTime = now;
            Logger.logD("AdsManager: showInterstitial(). " + interstitial.getAdType() + " ad shown");
        }
        return shown;
    }

    /**
     * Drops the interstitial, for subscribers.
     */
    public void clear() {
        if (interstitial != null) {
            interstitial.cancelAll();
            interstitial = null;
        }
    }

    @Override
    public void onAdFailedToLoad(InterstitialAdInterface.AdType adType, int code, String message) {
        Logger.logD("AdsManager: " + adType + " interstitial failed to load, code " + code + ": " + message);
        if (adType == InterstitialAdInterface.AdType.GOOGLE && adsModel != null
                && !TextUtils.isEmpty(adsModel.getFacebookInterstitialAd())) {
            interstitial.cancelAll();
            interstitial = new FacebookInterstitialAd(context, this, true);
            interstitial.setupWithAdsModel(adsModel);
        }
    }

    @Override
    public void onAdLoaded() {
        Logger.logD("AdsManager: interstitial loaded");
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdDisplayed() {
    }

    @Override
    public void onAdImpression() {
    }
}
