/*
 * Base for the tab pages hosted by TabsBaseActivity. It supplies shared lifecycle, data-store
 * callbacks, the mini-player refresh, filter dialogs and error display, while subclasses supply
 * layout, content and search. onAttach caches the host, onCreateView inflates the page only once
 * through onViewCreate, and onViewCreated passes the view to setupCreatedView. onStart loads the
 * on-demand flag, the playing songs and the current show. Data-store notifications update that
 * shared state before reaching the subclass hooks, and refreshMiniPlayer combines the state into
 * the show, song and live flag passed to refreshPage.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {
	public static final String IS_ONDEMAND_SUPPORTED = "is_ondemand_supported";
	protected static final String IS_VISIBLE_KEY = "is_fragment_visible_now";
	protected static final String AUTOPLAY = "com.sollavo.KissBaseActivity.AUTOPLAY";
	public static final String ENABLE_BANNERS_KEY = "KissBaseActivity.Enable_Banners_Key";
	static final String INTENT_TITLE_KEY = "title";
	static final String INTENT_SOURCE_KEY = "source";
	protected final static String TAG = BaseFragment.class.getSimpleName();
	protected TabsBaseActivity parentActivity;
	/**
	 * Root view of the page, kept for the life of the fragment instance, so later onCreateView
	 * calls return it instead of inflating again.
	 */
	protected View currentPage;
	protected PlayingSongsModel mPlayingSongs;
	protected ShowModel mLiveShow;
	//флаг режима только по запросу (on demand)
	protected boolean isOnDemandOnly;
	//строка запроса на поиск
	protected String searchDeep;
	protected boolean useDefault;
	//tab visibility and lifecycle flags
	protected boolean isActuallyVisible = false, isStarted = false, shouldRefresh = true, fragmentAttached = false;
	//title of the page
	private String toolbarTitle;
	//tab position
	protected int position;
	protected PageModel baseModel;
	/**
	 * Stays null until generateFilterList runs while the fragment is added; getFilterDialog needs
	 * it to be set first.
	 */
	protected AlertDialog.Builder filterDialog;
	protected String pageSourceValue;

	public BaseFragment() {
	}

	public void generateFilterList() {
		if (isAdded()) {
			filterDialog = new AlertDialog.Builder(getActivity(), R.style.SimpleDialogTheme);
		}
	}

	/**
	 * An explicit source takes precedence, then the page model's source, then the literal text
	 * "null"; for example, with no explicit source and no model, the result is "null".
	 */
	protected String getPageSourceValue() {
		if (TextUtils.isEmpty(pageSourceValue)) {
			return baseModel == null || baseModel.getSource() == null ? "null" : baseModel.getSource();
		} else {
			return pageSourceValue;
		}
	}

	protected String getFilterValue() {
		return "null";
	}

	/**
	 * The default of -1 leaves no item preselected in the single-choice filter list.
	 */
	protected int getSelectedPosition() {
		return -1;
	}

	/**
	 * Items follow the list order, so the index that acceptFilter receives is also an index into
	 * list. A null list gives null, and each call replaces the items on the same shared builder.
	 */
	protected AlertDialog getFilterDialog(ArrayList<FilterListModel> list) {
		if (list != null) {
			String[] items = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				items[i] = list.get(i).getFilterShowName();
			}
			filterDialog.setSingleChoiceItems(items, getSelectedPosition(), (dialog, which) -> {
				acceptFilter(which);
				dialog.dismiss();
			});
			return filterDialog.create();
		}
		return null;
	}

	protected void acceptFilter(int position) {
	}

	/**
	 * A deep-link value is read only when this page's type key, in lower case, matches the page
	 * the activity was asked to open. A "clickurl" value is preferred, and "showid" is used when
	 * that is empty.
	 */
	protected void getUniquePayload() {
		if (getActivity() != null && getActivity() instanceof TabsBaseActivity) {
			TabsBaseActivity activity = (TabsBaseActivity) getActivity();
			// the payload key naming the requested page depends on the app flavour
			String pageKey = AppConfigDataStore.getInstance().isFullSollavoRadioApp()
					? "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN" : "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";
			if (TextUtils.equals(this.getDrawerItemType().getKey().toLowerCase(),
					activity.getUniquePayload(pageKey, false))) {
				searchDeep = activity.getUniquePayload("clickurl");
				if (TextUtils.isEmpty(searchDeep)) {
					searchDeep = activity.getUniquePayload("showid");
				}
			}
		}
	}

	protected void hideErrorContainer() {
		// Requires currentPage to be non-null, that is, the view must already have been created.
		View emptyErrorContainer = currentPage.findViewById(R.id.errorContainer);
		if (emptyErrorContainer != null) {
			emptyErrorContainer.setVisibility(android.view.View.GONE);
		}
	}


	/**
	 * Looks up the page model by type and source only once: the result is cached in baseModel.
	 * With no client features, or no matching model, the result is false.
	 */
	public boolean isFloatingPage() {
		if (baseModel == null && SollavoDataStore.getInstance().getClientFeatures() != null) {
			baseModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType(),
					getPageSourceValue());
		}
		return baseModel != null && baseModel.isFloatingAd();
	}

	public void refreshAdapter() {
	}

	public View getCreatedView() {
		return currentPage;
	}

	public abstract void setupCreatedView(View view, Bundle savedInstanceState);

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof TabsBaseActivity) {
			parentActivity = (TabsBaseActivity) context;
		}
		// fragmentAttached is true between onAttach and onDetach, while parentActivity is set only
		// for TabsBaseActivity hosts.
		fragmentAttached = true;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Since the view is inflated only once, onViewCreated, and so setupCreatedView, can run
		// again on the same view object.
		if (currentPage == null) {
			currentPage = onViewCreate(inflater, container, savedInstanceState);
		}
		return currentPage;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setupCreatedView(view, savedInstanceState);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentAttached = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onModelFetched(String modelKey, Object model) {
		// Only two notification keys update shared state here, and every key then reaches
		// notifiedModelFetched; modelKey must be non-null.
		if (modelKey.equals("PLAYING_SONGS_NOTIFICATION")) {
			// The songs are stored before refreshMiniPlayer because that method reads
			// mPlayingSongs.
			mPlayingSongs = ((PlayingSongsModel) model);
			refreshMiniPlayer();
		} else if (modelKey.equals("CURRENT_SHOW_NOTIFICATION")) {
			onNewCurrentShow((ShowModel) model);
		}
		notifiedModelFetched(modelKey, model);
	}

	@Override
	public void onModelFetchFailed(String modelKey, Throwable exception) {
		notifiedModelFetchFailed(modelKey, exception);
	}

	protected void onNewCurrentShow(ShowModel newShow) {
		Log.e("TEST_ACTIONS", "BaseFragment.onNewCurrentShow(): The show is " + newShow);
		// mLiveShow is the live show that refreshMiniPlayer compares the played show against.
		mLiveShow = newShow;
	}

	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
		AnalyticsHelper.onStartSession(getActivity());
		// Missing client features count as not on-demand-only, so the data store's current show is
		// used.
		isOnDemandOnly = SollavoDataStore.getInstance().getClientFeatures() != null &&
				SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
		mPlayingSongs = SollavoDataStore.getInstance().getPlayingSongs();
		if (!isOnDemandOnly) {
			onNewCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
		} else {
			// On-demand-only apps take the show of the first podcast post. Any failure, such as no
			// posts, leaves the show null.
			ShowModel showModel = null;
			try {
				PostsModel temp = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, getPageSourceValue(), false);
				showModel = temp.getPosts().get(0).getShow();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			onNewCurrentShow(showModel);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected void refreshMiniPlayer() {
		// A show being played takes precedence over the live show. For a played podcast that is
		// not equal to mLiveShow, isLiveShow is false whatever the songs report.
		ShowModel showToRefresh = PlaybackDataStore.getInstance().getPlayedShow();
		if (showToRefresh == null) {
			showToRefresh = mLiveShow;
		}
		boolean isLiveShow = showToRefresh != null && showToRefresh.equals(mLiveShow) && showToRefresh.isLive();
		SongModel currentSong = null;
		if (mPlayingSongs != null) {
			currentSong = mPlayingSongs.getCurrentSong();
			if (currentSong != null) {
				// The songs' live flag can only turn isLiveShow off, and only when there is a
				// current song; with no current song it is ignored.
				isLiveShow &= mPlayingSongs.getIsLive();
			}
		}

		refreshPage(showToRefresh, currentSong, isLiveShow);
	}

	protected void setFilterIconVisibility(boolean isVisible) {
		// The host activity must be a PlayerBaseActivity, since the cast has no type check.
		if (isAdded()) {
			((PlayerBaseActivity) getActivity()).setFilterItemVisibility(isVisible);
		}
	}


	public abstract void notifiedModelFetched(String modelKey, Object model);

	public abstract void notifiedModelFetchFailed(String modelKey, Throwable exception);

	public abstract void refreshPage(ShowModel activeShow, SongModel activeSong, boolean isLiveShow);

	public abstract RecyclerView getScrollView();

	// search functions
	public abstract void searchProcessing(String searchDeep);

	//search page
	public abstract void setParentSearchView(SearchView searchView);

	public void searchForRequestedShow(ArrayList<String> searchResults) {
	}

	public int getTabPosition() {
		return position;
	}

	public void setTabPosition(int position) {
		this.position = position;
	}

	public String getToolbarTitle() {
		return toolbarTitle;
	}

	public void setToolbarTitle(String toolbarTitle) {
		this.toolbarTitle = toolbarTitle;
	}

	//region tab states functions
	public boolean isActuallyVisible() {
		return isActuallyVisible;
	}

	public void setIsActuallyVisible(boolean isActuallyVisible) {
		this.isActuallyVisible = isActuallyVisible;
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Menu visibility serves as the tab's visibility signal. The filter icon is hidden on
		// every change, so a page must show it again itself.
		isActuallyVisible = menuVisible;
		AnalyticsHelper.handleTabStateTab(this, menuVisible);
		setFilterIconVisibility(false);
		Log.e(TAG, this + " actually visible " + isActuallyVisible);
	}

	//endregion
	public void setShouldRefresh(boolean shouldRefresh) {
		this.shouldRefresh = shouldRefresh;
	}

	public abstract PageModel.Type getDrawerItemType();

	public void setBaseModel(PageModel baseModel) {
		this.baseModel = baseModel;
	}

	public void setPageSourceValue(String pageSourceValue) {
		this.pageSourceValue = pageSourceValue;
	}

	protected void showErrorMessage(String errorMessage) {
		showErrorMessage(errorMessage, "");
	}

	/**
	 * The loading spinner is hidden even when the page has no error container. After that, the
	 * method returns early without showing anything.
	 */
	protected void showErrorMessage(String errorMessage, String retryTitle) {
		if (currentPage == null) {
			Logger.logE(TAG + ": " + this.getClass().getSimpleName() + " UI is null for some reason. Cannot continue");
			return;
		}

		// The message goes through LocaleUtils before it is displayed, and the null check below
		// applies to that result.
		errorMessage = LocaleUtils.getInstance().getString(errorMessage);

		View loadingProgressBar = currentPage.findViewById(R.id.loadingProgressBar);
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.GONE);
		}

		View errorContainer = currentPage.findViewById(R.id.errorContainer);
		if (errorContainer == null) {
			return;
		}

		Button errorContainerRetryButton = currentPage.findViewById(R.id.errorContainerRetryButton);

		if (errorContainerRetryButton != null) {
			if (TextUtils.isEmpty(retryTitle)) {
				// With no retry title given, the button keeps its own text, run through
				// LocaleUtils again.
				errorContainerRetryButton.setText(LocaleUtils.getInstance().getString(errorContainerRetryButton.getText()));
			} else {
				errorContainerRetryButton.setText(retryTitle);
			}

			errorContainerRetryButton.setOnClickListener(view -> {
                        // The button is disabled so repeated taps don't send several retries; the
                        // next showErrorMessage call enables it again.
                        view.setEnabled(false);
                        retryMainModelRequest();
                        currentPage.findViewById(R.id.errorContainerProgress).setVisibility(View.VISIBLE);
                    }
			);
			errorContainerRetryButton.setEnabled(true);
		}

		if (errorMessage != null) {
			TextView errorContainerMessage = currentPage.findViewById(R.id.errorContainerMessage);
			errorContainerMessage.setText(errorMessage);
		}

		// The retry progress is hidden each time an error is shown, which covers a retry that
		// failed again.
		currentPage.findViewById(R.id.errorContainerProgress).setVisibility(View.INVISIBLE);
		errorContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Called by the retry button and should reload the page's main data. A failure there is
	 * expected to lead back to showErrorMessage.
	 */
	protected abstract void retryMainModelRequest();
}
