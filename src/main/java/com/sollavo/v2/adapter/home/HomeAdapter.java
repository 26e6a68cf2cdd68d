/*
 * Backs a home screen grid in which adapter position 0 can hold a hero header and every later
 * position shows one feed tile. The hero type, current show, playing song, hero image and hero
 * list are set from outside through the setters. getItemType turns them into one of four view
 * types for position 0, and the item count and tile index mapping both depend on that result.
 * createHolder builds hero views, adds them to the lifecycle and tracks them so removeObserver can
 * detach them. setupHeroListWithCurrent keeps the now-playing item at the head of the hero list,
 * and findRelatedTile links each hero item to a tile.
 */
package com.sollavo.v2.adapter.home;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.models.section.HeroItem;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.TwitterTextView;
import com.sollavo.v2.view.hero.HeroView;
import com.sollavo.v2.view.hero.RootHeroView;
import com.sollavo.v2.view.hero.SectionHeroView;
import com.sollavo.v2.viewholder.hero.ScrollHeroViewHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HomeAdapter extends HomeTilesAdapter<HomeViewHolder> {

  private static final String TAG = "HomeAdapter";

  /**
   * View type constants; only position 0 can resolve to TYPE_SHOW, TYPE_SONG or TYPE_SCROLLABLE,
   * and every tile position is TYPE_FEED.
   */
  private static final int TYPE_SHOW = 0;
  private static final int TYPE_SONG = 1;
  private static final int TYPE_FEED = 2;
  private static final int TYPE_SCROLLABLE = 3;

  private ShowModel mCurrentShow;
  private SongModel mPlayingSong;
  private String mHeroImage;
  /**
   * Owned copy of the tiles, refilled by setFeed; tile index = adapter position minus one when a
   * hero header is shown.
   */
  private final List<TileModel> mTiles = new ArrayList<>();
  private OnItemClickListener mListener;
  private FeedModel.HeroType mHeroType;
  private float mHeroRatio;
  private FragmentActivity fragmentActivity;
  private RootHeroView heroView;
  /**
   * Every hero view added as a lifecycle observer in createHolder, kept so removeObserver can
   * detach them all.
   */
  private final List<RootHeroView> observedHeroViews = new ArrayList<>();
  /**
   * True only for a three column grid whose features ask for tile margins; it selects the tile
   * layout, the scale type, and whether several size and text tweaks are skipped.
   */
  private boolean isTileHasMargins = false;
  private Lifecycle lifecycle;
  private boolean allowAdRequest = false;
  private boolean isAdAvailable = false;

  /**
   * Hero items for the scrollable hero; a non-empty list makes position 0 TYPE_SCROLLABLE whatever
   * the hero type.
   */
  private ArrayList<HeroItem> heroesList = new ArrayList<>();

  public HomeAdapter(FragmentActivity activity, Lifecycle lifecycle) {
    super(activity, lifecycle);
    try {
      fragmentActivity = activity;
      this.lifecycle = lifecycle;        
      PageFeatureModel pageFeatures = SollavoDataStore.getInstance().getFeaturesModel();
      if (pageFeatures != null) {
        // A station-specific count wins; 0 or less means none was found, so the page-wide count
        // from the features model is used.
        int numOfColumns = getNumOfColumns();
        if (numOfColumns <= 0) {
          numOfColumns = pageFeatures.getNumOfColumns();
        }
        boolean areThreeColumnsSelected = numOfColumns == 3;
        isTileHasMargins = areThreeColumnsSelected && pageFeatures.getUseTileMargin();
        isAdAvailable = pageFeatures.isExtraAdAvailable();
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
      isTileHasMargins = true;
      isAdAvailable = false;
    }
  }

  private int calculateHeroHeight(Context ctx) {
    int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
    // Hero height is 30% of screen height, using integer math: a 2000 px tall screen gives 600 px.
    return screenHeight * 30 / 100;
  }

  /**
   * Links each hero item to the first tile whose source equals the item's open list;
   * TextUtils.equals also matches two nulls. It runs again on every setFeed, so links follow the
   * current tiles.
   */
  private void findRelatedTile() {
    if (heroesList == null || heroesList.isEmpty()) return;
    for (HeroItem item: heroesList) {
      for (TileModel tile: mTiles) {
        if(TextUtils.equals(tile.getSource(), item.getOpenList())){
          item.setRelatedTile(tile);
          break;
        }
      }
    }
  }

  private int getNumOfColumns() {
    String stationId = SollavoDataStore.getInstance().getCurrentStationId();
    // The full radio app reads the global page entry instead of the current station.
    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) stationId = PageFeatureModel.GLOBAL_PAGES_KEY;
    PageFeatureModel pageFeatures = SollavoDataStore.getInstance().getClientFeatures();
    if (pageFeatures != null) {
      StationModel station = pageFeatures.getStation(stationId);
      if (station != null) {
        return station.getNumOfColumns();
      }
    }
    // 0 signals no station entry; callers then fall back to the page-wide column count.
    return 0;
  }

  @Override
  public int getItemType(int position) {
    // With no hero type set, position 0 is a plain tile.
    if (position == 0 && mHeroType != null) {



      if (heroesList != null && !heroesList.isEmpty()) return TYPE_SCROLLABLE;

      // SHOW falls back to a tile without a show. IMAGE always gives TYPE_SHOW, even with no
      // image. SONG prefers the song, then the show, then a tile. Any other hero type falls
      // through to TYPE_FEED.
      switch (mHeroType) {
        case SHOW: {
          if (mCurrentShow != null) {
            return TYPE_SHOW;
          }
          return TYPE_FEED;
        }
        case IMAGE: {
          return TYPE_SHOW;
        }
        case SONG: {
          if (mPlayingSong != null) {
            return TYPE_SONG;
          } else if (mCurrentShow != null) {
            return TYPE_SHOW;
          }
          return TYPE_FEED;
        }
      }
    }

    return TYPE_FEED;
  }

  /**
   * Decides header status separately from getItemType. For SHOW or IMAGE it needs a show or a
   * non-empty hero image; for SONG it needs a song or a show.
   */
  @Override
  public boolean isHeader(int position) {
    if (position == 0 && mHeroType != null) {
      boolean hasHeader = false;
      switch (mHeroType) {
        case SHOW:
        case IMAGE: {
          hasHeader = mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
          break;
        }
        case SONG: {
          hasHeader = mPlayingSong != null || mCurrentShow != null;
          break;
        }
      }

      // Without a current show, song or image, a non-empty hero list still makes a header.
      if (!hasHeader) {
        if (heroesList != null) {
          hasHeader = !heroesList.isEmpty();
        }
      }

      return hasHeader;
    }

    return false;
  }

  @Override
  public void removeObserver() {
    // With no lifecycle the tracked list is left as it is.
    if (lifecycle != null) {
      for (RootHeroView view : observedHeroViews) {
        lifecycle.removeObserver(view);
      }
      observedHeroViews.clear();
    }
  }

  @Override
  public void setAllowAdRequest(boolean allowAdRequest) {
    // Stored so hero views created later in createHolder start with the same setting. Only the
    // most recent heroView gets the change now.
    this.allowAdRequest = allowAdRequest;

    if (heroView != null) heroView.setAllowAdRequest(allowAdRequest);
  }

  /**
   * Puts the now-playing item at the head of the hero list. It needs client features with the
   * current-to-heroes flag on and a non-empty list; otherwise it does nothing.
   */
  private void setupHeroListWithCurrent() {
    PageFeatureModel pageFeatures = SollavoDataStore.getInstance().getClientFeatures();
    if (pageFeatures != null) {
      boolean showCurrentAsHero = pageFeatures.isCurrentToHeroes();
      if (heroesList == null || heroesList.isEmpty() || !showCurrentAsHero) {
        Logger.logD(TAG + ": heroes list is empty. Skip configuration");
        return;
      }

      // The item is built from the state that matches the hero type: show image, name and
      // description; song image, title and artist; or only the URL for an image hero.
      HeroItem currentItem = null;
      if (mHeroType == FeedModel.HeroType.SHOW && mCurrentShow != null) {
        if (currentItem == null) currentItem = new HeroItem();
        currentItem.setUrl(mCurrentShow.getImageUrl());
        currentItem.setTitle(mCurrentShow.getName());
        currentItem.setSubtitle(mCurrentShow.getDescription());
      } else if (mHeroType == FeedModel.HeroType.SONG && mPlayingSong != null) {
        if (currentItem == null) currentItem = new HeroItem();
        currentItem.setUrl(mPlayingSong.getImageUrl());
        currentItem.setTitle(mPlayingSong.getTitle());
        currentItem.setSubtitle(mPlayingSong.getArtist());
      } else if (mHeroType == FeedModel.HeroType.IMAGE && mHeroImage != null) {
        if (currentItem == null) currentItem = new HeroItem();
        currentItem.setUrl(mHeroImage);
      }

      if (currentItem != null) {
        // The "CurrentShow" marker makes repeated calls replace the head item instead of stacking
        // copies. For example, [A, B] becomes [Current, A, B], and a new song then gives
        // [Current', A, B]. get(0) cannot fail because emptiness was checked above.
        currentItem.setOpenList("CurrentShow");
        if (TextUtils.equals("CurrentShow", heroesList.get(0).getOpenList())) {
          Logger.logD("First Item is already currentShow item. Upgrade it");
          heroesList.set(0, currentItem);
        } else {
          Logger.logD("First Item is NOT currentShow item.Add it");
          heroesList.add(0, currentItem);
        }
      }
    }
  }

  /**
   * One extra slot for the hero header whenever position 0 is not a tile: 6 tiles with a hero give
   * 7 items.
   */
  @Override
  public int getItemsCount() {
    if (getItemViewType(0) != TYPE_FEED) return mTiles.size() + 1;
    return mTiles.size();
  }

  /**
   * Maps an adapter position to a tile index. With a hero, position 3 is tile 2 and position 0
   * gives -1, which click handlers reject as negative.
   */
  @Override
  public int getTilePosition(int adapterPosition) {
    if (getItemViewType(0) != TYPE_FEED) return adapterPosition - 1;
    return adapterPosition;
  }

  @Override
  public void setCurrentShow(ShowModel show) {
    Log.d(TAG, "setting current show");
    // A null show is ignored, so the last show is kept rather than cleared.
    if (show == null) {
      return;
    }

    // An equal show causes neither a hero list rebuild nor a refresh.
    boolean update = show.equals(mCurrentShow);
    if (!update) {
      mCurrentShow = show;
      setupHeroListWithCurrent();
    }


    // an unchanged show, or any show while the hero shows a playing song, needs no refresh
    if ((mHeroType != null && mHeroType == FeedModel.HeroType.SONG && mPlayingSong != null) || update) {
      return;
    }

    Log.d(TAG, "current show is set");
    notifyDataSetChanged();
  }

  @Override
  public void search(@NotNull String query) {
    // stub
  }

  /**
   * Replaces the tiles, relinks hero items to the new tiles, then redraws everything.
   */
  public void setFeed(List<TileModel> tiles) {
    mTiles.clear();
    if (tiles != null) {
      mTiles.addAll(tiles);
    }
    findRelatedTile();
    notifyDataSetChanged();
  }

  @Override
  public void setFeeds(@Nullable FeedModel currentFeed, boolean onlyMyStation) {
    // Each hero setter below may call notifyDataSetChanged on its own, so one feed can cause
    // several refreshes.
    if (currentFeed != null) {
      setHeroType(currentFeed.getHeroType());
      setHeroImage(currentFeed.getHeroImage());
      setHeroRatio(currentFeed.getHeroRatio());
      // An empty or missing hero list in the feed keeps the previous heroes instead of clearing
      // them.
      if (currentFeed.getHeroesList() != null && !currentFeed.getHeroesList().isEmpty()) {
        heroesList.clear();
        heroesList.addAll(currentFeed.getHeroesList());
      }
      // Runs after the heroes are copied so the now-playing item is put in front of the new list.
      // setFeed then links the heroes to the new tiles.
      setupHeroListWithCurrent();
      setFeed(currentFeed.getTiles());
    }
  }

  public void setHeroImage(String heroImage) {
    // While mHeroImage is null, every call refreshes, even when the new value is also null.
    if (mHeroImage != null && mHeroImage.equals(heroImage)) {
      return;
    }

    mHeroImage = heroImage;

    notifyDataSetChanged();
  }

  public void setHeroRatio(float heroRatio) {
    // Exact float comparison; any change to the ratio causes a full refresh.
    if (mHeroRatio == heroRatio) {
      return;
    }

    mHeroRatio = heroRatio;

    notifyDataSetChanged();
  }

  public void setHeroType(FeedModel.HeroType heroType) {
    // Setting null again while already null still refreshes.
    if (mHeroType != null && mHeroType == heroType) {
      return;
    }

    mHeroType = heroType;
    notifyDataSetChanged();
  }

  @Override
  public void setOnItemClickListener(@NonNull OnItemClickListener listener) {
    mListener = listener;
  }

  @Override
  public void setPlayingSong(SongModel song) {

    Log.d(TAG, "setting current song");
    // A null song is accepted and clears the playing song; an equal song changes nothing.
    boolean update = mPlayingSong != null && mPlayingSong.equals(song);
    if (!update) {
      mPlayingSong = song;
      setupHeroListWithCurrent();
    }

    // The view refreshes only when the hero type is SONG or unset, because other hero types never
    // show the song.
    if ((mHeroType != null && mHeroType != FeedModel.HeroType.SONG) || update) {
      return;
    }

    Log.d(TAG, "current song is set");
    notifyDataSetChanged();
  }

  @Override
  @NotNull
  public HomeViewHolder createHolder(@NotNull ViewGroup parent, int viewType) {
    Log.e("Timing", "onCreateViewHolder");
    // TYPE_SHOW, TYPE_SONG and any unknown type all build a HeroView. The heroView field always
    // points at the last hero view created, and setAllowAdRequest acts only on that one;
    // removeObserver acts on every hero view created.
    switch (viewType) {
      case TYPE_SHOW:
      case TYPE_SONG:
      default:
        Logger.logD("Setup her view");
        heroView = new HeroView(parent.getContext());
        ViewGroup.LayoutParams oldParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calculateHeroHeight(parent.getContext()));
        heroView.setLayoutParams(oldParams);

        heroView.setAdAvailable(isAdAvailable);
        heroView.removeCornerRadius();
        if (lifecycle != null) lifecycle.addObserver(heroView);
        observedHeroViews.add(heroView);
        heroView.setAllowAdRequest(allowAdRequest);
        return new HeroViewHolder(heroView);

      case TYPE_SCROLLABLE:
        heroView = new SectionHeroView(parent.getContext());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calculateHeroHeight(parent.getContext()));
        heroView.setLayoutParams(params);
        heroView.setAdAvailable(isAdAvailable);
        heroView.removeCornerRadius();
        lifecycle.addObserver(heroView);
        observedHeroViews.add(heroView);

        // The click index i is passed to getItemViewType, so onHeroClick runs only for a SHOW hero
        // whose index resolves to TYPE_SCROLLABLE. The current show passed on may be null.
        return new ScrollHeroViewHolder(heroView, fragmentActivity, heroesList, (view, i) -> {
          if (mListener != null) {
            if (mHeroType == FeedModel.HeroType.SHOW && getItemViewType(i) == TYPE_SCROLLABLE) mListener.onHeroClick(mCurrentShow, heroView);
          }
          Logger.logD("On Hero item click");
          return null;
        });
      case TYPE_FEED:
        // The margin layout is used only for a three column grid with tile margins turned on.
        int layoutId = isTileHasMargins ? R.layout.item_home_tile : R.layout.item_home_tile_new;
        LayoutInflater inflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tileHolderView = inflater.inflate(layoutId, parent, false);
        Log.e("Timing", "onCreateViewHolder. Created TileViewHolder");
        return new TileViewHolder(tileHolderView);
    }
  }

  /**
   * Same count as getItemsCount: tiles plus one slot when position 0 is a hero.
   */
  @Override
  public int getItemCount() {
    if (getItemViewType(0) != TYPE_FEED) return mTiles.size() + 1;
    return mTiles.size();
  }

  /**
   * Binds one feed tile. It is either a web view card for an imageless WEB tile or an image and
   * text card. It also maps clicks and long clicks back to mTiles through getTilePosition.
   */
  public class TileViewHolder extends HomeViewHolder implements View.OnLongClickListener {

    TextView tvTitle;
    TwitterTextView tvSubtitle;
    ViewGroup imagesContainer;
    ViewGroup textContainer;
    SimpleDraweeView ivImage;
    View itemView;
    /**
     * Square tile side in pixels for grids of one or two columns; it stays 0 for three columns,
     * where the layout sets the size.
     */
    int defaultHeight = 0;
    ImageView socialImg;
    CardView originalTile;
    CardView webTile;
    WebView tileWebView;
    int numOfColumns;
    /**
     * Card radius, compat padding and subtitle size captured at creation, so a rebind can restore
     * them after another tile changed them.
     */
    float defaultCardRadius;
    boolean defaultCardCompatPadding;
    float defaultSubtitleTextSize;

    TileViewHolder(View v) {
      super(v);

      // Any failure here leaves the fields that come after it unset; the exception is only
      // printed.
      try {
        itemView = v;
        tvTitle = itemView.findViewById(R.id.home_tile_title);
        socialImg = itemView.findViewById(R.id.social_icon);
        if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp() && LocaleUtils.getInstance().isRtlLocale())
          tvTitle.setGravity(Gravity.RIGHT);
        tvSubtitle = itemView.findViewById(R.id.home_tile_subtitle);
        ivImage = itemView.findViewById(R.id.home_tile_image);
        imagesContainer = itemView.findViewById(R.id.images_container);
        textContainer = itemView.findViewById(R.id.tile_text_container);
        webTile = itemView.findViewById(R.id.webTileHolder);
        originalTile = itemView.findViewById(R.id.originalTileHolder);
        tileWebView = itemView.findViewById(R.id.tileWebView);
        if (imagesContainer instanceof CardView) {
          defaultCardRadius = ((CardView) imagesContainer).getRadius();
          defaultCardCompatPadding = ((CardView) imagesContainer).getUseCompatPadding();
        }
        defaultSubtitleTextSize = tvSubtitle.getTextSize();
        itemView.setOnLongClickListener(this);
        numOfColumns = HomeAdapter.this.getNumOfColumns();
        if (numOfColumns <= 0) {
          numOfColumns = SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns();
        }
        DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
        // For one or two columns the tile becomes a square of screen width divided by columns, for
        // example 1080 / 2 = 540 px.
        if (numOfColumns <= 2) {
          defaultHeight = displayMetrics.widthPixels / numOfColumns;
          itemView.setLayoutParams(new GridLayoutManager.LayoutParams(defaultHeight, defaultHeight));
        }
        // A single column lets the text wrap its content. Otherwise the text gets weight 40,
        // against the image container's weight 60 set in changeImageContainerSize.
        if (numOfColumns == 1) textContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        else textContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 40f));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * isZeroWeight is true when the tile has no image. The container then wraps content and drops
     * its card corners and padding; with an image the captured card defaults come back.
     */
    private void changeImageContainerSize(boolean isZeroWeight) {
      // The margin layout keeps its own sizing unless isGalatzApp is true.
      if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) return;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 60f);
      if (isZeroWeight) {
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (imagesContainer instanceof CardView) {
          ((CardView) imagesContainer).setRadius(0.f);
          ((CardView) imagesContainer).setUseCompatPadding(false);
        }
      } else {
        if (imagesContainer instanceof CardView) {
          ((CardView) imagesContainer).setRadius(defaultCardRadius);
          ((CardView) imagesContainer).setUseCompatPadding(defaultCardCompatPadding);
        }
        if (numOfColumns == 1) {
          // For a 1080 px single column tile the image container is 1080 * 60 / 100 = 648 px tall.
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, defaultHeight * 60 / 100); // Make image container 60% of tile height
        }
      }

      if (numOfColumns == 1) {
        // The single column tile's height becomes wrap content so the text below the image fits.
        itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      }

      imagesContainer.setLayoutParams(params);
    }

    @DrawableRes
    private int getDrawableResId(TileModel tileModel) {
      boolean isRtl = LocaleUtils.getInstance().isRtlLocale();
      switch (tileModel.getType()) {
        case FACEBOOK:
          return isRtl ? R.drawable.ic_tile_facebook_rtl : R.drawable.ic_tile_facebook;
        case INSTAGRAM:
          return isRtl ? R.drawable.ic_tile_instagram_rtl : R.drawable.ic_tile_instagram;
        case TWITTER:
          return isRtl ? R.drawable.ic_tile_twitter_rtl : R.drawable.ic_tile_twitter;
        case VIDEO:
          return isRtl ? R.drawable.ic_tile_video_rtl : R.drawable.ic_tile_video;
        case STREAM:
        case LISTEN_AGAIN:
          return isRtl ? R.drawable.ic_tile_listen_rtl : R.drawable.ic_tile_listen;
        case PRIVATE_COLLECTION:
          return isRtl ? R.drawable.ic_tile_private_collection_rtl : R.drawable.ic_tile_private_collection;
        case PAGE_LINK:
          return isRtl ? R.drawable.link_rtl : R.drawable.link;
        case PODCAST:
          return isRtl ? R.drawable.ic_tile_podcast_rtl : R.drawable.ic_tile_podcast;
        default:
          String url = tileModel.getClickUrl();
          if (!TextUtils.isEmpty(url)) {
            if(url.toLowerCase().startsWith("market:")) {
              return isRtl ? R.drawable.ic_tile_playmarket_rtl : R.drawable.ic_tile_playmarket;
            } else if(url.toLowerCase().startsWith("whatsapp:")) {
              return isRtl ? R.drawable.ic_tile_whatsap_rtl : R.drawable.ic_tile_whatsap;
            }
          }
          return isRtl ? R.drawable.ic_tile_article_rtl : R.drawable.ic_tile_article;
      }
    }

    @Override
    public void handleClick(@NotNull View v) {
      if (mListener != null) {
        // Adapter positions are shifted past the hero header; a negative index is logged instead
        // of read from mTiles.
        int position = getTilePosition(getAdapterPosition());
        if (position >= 0) {
          mListener.onTileClick(mTiles.get(position), position, itemView);
        } else Logger.logE("FATAL ERROR: Position less then 0");
      }
    }

    @Override
    public void onBindView(int position) {
      TileModel tile = mTiles.get(position);
      // A WEB tile with no image is shown as a live web page instead of the image card.
      if (tile.getType() == TileModel.Type.WEB && TextUtils.isEmpty(tile.getImageUrl())) {
        webTile.setVisibility(View.VISIBLE);
        originalTile.setVisibility(View.GONE);
        tileWebView.clearFocus();
        // Every touch on the web view is consumed, so the page cannot be scrolled or tapped; a
        // finger lift opens the tile like a normal click.
        tileWebView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
              handleClick(view);
            }
            return true;
          }
        });
        tileWebView.getSettings().setLoadWithOverviewMode(true);
        tileWebView.getSettings().setUseWideViewPort(false);
        tileWebView.setInitialScale(100);
        tileWebView.getSettings().setBuiltInZoomControls(true);
        tileWebView.getSettings().setDisplayZoomControls(false);
        tileWebView.getSettings().setSupportZoom(false);
        tileWebView.getSettings().setAppCacheEnabled(true);
        tileWebView.getSettings().setDatabaseEnabled(true);
        tileWebView.getSettings().setDomStorageEnabled(true);
        tileWebView.setHorizontalScrollBarEnabled(false);
        tileWebView.setVerticalScrollBarEnabled(false);
        tileWebView.setWebChromeClient(new WebChromeClient());
        tileWebView.setWebViewClient(new WebViewClient());
        String newUA = tileWebView.getSettings().getUserAgentString();
        tileWebView.getSettings().setUserAgentString(newUA);
        tileWebView.loadUrl(tile.getSourceUrl());
      } else {
        webTile.setVisibility(View.GONE);
        originalTile.setVisibility(View.VISIBLE);

        if (!isTileHasMargins) {
          originalTile.setRadius(fragmentActivity.getResources().getDimension(R.dimen.tab_indicator));
        }

        // Outside isGalatzApp the title text is set and then hidden when empty. In isGalatzApp the
        // title is not set here, only hidden if its current text is empty.
        if (!AppConfigDataStore.getInstance().isGalatzApp()) {
          tvTitle.setVisibility(View.VISIBLE);
          tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
          if (TextUtils.isEmpty(tvTitle.getText())) tvTitle.setVisibility(View.GONE);
          tvSubtitle.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.tiles_subtitle_color));
        } else {
          if (TextUtils.isEmpty(tvTitle.getText())) {
            tvTitle.setVisibility(View.GONE);
          }
          tvSubtitle.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.gray7));
        }
        TileModel.Type type = tile.getType();
        // Social, video and podcast tiles hide the title, so only the subtitle and icon describe
        // them.
        if (EnumSet.of(TileModel.Type.FACEBOOK, TileModel.Type.TWITTER, TileModel.Type.VIDEO, TileModel.Type.PODCAST, TileModel.Type.INSTAGRAM).contains(type)) {
          tvTitle.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so rebinding to a tile without an
        // icon does not shift the layout.
        socialImg.setVisibility(View.INVISIBLE);

        if (EnumSet.of(TileModel.Type.FACEBOOK,
          TileModel.Type.TWITTER,
          TileModel.Type.VIDEO,
          TileModel.Type.TWITTER_NEWS,
          TileModel.Type.INSTAGRAM).contains(type)) {

          int drawableResId = getDrawableResId(tile);
          socialImg.setImageResource(drawableResId);
          socialImg.setVisibility(View.VISIBLE);
        }

        // Formatting is kept only for TWITTER tiles.
        tvSubtitle.setSuppressFormatting(type != TileModel.Type.TWITTER);

        // The margin layout outside isGalatzApp shows the tile subtitle, except for STREAM tiles,
        // which show the title like every other layout does.
        if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
          if (tile.getType() == TileModel.Type.STREAM) {
            tvSubtitle.setText(tile.getTitle());
          } else {
            tvSubtitle.setText(tile.getTileSubtitle());
          }
        } else {
          tvSubtitle.setText(tile.getTitle());
        }
        // Text sizing applies only without margins. With no title the subtitle grows to 12 sp, or
        // 18 sp for one column; otherwise the subtitle goes back to the pixel size captured at
        // creation.
        if (!isTileHasMargins) {
          if (tvTitle.getVisibility() == View.GONE) {
            float textSize = 12.f;
            if (numOfColumns == 1) textSize = 18.f;
            tvSubtitle.setTextSize(textSize);
            tvSubtitle.setPadding(0, tvTitle.getPaddingTop(), 0, 0);
          } else {
            tvTitle.setTextSize(14);
            tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSubtitleTextSize);
            tvSubtitle.setPadding(0,0,0,0);
              tvTitle.setPadding(0,tvTitle.getPaddingTop(),0,0);
          }
        }
        // Runs last because it also resizes the image container for this tile.
        setImage(tile);
      }
    }

    @Override
    public boolean onLongClick(View view) {
      if (mListener != null) {
        int position = getTilePosition(getAdapterPosition());
        if (position >= 0) {
          mListener.onLongTileClick(mTiles.get(position), position, itemView);
        } else Logger.logE("FATAL ERROR: Position less then 0");
      }
      // Always returns true, so a long press never also acts as a normal click.
      return true;
    }

    public void setImage(TileModel tile) {
      String imageUrl = tile.getImageUrl();
      boolean isImgEmpty = TextUtils.isEmpty(imageUrl);
      // A missing URL or a zero thumbnail width or height counts as no image, and the container
      // collapses.
      if (isImgEmpty || tile.getThumbnailWidth() == 0 || tile.getThumbnailHeight() == 0) {
        ivImage.setVisibility(View.GONE);
        changeImageContainerSize(true);
      } else {
        ivImage.setVisibility(View.VISIBLE);
        changeImageContainerSize(false);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
          .setProgressiveRenderingEnabled(true)
          .build();
        // Reusing the old controller lets Fresco swap the request on a recycled view; animated
        // images start playing on their own.
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
          .setOldController(ivImage.getController()).setAutoPlayAnimations(true).setImageRequest(request);
        // The margin layout fits the whole image inside the tile; the other layout crops it to
        // fill.
        ScalingUtils.ScaleType scaleType = isTileHasMargins ? ScalingUtils.ScaleType.FIT_CENTER : ScalingUtils.ScaleType.CENTER_CROP;

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(fragmentActivity.getResources())
          .setFailureImage(R.drawable.album_cover_placeholder)
          .setPlaceholderImage(R.drawable.album_cover_placeholder)
          .setActualImageScaleType(scaleType)
          .build();
        ivImage.setHierarchy(hierarchy);
        ivImage.setController(controller.build());
      }
    }
  }

  /**
   * Wraps the HeroView built in the default branch of createHolder; the cast in the constructor
   * relies on that.
   */
  public class HeroViewHolder extends HomeViewHolder {

    HeroView heroView;

    HeroViewHolder(View v) {
      super(v);
      heroView = (HeroView) v;
      heroView.needToUseMeasuredDimm(false);
      // The hero background is blurred unless this is the full radio app or the features ask for a
      // stretched hero.
      boolean shouldBlur = !AppConfigDataStore.getInstance().isFullSollavoRadioApp() && !SollavoDataStore.getInstance().getClientFeatures().isStretchedHero();
      heroView.setBlurBackground(shouldBlur);
    }

    @Override
    public void handleClick(@NotNull View v) {
      if (mListener != null) {
        // Only a SHOW hero at a TYPE_SHOW position reports a hero click.
        if (mHeroType == FeedModel.HeroType.SHOW && HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW) {
          mListener.onHeroClick(mCurrentShow, heroView);
        }
      }
    }

    @Override
    public void onBindView(int position) {
      // The ratio is set first so the image that follows is laid out with it.
      heroView.setImageRatio(mHeroRatio);

      switch (getItemViewType()) {
        case TYPE_SHOW:
          // An IMAGE hero with a non-empty image shows just the image without the like view. Every
          // other TYPE_SHOW case shows the current show, which can be null for an IMAGE hero with
          // no image.
          if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
            heroView.hideLikeView();
            heroView.setImage(mHeroImage);
          } else {
            heroView.showLikeView();
            heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME);
          }
          break;
        case TYPE_SONG:
          heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME);
          break;
      }
    }
  }
}
