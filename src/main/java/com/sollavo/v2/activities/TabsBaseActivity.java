package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.TabsMenuAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.BatteryIgnoreDialog;
import com.sollavo.v2.dialogs.game.GameReminderDialog;
import com.sollavo.v2.dialogs.rating.RatingDialog;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.utils.ConsentUtils;
import com.sollavo.v2.utils.InAppUpdateUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The main screen: one tab per page of the station (TabsMenuAdapter), the drawer with the side
 * pages and the mini player. The launch intent may name the tab to open and a deep link in it
 * (read by the tabs through getUniquePayload), ask to autoplay, or hand the home over to the
 * full player. It also asks what the app asks once it runs: ad consent, an update, a rating,
 * the games (GameReminderDialog) and, once something plays, to keep playing in the background.
 */
public class TabsBaseActivity extends DrawerBaseActivity implements SollavoClient.StateListener {

	public static final String PAGE_TO_OPEN = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";
	public static final String SELECTED_TAB = "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";
	public static final String FULL_PLAYER_HOME = "com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME";

	private ViewPager2 viewPager;
	private TabLayout tabLayout;
	private TabsMenuAdapter tabsMenuAdapter;
	private TabLayoutMediator tabsMediator;
	private boolean searchItemVisible;
	private InAppUpdateUtils inAppUpdate;
	private GameReminderDialog gameReminder;
	private BatteryIgnoreDialog batteryDialog;
	// the launch page already opened; the payload stays for the page's own deep link
	private String openedPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(FULL_PLAYER_HOME, false)) {
			openFullPlayerHome();
			return;
		}
		setContentView(R.layout.activity_tabs);
		viewPager = findViewById(R.id.tabsPager);
		tabLayout = findViewById(R.id.tabsLayout);
		// the tabs keep their pages; a page is built once
		viewPager.setOffscreenPageLimit(1);
		if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
			setupTabs();
		} else {
			configureStations(this);
		}
		new ConsentUtils(this).checkConsent();
		inAppUpdate = new InAppUpdateUtils(this, null);
		inAppUpdate.checkForUpdate();
		gameReminder = new GameReminderDialog(this, PreferenceSettings.getInstance(),
				() -> startActivity(new Intent(this, GamesActivity.class)));
		batteryDialog = new BatteryIgnoreDialog(this, LocaleUtils.getInstance(), PreferenceSettings.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
		RatingDialog rating = new RatingDialog();
		if (rating.canShowRatingDialog()) {
			rating.show(getSupportFragmentManager(), "rating");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (inAppUpdate != null) {
			inAppUpdate.onActivityResult(requestCode, resultCode);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gameReminder != null) {
			gameReminder.cancelTimer();
			batteryDialog.dismissDialog();
			inAppUpdate.clear();
		}
	}

	/**
	 * The full player takes the home's place.
	 */
	private void openFullPlayerHome() {
		Intent intent = new Intent(this, ExpandedPlayerActivity.class);
		intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", getIntent().getBooleanExtra(AUTOPLAY, false));
		startActivity(intent);
		finish();
	}

	private void setupTabs() {
		ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
		List<PageModel> pages = features != null && features.getPagesModel() != null
				? features.getPagesModel().getPages() : new ArrayList<>();
		tabsMenuAdapter = new TabsMenuAdapter(this, pages);
		viewPager.setAdapter(tabsMenuAdapter);
		if (tabsMediator != null) {
			tabsMediator.detach();
		}
		tabsMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(tabsMenuAdapter.getPageTitle(position)));
		tabsMediator.attach();
		PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
		AdsManager.getInstance(this).initAds();
		setupStationSpinner();
		getDrawerAdapter().refresh();
		selectPageToOpen();
	}

	/**
	 * Opens the tab the launch intent names (the key of its page type).
	 */
	private void selectPageToOpen() {
		String page = getUniquePayload(AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? PAGE_TO_OPEN : SELECTED_TAB, false);
		if (!TextUtils.isEmpty(page) && !page.equals(openedPage)) {
			openedPage = page;
			List<PageModel> pages = tabsMenuAdapter.getPages();
			for (int i = 0; i < pages.size(); i++) {
				if (pages.get(i).getType().getKey().equalsIgnoreCase(page)) {
					selectNeededTab(i);
				}
			}
		}
	}

	@Override
	public void stateChanged(SollavoClient client) {
		if (client.getState() == SollavoClient.ClientState.LOADED) {
			hideErrorContainer();
			setupTabs();
		} else if (client.getState() == SollavoClient.ClientState.ERROR) {
			showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
		}
	}

	@Override
	protected void retryMainModelRequest() {
		configureStations(this);
	}

	/**
	 * A station picked in the directory brings this screen to the front with the new station's
	 * pages; the directory's pages close.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openedPage = null;
		if (intent.getBooleanExtra(FULL_PLAYER_HOME, false)) {
			openFullPlayerHome();
			return;
		}
		sendBroadcast(new Intent(BrowseActivity.ACTION_FINISH_ACTIVITY)
				.putExtra(BrowseActivity.EVENT_FINISH_ACTIVITY, true).setPackage(getPackageName()));
		if (tabsMenuAdapter != null) {
			setupTabs();
		}
	}

	/**
	 * A string the launch intent carries for the tabs (page to open, deep link); consume removes
	 * it, so it is acted on once.
	 */
	public String getUniquePayload(String key, boolean consume) {
		String value = getIntent().getStringExtra(key);
		if (consume) {
			getIntent().removeExtra(key);
		}
		return value;
	}

	public String getUniquePayload(String key) {
		return getUniquePayload(key, true);
	}

	public TabsMenuAdapter getTabsMenuAdapter() {
		return tabsMenuAdapter;
	}

	public ViewPager2 getViewPager() {
		return viewPager;
	}

	public void selectNeededTab(int position) {
		viewPager.setCurrentItem(position, false);
	}

	public void setSearchItemVisible(boolean visible) {
		searchItemVisible = visible;
		invalidateOptionsMenu();
	}

	@Override
	protected BaseFragment getCurrentFragment() {
		return tabsMenuAdapter == null ? null : tabsMenuAdapter.getActuallyVisibleFragment(viewPager.getCurrentItem());
	}

	@Override
	protected boolean shouldInflateMenu() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem search = menu.findItem(R.id.search_menu_item);
		if (search != null) {
			search.setVisible(searchItemVisible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isMainScreen() {
		return true;
	}

	@Override
	protected PageModel.Type getDrawerItemType() {
		return PageModel.Type.HOME;
	}

	/**
	 * The station's name, unless the station chooser already shows it.
	 */
	@Override
	protected String getToolbarTitle() {
		return getSpinnerParent().getVisibility() == View.VISIBLE ? "" : SollavoDataStore.getInstance().getCurrentStationName();
	}

	@Override
	protected RecyclerView getScrollView() {
		BaseFragment page = getCurrentFragment();
		return page == null ? null : page.getScrollView();
	}

	/**
	 * Once something plays, asks (once) to let it play on with the screen off.
	 */
	@Override
	protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
		if (playbackState == PlaybackService.PlaybackState.PLAYING) {
			batteryDialog.showBatteryDialog(() -> {
				startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
				return Unit.INSTANCE;
			});
		}
	}

	@Override
	protected void refreshPage(ShowModel activeShow, SongModel activeSong, boolean isLiveShow) {
	}

	@Override
	protected void notifiedModelFetchFailed(String key, Throwable error) {
	}
}
