/*
 * Supplies a premium podcast screen with its posts and with helpers for presenting them.
 * requestPremiumShows registers for a data-store notification keyed by the given sources, then
 * hands any cached posts to handlePremiumPost at once; later fetches arrive through onModelFetched
 * or onModelFetchFailed and reach the same listener. The sources field is shared by registration
 * and destroy, so destroy removes the key of the latest request. Other helpers shorten an
 * ellipsized subtitle to fit a clickable "more" link, build Fresco image settings, resolve the
 * toolbar title, and pack the post set by setPostToOpen into a Bundle for the player screen.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.bralevio.v2.rc.R;

/**
 * Loads premium podcast posts from SollavoDataStore and forwards results to a PremiumModelListener.
 * Set the listener before requestPremiumShows, because a cached result is delivered synchronously.
 */
public class PremiumPodcastModel implements DataStore.ModelsListener {

    private static String TAG = "PREMIUM_ONDEMAND";
    private PremiumModelListener listener;
    /**
     * Sources of the latest requestPremiumShows call; both the register and unregister keys are
     * built from it.
     */
    private String sources;
    /**
     * Post chosen by the screen; requestPostBundle reads it without a null check, so setPostToOpen
     * must be called first.
     */
    private PostModel postToOpen;
    private RegistrationManager regManager;
    public PremiumPodcastModel(RegistrationManager subManager) {
        this.regManager = subManager;
    }

    public void requestPremiumShows(String sources) {
        this.sources = sources;
        registerShowsListener();

        // The literal "null" passed here is the same suffix that ends the notification key in
        // registerShowsListener.
        PostsModel model = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, sources, "null", false);

