/*
 * Wraps the Play Billing client so a screen can find, buy, restore and report one subscription
 * product, and decides when a subscription dialog may appear. The constructor picks the product id
 * and, if it is non-empty, opens a billing connection. A successful setup runs checkSubscription,
 * which queries owned purchases, may pass once through purchase history and re-query, and when
 * nothing is owned queries product details so the listener gets onSubscriptionFound with the price
 * or onSubscriptionNotFound. Purchase tokens are stored in PreferenceSettings and sent to the
 * server with SubscribeTokenRequest. The asynchronous callbacks share the flags checkInProgress,
 * requestHistory and boughtSubsFound, and most of them call the listener without a null check, so
 * setListener must run before the connection completes.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SubscriptionModelV2 implements SubscriptionModelEvent, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchaseHistoryResponseListener, PurchasesResponseListener {
  private static final String TAG = "Subscription";

  private Activity activity;
  private RegistrationManager regManager;
  private SubscriptionModelListener listener;

  /**
   * Set when a purchases query starts and cleared in setUserSubscribed, onSkuDetailsResponse and
   * onPurchaseHistoryResponse; while it is set, checkForBoughtSubscription ignores new requests,
   * so overlapping checks are dropped rather than queued.
   */
  private boolean checkInProgress;
  /**
   * Read in onQueryPurchasesResponse: true sends an empty result on to a purchase-history query,
   * false sends it straight to the product-details query.
   */
  private boolean requestHistory;
  /**
   * Counts connection attempts. The first start makes it 1, and each disconnect while it is at
   * most 3 adds one and reconnects, so 1, 2 and 3 become 2, 3 and 4; the disconnect at 4 gives up,
   * which allows the first attempt plus three retries.
   */
  private byte serviceConnectionsCount;
  private boolean alreadyAskedSubs;
  /**
   * Holds the owned Purchase found by onQueryPurchasesResponse; sendTokenRequest accepts either a
   * Purchase or a PurchaseHistoryRecord through this Object.
   */
  private Object foundSubscription = null;
  private final Purchase.PurchasesResult purchasesResult = null;

  /**
   * Single-element list rebuilt by setSKU and used as the product list of the details query.
   */
  private ArrayList<String> querySkus;
  /**
   * Boxed, but setSKU always assigns it before the constructor reads it, so the unboxing in the
   * constructor never meets null.
   */
  private Boolean skuValid;
  private String subscriptionId;
  private BillingClient billingClient;
  /**
   * Details returned for the product id; makeBillingRequest can launch the purchase flow only
   * after this is set.
   */
  private SkuDetails originalSkuDetails;
  /**
   * Reset on every owned-purchases response and set only when a PURCHASED purchase for the product
   * id is present.
   */
  private boolean boughtSubsFound;
  /**
   * Only the SUBSCRIPTION type makes a missing subscription page block the id fallback and the
   * purchase check.
   */
  private final SubscriptionType type;

  public SubscriptionModelV2(Activity activity, RegistrationManager registerModel, String subscriptionId) {
    this(activity, registerModel, subscriptionId, SubscriptionType.SUBSCRIPTION);
  }

  /**
   * For a null or empty id and the SUBSCRIPTION type, the id falls back to the source of the
   * subscription page in client features. If no id results, skuValid is false, no billing client
   * is built, and later checks report onServiceDisconnected because billingClient stays null.
   */
  public SubscriptionModelV2(Activity activity, RegistrationManager rm, String subscriptionId, SubscriptionType subscriptionType) {
    regManager = rm;
    this.activity = activity;
    alreadyAskedSubs = false;
    serviceConnectionsCount = 0;
    type = subscriptionType;

    if (subscriptionId == null || subscriptionId.isEmpty()) {
      Logger.logD("Try to get sku from Subscription page");
      if (isSubscriptionAvailable() && type == SubscriptionType.SUBSCRIPTION) {
        PageModel subscriptionPage = getSubscriptionPage();
        if (subscriptionPage != null) {
          subscriptionId = subscriptionPage.getSource();
        }
      }
    }

    setSKU(subscriptionId);

    if (skuValid)
      initBillingBuilder(activity);
  }

  @Override
  public String translateString(String key) {
    return LocaleUtils.getInstance().getString(key);
  }

  @Override
  public void setListener(SubscriptionModelListener eventListener) {
    listener = eventListener;
  }

  @Override
  public void reScheduleDialog() {
    reScheduleDialog(3);
  }

  /**
   * Stores now plus the given days as the next allowed dialog time; the no-argument form uses 3,
   * so a call made now keeps isItEarlyToShow true for three days.
   */
  @Override
  public void reScheduleDialog(int days) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, days);
    long timeMS = calendar.getTimeInMillis();
    PreferenceSettings.getInstance().setDialogFiringTime(timeMS);
  }

  /**
   * True when the stored token is non-empty and is not the "not subscribed" text written by
   * onQueryPurchasesResponse, or when the server's client features report a subscription.
   */
  @Override
  public boolean isSubscribed() {
    String purchaseToken = PreferenceSettings.getInstance().getSubsToken();
    ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
    boolean subscribed = featuresModel != null && featuresModel.isSubscribed();

    return (!TextUtils.isEmpty(purchaseToken) && !purchaseToken.startsWith("You are not subscribed yet")) || subscribed;
  }

  /**
   * Returns the first page of type SUBSCRIPTION, or null when client features, their pages model
   * or such a page are absent.
   */
  private PageModel getSubscriptionPage() {
    PageModel pageModel;

    ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
    if (featuresModel != null && featuresModel.getPagesModel() != null) {
      for (PageModel page : featuresModel.getPagesModel().getPages()) {
        if (page.getType() == PageModel.Type.SUBSCRIPTION) {
          pageModel = page;
          return pageModel;
        }
      }
    }

    return null;
  }

  @Override
  public boolean isSubscriptionAvailable() {
    return getSubscriptionPage() != null;
  }

  /**
   * With no stored time, the first call schedules the dialog three days ahead and returns true, so
   * the dialog is never allowed on the very first check.
   */
  @Override
  public boolean isItEarlyToShow() {
    long fireTimeMS = PreferenceSettings.getInstance().getDialogFiringTime();
    if (fireTimeMS == 0L) {
      reScheduleDialog();
      return true;
    }
    Calendar now = Calendar.getInstance();
    Calendar firingMoment = Calendar.getInstance();
    firingMoment.setTimeInMillis(PreferenceSettings.getInstance().getDialogFiringTime());

    return now.compareTo(firingMoment) < 0;
  }

  @Override
  public boolean isSubscriptionExists() {
    return originalSkuDetails != null || foundSubscription != null;
  }

  /**
   * All four conditions must hold: a subscription page exists, no token or server flag shows a
   * subscription, no owned purchase was found, and the scheduled time has passed.
   */
  @Override
  public boolean canShowSubscriptionDialog() {
    return  isSubscriptionAvailable() &&
            !isSubscribed() &&
            !boughtSubsFound &&
            !isItEarlyToShow();
  }

  private void consumePurchase() {
    if (boughtSubsFound) {
      Purchase purchase = (Purchase) foundSubscription;
      ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();

      ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
          Logger.logD("SubscriptionOn purchase consumed");
        }
      };

      billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }
  }

  @Override
  public void logInPressed() {
    listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
  }

  /**
   * In personalized mode an unregistered user is first sent to registration; onActivityResult then
   * resumes the purchase or restore once login succeeds.
   */
  @Override
  public void subscribePressed(String event) {
    PageFeatureModel page = SollavoDataStore.getInstance().getClientFeatures();
    if (page != null && page.isPersonalizedMode() && !regManager.isRegistered()) {
      alreadyAskedSubs = true;
      listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
    } else {
      makeBillingRequest(event);
      Logger.logD("User registered. subscription can be lost");
    }
  }

  /**
   * Stricter than isSubscribed: it also needs an owned purchase found by this instance's latest
   * purchases query.
   */
  public boolean isUserSubscribed() {
    return isSubscribed() && boughtSubsFound;
  }

  @Override
  public void restoreSubscription() {
    PageFeatureModel page = SollavoDataStore.getInstance().getClientFeatures();
    if (page != null && page.isPersonalizedMode() && !regManager.isRegistered()) {
      Logger.logD("SubscriptionPersonalized mode and user not registered. Ask for login page");
      alreadyAskedSubs = true;
      listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
    } else {
      restoreSubscriptionData();
      Logger.logD("Subscription Subscription restored");
    }
  }

  @Override
  public void restoreSubscriptionData() {
    // A purchase found by the last owned-purchases query is restored by sending its token again.
    if (foundSubscription != null) {
      Logger.logD("SubscriptionSubscription found. Make restoring.");
      sendTokenRequest(foundSubscription);
    } else {
      Logger.logD("SubscriptionSubscription NOT found. Try to get Subscription");

      if (purchasesResult == null || purchasesResult.getPurchasesList() == null) {
        Logger.logD("SubscriptionPurchaseResult is empty :(");
      } else {
        try {
          Logger.logD("SubscriptionList of all available purchases found. List each");
          for (Purchase purchase : purchasesResult.getPurchasesList()) {
            Logger.logD("SubscriptionPURCHASE: " + purchase.toString());
            for (String sku : purchase.getSkus()) {
              if (sku.equals(getProductId())) {
                Logger.logD("SubscriptionNeeded purchase found/ Send token to server");
                sendTokenRequest(purchase);
                break;
              }
            }
          }
        } catch (Exception e) {
          Logger.logD("SubscriptionSomething wrong during getting purchases", e);
        }
      }
    }
  }

  /**
   * Takes the SKUs and token from either purchase type; any other object leaves the SKU list
   * empty, so nothing is stored or sent. The listener's subscribeLoginCompleted is called in every
   * case, even when nothing was sent.
   */
  @Override
  public void sendTokenRequest(Object purchase) {
    String purchaseToken = null;
    ArrayList<String> sku = new ArrayList<>();
    if (purchase instanceof Purchase) {
      sku = ((Purchase) purchase).getSkus();
      purchaseToken = ((Purchase) purchase).getPurchaseToken();
      Logger.logD("SubscriptionCurrent purchase is Purchase. sku is " + sku);
    } else if (purchase instanceof PurchaseHistoryRecord) {
      sku = ((PurchaseHistoryRecord) purchase).getSkus();
      purchaseToken = ((PurchaseHistoryRecord) purchase).getPurchaseToken();
      Logger.logD("SubscriptionCurrent purchase is PurchaseHistoryRecord. sku is " + sku);
    }

    // The token is stored locally before the server request goes out, so isSubscribed reports true
    // from here on whatever the server answers.
    if (!sku.isEmpty() && !TextUtils.isEmpty(purchaseToken)) {
      ModelRequest subscribeTokenRequest = new SubscribeTokenRequest(purchaseToken, regManager.getUserEmail());
      SollavoDataStore.getInstance().getClientFeatures(true);
      PreferenceSettings.getInstance().setSubsToken(purchaseToken);
      Log.d(TAG,"Success got result for " + sku + " product id. Token stored successfully");
      subscribeTokenRequest.send();
    }
    listener.subscribeLoginCompleted();
  }

  private String getProductId() {
    return subscriptionId;
  }

  private String getSkuType() {
    return BillingClient.SkuType.SUBS;
  }

  @Override
  public String getBillingPackage() {
    return "com.android.vending";
  }

  @Override
  public String getBillingAction() {
    return "com.android.vending.billing.InAppBillingService.BIND";
  }

  @Override
  public ServiceConnection getConnectionService() {
    return null;
  }

  /**
   * A null or empty id still becomes the single query entry but makes skuValid false.
   */
  @Override
  public void setSKU(String sku) {
    this.subscriptionId = sku;
    querySkus = new ArrayList<>();
    querySkus.add(sku);
    skuValid = !TextUtils.isEmpty(this.subscriptionId);
  }

  /**
   * Ends the running check and reports the found state together with the current isSubscribed
   * value.
   */
  @Override
  public void setUserSubscribed(boolean state) {
    checkInProgress = false;
    listener.subscriptionStateChanged(state, isSubscribed());
  }

  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent data) {
    // Only results for request code 152 are handled. On success the product id comes from the
    // intent's package, or from the extra when that is empty; a user with no subscription and no
    // found purchase goes on to the billing flow, otherwise the stored purchase is restored.
    if (requestCode == 152) {
      if (responseCode == Activity.RESULT_OK) {
        if (data != null) {
          String productId = data.getPackage();
          if (TextUtils.isEmpty(productId))
            productId = data.getStringExtra("appPaCkaGe");

          if (!isSubscribed() && foundSubscription == null) {
            Logger.logD("SubscriptionUser logged in, but not subscribed. Call billing request");
            makeBillingRequest(productId);
          } else {
            restoreSubscriptionData();
            Logger.logD("SubscriptionUser subscribed and logged in");
          }
        }
      } else if (responseCode == Activity.RESULT_CANCELED) {
        listener.onToastShow("Authorization is required to not loose your subscription");
      }
    }
  }

  /**
   * Only a successful setup starts the check; any other setup result leaves the model idle without
   * notifying the listener.
   */
  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      checkSubscription();
    }
  }

  /**
   * After the retry limit the listener is told and billingClient is cleared, so later checks
   * report onServiceDisconnected at once.
   */
  @Override
  public void onBillingServiceDisconnected() {
    if (serviceConnectionsCount > 3) {
      listener.onServiceDisconnected();
      billingClient = null;
    } else {
      serviceConnectionsCount++;
      billingClient.startConnection(this);

    }
  }

  private void initBillingBuilder(Context context) {
    billingClient =
            BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();

    serviceConnectionsCount++;
    billingClient.startConnection(this);
  }
  /**
   * On success, each returned purchase that includes the product id has its token sent and is
   * acknowledged; the break leaves only the SKU loop, so later purchases are still examined. A
   * user cancel only logs; every other code shows a toast and reports onSubscriptionNotFound.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
      Logger.logD(TAG + ": onPurchasesUpdated(). Purchase competed.");

      for (Purchase purchase : purchaseList) {
        for (String sku : purchase.getSkus())
          if (TextUtils.equals(sku, subscriptionId)) {
            sendTokenRequest(purchase);
            acknowledgePurchase(purchase);
            break;
          }
      }
    }
    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      Logger.logD(TAG + ": onPurchasesUpdated(). Purchase canceled by user.");

    }
    else {
      listener.onToastShow("Subscription not available for this product");
      Logger.logD(TAG + ": onPurchasesUpdated(). Unknown response code.");
      listener.onSubscriptionNotFound();
    }
  }

  /**
   * Only purchases in the PURCHASED state count, so a pending purchase for the product is treated
   * as not owned.
   */
  @Override
  public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
    boughtSubsFound = false;
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      for (Purchase p : purchases) {
        for (String s : p.getSkus()) {
          if (TextUtils.equals(s, getProductId())) {

            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
              foundSubscription = p;
              String purchaseToken = p.getPurchaseToken();
              PreferenceSettings.getInstance().setSubsToken(purchaseToken);
              boughtSubsFound = true;
              break;
            }
          }
        }
      }
    }

    if (boughtSubsFound) {
      setUserSubscribed(true);
    } else if (requestHistory) {
      // onPurchaseHistoryResponse ignores the records and re-runs the owned query with
      // requestHistory false, so this branch runs at most once per check. With nothing owned, the
      // chain is: owned query, history, owned query again, then the else branch below.
      billingClient.queryPurchaseHistoryAsync(getSkuType(), this);
    } else {
      // Writing this text makes isSubscribed false through the token test unless the server flag
      // says otherwise; the details query then decides between found and not found.
      PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
      setUserSubscribed(false);
      checkForSubscription();
    }
  }

  /**
   * Returns the enabled flag of the billing store package; any exception, such as the package not
   * being installed, yields false.
   */
  @Override
  public boolean isVendingAppInstalled() {
    try {
      PackageManager packageManager = SollavoApplication.getAppContext()
            .getPackageManager();
      ApplicationInfo appInfo = packageManager.getApplicationInfo(
            getBillingPackage(), 0);

      return appInfo.enabled;
    } catch (Exception e) {
      Logger.logE("Subscription: failed to get app info", e);
      return false;
    }
  }

  /**
   * The guards run in order: a missing subscription page (SUBSCRIPTION type only) reports not
   * found, a missing client reports disconnection, and a check already running makes the call a
   * no-op.
   */
  @Override
  public void checkForBoughtSubscription(boolean requestHistory) {
    if (!isSubscriptionAvailable() && type == SubscriptionType.SUBSCRIPTION) {
      if (listener != null) {
        listener.onSubscriptionNotFound();
      }
      return;
    }

    if (billingClient == null) {
      listener.onServiceDisconnected();
      return;
    }

    if (!checkInProgress) {
      checkInProgress = true;
      this.requestHistory = requestHistory;
      billingClient.queryPurchasesAsync(getSkuType(), this);
    }
  }

  /**
   * Needs a built billingClient; the result arrives in onSkuDetailsResponse.
   */
  @Override
  public void checkForSubscription() {
    SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(querySkus).setType(getSkuType()).build();
    billingClient.querySkuDetailsAsync(skuDetailsParams, this);
  }

  /**
   * The matching product's localized price is put into the description with String.format. The
   * listener hears onSubscriptionFound only when the product is available and not owned, and
   * onSubscriptionNotFound only when it is unavailable, not subscribed and not owned; any other
   * combination sends no event.
   */
  @Override
  public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
    String price = "";
    String subscriptionDescription = LocaleUtils.getInstance().getString(R.string.subscription_description_new);
    boolean subscriptionAvailable = false;
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
      for (SkuDetails skuDetails : skuDetailsList) {
        if (skuDetails.getSku().equals(getProductId())) {
          subscriptionAvailable = true;
          price = skuDetails.getPrice();
          originalSkuDetails = skuDetails;
          Logger.logD(TAG + ": onSkuDetailsResponse() Subscription available");
          break;
        }
      }
    }

    checkInProgress = false;
    if (subscriptionAvailable && !boughtSubsFound) {
      listener.onSubscriptionFound(String.format(subscriptionDescription, price));
    } else if (!subscriptionAvailable && !isSubscribed() && !boughtSubsFound) {
      listener.onSubscriptionNotFound();
    }
  }

  /**
   * Exceptions from the check, for example a null listener when the client is missing, are caught
   * and printed rather than rethrown.
   */
  @Override
  public void checkSubscription() {
    try {
      checkForBoughtSubscription(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @NonNull
  @Override
  public Spanned fetchSubscriptionDescription() {
    if (Build.VERSION.SDK_INT >= 24) {
      return Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING);
    } else {
      return Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms());
    }
  }

  /**
   * The analytics click is always recorded, but the flow launches only once product details are
   * loaded; otherwise the call does nothing. Purchase results come back through
   * onPurchasesUpdated.
   */
  @Override
  public void makeBillingRequest(String event) {
    AnalyticsHelper.subscribeButtonClick();
    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

    if (originalSkuDetails != null) {
      builder.setSkuDetails(originalSkuDetails);
      BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
      int responseCode = result.getResponseCode();
    }
  }

  /**
   * Only purchased, not-yet-acknowledged purchases are acknowledged; Play Billing refunds
   * subscription purchases that stay unacknowledged. The callback ignores the result.
   */
  void acknowledgePurchase(Purchase purchase) {
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
              AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
        });
      }
    }
  }

  /**
   * checkInProgress is cleared first so the in-progress guard does not drop the follow-up
   * owned-purchases query.
   */
  @Override
  public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
    checkInProgress = false;
    checkForBoughtSubscription(false);
  }

  @Override
  public String getDialogTitle() {
    return LocaleUtils.getInstance().getString(R.string.subscription_page_title);
  }

  @Override
  public String getMessage() {
    return LocaleUtils.getInstance().getString(R.string.subscription_description);
  }

  /**
   * The negative button reuses the rating dialog's "never" string.
   */
  @Override
  public String getNegativeButtonTitle() {
    return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
  }

  @Override
  public String getPositiveButtonTitle() {
    return LocaleUtils.getInstance().getString(R.string.subscribe_button_title);
  }
}
