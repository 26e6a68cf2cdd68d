/*
 * Shows a header card with an image, a title, a subtitle and a like bar for a show, song or post,
 * and can alternate that card with a native ad. The constructor picks a layout variant from a
 * styled attribute, the applet ID and the current station ID, then inflates it and binds the child
 * views. setImage loads a URL through the image pipeline, and the shared controller listener
 * handles retries and the optional blurred background. An ad fetch callback creates the
 * HeroAdSwitcher, and lifecycle callbacks then start, pause or clear its timer. All of this
 * touches views, so calls are expected on the main thread.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class HeroViewV2 extends FrameLayout implements LifecycleObserver {

    public static final String HERO_VIEW_TAG = "HeroViewTag";

    /**
     * Set by needToUseMeasuredDimm; the code shown never reads it.
     */
    private boolean useMeasuredDimm = false;
    private boolean mBlurBackground;
    private RatioImageView mIvImage;
    private LikeView mLikeView;
    private TextView mTvSubtitle;
    private TextView mTvTitle;
    private ViewGroup likeBarContainer;
    private View titleBackground;

    /**
     * URL of the last requested image, used by setImage to skip repeat loads of the same URL;
     * onFailure clears it so the same URL can be retried.
     */
    private String mImageUrl;
    /**
     * Applied in setImage only when above zero, so the default of 0 leaves the image view's
     * current ratio alone.
     */
    private float imageRatio;

    private ImageUtils mImageUtils;
    private boolean isSongHero = false;
    private NativeAdView heroAd;
    private View heroContainer;

    /**
     * Stays null until the ad fetcher listener fires and ads are allowed; every switcher call
     * below checks for null first, except onSwitchFinish, which runs only as the switcher's own
     * callback.
     */
    HeroAdSwitcher switcher;

    boolean isFullPlayer;
    boolean isAdAvailable;
    /**
     * Counts consecutive load failures; see onFailure for how it wraps around.
     */
    private int failCount;
    /**
     * Kept so onFinalImageSet can ask the pipeline again for the decoded bitmap of the same
     * request.
     */
    private ImageRequest request;

    private boolean useOldHero = true;

    public HeroViewV2(Context context) {
        this(context, null);
    }

    public HeroViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.HeroView, 0, 0);
        try {
            // Index 0 is the first attribute in R.styleable.HeroView; when it is true the
            // full-player layout is used and the old/new choice below has no effect on the layout.
            isFullPlayer = styledAttributes.getBoolean(0, false);
        } finally {
            styledAttributes.recycle();
        }

        useOldHero = false;
        isAdAvailable = true;
        failCount = 0;

        // The new hero layout is used only for the "GALATZ" applet together with one of the two
        // listed station IDs; any other combination keeps the old layout and FIT_CENTER blur
        // scaling.
        String appletName = AppConfigDataStore.getInstance().getAppletID();
        if (!appletName.equals("GALATZ")) {
            useOldHero = true;
        } else {
            String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
            if (currentStationId.equals("16035") || currentStationId.equals("49428")) {
                useOldHero = false;
            } else {
                useOldHero = true;
            }
        }

        initView(context);
    }


    private void initView(Context context) {
        int layoutId;
        if (isFullPlayer) {
            layoutId = R.layout.view_hero_full_player;
        } else {
            if (!useOldHero) {
                layoutId = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero;
            } else {
                layoutId = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl_old : R.layout.view_hero_old;
            }
        }
        LayoutInflater.from(context).inflate(layoutId, this, true);
        // Stops before binding in the layout editor, where the data store singletons that the rest
        // of initView uses are not expected to be set up.
        if (isInEditMode()) {
            return;
        }
        mTvTitle = findViewById(R.id.hero_title);
        mTvSubtitle = findViewById(R.id.hero_subtitle);
        titleBackground = findViewById(R.id.hero_title_background);
        mLikeView = findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);
        ImageUtils.addImg(mIvImage);
        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);

        mImageUtils = new ImageUtils(context);

        heroAd = (NativeAdView) findViewById(R.id.heroAd);
        // The ad view gets an ads model only when client features and feature ads both exist;
        // otherwise it is left without one.
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null) {
            AdsModel featureAds = clientFeatures.getFeatureAds();
            if (featureAds != null) {
                heroAd.attachAdsModel(featureAds);
            }
        }
        heroContainer = findViewById(R.id.heroContainer);
        // Lets a shared-element transition named "hero" match this view.
        ViewCompat.setTransitionName(this, "hero");
        setupAdSwitcher();
    }

    /**
     * Offline fallback: reads a cached bitmap keyed by the given string. Any exception is printed
     * and the image is left as it was.
     */
    private void setBmpImage(String imageUrl) {

        try {
            Bitmap bitmap = PreferenceSettings.getInstance().readShowBitmap(imageUrl, false);
            mIvImage.setImageBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");

            // The first five failures in a row clear mImageUrl so the next setImage with the same
            // URL loads again. The sixth resets the counter without clearing it, so a repeat of
            // that URL is skipped until another failure clears it.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }

            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFinalImageSet(String id,
                                    ImageInfo imageInfo,
                                    Animatable anim) {

            // Asks the pipeline again for the decoded bitmap of the current request. If no result
            // is ready, relatedBitmap keeps whatever the previous image left there. Only a
            // static, non-animated decoded image updates it.
            DataSource<CloseableReference<CloseableImage>> result = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());
            CloseableReference<CloseableImage> imageRef = result.getResult();
            if (imageRef != null) {
                if (imageRef.get() instanceof CloseableBitmap) {
                    relatedBitmap = ((CloseableBitmap) imageRef.get()).getUnderlyingBitmap();
                }
                CloseableReference.closeSafely(imageRef);
            }
            result.close();

            if (mBlurBackground) {
                try {
                    Bitmap bitmap = relatedBitmap;
                    if (bitmap != null) {
                        Bitmap deepCopy = bitmap.copy(bitmap.getConfig(), false);
                        if (deepCopy != null) {
                            deepCopy = mImageUtils.getBlurredBackground(deepCopy, 160, 90);

                            // The blur result is used only if it is non-null and not recycled;
                            // otherwise the background stays as it was.
                            if (deepCopy != null && !deepCopy.isRecycled()) {
                                ImageUtils.setBackground(mIvImage, deepCopy);
                            }
                        }
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimention(true);
                    mIvImage.invalidate();
                }
            }
        }
    };

    Bitmap relatedBitmap;

    public void configureHeroImage() {
        // The no-argument Handler posts to the calling thread's looper, so this must be called on
        // a thread that has one, normally the main thread. After 200 ms the image is stretched to
        // fill this layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams heroImageParams =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);

                mIvImage.setLayoutParams(heroImageParams);
                mIvImage.useMeasuredDimention(true);
                mIvImage.invalidate();
            }
        }, 200);
    }

    /**
     * Toggles between the ad and the hero container on the main thread
     *
     * @param currentState container that was shown before the switch
     */
    private void onSwitchFinish(HeroAdSwitcher.TopContainerType currentState) {
        // The switcher may call back on another thread, so the visibility changes are posted to
        // the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (currentState) {
                // Leaving the ad: it is hidden and a new ad is fetched at once, so the next switch
                // has fresh content.
                case AD:
                    Logger.logD("HeroViewV2: switch to display a HeroView");
                    if (heroAd != null) {
                        heroAd.setVisibility(GONE);
                        heroAd.fetchAd();
                    }
                    heroContainer.setVisibility(VISIBLE);
                    break;
                case HEROVIEW:
                    Logger.logD("HeroViewV2: switch to display an ad");
                    // Showing the ad: the hero is set to INVISIBLE rather than GONE, so it keeps
                    // its size and the layout does not jump. If the ad failed, the timer is
                    // cleared and the hero stays in view.
                    if (heroAd != null && !heroAd.isAdFailed()) {
                        heroAd.setVisibility(VISIBLE);
                        heroContainer.setVisibility(INVISIBLE);
                    } else {
                        Logger.logE("HeroViewV2: Ad failed to load. Stop timer. It will be rescheduled when ad loaded.");
                        switcher.clearTimer();
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Sets image on screen
     *
     * @param imageUrl image URL
     */
    public void setImage(String imageUrl) {
        // Returns early for a null or empty URL, or for the URL already loaded; after a failure
        // mImageUrl is null, so the same URL passes this check again.
        if ((!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(imageUrl)) || TextUtils.isEmpty(imageUrl)) {
            Logger.logD("HeroViewV2: Do not need to load an image It's empty or already loaded");
            return;
        }

        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;
        // FIT_CENTER is used only when the blur is on and the old layout is in use, so the blurred
        // background can show around the image; every other case crops.
        if (mBlurBackground && useOldHero) {
            scaleType = ScalingUtils.ScaleType.FIT_CENTER;
        }
        if (imageRatio > 0) {
            mIvImage.setImageRatio(imageRatio);
        }

        // Stored before the request is built, so a second call with the same URL while this load
        // is running is skipped.
        mImageUrl = imageUrl;

        request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mImageUrl))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true);

        // Passing the current controller lets the drawee reuse it instead of building a new one
        // each time.
        AbstractDraweeController controller = builder.setControllerListener(controllerListener).setOldController(mIvImage.getController()).build();

        int logoResourceId = SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId();
        // A station logo ID of 0 means no logo is set, so the default station logo is used as
        // placeholder and failure image.
        if (logoResourceId == 0) {
            logoResourceId = R.drawable.logo_station;
        }

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(scaleType)
                .setFailureImage(logoResourceId, ScalingUtils.ScaleType.CENTER_INSIDE)
                .setPlaceholderImage(logoResourceId, ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();
        mIvImage.setHierarchy(hierarchy);
        mIvImage.setController(controller);
    }

    /**
     * Shows or hides like/dislike bar
     *
     * @param visibility true if you need to show, false if you need to hide
     */
    public void setLikeViewVisibility(boolean visibility) {
        Logger.logD("HeroView: set like/dislike visibility to " + (visibility ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Shows heroview using model
     * @param model model to show
     * @param likeViewState state of like/dislike bar
     */
    public void setModel(Model model, LikeView.LikeViewState likeViewState) {
        if (model instanceof ShowModel) {
            setShow((ShowModel) model, likeViewState);
        }
        if (model instanceof SongModel) {
            setSong((SongModel) model, likeViewState);
        }
    }

    /**
     * Shows post
     *
     * @param post           Post to show
     * @param likeViewState  LikeViewState to adjust LikeView
     */
    public void setPost(PostModel post, LikeView.LikeViewState likeViewState) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // Sets the post's ratio, defaulting to 16:9; a positive imageRatio field set earlier still
        // overrides it inside setImage.
        mIvImage.setImageRatio((float) post.getImageRatio(16.0f / 9.0f));
        setImage(post.getImageUrl());
        isSongHero = false;
        mLikeView.setSong(post.getSong(), likeViewState);
    }

    public void setShow(ShowModel show, String url) {
        this.setTitle(show.getName());
        this.setSubtitle(show.getDescription());
        setImage(url);
        isSongHero = false;
    }

    /**
     * Online it loads the image URL; offline it reads the cached bitmap keyed by the stream URL.
     */
    public void setShow(ShowModel audioStation, LikeView.LikeViewState likeViewState) {
        setTitle(audioStation.getName());
        setSubtitle(audioStation.getSummary());
        if (ConnectionListener.getInstance().checkConnection()) {
            setImage(audioStation.getImageUrl());
        } else {
            setBmpImage(audioStation.getStreamUrl());
        }

        isSongHero = false;
        mLikeView.setShow(audioStation, likeViewState);
    }

    public void setShowInfoVisibility(boolean visibility) {
        int visibilityInt = visibility ? VISIBLE : INVISIBLE;
        mTvTitle.setVisibility(visibilityInt);
        mTvSubtitle.setVisibility(visibilityInt);
        if (titleBackground != null) {
            titleBackground.setVisibility(visibilityInt);
        }
    }

    public void setSong(SongModel song, LikeView.LikeViewState likeViewState) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        isSongHero = true;
        mLikeView.setSong(song, likeViewState);
    }

    /**
     * An empty subtitle hides the view with INVISIBLE, so the title keeps its position.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * Unlike setSubtitle, this never changes visibility, so an empty title leaves a blank view in
     * place.
     */
    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    /**
     * Sets top margin to an ad
     *
     * @param topMargin top margin
     */
    public void setTopMargin(int topMargin) {
        // The cast needs heroAd's parent to be a RelativeLayout in the inflated layout; otherwise
        // it throws ClassCastException.
        if (isAdAvailable) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) heroAd.getLayoutParams();
            params.topMargin = topMargin;
            heroAd.setLayoutParams(params);
        }
    }

    public void setAdAvailable(boolean isAvailable) {
        this.isAdAvailable = isAvailable;
        // Turning ads off stops the timer and blocks requests only when a switcher exists; before
        // that only the flag changes, and the delayed check in setupAdSwitcher then skips creating
        // one.
        if (!isAdAvailable && switcher != null) {
            switcher.clearTimer();
            heroAd.setAllowAdRequest(false);
        }
    }

    public void setAllowAdRequest(boolean allowAdRequest) {
        // Requests are allowed only while ads are available, but fetchAd is always called, and the
        // ad view decides whether to request.
        heroAd.setAllowAdRequest(allowAdRequest && isAdAvailable);
        heroAd.fetchAd();
    }

    private void setupAdSwitcher() {
        heroAd.setAdFetcherListener(() -> {
            new Handler().postDelayed(() -> {
                // The switcher is created 5 seconds after an ad fetch completes, and only if ads
                // are still allowed here and the ad view reports an ad. Each later fetch within
                // that check creates a new switcher.
                if (isAdAvailable && heroAd.isAdAvailable()) {
                    switcher = new HeroAdSwitcher(getContext(), this::onSwitchFinish);
                }
            }, 5000);
        });
    }

    /**
     * These lifecycle callbacks run only when this view is registered as an observer on a
     * Lifecycle. Resume starts the switch timer, pause halts it and destroy clears it. Each one
     * also sets whether ad requests are allowed, and does nothing until a switcher exists.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void clearSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.clearTimer();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void startSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(true);
            switcher.setup(true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stopSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.setup(false);
        }
    }

    public void removeCornerRadius() {
        // Only layouts whose hero container is a CardView have a radius to remove; other layouts
        // are left as is.
        if (heroContainer instanceof CardView) {
            ((CardView) heroContainer).setRadius(0);
        }
    }


    public RatioImageView getImageView() {
        return mIvImage;
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }

    public void hideLikeView() {
        likeBarContainer.setVisibility(View.INVISIBLE);
    }

    public void needToUseMeasuredDimm(boolean use) {
        useMeasuredDimm = use;
    }

    public void setBlurBackground(final boolean blurBackground) {
        mBlurBackground = blurBackground;
    }

    public void setImageRatio(final float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void showLikeView() {
        likeBarContainer.setVisibility(View.VISIBLE);
    }
}
