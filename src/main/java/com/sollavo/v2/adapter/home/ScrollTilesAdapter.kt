/*
 * Shows a section's tiles as sized cards in a RecyclerView, with images, titles and subtitles, or
 * a WebView for web tiles. The adapter reads the tile-margin setting once, and that setting picks
 * the layout, the scaling and the text rules. Views and default sizes are set up once per holder.
 * Each bind then runs calculateWidth before onBindView, so the image sizing in
 * changeImageContainerSize reads the width just computed. Taps and long taps go back to the
 * caller's listener with the tile and its adapter position.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.TileModel
import com.sollavo.core.models.section.SectionModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.TwitterTextView
import com.bralevio.v2.rc.R
import java.util.EnumSet
import java.util.Locale

class ScrollTilesAdapter(private val context: Context,
                         private val sectionParent: SectionModel,
                         private val mTiles: ArrayList<TileModel>,
                         private var mListener: HomeTilesAdapter.OnItemClickListener)
    : RecyclerView.Adapter<HomeViewHolder>() {

    /**
     * Picks between two tile layouts and styling rules. It is fixed for the adapter's lifetime
     * once init runs.
     */
    var isTileHasMargins = false

    companion object {
        private val TAG = ScrollTilesAdapter::class.java.simpleName
    }

    /**
     * If featuresModel is null, the flag stays false. If the data store throws a
     * NullPointerException, the flag falls back to true.
     */
    init {
        try {
            val dataStore = SollavoDataStore.getInstance()
            val featuresModel = dataStore.featuresModel
            featuresModel?.run {
                // True only for a 3-column setup that also has useTileMargin set.
                isTileHasMargins = numOfColumns == 3 && useTileMargin
            }
        } catch (npe: NullPointerException) {
            npe.printStackTrace()
            isTileHasMargins = true
        }
    }

    /**
     * Scales the tile to its share of the screen and keeps its aspect ratio. Example: width 1080,
     * scrolling on, 5 tiles, 3 per row, 24px padding. screenWidth becomes 972, newWidth is
     * (972-48)/3 = 308, and a 360x560 tile becomes 308x479.
     */
    private fun calculateWidth(holder: HomeViewHolder, position: Int) {
        // The holder's init may fail before it sets layout params. In that case there is no size
        // to scale from, so the bind leaves the size alone.
        val params = holder.itemView.layoutParams ?: return

        val displayMetrics = context.resources.displayMetrics
        val fullWidth = displayMetrics.widthPixels
        var screenWidth = fullWidth
        // In a scrolling row with more tiles than fit, 10% of the width is removed so the next
        // tile peeks in.
        if (sectionParent.scroll && mTiles.size > sectionParent.itemsPerRow) {
            screenWidth -= fullWidth * 10 / 100
        }
        // With fewer tiles than itemsPerRow the tiles share the full width. This is never zero
        // here, because a bind only happens when getItemCount is above zero.
        val columns = Math.min(mTiles.size, sectionParent.itemsPerRow)
        val newWidth = (screenWidth - context.resources.getDimensionPixelSize(R.dimen.home_tile_padding) * 2) / columns
        // params.width is the size from the previous bind (or the holder's init), so the ratio
        // stays the same across rebinds.
        val multiplicator = newWidth.toFloat() / params.width
        val newHeight = (params.height * multiplicator).toInt()
        // New params are built on every bind. A recycled holder that was last in the row therefore
        // loses its end margin when it is bound elsewhere.
        val lp = ViewGroup.MarginLayoutParams(newWidth, newHeight)
        if (position == mTiles.size - 1) {
            lp.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
        }
        holder.itemView.layoutParams = lp
    }

    private fun createHolder(): HomeViewHolder {
        var layout = R.layout.item_home_tile
        if (isTileHasMargins) {
            Logger.logD(TAG + ": Get OLD tiles layout")
        } else {
            Logger.logD(TAG + ": Get NEW tiles layout")
            layout = R.layout.item_home_tile_new
        }
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(layout, null, false)
        Logger.logD(TAG + ": + onCreateViewHolder. Created TileViewHolder")
        return TileViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        calculateWidth(holder, position)
        holder.onBindView(position)
    }

    /**
     * There is only one view type, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        return createHolder()
    }

    override fun getItemCount(): Int {
        return mTiles.size
    }

    inner class TileViewHolder(itemView: View)
        : HomeViewHolder(itemView), View.OnLongClickListener {

        private var tvTitle: TextView? = null
        private var socialImg: ImageView? = null
        private var tvSubtitle: TwitterTextView? = null
        private var ivImage: SimpleDraweeView? = null
        private var imagesContainer: ViewGroup? = null
        private var textContainer: ViewGroup? = null
        private var webTile: CardView? = null
        private var originalTile: CardView? = null
        private var tileWebView: WebView? = null
        private var numOfColumns = 0
        private var defaultWidth = 0
        private var defaultCardRadius = 0f
        private var defaultCardCompatPadding = false
        private var defaultSubtitleTextSize = 0f

        init {
            try {
                tvTitle = itemView.findViewById(R.id.home_tile_title)
                socialImg = itemView.findViewById(R.id.social_icon)
                // The right gravity applies only in this combination: margin layout, the
                // AppConfigDataStore flag off, and an RTL locale.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp
                        && LocaleUtils.getInstance().isRtlLocale()) {
                    tvTitle?.gravity = Gravity.RIGHT
                }
                tvSubtitle = itemView.findViewById(R.id.home_tile_subtitle)
                ivImage = itemView.findViewById(R.id.home_tile_image)
                imagesContainer = itemView.findViewById(R.id.images_container)
                textContainer = itemView.findViewById(R.id.tile_text_container)
                webTile = itemView.findViewById(R.id.webTileHolder)
                originalTile = itemView.findViewById(R.id.originalTileHolder)
                tileWebView = itemView.findViewById(R.id.tileWebView)
                (imagesContainer as? CardView)?.let {
                    defaultCardRadius = it.radius
                    defaultCardCompatPadding = it.useCompatPadding
                }
                defaultSubtitleTextSize = tvSubtitle?.textSize ?: 0f
                itemView.setOnLongClickListener(this)
                // Holders are only created when there is at least one tile, so numOfColumns is at
                // least 1 here.
                numOfColumns = Math.min(sectionParent.itemsPerRow, mTiles.size)
                val screenWidth = itemView.context.resources.displayMetrics.widthPixels
                defaultWidth = screenWidth / numOfColumns
                var height = defaultWidth
                if (numOfColumns > 2) {
                    // With 3 or more columns, the tile is made taller than it is wide. For
                    // example, a width of 360 gives a height of 560.
                    height = (height / 0.6428571428571429).toInt()
                }
                val lp = GridLayoutManager.LayoutParams(defaultWidth, height)
                itemView.layoutParams = lp
                if (numOfColumns == 1) {
                    // A single column lets the text wrap. With several columns, the text container
                    // gets zero height and weight 40, so it shares the card's height by weight.
                    textContainer?.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                } else {
                    textContainer?.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 40f)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun changeImageContainerSize(isHiddenImage: Boolean) {
            // With the margin layout and the flag off, the container keeps the size set by its
            // XML.
            if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp) {
                return
            }
            val layoutParams: LinearLayout.LayoutParams
            if (isHiddenImage) {
                // No image: let the container wrap its content and flatten the card
                layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                if (imagesContainer is CardView) {
                    (imagesContainer as CardView).radius = 0f
                    (imagesContainer as CardView).useCompatPadding = false
                }
            } else {
                // Image shown: compute the height from the tile width
                if (imagesContainer is CardView) {
                    (imagesContainer as CardView).radius = defaultCardRadius
                    (imagesContainer as CardView).useCompatPadding = defaultCardCompatPadding
                }
                // Prefers the width calculateWidth just set, and falls back to the init width if
                // that is not positive.
                val tileWidth = if (itemView.layoutParams.width > 0) itemView.layoutParams.width else defaultWidth
                val newHeight: Int
                if (numOfColumns <= 2) {
                    // Example: a width of 540 gives a height of 303.
                    newHeight = (tileWidth / 1.7777778f).toInt()
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, newHeight)
                } else {
                    val padding = context.resources.getDimensionPixelSize(R.dimen.small_padding)
                    // Example: width 308 with 8px padding gives 292, close to square.
                    newHeight = tileWidth - padding * 2
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, newHeight)
                }
            }
            if (numOfColumns == 1) {
                // Changes the existing params in place. For one column, this overrides the height
                // calculateWidth computed, so the card grows with its text.
                itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            imagesContainer!!.layoutParams = layoutParams
        }

        @DrawableRes
        private fun getDrawableResId(tile: TileModel): Int {
            val isRtl = LocaleUtils.getInstance().isRtlLocale
            return when (tile.type) {
                TileModel.Type.FACEBOOK -> if (isRtl) R.drawable.ic_tile_facebook_rtl else R.drawable.ic_tile_facebook
                TileModel.Type.TWITTER -> if (isRtl) R.drawable.ic_tile_twitter_rtl else R.drawable.ic_tile_twitter
                TileModel.Type.INSTAGRAM -> if (isRtl) R.drawable.ic_tile_instagram_rtl else R.drawable.ic_tile_instagram
                TileModel.Type.VIDEO -> if (isRtl) R.drawable.ic_tile_video_rtl else R.drawable.ic_tile_video
                TileModel.Type.LISTEN_AGAIN, TileModel.Type.STREAM -> if (isRtl) R.drawable.ic_tile_listen_rtl else R.drawable.ic_tile_listen
                TileModel.Type.PODCAST -> if (isRtl) R.drawable.ic_tile_podcast_rtl else R.drawable.ic_tile_podcast
                TileModel.Type.PRIVATE_COLLECTION -> if (isRtl) R.drawable.ic_tile_private_collection_rtl else R.drawable.ic_tile_private_collection
                TileModel.Type.PAGE_LINK -> if (isRtl) R.drawable.link_rtl else R.drawable.link
                else -> {
                    val clickUrl = tile.clickUrl
                    if (TextUtils.isEmpty(clickUrl)) {
                        if (isRtl) R.drawable.ic_tile_article_rtl else R.drawable.ic_tile_article
                    } else if (clickUrl.lowercase(Locale.getDefault()).startsWith("market:")) {
                        if (isRtl) R.drawable.ic_tile_playmarket_rtl else R.drawable.ic_tile_playmarket
                    } else if (clickUrl.lowercase(Locale.getDefault()).startsWith("whatsapp:")) {
                        if (isRtl) R.drawable.ic_tile_whatsap_rtl else R.drawable.ic_tile_whatsap
                    } else {
                        if (isRtl) R.drawable.ic_tile_article_rtl else R.drawable.ic_tile_article
                    }
                }
            }
        }

        override fun handleClick(v: View) {
            // adapterPosition is -1 while the holder is detached or its change is pending. Such
            // clicks are logged and dropped.
            val position = adapterPosition
            Logger.logD("$TAG: Handle tile click at position: $position")
            if (position >= 0) {
                mListener.onTileClick(mTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
        }

        override fun onBindView(position: Int) {
            val tile = mTiles[position]
            Logger.logD("$TAG: Setup tile at position: $position")
            if (tile.type === TileModel.Type.WEB) {
                webTile!!.visibility = View.VISIBLE
                originalTile!!.visibility = View.GONE
                tileWebView!!.clearFocus()
                // Returning true consumes every touch, so the page can't be scrolled or tapped.
                // Only ACTION_UP gets through, as a tile click.
                tileWebView!!.setOnTouchListener { view, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        handleClick(view)
                    }
                    true
                }
                tileWebView!!.settings.loadWithOverviewMode = true
                tileWebView!!.settings.useWideViewPort = false
                tileWebView!!.setInitialScale(100)
                tileWebView!!.settings.builtInZoomControls = true
                tileWebView!!.settings.displayZoomControls = false
                tileWebView!!.settings.setSupportZoom(false)
                tileWebView!!.settings.setAppCacheEnabled(true)
                tileWebView!!.settings.databaseEnabled = true
                tileWebView!!.settings.domStorageEnabled = true
                tileWebView!!.isHorizontalScrollBarEnabled = false
                tileWebView!!.isVerticalScrollBarEnabled = false
                tileWebView!!.webChromeClient = WebChromeClient()
                tileWebView!!.webViewClient = WebViewClient()
                val newUA = tileWebView!!.settings.userAgentString
                // Assigns the user-agent string read on the line above.
                tileWebView!!.settings.userAgentString = newUA
                tileWebView!!.loadUrl(tile.sourceUrl)
            } else {
                webTile!!.visibility = View.GONE
                originalTile!!.visibility = View.VISIBLE
                // The non-margin layout gets rounded corners from the tab_indicator dimension.
                if (!isTileHasMargins) {
                    originalTile!!.radius = context.resources.getDimension(R.dimen.tab_indicator)
                }

                if (!AppConfigDataStore.getInstance().isGalatzApp) {
                    tvTitle!!.visibility = View.VISIBLE
                    val tileName = tile.tileName
                    // tileName wins over title when both are set.
                    tvTitle!!.text = if (TextUtils.isEmpty(tileName)) tile.title else tileName
                    if (TextUtils.isEmpty(tvTitle!!.text)) {
                        tvTitle!!.visibility = View.GONE
                    }
                    tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.tiles_subtitle_color))
                } else {
                    if (TextUtils.isEmpty(tvTitle!!.text)) {
                        tvTitle!!.visibility = View.GONE
                    }
                    tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.gray7))
                }
                // These tiles show the social icon in place of a title.
                if (EnumSet.of(TileModel.Type.FACEBOOK, TileModel.Type.TWITTER,
                                TileModel.Type.VIDEO, TileModel.Type.INSTAGRAM).contains(tile.type)) {
                    tvTitle!!.visibility = View.GONE
                }
                // INVISIBLE rather than GONE, so the icon's space stays reserved on other tiles.
                socialImg!!.visibility = View.INVISIBLE
                if (EnumSet.of(TileModel.Type.FACEBOOK, TileModel.Type.TWITTER, TileModel.Type.VIDEO,
                                TileModel.Type.TWITTER_NEWS, TileModel.Type.INSTAGRAM).contains(tile.type)) {
                    @DrawableRes val iconResId = getDrawableResId(tile)
                    socialImg!!.setImageResource(iconResId)
                    socialImg!!.visibility = View.VISIBLE
                }
                // Only TWITTER tiles get their subtitle formatting.
                tvSubtitle!!.isSuppressFormatting = tile.type !== TileModel.Type.TWITTER
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp) {
                    if (tile.type === TileModel.Type.STREAM) {
                        tvSubtitle!!.text = tile.title
                    } else {
                        tvSubtitle!!.text = tile.tileSubtitle
                    }
                } else {
                    // When the title is hidden, the subtitle shows the tile's title so the main
                    // text is still visible.
                    if (tvTitle!!.visibility == View.GONE) {
                        tvSubtitle!!.text = tile.title
                    } else {
                        tvSubtitle!!.text = tile.subtitle
                    }
                }
                if (!isTileHasMargins) {
                    if (tvTitle!!.visibility == View.GONE) {
                        val textSize = if (numOfColumns == 1) 18f else 12f
                        // Text sizes set this way are in sp. Every bind sets them again, because
                        // the holder may be recycled from the other case.
                        tvSubtitle!!.textSize = textSize
                        tvSubtitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                    } else {
                        tvTitle!!.textSize = 14f
                        // textSize was read in pixels, so restoring it needs COMPLEX_UNIT_PX to
                        // avoid scaling it twice.
                        tvSubtitle!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSubtitleTextSize)
                        tvSubtitle!!.setPadding(0, 0, 0, 0)
                        tvTitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                    }
                }
                setImage(tile)
            }
        }

        override fun onLongClick(v: View): Boolean {
            val position = adapterPosition
            Logger.logD("$TAG: Handle long tile click at position: $position")
            if (position >= 0) {
                mListener.onLongTileClick(mTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
            // Returning true consumes the long press, so no normal click follows it.
            return true
        }

        fun setImage(tile: TileModel) {
            val imageUrl = tile.imageUrl
            // A tile with no image URL, or with a zero thumbnail dimension, has its image hidden
            // unless the AppConfigDataStore flag is on.
            val hiddenImageView = (TextUtils.isEmpty(imageUrl) || tile.getThumbnailWidth() == 0.0 || tile.getThumbnailHeight() == 0.0)
                    && !AppConfigDataStore.getInstance().isGalatzApp
            changeImageContainerSize(hiddenImageView)
            if (hiddenImageView) {
                ivImage!!.visibility = View.GONE
                return
            }
            ivImage!!.visibility = View.VISIBLE
            // A station logo id of 0 means there is none, so the bundled logo is used.
            var defaultImg = SollavoDataStore.getInstance().currentStationInfo.stationLogoResourceId
            if (defaultImg == 0) {
                defaultImg = R.drawable.logo_station
            }
            //Build request
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(if (TextUtils.isEmpty(imageUrl)) AppConfigDataStore.getInstance().stationLogoUrl else imageUrl))
                    .setProgressiveRenderingEnabled(true).build()
            //Build controller
            val builder = Fresco.newDraweeControllerBuilder()
            // Reusing the old controller lets a recycled view swap images without building a fresh
            // one.
            val controller = builder.setOldController(ivImage!!.controller)
                    .setAutoPlayAnimations(true)
                    .setImageRequest(imageRequest).build()

            // The margin layout fits the whole image. The other layout crops it to fill the card.
            // Placeholder and failure images always fit.
            val scaleType: ScalingUtils.ScaleType = if (isTileHasMargins) ScalingUtils.ScaleType.FIT_CENTER else ScalingUtils.ScaleType.CENTER_CROP
            val hierarchy = GenericDraweeHierarchyBuilder(context.resources)
                    .setFailureImage(defaultImg, ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImage(defaultImg, ScalingUtils.ScaleType.FIT_CENTER)
                    .setActualImageScaleType(scaleType)
                    .build()
            ivImage!!.hierarchy = hierarchy
            ivImage!!.controller = controller
        }
    }

}
