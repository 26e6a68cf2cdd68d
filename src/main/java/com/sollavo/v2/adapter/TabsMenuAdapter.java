/*
 * Supplies ViewPager2 with one tab fragment per page model. The incoming page list is filtered:
 * the default home tab goes first, settings, contact, side and untyped pages are dropped, and only
 * podcast pages are kept while offline. It is then reversed for right-to-left locales and given
 * fresh stable IDs. createFragment maps each page type to a fragment, hands it its model and
 * position, and records it by position. setPages repeats the filtering, forgets the recorded
 * fragments and refreshes the pager, so callers can read back only fragments created since the
 * last refresh.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.EmptyFragment;
import com.sollavo.v2.fragments.FavoritesFragment;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.fragments.PlaylistFragment;
import com.sollavo.v2.fragments.PodcastsFragment;
import com.sollavo.v2.fragments.PodcastsPremiumFragment;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.sollavo.v2.fragments.RemindersFragment;
import com.sollavo.v2.fragments.ScheduleFragment;
import com.sollavo.v2.fragments.VideosFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsMenuAdapter extends FragmentStateAdapter {


    /**
     * Pages actually shown as tabs, in display order; mPageIds runs parallel to it, one ID per
     * index.
     */
    private final List<PageModel> mPages = new ArrayList<>();

    private final List<Long> mPageIds = new ArrayList<>();

    /**
     * Never reset, so each configurePages call hands out IDs not used before: three pages get 0,
     * 1, 2, and a later call with two pages gets 3, 4.
     */
    private long nextPageId;

    private final Context context;

    /**
     * Fragments built by createFragment, keyed by adapter position; a position is absent until its
     * fragment has been created.
     */
    private final Map<Integer, BaseFragment> createdPages = new HashMap<>();

    /**
     * Ends up holding whichever fragment createFragment built most recently.
     */
    BaseFragment currentTab;

    public TabsMenuAdapter(@NonNull FragmentActivity fragmentActivity, @NonNull List<PageModel> pages) {
        super(fragmentActivity);
        configurePages(pages);
        this.context = fragmentActivity;
    }

    private void configurePages(List<PageModel> list) {
        mPages.clear();
        // The default home tab is added ahead of the filtered pages, whatever the connection
        // state.
        if (SollavoDataStore.getInstance().getUseDefaultHome()) {
            mPages.add(new PageModel(PageModel.Type.HOME));
        }
            // For input PLAYLIST, SETTINGS, PODCAST with default home on, being online gives HOME,
            // PLAYLIST, PODCAST, and being offline gives HOME, PODCAST.
            for(int i=0; i < list.size(); i++){
            // Pages of an unknown type, settings, contact and side pages are never shown as tabs.
            if(list.get(i).getType() != null && list.get(i).getType() !=  PageModel.Type.SETTINGS &&
                    list.get(i).getType() !=  PageModel.Type.CONTACT && !list.get(i).isItSidePage()){

                // Offline only podcast pages are shown
                if(!ConnectionListener.getInstance().checkConnection())
                {
                    if(list.get(i).getType() == PageModel.Type.PODCAST) {
                        mPages.add(list.get(i));
                    }
                } else {
                    mPages.add(list.get(i));
                }
            }
        }
        // The reversal happens before IDs are handed out, so IDs follow the reversed order and the
        // home tab ends up last.
        if(LocaleUtils.getInstance().isRtlLocale()) Collections.reverse(mPages);
        // Because every call produces new IDs, containsItem reports none of the old ones, and
        // FragmentStateAdapter drops every earlier fragment instead of reusing one for a page that
        // may have changed.
        mPageIds.clear();
        for (int i = 0; i < mPages.size(); i++) {
            mPageIds.add(nextPageId++);
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        PageModel baseModel = mPages.get(position);

        // Types without a case here fall through to an empty fragment.
        switch (baseModel.getType()) {
            case HOME:
                currentTab = new HomeFragment();
                Logger.logD("HOME_TEST: getItem for:" + currentTab + " at position: " + position);
                break;
            case PLAYLIST:
                currentTab = new PlaylistFragment();
                break;
            case ACTIVITY:
                currentTab = new NewsFeedFragment();
                break;
            case PODCAST:
                currentTab = new PodcastsFragment();
                break;
            case PODCAST_PREMIUM:
                currentTab = new PodcastsPremiumFragment();
                // Premium podcast tabs receive the page's SKU source as an argument under the key
                // skuName.
                Bundle bundle = new Bundle();
                bundle.putString("skuName", baseModel.getSkuSource());
                currentTab.setArguments(bundle);
                break;
            case VIDEOS:
                currentTab = new VideosFragment();
                break;
            case SCHEDULE:
                currentTab = new ScheduleFragment();
                break;
            case REMINDERS:
                currentTab = new RemindersFragment();
                break;
            case FAVORITES:
                currentTab = new FavoritesFragment();
                break;
            case RECENTSHOWS:
                currentTab = new RecentShowsFragment();
                break;
            default:
                currentTab = new EmptyFragment();
                break;

        }
        Log.e("TabBaseActivity", "Created new fragment - " + currentTab.getClass());
        currentTab.setBaseModel(baseModel);
        currentTab.setTabPosition(position);
        // A later fragment for the same position replaces the earlier entry.
        createdPages.put(position, currentTab);

        return currentTab;
    }

    public void setPages(List<PageModel> pages) {
        configurePages(pages);
        // Positions may now refer to different pages, so the old position map is discarded before
        // the pager rebuilds.
        createdPages.clear();
        notifyDataSetChanged();
    }

    public BaseFragment getActuallyVisibleFragment(int position) {
        // Returns null for a position whose fragment has not been created since the last setPages.
        return createdPages.get(position);
    }

    @Override
    public int getItemCount() {return mPages.size();}

    @Override
    public long getItemId(int position) {return mPageIds.get(position);}

    @Override
    public boolean containsItem(long itemId) {return mPageIds.contains(itemId);}

    public CharSequence getPageTitle(int position) {
        return mPages.get(position).getCaption(context);
    }

    /**
     * Returns the live internal list, so changes made by a caller alter what the adapter reports
     * without notifying the pager.
     */
    public List<PageModel> getPages(){return mPages;}

    public Map<Integer, BaseFragment> getTotalFragments(){return createdPages;}
}
