/*
 * Connects a subscription model to a screen-side listener. User actions and billing-service bind
 * or unbind requests go to the model, and model callbacks are passed on to the listener.
 * subscriptionStateChanged turns the model's two flags into a SubscriptionState and stores
 * validity in PreferenceSettings. When there is no subscription, it schedules a prompt dialog on a
 * Timer after a random 15–60 second delay, then posts to the main looper to show it. The
 * token-invalid and error dialogs are limited by snooze timestamps and an attempt counter kept in
 * PreferenceSettings. All three dialogs share the one dialog field, and activityVisible blocks new
 * dialogs once onActivityStopped has run.
 */
package com.sollavo.v2.presenters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.bralevio.v2.rc.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SubscriptionPresenter implements SubscriptionModelListener {
    public static final int BILLING_REQUEST_CODE = 111;
    private static final String TAG = "SubscriptionActivity";

    private Context context;
    private SubscriptionModelEvent model;
    private OnSubscriptionEventsListener listener;
    private AlertDialog dialog;
    private DialogInterface.OnClickListener dialogListener;
    private Timer fireDialogTimer;
    private TimerTask timerTask;
    /**
     * Stays null until the first subscriptionStateChanged call, so getStatus returns null before
     * the model has reported any state.
     */
    private SubscriptionState status;
    /**
     * Starts true and is cleared only by onActivityStopped; nothing in this class sets it back to
     * true, so after a stop no dialog from this presenter is shown again.
     */
    private boolean activityVisible = true;
    private String skuId;

    public SubscriptionPresenter(Context context, SubscriptionModelEvent model, OnSubscriptionEventsListener listener) {
        this.model = model;
        // Registers this presenter with the model so the model's callbacks (state changes, service
        // events, toasts) arrive in the overridden methods below.
        this.model.setListener(this);
        this.listener = listener;
        this.context = context;
        activityVisible = true;
    }

    public boolean canBeShown() {
        return model.canShowSubscriptionDialog();
    }

    public Spanned fetchSubscriptionDescription() {
        return model.fetchSubscriptionDescription();
    }

    public SubscriptionState getStatus() {
        return status;
    }

    public void handleLogInPressed() {
        model.logInPressed();
    }

    public void handleSubscriptionPressed(String skuId) {
        model.subscribePressed(skuId);
    }

    public boolean isSubscriptionAvailable() {
        return model.isSubscriptionExists();
    }

    public boolean isUserSubscribed() {
        return model.isSubscribed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        model.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        listener.onRegistrationActivityCall(intent);
    }

    @Override
    public void onServiceDied() {
        listener.onServiceDied();
    }

    @Override
    public void onServiceDisconnected() {
        listener.onServiceDisconnected();
    }

    @Override
    public void onServiceNotFound() {
        listener.onServiceNotFound();
    }

    @Override
    public void onSubscriptionFound(String skuId) {
        listener.onSubscriptionFound(skuId);
    }

    @Override
    public void onToastShow(String message) {
        listener.onToastShow(message);
    }

    public void restoreSubscription() {
        model.restoreSubscription();
    }

    public void startBuillingRequest(String skuId) {
        model.makeBillingRequest(skuId);
    }

    @Override
    public void subscribeLoginCompleted() {
        listener.subscribeLoginCompleted();
    }

    /**
     * Binds only when the vending app is installed and the caller says it is not yet connected. If
     * the app is missing, the listener gets onServiceNotFound directly instead of a bind request.
     */
    public void tryToConnectToBillingService(boolean isConnected) {
        if (model.isVendingAppInstalled()) {
            if (!isConnected) {
                // The service intent uses the model's billing action and is limited to the model's
                // billing package; BIND_AUTO_CREATE creates the service if it is not running.
                Intent intent = new Intent(model.getBillingAction());
                intent.setPackage(model.getBillingPackage());
                listener.bindBillingService(intent, model.getConnectionService(),
                        Context.BIND_AUTO_CREATE);
            }
        } else {
            listener.onServiceNotFound();
        }
    }

    public void tryToDisconnectFromBillingService(boolean isConnected) {
        // The unbind request is sent only when the caller passes false.
        if (!isConnected) {
            listener.unbindBillingService(model.getConnectionService());
        }
    }

    @Override
    public void onActivityStopped() {
        // Any visible dialog is dismissed, but a pending timer task is not cancelled; that task
        // checks activityVisible before it shows anything.
        removeDialogIfExists();
        activityVisible = false;
    }

    /**
     * Dismisses a visible dialog and cancels the timer along with its pending task. The field is
     * nulled because a cancelled java.util.Timer rejects new tasks, so requestToShowDialogIfNeeded
     * must create a fresh one.
     */
    public void abortFiringTheDialog() {
        removeDialogIfExists();
        if (null != fireDialogTimer) {
            fireDialogTimer.cancel();
            fireDialogTimer.purge();
            fireDialogTimer = null;
        }
    }

    public void requestToShowDialogIfNeeded() {
        if (!activityVisible) {
            return;
        }
        // Cancelling first keeps at most one prompt pending; repeated requests restart the delay
        // rather than stacking dialogs.
        abortFiringTheDialog();
        if (null == fireDialogTimer) {
            fireDialogTimer = new Timer();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. It asks about foreground state and the model's
                // permission there, and only then hands off to the main looper, where dialogs can
                // be built.
                if (GcmRegisterUtils.checkAppInForeground(context) && canBeShown()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Foreground state is checked again because time passes between posting
                        // and running on the main thread.
                        if (GcmRegisterUtils.checkAppInForeground(context)) {
                            createDialog(context);
                            // createDialog leaves the field untouched when the activity is hidden,
                            // so the activityVisible check also stops an older dialog from being
                            // shown again.
                            if (dialog != null && activityVisible) {
                                dialog.show();
                            }
                        }
                    });
                }
            }
        };
        fireDialogTimer.schedule(timerTask, generateRandomTime());
    }

    public void rescheduleDialog(int timeoutSeconds) {
        abortFiringTheDialog();
        model.reScheduleDialog(timeoutSeconds);
    }

    @Override
    public void subscriptionStateChanged(boolean haveSubscriptions, boolean isSubscriptionValid) {
        PreferenceSettings.getInstance().setSubscriptionValid(haveSubscriptions && isSubscriptionValid);
        if (haveSubscriptions && isSubscriptionValid) {
            this.status = SubscriptionState.SUBSCRIBED;
            Logger.logD(TAG + "Subscription is valid. Clear ad");
            listener.onSubscriptionValid();
            // Resetting the times to 0 makes canShowTokenDialog and canShowErrorDialog pass at
            // once if the state later degrades, and zeroing the attempt count reopens the error
            // dialog.
            PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
            PreferenceSettings.getInstance().setErrorDialogAttempts(0);
            PreferenceSettings.getInstance().setErrorDialogTime(0);
            // This local model shadows the field; it holds client features from the data store,
            // not the subscription model.
            ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
            if (model != null) {
                AdsModel ads = model.getFeatureAds();
                if (ads != null) {
                    ads.clearAd();
                }
            }
            AdsManager.getInstance(context).clear();
        } else if (haveSubscriptions) {
            this.status = SubscriptionState.TOKEN_INVALID;
            Logger.logD(TAG + "Subscription exist, but token has been lost for some reason");
            listener.onTokenIsNotValid();
        } else if (isSubscriptionValid) {
            this.status = SubscriptionState.ERROR;
            Logger.logD(TAG + "Subscription ERROR. Token exists, but no valid subscriptions found");
            listener.onSubscriptionProblem();
        } else {
            this.status = SubscriptionState.UNSUBSCRIBED;
            Logger.logD(TAG + "Subscription doesn't exist");
            // Same reset as the subscribed branch, so a user who later gets a broken subscription
            // starts with no snooze and no counted error attempts.
            PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
            PreferenceSettings.getInstance().setErrorDialogAttempts(0);
            PreferenceSettings.getInstance().setErrorDialogTime(0);
            listener.onSubscriptionNotExists();
            // Only the unsubscribed branch schedules the random-delay prompt.
            requestToShowDialogIfNeeded();
        }
    }

    @Override
    public void onSubscriptionNotFound() {
        // The listener is told before the stored validity is set to false.
        listener.onSubscriptionNotFound();
        PreferenceSettings.getInstance().setSubscriptionValid(false);
    }

    @Override
    public void billingServiceCreated(IntentSender pendingIntent) {
        listener.billingServiceCreated(pendingIntent);
    }

    /**
     * Keeps the SKU locally and passes it to the model; the parameter named model is the SKU
     * string, not the model field.
     */
    public void putSKUId(String model) {
        this.skuId = model;
        this.model.setSKU(skuId);
    }

    /**
     * Callbacks the host screen implements. The presenter calls them to bind or unbind the billing
     * service, start registration or billing flows, and react to each subscription state.
     */
    public interface OnSubscriptionEventsListener {
        void billingServiceCreated(IntentSender pendingIntent);
        void bindBillingService(Intent serviceIntent, ServiceConnection connection, int flag);
        void onRegistrationActivityCall(Intent intent);
        void onServiceDied();
        void onServiceDisconnected();
        void onServiceNotFound();
        void onSubscribePressed();
        void onSubscriptionFound(String skuId);
        void onToastShow(String message);
        void subscribeLoginCompleted();
        void unbindBillingService(ServiceConnection connection);
        void onSubscriptionNotFound();
        void onTokenIsNotValid();
        void onSubscriptionProblem();
        void onSubscriptionNotExists();
        void onSubscriptionValid();
        void checkSubscription();
    }

    private void createDialogListener() {
        // One handler serves both buttons. Only the positive button reports onSubscribePressed,
        // but either button asks the model to reschedule the prompt before dismissing.
        dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which && listener != null) {
                    listener.onSubscribePressed();
                }
                model.reScheduleDialog();
                dialog.dismiss();
            }
        };
    }

    /**
     * The title, message and button labels all come from the model. The dialog is built but not
     * shown here; the caller shows it.
     */
    private void createDialog(Context context) {
        if (activityVisible) {
            createDialogListener();
            dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                    .setTitle(model.getDialogTitle())
                    .setMessage(model.getMessage())
                    .setPositiveButton(model.getPositiveButtonTitle(), dialogListener)
                    .setNegativeButton(model.getNegativeButtonTitle(), dialogListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Back-press or outside-tap cancellation also reschedules the prompt,
                        // without calling onSubscribePressed.
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            model.reScheduleDialog();
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        } else {
            Logger.logD(TAG + ": Activity is not visible. Avoid crating dialog");
        }
    }

    /**
     * Returns a delay in milliseconds: nextInt(45000) gives 0 to 44999, plus 15000, so the range
     * is 15000–59999. For example, a draw of 30000 gives 45000 ms.
     */
    private int generateRandomTime() {
        int RANGE_SECONDS = 45;
        int MIN_SECONDS = 15;
        return (new Random().nextInt(RANGE_SECONDS * 1000) + MIN_SECONDS * 1000);
    }

    /**
     * Only dismisses; the dialog field keeps its reference, which createTokenInvalidDialog and
     * createErrorDialog then see as not showing.
     */
    private void removeDialogIfExists() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void createTokenInvalidDialog() {
        // All three conditions must hold: app in the foreground, snooze time passed, and activity
        // visible. Failing any one only logs and returns.
        if (!GcmRegisterUtils.checkAppInForeground(context) || !canShowTokenDialog() || !activityVisible) {
            Logger.logD(TAG + ": Cannot create Invalid token dialog.");
            return;
        }
        // Because all dialogs share this field, a visible prompt or error dialog also blocks the
        // token-invalid dialog.
        if (null != dialog && dialog.isShowing()) {
            Logger.logD(TAG + "SUBSCRIPTION INVALID TOKEN Dialog is already visible to user. No need to show new one");
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    if (SubscriptionPresenter.this.listener != null) {
                        SubscriptionPresenter.this.listener.onSubscribePressed();
                    }
                }
                // Both buttons snooze the dialog for one day. A click at time T allows it again
                // only after T + 86400000 ms.
                snoozeTokenTime();
                dialogInterface.dismiss();
            }
        };
        String title = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_title);
        String message = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_message);
        String positiveButton = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
        String negativeButton = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
        // With setCancelable(false), back-press and outside taps do not dismiss it, so the user
        // must choose a button and the snooze always gets recorded.
        dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, listener)
                .setNegativeButton(negativeButton, listener)
                .setCancelable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    public void checkSubscriptionExists() {
        // Each call starts a new background-priority thread with no check for one already running,
        // so overlapping calls run model.checkSubscription at the same time.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                model.checkSubscription();
            }
        });
        thread.start();
    }

    private void snoozeTokenTime() {
        long SNOOZE_TOKEN = TimeUnit.DAYS.toMillis(1);
        PreferenceSettings.getInstance().setInvalidTokenDialogTime(System.currentTimeMillis() + SNOOZE_TOKEN);
    }

    private boolean canShowTokenDialog() {
        long timeToShow = PreferenceSettings.getInstance().getInvalidTokenDialogTime();
        long currentTime = System.currentTimeMillis();
        // Uses a strict comparison against the stored time; a stored 0, set on subscribe or
        // unsubscribe, always allows the dialog.
        return currentTime > timeToShow;
    }

    public void createErrorDialog() {
        // Same gating as the token dialog, but canShowErrorDialog also applies the attempt limit
        // and may write the token preference as a side effect.
        if (!GcmRegisterUtils.checkAppInForeground(context) || !canShowErrorDialog() || !activityVisible) {
            Logger.logD(TAG + ": Cannot create Error dialog.");
            return;
        }
        if (null != dialog && dialog.isShowing()) {
            Logger.logD(TAG + "SUBSCRIPTION ERROR Dialog is already visible to user. No need to show new one");
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Positive asks the host to re-check the subscription, neutral writes the fixed
                // token text and pushes the attempt count past the limit, and negative only
                // snoozes.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    if (SubscriptionPresenter.this.listener != null) {
                        SubscriptionPresenter.this.listener.checkSubscription();
                    }
                } else if (DialogInterface.BUTTON_NEUTRAL == which) {
                    PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
                    // Setting 5 is already at least the limit of 3, so this dialog stays blocked
                    // until subscriptionStateChanged resets the count to 0. The snooze below then
                    // raises it to 6.
                    PreferenceSettings.getInstance().setErrorDialogAttempts(5);
                }
                // Runs for every button, so each answer adds a five-day snooze and one attempt.
                snoozeSubsErrorTime();
                dialog.dismiss();
            }
        };
        String title = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_title);
        String message = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_message);
        String positiveButton = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
        String negativeButton = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
        String neutralButton = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_never_button);
        dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, listener)
                .setNeutralButton(neutralButton, listener)
                .setNegativeButton(negativeButton, listener)
                .setCancelable(false)
                .setOnCancelListener(DialogInterface::dismiss)
                .show();
    }

    /**
     * Allowed only when the snooze has passed and fewer than 3 attempts have been counted. With
     * attempts at 2 and the time passed, it returns true; after that dialog is answered, attempts
     * become 3 and it returns false from then on. Once at 3 or more, each call also writes the
     * fixed token text.
     */
    private boolean canShowErrorDialog() {
        long timeToShow = PreferenceSettings.getInstance().getErrorDialogTime();
        long currentTime = System.currentTimeMillis();
        int dialogAttemps = PreferenceSettings.getInstance().getErrorDialogAttempts();
        if (dialogAttemps >= 3) {
            PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
        }
        return currentTime > timeToShow && dialogAttemps < 3;
    }

    /**
     * Pushes the error dialog's next allowed time five days ahead and counts one more attempt; the
     * counter is read and written back, not kept in this class.
     */
    private void snoozeSubsErrorTime() {
        long SNOOZE_TOKEN = TimeUnit.DAYS.toMillis(5);
        PreferenceSettings.getInstance().setErrorDialogTime(System.currentTimeMillis() + SNOOZE_TOKEN);
        int dialogAttempts = PreferenceSettings.getInstance().getErrorDialogAttempts();
        dialogAttempts++;
        PreferenceSettings.getInstance().setErrorDialogAttempts(dialogAttempts);
    }

    public void getTranslation(TextView source, boolean isFormatted) {
        // The view's current text is the key passed to the model, and the result is written back
        // into the same view, so a second call translates the already translated text.
        String translation = model.translateString(source.getText().toString());
        if (isFormatted) {
            // Fills the first format placeholder with an empty string; for example "Price: %s"
            // becomes "Price: ".
            translation = String.format(translation, "");
        }
        source.setText(translation);
    }

    /**
     * Set by subscriptionStateChanged from the two model flags and read through getStatus.
     */
    public enum SubscriptionState {
        SUBSCRIBED,
        TOKEN_INVALID,
        ERROR,
        UNSUBSCRIBED
    }
}
