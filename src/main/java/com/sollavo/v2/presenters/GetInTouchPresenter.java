/*
 * Connects a contact-options model with its screen. The presenter registers itself as the model's
 * listener and forwards model events (adapter ready, configured, failed, item tapped) to a
 * GetInTouchListener. It also builds a banner ad from the model's ad unit id. Callers trigger
 * setupAdapter and setupContactList, and call initAdAndRequest with the view group that should
 * host the banner.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.models.mvp.GetInTouchModel;

public class GetInTouchPresenter implements GetInTouchModel.GetInTouchModelListener {

    private AdView chatBannerAd;

    private com.facebook.ads.AdView facebookBannerAd;

    private GetInTouchListener listener;

    private GetInTouchModel model;

    public GetInTouchPresenter(GetInTouchModel model, GetInTouchListener listener) {
        this.model = model;
        // Registering here sends every GetInTouchModel callback through this presenter, which then
        // forwards it to the listener.
        this.model.setListener(this);
        this.listener = listener;
    }

    /**
     * Builds an unloaded banner for the model's ad unit id. When isGoogleAd is true it is a Google
     * AdView with SMART_BANNER size, otherwise a com.facebook.ads.AdView with BANNER_HEIGHT_50. A
     * null or empty id yields null, so callers must check the result.
     */
    private View getAdView(Context context) {
        View adView;
        final String adUnitId = model.getAdUnitId();
        if (!TextUtils.isEmpty(adUnitId)) {
            if (model.isGoogleAd()) {
                adView = new AdView(context);
                ((AdView)adView).setAdSize(AdSize.SMART_BANNER);
                ((AdView)adView).setAdUnitId(model.getAdUnitId());
            } else {
                adView = new com.facebook.ads.AdView(context, adUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            }
        } else {
            adView = null;
        }
        return adView;
    }

    public void initAdAndRequest(final ViewGroup container) {
        if (model.isGoogleAd()) {
            // getAdView picks the banner type with the same isGoogleAd check, so this cast matches
            // its choice as long as the flag does not change between the two calls. A null result
            // means there is no ad unit id, and adding and loading are skipped.
            chatBannerAd = (AdView) getAdView(container.getContext());
            if (chatBannerAd != null) {
                // The banner is attached to the container before the request is sent.
                container.addView(chatBannerAd);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                chatBannerAd.loadAd(adRequest);
            }
        } else {
            facebookBannerAd = (com.facebook.ads.AdView) getAdView(container.getContext());
            if (facebookBannerAd != null) {
                container.addView(facebookBannerAd);
                facebookBannerAd.loadAd();
            }
        }
    }

    @Override
    public void onItemClick(GetInTouchModel.ContactType idx) {
        // Each tap is reported to analytics before dispatch, including a contact type that matches
        // none of the cases below and so reaches no listener method.
        AnalyticsHelper.reportGetInTouchByType(idx);
        switch (idx) {
            case CALL:
                listener.onCallClicked(model.getGetInTouchModel());
                break;
            case TWITTER:
                listener.onTwitterClicked(model.getGetInTouchModel());
                break;
            case EMAIL:
                listener.onEmailClicked(model.getGetInTouchModel());
                break;
            case SMS:
                listener.onSmsClicked(model.getGetInTouchModel());
                break;
        }
    }

    @Override
    public void adapterConfigured(ContactUsAdapter adapter) {
        listener.adapterConfigured(adapter);
    }

    @Override
    public void configuredSuccess() {
        listener.OnConfigured();
    }

    @Override
    public void failedToConfigure() {
        listener.failedToConfigure();
    }

    /**
     * The model builds the adapter, and the result reaches the view through adapterConfigured
     * above.
     */
    public void setupAdapter() {
        model.generateAdapter();
    }

    /**
     * List setup is left to the model, and any outcome it reports arrives through the overridden
     * callbacks above.
     */
    public void setupContactList() {
        model.setupList();
    }


    public interface GetInTouchListener {
        void onCallClicked(com.sollavo.core.models.GetInTouchModel model);

        void onTwitterClicked(com.sollavo.core.models.GetInTouchModel model);

        void onEmailClicked(com.sollavo.core.models.GetInTouchModel model);

        void onSmsClicked(com.sollavo.core.models.GetInTouchModel model);

        void adapterConfigured(ContactUsAdapter adapter);

        void failedToConfigure();

        void OnConfigured();
    }
}
