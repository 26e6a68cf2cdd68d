package com.sollavo.v2.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Base of the screens with the mini player. It follows the live show and the playing songs, and
 * the PlaybackService state broadcast (a preroll opens the preroll image screen); it carries out
 * the mini player's taps and the voice commands.
 */
public abstract class PlayerBaseActivity extends TrackableActivity implements DataStore.ModelsListener,
		MiniPlayerView.PlayerCallback, SpeechToTextUtil.SpeechRecognitionListener {

	protected static final String AUTOPLAY = "com.sollavo.KissBaseActivity.AUTOPLAY";
	private static final int SPEECH_REQUEST_CODE = 100;
	private static final int STORAGE_REQUEST_CODE = 101;

	protected ShowModel mLiveShow;
	protected PlayingSongsModel mPlayingSongs;
	/**
	 * The preroll screen's extras, set by the screen that asked for a preroll; used once.
	 */
	protected Intent preRollIntent;
	protected boolean isOnDemandOnly;
	protected ShowModel latestPlayedShow;

	private MiniPlayerView miniPlayerView;
	private boolean filterItemVisible;
	private SearchView searchViewForFragments;
	private boolean autoPlayPending;

	private final BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false)) {
				if (preRollIntent != null) {
					Intent preroll = new Intent(PlayerBaseActivity.this, PrerollImageActivity.class);
					preroll.putExtras(preRollIntent);
					preRollIntent = null;
					startActivity(preroll);
				}
				return;
			}
			PlaybackService.PlaybackState state =
					(PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
			if (state != null) {
				// the played show first: the state's text (a failure) is written over its summary
				refreshMiniPlayer();
				updateMiniPlayerUI(state);
				onPlaybackStateChanged(state);
			}
		}
	};

	protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState);

	protected abstract void refreshPage(ShowModel activeShow, SongModel activeSong, boolean isLiveShow);

	protected abstract void notifiedModelFetched(String key, Object model);

	protected abstract void notifiedModelFetchFailed(String key, Throwable error);

	@Override
	protected abstract void retryMainModelRequest();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		autoPlayPending = savedInstanceState == null && getIntent().getBooleanExtra(AUTOPLAY, false);
	}

	/**
	 * Puts the mini player under the page.
	 */
	@Override
	protected void onContentViewSet() {
		super.onContentViewSet();
		FrameLayout frame = findViewById(R.id.mini_player_frame);
		getLayoutInflater().inflate(R.layout.layout_mini_player, frame, true);
		setMiniPlayerView(frame.findViewById(R.id.mini_player));
	}

	public MiniPlayerView getMiniPlayerView() {
		return miniPlayerView;
	}

	/**
	 * A screen with a player of its own hands it over here; the base's one is then hidden.
	 */
	public void setMiniPlayerView(MiniPlayerView playerView) {
		MiniPlayerView own = findViewById(R.id.mini_player);
		if (own != null && own != playerView) {
			own.setVisibility(View.GONE);
		}
		miniPlayerView = playerView;
		if (miniPlayerView != null) {
			miniPlayerView.setPlayerCallback(this);
		}
	}

	public void updateMiniPlayerUI(PlaybackService.PlaybackState playbackState) {
		if (miniPlayerView != null) {
			miniPlayerView.setPlaybackState(playbackState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(playbackStateReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
		SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
				SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
		ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
		isOnDemandOnly = features != null && features.isOnDemandOnly();
		latestPlayedShow = PlaybackDataStore.getInstance().getPlayedShow();
		if (features != null) {
			mPlayingSongs = SollavoDataStore.getInstance().getPlayingSongs();
			onNewCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
		}
		SpeechToTextUtil.getInstance().addSpeechListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (miniPlayerView != null) {
			miniPlayerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
			miniPlayerView.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
			updateMiniPlayerUI(PlaybackServiceHelper.getPlaybackState());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(playbackStateReceiver);
		SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
				SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
		SpeechToTextUtil.getInstance().removeSpeechListener(this);
	}

	@Override
	public void onModelFetched(String key, Object model) {
		if (SollavoDataStore.PLAYING_SONGS_NOTIFICATION.equals(key)) {
			mPlayingSongs = (PlayingSongsModel) model;
			refreshMiniPlayer();
		} else if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(key)) {
			onNewCurrentShow((ShowModel) model);
		}
		notifiedModelFetched(key, model);
	}

	@Override
	public void onModelFetchFailed(String key, Throwable error) {
		notifiedModelFetchFailed(key, error);
	}

	/**
	 * A pending autoplay starts as soon as a live show is known.
	 */
	private void onNewCurrentShow(ShowModel show) {
		mLiveShow = show;
		refreshMiniPlayer();
		if (autoPlayPending && show != null) {
			autoPlayPending = false;
			if (!PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering()) {
				playNow();
			}
		}
	}

	/**
	 * The played show wins over the live one; it counts as live when it is the live show and the
	 * songs say so.
	 */
	private void refreshMiniPlayer() {
		ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
		if (show == null) {
			show = mLiveShow;
		}
		boolean isLive = show != null && show.equals(mLiveShow) && show.isLive();
		SongModel song = null;
		if (mPlayingSongs != null) {
			song = mPlayingSongs.getCurrentSong();
			if (song != null) {
				isLive &= mPlayingSongs.getIsLive();
			}
		}
		if (miniPlayerView != null && show != null) {
			miniPlayerView.setPlayed(show, song, isLive);
		}
		refreshPage(show, song, isLive);
	}

	// region playback

	public void playNow() {
		playNow(null);
	}

	/**
	 * Plays the played show (the live stream when it is live or none), after the preroll when one
	 * is given.
	 */
	public void playNow(PrerollModel preroll) {
		ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
		if (show != null && !show.isLive()) {
			play(show, true, preroll);
			return;
		}
		if (preroll != null && !TextUtils.isEmpty(preroll.getAudioUrl())) {
			PlaybackServiceHelper.playLive(this, preroll);
		} else {
			PlaybackServiceHelper.playLive(this);
		}
	}

	/**
	 * Plays the show chosen last, else the live stream.
	 */
	public void playShow() {
		ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
		if (show == null || show.equals(mLiveShow)) {
			playNow();
		} else {
			PlaybackServiceHelper.play(this, show, getPageSourceValue());
			PlaybackDataStore.getInstance().setPlayedShow(show);
		}
	}

	/**
	 * Plays show (the live stream when null), after the preroll when one is given. A deep link
	 * plays it even when it is the show playing now.
	 */
	public void play(ShowModel show, boolean isDeepLink, PrerollModel preroll) {
		if (show == null) {
			playNow(preroll);
			return;
		}
		if (!isDeepLink && show.equals(PlaybackDataStore.getInstance().getPlayedShow()) && PlaybackServiceHelper.isPlaying()) {
			return;
		}
		if (preroll != null && !TextUtils.isEmpty(preroll.getAudioUrl())) {
			PlaybackServiceHelper.play(this, show, preroll, getPageSourceValue());
		} else {
			PlaybackServiceHelper.play(this, show, getPageSourceValue());
		}
		// set after play(): the stop inside play() clears the played show
		PlaybackDataStore.getInstance().setPlayedShow(show);
	}

	/**
	 * Switches to the next show of the list: the player goes on with it (or starts it).
	 */
	public void playNextShow(ShowModel show, boolean autoPlay) {
		if (autoPlay || PlaybackServiceHelper.isPlaying()) {
			PlaybackServiceHelper.play(this, show, getPageSourceValue());
		}
		PlaybackDataStore.getInstance().setPlayedShow(show);
	}

	/**
	 * A SoundCloud link opens in the in-app browser when the features say so, else outside.
	 */
	public void openSCLink(String url) {
		ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
		if (features != null && features.isSCInWebView()) {
			startActivity(WebActivity.getWebActivityIntent(this, url, "", false, false, false), null, true, false, false);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Starts a page; with showAd the interstitial ad may show first. Every caller passes false for
	 * the other two flags; finishThis closes this screen behind the page.
	 */
	public void startActivity(Intent intent, Bundle options, boolean showAd, boolean forResult, boolean finishThis) {
		if (showAd) {
			AdsManager.getInstance(this).showInterstitial(this, isPlaying());
		}
		startActivity(intent, options);
		if (finishThis) {
			finish();
		}
	}

	// endregion

	// region mini player taps

	@Override
	public void onPlayTapped() {
		if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
			PlaybackServiceHelper.resume(this);
		} else {
			playShow();
		}
	}

	@Override
	public void onPauseTapped() {
		PlaybackServiceHelper.pause(this);
	}

	@Override
	public void onStopTapped() {
		PlaybackServiceHelper.stop(this);
	}

	@Override
	public void onForwardTapped() {
		PlaybackServiceHelper.nextButtonPressed(this);
	}

	@Override
	public void onBackwardTapped() {
		PlaybackServiceHelper.previousButtonPressed(this);
	}

	@Override
	public void onForwardTapped30() {
		seekBy(30000);
	}

	@Override
	public void onBackwardTapped30() {
		seekBy(-30000);
	}

	private void seekBy(int ms) {
		PlaybackService service = PlaybackService.getInstance();
		if (service != null && service.canSeek()) {
			service.setPosition(Math.max(0, Math.min(PlaybackServiceHelper.getPosition() + ms, PlaybackServiceHelper.getDuration())));
		}
	}

	/**
	 * The image and the bar open the full player.
	 */
	@Override
	public void onPlayerImagePressed() {
		startActivity(new Intent(this, ExpandedPlayerActivity.class));
	}

	public boolean canHandleBarPress() {
		return true;
	}

	public void fastForwarding(float speed, float pitch) {
		if (PlaybackService.getInstance() != null) {
			PlaybackService.getInstance().setPlayerSpeed(speed, pitch);
		}
	}

	@Override
	public void rewinds(float speed) {
		if (PlaybackService.getInstance() != null) {
			PlaybackService.getInstance().rewindsPlayback(speed);
		}
	}

	/**
	 * The station's own page, with the client id appended.
	 */
	@Override
	public void gameUrlCLicked() {
		ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
		String stationId = AppConfigDataStore.getInstance().isFullSollavoRadioApp()
				? PageFeatureModel.GLOBAL_PAGES_KEY : SollavoDataStore.getInstance().getCurrentStationId();
		if (features != null && features.getStation(stationId) != null && features.getStation(stationId).radioClickUrl() != null) {
			startActivity(WebActivity.getWebActivityIntent(this,
					features.getStation(stationId).radioClickUrl() + SollavoDataStore.getInstance().getClientModel(false).getClientId(),
					LocaleUtils.getInstance().getString(R.string.player_click_url), false, false, false));
		}
	}

	public void closeExpandedPlayer() {
		finish();
	}

	// endregion

	// region toolbar items for the pages

	/**
	 * The page shown now, for the filter and search items; none by default.
	 */
	protected BaseFragment getCurrentFragment() {
		return null;
	}

	public void setFilterItemVisibility(boolean isVisible) {
		filterItemVisible = isVisible;
		invalidateOptionsMenu();
	}

	public SearchView getSearchViewFoFragments() {
		return searchViewForFragments;
	}

	/**
	 * Hands the current page the search field shown now (the page's own or the base's) and its
	 * queries, and shows the filter item the page asked for.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final BaseFragment page = getCurrentFragment();
		MenuItem filter = menu.findItem(R.id.filterMenuItem);
		if (filter != null) {
			filter.setVisible(filterItemVisible && page != null);
			filter.setOnMenuItemClickListener(item -> {
				page.generateFilterList();
				return true;
			});
		}
		if (page != null) {
			searchViewForFragments = null;
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getItemId() == R.id.search_menu_item && item.isVisible() && item.getActionView() instanceof SearchView) {
					searchViewForFragments = (SearchView) item.getActionView();
				}
			}
			if (searchViewForFragments != null) {
				page.setParentSearchView(searchViewForFragments);
				searchViewForFragments.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						page.searchProcessing(query);
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						page.searchProcessing(newText);
						return false;
					}
				});
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the list of posts the voice search found.
	 */
	public void startPodcastsResult(String caption) {
		Intent intent = new Intent(this, PodcastsResultActivity.class);
		intent.putExtra("title", caption);
		startActivity(intent);
	}

	// endregion

	// region voice commands

	public void onVoiceButtonPressed() {
		startActivityForResult(SpeechToTextUtil.getInstance().getSpeechIntent(
				LocaleUtils.getInstance().getLocale().toLanguageTag(), getTip()), SPEECH_REQUEST_CODE);
	}

	public String getTip() {
		return "";
	}

	public boolean isPlaying() {
		return PlaybackServiceHelper.isPlaying();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SPEECH_REQUEST_CODE) {
			SpeechToTextUtil.getInstance().OnActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void playNext() {
		PlaybackServiceHelper.nextButtonPressed(this);
	}

	@Override
	public void playPrevious() {
		PlaybackServiceHelper.previousButtonPressed(this);
	}

	@Override
	public void playShow(ArrayList<String> commands) {
		BaseFragment page = getCurrentFragment();
		if (page != null) {
			page.searchForRequestedShow(commands);
		}
	}

	@Override
	public void pauseCommand() {
		PlaybackServiceHelper.pause(this);
	}

	@Override
	public void resumePlaying() {
		onPlayTapped();
	}

	@Override
	public void openPage(PageModel.Type type, boolean isSidePage) {
		startActivity(new Intent(this, type.getActivityClass()));
	}

	@Override
	public void closePage() {
		finish();
	}

	@Override
	public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
		return true;
	}

	@Override
	public void requestNotRecognized() {
		Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
	}

	@Override
	public Context getRequiredContext() {
		return this;
	}

	// endregion

	// region storage for downloads

	public boolean checkForStoragePermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
		}
	}

	/**
	 * Called once storage may be written.
	 */
	public void allowReadWriteOperation() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == STORAGE_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			allowReadWriteOperation();
		}
	}

	// endregion
}
