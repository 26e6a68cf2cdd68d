/*
 * Subscription purchase and restore screen that drives a SubscriptionPresenter and reacts to its
 * callbacks. onCreate takes the product id from the intent, falling back to "sub1", builds the
 * presenter around a SubscriptionModelV2 and asks it to connect to billing before the labels are
 * translated. The presenter reports back through the OnSubscriptionEventsListener methods: a found
 * product shows its text and enables subscribing, a missing one disables the button, an invalid
 * token shows the already-subscribed block, and a completed restore returns RESULT_OK and
 * finishes. The activity also lends its Context for binding the billing service and launching
 * intent senders, and forwards activity results to the presenter.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.bralevio.v2.rc.R;

public class SubscriptionActivity
		extends TrackableActivity
		implements View.OnClickListener, SubscriptionPresenter.OnSubscriptionEventsListener {

	private static final String TAG = "SubscriptionActivity";
	
	public static final String SUBSCRIBE_PRODUCT_ID = "subscribe_product_id";

	@Override
	protected RecyclerView getScrollView() {
		return null;
	}

	public static final String SUBSCRIPTION_DEFAULT = "sub1";

	SubscriptionPresenter subscriptionPresenter;
	ImageView alreadySubscribed;
	Button subscribeButton, restoreSubscription;
	ProgressBar priceProgress;
	Bundle querySkus;
	/**
	 * Null until onCreate sets it from the intent extra or from SUBSCRIPTION_DEFAULT.
	 */
	String subscriptionId = null;
	String foundSubscription = null;
	/**
	 * Only permission results with this request code start the billing request.
	 */
	static final int PERMISSION_REQUEST_CODE = 100500;
	RegistrationManager manager;
	private static final String PRODUCT_ID = "porductID";
	LinearLayout restoreContainer;
	TextView subscribed;
	TextView subscriptionTitle, subscriptionDesc;
	NestedScrollView termsHolder;
	TextView termsAndPolicy;
	/**
	 * subscribeLoginCompleted sends SUBSCRIPTION_SUCCESS under the "subscription_key" extra.
	 */
	public static final int SUBSCRIPTION_FAILED = 100000;
	public static final int SUBSCRIPTION_SUCCESS = 100001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscription_activity_layout);
		// Views are bound first because setLocalization and the presenter callbacks write to them.
		initViews();
		manager = RegistrationManager.getInstance(this);
		subscriptionId = getIntent().getStringExtra(SUBSCRIBE_PRODUCT_ID);
		// A missing or empty extra falls back to "sub1".
		if (TextUtils.isEmpty(subscriptionId)) {
			subscriptionId = SUBSCRIPTION_DEFAULT;
		}
		subscriptionPresenter =
				new SubscriptionPresenter(this,
						new SubscriptionModelV2(this, RegistrationManager.getInstance(this), subscriptionId), this);
		subscriptionPresenter.tryToConnectToBillingService(true);
		// Needs the presenter, so it must follow its creation.
		setLocalization();
		setupProgressColor();
	}


	@Override
	protected void onContentViewSet() {
		super.onContentViewSet();
		setToolbarTitle(LocaleUtils.getInstance().getString(this, R.string.subscription_page_title));
	}

	@Override
	protected boolean isFloatingPage() {
		ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
		boolean isFloating = false;
		if (clientFeaturesModel != null) {
			PageModel pageModel = SollavoDataStore.getInstance()
					.getClientFeatures().getPageModel(PageModel.Type.SUBSCRIPTION);
			if (pageModel != null && pageModel.isFloatingAd()) {
				isFloating = true;
			}
		}
		return isFloating;
	}

	private void initViews() {
		subscribeButton = (Button) findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(this);

		restoreSubscription = (Button) findViewById(R.id.restore_subscription);
		restoreSubscription.setOnClickListener(this);

		restoreContainer = (LinearLayout) findViewById(R.id.already_subscribed_container);
		priceProgress = (ProgressBar) findViewById(R.id.price_progress);

		subscriptionTitle = (TextView) findViewById(R.id.subscription_title);
		subscriptionDesc = (TextView) findViewById(R.id.subscription_subtitle);
		subscribed = (TextView) findViewById(R.id.already_subscribed);

		termsHolder = (NestedScrollView) findViewById(R.id.termsHolder);
		termsAndPolicy = (TextView) findViewById(R.id.termsAndPolicy);
		alreadySubscribed = (ImageView) findViewById(R.id.already_subscribed_image);
	}

	private void setLocalization() {
		subscriptionPresenter.getTranslation(subscribeButton, false);
		subscriptionPresenter.getTranslation(subscriptionTitle, false);
		subscriptionPresenter.getTranslation(subscriptionDesc, true);
		subscriptionPresenter.getTranslation(restoreSubscription, false);
		subscriptionPresenter.getTranslation(subscribed, false);
		// The terms text comes from the presenter, and LinkMovementMethod makes the links inside
		// it clickable.
		termsAndPolicy.setText(subscriptionPresenter.fetchSubscriptionDescription());
		termsAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());
	}


	private void setupProgressColor() {
		PreferenceSettings preferenceSettings = PreferenceSettings.getInstance();
		// The progress spinner is tinted only in dark mode and keeps its default colour otherwise.
		if (preferenceSettings.isDarkMode()) {
			int color = ContextCompat.getColor(this, R.color.gray11);
			priceProgress.getIndeterminateDrawable().setTint(color);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.subscribe_button) {
			subscriptionPresenter.handleSubscriptionPressed(getPackageName());
		} else if (v.getId() == R.id.restore_subscription) {
			AnalyticsHelper.restoreSubscriptionButtonClick();
			// Any exception from restoring is caught and printed, so the click cannot crash the
			// screen.
			try {
				Logger.logD("SubscriptionActivityRESTORE subscription pressed");
				subscriptionPresenter.restoreSubscription();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the connect call in onCreate.
		subscriptionPresenter.tryToDisconnectFromBillingService(true);
	}

	@Override
	protected void onStop() {
		// The null check covers a stop that happens before onCreate assigned the presenter.
		SubscriptionPresenter subscriptionPresenter = this.subscriptionPresenter;
		if (subscriptionPresenter != null) {
			subscriptionPresenter.onActivityStopped();
		}
		super.onStop();
	}

	@Override
	public void onRegistrationActivityCall(Intent intent) {
		// The presenter's intent is started with request code 152, and its result returns through
		// onActivityResult to the presenter.
		startActivityForResult(intent, 152);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, including codes 111 and 152 started here, reaches the presenter before the
		// base class.
		subscriptionPresenter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onServiceDisconnected() {
	}


	@Override
	public void onSubscriptionFound(final String subscriptionLocalized) {
		// Posted to the UI thread, so the presenter may call this off the main thread.
		// onSubscriptionNotFound and onTokenIsNotValid touch views directly, so they need
		// main-thread calls.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.logD("SubscriptionActivity: Subscription Found");
				subscriptionDesc.setText(subscriptionLocalized);
				priceProgress.setVisibility(View.GONE);
				subscriptionDesc.setVisibility(View.VISIBLE);
				alreadySubscribed.setVisibility(View.GONE);
				subscribeButton.setVisibility(View.VISIBLE);
				termsHolder.setVisibility(View.VISIBLE);
				subscribeButton.setEnabled(true);
			}
		});
	}


	@Override
	public void onSubscriptionProblem() {
	}

	@Override
	public void onSubscriptionNotFound() {
		// The button stays visible but disabled, and the terms are hidden, since there is nothing
		// to buy.
		subscriptionDesc.setText(LocaleUtils.getInstance().getString(R.string.subscription_not_available));
		subscriptionDesc.setVisibility(View.VISIBLE);
		priceProgress.setVisibility(View.GONE);
		alreadySubscribed.setVisibility(View.GONE);
		termsHolder.setVisibility(View.GONE);
		subscribeButton.setVisibility(View.VISIBLE);
		subscribeButton.setEnabled(false);
	}

	@Override
	public void onSubscriptionNotExists() {

	}


	@Override
	public void onServiceNotFound() {
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Billing starts only when the first permission is granted. A denial or an empty
			// result, as on a cancelled request, does nothing.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				subscriptionPresenter.startBuillingRequest(getPackageName());
			}
		}
	}

	@Override
	public void onSubscribePressed() {
	}

	@Override
	public void billingServiceCreated(IntentSender intentSender) {
		try {
			// Launches the billing sender with request code 111 and zero flags. A send failure is
			// only logged, so the user sees no error.
			startIntentSenderForResult(intentSender, 111, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));

		} catch (IntentSender.SendIntentException e) {
			Logger.logE("SubscriptionActivity:ERROR to startIntentSenderForResult()", e);
		}
	}

	@Override
	public void bindBillingService(Intent intent, ServiceConnection mServiceConn, int flag) {
		bindService(intent, mServiceConn, flag);
	}

	@Override
	public void unbindBillingService(ServiceConnection mServiceConn) {
		// A null connection is skipped rather than passed to unbindService.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	public void onSubscriptionValid() {
	}


	@Override
	public void onTokenIsNotValid() {
		// The height is reset to WRAP_CONTENT before the container is shown, so it sizes to its
		// content.
		restoreContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		restoreContainer.setVisibility(View.VISIBLE);
		alreadySubscribed.setVisibility(View.VISIBLE);
		subscriptionDesc.setVisibility(View.VISIBLE);
		priceProgress.setVisibility(View.GONE);
		subscribeButton.setVisibility(View.GONE);
		// Text is set from resources first, then handed to the presenter for translation.
		subscriptionDesc.setText(getResources().getString(R.string.subscription_subscribed));
		termsHolder.setVisibility(View.GONE);
		subscriptionPresenter.getTranslation(subscriptionDesc, true);
	}


	@Override
	public void onToastShow(String toastMessage) {
		Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void subscribeLoginCompleted() {
		Intent intent = new Intent();
		// The caller reads this extra after finish returns RESULT_OK.
		intent.putExtra("subscription_key", SUBSCRIPTION_SUCCESS);
		setResult(Activity.RESULT_OK, intent);
		String successMessage = LocaleUtils.getInstance().getString(R.string.successfully_restored);
		// Uses the application context, so the toast stays valid after finish destroys the
		// activity.
		Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onServiceDied() {
	}

	@Override
	public void checkSubscription() {
	}
}
