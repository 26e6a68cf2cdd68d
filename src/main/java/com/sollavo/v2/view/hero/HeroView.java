/*
 * Shows a title, subtitle, like bar and a Fresco-loaded hero image for a show, song or post.
 * Layout inflation and view lookup come from the overrides dataFromAttributeSet, layoutID and
 * findViews: layoutID reads isFullPlayer and useOldHero, so it only returns the intended layout
 * after dataFromAttributeSet has set them. Each setter writes the text views and then calls
 * setImage. setImage builds a request and controller and hands them to the image view. The shared
 * controllerListener reacts to the load: on failure it clears the cached URL so the same URL can
 * be retried, and on success it can paint a blurred copy of the bitmap as the image background.
 */
package com.sollavo.v2.view.hero;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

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
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.RatioImageView;
import com.bralevio.v2.rc.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess,unused")
public class HeroView extends RootHeroView {
    public static final String HERO_VIEW_TAG = "HeroViewTag";
    private boolean mBlurBackground;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private RatioImageView mIvImage;
    private LikeView mLikeView;

    private ViewGroup likeBarContainer;
    private String mImageUrl;
    private float imageRatio;
    private ImageUtils mImageUtils;
    /**
     * Read from attribute index 0 of the HeroView styleable. It selects the full-player layout and
     * FrameLayout params in configureHeroImage.
     */
    boolean isFullPlayer;
    private boolean useMeasuredDimm = false;

    /**
     * Kept from the latest setImage call so the listener can fetch the decoded image for that same
     * request once it is displayed.
     */
    private ImageRequest request;
    /**
     * Counts consecutive load failures; see the listener's onFailure for how it wraps.
     */
    private int failCount;
    /**
     * Recomputed in dataFromAttributeSet. It chooses between the old and new layouts, and enables
     * FIT_CENTER scaling for blurred backgrounds.
     */
    private boolean useOldHero = true;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only ShowModel and SongModel are handled; any other Model, including PostModel, leaves the
     * view unchanged.
     */
    public void setModel(Model model, LikeView.LikeViewState likeViewState) {
        if(model instanceof ShowModel) {
            ShowModel show = (ShowModel) model;
            setShow(show, likeViewState);
        }

        if(model instanceof SongModel) {
            SongModel song = (SongModel) model;
            setSong(song, likeViewState);
        }
    }

