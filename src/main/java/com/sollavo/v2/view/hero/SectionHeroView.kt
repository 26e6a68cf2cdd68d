/*
 * Shows a horizontal pager of hero items with a dot indicator. Each page advances on its own after
 * that hero's delay, and a tap opens either a premium list screen or the caller's click handler.
 * Data enters through setHeroesList, which builds a new adapter between detaching and reattaching
 * the indicator mediator. Each page selection restarts the delayed switch in the view model, whose
 * callback posts a wrap-around page change to the main thread. fragmentActivity must be set before
 * setHeroesList, because the adapter is built from it.
 */
package com.sollavo.v2.view.hero

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sollavo.core.models.section.HeroItem
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.adapter.home.SectionHeroAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.SectionHeroViewModel
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.bralevio.v2.rc.R

class SectionHeroView : RootHeroView {

    /**
     * Owns the delayed switching. The lifecycle handlers below set its stopped flag and clear it
     * on stop.
     */
    private val heroViewModel = SectionHeroViewModel()

    var heroesList: ArrayList<HeroItem>? = null
    private var adapter: SectionHeroAdapter? = null

    lateinit var fragmentActivity: FragmentActivity

    private lateinit var imagePager: ViewPager2
    private lateinit var tabsDots: TabLayout
    /**
     * Lazy, so the mediator is built only after findViews has assigned tabsDots and imagePager.
     * The strategy only logs, so tabs get no text and serve as dots.
     */
    private val tabMediator: TabLayoutMediator by lazy {
        TabLayoutMediator(
            tabsDots,
            imagePager,
            true,
            true,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                Logger.logD("Show hero at position $position")
            })
    }

    companion object {
        const val TAG = "SectionHeroView"
    }

    override fun layoutID() = R.layout.layout_scroll_hero

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun findViews(context: Context) {
        imagePager = findViewById(R.id.herosList)
        imagePager.layoutDirection =
            if (LocaleUtils.getInstance().isRtlLocale()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        imagePager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Asks parent views not to intercept touches, so horizontal swipes reach the pager.
        imagePager.requestDisallowInterceptTouchEvent(true)
        tabsDots = findViewById(R.id.herosIndicator)
        // The indicator copies the pager's direction, so in RTL locales the dot order matches the
        // page order.
        tabsDots.layoutDirection = imagePager.layoutDirection
        setupView()
    }

    override fun dataFromAttributeSet(context: Context, attrs: AttributeSet?) {
    }

    // Recursively switching hero images on the View
    fun startHeroSwitchTimer(position: Int) {
        Logger.logD("SectionHeroView: Image Hero View: setup image switcher")
        // Does nothing until a list has been set.
        heroesList?.let {
            // position comes from the pager, whose pages come from this same list, so it is within
            // range.
            val hero = it[position]
            // The callback receives the position that was scheduled, and setCurrentItem advances
            // from it.
            heroViewModel.switchWithDelay(hero.delay, position) { currentItem ->
                setCurrentItem(currentItem, it.size)
            }
        }
    }

    fun setHeroesList(heroesList: ArrayList<HeroItem>, heroClick: () -> Unit) {
        // The mediator is detached before the adapter is replaced and reattached at the end. This
        // rebuilds the dots for the new list.
        tabMediator.detach()

        this.heroesList = heroesList
        adapter = SectionHeroAdapter(fragmentActivity, heroesList,
            object : SectionHeroAdapter.OnImageClick {
                override fun onClick(heroItem: HeroItem) {
                    // Extracting hero row data
                    var openList = true

                    var title: String = ""
                    var subtitle: String = ""
                    var image: String = ""
                    var listSource: String = ""

                    val relatedTile = heroItem.relatedTile
                    // A related tile takes precedence and leaves openList true, so such items
                    // always open the list screen.
                    if (relatedTile != null) {
                        // Use data from a related tile
                        title = relatedTile.title
                        subtitle = relatedTile.subtitle
                        listSource = relatedTile.source
                        image = relatedTile.imageUrl
                    } else {
                        // Standard behaviour: use data from a hero item
                        listSource = heroItem.openList
                        image = heroItem.url
                        title = heroItem.title ?: ""
                        subtitle = heroItem.subtitle ?: subtitle

                        // When listSource == CurrentShow: don't open the list, fall back to the hero click
                        openList = listSource != "CurrentShow"
                    }

                    if (openList) {
                        // Open a Premium Shows list
                        val intent = Intent(context, PremiumPodcastsActivity::class.java)
                        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, title)
                        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, subtitle)
                        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, image)
                        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, listSource)
                        intent.putExtra(
                            PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY,
                            "sub1"
                        )
                        // The source is saved before the activity starts.
                        PreferenceSettings.getInstance()
                            .setLastSelectedSources(listSource)
                        context.startActivity(intent)

                    } else {
                        // Legacy behaviour:
                        // Hero click call only handles hero click action
                        heroClick()
                    }
                }
            })

        imagePager.adapter = adapter

        tabMediator.attach()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onHeroStart() {
        // Clears the stopped flag so that switching can resume when the owner starts.
        heroViewModel.setStopped(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onHeroStop() {
        heroViewModel.setStopped(true)
        // Marks the view model stopped, then clears it, so no switch runs while stopped.
        heroViewModel.clear()
    }

    private fun setCurrentItem(item: Int, listSize: Int) {
        // The page is changed through a post to the main looper because pager updates must run on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            Logger.logD("SectionHeroView: Make image switch on the main thread")
            // Wraps to the first page after the last one. With listSize 3, item 2 goes to 0 and
            // item 0 goes to 1.
            if (item + 1 >= listSize) {
                imagePager.currentItem = 0
            } else {
                imagePager.currentItem = item + 1
            }
        }
    }

    private fun setupView() {
        // Every selection, whether by swipe or by the timer, starts the next timer. This keeps the
        // auto-advance loop going.
        imagePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Logger.logD("SectionHeroView: Image Hero View page selected")
                startHeroSwitchTimer(position)
            }
        })
    }
}
