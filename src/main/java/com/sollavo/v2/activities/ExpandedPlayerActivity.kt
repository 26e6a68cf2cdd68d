/*
 * Hosts the full-screen player: a pager holding the player controls page and, when the view model
 * allows it, a description page, plus a hero area, an optional bottom-sheet list and a YouTube
 * fragment for video content. Nearly all decisions live in ExpandedPlayerViewModel. This activity
 * creates it in onCreate, forwards lifecycle events, clicks and player callbacks to it, and reacts
 * to the LiveData it publishes by updating views, showing dialogs or starting playback. Setup runs
 * in a fixed order: find and inflate views, build the view model from the launch intent, attach
 * observers, and only once the client reports LOADED build the pager, sheet and button listeners.
 * Transport commands go to the inherited audio handling unless the view model reports a video
 * player, in which case they go to the YouTube player through the view model.
 */
package com.sollavo.v2.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.PageFeatureModel
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackService.PlaybackState
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.adapter.SpeedListAdapter2
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.utils.ImageUtils
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.MiniPlayerView
import com.sollavo.v2.view.MiniPlayerView.PlayerType
import com.bralevio.v2.rc.R

/**
 * Implements the YouTube player listener interfaces so the fragment attached for VIDEOPLAYER can
 * report initialization, player state and playback events straight back here. Each of those
 * callbacks either maps to a PlaybackState on the view model or only logs.
 * ExpandedAdapterViewCreatedListener and StateListener tie the activity to the pager adapter and
 * to the client loading state.
 */
