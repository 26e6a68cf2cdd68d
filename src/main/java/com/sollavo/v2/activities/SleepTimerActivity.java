/*
 * Screen where the user picks a sleep timer length, switches the timer on or off and watches the
 * countdown. The chosen length in minutes lives in timerDuration and is saved through
 * PreferenceSettings. The duration label's tag holds the radio id matching that length, so the
 * duration dialog can preselect it. Turning the switch on stores an end time of now plus the
 * duration and asks PlaybackServiceHelper to start the timer; turning it off stores zero and stops
 * it. SleepTimerManager ticks arrive through the listener registered between onStart and onStop
 * and are passed as messages to a Handler created in onCreate, which updates the countdown text
 * and the switch.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.SleepTimerDialog;
import com.sollavo.v2.dialogs.TimerDurationDialog;
import com.sollavo.v2.utils.SleepTimerManager;
import com.sollavo.v2.view.NativeAdView;
import com.bralevio.v2.rc.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class SleepTimerActivity extends TrackableActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		TimerDurationDialog.OnGetItemListener, SleepTimerManager.SleepTimerListener {

	public static final String TAG = "SleepTimerActivity";

	@Override
	protected boolean shouldInflateMenu() {
		return false;
	}

	@Override
	protected RecyclerView getScrollView() {
		return null;
	}

	SwitchMaterial timerEnabler;
	private LinearLayout totalDurationContainer;
	private TextView resetTimer;
	private TextView timerDurationTitle;
	private TextView totalDuration;

	ImageView totalDurationImg;

	private TextView stopTitle;

	private TextView timer;
	private TextView switcherTitle;

	public static final String TIMER_DURATION_KEY = "timer_duration";


	private static final String IS_TIMER_ENABLED = "is_timer_enabled";
	private static final String TIME = "time";


	private String mTimerSummaryFormat;
	/**
	 * True while a timer counts down, so onTimerSwitch keeps it instead of starting a new one; set
	 * in onCheckedChanged when time remains, by onTimerSwitch, and by every Handler message.
	 */
	private boolean isTimerAlreadyEnabled;

	/**
	 * Minutes; 30 only until onCreate loads the saved value. getTagValue and getCaption both read
	 * it.
	 */
	int timerDuration = 30;
	
	/**
	 * Static, so each onCreate replaces the Handler for all instances, and messages reach only the
	 * most recently created activity.
	 */
	private static Handler UIRefresher;
	private NativeAdView nativeAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_timer);
		// Pass-through format, so the tick text is shown unchanged.
		mTimerSummaryFormat = "%1$s";
		timerDuration = PreferenceSettings.getInstance().getTimerDuration();
		initControls();
		// Must follow initControls, because getLocalisation there replaced totalDuration's text
		// with the translated layout text.
		totalDuration.setText(getCaption(timerDuration));
		// Created after the views exist, since handleMessage writes to timer and timerEnabler.
		UIRefresher = new HandlerRefresher(this);
	}

	@Override
	protected void onContentViewSet() {
		super.onContentViewSet();
		setToolbarTitle(LocaleUtils.getInstance().getString(R.string.sleep_timer_title));
	}

	@Override
	protected boolean isFloatingPage() {
		// Floating only when client features are loaded and the timer page model asks for a
		// floating ad; false otherwise.
		ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
		boolean isFloating = false;
		if (clientFeaturesModel != null) {
			PageModel pageModel = SollavoDataStore.getInstance()
					.getClientFeatures().getPageModel(PageModel.Type.TIMER);
			if (pageModel != null && pageModel.isFloatingAd()) {
				isFloating = true;
			}
		}
		return isFloating;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		Log.e(TAG, "Called checked change " + b);
		// Turning on while SleepTimerManager still reports time left marks the timer as running,
		// so onTimerSwitch keeps it. This listener also fires when onResume or the Handler change
		// the checked state, so those changes run onTimerSwitch too.
		if (b) {
			if (SleepTimerManager.getInstance().getRemainingTime() > 0) {
				isTimerAlreadyEnabled = true;
			}
		}
		AnalyticsHelper.sleepTimerChanged(b);
		onTimerSwitch(b);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.text_duration_container) {
			TimerDurationDialog dialog = new TimerDurationDialog();
			Bundle bundle = new Bundle();
			// The tag holds the radio id for the current duration (see getTagValue). initControls
			// sets it before the container can be clicked, so the cast always finds a value.
			bundle.putInt(TIMER_DURATION_KEY, (Integer) totalDuration.getTag());
			dialog.setArguments(bundle);
			dialog.setListener(this);
			dialog.show(getSupportFragmentManager(), "durationDialog");
		} else if (id == R.id.timer_reset_duration) {
			// Clearing the flag makes onTimerSwitch(true) start a fresh timer of the full
			// duration, replacing the stored end time even while a timer runs.
			isTimerAlreadyEnabled = false;
			onTimerSwitch(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		long timer = SleepTimerManager.getInstance().getRemainingTime();
		Log.e(TAG, "OnResume: Left time: " + timer);
		// Zero remaining means no timer is running, for example because it finished while the
		// screen was away. The switch goes off, which also runs onTimerSwitch(false) if it was on,
		// and the duration picker is shown again.
		if (timer == 0) {
			timerEnabler.setChecked(false);
			setControllVisivility(false);
		}
	}

	private void initControls() {
		// Text gravity and chevron direction follow the locale's reading direction.
		int gravity = Gravity.CENTER_VERTICAL | (LocaleUtils.getInstance().isRtlLocale() ?
				Gravity.RIGHT : Gravity.LEFT);

		timerEnabler = (SwitchMaterial) findViewById(R.id.switch_on_off_timer);
		timerEnabler.setOnCheckedChangeListener(this);

		resetTimer = (TextView) findViewById(R.id.timer_reset_duration);
		resetTimer.setOnClickListener(this);

		timer = (TextView) findViewById(R.id.show_timer);
		stopTitle = (TextView) findViewById(R.id.timer_stop_title);
		timerDurationTitle = (TextView) findViewById(R.id.text_duration);
		timerDurationTitle.setGravity(gravity);

		totalDuration = (TextView) findViewById(R.id.timer_duration_title);
		totalDuration.setGravity(gravity);

		// A radio id must be in the tag before any click on the duration container.
		totalDuration.setTag(getTagValue());

		totalDurationContainer = (LinearLayout) findViewById(R.id.text_duration_container);
		totalDurationContainer.setOnClickListener(this);


		totalDurationImg = (ImageView) findViewById(R.id.total_duration_image);

		int imageId = LocaleUtils.getInstance().isRtlLocale() ? R.drawable.ic_drawer_chevron :
				R.drawable.ic_drawer_chevron_rotate;
		totalDurationImg.setImageResource(imageId);

		switcherTitle = (TextView) findViewById(R.id.sleep_timer_switcher_title);
		switcherTitle.setGravity(gravity);

		nativeAdView = findViewById(R.id.adView);

		getLocalisation();
		setupAd();
	}

	private void getLocalisation() {
		// Each label's layout text is passed to LocaleUtils.getString and replaced by its result.
		resetTimer.setText(LocaleUtils.getInstance().getString(resetTimer.getText()));
		timer.setText(LocaleUtils.getInstance().getString(timer.getText()));
		stopTitle.setText(LocaleUtils.getInstance().getString(stopTitle.getText()));
		timerDurationTitle.setText(LocaleUtils.getInstance().getString(timerDurationTitle.getText()));
		totalDuration.setText(LocaleUtils.getInstance().getString(totalDuration.getText()));
		switcherTitle.setText(LocaleUtils.getInstance().getString(switcherTitle.getText()));
	}

	@Override
	public void onGetItem(int id) {
		// Preset radios set the minutes directly. The custom entry leaves timerDuration unchanged
		// here: the code after the switch saves the old value and tags radio_custom, and the
		// picker callbacks later overwrite both.
		switch (id) {
			case R.id.radio_15:
			{
				timerDuration = 15;
				break;
			}
			case R.id.radio_30:
			{
				timerDuration = 30;
				break;
			}
			case R.id.radio_45:
			{
				timerDuration = 45;
				break;
			}
			case R.id.radio_60:
			{
				timerDuration = 60;
				break;
			}
			case R.id.radio_90:
			{
				timerDuration = 90;
				break;
			}
			case R.id.radio_120:
			{
				timerDuration = 120;
				break;
			}
			case R.id.radio_custom://radio_custom
			{
				// This local shadows the field, hence SleepTimerActivity.this.timerDuration in the
				// callbacks and this.timerDuration below.
				SleepTimerDialog timerDuration = new SleepTimerDialog(this, new SleepTimerDialog.OnTimeSelectedListener() {
					@Override
					public void onCancel() {

						// Cancel restores the label and the tag from the unchanged duration,
						// undoing the radio_custom tag set after the switch.
						PreferenceSettings.getInstance().setTimerDuration(SleepTimerActivity.this.timerDuration);
						totalDuration.setText(getCaption(SleepTimerActivity.this.timerDuration));

						totalDuration.setTag(getTagValue());
					}

					@Override
					public void onTimeSelected(long selectedTime) {
						AnalyticsHelper.sleepTimerTimeChanged(selectedTime);
						// Milliseconds are truncated to whole minutes. For example, 1 h 25 min is
						// 5,100,000 ms, which gives 85.
						SleepTimerActivity.this.timerDuration = (int) TimeUnit.MILLISECONDS.toMinutes(selectedTime);
						PreferenceSettings.getInstance().setTimerDuration(SleepTimerActivity.this.timerDuration);
						totalDuration.setText(getCaption(SleepTimerActivity.this.timerDuration));

						// A picked time that matches a preset gets that preset's id. For example,
						// 1 h 30 min gives 90, so the tag becomes radio_90 instead of
						// radio_custom.
						if (getTagValue() != (Integer) totalDuration.getTag()) {
							totalDuration.setTag(getTagValue());
						}
					}
				}, 23, 59);
				timerDuration.setDialogTitle(LocaleUtils.getInstance().getString(R.string.custom_sleep_time_title));
				// Presets the picker with the current duration split into hours and minutes: 135
				// gives 2 and 15, and 40 gives 0 and 40. A zero duration leaves the picker's
				// defaults.
				if (this.timerDuration != 0) {
					long tHours = this.timerDuration / 60;
					long tMinutes = this.timerDuration;
					if (tHours > 0) {
						tMinutes = this.timerDuration - (tHours * 60);
					} else {
						tHours = 0;
					}
					timerDuration.setHoursValue((int) tHours);

					timerDuration.setMinutesValue((int) tMinutes);
				}
				timerDuration.start();
				break;
			}
		}

		// Runs for every id, including custom, before the picker returns.
		PreferenceSettings.getInstance().setTimerDuration(timerDuration);
		totalDuration.setText(getCaption(timerDuration));

		totalDuration.setTag(id);
	}

	/**
	 * Reverse of onGetItem's presets. Any other value, for example 20 or 100, maps to
	 * radio_custom.
	 */
	private int getTagValue() {
		switch (timerDuration) {
			case 15: {
				return R.id.radio_15;
			}
			case 30: {
				return R.id.radio_30;
			}
			case 45: {
				return R.id.radio_45;
			}
			case 60: {
				return R.id.radio_60;
			}
			case 90: {
				return R.id.radio_90;
			}
			case 120: {
				return R.id.radio_120;
			}
			default: {
				return R.id.radio_custom;
			}
		}
	}

	private void onTimerSwitch(boolean b) {
		if (b) {
			// Starts only when no timer is marked running. For 45 minutes the end time is now +
			// 2,700,000 ms, and it is saved before the service is told to start.
			if (!isTimerAlreadyEnabled) {
				long currenTimeLeft = parseTime(timerDuration);
				long endTime = System.currentTimeMillis() + currenTimeLeft;
				PreferenceSettings.getInstance().writeEndTimerTime(endTime);
				Log.e(TAG, "Start new timer with time " + currenTimeLeft);
				PlaybackServiceHelper.startSleepTimer(this, currenTimeLeft);
				isTimerAlreadyEnabled = true;
			}
		} else {
			// Turning off clears the stored end time to 0 and stops the service timer whatever its
			// state.
			PreferenceSettings.getInstance().writeEndTimerTime(0);
			isTimerAlreadyEnabled = false;
			PlaybackServiceHelper.stopSleepTimer(this);
		}

		// On shows the countdown and reset; off shows the duration picker.
		setControllVisivility(b);
	}

	private long parseTime(int parsedTime) {
		return parseTime(0, parsedTime);
	}

	private long parseTime(int hours, int minutes) {
		// For example, parseTime(1, 30) is 3,600,000 + 1,800,000 = 5,400,000 ms.
		return TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.HOURS.toMillis(hours);
	}


	private String getCaption(int duration) {
		// Splits minutes into hours and leftover minutes: 135 gives 2 h 15 min, and 45 gives 0 h
		// 45 min. A duration of 0 is shown as 0 h 1 min.
		long tHours = duration / 60;
		long tMinutes = 0;
		tMinutes = duration;
		if (tHours > 0) {
			tMinutes = duration - (tHours * 60);
		} else {
			tHours = 0;
		}
		tMinutes = 0 == duration ? 1 : tMinutes;
		return String.format(LocaleUtils.getInstance().
				getString(R.string.alarm_duration_format), tHours, tMinutes);
	}

	private void setControllVisivility(boolean b) {
		if (b) {
			totalDurationContainer.setVisibility(View.GONE);
			timerDurationTitle.setVisibility(View.GONE);

			resetTimer.setVisibility(View.VISIBLE);
			timer.setVisibility(View.VISIBLE);
			stopTitle.setVisibility(View.VISIBLE);

		} else {
			totalDurationContainer.setVisibility(View.VISIBLE);
			timerDurationTitle.setVisibility(View.VISIBLE);

			resetTimer.setVisibility(View.GONE);
			timer.setVisibility(View.GONE);
			stopTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the activity weakly so the static Handler does not keep a finished activity reachable.
	 * Messages that arrive after it is collected are dropped.
	 */
	static class HandlerRefresher extends Handler {
		private final WeakReference<SleepTimerActivity> sleepActivity;

		HandlerRefresher(SleepTimerActivity sleepTimerActivity) {
			this.sleepActivity = new WeakReference<>(sleepTimerActivity);
		}

		@Override
		public void handleMessage(Message msgText) {
			SleepTimerActivity sleepTimerActivity = sleepActivity.get();
			// A missing flag reads false. Tick messages also update the text, and every message
			// sets the flag and the switch; a real change of checked state then runs
			// onCheckedChanged.
			boolean isTimerEnabled = msgText.getData().getBoolean(IS_TIMER_ENABLED);
			if (sleepTimerActivity != null) {
				if (isTimerEnabled) {
					sleepTimerActivity.timer.setText(String.format(sleepTimerActivity.mTimerSummaryFormat, msgText.getData().getString(TIME)));
				}
				sleepTimerActivity.isTimerAlreadyEnabled = isTimerEnabled;
				sleepTimerActivity.timerEnabler.setChecked(isTimerEnabled);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Ticks are received only while started. onResume then rechecks the remaining time to
		// catch a timer that ended meanwhile.
		SleepTimerManager.getInstance().addListener(this);
	}

	@Override
	protected void onStop() {
		SleepTimerManager.getInstance().removeListener(this);
		super.onStop();
	}

	@Override
	public void onTick(long timeLeft) {
		String timeFormat = DateHelper.formatMillisToString(timeLeft);
		// Wrapped in a Message so the view work runs on the Handler's main-thread looper.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean(IS_TIMER_ENABLED, true);
		bundle.putString(TIME, timeFormat);
		msg.setData(bundle);
		UIRefresher.sendMessage(msg);
	}

	@Override
	public void onTimerFinished() {
		// The false flag unchecks the switch, which through onCheckedChanged clears the stored end
		// time and stops the service timer.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean(IS_TIMER_ENABLED, false);
		msg.setData(bundle);
		UIRefresher.sendMessage(msg);
	}

	private void setupAd() {
		ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
		// The ad is shown only when features are loaded, extra ads are enabled and a feature ads
		// model exists; otherwise the ad view keeps its layout state.
		if (featuresModel != null && featuresModel.isExtraAdAvailable()) {
			AdsModel adsModel = featuresModel.getFeatureAds();
			if (adsModel != null) {
				nativeAdView.setVisibility(View.VISIBLE);
				nativeAdView.attachAdsModel(adsModel);
				nativeAdView.fetchAd();
			}
		}
	}
}
