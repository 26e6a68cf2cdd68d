/*
 * Runs a wake-up alarm screen that turns the display on over the lock screen, calls playNow when
 * nothing is already playing or buffering, and lets the user stop or snooze the alarm. Playback is
 * started from onStart when a current show is already stored, or else after a current-show request
 * succeeds or a CURRENT_SHOW_NOTIFICATION arrives. The alarmTimeOut flag and the manager's snooze
 * state block those starts. The shared AlarmWakeUpManager gets this activity as context and
 * listener on each start, calls back with snooze ticks, snooze end and cancellation, and is
 * detached in finish. Title, subtitle and hero image come from the played or live show and the
 * current song, and the loaded hero image is fetched again to paint a blurred, pulsing background.
 */
package com.sollavo.v2.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.WakeLocker;
import com.sollavo.v2.view.RatioImageView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

/**
 * Acts as the click handler for all three buttons, as a client state listener that ignores
 * updates, and as the alarm manager's listener for snooze and cancel events.
 */
public class AlarmActivity extends PlayerBaseActivity implements View.OnClickListener, SollavoClient.StateListener, AlarmWakeUpManager.AlarmManagerListener {
    ImageView exitButton;
    TextView prorogueButton;
    TextView shutDownButton;
    LinearLayout buttonsContainer;
    private ImageView imgBachground;
    private RatioImageView showImage;
    private TwitterTextView title;
    private TwitterTextView subtitle;
    ImageRequest imageRequest;
    /**
     * Becomes true only in onCancelAlarm. Once set, neither onStart nor notifiedModelFetched
     * starts the alarm again for this activity instance.
     */
    private boolean alarmTimeOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags go on the window before the base setup and content view, so the screen turns
        // on, stays on, and shows over the lock screen, whose keyguard is also dismissed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm);
        initControls();
        alarmTimeOut = false;

