/*
 * Screen for editing the single stored alarm: its station, how long it plays, repeat days, start
 * time, volume and an on/off switch. Once SollavoClient reports LOADED, in onResume or in
 * stateChanged, the labels are filled from PreferenceSettings. Time and duration edits are held in
 * fields and written only when Apply is pressed, which then schedules or stops the alarm through
 * AlarmWakeUpManager. Repeat days chosen in RepeatDialog are instead saved at once. finish() wipes
 * the stored time, duration, repeat days and volume whenever PreferenceSettings reports that no
 * alarm exists.
 */
package com.sollavo.v2.activities;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.RepeatDialog;
import com.sollavo.v2.dialogs.SleepTimerDialog;
import com.sollavo.v2.dialogs.VolumeDialog;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.bralevio.v2.rc.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every row and button on the layout, and as the callback for the
 * volume, repeat-day and duration dialogs. It also listens to SollavoClient state, so the screen
 * can be filled once the client has loaded.
 */
public class AlarmSettingsActivity extends TrackableActivity implements View.OnClickListener,
        VolumeDialog.onSaveVolumeListener, RepeatDialog.OnRepeatDaysListener,
        SollavoClient.StateListener, SleepTimerDialog.OnTimeSelectedListener {
    /**
     * Preference key under which Apply stores the station model in the full radio app.
     */
    public static final String ALARM_STATION = "alarm_station";
    private static final String TAG = AlarmSettingsActivity.class.getName();
    private TextView alarmStationName;
    private TextView alarmDuration;
    private TextView alarmDurationTitle;
    private TextView alarmRepeatTitle;
    private TextView alarmTimeTitle;
    private TextView alarmVolumeTitle;
    private TextView alarmRepeat;
    private TextView alarmTime;
    private TextView alarmVolume;
    private TextView switcherTitle;
    private CheckBox alarmEnabler;
    private Button positiveButton;
    private Button negativeButton;
    private LinearLayout alarmOnOffContainer;
    private LinearLayout alarmDurationContainer;
    private LinearLayout alarmRepeatContainer;
    private LinearLayout alarmTimeContainer;
    private LinearLayout alarmVolumeContainer;
    /**
     * Latest repeat days received from RepeatDialog. It is created in initControls, so onGetDays
     * depends on onCreate having run.
     */
    ArrayList<Integer> daysArray;
    /**
     * Alarm start as epoch milliseconds. onCreate sets it from the stored time, or from now when
     * no alarm exists. The time picker replaces it, and Apply writes it.
     */
    long alarmTimeTime;
    /**
     * Alarm play length in milliseconds. A stored or selected zero is replaced by one minute
     * before Apply can write it.
     */
    long alarmTimeDuration;
    /**
     * Mirrors the checkbox and decides which branch Apply takes: schedule the alarm or cancel it.
     */
    private boolean isTimerEnabled;
    /**
     * Format string taking hours then minutes. It is loaded in onCreate, before any method that
     * formats a duration can run.
     */
    private String alarmDurationFormat;
    boolean isSavedInstance = false;

    /**
     * Joins the day values as decimal digits in list order, e.g. [2, 4, 6] gives "246" and then
     * 246. An empty list returns 0. The result only feeds the analytics call in onGetDays.
     */
    private long convertArrayToSingleLine(ArrayList<Integer> days) {
        StringBuilder builder = new StringBuilder();
        for (int value : days) {
            builder.append(value);
        }
        if (!TextUtils.isEmpty(builder.toString())) {
            return Long.valueOf(builder.toString());
        }
        return 0;
    }

    /**
     * Copies the stored settings into the views and the duration field. It runs only after
     * initControls has bound the views and onCreate has loaded the duration format.
     */
    private void fillControls() {
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            if (SollavoDataStore.getInstance().getStationModel() != null) {
                alarmStationName.setText(SollavoDataStore.getInstance().getStationModel().getDisplayName());
            } else {
                alarmStationName.setText(LocaleUtils.getInstance().getString(R.string.station_empty_field));
            }
        } else {
            alarmStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
        }
        // The stored duration also becomes the working value, so pressing Apply without edits
        // writes it back unchanged.
        long totalMillis = PreferenceSettings.getInstance().readAlarmDuration();
        alarmTimeDuration = totalMillis;
        if (totalMillis != 0) {
            // Split into hours and minutes, e.g. 5,400,000 ms gives 5,400 s, then 90 min, then 1 h
            // and 30 min. Leftover seconds are dropped.
            long totalSeconds = totalMillis / 1000;
            long minutes = totalSeconds / 60;
            long hours = 0;
            if (minutes > 0) {
                hours = minutes / 60;
                minutes -= hours * 60;
            }
            alarmDuration.setText(String.format(alarmDurationFormat, hours, minutes));
        } else {
            // With no stored duration, both the label and the working value default to one minute.
            long minutes = TimeUnit.MINUTES.toMillis(1);
            alarmTimeDuration = minutes;
            alarmDuration.setText(String.format(alarmDurationFormat, 0, 1));
        }
        getRepaetDays();

        // The shown time comes from the same source as the alarmTimeTime default in onCreate, so
        // the label and the value that Apply writes agree.
        long time = isAlarmExists() ? PreferenceSettings.getInstance().readAlarmTime() : System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        alarmTime.setText(formatter.format(new Date(time)));

        // The stored volume is a raw stream level; volumeToPercent converts it for display.
        int volume = PreferenceSettings.getInstance().readAlarmVolume(this);
        alarmVolume.setText(String.format(LocaleUtils.getInstance().getLocale(),
                "%1$d%%", volumeToPercent(volume)));

        // The switch reflects whether an alarm is stored. setEnabledControls then overwrites the
        // station label set above, with the station name when on and the alarm-off text when off.
        alarmEnabler.setChecked(isAlarmExists());
        isTimerEnabled = alarmEnabler.isChecked();
        setEnabledControls(isTimerEnabled);
    }

    /**
     * Shows the comma-separated short day names, or the empty-repeat text when the list produces
     * no names.
     */
    private void fillRepeatDays(ArrayList<Integer> days) {
        String repeatDaysText = getShortDaysRepeat(days);
        if (repeatDaysText.length() > 0) {
            alarmRepeat.setText(repeatDaysText);
        } else {
            alarmRepeat.setText(LocaleUtils.getInstance().getString(R.string.empty_repeat));
        }
    }

    /**
     * Each title and button currently holds its layout text. That text is passed to LocaleUtils as
     * the lookup, and the view is updated with the localized result.
     */
    private void getLocalisation() {
        switcherTitle.setText(LocaleUtils.getInstance().getString(switcherTitle.getText()));
        alarmDurationTitle.setText(LocaleUtils.getInstance().getString(alarmDurationTitle.getText()));
        alarmRepeatTitle.setText(LocaleUtils.getInstance().getString(alarmRepeatTitle.getText()));
        alarmTimeTitle.setText(LocaleUtils.getInstance().getString(alarmTimeTitle.getText()));
        alarmVolumeTitle.setText(LocaleUtils.getInstance().getString(alarmVolumeTitle.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    }

    /**
     * Reads the stored repeat days and shows them. Used only by fillControls.
     */
    private void getRepaetDays() {
        ArrayList<Integer> alarmRepeat = PreferenceSettings.getInstance().getRepeatAlarmDays();
        fillRepeatDays(alarmRepeat);
    }

    /**
     * Each value indexes DateFormatSymbols.getShortWeekdays(), which is ordered by Calendar day
     * constants, 1 for Sunday through 7 for Saturday. For example, [2, 4] in an English locale
     * gives "Mon,Wed,", and the trailing comma is then cut to give "Mon,Wed". An empty list
     * returns an empty string.
     */
    public static String getShortDaysRepeat(ArrayList<Integer> days) {
        DateFormatSymbols symbols = new DateFormatSymbols(LocaleUtils.getInstance().getLocale());
        String[] weekdays = symbols.getShortWeekdays();
        String daysString = "";
        for (int i : days) {
            daysString += weekdays[i] + ",";
        }
        if (daysString.length() > 0) {
            daysString = daysString.substring(0, daysString.length() - 1);
        }
        return daysString;
    }

    /**
     * Binds every view and registers this activity as the click listener. Value views and titles
     * are aligned right for right-to-left locales and left otherwise, always centred vertically.
     * It must run before fillControls or setEnabledControls touch any view.
     */
    private void initControls() {
        boolean isRtl = LocaleUtils.getInstance().isRtlLocale();
        int gravityLanguageAlignmentValue = isRtl ? Gravity.RIGHT : Gravity.LEFT;
        gravityLanguageAlignmentValue |= Gravity.CENTER_VERTICAL;

        positiveButton = (Button) findViewById(R.id.button_apply_alarm);
        positiveButton.setOnClickListener(this);
        negativeButton = (Button) findViewById(R.id.button_cancel_alarm);
        negativeButton.setOnClickListener(this);
        alarmStationName = (TextView) findViewById(R.id.alarm_for_station);
        alarmStationName.setGravity(gravityLanguageAlignmentValue);
        alarmDuration = (TextView) findViewById(R.id.alarm_duration_subtext);
        alarmDuration.setGravity(gravityLanguageAlignmentValue);
        alarmRepeat = (TextView) findViewById(R.id.alarm_repeat_subtext);
        alarmRepeat.setGravity(gravityLanguageAlignmentValue);
        alarmTime = (TextView) findViewById(R.id.alarm_time);
        alarmTime.setGravity(gravityLanguageAlignmentValue);
        alarmVolume = (TextView) findViewById(R.id.alarm_volume);
        alarmVolume.setGravity(gravityLanguageAlignmentValue);
        switcherTitle = (TextView) findViewById(R.id.switch_on_off_alarm);
        switcherTitle.setGravity(gravityLanguageAlignmentValue);
        alarmDurationTitle = (TextView) findViewById(R.id.alarm_duration);
        alarmDurationTitle.setGravity(gravityLanguageAlignmentValue);
        alarmRepeatTitle = (TextView) findViewById(R.id.is_alarm_repeat);
        alarmRepeatTitle.setGravity(gravityLanguageAlignmentValue);
        alarmTimeTitle = (TextView) findViewById(R.id.alarm_time_title);
        alarmTimeTitle.setGravity(gravityLanguageAlignmentValue);
        alarmVolumeTitle = (TextView) findViewById(R.id.alarm_volume_title);
        alarmVolumeTitle.setGravity(gravityLanguageAlignmentValue);
        daysArray = new ArrayList<>();
        alarmEnabler = (CheckBox) findViewById(R.id.alarm_enabler);

        alarmDurationContainer = (LinearLayout) findViewById(R.id.alarm_duration_container);
        alarmDurationContainer.setOnClickListener(this);
        alarmRepeatContainer = (LinearLayout) findViewById(R.id.alarm_repeat_container);
        alarmRepeatContainer.setOnClickListener(this);
        alarmTimeContainer = (LinearLayout) findViewById(R.id.alarm_time_container);
        alarmTimeContainer.setOnClickListener(this);
        alarmVolumeContainer = (LinearLayout) findViewById(R.id.alarm_volume_container);
        alarmVolumeContainer.setOnClickListener(this);
        alarmOnOffContainer = (LinearLayout) findViewById(R.id.alarm_on_off_container);
        alarmOnOffContainer.setOnClickListener(this);
    }

    /**
     * Greys out or restores the detail rows and their titles. The on/off container is never
     * disabled, so the switch can always be toggled back. Because this also rewrites the station
     * label, it must run after the label is set in fillControls.
     */
    private void setEnabledControls(boolean enable) {
        alarmDuration.setEnabled(enable);
        alarmRepeat.setEnabled(enable);
        alarmTime.setEnabled(enable);
        alarmVolume.setEnabled(enable);
        alarmDurationTitle.setEnabled(enable);
        alarmRepeatTitle.setEnabled(enable);
        alarmTimeTitle.setEnabled(enable);
        alarmVolumeTitle.setEnabled(enable);
        // When enabled, the station label is rebuilt: the full radio app shows the station model's
        // name, or an empty string if there is none; other apps show the current station name.
        if (enable) {
            if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                String stationName = "";
                if (SollavoDataStore.getInstance().getStationModel() != null) {
                    stationName = SollavoDataStore.getInstance().getStationModel().getDisplayName();
                }
                alarmStationName.setText(stationName);
            } else {
                alarmStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
            }
        } else {
            alarmStationName.setText(LocaleUtils.getInstance().getString(R.string.alarm_off));
        }
        alarmDurationContainer.setEnabled(enable);
        alarmRepeatContainer.setEnabled(enable);
        alarmTimeContainer.setEnabled(enable);
        alarmVolumeContainer.setEnabled(enable);

        // Disabled rows use the gray colour for both titles and subtitles. Enabled rows use
        // separate title and subtitle colours.
        int titleColorResource = enable ?
                ContextCompat.getColor(this, R.color.favorites_title_color) :
                ContextCompat.getColor(this, R.color.gray4);
        int subtitleColorResource = enable ?
                ContextCompat.getColor(this, R.color.favorites_subtitle_color) :
                ContextCompat.getColor(this, R.color.gray4);
        alarmDuration.setTextColor(subtitleColorResource);
        alarmRepeat.setTextColor(subtitleColorResource);
        alarmTime.setTextColor(subtitleColorResource);
        alarmVolume.setTextColor(subtitleColorResource);
        alarmStationName.setTextColor(subtitleColorResource);
        alarmDurationTitle.setTextColor(titleColorResource);
        alarmRepeatTitle.setTextColor(titleColorResource);
        alarmTimeTitle.setTextColor(titleColorResource);
        alarmVolumeTitle.setTextColor(titleColorResource);
        switcherTitle.setTextColor(titleColorResource);
    }

    /**
     * True only when client features exist, an ALARM page model exists, and that model is marked
     * as a floating ad page.
     */
    @Override
    protected boolean isFloatingPage() {
        return SollavoDataStore.getInstance().getClientFeatures() != null &&
                SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.ALARM) != null &&
                SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.ALARM)
                        .isFloatingAd();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_apply_alarm:
                // The analytics event records the switch state at the moment Apply is pressed.
                AnalyticsHelper.onAlarmEnablingChanged(isTimerEnabled);
                if (isTimerEnabled) {
                    // Time, duration and station are persisted only here. Leaving any other way
                    // discards edits to them.
                    PreferenceSettings.getInstance().writeAlarmTime(alarmTimeTime);
                    PreferenceSettings.getInstance().writeAlarmDuration(alarmTimeDuration);
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        PreferenceSettings.getInstance().writeStation(ALARM_STATION,
                                SollavoDataStore.getInstance().getStationModel());
                    } else {
                        PreferenceSettings.getInstance()
                                .setAlarmsStation(SollavoDataStore.getInstance().getCurrentStationId());
                    }
                    // Repeat days are already in preferences from onGetDays. An empty list takes
                    // setupAlarm; any other list takes setupAlarmAfterBoot.
                    ArrayList<Integer> repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
                    if (repeatDays.size() == 0)
                        AlarmWakeUpManager.getInstance().setupAlarm();
                    else
                        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
                    Log.d(TAG, "Apply changes for current Alarm");
                } else {
                    // Switching off stops the scheduled alarm and clears the time and repeat days.
                    // The finish() call below may then clear duration and volume too, if
                    // PreferenceSettings reports no alarm.
                    AlarmWakeUpManager.getInstance().stopExistsAlarm();
                    PreferenceSettings.getInstance().writeAlarmTime(0);
                    PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<>());
                    Log.d(TAG, "Cancel Alarm ");
                }
                finish();
                break;

            case R.id.alarm_duration_container:
                // The dialog is prefilled only when a duration is known, using the same hours and
                // minutes split as fillControls.
                SleepTimerDialog timerDialog = new SleepTimerDialog(this, this, 23, 59);
                if (alarmTimeDuration != 0) {
                    long totalSeconds = alarmTimeDuration / 1000;
                    long minutes = totalSeconds / 60;
                    long hours = 0;
                    if (minutes > 0) {
                        hours = minutes / 60;
                        minutes -= hours * 60;
                    }
                    timerDialog.setHoursValue((int) hours);
                    timerDialog.setMinutesValue((int) minutes);
                }
                timerDialog.start();
                break;

            case R.id.alarm_on_off_container:
                // Toggling only flips the checkbox and the enabled state of the rows. Nothing is
                // saved until Apply.
                isTimerEnabled = !alarmEnabler.isChecked();
                alarmEnabler.setChecked(isTimerEnabled);
                Log.d(TAG, "Alarm on/off container clicked. isEnabled = " + isTimerEnabled);
                setEnabledControls(alarmEnabler.isChecked());
                break;
            case R.id.alarm_repeat_container:
                Log.d(TAG, "Alarm repeat dates pressed ");
                // Fragment dialogs are not shown once onSaveInstanceState has run, because
                // committing a fragment after the state is saved throws IllegalStateException.
                // onResume and onRestoreInstanceState clear the flag again.
                if (!isSavedInstance) {
                    RepeatDialog dialog = new RepeatDialog();
                    dialog.setDaysListener(this);
                    dialog.show(getSupportFragmentManager(), "repeat_dialog");
                }
                break;

            case R.id.alarm_time_container:
                Log.d(TAG, "Alarm time pressed ");
                if (!isSavedInstance) {
                    int hour = 0;
                    int minute = 0;
                    // Prefill comes from the shown "HH:mm" label, e.g. "07:45" gives hour 7 and
                    // minute 45. Any text that does not split into two parts leaves the picker at
                    // 0:00.
                    String[] values = alarmTime.getText().toString().split(":");
                    if (values.length == 2) {
                        if (!TextUtils.isEmpty(values[0])) hour = Integer.parseInt(values[0]);
                        if (!TextUtils.isEmpty(values[1])) minute = Integer.parseInt(values[1]);
                    }

                    TimePickerDialog mTimePicker
                            = new TimePickerDialog(this, R.style.TimePicker, (timePicker, selectedHour, selectedMinute) -> {
                        // The chosen hour and minute are set on today's date, with seconds and
                        // milliseconds zeroed. The result can therefore lie in the past if that
                        // time has already passed today.
                        Calendar calendarTime = Calendar.getInstance();
                        calendarTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendarTime.set(Calendar.MINUTE, selectedMinute);
                        calendarTime.set(Calendar.SECOND, 0);
                        calendarTime.set(Calendar.MILLISECOND, 0);

                        alarmTimeTime = calendarTime.getTimeInMillis();

                        SimpleDateFormat formatter
                                = new SimpleDateFormat("HH:mm");
                        AnalyticsHelper.onAlarmTimeChanged(alarmTimeTime);
                        alarmTime.setText(formatter.format(calendarTime.getTime()));
                    }, hour, minute, true);
                    // AlertDialog buttons exist only after show(), so the dark-mode recolouring
                    // has to follow the call to show.
                    if (!isFinishing()) {
                        mTimePicker.show();
                        if (PreferenceSettings.getInstance().isDarkMode()) {
                            Button positiveButton = mTimePicker.getButton(DialogInterface.BUTTON_POSITIVE);
                            Button negativeButton = mTimePicker.getButton(DialogInterface.BUTTON_NEGATIVE);
                            int colorResId = ContextCompat.getColor(this, R.color.gray11);
                            positiveButton.setTextColor(colorResId);
                            negativeButton.setTextColor(colorResId);
                        }
                    }
                }
                break;

            case R.id.alarm_volume_container:
                Log.d(TAG, "Alarm volume pressed ");
                if (!isSavedInstance) {
                    VolumeDialog volumeDialog = new VolumeDialog();
                    volumeDialog.setVolumeListener(this);
                    Bundle bundle = new Bundle();
                    // The dialog receives the raw stored alarm volume under the "percent" key.
                    bundle.putInt("percent", PreferenceSettings.getInstance().readAlarmVolume(this));
                    volumeDialog.setArguments(bundle);
                    volumeDialog.show(getSupportFragmentManager(), "volume_dialog");
                }
                break;

            case R.id.button_cancel_alarm:
                // Cancel routes through onBackPressed to finish(), so no pending time or duration
                // edit is written.
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // The toolbar title is set once the content view exists, using the localized alarm
        // settings title.
        String title = LocaleUtils.getInstance().getString(this, R.string.alarm_settings_title);
        setToolbarTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the views are bound and defaults set here. The views are filled later, in onResume
        // or stateChanged, once the client has loaded.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
        alarmDurationFormat = LocaleUtils.getInstance().getString(R.string.alarm_duration_format);
        // The time defaults to the stored alarm time, or to now when none is stored, and changes
        // only through the time picker.
        alarmTimeTime = isAlarmExists() ? PreferenceSettings.getInstance().readAlarmTime() : System.currentTimeMillis();
        isSavedInstance = false;
        initControls();
        LocaleUtils.getInstance();
    }

    @Override
    public void onGetDays(ArrayList<Integer> days) {
        // Repeat days are saved immediately, unlike time and duration, so Cancel does not undo
        // them unless finish() clears them because no alarm exists.
        AnalyticsHelper.onAlarmRepeatChanged(convertArrayToSingleLine(days));
        fillRepeatDays(days);
        daysArray.clear();
        daysArray.addAll(days);
        PreferenceSettings.getInstance().setRepeatAlarmDays(daysArray);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isSavedInstance = false;
    }

    @Override
    protected void onResume() {
        // The flag is cleared first so dialogs work again. If the client is not yet LOADED,
        // configureStations is given this activity, and stateChanged later performs the same fill.
        super.onResume();
        isSavedInstance = false;
        if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
            Log.e(TAG, "AlarmSettingsActivity onResume. Sollavo Client has state LOADED");
            getLocalisation();
            fillControls();
        } else {
            configureStations(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        isSavedInstance = true;
    }

    @Override
    public void OnGetVolume(int volume) {
        AnalyticsHelper.onAlarmVolumeChanged(volume);
        alarmVolume.setText(String.format(LocaleUtils.getInstance().getLocale(),
                "%1$d%%", volume));
    }

    @Override
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        boolean isAlarmExists = PreferenceSettings.getInstance().isAlarmExists();
        if (!isAlarmExists) {
            PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<>());
            PreferenceSettings.getInstance().writeAlarmTime(0);
            PreferenceSettings.getInstance().writeAlarmDuration(0);
            PreferenceSettings.getInstance().removeAlarmVolume();

        }
    }

    private boolean isAlarmExists() {
        return PreferenceSettings.getInstance().isAlarmExists();
    }

    private boolean isRepeatExists() {
        ArrayList<Integer> repeat = PreferenceSettings.getInstance().getRepeatAlarmDays();
        return repeat.size() > 0;
    }

    /**
     * Scales a stream level to a percentage of the music stream maximum, using integer division.
     * For example, level 7 with maximum 15 gives 700 / 15 = 46.
     */
    private int volumeToPercent(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentPercents = Math.round(volume * 100);
        return currentPercents / maxVolume;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void stateChanged(SollavoClient sollavoClient) {
        if (sollavoClient.getState() == SollavoClient.ClientState.LOADED) {
            getLocalisation();
            fillControls();
        } else {
            switch (sollavoClient.getState()) {
                case ERROR:
            }
        }
    }

    @Override
    public void onTimeSelected(long millis) {
        AnalyticsHelper.onAlarmDurationChanged(millis);
        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        long hours = 0;
        if (minutes > 0) {
            hours = minutes / 60;
            minutes -= hours * 60;
        }
        if (millis == 0)
            minutes = 1;
        alarmDuration.setText(String.format(alarmDurationFormat, hours, minutes));
        if (millis == 0)
            millis = TimeUnit.MINUTES.toMillis(1);
        alarmTimeDuration = millis;
    }

    /**
     * Only the label is refreshed to the current duration. alarmTimeDuration keeps its previous
     * value, and that value is what Apply writes.
     */
    @Override
    public void onCancel() {
        // For example, 5,400,000 ms gives 90 minutes, shown as 1 hour and 30 minutes.
        long minutes = alarmTimeDuration / 1000 / 60;
        alarmDuration.setText(String.format(alarmDurationFormat, minutes / 60, minutes % 60));
    }
}