        if (model != null) {
            handlePremiumPost(model);
        }
    }

    /**
     * Posts are shared with FullPlayerUtils only when client features exist and enable player
     * items; the listener is notified in every case.
     */
    private void handlePremiumPost(PostsModel model) {

        boolean playerItemsEnabled = false;
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null){
            playerItemsEnabled = clientFeatures.isPlayerItemsAvailable();
        }

        if (playerItemsEnabled) {
            FullPlayerUtils.getInstance().setPosts(model.getPosts());
        }
        listener.fetchedModel(model);
    }

    /**
     * Acts only when the layout's last line has ellipsized characters; otherwise nothing is sent
     * to the listener. It cuts the subtitle so a "more" link fits and reports the new text through
     * subtitleTextChanged.
     */
    public void checkIsEllipsized(String containerSubTitle, Layout l) {
        boolean hasMore = false;
        int totalLines = 0;
        String subTitle = containerSubTitle;
        int ellipsisCount = 0;
        float strWidth = 0.0F;
        float moreTextWidth = 0.0F;
        if (l != null && !TextUtils.isEmpty(subTitle)) {

            totalLines = l.getLineCount();
            if (totalLines > 0) {
                // getEllipsisCount gives how many characters of that line were replaced by the
                // ellipsis.
                ellipsisCount = l.getEllipsisCount(totalLines - 1);
                if (ellipsisCount > 0) {
                    hasMore = true;
                }
            }
        }

        if (hasMore) {
            String strMore = "  " + LocaleUtils.getInstance().getString(R.string.registration_more);
            Paint mTextPaint;

            if (l != null) {
                mTextPaint = l.getPaint();
                // The width of "a" serves as an average character width for estimating how many
                // characters the link displaces.
                strWidth = mTextPaint.measureText("a");


                moreTextWidth = mTextPaint.measureText(strMore);
            }

            Spannable spanSource = Spannable.Factory.getInstance().newSpannable(strMore);
            // The link drops the default underline and forwards a tap to listener.moreClick.
            spanSource.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }

                public void onClick(@NonNull View widget) {
                    listener.moreClick();
                }
            }, 0, strMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Cut enough characters from the end to make room for the "more" link
            double numberOfNeededSymbols = Math.ceil(moreTextWidth / strWidth);
            // Example: a 200-character subtitle with 30 ellipsized characters, a 45 px link and 10
            // px per character gives ceil(4.5) = 5 symbols, so endIndex = 200 - (30 + 5 + 1) = 164
            // and the text becomes the first 164 characters plus the link; the extra 1 leaves one
            // more character of room.
            int endIndex = (int) (subTitle.length() - (ellipsisCount + numberOfNeededSymbols + 1));

            subTitle = subTitle.substring(0, endIndex);

            CharSequence text = TextUtils.concat(new SpannableStringBuilder(subTitle), spanSource);

            Logger.logD(TAG + "Text is ellipsized. Show the 'More' button");
            this.listener.subtitleTextChanged(text);
        }
    }

    /**
     * The terms are parsed as HTML and delivered through subscriptionDescriptionFetched rather
     * than returned; API 24 and newer use the compact mode, older versions the single-argument
     * fromHtml.
     */
    public void fetchSubscriptionDescription() {
        Spanned detailedTerms;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detailedTerms = Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms(), Html.FROM_HTML_MODE_COMPACT);
        } else {
            detailedTerms = Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms());
        }

        listener.subscriptionDescriptionFetched(detailedTerms);
    }

    public DraweeController getController(String imageUrl, DraweeController controller) {
        // Passing the view's current controller lets Fresco reuse it; the request autoplays
        // animated images and renders progressive JPEGs as they load.
        DraweeController controller1 = Fresco.newDraweeControllerBuilder()
                .setOldController(controller)
                .setAutoPlayAnimations(true)
                .setImageRequest(ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(imageUrl))
                        .setProgressiveRenderingEnabled(true)
                        .build())
                .build();
        return controller1;
    }

    public GenericDraweeHierarchy getDraweeHierarchy() {
        Resources resources = requestResources();
        // The same placeholder covers both loading and failure, and the image is center-cropped.
        return new GenericDraweeHierarchyBuilder(resources)
                .setFailureImage(R.drawable.album_cover_placeholder)
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build();
    }

    public String getToolbarTitle(String expandedToolbarTitleName) {
        String title;
        try {
            // Any missing link in this chain (features, page model) raises NullPointerException,
            // which yields an empty title.
            title = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.PODCAST_PREMIUM, expandedToolbarTitleName)
                    .getTitle(SollavoApplication.getAppContext());
        } catch (NullPointerException e) {
            Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
            title = "";
        }

        return title;
    }

    public boolean isUserRegistered() {
        PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        boolean isPersonalizedMode = false;
        if (clientFeatures != null) {
            isPersonalizedMode = clientFeatures.isPersonalizedMode();
        }
        // Without client features or outside personalized mode every user counts as registered; in
        // personalized mode the RegistrationManager decides.
        return !isPersonalizedMode || this.regManager.isRegistered();
    }

    public void prepareFullTextDialog(Activity ctx, String text) {
        // Shows a dialog with only the message and no buttons, styled by SimpleDialogTheme.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.SimpleDialogTheme);
        builder.setMessage(text);
        builder.show();
    }

    public void setPostToOpen(PostModel post) {
        postToOpen = post;
    }

    /**
     * The date entry is added only when the post has a calendar; the logged-in flag is computed
     * now through isUserRegistered.
     */
    public Bundle requestPostBundle(String source, boolean isSubscribed) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.sollavo.activities.expanded.AUTOPLAY", true);
        bundle.putBoolean("com.sollavo.activities.expanded.FROMDEEPLINK", false);
        bundle.putParcelable("com.sollavo.activities.expanded.SHOW_MODEL_KEY", postToOpen.getShow());
        bundle.putBoolean("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
        bundle.putBoolean("com.sollavo.activities.expanded.USER_LOGGEDIN_KEY", isUserRegistered());
        bundle.putBoolean("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", isSubscribed);

        if (postToOpen.getCalendar() != null) {
            bundle.putString("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(postToOpen.getCalendar()));
        }
        bundle.putBoolean("continuousPlay", postToOpen.isContinuousPlay());
        bundle.putString("source", source);

        // Building the bundle also stores the source as last selected, this list as the one Next
        // and Previous step through, and adds the post to the recent list.
        PreferenceSettings.getInstance().setLastSelectedSources(source);
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        PreferenceSettings.getInstance().writePostToRecentList(postToOpen);

        return bundle;
    }

    private void registerShowsListener() {
        // The key must match the one in unregisterShowsListener exactly; both are built from the
        // sources field.
        SollavoDataStore.getInstance().registerListener(this, "PODCAST_POSTS_NOTIFICATION" + sources + "null");
    }

    private void unregisterShowsListener() {
        SollavoDataStore.getInstance().unregisterListener(this, "PODCAST_POSTS_NOTIFICATION" + sources + "null");
    }

    public void destroy() {
        unregisterShowsListener();
    }

    public String getErrorMessage() {
        return requestResources().getString(R.string.connection_error_message);
    }

    public Resources requestResources(){
        return SollavoApplication.getAppContext().getResources();
    }

    /**
     * Only checks that the URL string is non-empty; nothing is loaded or verified.
     */
    public boolean checkImageExists(String imageUrl) {
        return !TextUtils.isEmpty(imageUrl);
    }

    @Override
    public void onModelFetchFailed(String indirection, Throwable t) {
        listener.fetchingFailed();
    }

    @Override
    public void onModelFetched(String indirection, Object o) {
        // The payload for this key is taken to be a PostsModel and follows the same path as a
        // cached result.
        handlePremiumPost((PostsModel) o);
    }

    public void setListener(PremiumModelListener listener) {
        this.listener = listener;
    }

    /**
     * fetchingFailed carries no error detail; getErrorMessage supplies the text to show.
     */
    public interface PremiumModelListener{
        void fetchingFailed();
        void fetchedModel(Model model);
        void subtitleTextChanged(CharSequence text);
        void moreClick();
        void subscriptionDescriptionFetched(Spanned detailedTerms);
    }
}
