package com.sollavo.v2.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens with the side drawer: it lists the station's side pages (and its settings
 * and contact pages), and a chosen page opens once the drawer has closed.
 */
public abstract class DrawerBaseActivity extends PlayerBaseActivity implements DrawerLayout.DrawerListener {

	private DrawerLayout drawerLayout;
	private DrawerAdapter drawerAdapter;
	private PageModel.Type selectedPage;
	private boolean stationSwitched;

	@Override
	protected PageModel.Type getDrawerItemType() {
		return null;
	}

	/**
	 * The drawer icon; the drawer opens from it.
	 */
	@Override
	protected int getNavigationResId() {
		return R.drawable.ic_drawer;
	}

	protected boolean isMainScreen() {
		return false;
	}

	/**
	 * Wraps the page in the drawer, fills the drawer and sets the page's title.
	 */
	@Override
	protected void onContentViewSet() {
		super.onContentViewSet();
		ViewGroup content = findViewById(android.R.id.content);
		View page = content.getChildAt(0);
		content.removeView(page);
		drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.layout_drawer, content, false);
		drawerLayout.addView(page, 0, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		content.addView(drawerLayout);
		drawerLayout.addDrawerListener(this);

		RecyclerView drawerList = drawerLayout.findViewById(R.id.drawer_list);
		drawerList.setLayoutManager(new LinearLayoutManager(this));
		drawerAdapter = new DrawerAdapter();
		drawerList.setAdapter(drawerAdapter);
		if (getNavigationResId() == 0) {
			lockDrawer();
		} else {
			getToolbar().setNavigationContentDescription(R.string.drawer_open);
		}
		setToolbarTitle(getToolbarTitle());
	}

	/**
	 * The title of this screen's page model; empty without one.
	 */
	protected String getToolbarTitle() {
		String title = "";
		try {
			title = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType(), getPageSourceValue()).getTitle(this);
		} catch (NullPointerException e) {
			Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
		}
		return title;
	}

	public DrawerAdapter getDrawerAdapter() {
		return drawerAdapter;
	}

	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	public void lockDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void unlockDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Chooses the page at position of the drawer's page list (section 1, its only section) and
	 * closes the drawer at once; the page opens in onDrawerClosed.
	 */
	public void onPageSelect(int position, int section) {
		selectedPage = drawerAdapter.getPages().get(position).getType();
		drawerLayout.closeDrawer(GravityCompat.START, false);
	}

	protected void pushDrawerItemByType(PageModel.Type type) {
		startActivity(new Intent(this, type.getActivityClass())
				.putExtra("recent_stations_page", type == PageModel.Type.RECENT)
				.putExtra("is_my_stations_page", type == PageModel.Type.MY_STATIONS));
	}

	/**
	 * Whether one of pages is the full player used as home.
	 */
	protected boolean searchForFullPlayerType(List<PageModel> pages) {
		for (PageModel page : pages) {
			if (page.getType() == PageModel.Type.FULLPLAYERHOME) {
				return true;
			}
		}
		return false;
	}

	public void removeFromFavorites(ListStationModel station) {
		PreferenceSettings.getInstance().removeStationFromFavorites(station);
	}

	/**
	 * Marks that the station changed under this screen: on its next resume the drawer and the
	 * station chooser show the new station's.
	 */
	public void setStationSwitched(boolean stationSwitched) {
		this.stationSwitched = stationSwitched;
	}

	@Override
	protected void onStart() {
		super.onStart();
		SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (stationSwitched) {
			stationSwitched = false;
			drawerAdapter.refresh();
			setupStationSpinner();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
	}

	/**
	 * New client features bring the drawer's pages anew.
	 */
	@Override
	protected void notifiedModelFetched(String key, Object model) {
		if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(key) && drawerAdapter != null) {
			drawerAdapter.refresh();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && getNavigationResId() != 0) {
			openDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	// region DrawerLayout.DrawerListener

	@Override
	public void onDrawerClosed(View drawerView) {
		if (selectedPage != null) {
			PageModel.Type type = selectedPage;
			selectedPage = null;
			pushDrawerItemByType(type);
		}
	}

	@Override
	public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(@NonNull View drawerView) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	// endregion

	/**
	 * The drawer's rows: the pages that are no tabs.
	 */
	public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.PageHolder> {

		private final List<PageModel> pages = new ArrayList<>();

		DrawerAdapter() {
			refresh();
		}

		public List<PageModel> getPages() {
			return pages;
		}

		void refresh() {
			pages.clear();
			ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
			if (features != null && features.getPagesModel() != null) {
				for (PageModel page : features.getPagesModel().getPages()) {
					if (page.isItSidePage() || page.getType() == PageModel.Type.SETTINGS || page.getType() == PageModel.Type.CONTACT) {
						pages.add(page);
					}
				}
			}
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull PageHolder holder, int position) {
			holder.title.setText(pages.get(position).getCaption(DrawerBaseActivity.this));
		}

		@Override
		public int getItemCount() {
			return pages.size();
		}

		class PageHolder extends RecyclerView.ViewHolder {
			final TextView title;

			PageHolder(View view) {
				super(view);
				title = view.findViewById(R.id.drawer_item_title);
				view.setOnClickListener(v -> onPageSelect(getAdapterPosition(), 1));
			}
		}
	}
}
