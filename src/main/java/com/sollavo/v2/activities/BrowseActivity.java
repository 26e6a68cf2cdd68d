/*
 * Runs a station list screen in one of three modes taken from intent extras: a browse list fetched
 * from the server, recent stations read from preferences, or a paged My Stations view. In browse
 * mode a list request is sent, and onSuccess refills listItems in place and notifies the list
 * adapter, which may be wrapped by a native ads adapter. Tapping a station stores it as current
 * and recent, stops playback, resets the shared client to its initial state and starts it again.
 * When the client reports LOADED, stateChanged opens the tabs activity because shouldOpenTabs was
 * set beforehand. A broadcast receiver registered in onCreate finishes the screen when the finish
 * action arrives.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.adapter.MyStationsAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.SimpleDividerItemDecoration;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Serves as the response handler for its list requests, the state listener for the shared client
 * and the row click listener for the browse adapter.
 */
public class BrowseActivity extends DrawerBaseActivity implements ModelRequest.ResponseHandler,
	View.OnClickListener, SollavoClient.StateListener,
	BrowseListAdapterV2.OnClickListener {

	private static final String TAG = "BrowseActivity";
	public static final String SEARCH_ACTIVITY = "search_activity";
	/**
	 * Every read of this extra defaults to true, so an intent without it counts as the main browse
	 * page. Nested lists opened from a row pass false.
	 */
	public static final String MAIN_BROWSE_ACTIVITY = "main_browse_activity";
	private static final String LIST_TITLE_KEY = "list_title";
	public static final String EVENT_FINISH_ACTIVITY = "Browse_Finish_Event";
	/**
	 * The receiver finishes the screen on this action unless EVENT_FINISH_ACTIVITY is sent
	 * explicitly as false.
	 */
	public static final String ACTION_FINISH_ACTIVITY = "com.sollavo.v2.activities.BrowseActivity.FINISH";
	public static final String STATION_KEY = "lastOpenedStation";

	private BrowseListAdapterV2 adapter;
	private ProgressBar progress;
	private ViewPager stationsPager;
	private TabLayout myStationsTab;
	private SwipeRefreshLayout mPullToRefreshView;
	private GenericListRequest genericListRequest;
	private RelativeLayout myStationsContainer;
	private TextView emptyView;
	/**
	 * Built only when the features carry an ads model; adExistsInList then decides that the
	 * RecyclerView gets this wrapper instead of the plain adapter.
	 */
	private FeedNativeAdsAdapter adapterWrapper;

	RecyclerView genericListView;
	ArrayList<Model> listItems;
	SimpleDividerItemDecoration decoration;
	/**
	 * The mode flags. My Stations is checked first wherever both are tested, so it wins over
	 * recent.
	 */
	boolean isMyStations;
	boolean isRecentOnly;
	boolean isMainBrowseActivity;
	boolean isSearchResult;
	ClientFeaturesModel featuresModel;
	boolean adExistsInList;

	MyStationsAdapter stationsAdapter;
	BroadcastReceiver shutdownReceiver;
	IntentFilter mBrowseIntentFilter;
	AlertDialog stationLoadingDialog;

	int clickCount = 0;
	/**
	 * Lets onResume skip a second registration after onCreate has registered. Cleared only when
	 * unregistering succeeds.
	 */
	boolean receiverRegistered = false;
	/**
	 * Set when a station is picked or the stationExists extra is present; stateChanged opens the
	 * tabs activity on LOADED only when this is true.
	 */
	boolean shouldOpenTabs = false;
	/**
	 * May be null after reading the extra; TextUtils.isEmpty treats null and empty alike. It is
	 * forwarded to each activity this screen starts, so the requested tab page survives nested
	 * lists and search.
	 */
	String sendToTabsPage = "";

	@Override
	public void onAllClickListener(View view) {
		// The row's view tag carries its model. A ListModel opens a nested browse screen for its
		// list id with the main flag false. A PageModel is routed like a drawer item, and any
		// other model is ignored.
		Model model = (Model) view.getTag();
		if (model instanceof ListModel) {
			ListModel listModel = (ListModel) model;
			Intent intent = new Intent(this, BrowseActivity.class);
			intent.putExtra("genericID", listModel.getListID());
			intent.putExtra(LIST_TITLE_KEY, listModel.getText());
			intent.putExtra(MAIN_BROWSE_ACTIVITY, false);

			if (!TextUtils.isEmpty(sendToTabsPage)) {
				intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
			}

			startActivity(intent);
		} else if (model instanceof PageModel) {
			pushDrawerItemByType(((PageModel) model).getType());
		}
	}

	@Override
	protected PageModel.Type getDrawerItemType() {
		if (isMyStations) {
			return PageModel.Type.MY_STATIONS;
		} else if (isRecentOnly) {
			return PageModel.Type.RECENT;
		}

		return PageModel.Type.BROWSE;
	}

	/**
	 * Nested lists get no drawer icon (0); onOptionsItemSelected then treats home on them as back.
	 */
	@Override
	protected int getNavigationResId() {
		if (getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true) || isMyStations ||
				isRecentOnly) {
			return R.drawable.ic_drawer;
		}

		return 0;
	}

	@Override
	protected void pushDrawerItemByType(PageModel.Type type) {
		// RECENT and MY_STATIONS add the flags that onCreate reads to pick the mode; other page
		// types start their activity without extras.
		Intent intent = new Intent(this, type.getActivityClass());

		switch (type) {
			case RECENT:
				intent.putExtra("recent_stations_page", true);
				break;
			case MY_STATIONS:
				intent.putExtra("is_my_stations_page", true);
				break;
		}

		if (!TextUtils.isEmpty(sendToTabsPage)) {
			intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
		}

		startActivity(intent);
	}

	@Override
	protected boolean shouldInflateMenu() {
		return !isMyStations && !isRecentOnly;
	}

	@Override
	protected void retryMainModelRequest() {
		// Re-sends the list request without showing the progress bar.
		refreshBrowseList(false);
	}

	@Override
