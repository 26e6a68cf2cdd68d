/*
 * Backs the expanded player screen: it reads the launching Intent, settles which show is
 * displayed, picks a live, post or video player mode, and publishes what the screen needs through
 * LiveData fields while also driving the playback service, the YouTube player and the two
 * MiniPlayerView instances directly. setup has to run first, because it creates actionBarListener
 * and likeDislikeManager and stores the Intent that later calls read; setMiniPlayer then attaches
 * the players and fixes the mode, and onStart and onStop pair up registration and release of
 * listeners and the download manager. Autoplay goes through invokePlay, which may request a
 * preroll ad and then hands the show to ExpandedRepositoryListener to play. The current show in
 * _mShow and the mode in _playerTypeLiveData are the state most methods branch on.
 */
package com.sollavo.v2.presenters.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.LikeDislikeManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RemindersManager
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PlayingSongsModel
import com.sollavo.core.models.PodcastOnlyModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.OnPlayRequest
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.DateHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.ActionBarListener
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.PlayerYouTubeFrag
import com.sollavo.v2.utils.FullPlayerUtils
import com.sollavo.v2.utils.LinkChecker
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.KissActionBar
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import java.util.Calendar
import java.util.EnumSet
import java.util.HashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements the listener interfaces of the data store, the reminders manager, the playlist
 * adapter and the like manager, so callbacks from all of them update this one object. A null
 * clientFeatureModel turns off the bottom sheet playlist, downloads and reminders, but leaves
 * voice allowed when the other voice conditions hold.
 */