class ExpandedPlayerActivity : DrawerBaseActivity(), YouTubePlayer.OnInitializedListener,
    YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener,
    ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener, View.OnClickListener, SollavoClient.StateListener {

    /**
     * Inflated without a parent in inflateMiniPlayer and handed to ExpandedPlayerAdapter as pager
     * pages. The description page is attached only when shouldAttachDescription is true, but its
     * child views are always looked up and written to by the observers.
     */
    private lateinit var inflatedPlayerView: View
    private lateinit var inflatedPlayerDescriptionView: View

    private lateinit var showDetailsHeroView: HeroViewV2
    private lateinit var descriptionTitle: TextView
    private lateinit var descriptionSubtitle: TextView
    private lateinit var descriptionTime: TextView
    private lateinit var descriptionDuration: TextView
    private lateinit var descriptionText: TextView
    private lateinit var descriptionDurationImg: ImageView
    private lateinit var descriptionTimeImg: ImageView
    /**
     * A second MiniPlayerView from the activity layout, separate from the inherited miniPlayerView
     * that lives inside the pager page. onResume copies the station name and the player callback
     * to it, and its alpha follows the bottom sheet slide.
     */
    private lateinit var playerContainer: MiniPlayerView

    private lateinit var bottomSheet: LinearLayout
    /**
     * Assigned only in setupBottomSheet when bottomSheetExists is true. The playlist click, post
     * selection and player image handlers read it, so those paths depend on the sheet having been
     * set up.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    private lateinit var likeAction: ImageView
    private lateinit var dislikeAction: ImageView
    private lateinit var moreActions: ImageView
    private lateinit var favoriteStationActions: ImageView
    private lateinit var playlist: ImageView

    private lateinit var toolbarContainer: FrameLayout
    private lateinit var listParent: CoordinatorLayout
    private lateinit var dropdownImage: ImageView
    private lateinit var popupStationName: TextView
    private lateinit var playerControlsPager: ViewPager
    private lateinit var playerItemsList: RecyclerView
    private lateinit var youtubeContainer: FrameLayout
    private lateinit var playerPlaylistButton: LinearLayout
    private lateinit var playerFavoritesStation: LinearLayout
    private lateinit var playerLikeButton: LinearLayout
    private lateinit var playerDislikeButton: LinearLayout
    private lateinit var playerMoreButton: LinearLayout
    private lateinit var playerSwitchIndicator: TabLayout
    private lateinit var pagerAdapter: ExpandedPlayerAdapter

    private lateinit var expandedViewModel: ExpandedPlayerViewModel

    /**
     * Read when the preroll dialog timer fires: true makes it call playNow(null) after the ad
     * closes. The timer sets it back to true afterwards, so setting it to false suppresses only
     * the next resume.
     */
    var shouldContinuePlayAfterPreroll: Boolean = true


    /**
     * Mirrors homePlayerLiveData and is reported to the base class through isMainScreen().
     */
    private var isMainScreen: Boolean = false
    /**
     * Set when the activity finishes on request, through CLOSE_OPENED_KEY or shouldFinishLiveData.
     * onStop then skips handleShowOnExit, which runs only for an ordinary finish.
     */
    private var forceClosed: Boolean = false


    /**
     * Created in setupMainComponents with this activity attached as listener. menuLiveData fills
     * and shows it, and BottomOptionItemSelected dismisses it after any item.
     */
    private var actionsDialog: MenuFragmentDialog? = null

    /**
     * Holds the WebView of the preroll dialog being shown, so the back key can navigate inside it.
     * The dialog timer clears it.
     */
    private var prerollAdView: WebView?=null
    private var prerollAdBuilder: AlertDialog.Builder? = null

    /**
     * Created on the first registration and set back to null when unregistered, so
     * stopObservingDownloadNotifications can tell whether anything is registered.
     */
    private var _downloadManagerBroadcastReceiver: BroadcastReceiver?=null

    /**
     * Asks for confirmation before adding a reminder. When addReminder returns false, no show was
     * found and a not-found toast appears. When it returns true, a success toast appears and then
     * reminderAdded is called. The cancel button only dismisses.
     */
    private fun addReminderDialog() {
        Logger.logD("$TAG: Display reminder dialog to user")

        val builder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
        builder.setTitle(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_title))
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_message))
        builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button)) { di, i ->
            if (!expandedViewModel.addReminder()) {
                Logger.logD("$TAG: Cannot find any show for reminding")
                Toast.makeText(
                    this, LocaleUtils.getInstance().getString(R.string.reminder_not_found_toast),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    this, LocaleUtils.getInstance().getString(R.string.reminder_added_toast),
                    Toast.LENGTH_SHORT
                ).show()
                expandedViewModel.reminderAdded()
            }

        }
        builder.setNegativeButton(
            LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title)
        ) { di, i ->
            di.dismiss()
        }

        // When this check fails, the dialog is built but never shown, and the user gets no
        // feedback.
        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }
    }

    /**
     * Turns off the blur background and the show info on the hero view before configuring its
     * image. invalidate forces a redraw with those settings.
     */
    private fun configureHeroView() {
        Logger.logD("$TAG : Configure expanded player HeroView")
        showDetailsHeroView.setBlurBackground(false)
        showDetailsHeroView.setShowInfoVisibility(false)
        showDetailsHeroView.configureHeroImage()
        showDetailsHeroView.invalidate()
    }

    /**
     * Runs only after the client reaches LOADED (see the nobeClientLiveData observer).
     * setupMainComponents creates the pager and actionsDialog, and setupBottomSheet decides
     * whether bottomSheetBehavior exists. Button listeners are attached before the view model is
     * asked to set up the playlist and check for autoplay, so the views those steps affect are
     * already wired.
     */
    private fun continueLoadContent() {
        setupMainComponents()
        setupBottomSheet()
        configureHeroView()
        setupButtonsPress()
        setupBottomSheetForVideo()

        expandedViewModel.setupPlaylist()

        expandedViewModel.checkForAutoPlay()
    }


    /**
     * Inflates both pager pages detached from any parent and caches every action button and
     * description field in lateinit fields. It must run before setupMainComponents and before any
     * observer callback, because those read these fields.
     */
    private fun inflateMiniPlayer() {
        Logger.logD("$TAG : Inflate an expanded player for View pager")
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //inflating player layout
        inflatedPlayerView = inflater.inflate(R.layout.expanded_mini_player, null, false)

        //inflating description layout
        inflatedPlayerDescriptionView =
            inflater.inflate(R.layout.description_player_view, null, false)

        // Hands the player page's MiniPlayerView to the base class. Later code reads it back as
        // miniPlayerView for playback state, station info and the YouTube link.
        setMiniPlayerView(inflatedPlayerView.findViewById(R.id.miniPlayer))

        likeAction = inflatedPlayerView.findViewById(R.id.likeAction)
        dislikeAction = inflatedPlayerView.findViewById(R.id.dislikeAction)
        moreActions = inflatedPlayerView.findViewById(R.id.moreActions)
        favoriteStationActions = inflatedPlayerView.findViewById(R.id.favoriteStationActions)

        playlist = inflatedPlayerView.findViewById(R.id.playlist)
        playerPlaylistButton = inflatedPlayerView.findViewById(R.id.playerPlaylistButton)
        playerFavoritesStation = inflatedPlayerView.findViewById(R.id.playerFavoritesStation)
        playerLikeButton = inflatedPlayerView.findViewById(R.id.playerLikeButton)
        playerDislikeButton = inflatedPlayerView.findViewById(R.id.playerDislikeButton)
        playerMoreButton = inflatedPlayerView.findViewById(R.id.playerMoreButton)

        descriptionTitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutTitle)
        descriptionSubtitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutSubtitle)
        descriptionTime = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDate)
        descriptionDuration = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDuration)
        descriptionTimeImg = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDateImg)
        descriptionDurationImg =
            inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDurationImg)
        descriptionText = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDescription)

        // Button backgrounds are set here, once the buttons have been found in the inflated page.
        setupPlayerButtons()
    }

    /**
     * Looks up views that belong to the activity layout, so it must follow setContentView.
     */
    private fun initUI() {
        showDetailsHeroView = findViewById(R.id.showDetailsHeroView)
        playerContainer = findViewById(R.id.player_container)
        bottomSheet = findViewById(R.id.bottom_sheet)
        listParent = findViewById(R.id.list_parent)
        toolbarContainer = findViewById(R.id.toolbar_container)
        dropdownImage = findViewById(R.id.dropdownImage)
        popupStationName = findViewById(R.id.popupStationName)
        playerSwitchIndicator = findViewById(R.id.playerSwitchIndicator)
        playerControlsPager = findViewById(R.id.playerControlsPager)
        youtubeContainer = findViewById(R.id.youtube_container)
        playerItemsList = findViewById(R.id.player_items_list)

    }

    /**
     * Called when the player type becomes POSTPLAYER. It reuses one receiver instance and forwards
     * download status broadcasts to the view model. The filter admits only
     * DOWNLOAD_STATUS_CHANGED, and the action check inside repeats that test.
     */
    private fun observeDownloadNotifications() {
        Logger.logD("$TAG : Observer download notifications ")

        if(_downloadManagerBroadcastReceiver == null) {
            _downloadManagerBroadcastReceiver = object : BroadcastReceiver (){
                override fun onReceive(context: Context, intent: Intent) {
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED == intent.action) {
                        expandedViewModel.handleDownloadStateChanged(intent)
                    }
                }
            }
        }

        val filter = IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED)
        // Stays registered until onPause calls stopObservingDownloadNotifications, which
        // unregisters the receiver and clears it.
        registerReceiver(_downloadManagerBroadcastReceiver, filter)
    }

    /**
     * Counterpart of addReminderDialog. Confirming calls removeReminder and always shows the
     * removed toast, with no result check. The dialog appears only when checkForLiveActivity
     * passes.
     */
    private fun removeReminderDialog() {
        Logger.logD("$TAG: Hide reminder dialog")
        val builder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
        builder.setTitle(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_title))
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_message))
        builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button)) { di, i ->
            expandedViewModel.removeReminder()
            Toast.makeText(
                this, LocaleUtils.getInstance().getString(R.string.reminder_removed_toast),
                Toast.LENGTH_SHORT
            ).show()
        }
        builder.setNegativeButton(
            LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title)
        ) { di, i ->
            di.dismiss()
        }

        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }
    }

    /**
     * When the view model reports a bottom sheet, the playlist button is shown and the sheet's
     * slide offset drives playerContainer alpha. An offset of 0 (collapsed) makes it transparent,
     * 1 (expanded) makes it opaque, and 0.5 makes it half visible. Otherwise the whole list parent
     * and the playlist button are hidden, and bottomSheetBehavior stays unassigned.
     */
    private fun setupBottomSheet() {
        Logger.logD("$TAG: Setup bottom sheet")
        if (expandedViewModel.bottomSheetExists()) {
            playerPlaylistButton.visibility = View.VISIBLE
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.setBottomSheetCallback(
                object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(view: View, i: Int) {

                    }

                    override fun onSlide(view: View, v: Float) {
                        playerContainer.alpha = v
                    }

                })
        } else {
            listParent.visibility = View.GONE
            playerPlaylistButton.visibility = View.GONE
        }
    }

    /**
     * Adds a global layout listener on the mini player. For video players only, it keeps the list
     * parent's height equal to the mini player height plus the playlist button height; for
     * example, 400 px plus 120 px gives 520 px. The inequality check avoids rewriting the same
     * height on every layout pass. Nothing shown removes the listener, so it runs on every layout
     * of the mini player.
     */
    private fun setupBottomSheetForVideo() {
        Logger.logD("$TAG: setup Bottom sheet for video")

        miniPlayerView.viewTreeObserver.addOnGlobalLayoutListener {
            if (expandedViewModel.isVideoPlayer) {
                if (listParent.layoutParams.height != miniPlayerView.height + playerPlaylistButton.height) {
                    listParent.layoutParams.height =
                        miniPlayerView.height + playerPlaylistButton.height
                }
            }
        }
    }

    /**
     * All five actions share this activity as click listener; onClick tells them apart by view id.
     */
    private fun setupButtonsPress() {
        Logger.logD("$TAG : Setup button click listener")
        likeAction.setOnClickListener(this)
        dislikeAction.setOnClickListener(this)
        moreActions.setOnClickListener(this)
        favoriteStationActions.setOnClickListener(this)
        playlist.setOnClickListener(this)
    }

    /**
     * Called once the mini player exists. It asks the view model to check full-player-home status
     * and then sets up the playlist.
     */
    private fun setupExpandedPlayer() {
        Log.d(TAG, "setup expanded player.")
        Log.d(SETUP_TAG, "setup expanded player.")
        expandedViewModel.checkFullPlayerHome()
        expandedViewModel.setupPlaylist()
    }

    /**
     * Chooses a one-page or a two-page pager. With a description page, the tab indicator is shown
     * so the user can switch pages; without one, the indicator is hidden.
     */
    private fun setupMainComponents() {
        Logger.logD("$TAG : setup main components")
        pagerAdapter = if (expandedViewModel.shouldAttachDescription()) {
            playerSwitchIndicator.visibility = View.VISIBLE
            ExpandedPlayerAdapter(this, inflatedPlayerView, inflatedPlayerDescriptionView)
        } else {
            playerSwitchIndicator.visibility = View.GONE
            ExpandedPlayerAdapter(this, inflatedPlayerView)
        }

        playerControlsPager.adapter = pagerAdapter
        playerSwitchIndicator.setupWithViewPager(playerControlsPager)
        // Like and dislike are handled by the player page's likeAction and dislikeAction buttons,
        // so the hero's own like view is hidden.
        showDetailsHeroView.hideLikeView()

        actionsDialog = MenuFragmentDialog()
        // The dialog reports menu choices back through BottomOptionItemSelected.
        actionsDialog?.attachListener(this)
    }

    /**
     * Subscribes to every LiveData the view model exposes. Each observer is bound to this
     * activity's lifecycle, so values arrive only while it is at least started and the observers
     * are dropped on destroy. Called last in onCreate, after the views and the view model exist.
     */
    private fun setupObservers() {
        Logger.logD("$TAG : Setup observers")
        // For a show, the subtitle is cleared, and the date row is hidden when showAddDate is
        // empty. The description text falls back to the summary and then to an empty string.
        expandedViewModel.showContentLiveData.observe(this, { showModel ->
            Logger.logD("$TAG : showModel livedata changed. New value is: $showModel")
            if (showModel != null) {
                showDetailsHeroView.setShow(showModel, LikeView.LikeViewState.FULL_PLAYER)
                Logger.logD("$TAG: setup player description")
                descriptionTitle.text = showModel.name
                descriptionSubtitle.text = ""
                descriptionTime.text = expandedViewModel.showAddDate

                // Hides the date text and its icon together when there is no add date.
                if (TextUtils.isEmpty(descriptionTime.text)) {
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                } else {
                    descriptionTime.visibility = View.VISIBLE
                    descriptionTimeImg.visibility = View.VISIBLE
                }

                descriptionText.text = showModel.description ?: showModel.summary ?: ""
            }
        })
        // A song carries no add date, so the date row is always hidden and the artist fills the
        // subtitle. The description text uses the song summary or an empty string.
        expandedViewModel.getSongLiveData().observe(this, { songModel ->
            Logger.logD("$TAG : songModel liedata changed. New value is $songModel")
            if (songModel != null) {
                showDetailsHeroView.setSong(songModel, LikeView.LikeViewState.FULL_PLAYER)
                descriptionTitle.text = songModel.title
                descriptionSubtitle.text = songModel.artist
                descriptionTime.visibility = View.GONE
                descriptionTimeImg.visibility = View.GONE
                descriptionText.text = songModel.summary ?: ""
            }
        })

        // Carries either a SongModel or a ShowModel and repeats the matching branch of the two
        // observers above. Any other type is ignored.
        expandedViewModel.getPageRefreshLiveData().observe(this, { model ->
            Logger.logD("$TAG : pageRefres livedata changed.")
            if (model is SongModel) {
                Logger.logD("$TAG : set SongModel to HeroView")

                showDetailsHeroView.setSong(model, LikeView.LikeViewState.FULL_PLAYER)
                descriptionTitle.text = model.title
                descriptionSubtitle.text = model.artist
                descriptionTime.visibility = View.GONE
                descriptionTimeImg.visibility = View.GONE
                descriptionText.text = model.summary ?: ""
            } else if (model is ShowModel) {
                Logger.logD("$TAG : set ShowModel to HeroView")
                showDetailsHeroView.setShow(model, LikeView.LikeViewState.FULL_PLAYER)
                descriptionTitle.text = model.name
                descriptionSubtitle.text = ""
                descriptionTime.text = expandedViewModel.showAddDate

                if (TextUtils.isEmpty(descriptionTime.text)) {
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                } else {
                    descriptionTime.visibility = View.VISIBLE
                    descriptionTimeImg.visibility = View.VISIBLE
                }

                descriptionText.text = model.description ?: model.summary ?: ""
            }
        })

        // True means this player acts as the home screen. The navigation icon becomes the drawer
        // icon chosen by dark mode, the favorites button visibility is requested, and the drawer
        // is unlocked. False hides the favorites button and locks the drawer.
        expandedViewModel.getHomePlayerLiveData().observe(this, {
            isMainScreen = it
            Logger.logD("$TAG : isFullPlayerHome livedata changed. Is full player home: $it")

            if (it) {
                expandedViewModel.checkGCM()
                val resourceId = if(PreferenceSettings.getInstance().isDarkMode()) R.drawable.ic_drawer else R.drawable.ic_drawer_black
                toolbar.setNavigationIcon(resourceId)

                Logger.logD("$SETUP_TAG : Request favorites button visibility")
                expandedViewModel.requestFavoritesButtonVisibility()
                unlockDrawer()
            } else {
                playerFavoritesStation.visibility = View.GONE
                lockDrawer()
            }
        })

        // When the favorites button is to be shown, also asks the view model to check whether the
        // current station is already a favorite, so the icon can reflect that.
        expandedViewModel.getFavoriteVisibilityLiveData().observe(this, {
            if (it) {
                expandedViewModel.checkStationInFavorites()
            }
            playerFavoritesStation.visibility = if (it) View.VISIBLE else View.GONE
        })

        // Pair of (station is in favorites, icon resource). When the station is not a favorite in
        // the full radio app, removeFromFavorites is called for the current station model before
        // the icon is updated. runOnUiThread runs the block at once when already on the main
        // thread.
        expandedViewModel.getFavoriteStationLiveData().observe(this, {
            Logger.logD("$TAG : Station in Favorites livedata changed: Station in favorites: {$it.first}")
            runOnUiThread {
                if (!it.first && AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                    removeFromFavorites((SollavoDataStore.getInstance().getStationModel()))
                }
                favoriteStationActions.setImageResource(it.second)
            }
        })

        // Configures the screen for each player type. LIVEPLAYER hides the playlist and rechecks
        // home status only when a connection exists. POSTPLAYER shows the playlist and starts
        // listening for download broadcasts. VIDEOPLAYER hides the hero, like and dislike, shows
        // the YouTube container and attaches the view model's player fragment.
        expandedViewModel.checkPlayerType().observe(this, {
            Logger.logD("$TAG : Player type livedata changed.")
            when (it) {
                PlayerType.LIVEPLAYER -> {
                    Logger.logD("$TAG : Current player is LIVEPLAYER")
                    playerPlaylistButton.visibility = View.GONE

                    if (ConnectionListener.getInstance().checkConnection()) {
                        Logger.logD("$SETUP_TAG : Current player is LIVEPLAYER. Check FullPlayerHome")
                        expandedViewModel.checkFullPlayerHome()
                    } else {
                        Logger.logD("$TAG : No Internet connection")
                    }
                }
                PlayerType.POSTPLAYER -> {
                    miniPlayerView.hideRoadioButton()

                    Logger.logD("$TAG : Current player type is POSTPLAYER")
                    playerPlaylistButton.visibility = View.VISIBLE
                    observeDownloadNotifications()
                }
                PlayerType.VIDEOPLAYER -> {
                    miniPlayerView.hideRoadioButton()
                    Logger.logD("$TAG : Current player type is VIDEOPLAYER")

                    showDetailsHeroView.visibility = View.GONE
                    playerLikeButton.visibility = View.GONE
                    playerDislikeButton.visibility = View.GONE

                    youtubeContainer.visibility = View.VISIBLE
                    playerPlaylistButton.visibility = View.VISIBLE

                    expandedViewModel.manageVideoPlayer()
                    Logger.logD("$TAG : create a video player view")

                    val playerFragment = expandedViewModel.youtubePlayer
                    // The state-loss commit lets the fragment be placed even after the activity
                    // state has been saved; in that case the transaction is not kept in the saved
                    // state.
                    supportFragmentManager.beginTransaction().replace(
                        R.id.youtube_container, playerFragment
                    ).commitAllowingStateLoss()

                    // Passes this activity, which implements OnInitializedListener, so the result
                    // can arrive in onInitializationSuccess or onInitializationFailure.
                    playerFragment.init(this)
                }
            }
        })

        // An indexed list: element 0 is the playable flag and element 1 is the title. Only an
        // explicit Boolean false locks the screen to portrait; any other value leaves orientation
        // unchanged. The title cast requires element 1 to be a String.
        expandedViewModel.getVideoPlayerLiveData().observe(this, {
            Logger.logD("$TAG : video player livedata changed. New value is: $it")
            val isPlayable = it[0]
            if ((isPlayable is Boolean && !isPlayable))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            val title = it[1] as String
            setToolbarTitle(title)
        })

        expandedViewModel.getDownloadLiveData().observe(this, {
            Logger.logD("$TAG : download livedata changed. New value is: $it")
            when (it) {
                else -> {}
            }
        })
        // Pair of (should play, argument for playNow). The loading state is shown and PLAY is
        // recorded as the last action before playNow, so the button reflects the request at once.
        expandedViewModel.getPlayNowLiveData().observe(this, {
            Logger.logD("$TAG : Play now livedata changed. New value is $it")
            if (it.first) {
                miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PLAY)
                playNow(it.second)
            }
        })
        // Same sequence as playNowLiveData, but it starts the current show through playShow; only
        // true is acted on.
        expandedViewModel.getPlayShowLiveData().observe(this, {
            Logger.logD("$TAG : Play show livedata changed. ")
            if (it) {
                PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PLAY)
                miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                playShow()
            }
        })
        // Only true is handled, switching the player to LOADING. False leaves the displayed state
        // to the other updates.
        expandedViewModel.bufferingLiveData().observe(this, {
            if (it) {
                runOnUiThread {
                    PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PLAY)
                    miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                }
            }
        })

        // Reads image, click and time from the map. A missing entry becomes the text "null"
        // through toString, and a non-numeric time makes parseInt throw. The values are stored in
        // the inherited preRollIntent as a STATE_CHANGED intent flagged as a preroll.
        expandedViewModel.getPrerollIntentLiveData().observe(this, {
            Logger.logD("$TAG : preroll livedata changed. ")
            val image: String = it.get("image").toString()
            val click: String = it.get("click").toString()
            val time: Int = Integer.parseInt(it.get("time").toString())

            preRollIntent = Intent("com.sollavo.playback.STATE_CHANGED")
            preRollIntent.putExtra("IS_PREROLL_KEY", true)
            preRollIntent.putExtra("PREROLL_IMAGE_URL_KEY", image)
            preRollIntent.putExtra("PREROLL_CLICK_URL_KEY", click)
            preRollIntent.putExtra("PREROLL_DURATION_KEY", time)
        })

        // Shows a non-cancelable dialog with a WebView that loads frameUrl for time seconds, then
        // closes it and resumes playback. The back key goes back inside the WebView when it has
        // history and is consumed only then. Otherwise it returns false, and because the dialog is
        // non-cancelable, back does nothing.
        expandedViewModel.getPrerollDialogLiveData().observe(this, {
            Logger.logD("$TAG : Preroll dialog livedata changed.")
            val frameUrl: String = it.get("frameUrl").toString()
            // Here time is cast straight to Int, while the preroll intent observer parses it from
            // text.
            val time: Int = it.get("time") as Int

            Logger.logD("$TAG : Create a new preroll dialog")
            prerollAdBuilder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
            prerollAdBuilder?.setCancelable(false)
            prerollAdBuilder?.setOnKeyListener { _, keyCode, event ->
                return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    (prerollAdView?.canGoBack()!!).apply {
                        if (this) {
                            prerollAdView?.goBack()
                        }
                    }
                } else {
                    false
                }
            }

            Logger.logD("$TAG : Create preroll WebView")
            val webView = WebView(this)
            // Setting a plain WebViewClient keeps pages that the ad navigates to inside this
            // WebView instead of passing them to another app.
            webView.webViewClient = object : WebViewClient() {}
            prerollAdView = webView
            webView.loadUrl(frameUrl)
            prerollAdBuilder?.setView(webView)

            // If this check fails, neither the dialog nor the timer is set up, so playNow is not
            // called from here.
            if (GcmRegisterUtils.checkForLiveActivity(this)) {
                Logger.logD("$TAG : App in foreground. Show preroll dialog")
                val dialog = prerollAdBuilder?.show()

                // Worked timing: a time of 15 schedules the close after 15 * 1000 = 15000 ms on
                // the main looper. When the timer fires, shouldContinuePlayAfterPreroll decides
                // whether playNow(null) runs. The flag is then reset to true and the WebView
                // reference is dropped.
                Handler(Looper.getMainLooper()).postDelayed({
                    dialog?.dismiss()
                    if (shouldContinuePlayAfterPreroll) {
                        playNow(null)
                    }
                    shouldContinuePlayAfterPreroll = true

                    prerollAdView = null
                }, (time * 1000).toLong())
            }
        })

        // Opens whatever link the view model emits through the inherited openSCLink.
        expandedViewModel.getSoundCloudLiveData().observe(this, {
            Logger.logD("$TAG : SoundCloud live data changed. Open SC link: $it")
            openSCLink(it)
        })

        // Unpacks a map with the keys show, isDeepLink and preroll. Show and preroll may be
        // absent, but isDeepLink is cast to a non-null Boolean and must be present.
        expandedViewModel.getOnPlayLiveData().observe(this, {
            Logger.logD("$TAG : on Play livedata changed")
            val showModel: ShowModel? = it?.get("show") as ShowModel?
            val isDeepLink: Boolean = it?.get("isDeepLink") as Boolean
            val prerollModel: PrerollModel? = it?.get("preroll") as PrerollModel?
            play(showModel, isDeepLink, prerollModel)
        })
        // On true, gives the bottom-sheet list a vertical layout manager. The adapter arrives
        // separately through genericLiveData.
        expandedViewModel.getStartLiveData().observe(this, {
            Logger.logD("$TAG : Start livedata changed. ")
            if (it) {
                val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                playerItemsList.layoutManager = manager
            }
        })

        // Only false changes anything, hiding the playlist button. True does not show it again;
        // genericLiveData and the player type observer make it visible.
        expandedViewModel.checkIsPlayable().observe(this, {
            Logger.logD("$TAG : isPlayable livedata changed. isPlayable: $it")
            if (!it) {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        // A non-null adapter is set on the list and the playlist button is shown; null hides the
        // button.
        expandedViewModel.getGenericLiveData().observe(this, {
            Logger.logD("$TAG : GenericListAdapter livedata changed.")
            if (it != null) {
                playerItemsList.adapter = it
                playerPlaylistButton.visibility = View.VISIBLE
            } else {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        // Finishes with forceClosed set, so onStop does not run handleShowOnExit.
        expandedViewModel.shouldFinishLiveData().observe(this, {
            if (it) {
                Log.e(TAG, "onCreate. Show is null or force close. Closing activity.")
                forceClosed = true
                finish()
            }
        })
        // Only STATUS_FAILED reacts, showing downloadErrorMessage as a long toast when it is non-null.
        // STATUS_DOWNLOADING and STATUS_DOWNLOADED are no-ops.
        expandedViewModel.downloadStateLiveData.observe(this, {
            Logger.logD("$TAG : Download state livedata changed. ")
            when (it) {
                ShowsDownloadManager.STATUS_DOWNLOADING -> {
                    //no-op
                }
                ShowsDownloadManager.STATUS_DOWNLOADED -> {
                    //no-op
                }
                ShowsDownloadManager.STATUS_FAILED -> {
                    if (expandedViewModel.downloadErrorMessage != null) {
                        Toast.makeText(
                            this,
                            expandedViewModel.downloadErrorMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })

        // Pair of (selected item, subscribed). For non-video players, a subscribed user gets the
        // item played through playNextShow, and otherwise a subscription notice dialog appears. In
        // every case, video included, the sheet is collapsed afterwards.
        expandedViewModel.postClickLiveData().observe(this, {
            Logger.logD("$TAG : on Post from bottom sheet pressed. Is subscribed ti listen it: ${it.second}")
            if (!expandedViewModel.isVideoPlayer) {
                if (it.second) {
                    playNextShow(it.first, true)
                } else {
                    Logger.logD("$TAG : User not subscribed. Show warning dialog")
                    val dialog = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
                    dialog.setTitle(LocaleUtils.getInstance().getString(R.string.subscription_dialog_title))
                    dialog.setMessage(LocaleUtils.getInstance().getString(R.string.subscription_dialog_message))
                    dialog.setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button)) { dialog, which -> dialog.dismiss() }
                    dialog.show()
                }
            }
            Logger.logD("$TAG : hide bottom sheet after selecting an item")
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        })

        // Opens PodcastsResultActivity with the emitted value passed as the title extra.
        expandedViewModel.podcastResultLiveData().observe(this, {
            Logger.logD("$TAG : podcast result livedata changed")
            val intent = Intent(this, PodcastsResultActivity::class.java)
            intent.putExtra("title", it)
            startActivity(intent)
        })

        // Shows the fixed voice-command bad-request string; the emitted message only appears in
        // the log.
        expandedViewModel.toastLiveData().observe(this, {
            Logger.logD("$TAG : Toast livedata changed. Display new Toast with message: $it")
            Toast.makeText(
                this,
                LocaleUtils.getInstance().getString(R.string.voice_command_bad_request),
                Toast.LENGTH_LONG
            ).show()
        })
        // Pair of (rating, string resource). LIKE and DISLIKE each select exactly one button,
        // while IDLE, UNLIKE and UNDISLIKE clear both. A resource id greater than 0 is shown as a
        // short toast; 0 means no message.
        expandedViewModel.likeStateLiveData().observe(this, {
            it?.let {
                when (it.first) {
                    Rating.IDLE -> {
                        likeAction.isSelected = false
                        dislikeAction.isSelected = false
                    }
                    Rating.UNLIKE -> {
                        likeAction.isSelected = false
                        dislikeAction.isSelected = false
                    }
                    Rating.UNDISLIKE -> {
                        likeAction.isSelected = false
                        dislikeAction.isSelected = false
                    }
                    Rating.LIKE -> {
                        likeAction.isSelected = true
                        dislikeAction.isSelected = false
                    }
                    Rating.DISLIKE -> {
                        likeAction.isSelected = false
                        dislikeAction.isSelected = true
                    }
                }

                if (it.second > 0) {
                    Toast.makeText(
                        this,
                        LocaleUtils.getInstance().getString(it.second),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        // Loads the emitted menu into the actions dialog and removes any earlier fragment tagged
        // actions_dialog, so two copies are not stacked. It then shows the dialog under that tag.
        expandedViewModel.menuLiveData().observe(this, {
            actionsDialog?.attachMenu(it)
            val dialog = supportFragmentManager.findFragmentByTag("actions_dialog")

            if (dialog != null) {
                supportFragmentManager.beginTransaction().remove(dialog).commitAllowingStateLoss()
            }
            actionsDialog?.show(supportFragmentManager, "actions_dialog")
        })
        // False opens the add-reminder dialog and true opens the remove-reminder dialog. Each
        // choice is also reported to analytics under its own action name.
        expandedViewModel.getReminderLiveData().observe(this, {
            runOnUiThread {
                if (!it) {
                    Logger.logD("$TAG: on add reminder button pressed")
                    addReminderDialog()
                    AnalyticsHelper.fullPlayerActionClick("add_reminder")
                } else {
                    Logger.logD("$TAG: on remove reminder button pressed")
                    removeReminderDialog()
                    AnalyticsHelper.fullPlayerActionClick("remove_reminder")
                }
            }

        })
        // Gate for the main build: LOADED continues with continueLoadContent. Any other state
        // starts loading again, through configureStations in the full radio app or
        // SollavoClient.start otherwise. When loading completes, stateChanged calls
        // checkForValidData.
        expandedViewModel.getNobeClientLiveData().observe(this, {
            if (it == SollavoClient.ClientState.LOADED) {
                Logger.logD("$SETUP_TAG: can continue to load content")
                continueLoadContent()
            } else {
                Logger.logD("$SETUP_TAG: cannot continue to load player ")
                if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                    configureStations(this)
                } else {
                    SollavoClient.start(this)
                }
            }
        })
    }

    /**
     * All five buttons receive the same drawable instance as background.
     */
    private fun setupPlayerButtons() {
        val d = VectorDrawableCompat.create(resources, R.drawable.ic_player_background, theme)
        playerLikeButton.background = d
        playerDislikeButton.background = d
        playerPlaylistButton.background = d
        playerMoreButton.background = d
        playerFavoritesStation.background = d
    }

    /**
     * Builds a fresh view model around a repository that receives this activity and the current
     * client features. It then configures the view model from the launch intent and any saved
     * state. The model lives only in this field, so every onCreate builds a new one.
     */
    private fun setupPlayerViewModel(savedInstance: Bundle?) {
        Logger.logD("$TAG : Setup Expanded ViewModel")
        expandedViewModel =
            ExpandedPlayerViewModel(
                ExpandedPlayerRepository(
                    this, SollavoDataStore.getInstance().clientFeatures
                )
            )

        val intent = this.intent
        setupRepository(intent, savedInstance = savedInstance)
    }

    /**
     * Shared by first setup and by onNewIntent, which passes shouldReset true. In order, it passes
     * on-demand mode and, in that mode only, the last played show. It then attaches the download
     * manager with the downloads-enabled flag and records the page source.
     */
    private fun setupRepository(intent: Intent, shouldReset: Boolean = false, savedInstance: Bundle? = null) {
        Logger.logD("$TAG: Setup player repository")
        expandedViewModel.setup(intent, shouldReset, savedInstance)
        expandedViewModel.setIsOndemandOnly(isOnDemandOnly)

        if (isOnDemandOnly) {
            expandedViewModel.setLastPlayedShow(latestPlayedShow)
        }

        // Falls back to false when client features are null.
        val isDownloadOnlyApp = SollavoDataStore.getInstance().clientFeatures?.isDownloadsEnabled(false) ?: false
        expandedViewModel.attachDownloadManager(ShowsDownloadManager.getInstance(this, isDownloadOnlyApp))
        expandedViewModel.setPageSourceValue(pageSourceValue)
    }

    /**
     * Gives the toolbar container a white background and colors the dropdown arrow and station
     * name with toolbar_title_color. The MULTIPLY mode multiplies the arrow's pixels by that
     * color.
     */
    private fun setupUI() {
        Logger.logD("$TAG : set toolbar Title")
        toolbarContainer.background = ContextCompat.getDrawable(this, R.color.white)
        val color = ContextCompat.getColor(this, R.color.toolbar_title_color)

        dropdownImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        popupStationName.setTextColor(color)
    }

    /**
     * Unregisters only when a receiver exists and clears the field, so the next
     * observeDownloadNotifications creates a new one.
     */
    private fun stopObservingDownloadNotifications() {
        Logger.logD("$TAG : Stop observing download notifications")
        if (_downloadManagerBroadcastReceiver != null) {
            unregisterReceiver(_downloadManagerBroadcastReceiver)
            _downloadManagerBroadcastReceiver = null
        }
    }

    /**
     * Handles items chosen in the actions dialog. Download runs only with storage permission;
     * without it, the permission is requested on API 23 and above. allowReadWriteOperation
     * performs the same download action. The dialog is dismissed after every item.
     */
    override fun BottomOptionItemSelected(optionItem: MenuItem) {
        Logger.logD("$TAG: On bottom action click")
        when (optionItem.itemId) {
            R.id.actionContactUs -> {
                expandedViewModel.onContactUsActionClick()
                AnalyticsHelper.fullPlayerActionClick("contact_us")
            }
            R.id.speech_recognition -> onVoiceButtonPressed()
            R.id.actionDownload -> {
                if (checkForStoragePermission()) {
                    expandedViewModel.onDownloadActionClick()
                    AnalyticsHelper.fullPlayerActionClick("download")
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestStoragePermission()
                }
            }
            // Shows the speed labels from R.array.speed_list with the saved position selected.
            // Choosing one saves the position, logs it, applies the value as playback speed with
            // pitch 1.0 and closes the dialog. For example, a value of 1.5 calls
            // setPlayerSpeed(1.5, 1.0).
            R.id.actionPlayerSpeed -> {
                AnalyticsHelper.fullPlayerActionClick("speed_change")
                val inflater =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view: View = inflater.inflate(R.layout.speed_layout, null, false)
                val dialog = AlertDialog
                    .Builder(this, R.style.SimpleDialogTheme)
                    .setView(view)
                    .show()

                val recyclerView = view.findViewById<RecyclerView>(R.id.speed_list)
                val array = resources.getStringArray(R.array.speed_list)
                recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                recyclerView.adapter = SpeedListAdapter2(
                    array, PreferenceSettings.getInstance().getSpeedPosition()) {
                        number, pos ->
                    PreferenceSettings.getInstance().setSpeedPosition(pos)
                    AnalyticsHelper.fullPlayerSpeedChanged(number)
                    fastForwarding(number.toFloat(), 1.0F)
                    dialog.dismiss()
                }
            }
            R.id.actionReminder -> expandedViewModel.onReminderActionClick()
            R.id.actionRemoveDownload -> expandedViewModel.onDownloadActionClick(true)
            R.id.actionShare -> {
                expandedViewModel.onShareActionClick()
                AnalyticsHelper.fullPlayerActionClick("share")
            }
        }
        actionsDialog?.dismissAllowingStateLoss()
    }

    /**
     * While a show is downloading, asks before closing. The base close runs only on the positive
     * button, and both buttons dismiss the dialog. If the activity check fails, no dialog appears
     * and the player stays open. Without an active download it closes directly.
     */
    override fun closeExpandedPlayer() {
        Logger.logD("$TAG : closeExpandedPlayer()")
        if (expandedViewModel.isShowDownloading) {
            Logger.logD("$TAG : currently downloading. Show warning dialog")
            val builder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
            val clickListener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The qualified super call is needed inside the lambda to reach the base
                    // implementation rather than this override.
                    super@ExpandedPlayerActivity.closeExpandedPlayer()
                }
                dialog.dismiss()
            }
            builder.setTitle(expandedViewModel.downloadDialogTitle)
            builder.setMessage(expandedViewModel.downloadDialogMessage)
            builder.setPositiveButton(expandedViewModel.downloadDialogPositive, clickListener)
            builder.setNegativeButton(expandedViewModel.downloadDialogNegative, clickListener)
            if (GcmRegisterUtils.checkForLiveActivity(this)) {
                builder.show()
            }
        } else {
            super.closeExpandedPlayer()
        }
    }

    /**
     * Routes through closeExpandedPlayer so the download warning still applies.
     */
    override fun closePage() {
        Logger.logD("${TAG}: Close Expanded player")
        closeExpandedPlayer()
    }

    override fun fastForwarding(speed: Float, pitch: Float) {
        Logger.logD("$TAG : fast forwarding")
        PlaybackService.getInstance().setPlayerSpeed(speed, pitch)
    }

    /**
     * Builds the click URL from the station's radioClickUrl with the client id appended directly,
     * with no separator. The full radio app uses the station id global_pages instead of the
     * current one. When there is no click URL, nothing opens.
     */
    override fun gameUrlCLicked() {
        var stationId: String = SollavoDataStore.getInstance().getCurrentStationId()
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            stationId = PageFeatureModel.GLOBAL_PAGES_KEY;
        }
        val radioClickUrl =
            SollavoDataStore.getInstance().getClientFeatures()?.getStation(stationId)?.radioClickUrl();
        val pageName = LocaleUtils.getInstance().getString(R.string.player_click_url)

        if (radioClickUrl != null) {
            startActivity(
                WebActivity.getWebActivityIntent(
                    this,
                    radioClickUrl + SollavoDataStore.getInstance().getClientModel(false).clientId,
                    pageName, false, false, false
                )
            )
        }
    }

    /**
     * True only when client features exist, have a page model for FULLPLAYERHOME, and that page is
     * marked as a floating ad. The && chain stops at the first failed test.
     */
    override val isFloatingPage: Boolean get() {
        val isFloatingAd: Boolean =
            (SollavoDataStore.getInstance().getClientFeatures() != null) && (SollavoDataStore.getInstance().getClientFeatures()
                .getPageModel(getDrawerItemType()) != null) && (SollavoDataStore.getInstance().getClientFeatures()
                .getPageModel(getDrawerItemType()).isFloatingAd())
        return isFloatingAd;
    }

    override fun getDrawerItemType(): PageModel.Type {
        return PageModel.Type.FULLPLAYERHOME;
    }

    /**
     * Reports the value last set by homePlayerLiveData; false until it first emits.
     */
    override fun isMainScreen(): Boolean {
        Logger.logD("$TAG : Is main screen: $isMainScreen")
        return isMainScreen
    }

    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("$TAG : notifyModelFetchedFailed()")
    }

    /**
     * Base handling runs first, and then the view model receives the notification name and model.
     */
    override fun notifiedModelFetched(notificationName: String?, model: Any?) {
        Logger.logD("$TAG : new model fetched with notification name: $notificationName")
        super.notifiedModelFetched(notificationName, model)
        expandedViewModel.onModelFetched(notificationName, model)
    }

    override fun onAdStarted() {
        Logger.logD("$TAG : YouTube player. on ad started")
    }

    /**
     * Back goes through closeExpandedPlayer, so the download warning applies instead of a plain
     * finish.
     */
    override fun onBackPressed() {
        Logger.logD("$TAG : On back pressed. Close player")
        closeExpandedPlayer()
    }

    /**
     * Each transport command picks its target from isVideoPlayer: the inherited audio handling for
     * audio, or the view model's YouTube control for video. The forward, pause, play, stop and
     * 30-second variants below follow the same rule.
     */
    override fun onBackwardTapped() {
        Log.d(TAG, "On Backward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped()
        } else {
            expandedViewModel.onBackwardTapped()
        }
    }

    override fun onBackwardTapped30() {
        Log.d(TAG, "On Backward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped30()
        } else {
            expandedViewModel.onBackwardTapped30()
        }
    }

    /**
     * Reports LOADING for every buffering callback, whatever the value of isBuffering.
     */
    override fun onBuffering(isBuffering: Boolean) {
        Logger.logD("$TAG: YouTube player buffering")
        expandedViewModel.setPlayerState(PlaybackState.LOADING)
    }

    /**
     * Dispatches by view id. The playlist button toggles the sheet: collapsed becomes expanded,
     * and any other state becomes collapsed.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.likeAction -> {
                Logger.logD("$TAG : On LIKE button pressed")
                expandedViewModel.onLikeActionClick()
            }
            R.id.dislikeAction -> {
                Logger.logD("$TAG : on DISLIKE button pressed")
                expandedViewModel.onDislikeActionClick()
            }
            R.id.playlist -> {
                Logger.logD("$TAG : on PLAYLIST button pressed")
                if (!this::bottomSheetBehavior.isInitialized) return
                AnalyticsHelper.fullPlayerBottomSheetOpened()
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    Logger.logD("$TAG: on bottom sheet pressed. Open it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    Logger.logD("$TAG: on bottom sheet pressed. Close it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            R.id.moreActions -> {
                Logger.logD("$TAG : On MORE OPTIONS button pressed")
                expandedViewModel.onMoreActionClick()
            }
            R.id.favoriteStationActions -> {
                Logger.logD("$TAG : On FAVORITES STATION button pressed")
                expandedViewModel.onFavoritesActionClick()
            }
        }
    }

    /**
     * Draws the status bar in the player color, then builds in the order the lateinit fields need.
     * initUI follows setContentView, inflateMiniPlayer runs before the view model is set up, and
     * setupObservers runs last because observers touch both views and view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = ContextCompat.getColor(this, R.color.player_status_bar_color)

        // Cleared on every creation, so a forced close in an earlier instance does not carry over.
        forceClosed = false
        setContentView(R.layout.expanded_player_activity)

        initUI()
        setupUI()
        inflateMiniPlayer()
        setupPlayerViewModel(savedInstanceState)
        setupObservers()
    }

    /**
     * When casting is enabled, inflates the cast menu and wires its media route button, then
     * returns true so the menu is shown. Otherwise it defers to the base class.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Logger.logD("$TAG : On create options menu.")
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            menuInflater.inflate(R.menu.settings_cast_menu, menu)
            if (menu != null) {
                val cast = menu.findItem(R.id.media_route_menu_item)
                cast.title = LocaleUtils.getInstance().getString(cast.title)
                CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
            }
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDescriptionCreated() {
        Logger.logD("$TAG: on description created")
    }

    /**
     * A YouTube error hands the video to WebActivity. The view model is notified and the user
     * told, and the url and title come from getVideoUrl. This activity then finishes and the web
     * activity starts.
     */
    override fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        Logger.logD("$TAG : YouTube player. On Error loading content. Try to open in WebView")
        expandedViewModel.onError(errorReason)
        Toast.makeText(
            this, LocaleUtils.getInstance().getString(R.string.redirect_to_webview),
            Toast.LENGTH_SHORT
        ).show()
        val url = expandedViewModel.getVideoUrl().first
        val title = expandedViewModel.getVideoUrl().second
        val intent = WebActivity.getWebActivityIntent(this, url, title, false, false, false)
        finish()
        startActivity(intent, null, true, false, false)
    }

    override fun onForwardTapped() {
        Log.d(TAG, "On Forward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped()
        } else {
            expandedViewModel.onForwardTapped()
        }
    }

    override fun onForwardTapped30() {
        Log.d(TAG, "On Forward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped30()
        } else {
            expandedViewModel.onForwardTapped30()
        }
    }

    /**
     * Same fallback as onError, with the toast text taken from webViewRedirectString. Here finish
     * is called first.
     */
    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider?,
        result: YouTubeInitializationResult?
    ) {
        finish()
        Log.d(TAG, "Failed to initialize the YoutubePlayer. Try to open the video in Web")
        Toast.makeText(this, expandedViewModel.webViewRedirectString, Toast.LENGTH_SHORT).show()
        val url = expandedViewModel.getVideoUrl().first
        val title = expandedViewModel.getVideoUrl().second
        val intent = WebActivity.getWebActivityIntent(this, url, title, false, false, false)
        startActivity(intent, null, true, false, false)
    }

    /**
     * Attaches the player to the view model and joins playerContainer to it so its controls drive
     * the video. Any exception finishes the activity rather than leaving the video screen without
     * a player.
     */
    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        youTubePlayer: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        try {
            expandedViewModel.attachYouTubePlayer(youTubePlayer, wasRestored)
            Logger.logD("$TAG: Is youtube player successfully initialised - ${youTubePlayer != null}")
            playerContainer.joinToYouTube(youTubePlayer)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onLoaded(showId: String?) {
        Logger.logD("$TAG : YouTube player. On loaded")
    }

    override fun onLoading() {
        Logger.logD("$TAG : YouTube player. on loading")
    }

    /**
     * Once the mini player exists, passes it, playerContainer and the service's current playback
     * state to the view model. It then runs the home check and the playlist setup.
     */
    override fun onMiniPLayerCreated() {
        Logger.logD("$TAG: on player created. Setup expanded player ")
        Logger.logD("$SETUP_TAG: on player created. Setup expanded player ")
        val playbackState = PlaybackServiceHelper.getPlaybackState()
        expandedViewModel.setCurrentPlayer(miniPlayerView, playerContainer, playbackState)
        setupExpandedPlayer()
    }

    /**
     * Only logs; player views are updated through updateMiniPlayerUI.
     */
    override fun onPlaybackStateChanged(playbackState: PlaybackState?) {
        Logger.logD("$TAG : onPlaybackStateDidChanged()")
    }

    /**
     * CLOSE_OPENED_KEY finishes the activity with forceClosed set. Otherwise an existing view
     * model is reset from the new intent. Without one, a new model is built with no saved state.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.logD("$TAG : On new Intent triggered")
        if (intent.getBooleanExtra(CLOSE_OPENED_KEY, false)) {
            forceClosed = true
            finish()
        } else {
            if (this::expandedViewModel.isInitialized) {
                setupRepository(intent, true)
            } else {
                setupPlayerViewModel(null)
            }
        }
    }

    /**
     * The home button opens the drawer when the player is the full-player home and closes the
     * player otherwise. Either way the event is consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            Logger.logD("$TAG : home button pressed:")
            if (expandedViewModel.isFullPlayerHome) {
                openDrawer()
                Logger.logD("$TAG : It's a full player. Open Drawer")
            } else {
                closeExpandedPlayer()
                Logger.logD("$TAG : It's a simple player. close it.")
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Download broadcasts are received only between POSTPLAYER setup and the next pause.
     */
    override fun onPause() {
        super.onPause()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onPause called")
        stopObservingDownloadNotifications()
        expandedViewModel.onPause()
    }

    override fun onPauseTapped() {
        Log.d(TAG, "On Pause button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onPauseTapped()
        } else {
            expandedViewModel.pauseVideo()
        }
    }

    /**
     * YouTube events map onto the shared states: paused to PAUSED, playing to PLAYING, stopped to
     * INITIAL.
     */
    override fun onPaused() {
        Logger.logD("$TAG: YouTube video paused")
        expandedViewModel.setPlayerState(PlaybackState.PAUSED)
    }

    override fun onPlayTapped() {
        Log.d(TAG, "On Play button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onPlayTapped()
        } else {
            expandedViewModel.playVideo()
        }
    }

    /**
     * Tapping the player image collapses the sheet.
     */
    override fun onPlayerImagePressed() {
        Logger.logD("$TAG : On player Image pressed. Close bottom sheet")
        if (this::bottomSheetBehavior.isInitialized) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onPlaying() {
        Logger.logD("$TAG: YouTube player playing")
        expandedViewModel.setPlayerState(PlaybackState.PLAYING)
    }

    /**
     * Refreshes the station name on both player views. It sets the station logo on the pager
     * player and a local dropdown image on playerContainer. It also copies the pager player's
     * callback to playerContainer, so both views send commands the same way. Ad requests on the
     * hero are enabled again.
     */
    override fun onResume() {
        super.onResume()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onResume called. Heroview success found ${showDetailsHeroView.visibility == View.VISIBLE}")
        expandedViewModel.onResume()

        miniPlayerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName())
        playerContainer.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName())

        miniPlayerView.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
        playerContainer.setPlayerStationLogo(ImageUtils.generateLocalPath(R.drawable.ic_dropdown_black));

        playerContainer.setPlayerCallback(miniPlayerView.getPlayerCallback());

        showDetailsHeroView.setAllowAdRequest(true);
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.logD("$TAG : onSaveInstanceState")
        super.onSaveInstanceState(outState.apply { putAll(expandedViewModel.saveInstance()) })
    }

    override fun onSeekTo(time: Int) {
        Logger.logD("$TAG: Youtube player. OnSeekTo")
    }

    /**
     * Starts the view model, then validates its data. checkForValidData also runs from
     * stateChanged when the client finishes loading.
     */
    override fun onStart() {
        super.onStart()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStart called")
        expandedViewModel.onStart()
        expandedViewModel.checkForValidData()
    }

    /**
     * Clears the hero switch timer when the activity stops. handleShowOnExit runs only when the
     * activity is finishing and was not force-closed; a plain stop or a forced close skips it.
     */
    override fun onStop() {
        super.onStop()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStop called: $this")
        expandedViewModel.onStop()
        showDetailsHeroView.clearSwitchTimer()

        if (isFinishing && !forceClosed) {
            expandedViewModel.handleShowOnExit()
        } else {
            Logger.logD("$TAG: Cannot handle show on exit, because isFinishing = $isFinishing and isForceClose = $forceClosed")
        }
    }

    override fun onStopTapped() {
        Log.d(TAG, "On Stop button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onStopTapped()
        } else {
            expandedViewModel.stopVideo()
        }
    }

    override fun onStopped() {
        Logger.logD("$TAG: YouTube player stopped")
        expandedViewModel.setPlayerState(PlaybackState.INITIAL)
    }

    /**
     * A finished video advances like a forward tap, which for video goes to the view model.
     */
    override fun onVideoEnded() {
        Logger.logD("$TAG : YouTube player. On video ended")
        onForwardTapped()
    }

    override fun onVideoStarted() {
        Logger.logD("$TAG : YouTube player. on video started")
    }

    /**
     * External commands go through the tap handlers, so they pick the audio or video path the same
     * way as the on-screen buttons.
     */
    override fun pauseCommand() {
        Logger.logD("$TAG: on Pause pressed")
        onPauseTapped()
    }

    override fun playNext() {
        Logger.logD("$TAG: on Next button pressed")
        onForwardTapped()
    }

    override fun playPrevious() {
        Logger.logD("$TAG: on Previous button pressed")
        onBackwardTapped()
    }

    /**
     * Passes the show, song and live flag to the view model, which decides what the page shows.
     */
    override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        Logger.logD("$TAG : refreshPage()")
        expandedViewModel.refreshPage(show, song, isLive)
    }

    override fun resumePlaying() {
        Logger.logD("$TAG: on Play button pressed - resume playing")
        onPlayTapped()
    }

    /**
     * Rewinding goes straight to the playback service with the given speed.
     */
    override fun rewinds(speed: Float) {
        Logger.logD("$TAG : rewinds player with speed: $speed")
        PlaybackService.getInstance().rewindsPlayback(speed)
    }

    override fun showShadow(): Boolean {
        return false
    }

    override fun shouldInflateMenu(): Boolean {
        return false
    }

    /**
     * Client listener: only LOADED triggers checkForValidData. A null client or any other state
     * does nothing.
     */
    override fun stateChanged(client: SollavoClient?) {
        Logger.logD("$SETUP_TAG: SollavoClient loaded state - ${client?.state}")
        if (client?.state == SollavoClient.ClientState.LOADED) {
            expandedViewModel.checkForValidData()
        }
    }

    /**
     * After the base update, forwards the state to the view model with the second argument false.
     * It then shows the duration text when it is non-empty and hides it otherwise; the icon copies
     * the text's visibility, so the two always match.
     */
    override fun updateMiniPlayerUI(playbackState: PlaybackState) {
        Logger.logD("$TAG: Update player UI")
        super.updateMiniPlayerUI(playbackState)

        expandedViewModel.setPlayerState(playbackState, false)

        if (TextUtils.isEmpty(expandedViewModel.duration)) {
            descriptionDuration.visibility = View.GONE
        } else {
            descriptionDuration.text = expandedViewModel.duration
            descriptionDuration.visibility = View.VISIBLE
        }
        descriptionDurationImg.visibility = descriptionDuration.visibility
    }

    /**
     * Runs the same download action as the menu item.
     */
    override fun allowReadWriteOperation() {
        expandedViewModel.onDownloadActionClick()
    }

    override val scrollView: RecyclerView?
        get() = null

    /**
     * The source extra from the intent, or the literal text "null" when it is absent.
     */
    override val pageSourceValue: String
        get() = intent.getStringExtra("source") ?: "null"

    /**
     * Bar presses are never handled for video players; otherwise the base class decides.
     */
    override fun canHandleBarPress(): Boolean {
        return super.canHandleBarPress() && !expandedViewModel.isVideoPlayer
    }

    override fun getTip(): String {
        return expandedViewModel.tip
    }

    override fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        return expandedViewModel.isCommandAvailable(command)
    }

    /**
     * Answers from the view model's playingVideo.
     */
    override fun isPlaying(): Boolean {
        return expandedViewModel.playingVideo()
    }

    /**
     * RTL locales use the forward-arrow drawable and all others the black arrow drawable.
     */
    override val navigationResId: Int
        get() = if (LocaleUtils.getInstance()
                .isRtlLocale()
        ) R.drawable.ic_player_arrow_forward else R.drawable.ic_player_arrow_black

    override fun retryMainModelRequest() {
    }

    /**
     * Intent extra keys and action strings shared with callers. TAG labels the general logs and
     * SETUP_TAG the setup flow logs.
     */
    companion object {

        const val AUTOPLAY = "com.sollavo.activities.expanded.AUTOPLAY"
        private const val TAG = "ExpandedPlayerActivity"
        private const val SETUP_TAG = "ExpandedSETUP"
        const val ISPLAYABLE = "com.sollavo.activities.expanded.ISPLAYABLE"
        const val AUTOOPENPLAYER = "com.sollavo.activities.expanded.AUTOOPENPLAYER"

        const val SHAREDNAME_KEY = "com.sollavo.activities.expanded.SHAREDNAME"
        const val ENDLESS_KEY = "com.sollavo.activities.expanded.ENDLESS"
        const val CLOSE_OPENED_KEY = "com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY"
        const val USER_LOGGEDIN_KEY = "com.sollavo.activities.expanded.USER_LOGGEDIN_KEY"
        const val USER_SUBSCRIBED_KEY = "com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY"
        const val SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY"
        const val ADD_DATE_KEY = "com.sollavo.activities.expanded.ADD DATE"
        const val PLAYED_POST_SHOW = "com.sollavo.activities.expanded.PLAYED_POST_SHOW"
        const val AS_HOME_KEY = "com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME"

        const val FROM_DEEP_LINK = "com.sollavo.activities.expanded.FROMDEEPLINK"

        @JvmStatic
        fun getVideoIntent(
            context: Context,
            url: String,
            title: String?,
            summary: String?,
            allowsLandscape: Boolean,
            showMenuButton: Boolean,
            enableBanners: Boolean
        ): Intent {
            return ExpandedPlayerViewModel.getVideoIntent(
                context,
                url,
                title,
                summary,
                allowsLandscape,
                showMenuButton,
                enableBanners
            )
        }

    }
}
