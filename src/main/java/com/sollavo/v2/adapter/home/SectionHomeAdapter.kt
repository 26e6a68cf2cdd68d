/*
 * Feeds a RecyclerView on the home screen with an optional hero row at position 0, followed by two
 * rows per section: a title header and a nested grid or horizontal list of that section's tiles.
 * setFeeds posts work to the main looper, where convertToPair groups the feed's tiles into
 * (section, tiles) pairs held in originalList and copied into items. search narrows items by tile
 * title, while originalList keeps the full grouping. The position arithmetic in getItemType,
 * getFeedType, getProperItem and getSectionItem assumes CHILD_SIZE rows per section, shifted by
 * one when row 0 is a hero. Which hero is shown depends on mHeroType, heroList, mPlayingSong and
 * mCurrentShow, so changing any of them can change both the row count and the view types.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.models.section.HeroItem
import com.sollavo.core.models.section.SectionModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.NestedScrollableHost
import com.sollavo.v2.view.hero.HeroView
import com.sollavo.v2.view.hero.RootHeroView
import com.sollavo.v2.view.hero.SectionHeroView
import com.sollavo.v2.viewholder.hero.ScrollHeroViewHolder
import com.bralevio.v2.rc.R

class SectionHomeAdapter : HomeTilesAdapter<HomeViewHolder> {

    var fragmentActivity: FragmentActivity
    /**
     * Hero image URL. In IMAGE mode a non-empty value replaces the show in the TYPE_SHOW hero and
     * makes row 0 count as a header.
     */
    private var mHeroImage: String? = null
    /**
     * Aspect ratio pushed to the HeroView on every bind. It stays 0 until a feed sets it.
     */
    private var mHeroRatio = 0f
    /**
     * When null, row 0 is a hero only if heroList is set; otherwise the rows follow the plain
     * section pattern.
     */
    private var mHeroType: FeedModel.HeroType? = null
    private var mPlayingSong: SongModel? = null
    private var mCurrentShow: ShowModel? = null
    private var isTileHasMargins = false
    /**
     * Rows currently shown, either the full grouping or a search-filtered subset. Each pair is one
     * section and the tiles that fill its list row.
     */
    private val items = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
    /**
     * Full grouping built by convertToPair. search always filters from this list, so clearing the
     * query restores every section.
     */
    private val originalList = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
    private var mListener: HomeTilesAdapter.OnItemClickListener? = null
    private var isAdAvailable = false
    /**
     * Always items.size * CHILD_SIZE, kept in step by calculateItemsCount after every change to
     * items. getItemsCount adds the hero row on top of this.
     */
    private var totalItemsCount = 0
    /**
     * Hero carousel entries. A non-null value makes row 0 a TYPE_SECTION_HERO, taking priority
     * over mHeroType, and convertToPair links each entry to a tile.
     */
    private var heroList: ArrayList<HeroItem>? = null
    private var allowAdRequest = false
    private var heroView: RootHeroView? = null
    private val heroViews = ArrayList<RootHeroView>()

    /**
     * Reads the page features once. Tile margins apply only to a three-column layout with
     * useTileMargin set; if the lookup throws a NullPointerException, margins default on and the
     * extra ad defaults off.
     */
    constructor(fragmentActivity: FragmentActivity, lifecycle: Lifecycle) : super(fragmentActivity, lifecycle) {
        this.fragmentActivity = fragmentActivity
        try {
            val pageFeaturesModel =
                SollavoDataStore.getInstance().featuresModel
            if (pageFeaturesModel != null) {
                isTileHasMargins =
                    pageFeaturesModel.numOfColumns == 3 && pageFeaturesModel.useTileMargin
                isAdAvailable = pageFeaturesModel.isExtraAdAvailable
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            isTileHasMargins = true
            isAdAvailable = false
        }
    }

    constructor(
        fragmentActivity: FragmentActivity,
        lifecycle: Lifecycle,
        items: ArrayList<Pair<SectionModel, ArrayList<TileModel>>>
    ) : this(fragmentActivity, lifecycle) {
        // Both lists start with the same pairs. items is a separate list so that search can
        // replace its contents without touching originalList.
        originalList.addAll(items)
        this.items.addAll(originalList)
        calculateItemsCount()
    }

    private fun setHeroImage(imageUrl: String, updateAdapter: Boolean = false) {
        // Each hero setter returns early on an unchanged value, so no needless full refresh is
        // requested. updateAdapter defaults to false, and setFeeds relies on that so only one
        // refresh follows a feed.
        if (mHeroImage != null && mHeroImage == imageUrl) {
            return
        }
        mHeroImage = imageUrl
        if (updateAdapter) {
            notifyDataSetChanged()
        }
    }

    private fun setHeroRatio(ratio: Float, updateAdapter: Boolean = false) {
        if (mHeroRatio == ratio) {
            return
        }
        mHeroRatio = ratio
        if (updateAdapter) {
            notifyDataSetChanged()
        }
    }

    private fun setHeroType(heroType: FeedModel.HeroType, updateAdapter: Boolean = false) {
        if (mHeroType != null && mHeroType == heroType) {
            return
        }
        mHeroType = heroType
        if (updateAdapter) {
            notifyDataSetChanged()
        }
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        Log.d("Timing", "onCreateViewHolder")
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Builds one holder per view type. Hero views take 30 percent of the screen height and are
        // registered with the lifecycle. TYPE_SCROLL and any unknown type get the same inflated
        // tile-list row.
        when (viewType) {
            TYPE_SHOW, TYPE_SONG -> {
                // The last hero view created is kept in heroView so that setAllowAdRequest can
                // reach it. Every hero view is kept in heroViews so that removeObserver can reach it.
                heroView = HeroView(parent.context)
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    calculateHeroHeight(parent.context)
                )
                heroView!!.layoutParams = params
                heroView!!.setAdAvailable(isAdAvailable)
                heroView!!.removeCornerRadius()
                lifecycle.addObserver(heroView!!)
                heroViews.add(heroView!!)
                return HeroViewHolder(heroView!!)
            }
            TYPE_SECTION -> {
                // The header is a styled text row. Styling applies only when the layout's root is
                // a TextView, but the margins below apply in every case.
                val convertView = inflater.inflate(R.layout.spinner_item, parent, false)
                if (convertView is TextView) {
                    convertView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.ad_button_text_color
                        )
                    )
                    convertView.isAllCaps = false
                    convertView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources
                            .getDimensionPixelSize(R.dimen.section_text_size)
                            .toFloat()
                    )
                }
                val marginLayoutParams = MarginLayoutParams(
                    MarginLayoutParams.MATCH_PARENT,
                    MarginLayoutParams.WRAP_CONTENT
                )
                // The header gets equal start and end padding, the same margins a grid row
                // receives in ScrollableViewHolder, so headers line up with grids.
                marginLayoutParams.marginStart = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                marginLayoutParams.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                convertView.layoutParams = marginLayoutParams
                Logger.logD(TAG + ": onCreateViewHolder. Created SectionViewHolder")
                return SectionViewHolder(convertView)
            }
            TYPE_SCROLL -> {
                val scrollView = inflater.inflate(R.layout.layout_scroll_tiles, parent, false)
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
                )
                // Only the start margin is set here. ScrollableViewHolder sets the end margin on
                // bind, depending on whether the section scrolls.
                params.marginStart = context.resources
                    .getDimensionPixelSize(R.dimen.home_tile_padding)
                scrollView.layoutParams = params
                return ScrollableViewHolder(scrollView)
            }
            TYPE_SECTION_HERO -> {
                heroView = SectionHeroView(parent.context)
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    calculateHeroHeight(parent.context)
                )
                heroView!!.layoutParams = params
                heroView!!.setAdAvailable(isAdAvailable)
                heroView!!.removeCornerRadius()
                lifecycle.addObserver(heroView!!)
                heroViews.add(heroView!!)
                // The holder receives whatever heroList holds at creation time. The click lambda
                // calls onHeroClick only when the hero type is SHOW and the clicked position still
                // resolves to TYPE_SECTION_HERO.
                return ScrollHeroViewHolder(heroView!!, fragmentActivity, heroList) { sectionHeroView: SectionHeroView, position: Int ->
                    if (mListener != null && mHeroType == FeedModel.HeroType.SHOW &&
                        getItemViewType(position) == TYPE_SECTION_HERO
                    ) {
                        mListener!!.onHeroClick(mCurrentShow, sectionHeroView)
                    }
                }
            }
            else -> {
                // Same as TYPE_SCROLL, so a value outside the constants still gets a tile-list
                // row.
                val scrollView = inflater.inflate(R.layout.layout_scroll_tiles, parent, false)
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
                )
                params.marginStart = context.resources
                    .getDimensionPixelSize(R.dimen.home_tile_padding)
                scrollView.layoutParams = params
                return ScrollableViewHolder(scrollView)
            }
        }
    }

    private fun calculateHeroHeight(context: Context): Int {
        // Integer math truncates, so the multiply comes before the divide. For example, a 1920 px
        // screen gives 1920 * 30 / 100 = 576 px.
        val screenHeight = context.resources.displayMetrics.heightPixels
        val hvBackgroundHeight = 30 // percents
        return screenHeight * hvBackgroundHeight / 100
    }

    override fun getItemType(position: Int): Int {
        // Row 0 is a hero only when a hero type or a hero list exists, and heroList wins over
        // mHeroType. An IMAGE hero reuses the TYPE_SHOW holder, and any other hero type turns row
        // 0 into an ordinary list row.
        if (position == 0 && (mHeroType != null || heroList != null)) {
            if (heroList != null) {
                return TYPE_SECTION_HERO
            }
            return when (mHeroType) {
                // A SONG hero falls back to the current show, and then to the first section
                // header, when nothing is playing.
                FeedModel.HeroType.SONG -> if (mPlayingSong != null) {
                    TYPE_SONG
                } else if (mCurrentShow != null) {
                    TYPE_SHOW
                } else {
                    TYPE_SECTION
                }
                FeedModel.HeroType.SHOW -> if (mCurrentShow != null) {
                    TYPE_SHOW
                } else {
                    TYPE_SECTION
                }
                FeedModel.HeroType.IMAGE -> TYPE_SHOW
                else -> TYPE_SCROLL
            }
        }
        // Every other row, and row 0 when there is no hero, follows the section pattern.
        return getFeedType(position)
    }

    private fun getFeedType(position: Int): Int {
        var pos = position
        // The hero offset is removed only when mHeroType is set. After that, even positions are
        // headers and odd positions are tile lists. Example with a hero: position 4 becomes 3; the
        // loop passes summary 2, then at summary 4 finds 3 <= 4 and returns TYPE_SCROLL. Positions
        // past the last section also give TYPE_SCROLL.
        if (mHeroType != null) {
            pos = getTilePosition(pos)
        }
        var summary = 0
        var i = 0
        val size = items.size
        while (i < size) {
            if (pos == 0) {
                return TYPE_SECTION

            }
            summary += CHILD_SIZE
            if (pos == summary) {
                return TYPE_SECTION
            }
            if (pos <= summary) {
                return TYPE_SCROLL
            }
            i++
        }
        return TYPE_SCROLL
    }

    override fun getItemsCount(): Int {
        // Adds one row for the hero unless row 0 resolved to an ordinary section or list row. For
        // example, 3 sections plus a SHOW hero with a current show give 6 + 1 = 7 rows.
        val heroOffset = if (getItemViewType(0) == TYPE_SCROLL || getItemViewType(0) == TYPE_SECTION) 0 else 1
        return totalItemsCount + heroOffset
    }

    override fun isHeader(position: Int): Boolean {
        var isHeader = false
        // Row 0 with a hero counts as a header only when the hero has content: a show or image for
        // SHOW and IMAGE, a song or show for SONG, and otherwise a non-empty heroList. Every other
        // row that resolves to a section or list row counts as a header.
        if (position == 0 && mHeroType != null && getItemViewType(0) != TYPE_SECTION) {
            when (mHeroType) {
                FeedModel.HeroType.SHOW, FeedModel.HeroType.IMAGE -> isHeader = mCurrentShow != null || !TextUtils.isEmpty(
                    mHeroImage
                )
                FeedModel.HeroType.SONG -> isHeader = mPlayingSong != null || mCurrentShow != null
                else -> {}
            }
            if (!isHeader && heroList != null) {
                Logger.logD("Check for section header")
                isHeader = heroList!!.isNotEmpty()
            }
            return isHeader
        }
        return getItemViewType(position) == TYPE_SECTION || getItemViewType(
            position
        ) == TYPE_SCROLL
    }

    override fun getTilePosition(position: Int): Int {
        // Converts an adapter position into a position in the section pattern by dropping the hero
        // row. For example, 5 becomes 4 with a hero and stays 5 without one.
        val offset = if (getItemViewType(0) == TYPE_SCROLL || getItemViewType(0) == TYPE_SECTION) 0 else 1
        return position - offset
    }

    private fun calculateItemsCount() {
        // Each section contributes a header row and a list row. No sections gives 0.
        var summary = 0
        for (item in items) {
            summary += CHILD_SIZE
        }
        totalItemsCount = summary
    }

    /**
     * This is synchronized so that rebuilds of the section lists never interleave.
     */
    @Synchronized
    private fun convertToPair(tilesList: ArrayList<TileModel>, sectionModels: ArrayList<SectionModel>) {
        // Rebuilds originalList from scratch, then replaces items with it, which also discards any
        // active search filter. No refresh is sent here, so the caller must notify the list.
        if (originalList.size > 0) {
            originalList.clear()
        }
        Logger.logD(TAG + ": Started filtering the Tiles model to specific section model")
        sectionModels.forEach { section ->
            val filteredTiles = ArrayList<TileModel>()
            // When collections are listed, a tile must match a supported type and also one of the
            // collections by source; the result is ordered by collection first, then by feed
            // order. Without collections only the type is checked, and feed order is kept.
            if (section.supportedCollections.isNotEmpty()) {
                for (collection in section.supportedCollections) {
                    for (tile in tilesList) {
                        if (section.supportedTypes.contains(tile.type) && collection == tile.source) {
                            filteredTiles.add(tile)
                        }
                    }
                }
            } else {
                for (tile in tilesList) {
                    if (section.supportedTypes.contains(tile.type)) {
                        filteredTiles.add(tile)
                    }
                }
            }
            // A section that matches no tile is dropped, so it gets neither a header nor a list
            // row.
            if (!filteredTiles.isEmpty()) {
                originalList.add(Pair(section, filteredTiles))
            }
            // Links each hero to a tile whose source equals the hero's openList. Each tile goes
            // only to the first matching hero, and a later tile with the same source replaces an
            // earlier link. This runs inside the per-section loop, and every pass makes the same
            // links.
            tilesList.forEach { tile ->
                heroList?.let { heroes ->
                    for (hero in heroes) {
                        if (tile.source == hero.openList) {
                            hero.relatedTile = tile
                            break
                        }
                    }
                }
            }
        }
        items.clear()
        items.addAll(originalList)
        Logger.logD(TAG + ": Finished filtering the Tiles model to specific section model")
        calculateItemsCount()
    }

    private fun getProperItem(position: Int): Any? {
        // Maps a row to its section pair in steps of CHILD_SIZE. Positions 2i and 2i+1 both give
        // items[i], so position 3 gives items[1]. Returns null beyond the last section.
        var summary = 0
        val size = items.size
        for (i in 0 until size) {
            summary += CHILD_SIZE
            if (position < summary) {
                return items[i]
            }
        }
        return null
    }

    override fun search(query: String) {
        // An empty query restores every section. Otherwise a tile stays only if its title contains
        // the query, ignoring case, and sections left with no tiles are removed; for example,
        // "rock" keeps a tile titled "Classic Rock". Filtering always starts from originalList,
        // never from the previous result.
        val isEmptyQuery = TextUtils.isEmpty(query)
        val filteredResult = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
        if (isEmptyQuery) {
            filteredResult.clear()
            filteredResult.addAll(originalList)
        } else {
            for (feed: Pair<SectionModel, ArrayList<TileModel>> in originalList) {
                val filteredTiles = ArrayList<TileModel>()
                for (model in feed.second) {
                    val title = model.title
                    if (title.contains(query, true)) {
                        filteredTiles.add(model)
                    }
                }
                if (!filteredTiles.isEmpty()) {
                    Logger.logD("Add filtered list for the section")
                    filteredResult.add(Pair(feed.first, ArrayList(filteredTiles)))
                }
            }
        }
        items.clear()
        items.addAll(filteredResult)
        calculateItemsCount()
        // A full refresh follows because both the row count and the content of every row may have
        // changed.
        notifyDataSetChanged()
    }

    override fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean) {
        Logger.logD("SectionsAdapter: set feeds model: " + (feedModel != null))
        val adapter = this
        // A null feed is ignored, and the current rows stay in place.
        if (feedModel != null) {
            // Filtering runs on the main looper, where the list reads this state. The setters are
            // called without updateAdapter, so only one refresh follows.
            Handler(Looper.getMainLooper()).post {
                // heroList must be set before convertToPair, because the grouping links heroes to
                // tiles. Setting the hero fields after grouping is harmless, since nothing redraws
                // until the refresh below.
                heroList = feedModel.heroesList
                convertToPair(feedModel.tiles, feedModel.sections)
                setHeroType(feedModel.heroType)
                setHeroImage(feedModel.heroImage)
                setHeroRatio(feedModel.heroRatio)
                if (updateAdapter) {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun setPlayingSong(song: SongModel?) {
        Log.d("SectionHomeAdapter", "setting current song")
        // sameSong is false when the old and new songs are both null, so clearing an already empty
        // song still refreshes. A refresh happens only when the hero type is unset or SONG,
        // because only then can the song change row 0.
        val sameSong = mPlayingSong != null && mPlayingSong == song
        if (!sameSong) {
            mPlayingSong = song
        }
        if ((mHeroType != null && mHeroType != FeedModel.HeroType.SONG) || sameSong) {
            return
        }
        Log.d("SectionHomeAdapter", "current song is set")
        notifyDataSetChanged()
    }

    override fun setCurrentShow(show: ShowModel?) {
        Log.d("SectionHomeAdapter", "setting current show")
        // Unlike setPlayingSong, two nulls count as the same show here, so they cause no refresh.
        val sameShow = show == mCurrentShow
        if (!sameShow) {
            mCurrentShow = show
        }
        // A changed show triggers a refresh unless the hero type is SONG with a song playing.
        if ((mHeroType == null || mHeroType != FeedModel.HeroType.SONG || mPlayingSong == null) && !sameShow) {
            Log.d("SectionHomeAdapter", "current show is set")
            notifyDataSetChanged()
        }
    }

    private fun getSectionItem(position: Int): Any? {
        // Only even positions resolve. Position 0 gives the first section, and position 2(i+1)
        // gives items[i+1], so 4 gives items[2]. Odd positions return null.
        if (position == 0) {
            return items[0].first
        }
        var summary = 0
        val size = items.size
        for (i in 0 until size) {
            summary += CHILD_SIZE
            if (position == summary) {
                return items[i + 1].first
            }
        }
        return null
    }

    override fun removeObserver() {
        // Detaches every hero view that createHolder registered, not just the last one held in
        // heroView.
        for (view in heroViews) {
            lifecycle.removeObserver(view)
        }
    }

    override fun setAllowAdRequest(allowAdRequest: Boolean) {
        // The flag is forwarded only to the most recently created hero view.
        this.allowAdRequest = allowAdRequest
        if (heroView != null) {
            heroView!!.setAllowAdRequest(allowAdRequest)
        }
    }

    override fun setOnItemClickListener(listener: HomeTilesAdapter.OnItemClickListener) {
        mListener = listener
    }

    inner class ScrollableViewHolder(homeView: View) : HomeViewHolder(homeView) {
        override fun onBindView(position: Int) {
            // Binds a list row to its section: it picks a grid or a horizontal layout, sets the
            // end margin and attaches a ScrollTilesAdapter. Nothing is bound unless the row's root
            // is a NestedScrollableHost that contains the bottomMenuList RecyclerView.
            val properItem = getProperItem(position)
            if (properItem is Pair<*, *>) {
                if (properItem.second is ArrayList<*>) {
                    if (itemView is NestedScrollableHost) {
                        val recyclerView: RecyclerView = itemView.findViewById(R.id.bottomMenuList)
                        // Direction follows the locale, so rows and grids run right to left in RTL
                        // locales.
                        recyclerView.layoutDirection =
                            if (LocaleUtils.getInstance().isRtlLocale) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                        if (properItem.first is SectionModel) {
                            val sectionModel = properItem.first as SectionModel
                            val useScrolling = sectionModel.scroll
                            val tiles = properItem.second as ArrayList<TileModel>
                            val spans: Int
                            val vertical: Int
                            // A scrolling section is a single horizontal row. Otherwise the column
                            // count is the smaller of itemsPerRow and the tile count. For example,
                            // 5 tiles with itemsPerRow 3 give 3 columns across 2 rows.
                            spans = if (useScrolling) {
                                1
                            } else if (tiles.size > sectionModel.itemsPerRow) {
                                sectionModel.itemsPerRow
                            } else {
                                tiles.size
                            }
                            vertical = if (useScrolling) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
                            // The outer list does the vertical scrolling
                            val layoutManager = object : GridLayoutManager(context, spans, vertical, false) {
                                override fun canScrollVertically(): Boolean = false
                            }
                            // A grid gets an end margin equal to its start margin. A horizontal
                            // row gets an end margin of 0, so it reaches the screen edge.
                            if (!useScrolling) {
                                val params = itemView.layoutParams as MarginLayoutParams
                                params.marginEnd = context.resources
                                    .getDimensionPixelSize(R.dimen.home_tile_padding)
                                itemView.layoutParams = params
                            } else {
                                val params = itemView.layoutParams as MarginLayoutParams
                                params.marginEnd = 0
                                itemView.layoutParams = params
                            }
                            recyclerView.layoutManager = layoutManager
                            // setOnItemClickListener must be called before any list row binds,
                            // because the listener is asserted non-null here.
                            recyclerView.adapter = ScrollTilesAdapter(
                                context,
                                sectionModel,
                                tiles,
                                mListener!!
                            )
                        }
                    }
                }
            }
        }

        override fun handleClick(v: View) {}
    }

    inner class HeroViewHolder(itemView: View) : HomeViewHolder(itemView) {
        var heroView: HeroView = itemView as HeroView
        override fun handleClick(v: View) {
            // Clicks reach onHeroClick only in SHOW mode, and only while this holder's position
            // resolves to TYPE_SHOW. SONG and IMAGE heroes ignore clicks.
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW &&
                this@SectionHomeAdapter.getItemViewType(adapterPosition) == TYPE_SHOW
            ) {
                mListener!!.onHeroClick(mCurrentShow, heroView)
            }
        }

        override fun onBindView(position: Int) {
            heroView.setImageRatio(mHeroRatio)
            when (itemViewType) {
                TYPE_SONG -> {
                    heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME)
                }
                // TYPE_SHOW serves both the IMAGE hero and the show hero. With the IMAGE type and
                // a non-empty image, the like view is hidden and the image is shown; otherwise the
                // current show is shown with its like view.
                TYPE_SHOW -> if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                    heroView.hideLikeView()
                    heroView.setImage(mHeroImage)
                } else {
                    heroView.showLikeView()
                    heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME)
                }
            }
        }

        init {
            heroView.needToUseMeasuredDimm(false)
            val sollavoDataStore = SollavoDataStore.getInstance()
            // The background is blurred unless the app is a full radio app or the client features
            // stretch the hero.
            val blurHeroBackground =
                !AppConfigDataStore.getInstance().isFullSollavoRadioApp && !sollavoDataStore.clientFeatures.isStretchedHero
            heroView.setBlurBackground(blurHeroBackground)
        }
    }

    inner class SectionViewHolder(homeView: View) : HomeViewHolder(homeView) {
        override fun onBindView(position: Int) {
            if (itemView is TextView) {
                // getSectionItem resolves only even positions, which is where getFeedType places
                // TYPE_SECTION.
                val sectionModel = getSectionItem(position) as SectionModel
                (itemView as TextView).text = sectionModel.title
            }
        }

        override fun handleClick(v: View) {
            // there is no need to handle clicks. Item view is only sticky header
        }
    }

    companion object {
        private val TAG = SectionHomeAdapter::class.java.simpleName
        /**
         * View types returned by getItemType and matched in createHolder. The hero types are
         * chosen only for row 0.
         */
        private const val TYPE_SHOW = 0
        private const val TYPE_SONG = 1
        private const val TYPE_SECTION = 3
        private const val TYPE_SCROLL = 4
        private const val TYPE_SECTION_HERO = 5
        /**
         * Every position calculation steps by this value, and getFeedType and getSectionItem also
         * assume headers sit on even positions, so these must change together.
         */
        private const val CHILD_SIZE = 2 // Include Header and List
    }
}
