/*
 * Connects the expanded player screen to ExpandedPlayerRepository. Clicks, lifecycle calls and
 * setup are passed on to the repository, and results come back to the screen as LiveData it
 * observes. Some LiveData is held here and filled either from repository return values or from the
 * repository's listener callbacks (preroll, play, SoundCloud link). Other LiveData belongs to the
 * repository and is exposed as is. Payloads from the callbacks travel as string-keyed maps, so
 * observers must read exactly the keys written here. Writes through `.value` must happen on the
 * main thread, while the two GlobalScope methods use postValue instead.
 */
package com.sollavo.v2.models

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.Model
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExpandedPlayerViewModel(private val playerRepository: ExpandedPlayerRepository) : ViewModel(),
    ExpandedPlayerRepository.ExpandedRepositoryListener {

    /**
     * Registering as listener routes the repository's callbacks (onCreatePrerollDialog, play,
     * onPlayNow, openSCLink and the rest) into this object. Kotlin runs this block in textual
     * order, before the LiveData fields below are initialized, so the repository must not call
     * back during the assignment itself.
     */
    init {
        playerRepository.listener = this
    }

    private val showLiveData = MutableLiveData<ShowModel>()

    private val songLiveData = MutableLiveData<SongModel>()

    private val pageRefreshLiveData = MutableLiveData<Model>()

    private val nobeClientLiveData = MutableLiveData<SollavoClient.ClientState>()

    private val playerTypeLiveData = MutableLiveData<MiniPlayerView.PlayerType>()

    /**
     * Holds whatever map setupVideoPlayer returns. Its Int keys are defined by the repository, not
     * here.
     */
    private val videoPlayerLiveData = MutableLiveData<Map<Int, Any?>>()

    private val downloadLiveData = MutableLiveData<Boolean>()


    /**
     * Keys are "image", "click" and "time", set by onCreatePrerollIntent. Image and click may be
     * null.
     */
    private val prerollIntentLiveData = MutableLiveData<Map<String, Any?>>()

    /**
     * The first element is always true when set by onPlayNow. The preroll may be null.
     */
    private val playNowLiveData = MutableLiveData<Pair<Boolean, PrerollModel?>>()


    private val playShowLiveData = MutableLiveData<Boolean>()


    /**
     * Keys are "frameUrl" (nullable) and "time", set by onCreatePrerollDialog.
     */
    private val prerollDialogLiveData = MutableLiveData<Map<String, Any?>>()

    private val soundCloudLiveData = MutableLiveData<String>()

    private val onPlayLiveData = MutableLiveData<Map<String, Any?>>()

    private val homePlayerLiveData = MutableLiveData<Boolean>()


    /**
     * Pairs the favorite flag with the star drawable to show: true goes with ic_star_selected and
     * false with ic_star.
     */
    private val favoriteStationLiveData = MutableLiveData<Pair<Boolean, Int>>()


    /**
     * Set only by requestFavoritesButtonVisibility.
     */
    private val favoriteVisibilityLiveData = MutableLiveData<Boolean>()

    private val startLiveData = MutableLiveData<Boolean>()

    private val genericLiveData = MutableLiveData<GenericListAdapter>()

    private val reminderLiveData = MutableLiveData<Boolean>()


    fun attachYouTubePlayer(youtubePlayer: YouTubePlayer?, autoPlay: Boolean) {
        playerRepository.mYouTubePlayer = youtubePlayer
        playerRepository.configureYouTubePlayer(autoPlay)
    }

    /**
     * Uses setValue, so the repository has to invoke this on the main thread. Each call replaces
     * the map, and observers see only the latest dialog request.
     */
    override fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?) {
        val map = hashMapOf<String, Any?>()
        map["frameUrl"] = iFrameURL
        map["time"] = prerollTime
        prerollDialogLiveData.value = map
    }

    /**
     * Uses the same main-thread rule as onCreatePrerollDialog. Observers must read "time" as an
     * Int.
     */
    override fun onCreatePrerollIntent(prerollImage: String?, prerollClick: String?, prerollTime: Int) {
        val map = hashMapOf<String, Any?>()
        map["image"] = prerollImage
        map["click"] = prerollClick
        map["time"] = prerollTime
        prerollIntentLiveData.value = map
    }


    /**
     * The repository toggles the favorite and returns the new state, which is mapped to a
     * drawable. For example, a return of true posts (true, ic_star_selected). Because this sets a
     * new Pair object, it also cancels a pending selected-star post in checkStationInFavorites.
     */
    fun onFavoritesActionClick() {
        val favorite = playerRepository.onFavoritesActionClick()
        favoriteStationLiveData.value = favorite to if(favorite) R.drawable.ic_star_selected else R.drawable.ic_star
    }

    /**
     * startLiveData is set only after the repository's onStart returns, so observers react after
     * the repository's start step has run.
     */
    fun onStart() {
        playerRepository.onStart()
        startLiveData.value = true
    }

    /**
     * The map carries "show", "isDeepLink" and "preroll". "isDeepLink" is set to the
     * isFromDeepLink argument.
     */
    override fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?) {
        val map = hashMapOf<String, Any?>()
        map["show"] = show
        map["isDeepLink"] = isFromDeepLink
        map["preroll"] = prerollModel
        onPlayLiveData.value = map
    }

    /**
     * The default false means an ordinary download click. Passing true tells the repository the
     * action is a removal.
     */
    fun onDownloadActionClick(isRemoved: Boolean = false) {
        playerRepository.onDownloadActionClick(isRemoved)
    }

    /**
     * The default INITIAL state is used when the caller has no playback state yet.
     */
    fun setCurrentPlayer(
        player: MiniPlayerView,
        topPlayer: MiniPlayerView,
        playbackState: PlaybackService.PlaybackState = PlaybackService.PlaybackState.INITIAL
    ) {
        playerRepository.setMiniPlayer(player, topPlayer, playbackState)
    }

    fun setPlayerState(state: PlaybackService.PlaybackState, updateMiniPlayer: Boolean = true) {
        playerRepository.setPlayerState(state, updateMiniPlayer)
    }

    fun addReminder(): Boolean {
        return playerRepository.addReminder()
    }

    fun attachDownloadManager(downloadManager: ShowsDownloadManager) {
        playerRepository.downloadManager = downloadManager
    }

    fun bottomSheetExists() = playerRepository.bottomSheetAvailable()

    /**
     * Exposes the repository's autoplayLiveData under this name, read-only.
     */
    fun bufferingLiveData(): LiveData<Boolean> = playerRepository.autoplayLiveData

    fun checkForAutoPlay() {
        playerRepository.checkShouldAutoPlay()
    }

    fun checkForValidData() {
        // Takes a snapshot of the client state at call time. Later state changes are not observed
        // unless this is called again.
        nobeClientLiveData.value = SollavoClient.getState()
    }

    fun checkFullPlayerHome() {
        homePlayerLiveData.value = playerRepository.isFullPlayerAsHome
    }

    fun checkGCM() {
        playerRepository.checkGCM()
    }

    fun checkIsPlayable() = playerRepository.playableLiveData

    fun checkPlayerType() = playerRepository.playerType

    /**
     * Runs on a GlobalScope background dispatcher, hence postValue rather than setValue. The
     * returned Job lets a caller cancel or join the check.
     */
    fun checkStationInFavorites() = GlobalScope.launch {
        if (!playerRepository.isFullSollavoRadio()) {
            Logger.logD("Check for station in favorites. It's not a Sollavo radio app")
            favoriteStationLiveData.postValue(false to R.drawable.ic_star)
        } else {
            // Keeps the current Pair reference for the identity check after the delay. A click
            // through onFavoritesActionClick in the meantime stores a new Pair, which makes the
            // check fail.
            val before = favoriteStationLiveData.value
            val station = playerRepository.checkStationInFavorites()

            // Only an exact false takes this branch. Any other result goes to the delayed
            // selected-star path.
            if (station == false) {
                Logger.logD("Check for station in favorites. Station NOT in favorites")
                favoriteStationLiveData.postValue(false to R.drawable.ic_star)
            } else {
                // The selected star is posted about one second after the lookup, unless the state
                // changed meanwhile. The not-a-favorite results above are posted without any wait.
                delay(1000)
                Logger.logD("Check for station in favorites. Station in favorites")
                // Uses reference equality, not value equality. For example, if before is (false,
                // ic_star) and the user toggles during the second, the value is a different object
                // and nothing is posted, so the user's choice stands.
                if (favoriteStationLiveData.value === before) {
                    favoriteStationLiveData.postValue(true to R.drawable.ic_star_selected)
                }
            }
        }
    }

    /**
     * Each of these getters reads the repository on every access. Nothing is cached, so repeated
     * reads can differ.
     */
    val downloadDialogMessage: String get() = playerRepository.downloadDialogMessage

    val downloadDialogNegative: String get() = playerRepository.downloadDialogNegative

    val downloadDialogPositive: String get() = playerRepository.downloadDialogPositive

    val downloadDialogTitle: String get() = playerRepository.downloadDialogTitle

    val downloadErrorMessage get() = playerRepository.downloadErrorMessage

    fun getDownloadLiveData(): LiveData<Boolean> = downloadLiveData

    fun getDownloadProgress(): Int = playerRepository.percentProgress

    /**
     * This LiveData is owned by the repository. Its Int values are the repository's download
     * states.
     */
    val downloadStateLiveData: LiveData<Int> get() = playerRepository.previousDownloadState

    /**
     * The type comes from the repository's getDuration.
     */
    val duration get() = playerRepository.getDuration()

    fun getFavoriteStationLiveData(): LiveData<Pair<Boolean, Int>> = favoriteStationLiveData

    fun getFavoriteVisibilityLiveData(): LiveData<Boolean> = favoriteVisibilityLiveData

    fun getGenericLiveData(): LiveData<GenericListAdapter> = this.genericLiveData

    fun getHomePlayerLiveData(): LiveData<Boolean> = this.homePlayerLiveData

    fun getNobeClientLiveData(): LiveData<SollavoClient.ClientState> = nobeClientLiveData

    fun getOnPlayLiveData(): LiveData<Map<String, Any?>> = onPlayLiveData

    fun getPageRefreshLiveData(): LiveData<Model> = this.pageRefreshLiveData

    fun getPlayNowLiveData(): LiveData<Pair<Boolean, PrerollModel?>> = this.playNowLiveData

    fun getPlayShowLiveData(): LiveData<Boolean> = this.playShowLiveData

    fun getPlayerTypeLiveData(): LiveData<MiniPlayerView.PlayerType> = playerTypeLiveData

    fun getPrerollDialogLiveData(): LiveData<Map<String, Any?>> = prerollDialogLiveData

    fun getPrerollIntentLiveData(): LiveData<Map<String, Any?>> = prerollIntentLiveData

    fun getReminderLiveData(): LiveData<Boolean> = this.reminderLiveData

    /**
     * May be null when the repository has no post time.
     */
    val showAddDate: String? get() = playerRepository.postTime

    /**
     * Shows the repository's mShow directly. It is separate from showLiveData, which is only ever
     * read here.
     */
    val showContentLiveData: LiveData<ShowModel> get() = playerRepository.mShow

    fun getShowLiveData(): LiveData<ShowModel> = showLiveData

    fun getSongLiveData(): LiveData<SongModel> = songLiveData

    fun getSoundCloudLiveData(): LiveData<String> = soundCloudLiveData

    fun getStartLiveData(): LiveData<Boolean> = startLiveData


    val tip: String get() = playerRepository.getTip()


    fun getVideoPlayerLiveData(): LiveData<Map<Int, Any?>> = videoPlayerLiveData

    /**
     * Returns the repository's pair unchanged. Either element may be null.
     */
    fun getVideoUrl(): Pair<String?, String?> = playerRepository.getVideoUrl()

    val webViewRedirectString get() = playerRepository.getWebViewRedirectString()

    val youtubePlayer get() = playerRepository.getYoutubePlayer()

    /**
     * The repository interprets the broadcast intent. Results reach observers through the
     * repository-owned download LiveData.
     */
    fun handleDownloadStateChanged(intent: Intent) {
        playerRepository.handleDownloadStateChanged(intent)
    }

    fun handleShowOnExit() {
        playerRepository.handleShowOnExit()
    }

    fun isActionAvailable(action: ExpandedPlayerRepository.PlayerActions) =
        playerRepository.isActionAvailable(action)

    fun isCommandAvailable(command: SpeechToTextUtil.Command?) =
        playerRepository.isCommandAvailable(command)

    val isFullPlayerHome get() = playerRepository.isFullPlayerAsHome

    val isShowDownloading get() = playerRepository.isShowDownloading()

    val isVideoPlayer get() = playerRepository.videoPlayer()

    fun likeStateLiveData() = playerRepository.likeStatus


    /**
     * Uses setValue, so call it on the main thread. Each call replaces the previous video
     * configuration map.
     */
    fun manageVideoPlayer() {
       videoPlayerLiveData.value = playerRepository.setupVideoPlayer()
    }


    fun menuLiveData() = playerRepository.menu

    fun onBackwardTapped() {
        playerRepository.onBackwardTapped()
    }

    fun onBackwardTapped30() {
        playerRepository.onBackwardTapped30()
    }

    fun onContactUsActionClick() {
        playerRepository.onContactUsActionClick()
    }

    fun onDislikeActionClick() {
        playerRepository.onDislikeActionClick()
    }

    fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        playerRepository.onError(errorReason)
    }

    fun onForwardTapped() {
        playerRepository.onForwardTapped()
    }

    fun onForwardTapped30() {
        playerRepository.onForwardTapped30()
    }

    fun onLikeActionClick() {
        playerRepository.onLikeActionClick()
    }

    fun onModelFetched(notificationName: String?, model: Any?) {
        playerRepository.onModelFetched(notificationName, model)
    }

    fun onMoreActionClick() {
        playerRepository.onMoreActionClick()
    }

    fun onPause() {
        playerRepository.onPause()
    }

    /**
     * Marks the play-now request with true, so observers can tell a request from an unset value.
     */
    override fun onPlayNow(prerollModel: PrerollModel?) {
        playNowLiveData.value = true to prerollModel
    }

    /**
     * Posts true every time. With LiveData, a new observer still receives the last true after a
     * configuration change.
     */
    override fun onPlayShow() {
        playShowLiveData.value = true
    }

    /**
     * The repository call runs off the main thread, and its Boolean result is posted to
     * reminderLiveData.
     */
    fun onReminderActionClick() = GlobalScope.launch {
        reminderLiveData.postValue(playerRepository.onReminderActionClick())
    }


    fun onResume() {
        playerRepository.onResume()
    }

    fun onShareActionClick() {
        playerRepository.onShareActionClick()
    }

    fun onStop() {
        playerRepository.onStop()
    }

    /**
     * A null stream URL is passed through to observers as null.
     */
    override fun openSCLink(streamUrl: String?) {
        soundCloudLiveData.value = streamUrl
    }

    fun pauseVideo() {
        playerRepository.pauseVideo()
    }

    fun playVideo() {
        playerRepository.playVideo()
    }

    fun playingVideo() = playerRepository.playingVideo()


    fun podcastResultLiveData() = playerRepository.podcastResult

    fun postClickLiveData() = playerRepository.postClick


    /**
     * Whatever the repository returns becomes the new page model. isLive is passed on without
     * change.
     */
    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        pageRefreshLiveData.value = playerRepository.refreshPage(show, song, isLive)
    }

    fun reminderAdded() {
        playerRepository.reminderAdded()
    }

    fun removeReminder() {
        playerRepository.removeReminder()
    }

    /**
     * The favorites button is visible only when the repository reports a full Sollavo radio app.
     * checkStationInFavorites uses the same check.
     */
    fun requestFavoritesButtonVisibility() {
        favoriteVisibilityLiveData.value = playerRepository.isFullSollavoRadio()
    }

    /**
     * Returns the repository's saveInstance result unchanged.
     */
    fun saveInstance() = playerRepository.saveInstance()

    fun setIsOndemandOnly(isOndemandOnly: Boolean) {
        playerRepository.isOnDemandOnly = isOndemandOnly
    }

    fun setLastPlayedShow(lastPlayedShow: ShowModel?) {
        playerRepository.lastPlayedShow = lastPlayedShow
    }

    fun setPageSourceValue(pageSource: String) {
        playerRepository.pageSourceValue = pageSource
    }

    /**
     * Passes the launching intent, the reset flag and any restored state to the repository in a
     * single call. A null savedInstanceState means a fresh start.
     */
    fun setup(intent: Intent, shouldReset: Boolean, savedInstanceState: Bundle?) {
        playerRepository.setup(intent, shouldReset, savedInstanceState)
    }

    fun setupPlaylist() {
        // Uses setValue, so call it on the main thread. The adapter built by the repository
        // replaces any previous one.
        genericLiveData.value = playerRepository.setupPlaylist()
    }

    fun shouldAttachDescription() = playerRepository.shouldAttachDescription()

    fun shouldFinishLiveData() = playerRepository.shouldFinishActivity()

    fun stopVideo() {
        playerRepository.stopVideo()
    }

    fun toastLiveData(): LiveData<String> = playerRepository.toast

    companion object {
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
            return ExpandedPlayerRepository.getVideoIntent(
                context, url, title, summary, allowsLandscape, showMenuButton, enableBanners
            )
        }
    }
}
