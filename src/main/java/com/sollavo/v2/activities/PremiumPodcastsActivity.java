/*
 * Shows the premium podcast list for one source, with a header image, title and subtitle, and a
 * bottom sheet that offers a subscription. onCreate only binds views and listeners. Every onStart
 * runs setupViews: it builds or reuses the list adapter, then the premium presenter (fed the
 * intent extras as a string map), then the subscription presenter, which needs the premium
 * presenter's SKU name. Both presenters report back through the listener methods here to fill the
 * texts, image, list and sheet state. An item click is passed to the premium presenter with a
 * subscribed flag taken from the billing check or isSubscriptionValid. onStop destroys the premium
 * presenter and disconnects billing, and the next onStart sets both up again.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.models.mvp.PremiumPodcastModel;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PremiumPodcastsActivity extends TrackableActivity implements GenericListAdapter.GenericListListener,
        PremiumPodcastPresenter.PremiumPodcastListener,
        SubscriptionPresenter.OnSubscriptionEventsListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "PREMIUM_ONDEMAND:";
    /**
     * Set to true by onSubscriptionValid and back to false only in initViews, that is once per
     * onCreate; on item click it is OR'd with the billing check, so either source can unlock a
     * premium post.
     */
    boolean isSubscriptionValid;
    /**
     * Never reset, so the subtitle's "more" check runs on the first layout pass only, even though
     * the global layout listener fires on every pass.
     */
    boolean isSubtitleRecalculated;
    GenericListAdapter premiumListAdapter;
    SimpleDraweeView premiumImage;
    View topImageShadow;
    RecyclerView premiumList;
    TextView premiumTitle, premiumSubtitle;
    TextView subscribeToTitle, subscribeToDescription, subscribeToStationName;
    PremiumPodcastPresenter premiumPresenter;
    SubscriptionPresenter subscriptionPresenter;
    ImageView exitPodcasts;
    ProgressBar premiumLoadingIndicator;
    MaterialButton subscribeButton;
    BottomSheetBehavior bottomSubscription;
    ImageView exitSubscription;
    MaterialButton logInButton;
    SwipeRefreshLayout premiumRefresh;

    /**
     * The premium list of a source (a category, or the show of a premium post): there a premium
     * post opens only through the subscription check (PremiumPodcastPresenter.handleItemPressed).
     */
    public static Intent getPremiumIntent(Context context, String title, String description, String imageUrl,
                                          String source, String skuName) {
        // All five values go in as String extras, which is what convertIntentToMap later keeps
        // when it hands them to the presenter.
        Intent intent = new Intent(context, PremiumPodcastsActivity.class);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, title);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, description);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, imageUrl);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, source);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, skuName);
        return intent;
    }

    /**
     * Copies the extras into a String map, keeping only entries that Bundle.getString returns
     * non-null for, so non-String extras are dropped; with no extras the map is empty.
     */
    private Map<String, String> convertIntentToMap() {
        Map<String, String> params = new HashMap<>();
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                if (value != null) {
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    private void createPremiumListAdapter() {
        // The adapter is made once and kept across onStop/onStart, so setupViews reattaches the
        // same instance each time.
        if (premiumListAdapter == null) {
            Logger.logD(TAG + " Generic List Adapter is null. Create new instance");
            premiumListAdapter = new GenericListAdapter(this, -1, null, PageModel.Type.PODCAST, this);
        }
    }

    private void initViews() {
        Logger.logD(TAG + " Init all views");
        premiumImage = findViewById(R.id.premium_collection_image);
        premiumTitle = findViewById(R.id.premium_collection_title);
        premiumSubtitle = findViewById(R.id.premium_collection_description);
        premiumList = findViewById(R.id.premium_collection_list);
        exitPodcasts = findViewById(R.id.exit_premium_podcasts);
        premiumLoadingIndicator = findViewById(R.id.premiumLoading);
        subscribeToTitle = findViewById(R.id.subscribeToTitle);
        subscribeToDescription = findViewById(R.id.subscriptionDescription);
        subscribeToStationName = findViewById(R.id.subscribeToStationName);
        subscribeButton = findViewById(R.id.subscribeButton);
        logInButton = findViewById(R.id.logInButton);
        exitSubscription = findViewById(R.id.exitSubscription);
        bottomSubscription = BottomSheetBehavior.from(findViewById(R.id.bottomPremiumSubscription));
        topImageShadow = findViewById(R.id.topImageShadow);
        premiumRefresh = findViewById(R.id.premiumCollectionRefresh);
        // Reset here rather than at the field, so a recreated activity starts unsubscribed until
        // the billing callbacks say otherwise.
        isSubscriptionValid = false;
    }

    private void setListeners() {
        exitPodcasts.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        logInButton.setOnClickListener(this);
        exitSubscription.setOnClickListener(this);
        premiumRefresh.setOnRefreshListener(this);
    }

    private void setupCLoseButton() {
        // Picks the dark or light close icon for the subscription sheet from the app's dark-mode
        // preference, not the system theme.
        int closeButtonDrawable = PreferenceSettings.getInstance().isDarkMode() ? R.drawable.ic_dialog_close_dark :
                R.drawable.ic_dialog_close_light;
        exitSubscription.setImageResource(closeButtonDrawable);
    }

    private void setupGlobalLayoutListener() {
        // The subtitle's Layout is only available once the view has been laid out, which is why
        // line measuring waits for a global layout callback.
        premiumSubtitle.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    if (!isSubtitleRecalculated) {
                        Logger.logD(TAG + " Global Layout Listener triggered");
                        premiumPresenter.checkMoreVisibility(premiumSubtitle.getLayout());
                        isSubtitleRecalculated = true;
                    }
                }
        );
    }

    private void setupPremiumPresenter() {
        if (premiumPresenter == null) {
            Logger.logD(TAG + " PremiumPodcast Presenter is null. Create new instance");
            premiumPresenter = new PremiumPodcastPresenter(new PremiumPodcastModel(RegistrationManager.getInstance(this)),
                    this);
        }
        Logger.logD(TAG + " PremiumPodcastPresenter. setup view");
        // setParams must come first because the following calls read the title, image, source and
        // SKU from these params; it runs again on every onStart, so the list is requested again
        // each time the page becomes visible.
        premiumPresenter.setParams(convertIntentToMap());
        premiumPresenter.fillText();
        premiumPresenter.loadImage(premiumImage.getController());
        premiumPresenter.requestPremiumShows();
        premiumPresenter.setUpGravity();
        premiumPresenter.fetchHTMLDescription();
    }

    private void setupProgress() {
        if (PreferenceSettings.getInstance().isDarkMode()) {
            int color = ContextCompat.getColor(this, R.color.gray11);
            premiumLoadingIndicator.getIndeterminateDrawable().setTint(color);
        }
    }

    private void setupSubscriptionPresenter() {
        // Needs premiumPresenter.getSkuName(), so this must run after setupPremiumPresenter; the
        // connect here is paired with tryToDisconnectFromBillingService in onStop.
        if (subscriptionPresenter == null) {
            Logger.logD(TAG + " Subscription Presenter is null. Create new instance");
            SubscriptionModelV2 subscriptionModel = new SubscriptionModelV2(
                    this,
                    RegistrationManager.getInstance(this),
                    premiumPresenter.getSkuName(),
                    SubscriptionModelEvent.SubscriptionType.PREMIUM_PODCAST
            );
            subscriptionPresenter = new SubscriptionPresenter(this, subscriptionModel, this);
        }
        Logger.logD(TAG + " Setup Subscription Presenter");
        subscriptionPresenter.tryToConnectToBillingService(true);
    }

    private void setupViews() {
        createPremiumListAdapter();

        Logger.logD(TAG + " Setup RecyclerView");
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        premiumList.setLayoutManager(mLayoutManager);
        premiumList.setAdapter(premiumListAdapter);


        // Order matters: the subscription presenter takes its SKU from the premium presenter.
        setupPremiumPresenter();
        setupSubscriptionPresenter();

        subscribeToStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
        setToolbarTitle(premiumPresenter.getToolbarTitle());
        subscribeToTitle.setText(LocaleUtils.getInstance().getString(R.string.premium_subscription_title));
        logInButton.setText(LocaleUtils.getInstance().getString(R.string.registration_login));
        subscribeButton.setText(LocaleUtils.getInstance().getString(R.string.subscribe_button_title));
    }

    //region PremiumListener

    @Override
    public void billingServiceCreated(IntentSender intentSender) {
        try {
            // Launches the billing flow with request code 111; the result arrives in
            // onActivityResult and goes to the subscription presenter.
            startIntentSenderForResult(intentSender, 111, new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException ex) {
            Logger.logE(TAG + ":ERROR to startIntentSenderForResult()", ex);
        }
    }

    @Override
    public void failedToFetchPremiumPosts() {
        // Hides the spinner and shows the presenter's error text in place of the list.
        premiumLoadingIndicator.setVisibility(View.GONE);
        showErrorMessage(premiumPresenter.getErrorMessage());
    }

    @Override
    public void fetchedPremiumPosts(ArrayList<PostModel> posts) {
        // The adapter gets a shallow copy of the list, so later changes to the presenter's list
        // object don't reach it; the end of a load also stops the pull-to-refresh spinner.
        premiumListAdapter.setItems((ArrayList<Model>) posts.clone());
        premiumLoadingIndicator.setVisibility(View.GONE);
        premiumRefresh.setRefreshing(false);
    }

    @Override
    public void fillTheTitles(String title, String subtitle) {
        premiumTitle.setText(title);
        premiumSubtitle.setText(subtitle);
    }

    @Override
    public void gravityChanged(int gravity) {
        // Title and subtitle always share the same gravity chosen by the presenter.
        premiumTitle.setGravity(gravity);
        premiumSubtitle.setGravity(gravity);
    }

    @Override
    public void htmlDescriptionFetched(Spanned spanText) {
        subscribeToDescription.setText(spanText);
        // LinkMovementMethod makes links in the HTML description clickable.
        subscribeToDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void openSelectedPost(Bundle args) {
        Intent expandedPlayer = new Intent(this, ExpandedPlayerActivity.class);
        expandedPlayer.putExtras(args);
        this.startActivity(expandedPlayer);
        overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void preparedToLoadImage(DraweeController imageController, GenericDraweeHierarchy hierarchy) {
        premiumPresenter.LogD("Image is not empty. Try to load Image");
        // When a header image loads it takes the toolbar's place, so the toolbar is hidden;
        // failedToLoadImage reverses all three visibility changes.
        premiumImage.setVisibility(View.VISIBLE);
        topImageShadow.setVisibility(View.VISIBLE);
        premiumImage.setHierarchy(hierarchy);
        premiumImage.setController(imageController);
        getToolbar().setVisibility(View.GONE);
    }

    @Override
    public void failedToLoadImage() {
        premiumPresenter.LogD("Image is empty. Hide it");
        premiumImage.setVisibility(View.GONE);
        topImageShadow.setVisibility(View.GONE);
        getToolbar().setVisibility(View.VISIBLE);
    }

    @Override
    public void onSubtitleChanged(CharSequence subtitle) {
        premiumSubtitle.setText(subtitle);
        premiumSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //endregion

    //region SubscriptionListener

    @Override
    public void onSubscriptionFound(String skuDetails) {
        Logger.logD(TAG + " Subscription found. No need to open subscription bottom sheet");
        // With an existing subscription the sheet is kept collapsed.
        bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onSubscriptionNotFound() {
        // No purchasable subscription: the description is replaced and the subscribe button is
        // disabled, while login stays usable.
        subscribeToDescription.setText(LocaleUtils.getInstance().getString(R.string.subscription_not_available));
        subscribeButton.setEnabled(false);
    }

    @Override
    public void onSubscribePressed() {

    }

    @Override
    public void onSubscriptionValid() {
        isSubscriptionValid = true;
    }

    @Override
    public void onSubscriptionNotExists() {

    }

    @Override
    public void onSubscriptionProblem() {
        subscriptionPresenter.createErrorDialog();
    }

    @Override
    public void subscribeLoginCompleted() {
        // After the token reaches the server the sheet closes and the presenter reopens the item
        // that triggered the sheet, now as subscribed.
        Logger.logD(TAG + " subscription token sent to server");
        bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
        premiumPresenter.handleSelectedItem(true);
    }

    @Override
    public void unbindBillingService(ServiceConnection serviceConnection) {
        unbindService(serviceConnection);
    }

    @Override
    public void userNotSubscribed() {
        // Opening a premium item without a subscription shows the sheet expanded.
        bottomSubscription.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    //endregion

    //region LifeCycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only view binding happens here; presenter setup is deferred to onStart because onStop
        // tears the presenters down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_podcasts);
        initViews();
        setupProgress();
        setupCLoseButton();
        setListeners();
        setupGlobalLayoutListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including codes 111 (billing) and 152 (registration), is handed to the
        // subscription presenter before the base class sees it.
        subscriptionPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null checks cover a stop before any onStart has created the presenters.
        if (premiumPresenter != null) {
            premiumPresenter.destroy();
        }

        if (subscriptionPresenter != null) {
            subscriptionPresenter.tryToDisconnectFromBillingService(true);
        }
    }

    //endregion

    //region ClickListener

    @Override
    public void onClick(View view) {
        // Dispatches the shared click listener set in setListeners by view id.
        switch (view.getId()) {
            case R.id.exit_premium_podcasts:
                finish();
                break;
            case R.id.subscribeButton:
                Logger.logD(TAG + "Premium podcasts. Subscribe Button Pressed");
                subscriptionPresenter.handleSubscriptionPressed(getPackageName());
                break;
            case R.id.exitSubscription:
                bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.logInButton:
                subscriptionPresenter.handleLogInPressed();
                break;
        }
    }

    @Override
    public void onItemClick(Model model, View v, int position) {
        Logger.logD(TAG + "Premium Item Clicked: (model, view, position)");
        // A post opens as subscribed if either the billing check or the onSubscriptionValid
        // callback says so; otherwise the presenter decides, e.g. by showing the sheet.
        premiumPresenter.handleItemPressed(subscriptionPresenter.isUserSubscribed() || isSubscriptionValid, (PostModel) model);
    }

    @Override
    public void onItemClick(Model model, int position) {
        Logger.logD(TAG + "Premium Item Clicked: (model, position)");
    }

    //endregion

    @Override
    protected boolean isFloatingPage() {
        // True only when client features exist, include a PODCAST_PREMIUM page model, and that
        // page has its floating ad enabled; each call re-reads the data store.
        return (SollavoDataStore.getInstance().getClientFeatures() != null) &&
                (SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.PODCAST_PREMIUM) != null) &&
                (SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.PODCAST_PREMIUM).isFloatingAd());
    }

    @Override
    public void moreClick() {
        // The full subtitle text goes to the presenter to show the expanded description.
        premiumPresenter.onMoreButtonClick(this, premiumPresenter.getSubtitle());
    }

    @Override
    public void onCloseItemSetup(int res) {
        exitPodcasts.setImageResource(res);
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        // Request code 152; the result is passed on to the subscription presenter through
        // onActivityResult.
        startActivityForResult(intent, 152);
    }

    @Override
    public void onServiceDied() {

    }

    @Override
    public void onServiceNotFound() {
        showToast("Your Device Doesn't Support In-App billing");
    }

    @Override
    public void onToastShow(String text) {
        // Presenter messages are shown as short toasts.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void pageNotValid() {
        // The presenter found the page data unusable, so the activity closes.
        finish();
    }

    @Override
    public void setPodcastsResult(String response) {

    }

    @Override
    public void onTokenIsNotValid() {
        // Posted to the UI thread so the view changes happen there whatever thread reports the
        // invalid token; the subscribe button is swapped for login and the description is fetched
        // again.
        runOnUiThread(() -> {
            premiumPresenter.fetchHTMLDescription();
            subscribeButton.setVisibility(View.GONE);
            logInButton.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void showToast(String text) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void bindBillingService(Intent intent, ServiceConnection serviceConnection, int flags) {
        bindService(intent, serviceConnection, flags);
    }

    @Override
    public void checkSubscription() {

    }

    @Override
    protected RecyclerView getScrollView() {
        // The list is the scrolling view the base activity works with.
        return premiumList;
    }

    @Override
    protected void retryMainModelRequest() {
        if (premiumPresenter != null) {
            // Retry and pull-to-refresh both re-request the list; the refresh spinner stops in
            // fetchedPremiumPosts.
            premiumPresenter.requestPremiumShows();
        }
    }

    @Override
    public void onRefresh() {
        if (premiumPresenter != null) {
            premiumPresenter.requestPremiumShows();
        }
    }
}
