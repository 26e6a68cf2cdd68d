package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

/**
 * The launcher. Loads the configuration (SollavoClient), then opens the main screen, or in the
 * full radio app the station directory (which goes on to the main screen when a station was
 * chosen before). Extras of the launch (a page to open, a deep link) go on to the next screen.
 */
public class SplashActivity extends AppCompatActivity implements SollavoClient.StateListener {

	/**
	 * The preferences key of the station to restore (the alarm's; else the last opened one).
	 */
	public static final String STATION_TO_LOAD = "station_to_load";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
			String stationKey = getIntent().getStringExtra(STATION_TO_LOAD);
			SollavoDataStore.getInstance().configureCurrentStation(stationKey != null ? stationKey : BrowseActivity.STATION_KEY);
		}
		SollavoClient.INSTANCE.start(this);
	}

	@Override
	public void stateChanged(SollavoClient client) {
		if (isFinishing()) {
			return;
		}
		if (client.getState() == SollavoClient.ClientState.LOADED) {
			openFirstScreen();
		} else if (client.getState() == SollavoClient.ClientState.ERROR) {
			showError();
		}
	}

	private void openFirstScreen() {
		Intent intent;
		if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
			intent = new Intent(this, BrowseActivity.class);
			intent.putExtra(BrowseActivity.MAIN_BROWSE_ACTIVITY, true);
			intent.putExtra("stationExists", PreferenceSettings.getInstance().readStation(BrowseActivity.STATION_KEY) != null);
		} else {
			intent = new Intent(this, TabsBaseActivity.class);
			intent.putExtra(PlayerBaseActivity.AUTOPLAY, PlaybackDataStore.getInstance().shouldAutoPlay());
			intent.putExtra(TabsBaseActivity.FULL_PLAYER_HOME, hasFullPlayerHome());
		}
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}

	private boolean hasFullPlayerHome() {
		ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
		return features != null && features.getPagesModel() != null
				&& features.getPagesModel().getPage(PageModel.Type.FULLPLAYERHOME) != null;
	}

	/**
	 * The configuration could not be loaded: the message, and a retry that loads it again.
	 */
	private void showError() {
		findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
		((TextView) findViewById(R.id.errorContainerMessage)).setText(
				LocaleUtils.getInstance().getString(R.string.connection_error_message));
		TextView retry = findViewById(R.id.errorContainerRetryButton);
		retry.setText(LocaleUtils.getInstance().getString(retry.getText()));
		retry.setOnClickListener(view -> {
			findViewById(R.id.errorContainer).setVisibility(View.GONE);
			findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
			SollavoClient.INSTANCE.start(this);
		});
		findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
	}
}