    public void setShow(ShowModel show, LikeView.LikeViewState likeViewState) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());

        // When online the image comes from the network URL; when offline a stored bitmap is read
        // from preferences, keyed by the show's stream URL.
        if(ConnectionListener.getInstance().checkConnection()) {
            setImage(show.getImageUrl());
        } else {
            setBmpImage(show.getStreamUrl());
        }


        mLikeView.setShow(show, likeViewState);

        isSongHero = false;
    }

    /**
     * This variant uses the description instead of the summary, loads the given URL as the image,
     * and does not update the like view.
     */
    public void setShow(ShowModel show, String streamUrl){
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(streamUrl);

        isSongHero = false;
    }

    private void setBmpImage(String streamUrl){
        // Any exception while reading or setting the stored bitmap is printed and ignored, leaving
        // the previous image in place.
        try {
            mIvImage.setImageBitmap(PreferenceSettings.getInstance().readShowBitmap(streamUrl, false));
        }catch (Exception e){e.printStackTrace();};
    }

    public void setPost(PostModel post, LikeView.LikeViewState likeViewState) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // 16f / 9 ≈ 1.78 is passed to getImageRatio, and the result is set on the image view
        // before the image request starts.
        float placeholderImageRatio = 16f / 9;
        mIvImage.setImageRatio((float) post.getImageRatio(placeholderImageRatio));
        setImage(post.getImageUrl());

        // False here even though the like view receives the post's song, so getIsSongHero reports
        // true only after setSong.
        isSongHero = false;

        mLikeView.setSong(post.getSong(), likeViewState);
    }

    public void setSong(SongModel song, LikeView.LikeViewState likeViewState) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());

        isSongHero = true;

        mLikeView.setSong(song, likeViewState);
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        // A null or empty subtitle hides the view with INVISIBLE, which keeps its space in the
        // layout and leaves the old text in it.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void dataFromAttributeSet(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.HeroView, 0, 0);
        try {
            // Recycling in finally releases the TypedArray even if reading the attribute throws.
            isFullPlayer = typedArray.getBoolean(0, false);
        } finally {
            typedArray.recycle();
        }

        // useOldHero ends up false only when the applet ID is "GALATZ" and the current station ID
        // is "16035" or "49428"; every other case sets it true.
        useOldHero = false;
        failCount = 0;
        if (AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")) {
            if (SollavoDataStore.getInstance().getCurrentStationId().equals("16035") || SollavoDataStore.getInstance().getCurrentStationId().equals("49428")) {
                useOldHero = false;
            } else {
                useOldHero = true;
            }
        } else {
            useOldHero = true;
        }
    }

    @Override
    public int layoutID() {
        // The full-player layout takes precedence. Otherwise the new or old hero layout is chosen,
        // each with a right-to-left variant for RTL locales.
        if (isFullPlayer) {
            return R.layout.view_hero_full_player;
        } else if (!useOldHero) {
            return LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero;
        }
        return LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl_old : R.layout.view_hero_old;
    }

    @Override
    public void findViews(Context context) {
        mTvTitle    = (TextView) findViewById(R.id.hero_title);
        mTvSubtitle = (TextView) findViewById(R.id.hero_subtitle);
        mLikeView = (LikeView) findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);
        ImageUtils.addImg(mIvImage);
        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);
        mImageUtils= new ImageUtils(context);

        // Gives the whole hero the transition name "hero" so it can take part in shared-element
        // transitions.
        ViewCompat.setTransitionName(this, "hero");
    }

    public void setLikeViewVisibility(boolean isDisplayed) {
        Logger.logD("HeroView: set like/dislike visibility to " + (isDisplayed ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(isDisplayed ? VISIBLE : GONE);
    }

    public void setShowInfoVisibility(boolean isDisplayed) {
        mTvTitle.setVisibility(isDisplayed ? VISIBLE : INVISIBLE);
        mTvSubtitle.setVisibility(isDisplayed ? VISIBLE : INVISIBLE);
    }

    private boolean isSongHero = false;

    /**
     * One listener instance serves every controller that setImage builds, so its state (failCount,
     * relatedBitmap) spans all loads.
     */
    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {

        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");
            // Up to five failures in a row clear mImageUrl, so a later setImage with the same URL
            // is not skipped and reloads. The next failure resets the count but keeps the URL, and
            // a repeat call with that URL then returns early.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            final DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());

            // getResult is null if the data source has no result yet; relatedBitmap then keeps
            // whatever bitmap an earlier load left there.
            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            if (imageReference != null) {
                CloseableImage closeableImage = imageReference.get();
                if (closeableImage instanceof CloseableBitmap) {
                    relatedBitmap = ((CloseableBitmap) closeableImage).getUnderlyingBitmap();
                }
                // The reference is closed right after its underlying bitmap is taken, and the data
                // source is closed in every case.
                CloseableReference.closeSafely(imageReference);
            }
            dataSource.close();
            if (mBlurBackground) {
                try {
                    Bitmap bitmap = relatedBitmap;
                    if (bitmap != null) {
                        // The blur works on an immutable copy in the same config, not on the
                        // pipeline's bitmap.
                        bitmap = relatedBitmap.copy(relatedBitmap.getConfig(), false);
                        if (bitmap != null) {
                            Bitmap blurredBackground = mImageUtils.getBlurredBackground(bitmap, 160, 90);
                            // If blurring yields nothing usable, the method returns and the
                            // background stays as it was.
                            if (blurredBackground == null || blurredBackground.isRecycled())
                                return;
                            ImageUtils.setBackground(mIvImage, blurredBackground);
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimention(true);
                    mIvImage.invalidate();
                } catch (NullPointerException e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimention(true);
                    mIvImage.invalidate();
                } catch (OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimention(true);
                    mIvImage.invalidate();
                }
            }
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }
    };

    /**
     * Last bitmap pulled from the pipeline in onFinalImageSet; it is read only for the blurred
     * background.
     */
    Bitmap relatedBitmap;

    public void setImage(String imageUrl) {
        // Skips the reload when the URL equals the one already shown. A null mImageUrl (initial
        // state or after a failure) always proceeds.
        if (!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(imageUrl)) return;
        ScalingUtils.ScaleType type = ScalingUtils.ScaleType.CENTER_CROP;
        // FIT_CENTER is used only for old-layout heroes with a blurred background, so the blur
        // stays visible around the fitted image; otherwise the image fills by centre crop.
        if(mBlurBackground && useOldHero){
            type = ScalingUtils.ScaleType.FIT_CENTER;
        }
        // A ratio of zero or less (the default) leaves the view's current ratio alone.
        if (imageRatio > 0) {
            mIvImage.setImageRatio(imageRatio);
        }

        mImageUrl = imageUrl;
        // Progressive rendering shows partial JPEG scans as they arrive; local thumbnail previews
        // apply to local file sources.
        request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();

        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true);
        // Passing the current controller lets Fresco reuse it instead of building a new one for
        // each image.
        controller = controller.setControllerListener(controllerListener)
                .setOldController(mIvImage.getController());

        AbstractDraweeController con = controller.build();

        // Fall back to the generic station logo when the station has none
        int logoId = SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId();
        if(logoId == 0) {
            logoId = R.drawable.logo_station;
        }

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(type);

        // The placeholder and the failure image both show the logo, centred inside the view
        // without cropping.
        GenericDraweeHierarchy hierarchy = builder
                .setFailureImage(logoId, ScalingUtils.ScaleType.CENTER_INSIDE)
                .setPlaceholderImage(logoId, ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();

        // The hierarchy is replaced before the controller is attached, so the new controller draws
        // into the new placeholder and scale settings.
        mIvImage.setHierarchy(hierarchy);
        mIvImage.setController(con);
    }

    public RatioImageView getImageView(){
        return mIvImage;
    }

    public void showLikeView(){
        likeBarContainer.setVisibility(VISIBLE);
    }

    public boolean getIsSongHero(){
        return isSongHero;
    }

    public void hideLikeView(){
        likeBarContainer.setVisibility(INVISIBLE);
    }

    /**
     * Only stored; nothing in this class reads useMeasuredDimm.
     */
    public void needToUseMeasuredDimm(boolean isNeed) {
        useMeasuredDimm = isNeed;
    }

    public void configureHeroImage() {
        // The Handler binds to the calling thread's looper and runs the resize 200 ms later, so
        // this must be called from a thread that has a looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Full-player and old-hero layouts get FrameLayout params; the others get plain
                // ViewGroup params. Both fill the parent.
                if (isFullPlayer || useOldHero) {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                }
                mIvImage.setLayoutParams(params);
                mIvImage.useMeasuredDimention(true);
                mIvImage.invalidate();
            }
        }, 200);
    }

    /**
     * Read twice: when setImage picks the scale type, and when a load finishes in onFinalImageSet.
     * Set it before setImage so both agree.
     */
    public void setBlurBackground(boolean blurBackground) {
        mBlurBackground = blurBackground;
    }

    /**
     * Applied to the image view on the next setImage call, and only if positive.
     */
    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }
}