        // In the full radio app the current station is switched to the alarm station here, so the
        // current-show request made later in onStart uses that station's id.
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            SollavoDataStore.getInstance().configureCurrentStation(AlarmSettingsActivity.ALARM_STATION);
        }
    }


    @Override
    protected void notifiedModelFetched(String notificationName, final Object data) {
        // Playback starts only for the current-show notification, and not while snoozed or after
        // the alarm has timed out. startAlarm also skips playNow when audio is already playing, so
        // a repeated notification does not restart playback.
        if (notificationName.equals("CURRENT_SHOW_NOTIFICATION") &&
                !AlarmWakeUpManager.getInstance().isProrogue() && !alarmTimeOut) {
            startAlarm();
        }
    }
    /**
     * Uses the played show, or mLiveShow when none was played. isLive holds only if that show
     * equals the live show, reports itself live, and the song list (when present) is live.
     * Example: with no played show, a live mLiveShow and getIsLive() false, isLive is false, so
     * the title falls back to the show name.
     */
    protected void setDefaultHomePage() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = mLiveShow;
        }
        boolean isLive = (show != null) && show.equals(mLiveShow) && show.isLive();
        SongModel song = null;
        if (mPlayingSongs != null) {
            song = mPlayingSongs.getCurrentSong();
            isLive &= mPlayingSongs.getIsLive();
        }
        updateDefaultHomePage(show, song, isLive);
    }
    protected void setDefaultHomePage(ShowModel show, SongModel song, boolean isLive) {
        updateDefaultHomePage(show, song, isLive);
    }
    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        setDefaultHomePage(show, song, isLive);
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected boolean isFloatingPage() {
        return false;
    }

    /**
     * Playback state changes, fetch failures, retry requests and client state changes have no
     * effect on this screen.
     */
    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable throwable) {
    }

    @Override
    protected void retryMainModelRequest() {
    }

    @Override
    public void stateChanged(final SollavoClient sollavoClient) {
    }

    @Override
    public void onSnoozeTimeTick(String time) {
        // While snoozed, the manager pushes the remaining time as text, and it replaces the snooze
        // label until onSnoozeAlarm restores it.
        prorogueButton.setText(time);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("TEST_ACTIONS", "AlarmActivity.onStart(): Check for current show is nullify");
        // The check runs on every start, so returning to the screen after a timeout plays nothing
        // new.
        if (!alarmTimeOut) {
            if (SollavoDataStore.getInstance().getCurrentShow() != null) {
                startAlarm();
            } else {
                callCurrentShowRequest();
            }
        }
        // The alarm notification is removed because the alarm screen itself is now showing.
        cancelAlarmNotification();
        setDefaultHomePage();
        // Registration is repeated on each start; finish clears the listener again.
        AlarmWakeUpManager.getInstance().setContext(this);
        AlarmWakeUpManager.getInstance().setListener(this);
    }


    @Override
    protected void onStop() {
        // With the caches cleared, any later blur pass must fetch and decode the image again.
        Fresco.getImagePipeline().clearCaches();
        super.onStop();
    }


    /**
     * ALARMACTIVITY SPECIFIC METHODS!!!
     */

    private void callCurrentShowRequest() {
        // Uses the current station id, which in the full app was set to the alarm station in
        // onCreate.
        CurrentShowRequest showRequest = new CurrentShowRequest(SollavoDataStore.getInstance().getCurrentStationId());
        showRequest.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // The cast relies on the request always returning a ShowModel.
                ShowModel show = (ShowModel) model;
                SollavoDataStore.getInstance().setCurrentShow(show);
                // The page is updated with the stored show before startAlarm runs, so the screen
                // shows show details as playback begins.
                setDefaultHomePage();
                startAlarm();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String failureMessage) {
            }
        });
    }

    /**
     * getLocalisation must run last because it reads the text that the layout placed in the views
     * found above.
     */
    private void initControls() {
        exitButton = (ImageView) findViewById(R.id.close_alarm);
        exitButton.setOnClickListener(this);
        prorogueButton = (TextView) findViewById(R.id.alarm_button_prorogue);
        prorogueButton.setOnClickListener(this);
        shutDownButton = (TextView) findViewById(R.id.alarm_button_shut_down);
        shutDownButton.setOnClickListener(this);
        buttonsContainer = (LinearLayout) findViewById(R.id.alarm_button_container);
        imgBachground = (ImageView) findViewById(R.id.blure_background_image);
        imgBachground.startAnimation(getBackgroundAnim());
        showImage = (RatioImageView) findViewById(R.id.default_hero_image);
        title = (TwitterTextView) findViewById(R.id.default_station_name);
        subtitle = (TwitterTextView) findViewById(R.id.default_station_summary);
        getLocalisation();
    }


    /**
     * Read by finish to decide whether the main app flow still has to be opened.
     */
    private boolean checkForAppLaunched() {
        Log.e("ALARM_ACTIVITY","Does app launched - " + PreferenceSettings.getInstance().isActivityLaunched());
        return PreferenceSettings.getInstance().isActivityLaunched();
    }


    private Animation getBackgroundAnim() {

        // Fades from full to half opacity in 1000 ms and reverses forever, so one full pulse takes
        // 2 seconds.
        Animation anim = new AlphaAnimation(1.0f, 0.50f);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        return anim;

    }

    private void startAlarm() {
        boolean isplaying = false;
        // isplaying can only be true when the service instance exists. Example: with no service,
        // playNow runs even if the helper reports buffering.
        if (PlaybackService.getInstance() != null && (PlaybackService.getInstance().isPlaying() || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering())) {
            isplaying = true;
        }
        if ((PlaybackService.getInstance() == null || !isplaying)) {
            playNow();
        }
    }

    private void cancelAlarmNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AlarmReceiver.ALARM_NOTIFICATION_ID);
    }


    /**
     * Called when the snooze period ends. A wake lock is taken, which onResume later releases.
     * Playback and the pulse are restarted, and the label and colour are restored after the snooze
     * click greyed the button out.
     */
    @Override
    public void onSnoozeAlarm() {
        WakeLocker.getInstance().acquire(this);
        startAlarm();
        imgBachground.startAnimation(getBackgroundAnim());
        prorogueButton.setText(LocaleUtils.getInstance().getString(R.string.alarm_prorogue_title));
        prorogueButton.setEnabled(true);
        prorogueButton.setTextColor(ContextCompat.getColor(this, com.facebook.login.R.color.cardview_light_background));
    }

    @Override
    public void onCancelAlarm() {
        // The alarm timed out, so both buttons are disabled and greyed. The close button keeps
        // working so the user can still leave.
        alarmTimeOut = true;
        prorogueButton.setEnabled(false);
        prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
        shutDownButton.setEnabled(false);
        shutDownButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
    }

    @Override
    public void finish() {
        super.finish();
        // When the app was not already launched, the splash screen is opened (with the alarm
        // station in the full app) so the user lands in the normal flow after dismissing.
        if (!checkForAppLaunched()) {
            Intent mainActivity = new Intent(AlarmActivity.this, SplashActivity.class);
            if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                mainActivity.putExtra(SplashActivity.STATION_TO_LOAD, AlarmSettingsActivity.ALARM_STATION);
            }
            startActivity(mainActivity);
        }
        // The listener is cleared so the manager stops calling back into a finished activity.
        AlarmWakeUpManager.getInstance().setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases the wake lock taken in onSnoozeAlarm once the screen is back in front.
        WakeLocker.getInstance().release();
    }

    /**
     * Each view's layout text is used as the lookup key for LocaleUtils and is replaced with the
     * result. Title and subtitle are overwritten later by updateDefaultHomePage.
     */
    private void getLocalisation() {
        prorogueButton.setText(LocaleUtils.getInstance().getString(prorogueButton.getText()));
        shutDownButton.setText(LocaleUtils.getInstance().getString(shutDownButton.getText()));
        title.setText(LocaleUtils.getInstance().getString(title.getText()));
        subtitle.setText(LocaleUtils.getInstance().getString(subtitle.getText()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close and shut down share one path: snooze state is cleared, the alarm stopped, the
            // pulse cleared and the screen finished.
            case R.id.close_alarm:
            case R.id.alarm_button_shut_down:
                Logger.logD("AlarmActivity: Alarm shut down pressed");
                AlarmWakeUpManager.getInstance().setProrogue(false);
                imgBachground.clearAnimation();
                AlarmWakeUpManager.getInstance().stopAlarm();
                finish();
                break;
            case R.id.alarm_button_prorogue:
                Logger.logD("AlarmActivity: Snooze alarm pressed");
                // Snooze stops the current alarm before scheduling the snooze. The button stays
                // disabled until onSnoozeAlarm enables it again.
                AlarmWakeUpManager.getInstance().stopAlarm();
                imgBachground.clearAnimation();
                AlarmWakeUpManager.getInstance().snoozeAlarm(true);
                prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
                prorogueButton.setEnabled(false);
                break;
            default:
                break;
        }
    }

    private void updateDefaultHomePage(ShowModel show, SongModel song, boolean isLive) {
        title.setText(getTitle(show, song, isLive));
        subtitle.setText(getSubtitle(song, isLive));
        // An empty or null URL falls back to the station logo, which is set as an encoded path
        // rather than parsed. A missing station info leaves that path null.
        String imageUrl = getImageUrl(show, song, isLive);
        Uri imageUri;
        if (!TextUtils.isEmpty(imageUrl)) {
            imageUri = Uri.parse(imageUrl);
        } else {
            // Without an image URL, the current station's logo URL is used as the image path.
            StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
            String logoUrl = stationInfo != null ? stationInfo.getLogoUrl() : null;
            imageUri = new Uri.Builder()
                    .encodedPath(logoUrl)
                    .build();
        }
        // The request is kept in a field so setBackgroundBlurImage can fetch the same image for
        // the blur.
        imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri).build();
        ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                // Without image info there is nothing to blur, so the background is left as it is.
                if (imageInfo == null) {
                    return;
                }
                setBackgroundBlurImage();
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d("AlarmActivity", "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // The blur is still attempted after a load failure, using the same request.
                setBackgroundBlurImage();
            }
        };
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setAutoPlayAnimations(true);
        controller.setImageRequest(imageRequest);
        showImage.setController(controller.build());
    }

    private void setBackgroundBlurImage() {
        try {
            // getResult is read at once without waiting, so it can be null when the decode is not
            // finished; the null check below covers that.
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, getApplicationContext());
            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            try {
                if (imageReference != null && imageReference.get() instanceof CloseableBitmap) {
                    CloseableBitmap closeableBitmap = (CloseableBitmap) imageReference.get();
                    Bitmap mainBitmap = closeableBitmap.getUnderlyingBitmap();
                    if (mainBitmap != null) {
                        ImageUtils imageUtils = new ImageUtils(this);
                        // The bitmap is copied because the underlying one belongs to the reference
                        // closed in the finally block.
                        Bitmap scrBitmap = mainBitmap.copy(mainBitmap.getConfig(), false);
                        Bitmap outBitmap = imageUtils.getBlurredBackground(scrBitmap, 40, 30);
                        ImageUtils.setBackground(imgBachground, outBitmap);
                    }
                }
            } finally {
                // Both the image reference and the data source are closed even when no bitmap was
                // found.
                CloseableReference.closeSafely(imageReference);
                dataSource.close();
            }
        } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
            Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
            e.printStackTrace();
        }
    }

    /**
     * The song image wins only when live and not null. Otherwise the show image overwrites it, but
     * a null show keeps the song's URL. Example: song URL "a", not live, show null gives "a".
     */
    private String getImageUrl(final ShowModel show, final SongModel song, final boolean isLive) {
        String imageUrl = null;
        if (song != null) {
            imageUrl = song.getImageUrl();
        }
        if (isLive && imageUrl != null) {
            return imageUrl;
        }
        if (show != null) {
            imageUrl = show.getImageUrl();
        }
        return imageUrl;
    }

    private String getSubtitle(final SongModel song, final boolean isLive) {
        String subtitle = null;

        if (song != null) {
            subtitle = song.getArtist();
        }
        // The artist is used only when live and known; otherwise the current station name is
        // shown.
        if (!isLive || subtitle == null) {
            subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return subtitle;
    }

    private String getTitle(final ShowModel show, final SongModel song, final boolean isLive) {
        String title = null;

        // A live song's title is preferred. A null or empty title falls back to the show name, or
        // the station name when there is no show.
        if (isLive && song != null) {
            title = song.getTitle();
        }
        if (TextUtils.isEmpty(title)) {
            title = getShowTitle(show);
        }
        return title;
    }

    private String getShowTitle(final ShowModel show) {
        String title = null;

        if (show != null) {
            title = show.getName();
        } else {
            title = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return title;
    }
}
