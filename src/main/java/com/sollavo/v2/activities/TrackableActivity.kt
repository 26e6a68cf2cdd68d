package com.sollavo.v2.activities

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PageModel
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.BottomSheetMenuAdapter
import com.sollavo.v2.adapter.TopSheetAdapter
import com.sollavo.v2.fragments.MenuFragmentDialog

/**
 * Base of every screen. setContentView puts the page's layout under a toolbar (title, station
 * chooser, search and "more" menu) and over an error container, then calls onContentViewSet; the
 * session is reported on each start, and a page marked floating shows the interstitial ad when it
 * comes to the front.
 */
abstract class TrackableActivity : AppCompatActivity(), BottomSheetMenuAdapter.BottomMenuListener,
    TopSheetAdapter.StationSelectedListener {

    /**
     * The page's main list, if any.
     */
    protected abstract val scrollView: RecyclerView?

    /**
     * Whether the page model of this screen asks for the floating ad.
     */
    protected open val isFloatingPage: Boolean
        get() = getDrawerItemType()?.let {
            SollavoDataStore.getInstance().clientFeatures?.getPageModel(it)?.isFloatingAd
        } == true

    /**
     * The toolbar's navigation icon; 0 shows the back arrow.
     */
    protected open val navigationResId: Int
        get() = 0

    /**
     * The source of this page's content; the text "null" when there is none.
     */
    open val pageSourceValue: String
        get() = "null"

    lateinit var toolbar: Toolbar

    /**
     * The station chooser in the toolbar.
     */
    lateinit var spinnerParent: View

    private var stationsPopup: ListPopupWindow? = null
    private var moreDialog: MenuFragmentDialog? = null

    protected open fun getDrawerItemType(): PageModel.Type? = null

    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_base)
        layoutInflater.inflate(layoutResID, findViewById<ViewGroup>(R.id.content_frame), true)
        // the error container stays above the page
        findViewById<View>(R.id.errorContainer).bringToFront()
        toolbar = findViewById(R.id.toolbar)
        spinnerParent = findViewById(R.id.station_spinner)
        setSupportActionBar(toolbar)
        if (navigationResId != 0) {
            toolbar.setNavigationIcon(navigationResId)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        onContentViewSet()
    }

    /**
     * Called once the base frame and the page's layout are in place.
     */
    protected open fun onContentViewSet() {
        toolbar.elevation = if (showShadow()) resources.displayMetrics.density * 4 else 0f
        setupStationSpinner()
    }

    fun setToolbarTitle(title: String?) {
        supportActionBar?.title = title ?: ""
    }

    protected open fun showShadow(): Boolean = true

    protected open fun shouldInflateMenu(): Boolean = false

    /**
     * Shows the station chooser when showStationSpinner allows it: the current station's name,
     * and on a tap the list of stations.
     */
    open fun setupStationSpinner() {
        val stations = SollavoDataStore.getInstance().stationsInfo
        if (!showStationSpinner() || stations.size < 2) {
            spinnerParent.visibility = View.GONE
            return
        }
        spinnerParent.visibility = View.VISIBLE
        findViewById<TextView>(R.id.station_spinner_name).text = SollavoDataStore.getInstance().currentStationName
        val rows = ArrayList<Map<String, Any>>()
        for (station in stations) {
            rows.add(mapOf("StationName" to station.name, "StationLogo" to (station.logoUrl ?: "")))
        }
        val adapter = TopSheetAdapter(this, rows, this)
        adapter.setContentView(R.layout.station_chooser_item)
        spinnerParent.setOnClickListener {
            stationsPopup = ListPopupWindow(this).apply {
                anchorView = spinnerParent
                width = (resources.displayMetrics.density * 280).toInt()
                setAdapter(adapter)
                show()
            }
        }
    }

    /**
     * Stations are chosen in the toolbar except in the full radio app, which has its directory.
     */
    open fun showStationSpinner(): Boolean = !AppConfigDataStore.getInstance().isFullSollavoRadioApp

    /**
     * Makes the chosen station current, stops what plays and opens the main screen anew for it.
     */
    override fun onStationSelected(stationNumber: Int) {
        stationsPopup?.dismiss()
        val station = SollavoDataStore.getInstance().stationsInfo[stationNumber]
        if (station.id == SollavoDataStore.getInstance().currentStationId) {
            return
        }
        SollavoDataStore.getInstance().setCurrentStation(station.id)
        AnalyticsHelper.reportStationChanged(station.name)
        PlaybackServiceHelper.stop(this, true, true)
        startActivity(Intent(this, TabsBaseActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * The full radio app first makes the last opened station current; then the client is
     * loaded (or reported as loaded) to the listener.
     */
    fun configureStations(listener: SollavoClient.StateListener) {
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
            SollavoDataStore.getInstance().configureCurrentStation("lastOpenedStation")
        }
        SollavoClient.start(listener)
    }

    /**
     * The search item and "more" (the side pages of the station, shown in a bottom sheet).
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        if (menu == null || !shouldInflateMenu()) {
            return true
        }
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        val sidePages = PopupMenu(this, toolbar).menu
        SollavoDataStore.getInstance().clientFeatures?.pagesModel?.pages?.forEach {
            if (it.isItSidePage && it.type != null) {
                sidePages.add(Menu.NONE, it.type.ordinal, Menu.NONE, it.getCaption(this))
            }
        }
        val dialog = MenuFragmentDialog()
        dialog.attachMainMenu(menu)
        dialog.attachMenu(sidePages)
        dialog.attachListener(this)
        moreDialog = dialog
        menu.findItem(R.id.moreMenuItem).apply {
            isVisible = sidePages.hasVisibleItems()
            setOnMenuItemClickListener {
                if (!dialog.isAdded) dialog.show(supportFragmentManager, "more")
                true
            }
        }
        return true
    }

    /**
     * A "more" item opens its page.
     */
    override fun BottomOptionItemSelected(optionItem: MenuItem) {
        moreDialog?.dismissAllowingStateLoss()
        val type = PageModel.Type.values()[optionItem.itemId]
        startActivity(Intent(this, type.activityClass)
                .putExtra("recent_stations_page", type == PageModel.Type.RECENT)
                .putExtra("is_my_stations_page", type == PageModel.Type.MY_STATIONS))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && navigationResId == 0) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        AnalyticsHelper.onStartSession(this)
    }

    override fun onResume() {
        super.onResume()
        if (isFloatingPage) {
            AdsManager.getInstance(this).showInterstitial(this, PlaybackServiceHelper.isPlaying())
        }
    }

    // region error container (ids as in the fragments' layouts)

    protected open fun showErrorMessage(message: String?) {
        showErrorMessage(message, null)
    }

    /**
     * Shows the localised message; the retry button runs retry, or retryMainModelRequest.
     */
    fun showErrorMessage(message: String?, retry: View.OnClickListener?) {
        findViewById<View>(R.id.loadingProgressBar)?.visibility = View.GONE
        val container = findViewById<View>(R.id.errorContainer) ?: return
        findViewById<TextView>(R.id.errorContainerMessage).text = LocaleUtils.getInstance().getString(message)
        val retryButton = findViewById<Button>(R.id.errorContainerRetryButton)
        retryButton.text = LocaleUtils.getInstance().getString(retryButton.text)
        retryButton.isEnabled = true
        retryButton.setOnClickListener(retry ?: View.OnClickListener {
            it.isEnabled = false
            findViewById<View>(R.id.errorContainerProgress).visibility = View.VISIBLE
            retryMainModelRequest()
        })
        findViewById<View>(R.id.errorContainerProgress).visibility = View.INVISIBLE
        container.visibility = View.VISIBLE
    }

    protected open fun hideErrorContainer() {
        findViewById<View>(R.id.errorContainer)?.visibility = View.GONE
    }

    protected open fun retryMainModelRequest() {
    }

    // endregion
}
