/*
 * Screen for recording a voice clip, playing it back, trimming it with two edge markers and
 * sending it. The activity is the view for RecordVoicePresenter: clicks, marker drags, permission
 * results and lifecycle stops go to the presenter, and the presenter answers through the
 * RecordVoiceListener callbacks that change the button state, hints, visibility and timer text.
 * onCreate must build the presenter before initControls, because setLocalization already calls it,
 * and attaches the visualizer and markers only after the views are bound. Several callbacks post
 * their view changes with runOnUiThread, so they can be called from any thread.
 */
package com.sollavo.v2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.AmplitudeSelector;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

public class RecordVoiceActivity extends TrackableActivity
        implements View.OnClickListener, RecordVoicePresenter.RecordVoiceListener, EditMarkerView.EditMarkerListener {

    private static final String TAG = "VoiceRecorder";

    /**
     * Role values stored as tags on the four hint TextViews in initControls, so each hint view
     * passed to setRecordHint carries which hint it is.
     */
    public static final int HEADER_TEXT = 0;
    public static final int FOOTER_TEXT = 1;
    public static final int PLAY_REVERT_TEXT = 2;
    public static final int EDIT_APPLY_TEXT = 3;

    TextView recordTime, recordHeader;
    Handler timeTicker;
    TextView hintText;
    ViewGroup visualizerParent;
    VisualizerView visualizerView;
    RecordButton recordButton;
    ConstraintLayout mainButtonsContainer;
    ImageView playRecordButton, editRecordButton, recordPlaceHolder;
    MaterialButton sendRecordButton;
    TextView editApplyHint, playRevertHint;
    EditMarkerView leftSideCutter, rightSideCutter;
    AmplitudeSelector leftSelector;
    private RecordVoicePresenter voicePresenter;

    /**
     * Binds every view, wires click and touch listeners and tags the hint views. It ends with
     * setLocalization, so voicePresenter must already exist.
     */
    private void initControls() {
        recordTime = findViewById(R.id.record_header_time);
        recordHeader = findViewById(R.id.record_header);
        recordHeader.setTag(HEADER_TEXT);
        timeTicker = new Handler();
        hintText = findViewById(R.id.start_record_info);
        hintText.setTag(FOOTER_TEXT);
        visualizerView = findViewById(R.id.visualizer);
        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        sendRecordButton = findViewById(R.id.sendRecordButton);
        sendRecordButton.setOnClickListener(this);
        playRecordButton = findViewById(R.id.play_revert_recorded);
        playRecordButton.setOnClickListener(this);
        playRevertHint = findViewById(R.id.play_revert_record);
        playRevertHint.setTag(PLAY_REVERT_TEXT);
        editRecordButton = findViewById(R.id.cut_apply_record);
        editRecordButton.setOnClickListener(this);
        editApplyHint = findViewById(R.id.edit_apply_record);
        editApplyHint.setTag(EDIT_APPLY_TEXT);
        mainButtonsContainer = findViewById(R.id.record_buttons_container);
        recordPlaceHolder = findViewById(R.id.default_record_holder);

        visualizerParent = findViewById(R.id.wave_scale_holder);
        leftSideCutter = findViewById(R.id.left_cuter);
        leftSideCutter.setOnTouchListener(this);
        rightSideCutter = findViewById(R.id.right_cuter);
        rightSideCutter.setOnTouchListener(this);
        leftSelector = findViewById(R.id.left_selector);

        setLocalization();
    }

    private void setLocalization() {
        // The first hint text depends on the record button's current state.
        voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
        voicePresenter.translateTitle(sendRecordButton);
    }

    /**
     * The send button and hintText share a spot, so showing one hides the other with INVISIBLE,
     * which keeps the layout space. For example, VISIBLE gives hint INVISIBLE, while INVISIBLE or
     * GONE gives hint VISIBLE.
     */
    private void setSendRecordVisibility(int visibility) {
        sendRecordButton.setVisibility(visibility);
        hintText.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void applyEditCallback(int resource, String mode, boolean revertApply) {
        editRecordButton.setImageResource(resource);
        editApplyHint.setText(mode);
        // When revertApply is true the send button is hidden and the hint comes back; otherwise
        // sending is offered.
        setSendRecordVisibility(revertApply ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Resets editing: both markers are hidden and moved back to the visualizer edges. The right
     * marker's x is visualizer width minus marker width, so 600 and 40 gives 560. The amplitude
     * and visualizer selections are then cleared.
     */
    @Override
    public void displayRecordAmplitude() {
        leftSideCutter.setVisibility(View.INVISIBLE);
        leftSideCutter.setX(0);
        rightSideCutter.setVisibility(View.INVISIBLE);
        rightSideCutter.setX(visualizerView.getWidth() - rightSideCutter.getWidth());
        hintText.setVisibility(View.VISIBLE);
        leftSelector.clear(); // clear amplitude selection
        visualizerView.clearOffsets(); // clear visualizer selections
    }

    protected String getToolbarTitle() {
        PageModel.Type pageType = getDrawerItemType();
        // Both the missing-features case and the missing-page-model case fall through to the empty
        // title.
        PageModel item = SollavoDataStore.getInstance().getFeaturesModel() == null ? null : SollavoDataStore.getInstance().getFeaturesModel().getPageModel(pageType);
        String toolbarTitle = "";
        if (item != null) {
            toolbarTitle = item.getTitle(this);
        }
        return toolbarTitle;
    }

    @Override
    protected boolean isFloatingPage() {
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // Without client features the page is not floating; otherwise the RECORD page model's
        // floating-ad flag decides.
        if (clientFeatures == null) {
            return false;
        }
        PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
        return pageModel != null && pageModel.isFloatingAd();
    }

    @Override
    public void onClick(View v) {
        // Routes each button to the presenter by view id; other ids are ignored. The record button
        // also passes its current state.
        switch (v.getId()) {
            case R.id.record_button:
                voicePresenter.handleRecordButtonClick(recordButton.getButtonState());
                break;
            case R.id.play_revert_recorded:
                voicePresenter.handlePlayRevertButton();
                break;
            case R.id.cut_apply_record:
                voicePresenter.handleEditApplyButton();
                break;
            case R.id.sendRecordButton:
                voicePresenter.openMessageDialog();
                break;
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);
        // The presenter is created before initControls because setLocalization calls it. The
        // attach calls come after it because they need the bound views.
        voicePresenter = new RecordVoicePresenter(this);
        initControls();
        voicePresenter.attachVisualizer(visualizerView);
        voicePresenter.attachEditSelectors(leftSideCutter, rightSideCutter);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the base class tears the activity down.
        voicePresenter.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            voicePresenter.handleHomeButtonClick();
        }
        // Returns true for every item, so the base class never handles menu items; home goes to
        // the same presenter handler as back.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results for requests made through callPermissionsRequest back to the presenter.
        voicePresenter.handlePermissionsResponse(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing lets the presenter tell a stop caused by closing the page from one caused by
        // leaving it in the background.
        voicePresenter.stop(isFinishing());
    }

    @Override
    public void permissionsGranted(boolean recordStarted) {
        // The recording layout is shown only when the presenter reports that recording actually
        // started.
        if (recordStarted) {
            setButtonState(RecordButton.RecordState.RECORDING);
            recordButton.downscale();
            recordPlaceHolder.setVisibility(View.GONE);
            visualizerParent.setVisibility(View.VISIBLE);
            recordTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void playRevertCallback(int resource, String playMode) {
        playRecordButton.setImageResource(resource);
        playRevertHint.setText(playMode);
    }

    @Override
    public void revertToInitial() {
        // setButtonState posts its own UI work, and the layout reset below is posted separately.
        // The reset hides the timer, visualizer, markers and edit controls and brings back the
        // placeholder.
        setButtonState(RecordButton.RecordState.INITIAL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setVisibility(View.GONE);
                recordButton.upscale();
                recordPlaceHolder.setVisibility(View.VISIBLE);
                visualizerParent.setVisibility(View.GONE);
                leftSideCutter.setVisibility(View.GONE);
                rightSideCutter.setVisibility(View.GONE);
                mainButtonsContainer.setVisibility(View.VISIBLE);
                leftSelector.clear();
                editRecordButton.setVisibility(View.INVISIBLE);
                playRecordButton.setVisibility(View.INVISIBLE);
                playRevertHint.setVisibility(View.INVISIBLE);
                editApplyHint.setVisibility(View.INVISIBLE);
                setSendRecordVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void showCutScreen() {
        // Only makes the markers visible; displayRecordAmplitude places them at the visualizer
        // edges.
        leftSideCutter.setVisibility(View.VISIBLE);
        rightSideCutter.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopPlayer() {
        // Stops playback if the service instance reports playing, or the helper reports playing or
        // buffering. && binds tighter than ||, so a null instance only skips the first check.
        boolean isPlaying = PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying() ||
                PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
        if (isPlaying) {
            PlaybackServiceHelper.stop(RecordVoiceActivity.this);
        }
    }

    /**
     * Activity.requestPermissions exists from API 23, which the annotation marks; the results come
     * back through onRequestPermissionsResult.
     */
    @Override
    @TargetApi(23)
    public void callPermissionsRequest(String[] permissions, int code) {
        requestPermissions(permissions, code);
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public RecordButton.RecordState getButtonState() {
        return recordButton.getButtonState();
    }

    /**
     * Page type used by the title and floating-page lookups.
     */
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECORD;
    }

    @Override
    protected RecyclerView getScrollView() {
        // Returns null because this page has no scrolling list.
        return null;
    }

    @Override
    public Activity getViewActivity() {
        return this;
    }

    @Override
    public boolean isLiveActivity() {
        return GcmRegisterUtils.checkForLiveActivity(this);
    }

    /**
     * Releasing a marker does nothing here; only start and move are forwarded to the presenter.
     */
    @Override
    public void markerTouchEnd(EditMarkerView view) {

    }

    @Override
    public void markerTouchMove(EditMarkerView view, float screen) {
        voicePresenter.moveEditRecord(view, screen);
    }

    @Override
    public void markerTouchStart(EditMarkerView view, float screen) {
        voicePresenter.startEditRecord(view, screen);
    }

    /**
     * super is not called, so back does not finish the activity by itself; the presenter decides,
     * for example through closePage.
     */
    @Override
    public void onBackPressed() {
        voicePresenter.handleHomeButtonClick();
    }

    @Override
    public void onFailedUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the button's state directly, without the hint and visibility updates that
                // setButtonState performs.
                recordButton.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
            }
        });
    }

    @Override
    public void onSuccessUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a successful upload the button shows UPLOADED and the waveform is cleared.
                recordButton.setButtonState(RecordButton.RecordState.UPLOADED);
                visualizerView.clear();
            }
        });
    }

    @Override
    public void setButtonState(final RecordButton.RecordState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setButtonState(state);
                voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
                voicePresenter.setRecordHint(recordHeader, recordButton.getButtonState());
                voicePresenter.setRecordHint(playRevertHint, recordButton.getButtonState());
                voicePresenter.setRecordHint(editApplyHint, recordButton.getButtonState());
                switch (state) {
                    case RECORD_PAUSED:
                        editRecordButton.setVisibility(View.VISIBLE);
                        playRecordButton.setVisibility(View.VISIBLE);
                        playRevertHint.setVisibility(View.VISIBLE);
                        editApplyHint.setVisibility(View.VISIBLE);
                        setSendRecordVisibility(View.VISIBLE);
                        break;

                    case RECORDING:
                        editRecordButton.setVisibility(View.INVISIBLE);
                        playRecordButton.setVisibility(View.INVISIBLE);
                        playRevertHint.setVisibility(View.INVISIBLE);
                        editApplyHint.setVisibility(View.INVISIBLE);
                        setSendRecordVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void showToast(final String msg, final boolean finish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecordVoiceActivity.this, msg, Toast.LENGTH_LONG).show();
                // When finish is requested, the activity closes right after the toast is shown.
                if (finish)
                    finish();
            }
        });
    }

    @Override
    public void updateAmplitudeSelector(float xCoordinate, int width) {
        // Draws the amplitude selection rectangle at the given x and width.
        leftSelector.setDrawRect(xCoordinate, width);
    }

    @Override
    public void updateTimeText(final String time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setText(time);
            }
        });
    }
}
