package com.clockbyte.admobadapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.bralevio.v2.rc.R;

import java.util.Arrays;

/**
 * Fills a native ad's layout (ad_unified_view_item / facebook_ad_view_item and their large
 * variants) with a loaded ad and hands the layout to the ad network, which then counts its
 * impressions and clicks.
 */
public class AdViewHelper {

    private AdViewHelper() {
    }

    public static void bindFacebookNativeAdView(View adView, NativeAd nativeAd, boolean isLarge) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        Button callToAction = adView.findViewById(R.id.ad_call_to_action);
        MediaView media = adView.findViewById(R.id.ad_media);
        ImageView icon = adView.findViewById(R.id.ad_icon);
        headline.setText(nativeAd.getAdHeadline());
        body.setText(nativeAd.getAdBodyText());
        callToAction.setText(nativeAd.getAdCallToAction());
        callToAction.setVisibility(nativeAd.getAdCallToAction() != null ? View.VISIBLE : View.INVISIBLE);
        // The small layout shows the icon beside the text, the large one the media above it.
        media.setVisibility(isLarge ? View.VISIBLE : View.GONE);
        icon.setVisibility(isLarge ? View.GONE : View.VISIBLE);
        nativeAd.registerViewForInteraction(adView, media, icon, Arrays.asList(headline, callToAction));
    }

    public static void bindUnifiedView(com.google.android.gms.ads.nativead.NativeAdView adView,
                                       com.google.android.gms.ads.nativead.NativeAd nativeAd, boolean isLarge) {
        if (nativeAd == null) {
            return;
        }
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setNativeAd(nativeAd);
    }
}
