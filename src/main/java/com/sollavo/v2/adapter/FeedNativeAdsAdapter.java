/*
 * Wraps a data adapter and places each ad k before data row adStartPosition + k *
 * noOfDataBetweenAds, so the ad's list position is that row plus k. Counts, view types and binds
 * map list positions back to data rows by walking the ads in order. Any change in the wrapped
 * adapter refreshes the whole list, because ad positions shift with the data. Ad views are kept as
 * they are created, so setCanRequestAd can switch fetching on or off for all of them.
 */
package com.sollavo.v2.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.view.NativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows another adapter's rows with native ads between them: the first ad before data row
 * adStartPosition, then one every noOfDataBetweenAds rows (a single ad when that is 0 or less),
 * at most limitOfAds, and never after the last row. Ad rows fetch only while ads may be
 * requested (the page is on screen).
 */
public class FeedNativeAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Marks ad rows in getItemViewType and onCreateViewHolder, so the wrapped adapter's own view
     * types must differ from it.
     */
    private static final int AD_VIEW_TYPE = 0xADAD;

    private final boolean useLargeImage;
    private final ClientFeaturesModel featuresModel;
    /**
     * Every ad view ever created, whether bound or recycled, so that setCanRequestAd reaches each
     * one.
     */
    private final List<NativeAdView> adViews = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private int noOfDataBetweenAds;
    private int adStartPosition;
    /**
     * With no limit set, the number of ads is bounded only by the data count.
     */
    private int limitOfAds = Integer.MAX_VALUE;
    /**
     * Applied to ad views when they are bound and whenever the flag changes.
     */
    private boolean canRequestAd;

    public FeedNativeAdsAdapter(boolean useLargeImage, ClientFeaturesModel featuresModel) {
        this.useLargeImage = useLargeImage;
        this.featuresModel = featuresModel;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // Ad positions depend on the data count and data positions, so any change, even a single
        // moved item, refreshes the whole wrapped list.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
        // Recounts at once, since rows and ads both come from the new adapter.
        notifyDataSetChanged();
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        this.noOfDataBetweenAds = noOfDataBetweenAds;
    }

    public void setAdStartPosition(int adStartPosition) {
        // Negative starts are clamped to 0, which puts the first ad at the top.
        this.adStartPosition = Math.max(0, adStartPosition);
    }

    public void setLimitOfAds(int limitOfAds) {
        this.limitOfAds = limitOfAds;
    }

    public void setCanRequestAd(boolean canRequestAd) {
        this.canRequestAd = canRequestAd;
        // Turning requests on also fetches at once for ad views that already exist.
        for (NativeAdView adView : adViews) {
            adView.setAllowAdRequest(canRequestAd);
            if (canRequestAd) {
                adView.fetchAd();
            }
        }
    }

    /**
     * How many ads come before data row dataPosition, to turn it into a list position.
     */
    public int getAdCount(int dataPosition) {
        // Example: with start 2, every 3 rows and 8 data rows, data row 5 has ads 0 and 1 (before
        // rows 2 and 5) ahead of it, so the result is 2 and its list position is 7.
        int ads = adsInList();
        int before = 0;
        while (before < ads && dataRowOfAd(before) <= dataPosition) {
            before++;
        }
        return before;
    }

    /**
     * The data row that ad number ad is placed before; ad 0 goes before adStartPosition.
     */
    private int dataRowOfAd(int ad) {
        return adStartPosition + ad * noOfDataBetweenAds;
    }

    private int adsInList() {
        int dataCount = adapter != null ? adapter.getItemCount() : 0;
        int ads = 0;
        // Counts ads while each still lands before an existing data row. A spacing of 0 or less
        // stops after the first ad. Example: start 2, spacing 3 and 8 rows give ads before rows 2
        // and 5, but not before 8, so 2 ads.
        while (ads < limitOfAds && dataRowOfAd(ads) < dataCount && (ads == 0 || noOfDataBetweenAds > 0)) {
            ads++;
        }
        return ads;
    }

    /** The ad shown at a list position, or -1 for a data row. */
    private int adAt(int position) {
        int ads = adsInList();
        // Ad k sits at list position dataRowOfAd(k) + k. The loop stops once an ad lies past
        // position, since the positions only grow. In the example, ads sit at 2 and 6.
        for (int ad = 0; ad < ads && dataRowOfAd(ad) + ad <= position; ad++) {
            if (dataRowOfAd(ad) + ad == position) {
                return ad;
            }
        }
        return -1;
    }

    private int dataRowAt(int position) {
        int ads = adsInList();
        int before = 0;
        // Counts the ads above position and subtracts them. Example: list position 7 has ads at 2
        // and 6 above it, which gives data row 5.
        while (before < ads && dataRowOfAd(before) + before < position) {
            before++;
        }
        return position - before;
    }

    @Override
    public int getItemCount() {
        // An unset adapter yields an empty list, so the position methods below are never asked
        // while adapter is null.
        return adapter != null ? adapter.getItemCount() + adsInList() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Ad rows take the shared ad type. Other rows take the wrapped adapter's type for their
        // data row.
        return adAt(position) >= 0 ? AD_VIEW_TYPE : adapter.getItemViewType(dataRowAt(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Data rows are created by the wrapped adapter with its own view type.
        if (viewType != AD_VIEW_TYPE) {
            return adapter.onCreateViewHolder(parent, viewType);
        }
        NativeAdView adView = new NativeAdView(parent.getContext(), useLargeImage);
        adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (featuresModel != null && featuresModel.getFeatureAds() != null) {
            adView.attachAdsModel(featuresModel.getFeatureAds());
        }
        // Ad views are remembered for setCanRequestAd; the list only grows as ad holders are
        // created.
        adViews.add(adView);
        return new RecyclerView.ViewHolder(adView) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Rows are told apart by their view class here, not by view type. An ad view is given the
        // current request flag before it fetches for its list position.
        if (holder.itemView instanceof NativeAdView) {
            NativeAdView adView = (NativeAdView) holder.itemView;
            adView.setAllowAdRequest(canRequestAd);
            adView.fetchAdForPosition(position);
        } else {
            adapter.onBindViewHolder(holder, dataRowAt(position));
        }
    }
}
