/*
 * Shows a full-screen preroll image ad for a set number of seconds and then closes. It reads the
 * duration, image URL and click URL from the intent extras and loads the image through Fresco,
 * showing a station logo if the load fails. Tapping the image or the see-more button opens the
 * click URL in WebActivity and closes this screen. The player hooks inherited from
 * PlayerBaseActivity do nothing here.
 */
package com.sollavo.v2.activities;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class PrerollImageActivity extends PlayerBaseActivity {


    CircularProgressBar loadingBar;

    MaterialButton seeMoreBtn;

    SimpleDraweeView prerollImage;

    String prerollClickUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView so the window is
        // already configured when the content is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preroll_image);

        prerollImage = findViewById(R.id.activity_preroll_image);
        loadingBar = findViewById(R.id.loadingIndicator);
        seeMoreBtn = findViewById(R.id.seeMoreBtn);

        // Duration is in seconds and defaults to 0, which posts finish with no delay; for example
        // 5 becomes 5 * 1000 = 5000 ms at the postDelayed call.
        int delay = getIntent().getIntExtra("PREROLL_DURATION_KEY", 0);
        String prerollImageUrl = getIntent().getStringExtra("PREROLL_IMAGE_URL_KEY");
        prerollClickUrl = getIntent().getStringExtra("PREROLL_CLICK_URL_KEY");
        seeMoreBtn.setText(LocaleUtils.getInstance().getString(R.string.title_preroll_see_more));

        loadImage(prerollImageUrl);

        // The no-arg Handler binds to the looper of the thread running onCreate, so finish runs on
        // the main thread.
        new Handler().postDelayed(this::finish, delay*1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The image and the button lead to the same redirect.
        seeMoreBtn.setOnClickListener(view -> redirect());
        prerollImage.setOnClickListener(view -> redirect());
    }


    private void loadImage(String url) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());

        // The spinner is hidden on both success and failure, so it never outlives the load
        // attempt.
        ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                loadingBar.setVisibility(View.GONE);
            }
        };

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
        final PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setOldController(prerollImage.getController())
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true)
                .setImageRequest(request);

        // set failure logo bellow
        int defaultImageUrl = SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId() == 0 ?
                R.drawable.logo_station : SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId();

        final GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setFailureImage(defaultImageUrl, ScalingUtils.ScaleType.FIT_CENTER)
                .build();

        prerollImage.setHierarchy(hierarchy);
        prerollImage.setController(controller.build());
    }

    private void redirect(){
        // Opens the click URL in WebActivity and finishes so the ad is not left in the back stack.
        startActivity(WebActivity.getWebActivityIntent(
                this, prerollClickUrl,
                "", false, false, false),
                null, false, false, false);
        finish();
    }

    @Override
    protected RecyclerView getScrollView() {
        // There is no scrollable list on this screen.
        return null;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected void refreshPage(ShowModel showModel, SongModel songModel, boolean updateUrl) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void notifiedModelFetched(String error, Object data) {

    }

    @Override
    protected void notifiedModelFetchFailed(String key, Throwable error) {

    }
}
