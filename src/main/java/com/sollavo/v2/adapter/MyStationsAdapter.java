/*
 * Builds up to two ViewPager pages, one for favorite stations and one for recent ones. Each page
 * is a RecyclerView list with its own BrowseListAdapterV2, and all of it is built once in the
 * constructor from the stored preference lists. The pages are reversed for right-to-left locales,
 * and getCorrectItem gives the index the favorites page lands on after that reversal. The items
 * listener is called once, during construction, with whether any page exists.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.SimpleDividerItemDecoration;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;

public class MyStationsAdapter extends PagerAdapter {

  public interface listItemsListener {
    void onItemsChanged(boolean isNotEmpty);
  }

  ArrayList<Item> items = new ArrayList<>();
  BrowseListAdapterV2.OnClickListener listener;
  /**
   * Holds only the adapter created last: the recents adapter when both pages exist.
   */
  BrowseListAdapterV2 adapter;
  Context context;

  /**
   * Example: in a right-to-left locale with both pages, the order becomes [recents, favorites] and
   * this is 1. In every other case it stays 0.
   */
  int correctItem;


  private class Item {
    View view;
    String title;
    RecyclerView.Adapter adapter;

    Item(View view, String title, RecyclerView.Adapter adapter) {
      this.view = view;
      this.title = title;
      this.adapter = adapter;
    }
  }

  public MyStationsAdapter(Context context, BrowseListAdapterV2.OnClickListener listener, listItemsListener itemsListener) {
    this.context = context;
    this.listener = listener;
    // Both lists are copied from preferences at construction; the pages do not follow later
    // changes to them.
    ArrayList recents = new ArrayList<>(PreferenceSettings.getInstance().readRecentList());
    ArrayList favorites = new ArrayList<>(PreferenceSettings.getInstance().getStationsFromFavorites());

    if (favorites.size() > 0) {
      adapter = new BrowseListAdapterV2(this.context, favorites, listener);
      String title = LocaleUtils.getInstance().getString(R.string.menu_title_favorites);
      Item item = generateItem(adapter, title);
      items.add(item);
    }

    if (recents.size() > 0) {
      adapter = new BrowseListAdapterV2(this.context, recents, listener);
      String title = LocaleUtils.getInstance().getString(R.string.my_station_recent_page);
      Item item = generateItem(adapter, title);
      items.add(item);
    }

    // Called before the page order and correctItem are settled, and never called again after
    // construction.
    itemsListener.onItemsChanged(recents.size() != 0 || favorites.size() != 0);

    correctItem = 0;
    if (LocaleUtils.getInstance().isRtlLocale()) {
      Collections.reverse(items);

      if (items.size() == 2) {
        correctItem = 1;
      }
    }
  }

  private Item generateItem(RecyclerView.Adapter adapter, String title) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Each page view is inflated once with no parent. instantiateItem adds this same view to the
    // container, and destroyItem removes it, so the view can be added again when the page comes
    // back.
    View view = inflater.inflate(R.layout.favorites_list, null, false);
    RecyclerView listView = view.findViewById(R.id.listView);
    listView.setLayoutManager(new LinearLayoutManager(context));
    listView.addItemDecoration(new SimpleDividerItemDecoration(context));
    listView.setAdapter(adapter);
    return new Item(view, title, adapter);

  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position) {
    View view = items.get(position).view;
    container.addView(view);
    return view;
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    container.removeView((View) object);
  }

  public int getCorrectItem() {
    return correctItem;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    // Pages are keyed by their view, since instantiateItem returns the view itself.
    return view == object;
  }

  @Nullable
  @Override
  public CharSequence getPageTitle(int position) {
    return items.get(position).title;
  }
}