protected RecyclerView getScrollView() {
		return genericListView;
	}

	@Override
	protected void refreshPage(ShowModel showModel, SongModel songModel, boolean isAd) {

	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
	}

	@Override
	protected boolean isFloatingPage() {
		// False while client features are not loaded; otherwise the page model for the current
		// drawer type decides.
		if (SollavoDataStore.getInstance().getClientFeatures() != null) {
			final PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
			return pageModel != null && pageModel.isFloatingAd();
		}
		return false;
	}

	@Override
	protected void hideErrorContainer() {
		super.hideErrorContainer();
		genericListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void showErrorMessage(String message) {
		super.showErrorMessage(message);
		genericListView.setVisibility(View.GONE);
	}

	@Override
	protected void onContentViewSet() {
		super.onContentViewSet();
		setupToolbarTitle(getIntent());
		// With stationExists, tabs open at once without autoplay, and the toolbar title has
		// already been set from the intent.
		if (getIntent().getBooleanExtra(
			"stationExists", false)) {
			Log.e("TEST_ACTIONS", "Current station id is " + SollavoDataStore.getInstance().getCurrentStationId());
			shouldOpenTabs = true;
			startTabActivity(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flags are read before setContentView so that initViews, setupToolbarTitle and the
		// mode branches below see the right mode.
		isMyStations = getIntent().getBooleanExtra("is_my_stations_page", false);
		isRecentOnly = getIntent().getBooleanExtra("recent_stations_page", false);
		isMainBrowseActivity = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true);
		isSearchResult = getIntent().getBooleanExtra(SEARCH_ACTIVITY, false);
		sendToTabsPage = getIntent().getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");

		// Saved state is consulted only when the intent sets neither flag, so intent extras take
		// precedence after recreation.
		if (!isMyStations && !isRecentOnly && savedInstanceState != null) {
			isMyStations = savedInstanceState.getBoolean("is_my_stations_page", false);
			isRecentOnly = savedInstanceState.getBoolean("recent_stations_page", false);
			Log.e(TAG, "Flags were success restored.");
		}

		setContentView(R.layout.browse_activity);

		initViews();
		setupProgressColor();

		decoration = new SimpleDividerItemDecoration(this);
		genericListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
			false));
		// Must exist before createNewTabAdapter, because the adapter is built on this list. Later
		// code clears and refills it in place so the adapter keeps seeing the same list.
		listItems = new ArrayList<>();
		// A snapshot of the features, used by createNewTabAdapter and setupAdapter instead of a
		// fresh lookup.
		featuresModel = SollavoDataStore.getInstance().getClientFeatures();

		//Setup view for browse and recent lists
		if (!isMyStations) {
			createNewTabAdapter();

			setControlVisibility();

			if (isRecentOnly) {
				// Recent mode sends no request: items come from preferences at once, and an empty
				// result shows the not-found message.
				listItems.addAll(PreferenceSettings.getInstance().readRecentList());
				progress.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				mPullToRefreshView.setVisibility(View.VISIBLE);
				myStationsContainer.setVisibility(View.GONE);
				if (listItems.size() == 0) {
					emptyView.setText(LocaleUtils.getInstance().getString(R.string.recent_stations_not_found));
					emptyView.setVisibility(View.VISIBLE);
				}

				hideErrorContainer();

			} else {
				// Browse mode: the progress bar stays visible until onSuccess or onFailure.
				refreshBrowseList(true);
			}

		} else {
			// My Stations uses the pager, so no list adapter is created in this mode.
			setupMyStations();
			progress.setVisibility(View.GONE);
		}

		// Sets receiverRegistered, so the first onResume does not register again.
		registerReceiver();

		// Shown only on the main browse page when a tab page was requested, because a station must
		// be chosen before that page can open.
		if (!TextUtils.isEmpty(sendToTabsPage) &&
				getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true)) {
			Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.select_any_station_first), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search item appears only in browse mode and not on search results; its title goes
		// through the locale lookup. Returning true keeps the menu even when nothing was inflated.
		if (!isMyStations && !isRecentOnly && !isSearchResult) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.browse_menu, menu);
			MenuItem search = menu.findItem(R.id.browse_search);
			search.setTitle(LocaleUtils.getInstance().getString(search.getTitle()));
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
	}

	@Override
	public void onFailure(ModelRequest request, Throwable error, String responseMessage) {
		// Any failed request shows the error message and stops both spinners, but only the list
		// request is logged.
		if (request == genericListRequest) {
			Logger.logD("Browse Activity: cannot fetch generic list", error);
		}
		progress.setVisibility(View.GONE);
		mPullToRefreshView.setRefreshing(false);
		showErrorMessage(getResources().getString(R.string.generic_content_error_message));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes later getIntent reads, such as genericID and the main flag,
		// see the new extras.
		setIntent(intent);

		// Unlike onCreate, there is no saved-state fallback here; the new intent fully decides the
		// mode.
		isMyStations = intent.getBooleanExtra("is_my_stations_page", false);
		isRecentOnly = intent.getBooleanExtra("recent_stations_page", false);

		sendToTabsPage = intent.getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");

		setupToolbarTitle(intent);

		// Cleared in place rather than replaced, so an existing adapter keeps its reference.
		if (listItems != null) {
			listItems.clear();
		} else {
			listItems = new ArrayList<>();
		}

		//Setup view for browse and recent lists
		if (!isMyStations) {
			setControlVisibility();

			if (isRecentOnly) {
				listItems.addAll(PreferenceSettings.getInstance().readRecentList());
				progress.setVisibility(View.GONE);
				// The adapter is still null if the screen was first created in My Stations mode.
				if (adapter == null) {
					createNewTabAdapter();
				}
				adapter.notifyDataSetChanged();
				mPullToRefreshView.setVisibility(View.VISIBLE);
				myStationsContainer.setVisibility(View.GONE);

				hideErrorContainer();

			} else {
				refreshBrowseList(true);
			}

		} else {
			setupMyStations();
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Not returned from, so the item also reaches the superclass handler.
		if (item.getItemId() == R.id.browse_search) {
			Intent intent = new Intent(this, SearchActivity.class);

			if (!TextUtils.isEmpty(sendToTabsPage)) {
				intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
			}

			startActivity(intent);
		}

		if (item.getItemId() == android.R.id.home &&
			!getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true)) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!receiverRegistered) {
			registerReceiver();
		}

		mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent));
		// A pull in browse mode re-sends the list request; in recent mode there is nothing to
		// fetch, so the spinner is simply stopped.
		mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!isRecentOnly) {
					refreshBrowseList(false);
				} else {
					mPullToRefreshView.setRefreshing(false);
				}
			}
		});

		// Once the client is loaded, the mini player is shown only if the tabs activity has loaded
		// successfully before (a preference flag). Otherwise configureStations is called with this
		// activity.
		if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
			if (getMiniPlayerView() != null) {
				if (PreferenceSettings.getInstance().getSuccessLoadTabActivity()) {
					getMiniPlayerView().setVisibility(View.VISIBLE);
					getMiniPlayerView().setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
					getMiniPlayerView().setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
				} else {
					getMiniPlayerView().setVisibility(View.GONE);
				}
			}
		} else {
			configureStations(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same keys as the intent extras, so onCreate reads them back under those names.
		outState.putBoolean("is_my_stations_page", isMyStations);
		outState.putBoolean("recent_stations_page", isRecentOnly);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStationClickListener(Model model) {
		// The model must be a ListStationModel, or the cast below fails. Steps: show the loading
		// dialog, save the station as recent and last opened, make it the current station, mark
		// switching, stop any playback or buffering, then restart the client.
		openProgressDialog();
		ListStationModel listStationModel = (ListStationModel) model;
		writeStationToRecent(listStationModel);
		AppConfigDataStore.getInstance().setNewStation(listStationModel);
		//Store current station data.
		SollavoDataStore.getInstance().setCurrentStation(listStationModel.getStationID());

		SollavoDataStore.getInstance().setIsStationSwitching(true);
		SollavoDataStore.getInstance().setListStationModel(listStationModel);

		if ((PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering()){
			PlaybackServiceHelper.stop(this, true);
		}

		// A non-empty WLS value turns the default home off and reports the station change to
		// analytics; an empty or null value keeps the default home.
		if (!TextUtils.isEmpty(listStationModel.getStationWLS())) {
			SollavoDataStore.getInstance().setUseDefaultHome(false);
			SollavoDataStore.getInstance().setIsOurApp(true);

			AnalyticsHelper.reportStationChanged(listStationModel.getName());

		} else {
			SollavoDataStore.getInstance().setUseDefaultHome(true);
			SollavoDataStore.getInstance().setIsOurApp(false);
		}

		// The client is reset to INITIAL and shouldOpenTabs is set before start, so its later
		// LOADED report reaches stateChanged and opens the tabs with autoplay.
		SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
		shouldOpenTabs = true;
		SollavoClient.INSTANCE.start(this, true);
	}

	@Override
	protected void onStop() {
		// Removes the loading dialog once the screen is no longer visible, for example when the
		// tabs activity comes to the front.
		if (stationLoadingDialog != null && stationLoadingDialog.isShowing()) {
			stationLoadingDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onSuccess(ModelRequest request, Model model) {
		hideErrorContainer();
		if (mPullToRefreshView != null) {
			mPullToRefreshView.setRefreshing(false);
		}
		// Requests are compared by identity, so only the latest list request rebuilds the list.
		// Any success still hides the error and the spinners.
		if (request == genericListRequest) {
			GenericListModel genericListModel = (GenericListModel) model;
			if (listItems == null) {
				listItems = new ArrayList<>();
			}
			listItems.clear();

			if (getIntent() != null) {
				// Read again because onNewIntent may have replaced the intent since onCreate.
				isMainBrowseActivity = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY,
						true);
			}

			// Only the main browse page gets the Recent and My Stations entries at the top. They
			// are skipped when client features are not loaded yet or have no such page.
			if (!isMyStations && !isRecentOnly && isMainBrowseActivity) {
				if (SollavoDataStore.getInstance().getClientFeatures() != null) {
					for (PageModel.Type type : new PageModel.Type[]{PageModel.Type.RECENT, PageModel.Type.MY_STATIONS}) {
						PageModel page = SollavoDataStore.getInstance().getClientFeatures().getPageModel(type);
						if (page != null) {
							listItems.add(page);
						}
					}
				}
			}

			// Example: on the main page with both page models present and 10 fetched items, the
			// list holds 12 rows, with Recent at 0 and My Stations at 1. A null model adds
			// nothing.
			if (genericListModel != null && genericListModel.getListItems() != null) {
				listItems.addAll(genericListModel.getListItems());
			}

			// Only an empty list shows the error with a retry that opens search and finishes. On
			// the main page the page entries alone make the list non-empty.
			if (listItems.size() == 0) {
				showErrorMessage(LocaleUtils.getInstance().getString(R.string.generic_list_search_error_message), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AnalyticsHelper.retryButtonClick();
						startActivity(new Intent(BrowseActivity.this, SearchActivity.class));
						finish();
					}
				});
			}

			if (adapter == null) {
				createNewTabAdapter();
			}

			// Ads are enabled again after every load, with a limit of 5.
			if (adExistsInList && adapterWrapper != null) {
				adapterWrapper.setLimitOfAds(5);
				adapterWrapper.setCanRequestAd(true);
			}

			adapter.notifyDataSetChanged();
		}

		progress.setVisibility(View.GONE);
	}

	@Override
	protected void notifiedModelFetchFailed(String id, Throwable error) {

	}

	@Override
	protected void notifiedModelFetched(String id, Object model) {
		super.notifiedModelFetched(id, model);

	}

	private void createNewTabAdapter() {
		// Ads are used only on the main browse page, outside recent mode, and when the features
		// allow ads in browse. Card and expanded styles apply only to nested lists with the
		// expanded-browse preference on.
		boolean needAds = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true) && !isRecentOnly;
		adapter = new BrowseListAdapterV2(BrowseActivity.this,
				listItems, this);

		adapter.setIsCardItem(!isMainBrowseActivity &&
				PreferenceSettings.getInstance().isExpandedBrowse());
		adapter.setCanBeUsedExpanded(!isMainBrowseActivity &&
				PreferenceSettings.getInstance().isExpandedBrowse());

		if (needAds && featuresModel != null && featuresModel.isAdInBrowse()) {
			setupAdapter();
		}

		// If setupAdapter is not reached, adExistsInList keeps its earlier value.
		if (!adExistsInList) {
			genericListView.setAdapter(adapter);
		} else {
			genericListView.setAdapter(adapterWrapper);
		}
	}

	private void initViews() {
		genericListView = (RecyclerView) findViewById(R.id.genericListView);
		myStationsTab = (TabLayout) findViewById(R.id.myStationsTabs);
		stationsPager = (ViewPager) findViewById(R.id.tabMyStations);
		// With autoRefresh true, the tabs follow changes to the pager's adapter.
		myStationsTab.setupWithViewPager(stationsPager, true);
		progress = (ProgressBar) findViewById(R.id.loadingProgressBar);
		mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.browseListViewRefresh);
		myStationsContainer = (RelativeLayout) findViewById(R.id.tabMyStationsContainer);
		emptyView = (TextView) findViewById(R.id.emptyView);
	}

	private void openProgressDialog() {
		// A non-cancelable spinner dialog; stateChanged and onStop dismiss it.
		stationLoadingDialog = new AlertDialog.Builder(this, R.style.SimpleDialogTheme)
				.setTitle(LocaleUtils.getInstance().getString(R.string.station_loading_dialog_title))
				.setView(new ProgressBar(this))
				.setCancelable(false)
				.show();
	}

	private void refreshBrowseList(boolean refresh) {
		// With no genericID extra the root list "StationRoot" is requested. Each call creates a
		// new request object, which onSuccess and onFailure compare against by identity. The
		// refresh argument only controls the progress bar.
		if (getIntent().getStringExtra("genericID") == null) {
			genericListRequest = new GenericListRequest("StationRoot");
		} else {
			genericListRequest = new GenericListRequest(getIntent().getStringExtra("genericID"));
		}
		genericListRequest.setHandler(this);
		genericListRequest.send();
		if (refresh) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	private void registerReceiver() {
		// The filter is built once and reused, but each call creates a new receiver object.
		if (mBrowseIntentFilter == null) {
			mBrowseIntentFilter = new IntentFilter();
			mBrowseIntentFilter.addAction(ACTION_FINISH_ACTIVITY);
		}

		shutdownReceiver =
			new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getBooleanExtra(EVENT_FINISH_ACTIVITY, true)) {
						finish();
					}
				}
			};

		receiverRegistered = true;
		registerReceiver(shutdownReceiver, mBrowseIntentFilter);
	}

	/**
	 * Recent mode hides the refresh layout here, but onCreate and onNewIntent make it visible
	 * again right after this call.
	 */
	private void setControlVisibility() {
		if (isMyStations) {
			mPullToRefreshView.setVisibility(View.GONE);
			myStationsContainer.setVisibility(View.VISIBLE);
		} else {
			if (!isRecentOnly) {
				mPullToRefreshView.setVisibility(View.VISIBLE);
			} else {
				mPullToRefreshView.setVisibility(View.GONE);
			}
			myStationsContainer.setVisibility(View.GONE);
		}
	}

	private void setupAdapter() {
		// Must run after the list adapter exists, since the wrapper wraps it. Ads are placed every
		// 5 items, starting at the position from the ads model. A null features model leaves
		// adExistsInList unchanged.
		if (featuresModel != null) {
			AdsModel adsModel = featuresModel.getFeatureAds();
			if (!(adsModel == null)) {
				adapterWrapper = new FeedNativeAdsAdapter(false, featuresModel);
				adapterWrapper.setNoOfDataBetweenAds(5);
				adapterWrapper.setAdStartPosition(adsModel.getActivityNativeStartPosition());
				adapterWrapper.setAdapter(adapter);
				adExistsInList = true;
			} else {
				adExistsInList = false;
			}
		}
	}

	private void setupMyStations() {
		setControlVisibility();

		// The callback swaps the tabs for the not-found message when the adapter reports no items,
		// and back again. The pager starts at the adapter's getCorrectItem.
		stationsAdapter = new MyStationsAdapter(BrowseActivity.this, this, new MyStationsAdapter.listItemsListener() {
			@Override
			public void onItemsChanged(boolean areAvailable) {
				if (areAvailable) {
					myStationsTab.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					myStationsTab.setVisibility(View.GONE);
					emptyView.setText(LocaleUtils.getInstance().getString(R.string.my_stations_not_found));
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		});
		stationsPager.setAdapter(stationsAdapter);
		stationsPager.setCurrentItem(stationsAdapter.getCorrectItem());
	}

	private void setupProgressColor() {
		//Tint the progress indicator in dark mode.
		if (PreferenceSettings.getInstance().isDarkMode() && progress != null) {
			int colorId = ContextCompat.getColor(this, R.color.gray11);
			progress.getIndeterminateDrawable().setTint(colorId);
		}
	}

	private void setupToolbarTitle(Intent intent) {
		// Title priority: My Stations, then recent, then the list title extra, then the default
		// browse title.
		if (!isMyStations) {
			if (!isRecentOnly) {
				if (intent.getStringExtra(LIST_TITLE_KEY) == null) {
					setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_browse));
				} else {
					setToolbarTitle(intent.getStringExtra(LIST_TITLE_KEY));
				}
			} else {
				setToolbarTitle(LocaleUtils.getInstance().getString(R.string.my_station_recent_page));
			}
		} else {
			setToolbarTitle(LocaleUtils.getInstance().getString(R.string.my_stations_main_page));
		}
	}

	private boolean shouldOpenSimpleHome() {
		// Each source is searched only when its full chain down to the page list is non-null.
		// Since && binds tighter than ||, a match in either source returns true; for example, null
		// client features but a match in the page features gives true.
		final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
		final PageFeatureModel pageFeatures = SollavoDataStore.getInstance().getPageFeatures();
		final boolean simpleClient = clientFeatures != null
				&& clientFeatures.getPagesModel() != null
				&& clientFeatures.getPagesModel().getPages() != null;
		final boolean pageFeatureAvailable = pageFeatures != null
				&& pageFeatures.getPagesModel() != null
				&& pageFeatures.getPagesModel().getPages() != null;
		return simpleClient && searchForFullPlayerType(clientFeatures.getPagesModel().getPages()) ||
				pageFeatureAvailable && searchForFullPlayerType(pageFeatures.getPagesModel().getPages());
	}

	private void unRegisterReceiver() {
		if (shutdownReceiver != null) {
			// Unregistering a receiver that is not registered throws; the exception is caught here
			// and receiverRegistered keeps its value.
			try {
				unregisterReceiver(shutdownReceiver);
				receiverRegistered = false;
			} catch (IllegalArgumentException | IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	private void writeStationToRecent(ListStationModel listStationModel) {
		// The station is stored twice: in the recent list and under STATION_KEY as the last opened
		// station.
		PreferenceSettings.getInstance().writeRecentList(listStationModel);
		PreferenceSettings.getInstance().writeStation(STATION_KEY, listStationModel);
	}

	protected void startTabActivity(final boolean shouldAutoPlay) {
		// The switching flag is cleared at once, but the launch is posted to the current thread's
		// looper, so it runs after the calling callback returns.
		SollavoDataStore.getInstance().setIsStationSwitching(false);

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(BrowseActivity.this, TabsBaseActivity.class);
				intent.putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", shouldAutoPlay);
				// REORDER_TO_FRONT brings an existing tabs activity forward instead of stacking a
				// new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				if (!TextUtils.isEmpty(sendToTabsPage)) {
					intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
				}

				intent.putExtra("com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME", shouldOpenSimpleHome());

				startActivity(intent);
				Log.e(TAG, "Called startActivity for TabBaseActivity.");
				// Only the My Stations and recent screens finish; a browse screen stays on the
				// back stack.
				if (isMyStations || isRecentOnly) {
					finish();
				}
			}
		});
	}

	@Override
	public void stateChanged(SollavoClient client) {
		// Only LOADED and ERROR are handled; other states change nothing.
		if (client.getState() == SollavoClient.ClientState.LOADED) {
			Log.e(TAG, "All clients were success loaded.");

			hideErrorContainer();
			if (shouldOpenTabs) {
				startTabActivity(true);
			}
			if (stationLoadingDialog != null && stationLoadingDialog.isShowing()) {
				stationLoadingDialog.dismiss();
			}

			if (getMiniPlayerView() != null) {
				// The mini player is hidden only when there is no playback service instance and
				// the tabs activity has never loaded successfully.
				if (PlaybackService.getInstance() == null & !PreferenceSettings.getInstance().getSuccessLoadTabActivity()) {
					getMiniPlayerView().setVisibility(View.GONE);
				} else {
					getMiniPlayerView().setVisibility(View.VISIBLE);
					getMiniPlayerView().setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
					getMiniPlayerView().setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
				}
			}

		} else if (client.getState() == SollavoClient.ClientState.ERROR) {
			showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
			if (stationLoadingDialog != null && stationLoadingDialog.isShowing()) {
				stationLoadingDialog.dismiss();
			}
		}
	}
}