class ExpandedPlayerRepository(private val _context: Context,
                               private val clientFeatureModel: ClientFeaturesModel?)
    : DataStore.ModelsListener, RemindersManager.Listener, GenericListAdapter.GenericListListener, LikeDislikeManager.LikeDislikeManagerListener {

    //LiveData
    private val _isPlayable = MutableLiveData<Boolean>()
    /**
     * Starts from the CLOSE_OPENED_ACTIVITY extra; onResume keeps it true once it is true and
     * otherwise recomputes it.
     */
    private val _shouldFinish = MutableLiveData<Boolean>()
    /**
     * Holds the last ShowsDownloadManager STATUS_ value that passed through setDownloadState.
     */
    private val _previousDownloadState = MutableLiveData<Int>()
    /**
     * Starts as the show from the Intent; getValidShow falls back to other sources when that is
     * null, and onModelFetched replaces it when the played or current show changes.
     */
    private val _mShow = MutableLiveData<ShowModel>()
    private val _reminderExistsLiveData = MutableLiveData<Boolean>()
    /**
     * First is the tapped post's show, second is whether the user may open it, as worked out in
     * onItemClick.
     */
    private val _postClickLiveData = MutableLiveData<Pair<ShowModel?, Boolean>>()
    private val _podcastResultLiveData = MutableLiveData<String>()
    private val _toastLiveData = MutableLiveData<String>()
    /**
     * Written by setPlayerType and, on a restore that does not match the saved post, by
     * checkShouldAutoPlay.
     */
    private val _playerTypeLiveData = MutableLiveData<MiniPlayerView.PlayerType>()
    /**
     * Pairs the new rating with a string resource id for a message, or with -1 when no message
     * should be shown.
     */
    private val _likeStatusLiveData = MutableLiveData<Pair<Rating, Int>>()
    /**
     * Publishes actionsMenu after onMoreActionClick has set each item's visibility.
     */
    private val _menuLiveData = MutableLiveData<Menu>()
    /**
     * Written with postValue rather than setValue, so it may be set from a thread other than the
     * main one.
     */
    private val _autoplayLiveData = MutableLiveData<Boolean>()

    /**
     * Comes from the ISPLAYABLE extra, default true. onStop, refreshPage, setupMiniPlayer and
     * onModelFetched read it with !!, so handleIntent must have set it before they run.
     */
    val isPlayable: LiveData<Boolean>
        get() = _isPlayable
    /**
     * Same LiveData as isPlayable under a second name.
     */
    val playableLiveData: LiveData<Boolean>
        get() = isPlayable
    val shouldFinish: LiveData<Boolean>
        get() = _shouldFinish
    val previousDownloadState: LiveData<Int>
        get() = _previousDownloadState
    val mShow: LiveData<ShowModel>
        get() = _mShow
    val reminderExists: LiveData<Boolean>
        get() = _reminderExistsLiveData
    val postClick: LiveData<Pair<ShowModel?, Boolean>>
        get() = _postClickLiveData
    val podcastResult: LiveData<String>
        get() = _podcastResultLiveData
    val toast: LiveData<String>
        get() = _toastLiveData
    val playerType: LiveData<MiniPlayerView.PlayerType>
        get() = _playerTypeLiveData
    val likeStatus: LiveData<Pair<Rating, Int>>
        get() = _likeStatusLiveData
    val menu: LiveData<Menu>
        get() = _menuLiveData
    val autoplayLiveData: LiveData<Boolean>
        get() = _autoplayLiveData

    // Private variable
    private var videoUrl: String? = ""
    /**
     * These four flags feed isActionAvailable: getValidShow sets contactUsExists and
     * downloadUrlExists, setPlayerType sets speedExists and remindersExists, and all are false
     * until then.
     */
    private var contactUsExists: Boolean = false
    private var downloadUrlExists: Boolean = false
    private var speedExists: Boolean = false
    private var remindersExists: Boolean = false
    /**
     * From the CAN_BE_USED_AS_HOME extra, default true; getVideoIntent writes false, so a video
     * page never counts as the full player home.
     */
    private var reallyUseFull = true
    /**
     * Last state given to setMiniPlayer or setPlayerState; setMiniPlayer applies it to both
     * players, so a state that arrives before the players exist is kept.
     */
    private var playbackState = PlaybackService.PlaybackState.INITIAL
    /**
     * lazy caches the first result, including null, so if no service instance exists on first
     * access the field stays null for the life of this object.
     */
    private val mPlaybackService: PlaybackService? by lazy {
        PlaybackService.getInstance()
    }
    private var downloadedShowBmp: Bitmap? = null
    /**
     * Set in getValidShow; hides the speech recognition menu item and turns VOICE off in
     * isActionAvailable.
     */
    private var isVoiceDisabled = false

    private var isLoggedIn = false
    private var isContinuous = false
    private var isEndless = false
    private var isFromDeepLink = false
    /**
     * Derived in handleIntent from the shared name; false only for the name "hero".
     */
    private var shouldStartPlay = false
    private var isReminderAdded = false
    private var isSubscribedIn = false
    private var sharedName: String? = ""
    private var isAutoPlay = false
    private var isVideoPlayer = false

    /**
     * Makes checkShouldAutoPlay act once; setup with shouldReset true clears it so a new Intent
     * can autoplay again.
     */
    private var didCheckAutoplay = false
    /**
     * record the time we last requested for a preroll.
     * We can use this later to tell if the request interval is within the ad intervals or not.
     *
     */
    private var mLastPrerollRequestTime: Long = 0

    /**
     * Receives play and preroll outcomes; when it is null, play requests and preroll results go
     * nowhere.
     */
    var listener : ExpandedRepositoryListener? = null
    /**
     * Get model for action bar. All share, summary, title params will be loaded from this model
     */
    private lateinit var actionBarListener: ActionBarListener
    /**
     * Created in setup with this object as its listener.
     */
    private lateinit var likeDislikeManager: LikeDislikeManager
    /**
     * Assigned by the owner of this object; onStart registers it, onStop releases it, and
     * isShowDownloading and the download paths use it directly.
     */
    lateinit var  downloadManager: ShowsDownloadManager
    /**
     * Download progress in whole percent, 0 to 100, updated only for STATUS_DOWNLOADING.
     */
    var percentProgress = 0
    var downloadErrorMessage: String? = null

    /**
     * Both players are assigned together in setMiniPlayer, so the isInitialized check on player in
     * setPlayerState also covers topPlayer; other methods that touch them assume setMiniPlayer has
     * already run.
     */
    lateinit var player: MiniPlayerView
    private lateinit var topPlayer: MiniPlayerView
    private lateinit var intent: Intent
    /**
     * Rebuilt by prepareMenu on each onStart; onMoreActionClick assumes onStart ran first.
     */
    lateinit var actionsMenu: Menu
    /**
     * Assigned from outside; onStop and onError for NOT_PLAYABLE release it and set it to null,
     * after which the video methods do nothing until a new player is assigned.
     */
    var mYouTubePlayer: YouTubePlayer? = null
    /**
     * Non-null means the page is being restored, so checkShouldAutoPlay takes its restore branch;
     * onModelFetched sets it to null to force the fresh-start branch.
     */
    var savedInstanceState: Bundle? = null
    /**
     * Computed in setup from the page features and then narrowed by reallyUseFull in handleIntent.
     */
    var isFullPlayerAsHome = false
    var isOnDemandOnly = false
    var postTime: String? = null
    /**
     * Last fallback in getValidShow for on-demand-only mode, read there with !!, so it must be set
     * before setup in that mode.
     */
    var lastPlayedShow: ShowModel? = null

    /**
     * Page source key passed to getPosts when looking up the VIDEOS posts for playlist navigation.
     */
    var pageSourceValue : String = "null"

    /**
     * Needs a non-null show. The result of scheduleReminder is returned as is; isReminderAdded is
     * not changed here, reminderAdded sets it.
     */
    fun addReminder(): Boolean {
        Logger.logD("ExpandedRepository: Add reminder for show: " + mShow.value.toString())
        AnalyticsHelper.reminderStateAction(mShow.value!!.name, true)
        return RemindersManager.getInstance().scheduleReminder(mShow.value, false)
    }

    /**
     * Same test onStart uses for its return value.
     */
    fun bottomSheetAvailable(): Boolean {
        val isAvailable = clientFeatureModel != null && clientFeatureModel.isPlayerItemsAvailable
        Logger.logD("ExpandedRepository: Check if bottom sheet playlist available: $isAvailable")
        return isAvailable
    }

    /**
     * Its body runs once per didCheckAutoplay reset. On a fresh start it plays only when the
     * AUTOPLAY extra is true and shouldStartPlay holds; otherwise a stored position above zero
     * clears the reload flag. On restore it prepares the saved post show again, or falls back to
     * the live player.
     */
    fun checkShouldAutoPlay() {
        if (!didCheckAutoplay) {
            Logger.logD("ExpandedRepository : Check should auto play")
            didCheckAutoplay = true
            if (savedInstanceState == null) {
                if (isAutoPlay and shouldStartPlay) {
                    PlaybackService.setShouldReload(true)
                    Logger.logD("ExpandedRepository: should start autoplay selected show")
                    invokePlay()
                } else if (storedPosition > 0) {
                    PlaybackService.setShouldReload(false)
                }
            } else {
                Log.d(TAG, "Data in savedInstanceStat exists")
                // The key is written by saveInstance only in post mode, so for other modes this is
                // the empty default and the live branch below runs.
                val playedPostShow = savedInstanceState?.getString("com.sollavo.activities.expanded.PLAYED_POST_SHOW", "")
                val modelShow = mShow.value
                var streamUrl = ""
                if (modelShow != null && !TextUtils.isEmpty(modelShow.streamUrl)) {
                    streamUrl = modelShow.streamUrl
                }
                // Example: a saved "a.mp3" with a current stream of "a.mp3" prepares the show
                // again; a saved "a.mp3" against "b.mp3", or either side empty, switches to the
                // live player.
                if (!TextUtils.isEmpty(playedPostShow) && !TextUtils.isEmpty(streamUrl)
                        && TextUtils.equals(playedPostShow, streamUrl)) {
                    PlaybackDataStore.getInstance().playedShow = mShow.value
                    PlaybackServiceHelper.prepare(_context, mShow.value)
                    Logger.logD("ExpandedRepository: Prepare show to play after restore")
                } else {
                    Logger.logD("ExpandedSETUP: PlayerRepository. check for autoplay. Set player to LIVE")
                    // This overrides the type setPlayerType chose earlier and does not call
                    // setPlayerType on the mini players.
                    _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Already did check for autoplay")
        }
    }

    fun checkStationInFavorites(): Boolean {
        Logger.logD("ExpandedRepository : Check station in favorites")
        return PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().stationModel)
    }

    /**
     * Needs mYouTubePlayer and both mini players set. The context becomes the playback and state
     * listener only when it implements those YouTube interfaces. With wasRestored true no URL is
     * loaded here.
     */
    fun configureYouTubePlayer(wasRestored: Boolean) {
        Logger.logD("ExpandedRepository : setup YouTube player")
        mYouTubePlayer?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
        if (_context is YouTubePlayer.PlaybackEventListener) {
            mYouTubePlayer?.setPlaybackEventListener(_context)
        }
        if (_context is YouTubePlayer.PlayerStateChangeListener) {
            mYouTubePlayer?.setPlayerStateChangeListener(_context)
        }
        player.joinToYouTube(mYouTubePlayer)
        topPlayer.joinToYouTube(mYouTubePlayer)
        // An empty URL is replaced by a fixed fallback video URL; loadYoutubeUrl does the same.
        if (TextUtils.isEmpty(videoUrl)) {
            videoUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg"
        }
        if (!wasRestored) {
            loadYoutubeUrl(videoUrl)
        }
    }

    /**
     * Reads the duration from the playback service in audio modes and from the YouTube player in
     * video mode, 0 when that source is missing. Up to 1000 ms gives an empty string: 800 yields
     * "", while 90000 is formatted by DateHelper.
     */
    fun getDuration(): String {
        var duration = 0

        if (playerType.value != MiniPlayerView.PlayerType.VIDEOPLAYER) {
            if (mPlaybackService != null) {
                duration = mPlaybackService!!.duration
            }
        } else {
            if (mYouTubePlayer != null) {
                duration = mYouTubePlayer!!.durationMillis
            }
        }
        Logger.logD("ExpandedRepository: get duration of the playback: $duration")
        return if (duration > 1000) DateHelper.formatMillisToString(duration.toLong()) else ""
    }

    /**
     * Builds the voice dialog hint from string resources in a fixed order: main tip, mode tip,
     * stop or resume, then close or open page. It branches on the same three cases as
     * isCommandAvailable.
     */
    fun getTip(): String {
        Logger.logD("ExpandedRepository: Get tip for voice recognition dialog")
        var tip = ""
        val isPlaying = isPlaying()

        if (!isFullPlayerAsHome) {
            val playedShow = PlaybackDataStore.getInstance().playedShow
            // && binds tighter than ||, so this reads as no played show, or a show that is both
            // endless and live.
            if (playedShow == null || playedShow.isEndless && playedShow.isLive) {
                tip = LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip) +
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page)
            } else {
                val tipBuilder = StringBuilder()
                tipBuilder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip))
                tipBuilder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_show))
                if (isPlaying) {
                    tipBuilder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop))
                } else {
                    tipBuilder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_resume))
                }
                tipBuilder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))
                tip = tipBuilder.toString()
            }
        } else {
            tip = LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_open_page)
        }
        return tip
    }

    /**
     * First is the current video URL, second the title extra from the Intent stored in
     * handleIntent.
     */
    fun getVideoUrl(): Pair<String?, String?> {
        return videoUrl to intent.getStringExtra(TITLE_KEY)
    }

    fun getWebViewRedirectString(): String {
        return LocaleUtils.getInstance().getString(R.string.redirect_to_webview)
    }

    /**
     * videoUrl!! throws when it is null; in video mode handleIntent has set it from URL_KEY.
     */
    fun getYoutubePlayer(): PlayerYouTubeFrag {
        return PlayerYouTubeFrag.newInstance(videoUrl!!)
    }

    /**
     * A broadcast without an id, seen as the Long.MIN_VALUE default, is applied to the current
     * show, as is one whose id equals the download manager's identifier for it; other downloads
     * are ignored. Status defaults to STATUS_NONE and progress to 0.
     */
    fun handleDownloadStateChanged(intent: Intent) {
        Logger.logD("ExpandedRepository: Handle download state changed")
        val downloadIdentifier = intent.getLongExtra(ShowsDownloadManager.ID_KEY, java.lang.Long.MIN_VALUE)
        if (downloadIdentifier == java.lang.Long.MIN_VALUE || downloadIdentifier == downloadManager.identifier(mShow.value)) {

            val status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, ShowsDownloadManager.STATUS_NONE)
            val progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0f)
            val downloadError = intent.getStringExtra("MESSAGE_KEY")
            setDownloadState(status, progress, downloadError)
        }
    }

    /**
     * Stops the service only when nothing is playing, buffering or marked as the last play action.
     * Outside on-demand-only mode, a page opened from a notification stops with false and clears
     * that flag, so the flag applies once; otherwise it stops with true. When something is active,
     * it still stops with true in full-player-home mode if the page is not really used as home and
     * the show is not live.
     */
    fun handleShowOnExit() {

        Logger.logD("ExpandedRepository : Handle show on exit")

        // A last action equal to ACTION_PLAY also counts as active, even when the service reports
        // neither playing nor buffering.
        if (!PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering()
                && !TextUtils.equals(PlaybackServiceHelper.getLastAction(), PlaybackService.ACTION_PLAY)) {
            Logger.logE("ERROR: ExpandedPlayerActivity will stop service")
            if (!isOnDemandOnly) {
                if (PreferenceSettings.getInstance().openedFromNotification) {
                    PlaybackServiceHelper.stop(_context, false)
                    PreferenceSettings.getInstance().openedFromNotification = false
                    Logger.logD("ExpandedRepository : Stop playback. because it was opened from notification.")
                } else {
                    PlaybackServiceHelper.stop(_context, true)
                    Logger.logD("ExpandedRepository : Stop playback. because it was NOT opened from notification. Clear show")
                }
            } else {
                PlaybackServiceHelper.stop(_context, false)
                Logger.logD("ExpandedRepository : Stop playback. Because it's on demand only.")
            }

        } else if (isFullPlayerHome() && !reallyUseFull && !isLiveShow) {
            Logger.logD("ExpandedRepository : Stop playback, because isFullPlayerAsHome: ${isFullPlayerHome()} and really not use full: ${!reallyUseFull} and not is live ${!isLiveShow}")
            PlaybackServiceHelper.stop(_context, true)
        }
    }

    /**
     * SHARE and FAVORITES_STATIONS are always available; VOICE is the inverse of isVoiceDisabled,
     * and the rest read the flags filled by getValidShow and setPlayerType.
     */
    fun isActionAvailable(action: PlayerActions): Boolean {
        var status = false
        when (action) {

            PlayerActions.VOICE -> status = !isVoiceDisabled

            PlayerActions.SPEED -> status = speedExists
            PlayerActions.REMINDER -> status = remindersExists

            PlayerActions.DOWNLOAD -> status = downloadUrlExists

            PlayerActions.SHARE, PlayerActions.FAVORITES_STATIONS -> status = true
            PlayerActions.CONTACT_US -> status = contactUsExists
        }
        return status
    }

    /**
     * Three sets: with no played show or an endless live one, LIVE, STOP and CLOSE_PAGE; with
     * another show, NEXT, PREVIOUS and CLOSE_PAGE plus STOP while playing or RESUME while not; in
     * full-player-home mode, LIVE, STOP and OPEN_PAGE. EnumSet.contains(null) returns false, so a
     * null command is never available.
     */
    fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        Logger.logD("ExpandedRepository: check if command $command available")
        var isAvailable = false

        if (!isFullPlayerAsHome) {
            val playedShow = PlaybackDataStore.getInstance().playedShow
            if (playedShow == null || playedShow.isEndless && playedShow.isLive) {
                isAvailable = EnumSet.of(SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP,
                        SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
            } else {
                if (isPlaying()) {
                    isAvailable = EnumSet.of(SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS, SpeechToTextUtil.Command.STOP,
                            SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
                } else {
                    isAvailable = EnumSet.of(SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS, SpeechToTextUtil.Command.RESUME,
                            SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
                }
            }
        } else {
            isAvailable = EnumSet.of(SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.OPEN_PAGE).contains(command)
        }
        return isAvailable
    }

    /**
     * False when there is no show; otherwise asks the download manager directly, so
     * downloadManager must be assigned.
     */
    fun isShowDownloading(): Boolean {
        Logger.logD("ExpandedRepository : check if show downloading")
        return mShow.value != null && downloadManager.getStatus(mShow.value!!) == ShowsDownloadManager.STATUS_DOWNLOADING
    }

    /**
     * Fetches the show image through Fresco, resized to 70 by 70, and blocks the calling thread in
     * waitForFinalResult until the fetch ends. A missing URL, a non-bitmap result or any exception
     * falls through to the placeholder drawable.
     */
    fun loadImage(): Bitmap {
        Logger.logD("ExpandedRepository: Load image")
        val imgUrlFirst : String? =  mShow.value?.imageUrl

        if (mShow.value != null && !imgUrlFirst.isNullOrEmpty()) {
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imgUrlFirst))
                    .setResizeOptions(ResizeOptions(70, 70))
                    .build()
            val imagePipeline = Fresco.getImagePipeline()
            val dataSource = imagePipeline.fetchDecodedImage(request, _context)
            try {
                val imageRef = DataSources.waitForFinalResult(dataSource)
                try {
                    val image = imageRef?.get()
                    if (image != null && image is CloseableBitmap) {
                        // A copy is returned because the reference is closed in the finally just
                        // below, which releases the pipeline's bitmap.
                        return image.underlyingBitmap.copy(Bitmap.Config.ARGB_8888, false)
                    }
                } finally {
                    // closeSafely accepts null, which covers a data source that finished without
                    // an image.
                    CloseableReference.closeSafely(imageRef)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // The data source is closed on every path, including the early return above.
                dataSource.close()
            }

        }
        val bmp = _context.resources.getDrawable(R.drawable.album_cover_placeholder)
        return bmp.toBitmap()
    }

    /**
     * Within the first 10 seconds it moves to the post before the current one; later it restarts
     * the current video from 0 and loads nothing. Example with posts A, B, C: at 4 s on B it loads
     * A; on A the loop stops with prevPost = A, so A is reloaded; with a URL not in the list
     * prevPost ends as C. Nothing loads without a YouTube player or without posts.
     */
    fun onBackwardTapped() {
        Logger.logD("ExpandedRepository: on backward tapped")
        try {
            var prevPost: PostModel? = null
            val postsModel : PostsModel? = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            if (postsModel != null) {
                var videoPosition = -1
                var currentVideoIndex = 0
                val videoPositionLocal: Int
                    videoPositionLocal = try {
                        // Any failure reading the time counts as 0, which takes the previous-post
                        // branch.
                        mYouTubePlayer?.currentTimeMillis ?: 0
                    } catch (e: Exception) {
                        e.printStackTrace()
                        0
                    }

                val videosPosts = postsModel.posts
                if (videoPositionLocal < 10000) {//10 seconds
                    for (videoModel in videosPosts) {
                        // prevPost is assigned before the match test, so after the loop it holds
                        // the matching post itself, or the last post when none matches.
                        prevPost = videoModel
                        if (videoModel.clickURL == videoUrl) {
                            videoPosition = currentVideoIndex
                            break
                        }
                        currentVideoIndex++
                    }
                    if (videoPosition - 1 >= 0) {
                        prevPost = videosPosts[videoPosition - 1]
                    }
                } else {
                    try {
                        mYouTubePlayer?.seekToMillis(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            if (prevPost != null) {
                Logger.logD("ExpandedRepository: Previous video exists. Try to play it")
                try {
                    if (mYouTubePlayer != null) {
                        videoUrl = prevPost.clickURL
                        mYouTubePlayer?.pause()
                        loadYoutubeUrl(videoUrl)
                        player.setPlayed(prevPost.title, prevPost.summary)
                        topPlayer.setPlayed(prevPost.title, prevPost.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Seeks 30 s back; calculateSeekPosition clamps the result.
     */
    fun onBackwardTapped30() {
        Logger.logD("ExpandedRepository: On backward 30 tapped")
        calculateSeekPosition(-30)
    }

    /**
     * Contact, share and download taps are handed to actionBarListener, which setup creates with
     * the context.
     */
    fun onContactUsActionClick() {
        Log.d(TAG, "Contact us tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null)
    }

    /**
     * The rating is changed first and then managed; onManagedLikeState publishes a rating to
     * likeStatus.
     */
    fun onDislikeActionClick() {
        Logger.logD("ExpandedRepository: On dislike action click")
        likeDislikeManager.changeLikeState(Rating.DISLIKE)
        likeDislikeManager.manageLikeState()
    }

    /**
     * isRemoved true means the remove-download item was picked; that path stops active playback
     * first and refreshes the download state.
     */
    fun onDownloadActionClick(isRemoved: Boolean) {
        if (!isRemoved) {
            Logger.logD("ExpandedRepository : on player download pressed")
            actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Download, null)
        } else {
            onRemoveDownloadTapped()
        }
    }

    /**
     * Only NOT_PLAYABLE is handled: the player is released, cleared, and detached from both mini
     * players by passing null.
     */
    fun onError(reason: YouTubePlayer.ErrorReason?) {
        Logger.logD("ExpandedRepository: YouTube player on Error")
        if (reason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
            mYouTubePlayer?.release()
            mYouTubePlayer = null
            player.joinToYouTube(mYouTubePlayer)
            topPlayer.joinToYouTube(mYouTubePlayer)
            Log.d(TAG, "YouTube video play Error. Video not playable. Try to open video in Web")
        }
    }

    /**
     * Adds the station when it is not a favorite and returns true; when it already is, it returns
     * false and only logs the analytics event.
     */
    fun onFavoritesActionClick(): Boolean {
        var status = false
        val stationInFav = checkStationInFavorites()

        if (!stationInFav) {
            PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().stationModel)
            status = true
            Logger.logD("ExpandedRepository: on add station to favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick("add_station_to_favorites")
        } else {
            Logger.logD("ExpandedRepository: on remove station from favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick("remove_station_from_favorites")
        }

        return status
    }

    /**
     * Loads the post after the current one. Example with posts A, B, C: on A it loads B; on C the
     * loop ends with nextPost = C and 3 is not below 3, so C is reloaded; with a URL not in the
     * list videoPosition stays -1 and A is loaded. Without posts nothing happens.
     */
    fun onForwardTapped() {
        Logger.logD("ExpandedRepository: On Forward tapped")
        try {
            var nextPost: PostModel? = null
            val postsModel : PostsModel? = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            if (postsModel != null) {
                var videoPosition = -1
                var currentVideoIndex = 0
                val videosPosts = postsModel.posts
                for (videoModel in videosPosts) {
                    nextPost = videoModel
                    if (videoModel.clickURL == videoUrl) {
                        videoPosition = currentVideoIndex
                        break
                    }
                    currentVideoIndex++
                }
                if (videoPosition + 1 < videosPosts.size) {
                    nextPost = videosPosts[videoPosition + 1]
                }
            }
            if (nextPost != null) {
                Logger.logD("ExpandedRepository: Next video exists. try tp play it")
                try {
                    if (mYouTubePlayer != null) {
                        videoUrl = nextPost.clickURL
                        mYouTubePlayer?.pause()
                        loadYoutubeUrl(videoUrl)
                        player.setPlayed(nextPost.title, nextPost.summary)
                        topPlayer.setPlayed(nextPost.title, nextPost.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onForwardTapped30() {
        Logger.logD("ExpandedRepository: on forward 30 tapped")
        calculateSeekPosition(30)
    }

    /**
     * The model must be a PostModel, since the cast throws otherwise. Access is true for a
     * non-premium show, or for any show when the user is both logged in and subscribed; a premium
     * show with a logged-in but unsubscribed user gives false. A post without a show counts as
     * non-premium.
     */
    override fun onItemClick(model: Model?, view: View?, index: Int) {
        Logger.logD("ExpandedRepository: On full player playlist item pressed")
        val post = model as PostModel
        val premium: Boolean = post.show != null && post.show.isPremium
        _postClickLiveData.value = post.show to (isLoggedIn && isSubscribedIn || !premium)

        // Only video mode loads the post here; other modes only publish postClick.
        if (playerType.value == MiniPlayerView.PlayerType.VIDEOPLAYER) {
            try {
                if (mYouTubePlayer != null) {
                    videoUrl = post.clickURL
                    mYouTubePlayer?.pause()
                    loadYoutubeUrl(videoUrl)
                    player.setPlayed(post.title, post.summary)
                    topPlayer.setPlayed(post.title, post.summary)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun onLikeActionClick() {
        Logger.logD("ExpandedRepository: On like action click")
        likeDislikeManager.changeLikeState(Rating.LIKE)
        likeDislikeManager.manageLikeState()
    }

    /**
     * mState!! throws on a null rating; with withMessage false the id is -1.
     */
    override fun onManagedLikeState(mState: Rating?, withMessage: Boolean) {
        Logger.logD("ExpandedRepository: On Manage Like state")
        _likeStatusLiveData.value = mState!! to if (withMessage) likeDislikeManager.resId else -1
    }

    /**
     * Reacts to three notifications. A changed played show updates postTime through searchForData
     * before the show is published, so observers see the matching time. A changed current show is
     * taken only in full-player-home mode and, when nothing plays, reruns the autoplay check as a
     * fresh start. Playing songs update the action bar only on a playable page in live mode.
     */
    override fun onModelFetched(notificationName: String?, model: Any?) {
        if (notificationName == PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION && model != null
                && mShow.value != model) {
            searchForData(model as ShowModel)
            _mShow.value = model
            Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : PLAYED_SHOW_CHANGED_NOTIFICATION. Show changed.")
        }

        if (notificationName == "CURRENT_SHOW_NOTIFICATION") {
            if (isFullPlayerAsHome && model != null && mShow.value != model) {
                Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Show changed.")
                _mShow.value = (model as ShowModel)
                if (!isPlaying()) {
                    Logger.logD("ExpandedSETUP: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Check autoplay")
                    // Clearing savedInstanceState sends checkShouldAutoPlay down its fresh-start
                    // branch, which still acts only if didCheckAutoplay has been reset.
                    savedInstanceState = null
                    checkShouldAutoPlay()
                }
            }
        }

        if (notificationName == "PLAYING_SONGS_NOTIFICATION" && model != null) {
            // !! throws if handleIntent has not set isPlayable yet.
            if (isPlayable.value!!) {
                if (playerType.value === MiniPlayerView.PlayerType.LIVEPLAYER) {
                    if (playerType.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
                        actionBarListener.song = ((model as PlayingSongsModel?)!!.currentSong)
                    }
                }
            }
        }
    }

    /**
     * Applies visibility rules in order, and later rules can hide what earlier ones showed; only
     * the download and remove-download items are ever made visible here. The same Menu persists
     * until prepareMenu runs again in onStart, so hidden items stay hidden across calls until
     * then. Example: a downloaded post with no connection first shows remove-download, then the
     * offline rule hides download, share and contact.
     */
    fun onMoreActionClick() {
        Logger.logD("ExpandedRepository: On more action click")
        // Download is offered only for the post player, when downloads are enabled and the Wi-Fi
        // rule allows it. A downloaded show gets the remove action instead.
        if (isDownloadAvailable(false) && checkDownloadAvailable() && playerType.value === MiniPlayerView.PlayerType.POSTPLAYER) {
            if (downloadManager.getStatus(mShow.value) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = true
                Logger.logD("ExpandedRepository: Download available. Show Downloaded. Display 'remove downloaded' action")
            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = true
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download available. Display Download action")
            }
        } else {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            Logger.logD("ExpandedRepository: Download not available. Hide this action")
        }

        // Outside on-demand-only mode, a missing show or an empty download URL hides the download
        // item even if the block above showed it.
        if (!isOnDemandOnly) {
            if (mShow.value != null) {
                if (TextUtils.isEmpty(mShow.value?.downloadURL)) {
                    actionsMenu.findItem(R.id.actionDownload).isVisible = false
                    Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")
                }
            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")
            }
        }

        // Reminders need a non-live mode plus schedule and reminders pages; the icon follows
        // isReminderAdded, which onScheduleLoaded, reminderAdded and removeReminder set.
        if (playerType.value != MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            if (isReminderAdded) {
                Logger.logD("ExpandedRepository: Reminder available and added ")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_reminder_added)
            } else {
                Logger.logD("ExpandedRepository: Reminder is Available and NOT added")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_alarm_white)
            }
        } else {

            actionsMenu.findItem(R.id.actionReminder).isVisible = false
            Logger.logD("ExpandedRepository: Reminder not available. Hide Reminder action")
        }

        if (playerType.value === MiniPlayerView.PlayerType.LIVEPLAYER || playerType.value === MiniPlayerView.PlayerType.VIDEOPLAYER) {
            actionsMenu.findItem(R.id.actionPlayerSpeed).isVisible = false
            Logger.logD("ExpandedRepository: Player type is Video or Live. Remove the speed button")
        }

        // Without a connection the network-bound items are hidden: download, share and contact.
        if (!ConnectionListener.getInstance().checkConnection()) {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            actionsMenu.findItem(R.id.actionShare).isVisible = false
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: No Internet connection")
        }


        // Contact is hidden when there is no show or the show has no getInTouch data.
        if (mShow.value != null) {
            if (mShow.value?.getInTouch == null) {
                actionsMenu.findItem(R.id.actionContactUs).isVisible = false
                Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")
            }
        } else {
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")
        }

        if (isVoiceDisabled) {
            actionsMenu.findItem(R.id.speech_recognition).isVisible = false
            Logger.logD("ExpandedRepository: Voice not available. Hide this action")
        }
        // Publishes the same Menu object each time, not a copy.
        _menuLiveData.value = actionsMenu
    }

    /**
     * In video mode, stores the position and duration under the video URL and marks the video
     * finished only when the current time equals the duration exactly: 120000 of 120000 ms is
     * finished, 119999 is not. loadYoutubeUrl later seeks to this stored position.
     */
    fun onPause() {
        Logger.logD("ExpandedRepository : onPause")
        try {
            if (playerType.value === MiniPlayerView.PlayerType.VIDEOPLAYER && mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl, mYouTubePlayer!!.currentTimeMillis, mYouTubePlayer!!.durationMillis)
                PreferenceSettings.getInstance().setShowFinished(videoUrl, mYouTubePlayer!!.currentTimeMillis.toLong() == mYouTubePlayer!!.durationMillis.toLong())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Once shouldFinish is true it stays true. Otherwise the page should finish when there is no
     * show, it is not in video mode and it is not the full player home; a video page without a
     * show stays open.
     */
    fun onResume() {
        Logger.logD("ExpandedRepository : onResume()")
        if (shouldFinish.value != null && shouldFinish.value!!) {
            _shouldFinish.value = true
            return
        }
        _shouldFinish.value = mShow.value == null && playerType.value != MiniPlayerView.PlayerType.VIDEOPLAYER && !isFullPlayerAsHome
    }

    /**
     * Schedule failures reach the screen as the connection error text through toast.
     */
    override fun onScheduleLoadFailed() {
        Logger.logD("ExpandedRepository: On scheduled loading failed")
        _toastLiveData.value = LocaleUtils.getInstance().getString(R.string.connection_error_message)
    }

    fun onShareActionClick() {
        Log.d(TAG, "Share show tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null)
    }

    /**
     * Registers for played-show changes, the download manager and schedule readiness, rebuilds
     * actionsMenu and starts volume monitoring; onStop undoes these. Returns true only outside
     * full-player-home mode when the feature model has player items, the same test as
     * bottomSheetAvailable.
     */
    fun onStart(): Boolean {
        Logger.logD("ExpandedRepository : onStart()")
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)
        // A registration failure is only printed, so onStart still completes.
        try {
            Logger.logD("ExpandedRepository : try to register download manager")
            downloadManager.register()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        RemindersManager.getInstance().setOnScheduleReadyListener(this)
        prepareMenu()
        if (this::player.isInitialized) {
            player.volumeMonitoring(true)
        }

        if (isFullPlayerAsHome) {
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(true)
        } else {
            if (clientFeatureModel != null && clientFeatureModel.isPlayerItemsAvailable) {
                return true
            }
        }
        return false
    }

    /**
     * Undoes onStart. When the page is not playable and the played show has no stream URL, the
     * data store is told to return to the previous show.
     */
    fun onStop() {
        Logger.logD("ExpandedRepository : onStop()")
        FullPlayerUtils.getInstance().setListener(null)
        RemindersManager.getInstance().setOnScheduleReadyListener(null)
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)

        if (this::player.isInitialized) {
            player.volumeMonitoring(false)
        }

        if (!isPlayable.value!! && PlaybackDataStore.getInstance().playedShow != null && TextUtils.isEmpty(PlaybackDataStore.getInstance().playedShow.streamUrl)) {
            PlaybackDataStore.getInstance().returnPreviousShow()
        }

        // After this the YouTube player is null, so the video methods do nothing until a new
        // player is assigned.
        try {
            if (mYouTubePlayer != null) {
                Logger.logD("ExpandedRepository : release YouTube player")
                mYouTubePlayer?.release()
                mYouTubePlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Mirrors setPlayerType, which loads the schedule only in live mode with a reminders page.
        if (playerType.value === MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            RemindersManager.getInstance().unregisterScheduleListener()
            Logger.logD("ExpandedRepository : unregister schedule listener")
        }

        try {
            Logger.logD("ExpandedRepository : Release download manager")
            // Shows that are not downloaded are removed from the download manager before it is
            // released in onStop.
            if (mShow.value != null && downloadManager.getStatus(mShow.value!!) != ShowsDownloadManager.STATUS_DOWNLOADED) {
                downloadManager.remove(mShow.value)
            }
            // Release runs after the remove inside the same try, so an exception from the remove
            // skips the release.
            downloadManager.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves position and finished flag as onPause does, then pauses; there is no mode check, only
     * a non-null player.
     */
    fun pauseVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl, mYouTubePlayer!!.currentTimeMillis, mYouTubePlayer!!.durationMillis)
                PreferenceSettings.getInstance().setShowFinished(videoUrl, mYouTubePlayer!!.currentTimeMillis.toLong() == mYouTubePlayer!!.durationMillis.toLong())
                mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Pause video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun playVideo() {
        try {
            if (mYouTubePlayer != null) {
                mYouTubePlayer?.play()
                Logger.logD("ExpandedRepository : YouTube player. Play video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any exception while reading counts as not playing, as does a missing player.
     */
    fun playingVideo(): Boolean {
        try {
            Log.d(TAG, "Check if Youtube playing now")
            return mYouTubePlayer?.isPlaying ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Returns the model the page should show and rate, or null when there is no show. In live mode
     * on a playable page that is not a post player, a song wins; a non-null show argument selects
     * this object's current show rather than the argument; with neither, topPlayer is updated and
     * null is returned. Every other case uses the current show. The chosen model goes to both the
     * action bar and the like manager.
     */
    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean): Model? {
        Logger.logD("ExpandedRepository : refresh page called")
        if (mShow.value == null) {
            return null
        }

        if (isLive && isPlayable.value!! && playerType.value != MiniPlayerView.PlayerType.POSTPLAYER) {

            if (song != null) {
                actionBarListener.song = (song)
                likeDislikeManager.setFavModel(song)
                Logger.logD("ExpandedRepository : set song model for like manager and actionBar")
                return song

            } else if (show != null) {
                actionBarListener.setShow(mShow.value)
                likeDislikeManager.setFavModel(mShow.value!!)
                Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
                return mShow.value

            } else {
                // show and song are both null here, so topPlayer gets nulls together with the live
                // flag.
                topPlayer.setPlayed(show, song, isLive)
                return null
            }
        } else {
            actionBarListener.setShow(mShow.value)
            likeDislikeManager.setFavModel(mShow.value!!)
            Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
            return mShow.value
        }
    }

    /**
     * Needs a non-null show; clears isReminderAdded right away.
     */
    fun removeReminder() {
        Logger.logD("ExpandedRepository: Remove reminder for show: " + mShow.value.toString())
        AnalyticsHelper.reminderStateAction(mShow.value!!.name, false)
        RemindersManager.getInstance().removeReminders(mShow.value)
        isReminderAdded = false
    }

    /**
     * Only post mode saves anything: the current show's stream URL, which checkShouldAutoPlay
     * compares on restore.
     */
    fun saveInstance(): Bundle {
        val outState = Bundle()
        if (playerType.value === MiniPlayerView.PlayerType.POSTPLAYER) {
            if (mShow.value != null) {
                outState.putString("com.sollavo.activities.expanded.PLAYED_POST_SHOW", mShow.value?.streamUrl)
            }
        }
        return outState
    }

    /**
     * Order matters: the state is stored first, the players are assigned before setPlayerType,
     * which calls setPlayerType on both of them, and only then are continuity, seek controls and
     * the stored state applied to each.
     */
    fun setMiniPlayer(miniPlayer: MiniPlayerView, topPlayer: MiniPlayerView,
                      newState: PlaybackService.PlaybackState) {
        Logger.logD("ExpandedRepository : set MiniPlayer along with topPlayer in bottom sheet")
        storeLastPlayerState(newState)
        player = miniPlayer
        this.topPlayer = topPlayer
        setPlayerType()
        setupMiniPlayer()
        Logger.logD("ExpandedRepository: Setup expanded player. Configure miniPlayer. Set is continuous: $isContinuous")
        player.setContinuousPlay(isContinuous)
        player.setSeekControlsVisibility()
        player.setPlaybackState(playbackState)

        topPlayer.setContinuousPlay(isContinuous)
        topPlayer.setSeekControlsVisibility()
        topPlayer.setPlaybackState(playbackState)
    }

    /**
     * Before setMiniPlayer runs only the state is stored, and setMiniPlayer applies it later.
     * topPlayer is always updated; the main player only when updateMiniPlayer is true.
     */
    fun setPlayerState(state: PlaybackService.PlaybackState, updateMiniPlayer: Boolean) {
        storeLastPlayerState(state)
        if (this::player.isInitialized) {
            if (updateMiniPlayer) {
                player.setPlaybackState(state)
            }
            topPlayer.setPlaybackState(state)
        }
    }

    /**
     * Must run before the rest. isFullPlayerAsHome is computed before handleIntent narrows it with
     * reallyUseFull, and the action bar and like managers are created first because getValidShow,
     * reached through handleIntent, uses both.
     */
    fun setup(intent: Intent, shouldReset: Boolean, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : setup")
        isFullPlayerAsHome = isFullPlayerHome()

        //init actionBarHandler
        actionBarListener = ActionBarListener(_context)
        //init FavoriteManager
        likeDislikeManager = LikeDislikeManager(this)

        if (shouldReset) {
            didCheckAutoplay = false
        }
        handleIntent(intent, savedInstanceState)
    }

    /**
     * Builds the playlist adapter for the current mode, with this object as its item listener.
     */
    fun setupPlaylist(): GenericListAdapter? {
        Logger.logD("ExpandedRepository : setup playlist")
        return FullPlayerUtils.getInstance().setupList(_context, this, playerType.value)
    }

    /**
     * Sets the Intent's title and summary on both players and returns them by integer key: 0 the
     * allow-landscape flag, 1 the title, 2 the summary, with missing text as "". Needs setup and
     * setMiniPlayer first.
     */
    @SuppressLint("UseSparseArrays")
    fun setupVideoPlayer(): Map<Int, Any?> {
        Logger.logD("ExpandedRepository : setup video player")
        SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue,
                false)
        val allowLandscape = intent.getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)
        val title = intent.getStringExtra(TITLE_KEY)
        val summary = intent.getStringExtra(SUMMARY_KEY)

        player.setPlayed(title, summary)
        topPlayer.setPlayed(title, summary)
        Logger.logD("ExpandedRepository: Set player params: title = $title and subtitle = summary")

        val retMap : MutableMap<Int, Any?> =  HashMap()
        retMap[0] = allowLandscape
        retMap[1] = title ?: ""
        retMap[2] = summary ?: ""
        return retMap
    }

    /**
     * Uses the description when it is not null and the summary only when the description is null,
     * trimmed either way; the local isEmpty is true when there is text. Example: a description of
     * "   " trims to "", so the result is false even with a summary.
     */
    fun shouldAttachDescription(): Boolean {
        var description = ""
        if (mShow.value != null)
            description = mShow.value!!.description?.trim() ?: mShow.value!!.summary?.trim() ?: ""
        val isEmpty = !TextUtils.isEmpty(description)
        Logger.logD("ExpandedRepository: Should Attach description to player: $isEmpty")
        return isEmpty
    }

    /**
     * Same save-then-pause steps as pauseVideo.
     */
    fun stopVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl, mYouTubePlayer!!.currentTimeMillis, mYouTubePlayer!!.durationMillis)
                PreferenceSettings.getInstance().setShowFinished(videoUrl, mYouTubePlayer!!.currentTimeMillis.toLong() == mYouTubePlayer!!.durationMillis.toLong())
                mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Stop video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Moves by whole seconds and clamps to the video. Example: at 10000 ms, -30 gives -20000,
     * clamped to 0; at 100000 ms in a 120000 ms video, +30 gives 130000, clamped to 120000.
     */
    private fun calculateSeekPosition(second: Int) {
        try {
            if (mYouTubePlayer != null) {
                var position = (mYouTubePlayer!!.currentTimeMillis + second * 1000)

                if (position < 0) {
                    position = 0
                } else if (position > mYouTubePlayer!!.durationMillis) {
                    position = mYouTubePlayer!!.durationMillis
                }

                mYouTubePlayer?.seekToMillis(position)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * With the Wi-Fi-only preference on, the result is whether the first network with Wi-Fi
     * transport reports connected; no such network gives false and other networks are ignored.
     * With the preference off the result is true.
     */
    private fun checkDownloadAvailable(): Boolean {
        val status: Boolean

        if (PreferenceSettings.getInstance().downloadViaWifi) {
            val cm = _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var isConnected = false
            val allNetworks = cm.allNetworks

            for (network in allNetworks) {
                val networkInfo = cm.getNetworkInfo(network)
                val nc = cm.getNetworkCapabilities(network)
                if (nc?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    isConnected = networkInfo?.isConnected ?: false
                    break
                }

            }
            status = isConnected
        } else {
            status = true
        }

        return status
    }

    /**
     * Resume position for the autoplay check. In on-demand-only mode it is the last played
     * podcast's position; otherwise the stored position for the played show's stream URL, with 0
     * for an endless live show or no played show.
     */
    private val storedPosition: Int
        get() {
            Logger.logD("ExpandedRepository : get last stored position")
            if (isOnDemandOnly) {
                val lastPlayedShow: PodcastOnlyModel? = PreferenceSettings.getInstance().lastPlayedShow
                return if (lastPlayedShow != null) {
                    lastPlayedShow.playedPosition
                } else 0
            }

            val playedShow = PlaybackDataStore.getInstance().playedShow

            return if (playedShow != null && !(playedShow.isLive && playedShow.isEndless)) {
                PreferenceSettings.getInstance().getShowPosition(playedShow.streamUrl)
            } else 0

        }

    /**
     * Fills in the show when the Intent gave none: first the played show, then lastPlayedShow in
     * on-demand-only mode or the data store's current show otherwise. It then derives the download
     * and contact flags and voice, which stays on only when features allow it, the page is not a
     * video page and there is a connection; a missing feature model, a connection and no video
     * leave voice on.
     */
    private fun getValidShow(mSelectedShow: ShowModel?) {
        Logger.logD("ExpandedRepository : Try to get valid show to play")
        if (mSelectedShow == null) {
            Logger.logD("ExpandedRepository: Show is null, try to get the played show")
            _mShow.value = PlaybackDataStore.getInstance().playedShow
            Logger.logD("ExpandedRepository: Show exists " + (mShow.value != null))
            if (mShow.value == null) {
                if (isOnDemandOnly) {
                    _mShow.value = lastPlayedShow!!
                } else {
                    _mShow.value = SollavoDataStore.getInstance().getCurrentShow()
                    Logger.logD("ExpandedRepository: Show still null, try to get the current show. Show exists " + (mShow.value != null))
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Show is not null: " + mShow + ".value")
        }

        downloadUrlExists = !(mShow.value == null || TextUtils.isEmpty(mShow.value!!.downloadURL))
        contactUsExists = !(mShow.value == null || mShow.value!!.getInTouch == null)

        isVoiceDisabled = !((clientFeatureModel == null || clientFeatureModel.isVoiceEnabled)
                && !isVideoPlayer
                && ConnectionListener.getInstance().checkConnection())

        actionBarListener.setShow(mShow.value)
        if (mShow.value != null) {
            likeDislikeManager.setFavModel(mShow.value!!)
        }
    }

    /**
     * Failure calls onPlayShow. An audio preroll calls onPlayNow with the model, then
     * onCreatePrerollIntent when both image and click URL exist; an iframe preroll with a duration
     * above 0 calls onCreatePrerollDialog, otherwise onPlayNow(null); an exception there or a
     * response with neither URL calls onPlayShow. Each call is skipped when listener is null.
     */
    private fun getOnPlayHandler(): ModelRequest.ResponseHandler {
        return object : ModelRequest.ResponseHandler {
            override fun onFailure(request: ModelRequest, error: Throwable, responseJSONString: String) {
                Log.d("Preroll", "Failure getting the the preroll ad")
                if (listener != null) listener!!.onPlayShow()
            }

            override fun onSuccess(request: ModelRequest, responseObject: Model) {
                val res = responseObject as PrerollModel
                val audioUrl = res.getAudioUrl()
                val iFrameUrl = res.getiFrameUrl()
                if (!TextUtils.isEmpty(audioUrl)) {
                    if (listener != null) listener!!.onPlayNow(res)
                    val seconds = res.getDuration()
                    Log.d("Preroll", "Preroll success response. Duration is " + seconds + " seconds")
                    val imageUrl = res.getImageUrl()
                    val clickUrl = res.getClickUrl()
                    if (imageUrl != null && clickUrl != null) {
                        if (listener != null) listener!!.onCreatePrerollIntent(imageUrl, clickUrl, seconds)
                    }
                } else if (!TextUtils.isEmpty(iFrameUrl)) {
                    try {
                        val seconds = res.getDuration()
                        if (seconds > 0) {
                            if (listener != null) listener!!.onCreatePrerollDialog(seconds, iFrameUrl)
                        } else {
                            if (listener != null) listener!!.onPlayNow(null)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        if (listener != null) listener!!.onPlayShow()
                    }
                } else {
                    if (listener != null) listener!!.onPlayShow()
                }
            }
        }
    }

    /**
     * Reads every mode flag from the Intent. _mShow is set before getValidShow so the fallback
     * chain sees the Intent's show, and savedInstanceState is stored last.
     */
    private fun handleIntent(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : Handle Intent")
        this.intent = intent
        _mShow.value = (intent.getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY"))
        videoUrl = intent.getStringExtra(URL_KEY)
        // Any non-empty URL extra switches the page into video mode.
        isVideoPlayer = !TextUtils.isEmpty(videoUrl)
        reallyUseFull = intent.getBooleanExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", true)
        isFullPlayerAsHome = isFullPlayerAsHome && reallyUseFull
        _isPlayable.value = intent.getBooleanExtra("com.sollavo.activities.expanded.ISPLAYABLE", true)
        isContinuous = intent.getBooleanExtra("continuousPlay", false)
        _shouldFinish.value = intent.getBooleanExtra("com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY", false)
        isEndless = intent.getBooleanExtra("com.sollavo.activities.expanded.ENDLESS", false)
        isFromDeepLink = intent.getBooleanExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false)
        sharedName = intent.getStringExtra("com.sollavo.activities.expanded.SHAREDNAME")
        // A null name or any name other than "hero" gives true.
        shouldStartPlay = sharedName == null || sharedName != "hero"
        isAutoPlay = intent.getBooleanExtra("com.sollavo.activities.expanded.AUTOPLAY", false)
        isLoggedIn = intent.getBooleanExtra("com.sollavo.activities.expanded.USER_LOGGEDIN_KEY", false)
        isSubscribedIn = intent.getBooleanExtra("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", false)
        postTime = intent.getStringExtra("com.sollavo.activities.expanded.ADD DATE")
        getValidShow(mShow.value)
        this.savedInstanceState = savedInstanceState
    }

    /**
     * True for an endless live current show, or when the data store reports the played show as
     * live.
     */
    private val isLiveShow: Boolean
        get() {
            val isLiveShow = mShow.value != null && mShow.value!!.isLive && mShow.value!!.isEndless || PlaybackDataStore.getInstance().isPlayedShowLive
            Logger.logD("ExpandedRepository: check if show Live: $isLiveShow")
            return isLiveShow
        }

    /**
     * Leaves early, only setting the reload flag, when the same show is already playing. Otherwise
     * it stops playback and posts autoplay, then picks a path by tense, taking ONGOING when there
     * is no show: an endless non-past show plays live only when ONGOING, so an endless future show
     * starts nothing. Everything else goes through the preroll check or straight to
     * playWithSoundCloudCheck.
     */
    private fun invokePlay() {
        Logger.logD("ExpandedRepository : Check is should auto play")
        if (mShow.value != null && mShow.value == PlaybackDataStore.getInstance().playedShow
                && PlaybackServiceHelper.isPlaying()) {
            PlaybackService.setShouldReload(true)

            Log.d(TAG, "Current played show is the same as selected. Exit from auto play.")
            return
        }

        PlaybackServiceHelper.stop(_context, true, true)
        _autoplayLiveData.postValue(true)
        val features = SollavoDataStore.getInstance().clientFeatures
        val tense = if (mShow.value != null) mShow.value?.tense else DateHelper.Tense.ONGOING

        if (tense != DateHelper.Tense.PAST && isEndless) {
            if (tense === DateHelper.Tense.ONGOING) {
                Log.d(TAG, "play live")
                PlaybackServiceHelper.playLive(_context)
            }
        } else {
            if (features != null && features.shouldWaitForPreRoll()) {
                val currentTime = System.currentTimeMillis()
                val adTimeInterval = AdsManager.getAdTimeInterval()
                val request : ModelRequest = OnPlayRequest()
                var isPaused = true
                if (mPlaybackService != null) {
                    isPaused = mPlaybackService!!.getIsPaused()
                }
                mLastPrerollRequestTime = PreferenceSettings.getInstance().previousPrerollTime
                //Only request for ad if we are not paused and the request interval is enough to ask for an ad.
                if (currentTime - mLastPrerollRequestTime > adTimeInterval && !isPaused) {
                    request.handler = (getOnPlayHandler())
                    if (isPlaying()) mPlaybackService?.saveLatestPlayedStation()
                    PlaybackDataStore.getInstance().playedShow = (mShow.value)
                    PreferenceSettings.getInstance().setPreviousPrerollTime(currentTime)
                } else {
                    playWithSoundCloudCheck(tense!!)
                }
                // The request is sent in both branches, but the response handler is attached only
                // in the preroll branch.
                request.send()
            } else {
                playWithSoundCloudCheck(tense!!)
            }
        }
    }

    /**
     * Every call in this class passes false.
     */
    private fun isDownloadAvailable(anyStation: Boolean): Boolean {
        // A missing clientFeatureModel means downloads are not available.
        return clientFeatureModel?.isDownloadsEnabled(anyStation) == true
    }

    /**
     * True when either the client features or the stored page features list a FULLPLAYERHOME page;
     * the client features are checked first.
     */
    private fun isFullPlayerHome(): Boolean {
        Logger.logD("ExpandedRepository : check is Full player as home")
        val fullPlayerHome = PageModel.Type.FULLPLAYERHOME
        val storedPageFeatures = SollavoDataStore.getInstance().pageFeatures

        if (clientFeatureModel != null &&
                clientFeatureModel.pagesModel != null &&
                clientFeatureModel.pagesModel.pages != null) {
            if (searchForFullPlayerType(clientFeatureModel.pagesModel.pages, fullPlayerHome)) {
                return true
            }
        }

        if (storedPageFeatures != null && storedPageFeatures!!.pagesModel != null && storedPageFeatures!!.pagesModel!!.pages != null) {
            return searchForFullPlayerType(storedPageFeatures!!.pagesModel!!.pages, fullPlayerHome)
        }

        return false
    }

    /**
     * A missing service instance gives false even when the helper reports playing or buffering.
     */
    private fun isPlaying(): Boolean {
        return mPlaybackService != null && (mPlaybackService!!.isPlaying
                || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering())

    }

    /**
     * Needs a SCHEDULE tab page and then a REMINDERS page; without the schedule tab the reminders
     * page is not looked for.
     */
    private fun isRemindersPageExists(): Boolean {
        Logger.logD("ExpandedRepository : Check if reminder page exists")

        return if (clientFeatureModel != null && clientFeatureModel.pagesModel != null) {
            val hasScheduledPage = clientFeatureModel.pagesModel.tabPages.any { it.type == PageModel.Type.SCHEDULE }
            if (hasScheduledPage) {
                clientFeatureModel.pagesModel.pages.any { it.type == PageModel.Type.REMINDERS }
            } else {
                hasScheduledPage
            }
        } else false
    }

    /**
     * Checks the parameter for emptiness but then reads the field. A URL containing "list=" is
     * loaded as a playlist by the text after the last "list=", so "x?list=PL1" gives "PL1";
     * otherwise the text after the last "v=" is loaded as a video, "x?v=abc" giving "abc", and the
     * player seeks to the position stored for that URL.
     */
    private fun loadYoutubeUrl(videoUrl: String?) {
        Logger.logD("ExpandedRepository : Load YouTube video")
        if (TextUtils.isEmpty(videoUrl)) {
            this@ExpandedPlayerRepository.videoUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg"
        }

        if (this@ExpandedPlayerRepository.videoUrl == null
                || this@ExpandedPlayerRepository.videoUrl!!.lastIndexOf("list=") != -1) {
            mYouTubePlayer?.loadPlaylist(this@ExpandedPlayerRepository.videoUrl?.let { it.substring(it.lastIndexOf("list=") + 5) })
        } else {
            mYouTubePlayer?.loadVideo(this@ExpandedPlayerRepository.videoUrl?.let { it.substring(it.lastIndexOf("v=") + 2) })
            // from where it was left (saved under the URL on pause, stop and close)
            mYouTubePlayer?.seekToMillis(PreferenceSettings.getInstance().getShowPosition(this@ExpandedPlayerRepository.videoUrl))
        }
    }

    /**
     * Active playback is stopped first, then the download is removed and the state refreshed with
     * the status read after removal and an empty error.
     */
    private fun onRemoveDownloadTapped() {
        Logger.logD("ExpandedRepository : on remove downloaded pressed")
        if (isPlaying()) {
            PlaybackServiceHelper.stop(_context, false)
        }
        downloadManager.remove(mShow.value)
        setDownloadState(downloadManager.getStatus(mShow.value), 0f, "")
    }

    /**
     * When isSCInWebView is set, a past show with a lawStreamUrl becomes the played show and that
     * URL goes to listener.openSCLink, while other shows play. Otherwise a LinkChecker chooses
     * between play and openSCLink only when checkForChecker returns true.
     */
    private fun playWithSoundCloudCheck(tense: DateHelper.Tense) {
        Logger.logD("ExpandedRepository : try to play with SC check")
        val isSCPlayerInWebView = SollavoDataStore.getInstance().clientFeatures.isSCInWebView
        val needToCheck = checkForChecker()


        if (isSCPlayerInWebView) {
            if (tense === DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.value?.lawStreamUrl)) {
                PlaybackDataStore.getInstance().playedShow = mShow.value
                if (listener != null){
                    listener?.openSCLink(this.mShow.value?.lawStreamUrl)
                }
            } else {
                play(mShow.value, isFromDeepLink, null)
            }
        } else {
            if (needToCheck) {
                LinkChecker(mShow.value?.streamUrl,
                        object : LinkChecker.ResponseListener {
                            override fun invalid() {
                                if (listener != null) {
                                    listener?.openSCLink(mShow.value?.lawStreamUrl)
                                }
                            }

                            override fun valid() {
                                play(mShow.value, isFromDeepLink, null)
                            }
                        }).execute()
            } else {
                play(mShow.value, isFromDeepLink, null)
            }
        }
    }

    /**
     * The context must be an AppCompatActivity; the cast throws otherwise.
     */
    fun checkGCM(){
        val gcmRegisterUtils = GcmRegisterUtils(_context as AppCompatActivity)
        gcmRegisterUtils.checkGcm(clientFeatureModel?.pushRegId, clientFeatureModel?.pushSenderId)
    }

    // Link checking is currently switched off
    private fun checkForChecker(): Boolean{
        return false
    }

    /**
     * Forwards to the listener; with no listener nothing plays.
     */
    protected fun play(show: ShowModel?, isFromDeepLink: Boolean, preroll: PrerollModel?){
        Logger.logD("ExpandedRepository: Play called")
        listener?.play(show, isFromDeepLink, preroll)
    }

    /**
     * A PopupMenu with a detached View as anchor is used only to obtain an inflatable Menu; the
     * popup itself is never shown.
     */
    private fun prepareMenu() {
        Logger.logD("ExpandedRepository: Prepare bottom sheet menu")
        val popupMenu = PopupMenu(_context, View(_context))
        actionsMenu = popupMenu.menu
        popupMenu.menuInflater.inflate(R.menu.player_sheet_menu, actionsMenu)
    }

    /**
     * Does nothing when downloads are off.
     */
    private fun refreshDownloadState() {
        Logger.logD("ExpandedRepository: Refresh download state")
        if (!isDownloadAvailable(false)) return
        val downloadState = downloadManager.getStatus(mShow.value)
        // Progress is read only while downloading. Other states pass 0.
        setDownloadState(downloadState, if (downloadState == ShowsDownloadManager.STATUS_DOWNLOADING) downloadManager.getProgress(mShow.value) else 0f, null)
    }

    /**
     * Resets postTime to "" and then takes the time of each post whose show has the same stream
     * URL and a calendar, so the last such post wins; no match leaves "".
     */
    private fun searchForData(show: ShowModel) {
        postTime = ""
        val posts = FullPlayerUtils.getInstance().posts
        if (posts != null) {
            for (post in posts) {
                if (post.show != null) {
                    if (TextUtils.equals(post.show.streamUrl, show.streamUrl)) {
                        val calendar: Calendar? = post.calendar
                        if (calendar != null) {
                            postTime = DateHelper.getPlayerTime(calendar)
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null or empty list.
     */
    private fun searchForFullPlayerType(modelList: List<PageModel>?, type: PageModel.Type): Boolean {
        if (modelList != null && !modelList.isEmpty()) {
            return modelList.any { it.type == type }
        }
        return false
    }

    // Download states are ShowsDownloadManager's STATUS_ values.
    private fun setDownloadState(downloadState: Int, progress: Float, downloadError: String?) {
        if (!isDownloadAvailable(false)) return
        Logger.logD("ExpandedRepository : set Download state")
        downloadErrorMessage = downloadError
        when (downloadState) {
            ShowsDownloadManager.STATUS_DOWNLOADED -> {
                Logger.logD("ExpandedRepository : DOWNLOADED")
                if (downloadedShowBmp != null)
                    // The bitmap is stored under the stream URL of the show held by
                    // actionBarListener.
                    PreferenceSettings.getInstance().writeShowBitmap(actionBarListener.show.streamUrl, downloadedShowBmp!!)
            }
            ShowsDownloadManager.STATUS_DOWNLOADING -> {
                percentProgress = (progress * 100).roundToInt()
                Logger.logD("ExpandedRepository : DOWNLOADING")
            }
            ShowsDownloadManager.STATUS_FAILED -> {
                Logger.logD("ExpandedRepository : FAILURE")
                _previousDownloadState.value = ShowsDownloadManager.STATUS_NONE
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
            ShowsDownloadManager.STATUS_NONE -> {
                Logger.logD("ExpandedRepository : UNKNOWN")
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
        }

        _previousDownloadState.value = downloadState
    }

    /**
     * Video pages get VIDEOPLAYER. With a show, an endless live show or one whose stream URL
     * equals the data store's current show gets LIVEPLAYER, with reminders when the reminders page
     * exists; any other show gets POSTPLAYER with speed. No show gives LIVEPLAYER and leaves the
     * speed and reminder flags unchanged. Then past post shows refresh their download state, live
     * pages with reminders load the schedule, and both players receive the type.
     */
    private fun setPlayerType() {
        Logger.logD("ExpandedRepository : set correct player type")
        val isPlayedShow: Boolean
        val postsMode: Boolean
        if (isVideoPlayer) {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.VIDEOPLAYER
            speedExists = false
            remindersExists = false
        } else {
            if (mShow.value != null) {
                val currentShow = SollavoDataStore.getInstance().getCurrentShow()
                isPlayedShow = currentShow != null &&
                        TextUtils.equals(mShow.value!!.streamUrl, currentShow.getStreamUrl())
                postsMode = if (mShow.value!!.isEndless && mShow.value!!.isLive) {
                    true
                } else {
                    isPlayedShow || mShow.value == null && isFullPlayerAsHome
                }

                _playerTypeLiveData.value = if (postsMode) {
                    speedExists = false
                    remindersExists = isRemindersPageExists()
                    MiniPlayerView.PlayerType.LIVEPLAYER
                } else {
                    speedExists = true
                    remindersExists = false
                    MiniPlayerView.PlayerType.POSTPLAYER
                }
            } else {
                _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
            }
        }
        Logger.logD("ExpandedRepository: Current player type is " + playerType.value)
        if (playerType.value === MiniPlayerView.PlayerType.POSTPLAYER) {
            if (isDownloadAvailable(false)) {
                if (mShow.value != null) {
                    if (mShow.value?.tense === DateHelper.Tense.PAST) {
                        refreshDownloadState()
                    }
                }
            }
        } else if (playerType.value === MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            Logger.logD("ExpandedRepository : load scheduled")
            RemindersManager.getInstance().loadSchedule()
        }

        player.setPlayerType(playerType.value)
        topPlayer.setPlayerType(playerType.value)
    }

    /**
     * Only a non-playable page changes the players, calling setupScheduledShow(false) on both;
     * needs isPlayable set by handleIntent.
     */
    private fun setupMiniPlayer() {
        Logger.logD("ExpandedRepository : setup MiniPlayer")
        if (!isPlayable.value!!) {
            player.setupScheduledShow(false)
            topPlayer.setupScheduledShow(false)
        }
    }

    private fun storeLastPlayerState(newState: PlaybackService.PlaybackState) {
        Logger.logD("ExpandedRepository: Store last playback state: $newState")
        this.playbackState = newState
    }


    /**
     * Localized texts for the download confirmation dialog, read fresh on each access.
     */
    val downloadDialogMessage: String
        get() = LocaleUtils.getInstance().getString(R.string.download_dialog_message)

    val downloadDialogNegative: String
        get() = LocaleUtils.getInstance().getString(R.string.download_dialog_negative)

    val downloadDialogPositive: String
        get() = LocaleUtils.getInstance().getString(R.string.download_dialog_positive)

    val downloadDialogTitle: String
        get() = LocaleUtils.getInstance().getString(R.string.download_dialog_title)

    fun isFullSollavoRadio(): Boolean {
        return AppConfigDataStore.getInstance().isFullSollavoRadioApp()
    }

    override fun onItemClick(model: Model?, position: Int) {
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("ExpandedRepository: On model fetched failed for notification: $notificationName")
    }

    /**
     * Only reports whether a reminder exists for the show; it changes nothing.
     */
    fun onReminderActionClick(): Boolean {
        return RemindersManager.getInstance().hasReminder(mShow.value)
    }

    /**
     * Runs on GlobalScope, off the calling thread, so isReminderAdded is updated after this method
     * returns.
     */
    override fun onScheduleLoaded() {
        GlobalScope.launch {
            Logger.logD("ExpandedRepository: On scheduled list loaded ")
            isReminderAdded = RemindersManager.getInstance().hasReminder(mShow.value)
        }

    }

    /**
     * Screen side of playback: play starts a show, openSCLink opens the given URL instead,
     * onCreatePrerollIntent and onCreatePrerollDialog show an ad, and onPlayShow and onPlayNow are
     * called by the preroll response handler.
     */
    interface ExpandedRepositoryListener{
        fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?)
        fun openSCLink(streamUrl: String?)
        fun onCreatePrerollIntent (prerollImage: String?, prerollClick: String?, prerollTime: Int)
        fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?)
        fun onPlayShow()
        fun onPlayNow(prerollModel: PrerollModel?)
    }

    /**
     * Sets the flag that addReminder leaves unchanged; onMoreActionClick shows the added-reminder
     * icon from it.
     */
    fun reminderAdded() {
        isReminderAdded = true
    }

    /**
     * Returns the same LiveData as shouldFinish.
     */
    fun shouldFinishActivity() : LiveData<Boolean> {
        return shouldFinish
    }


    fun videoPlayer(): Boolean {
        return (playerType.value === MiniPlayerView.PlayerType.VIDEOPLAYER)
    }

    override fun setPodcastsResult(result: String) {
        _podcastResultLiveData.value = result
    }

    override fun showToast(text : String) {
        _toastLiveData.value = text
    }

    /**
     * Queried through isActionAvailable.
     */
    enum class PlayerActions constructor() {
        SHARE, CONTACT_US, VOICE, DOWNLOAD, REMINDER, SPEED, FAVORITES_STATIONS
    }

    /**
     * Extra keys that getVideoIntent writes and handleIntent and setupVideoPlayer read.
     */
    companion object {
        private const val TAG = "ExpandedRepository"
        private const val TAG1 = "ExpandedSETUP"

        const val URL_KEY = "com.sollavo.activities.expanded.WEB_URL_KEY"
        const val TITLE_KEY = "com.sollavo.activities.expanded.WEB_TITLE_KEY"
        const val SUMMARY_KEY = "com.sollavo.activities.expanded.WEB_SUMMARY_KEY"
        const val ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.expanded.ALLOW_LANDSCAPE_KEY"
        const val SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.expanded.SHOW_MENU_BUTTON_KEY"

        /**
         * Builds the Intent for video mode: the URL extra makes handleIntent switch to video, and
         * CAN_BE_USED_AS_HOME false keeps the page from acting as the full player home. Title and
         * summary are added only when not null, and setupVideoPlayer turns a missing one into "".
         */
        @JvmStatic
        fun getVideoIntent(context: Context, url: String, title: String?, summary: String?,
                           allowsLandscape: Boolean, showMenuButton: Boolean, enableBanners: Boolean): Intent {
            val returnIntent = Intent(context, ExpandedPlayerActivity::class.java)
            returnIntent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape)
            returnIntent.putExtra(URL_KEY, url)
            returnIntent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton)
            returnIntent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false)
            if (title != null) {
                returnIntent.putExtra(TITLE_KEY, title)
            }
            if (summary != null) {
                returnIntent.putExtra(SUMMARY_KEY, summary)
            }
            returnIntent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners)
            return returnIntent
        }
    }

}
