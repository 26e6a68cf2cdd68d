/*
 * Drives a premium podcast page from a map of page parameters stored by setParams. Most public
 * methods read a value from that map and hand it to a PremiumPodcastModel. The presenter registers
 * itself as the model's listener, so fetched posts, fetch failures, HTML descriptions, subtitle
 * changes and more-clicks come back here and are relayed to a PremiumPodcastListener. setParams
 * has to run before any method that reads params, because the field starts null. Item presses are
 * gated by premium status and registration before a post bundle is requested from the model.
 */
package com.sollavo.v2.presenters;

import android.app.Activity;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.models.mvp.PremiumPodcastModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

public class PremiumPodcastPresenter implements PremiumPodcastModel.PremiumModelListener {

    /**
     * These are the keys looked up in the map passed to setParams.
     */
    public static String PREMIUM_DESCRIPTION_KEY = "PremiumSubtitle";
    public static String PREMIUM_IMAGE_KEY = "PremiumImage";
    public static String PREMIUM_LIST_SOURCE_KEY = "PremiumListSource";
    public static String PREMIUM_SKU_NAME_KEY = "PremiumSkuNameSource";
    public static String PREMIUM_TITLE_KEY = "PremiumTitle";
    private static String LOREM = "  --  Lorem input stream " +
            "Lorem input stream " +
            "Lorem input stream " +
            "Lorem input stream " +
            "Lorem input stream " +
            "Lorem input stream " +
            "Lorem input stream";
    /**
     * LogD puts this prefix before every debug message.
     */
    private static String TAG = "PREMIUM_ONDEMAND";

    private Map<String, String> params;
    private PremiumPodcastListener premiumListener;
    private PremiumPodcastModel premiumModel;

    public PremiumPodcastPresenter(PremiumPodcastModel premiumModel, PremiumPodcastListener premiumListener) {
        this.premiumListener = premiumListener;
        this.premiumModel = premiumModel;
        this.premiumModel.setListener(this);
    }

    /**
     * Hands the subtitle from params and the rendered layout to the model, which checks whether
     * the text is ellipsized.
     */
    public void checkMoreVisibility(Layout textLayout) {
        premiumModel.checkIsEllipsized(getSubtitle(), textLayout);
    }

    public void destroy() {
        premiumModel.destroy();
    }

    public void fetchHTMLDescription() {
        premiumModel.fetchSubscriptionDescription();
    }

    public void fillText() {
        premiumListener.fillTheTitles(params.get(PREMIUM_TITLE_KEY), getSubtitle());
    }

    @Override
    public void fetchedModel(Model model) {
        LogD("Fetched model");
        if (model instanceof PostsModel) {
            PostsModel postsModel = (PostsModel) model;
            premiumListener.fetchedPremiumPosts(postsModel.getPosts());
        }
    }

    public String getErrorMessage() {
        return premiumModel.getErrorMessage();
    }

    @Override
    public void fetchingFailed() {
        LogD("Failed to fetch model");
        premiumListener.failedToFetchPremiumPosts();
    }

    public String getSkuName() {
        return params.get(PREMIUM_SKU_NAME_KEY);
    }

    public String getSubtitle() {
        return params.get(PREMIUM_DESCRIPTION_KEY);
    }

    public String getToolbarTitle() {
        // The model builds the toolbar title from the SKU name stored in params.
        return premiumModel.getToolbarTitle(getSkuName());
    }

    /**
     * The post is stored in the model before the access check, so it is set whether or not it
     * opens. A post whose show is null or not premium always opens. A premium one opens only when
     * playNow is true and the user is registered. For example, playNow false on a premium show
     * calls userNotSubscribed even for a registered user.
     */
    public void handleItemPressed(boolean playNow, PostModel selectedPost) {
        premiumModel.setPostToOpen(selectedPost);
        boolean isPremiumShow = selectedPost.getShow() != null && selectedPost.getShow().isPremium();
        if ((playNow && premiumModel.isUserRegistered()) || !isPremiumShow) {
            handleSelectedItem(playNow);
            return;
        }
        premiumListener.userNotSubscribed();
    }

    /**
     * Skips the premium check; the model builds the bundle from the list source in params and the
     * playNow flag.
     */
    public void handleSelectedItem(boolean playNow) {
        premiumListener.openSelectedPost(premiumModel.requestPostBundle(params.get(PREMIUM_LIST_SOURCE_KEY), playNow));
    }

    /**
     * The image name comes from params. If the model finds it, the listener receives the model's
     * controller for that name and the passed controller, together with its hierarchy; otherwise
     * failedToLoadImage is called.
     */
    public void loadImage(DraweeController controller) {
        LogD("Try to load Premium Image");
        String imageName = params.get(PREMIUM_IMAGE_KEY);
        if (premiumModel.checkImageExists(imageName)) {
            premiumListener.preparedToLoadImage(premiumModel.getController(imageName, controller),
                    premiumModel.getDraweeHierarchy());
        } else {
            LogD("Premium image not found");
            premiumListener.failedToLoadImage();
        }
    }

    public void onMoreButtonClick(Activity act, String subtitle) {
        premiumModel.prepareFullTextDialog(act, subtitle);
    }

    public void requestPremiumShows() {
        premiumModel.requestPremiumShows(params.get(PREMIUM_LIST_SOURCE_KEY));
    }

    /**
     * An empty map is still stored and only reported through pageNotValid. Later lookups on it
     * then return null.
     */
    public void setParams(Map<String, String> paramsMap) {
        this.params = paramsMap;
        if (paramsMap.size() == 0) {
            LogD("params not found. Page not valid");
            premiumListener.pageNotValid();
        }
    }

    /**
     * In right-to-left locales this passes 5 to gravityChanged and the RTL close icon, otherwise 3
     * and the regular icon. The locale is queried separately for each call.
     */
    public void setUpGravity() {
        premiumListener.gravityChanged(LocaleUtils.getInstance().isRtlLocale() ? 5 : 3);
        premiumListener.onCloseItemSetup(LocaleUtils.getInstance().isRtlLocale() ? R.drawable.ic_action_close_rtl : R.drawable.ic_action_close);
    }

    /**
     * This and the next two overrides relay model callbacks to the view listener unchanged.
     */
    @Override
    public void subscriptionDescriptionFetched(Spanned spannedDescription) {
        premiumListener.htmlDescriptionFetched(spannedDescription);
    }

    @Override
    public void subtitleTextChanged(CharSequence newSubtitle) {
        premiumListener.onSubtitleChanged(newSubtitle);
    }

    @Override
    public void moreClick() {
        premiumListener.moreClick();
    }

    /**
     * Prepends TAG, so a call with "Fetched model" logs "PREMIUM_ONDEMAND: Fetched model".
     */
    public void LogD(String message) {
        Logger.logD(TAG + ": " + message);
    }

    /**
     * The view implements these callbacks. The presenter invokes them both from its own methods
     * and when relaying model events.
     */
    public interface PremiumPodcastListener {
        void failedToFetchPremiumPosts();

        void failedToLoadImage();

        void fetchedPremiumPosts(ArrayList<PostModel> posts);

        void fillTheTitles(String title, String subtitle);

        void gravityChanged(int gravity);

        void htmlDescriptionFetched(Spanned spannedDescription);

        void moreClick();

        void onCloseItemSetup(int res);

        void onSubtitleChanged(CharSequence subtitle);

        void openSelectedPost(Bundle postBundle);

        void pageNotValid();

        void preparedToLoadImage(DraweeController controller, GenericDraweeHierarchy hierarchy);

        void userNotSubscribed();
    }
}
